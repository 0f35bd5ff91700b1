/*
 * Gives the custom component wizard a class page that reuses the xlet class page, takes the
 * project from the Java project page passed in, proposes MyComponent as the class name and shows
 * no description section.
 */
package com.norrerel.jamaica.eclipse.cdc.wizards;

import org.eclipse.jdt.ui.wizards.NewJavaProjectWizardPageTwo;
import org.eclipse.swt.widgets.Composite;

public class NewCustomComponentWizardPage extends
NewCodenameOneXletWizardPage {
  /***
   * default component classname
   */
  static private final String DEFAULT_CLASS_NAME = "MyComponent";

  public NewCustomComponentWizardPage(NewJavaProjectWizardPageTwo pageTwo) {
    super(true, "NewClassWizardPage");
    this.pageTwo = pageTwo;
    setTitle(Messages.NewCustomComponentWizardPage_xlet_class);
    setDescription(Messages.NewCustomComponentWizardPage_create_new_xlet);

  }

  @Override
  public String getDefaultClassname() {
    return DEFAULT_CLASS_NAME;
  }

  @Override
  protected void createDiscription(Composite composite, int nColumns) {
    // do nothing
  }

}
