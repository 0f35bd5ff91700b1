package com.norrerel.jamaica.eclipse.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 
 * A small helper class that helps to layout
 * as many VisualOptions in one row as specified
 * by num columns.
 */
public class RowLayouter
{
  /**
   * Cells still free in the current row; reset to numColums once a row is used up.
   */
  private int numColums;
  private int freeColums;
  private Composite parent;

  public RowLayouter(int numColums, Composite parent)
  {
    this.numColums = numColums;
    this.freeColums = numColums;
    this.parent = parent;
  }

  /**
   * Layout a single VisualOption.
   * @param vo      the VisualOption to layout.
   */
  public void layout(VisualOption vo)
  {
    int requiredColums = vo.getNumColums();
    // Whatever is left of the row is padded with empty labels so that the option starts on a new
    // row.
    if(requiredColums > freeColums)
      {
	//does not fit;
	moveBelow(freeColums, requiredColums); 
      }

    vo.createControls(parent);
    decFreeColums(requiredColums);
  }

  private void moveBelow(int free, int required)
  {
    for(int i = 0; i < free; i++)
      createEmptyComposite();
    freeColums = numColums; 
  }

  private void createEmptyComposite()
  {
    new Label(parent, SWT.NONE);
    decFreeColums(1);
  }

  private int decFreeColums(int num)
  {
    freeColums -= num;
    // Reaching zero or less starts a new row, so an option wider than the row also resets the
    // count.
    if(freeColums <= 0)
      freeColums = numColums;
    return freeColums;
  }
}
