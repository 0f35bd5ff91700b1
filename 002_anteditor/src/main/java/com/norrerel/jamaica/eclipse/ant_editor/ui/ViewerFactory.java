package com.norrerel.jamaica.eclipse.ant_editor.ui;

import com.norrerel.jamaica.eclipse.ant_editor.model.PropertiesManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.TaskdefManager;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunkManager;
import com.norrerel.jamaica.eclipse.core.ToolType;
import com.norrerel.jamaica.eclipse.launcher.JamaicaVMDistribution;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Factory class for creating different preconfigured viewers in one line.
 * 
 */
public class ViewerFactory
{

  /**
   * Creates a combobox viewer with all known Jamaica VM distributions.
   * 
   * @param parent the parent; Must not be null!
   * @return a viewer with all installed known Jamaica VM distributions
   */
  public static ComboViewer getDistributionViewer(final Composite parent)
  {
    // Read-only combo, so the user can only pick one of the listed distributions and cannot type a
    // free value.
    final ComboViewer distriViewer = new ComboViewer(parent, SWT.BORDER | SWT.DROP_DOWN
        | SWT.READ_ONLY);
    distriViewer.setContentProvider(new ArrayContentProvider());

    distriViewer.setLabelProvider(new LabelProvider() {

      public String getText(final Object element)
      {
        // Every element must be a JamaicaVMDistribution. Any other input type fails here with a
        // ClassCastException.
        final JamaicaVMDistribution dist = (JamaicaVMDistribution) element;
        return MessageFormat.format("{0} [{1}]", dist.toString(),
            dist.getInstallDirectory());
      }

    });
    // Entries appear in the iteration order of the distributions map. If the map is empty, the
    // combo is empty.
    distriViewer.setInput(JamaicaVMDistribution.distributions.values());
    return distriViewer;
  }

  /**
   * Create a table viewer that has the following configuration:<br>
   * <li>Table is shown with borders</li>
   * <li>Table is shown with header and the following columns: name, value</li>
   * <li>Columns can be edited</li>
   * <li>PropertyCellValues refers to the name and value of AntProperties</li>
   * 
   * @param parent the parent
   * @param propertiesManager a non-null instance
   * @return the table viewer
   */
  public static TableViewer getPropertiesViewer(final Composite parent,
      final PropertiesManager propertiesManager)
  {
    // FULL_SELECTION with MULTI lets the user select several whole rows at once.
    final TableViewer propertiesViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);

    // Add label provider to display properties in table
    propertiesViewer.setLabelProvider(new AntPropertiesLabelProvider(propertiesManager));
    // Add content provider to supply editing values
    propertiesViewer.setContentProvider(new ArrayContentProvider());
    // No input is set here, so the caller must call setInput before any rows appear.
    propertiesViewer.getTable().setHeaderVisible(true);
    propertiesViewer.getTable().setLinesVisible(true);

    // Columns are created in index order: 0 is the name and 1 is the value. The cell editor array
    // and COLUMNS_PROPS must follow the same order.
    final TableColumn nameCol = new TableColumn(propertiesViewer.getTable(), SWT.NONE);
    nameCol.setText("Name");
    final TableColumn valueCol = new TableColumn(propertiesViewer.getTable(), SWT.NONE);
    valueCol.setText("Value");

    // Create the cell editors
    final CellEditor[] cellEditors = new CellEditor[2];
    // Each editor's array index is the column it edits, so editor 0 is for the name and editor 1
    // is for the value.
    cellEditors[0] = new TextCellEditor(propertiesViewer.getTable());
    cellEditors[1] = new TextCellEditor(propertiesViewer.getTable());
    // Sets properties for the cell editors.
    propertiesViewer.setColumnProperties(AntPropertiesLabelProvider.COLUMNS_PROPS);

    // Assigning the cell editors to the viewer
    propertiesViewer.setCellEditors(cellEditors);
    // Setting the cell modifier for the viewer
    propertiesViewer.setCellModifier(new AntPropertiesCellModifier(propertiesManager));
    return propertiesViewer;
  }

  /**
   * Gets a viewer, which is used to show all taskdefs. All columns are adjusted to their maximum contained width.
   * 
   * @param parent The parent.
   * @param taskdefManager must not be null
   * @return the taskdef table viewer
   */
  public static TableViewer getTaskdefViewer(final Composite parent,
      final TaskdefManager taskdefManager)
  {
    // SINGLE selection and no cell editors, so this table is only for display and choosing one
    // row.
    final TableViewer taskdefViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.SINGLE);
    // Add content provider to supply editing values
    taskdefViewer.setContentProvider(new ArrayContentProvider());
    taskdefViewer.setLabelProvider(new TaskdefsLabelProvider(taskdefManager));
    taskdefViewer.getTable().setHeaderVisible(true);
    taskdefViewer.getTable().setLinesVisible(true);

    // create columns
    for (final String columnName : TaskdefsLabelProvider.COLUMN_PROPS)
    {
      // One column per COLUMN_PROPS entry, in that order. The label provider's column indices
      // follow this order.
      final TableColumn xColumn = new TableColumn(taskdefViewer.getTable(), SWT.NONE);
      xColumn.setText(columnName);
    }

    // set input
    taskdefViewer.setInput(taskdefManager.getNames().toArray());

    // adjust column width to max content
    for (final TableColumn tc : taskdefViewer.getTable().getColumns())
    {
      // Packing runs after setInput, so widths fit the rows as well as the header text.
      tc.pack();
    }
    return taskdefViewer;
  }

  /**
   * Gets a viewer which is used to show all taskdefs. All columns are adjusted to their maximum contained width.
   * 
   * @param parent the parent
   * @param taskdefManager must not be null
   * @param restrictToType restriction on a functional tool type
   * @return the taskdef table viewer
   */
  public static TableViewer getTaskdefViewer(final Composite parent,
      final TaskdefManager taskdefManager, final ToolType... restrictToType)
  {
    // A call with no tool types resolves to the two-argument overload, because Java prefers a
    // non-varargs method. This overload is only used when at least one type is passed.
    final TableViewer taskdefViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.SINGLE);
    // Add content provider to supply editing values
    taskdefViewer.setContentProvider(new ArrayContentProvider());
    taskdefViewer.setLabelProvider(new TaskdefsLabelProvider(taskdefManager));
    taskdefViewer.getTable().setHeaderVisible(true);
    taskdefViewer.getTable().setLinesVisible(true);

    // create columns
    final TableColumn nameColumn = new TableColumn(taskdefViewer.getTable(), SWT.NONE);
    // Only the name and distribution columns are shown here, unlike the other overload, which
    // creates every COLUMN_PROPS column.
    nameColumn.setText(TaskdefsLabelProvider.COLUMN_NAME);
    final TableColumn distriColumn = new TableColumn(taskdefViewer.getTable(), SWT.NONE);
    distriColumn.setText(TaskdefsLabelProvider.COLUMN_DIST);

    // set input
    final List<String> taskNames = new ArrayList<String>();
    // An empty type list matches nothing and gives an empty table. Duplicate types change nothing.
    final List<ToolType> restrictList = Arrays.asList(restrictToType);
    for (final String taskdefName : taskdefManager.getNames())
    {
      // Taskdefs whose tool type is not in the list are left out.
      if (restrictList.contains(taskdefManager.getToolType(taskdefName)))
      {
        taskNames.add(taskdefName);
      }
    }
    taskdefViewer.setInput(taskNames);

    // adjust column width to max content
    for (final TableColumn tc : taskdefViewer.getTable().getColumns())
    {
      tc.pack();
    }
    return taskdefViewer;
  }

  /**
   * Gets a viewer that displays all tool types.
   * 
   * @param parent The parent
   * @return the tool type viewer
   */
  public static ComboViewer getToolTypeViewer(final Composite parent)
  {
    final ComboViewer toolTypeViewer = new ComboViewer(parent, SWT.BORDER | SWT.DROP_DOWN
        | SWT.READ_ONLY);

    toolTypeViewer.setLabelProvider(new LabelProvider() {

      public String getText(final Object element)
      {
        final ToolType type = (ToolType) element;
        return type.toolname();
      }
    });

    toolTypeViewer.setContentProvider(new ArrayContentProvider());
    final List<ToolType> types = new ArrayList<ToolType>();
    // Combo order follows the declaration order of ToolType.
    types.addAll(Arrays.asList(ToolType.values()));
    // INVALID is removed so that it can never be selected. Enum constants are unique, so one
    // remove is enough.
    types.remove(ToolType.INVALID);
    toolTypeViewer.setInput(types);

    return toolTypeViewer;
  }

  /**
   * Gets a combo viewer which contains all available tool target names, filtered by a specific tool type.
   * 
   * @param parent The parent
   * @param toolChunkManager The tool chunk manager
   * @param type The tool type to filter the targets
   * @return the tool chunk viewer
   */
  public static ComboViewer getToolTargetsViewer(final Composite parent,
      final ToolChunkManager toolChunkManager, final ToolType... type)
  {
    final ComboViewer toolTargetViewer = new ComboViewer(parent, SWT.BORDER | SWT.DROP_DOWN
        | SWT.READ_ONLY);

    toolTargetViewer.setContentProvider(new ArrayContentProvider());
    // The plain LabelProvider shows each target name string as it is.
    toolTargetViewer.setLabelProvider(new LabelProvider());

    final List<String> toolTargets = new ArrayList<String>();
    final List<ToolType> typeList = Arrays.asList(type);
    for (final String toolTarget : toolChunkManager.getNames())
    {
      // Every name from getNames is expected to have a tag. An empty type list gives an empty
      // combo.
      if (typeList.contains(toolChunkManager.getTag(toolTarget).getToolType()))
      {
        toolTargets.add(toolTarget);
      }
    }

    toolTargetViewer.setInput(toolTargets);

    return toolTargetViewer;
  }

  /**
   * Gets the TableViewer for Environment Variables
   * 
   * @param parent
   * @param toolchunk
   * @return the tool env instance
   */
  public static TableViewer getToolEnvViewer(final Composite parent, final ToolChunk toolchunk)
  {
    // Same layout and editing setup as the properties viewer: column 0 is the name, column 1 is
    // the value, and each editor matches its column index.
    final TableViewer toolEnvViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);

    // Add label provider to display properties in table
    toolEnvViewer.setLabelProvider(new ToolEnvLabelProvider(toolchunk));
    // Add content provider to supply editing values
    toolEnvViewer.setContentProvider(new ArrayContentProvider());
    toolEnvViewer.getTable().setHeaderVisible(true);
    toolEnvViewer.getTable().setLinesVisible(true);

    final TableColumn nameCol = new TableColumn(toolEnvViewer.getTable(), SWT.NONE);
    nameCol.setText("Name");
    final TableColumn valueCol = new TableColumn(toolEnvViewer.getTable(), SWT.NONE);
    valueCol.setText("Value");

    // Create the cell editors
    final CellEditor[] cellEditors = new CellEditor[2];
    cellEditors[0] = new TextCellEditor(toolEnvViewer.getTable());
    cellEditors[1] = new TextCellEditor(toolEnvViewer.getTable());

    // Sets properties for the cell editors.
    toolEnvViewer.setColumnProperties(ToolEnvLabelProvider.COLUMNS_PROPS);

    // Assigning the cell editors to the viewer
    toolEnvViewer.setCellEditors(cellEditors);
    // Setting the cell modifier for the viewer
    toolEnvViewer.setCellModifier(new ToolEnvCellModifier(toolchunk));

    return toolEnvViewer;
  }

  /**
   * Gets the TableViewer for Environment Variable Propagation Prefix.
   * 
   * @param parent
   * @param toolchunk
   * @return the tool env prop instance
   */
  public static TableViewer getToolEnvPropViewer(final Composite parent, final ToolChunk toolchunk)
  {
    // A single column with no cell editors, so this prefix table is only for display.
    final TableViewer toolEnvViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);

    // Add label provider to display properties in table
    toolEnvViewer.setLabelProvider(new ToolEnvPropLabelProvider(toolchunk));
    // Add content provider to supply editing values
    toolEnvViewer.setContentProvider(new ArrayContentProvider());
    toolEnvViewer.getTable().setHeaderVisible(true);
    toolEnvViewer.getTable().setLinesVisible(true);

    final TableColumn nameCol = new TableColumn(toolEnvViewer.getTable(), SWT.NONE);
    nameCol.setText("Prefix");

    return toolEnvViewer;
  }

  /**
   * Gets TableViewer for Argument Files
   * 
   * @param parent
   * @param toolchunk
   * @return the tool argfile instance
   */
  public static TableViewer getToolArgFileViewer(final Composite parent, final ToolChunk toolchunk)
  {
    // A single column with no cell editors, so the argument file table is only for display.
    final TableViewer toolArgFileViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);

    // Add label provider to display properties in table
    toolArgFileViewer.setLabelProvider(new ToolArgFileLabelProvider(toolchunk));
    // Add content provider to supply editing values
    toolArgFileViewer.setContentProvider(new ArrayContentProvider());
    toolArgFileViewer.getTable().setHeaderVisible(true);
    toolArgFileViewer.getTable().setLinesVisible(true);

    final TableColumn nameCol = new TableColumn(toolArgFileViewer.getTable(), SWT.NONE);
    nameCol.setText(ToolArgFileLabelProvider.COLUMN_NAME);

    return toolArgFileViewer;
  }

}
