/*
 * Shows a modal Swing dialog for editing a fixed-format data dictionary as a six-column table
 * (name, type, role, start, width, decimals), then loads it from or saves it to a file through
 * FixedFormatDictionary. Edits reach FFTableModel through a NodeDialog.TableSorter, which the
 * table shows, so a header click can reorder the rows. Every button handler first stops any active
 * cell edit so the pending value is in the model before rows are read or moved. Saving turns blank
 * numeric cells into -1, and loading turns -1 back into blanks, so unspecified values survive a
 * round trip. The public success and filename fields record the outcome of the last save or load
 * once the dialog closes.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.util.FileUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class CreateDictionaryDialog extends JDialog
{
  /**
   * Set true just before saveFile runs and reset to false by saveFile on an I/O exception; it
   * stays false if the user cancels or never saves.
   */
  public boolean success = false;
  /**
   * Last file chosen, as an absolute path with any appended extension; it seeds each chooser's
   * start directory and preselected file.
   */
  public String filename = "";

  private FFTableModel tableModel;
  /**
   * Views the model through sortingModel, so its row indices are view indices.
   */
  private NodeDialog.DialogTable table;
  private NodeDialog.TableSorter sortingModel;
  private JScrollPane scrollingTable;
  /**
   * Choices offered by the combo-box editor of column 1.
   */
  private static final String[] typeStrings =
  { XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG, 
    XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG, 
    XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
    XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG };
  /**
   * Choices offered by the combo-box editor of column 2.
   */
  private static final String[] roleStrings =
  { XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG, 
    XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG,
    XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG };

  /**
   * Builds the columns, editors, buttons and layout, packs the dialog, and only then loads
   * initialFilename into the table if it names an existing regular file.
   */
  public CreateDictionaryDialog(JDialog dialog, String initialFilename)
  {
    super(dialog, MinerApp.getText("ReadFixedFormatFileDialog_createEditDictionary"), true);
    this.filename = initialFilename;
    // Sizes in pixels: every column starts at iconWidth, and the type column is later widened to
    // rowWidth.
    final int rowHeight = 25;
    final int rowWidth = 79; // look of control
    final int iconWidth = 75;
    tableModel = new FFTableModel();

    Object[] ids =
    { 
      MinerApp.getText("CreateDictionaryDialog_name"),
      MinerApp.getText("CreateDictionaryDialog_type"),
      MinerApp.getText("CreateDictionaryDialog_role"),
      MinerApp.getText("CreateDictionaryDialog_start"),
      MinerApp.getText("CreateDictionaryDialog_width"),
      MinerApp.getText("CreateDictionaryDialog_decimals") };

    // These six identifiers fix the column count that the editor loop below runs over.
    tableModel.setColumnIdentifiers(ids);
    JComboBox typeCB = new JComboBox(CreateDictionaryDialog.typeStrings);
    JComboBox roleCB = new JComboBox(CreateDictionaryDialog.roleStrings);

    sortingModel = new NodeDialog.TableSorter(tableModel);
    table = new NodeDialog.DialogTable(sortingModel);
    sortingModel.addMouseListenerToHeaderInTable(table);
    table.getTableHeader().setReorderingAllowed(false);
    table.setRowSelectionAllowed(true);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setRowHeight(rowHeight);
    table.setFocusTraversalKeysEnabled(true);

    int columnCount = tableModel.getColumnCount();
    // This one text field is shared by the editors of columns 3, 4 and 5.
    JTextField integerEditor = new JTextField();
    integerEditor.setDocument(new NodeDialog.InputIntegerDoc());
    // Column renderers and editors
    for (int i = 0; i < columnCount; i++)
    {
      TableColumn column = table.getColumn(table.getColumnName(i));
      column.setPreferredWidth(iconWidth);

      // Column 0 keeps the default editor, columns 1 and 2 get an icon renderer and a combo box,
      // and columns 3 to 5 get the integer editor; for example i = 4, the width column, takes the
      // inner branch.
      if (i != 1 && i != 2)
      {
        // Start, width and decimals columns take integers
        if (i > 2)
          column.setCellEditor(new DefaultCellEditor(integerEditor));
      }
      else
      {
        column.setCellRenderer(new IconCellRenderer());
        JComboBox comboBox = (i == 1) ? typeCB : roleCB;
        column.setCellEditor(new DefaultCellEditor(comboBox));
      }
    }

    // Widen the type column
    table.getColumn(table.getColumnName(1)).setPreferredWidth(rowWidth);

    // Allow the enter key to edit the current cell
    table.addKeyListener(new KeyAdapter()
    {
      // Enter starts editing the selected cell only when that cell is not already being edited;
      // consuming the event keeps the table's own Enter binding, which moves the selection, from
      // also running.
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          int col = table.getSelectedColumn();
          int row = table.getSelectedRow();
          int editCol = table.getEditingColumn();
          int editRow = table.getEditingRow();
          if (col != editCol || row != editRow)
          {
            table.editCellAt(row, col, new EventObject(table));
            table.getEditorComponent().requestFocusInWindow();
            table.updateUI();
            e.consume();
          }
        }
      }
    });

    JScrollPane scrollingTable = new JScrollPane(table);
    scrollingTable.setPreferredSize(new Dimension(400, 150));

    // Each filter is created once and shared by both choosers, because the handlers tell the
    // chosen format apart by comparing filter identity with ==.
    final TextFileFilter tff = new TextFileFilter();
    final CSVFileFilter cff = new CSVFileFilter();
    final XMLFileFilter xff = new XMLFileFilter();
    JButton save = new JButton(new AbstractAction(
      MinerApp.getText("CreateDictionaryDialog_save"))
    {

      // The save chooser keeps reopening until a file is written or the user cancels it.
      public void actionPerformed(ActionEvent e)
      {
        // Do not allow an empty table in save operation
        if (table.getRowCount() == 0)
          return;
        // Stops the active edit so its value is in the model before createFixedFormatDictionary
        // reads the table.
        if (table.isEditing())
          table.getCellEditor().stopCellEditing();
        // With no previous file the chooser starts in the working directory of SplusSystem.
        String defaultPath = filename.equals("") ? SplusSystem.getCwd().getAbsolutePath(): MinerApp.getAbsolutePath(filename);
        WideFileChooser fc = new WideFileChooser(defaultPath);
        // Only the three dictionary formats are offered, with CSV selected unless the current file
        // matches another.
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(cff);
        fc.addChoosableFileFilter(tff);
        fc.addChoosableFileFilter(xff);
        fc.setFileFilter(cff);
        // Preselect the current file and its filter
        if (!filename.equals(""))
        {
          File file = new File(filename);
          if (!file.isDirectory())
          {
            // Picks the filter from the current file's suffix, checking XML first; for example
            // "dict.xml" selects the XML filter and "dict.txt" the text filter.
            if (xff.accept(file))
              fc.setFileFilter(xff);
            else if (tff.accept(file))
              fc.setFileFilter(tff);
            else if (cff.accept(file))
              fc.setFileFilter(cff);
            fc.setSelectedFile(file);
          }
        }
        int answer = fc.showSaveDialog(CreateDictionaryDialog.this);

        // Declining the overwrite confirmation or a failed save leaves the loop running and shows
        // the chooser again.
        while (answer == JFileChooser.APPROVE_OPTION)
        {
          File file = fc.getSelectedFile();
          filename = file.getAbsolutePath();
          // Only the XML filter writes XML; the text and CSV filters both lead to saveCSV, and
          // only the appended extension differs.
          boolean xml = fc.getFileFilter() == xff;
          boolean csv = fc.getFileFilter() == cff;

          // An extension is added only when the name has no dot at all: "dict" under the CSV
          // filter becomes "dict.csv", while "dict.v2" is kept as typed.
          if (file.getName().indexOf(".") == -1)
          {
            if (xml)
              filename += ".xml";
            else if (csv)
              filename += ".csv";
            else
              filename += ".txt";

            file = new File(filename);
          }

          if (FileUtilities.confirmSaveAs(CreateDictionaryDialog.this, file.getAbsolutePath()))
          {
            // Marked true first because saveFile only ever clears it on failure.
            success = true;
            saveFile(file, xml);
            if (success)
            {
              // Closing the dialog ends the modal wait, and the break leaves the retry loop.
              dispose();
              break;
            }
          }
          answer = fc.showSaveDialog(CreateDictionaryDialog.this);
        }
      }
    });
    save.setMnemonic('s');

    JButton load = new JButton(new AbstractAction(
      MinerApp.getText("CreateDictionaryDialog_load"))
    {

      public void actionPerformed(ActionEvent e)
      {
        // Commits the active edit before the table is replaced by the loaded contents.
        if (table.isEditing())
          table.getCellEditor().stopCellEditing();

        String defaultPath = filename.equals("") ? SplusSystem.getCwd().getAbsolutePath(): MinerApp.getAbsolutePath(filename);
        
        WideFileChooser fc = new WideFileChooser(defaultPath);
        // Unlike the save chooser, this one keeps the accept-all filter.
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.addChoosableFileFilter(cff);
        fc.addChoosableFileFilter(tff);
        fc.addChoosableFileFilter(xff);
        fc.setFileFilter(cff);
        // Preselect the current file and its filter
        if (!filename.equals(""))
        {
          File file = new File(filename);
          if (!file.isDirectory())
          {
            if (xff.accept(file))
              fc.setFileFilter(xff);
            else if (tff.accept(file))
              fc.setFileFilter(tff);
            else if (cff.accept(file))
              fc.setFileFilter(cff);
            fc.setSelectedFile(file);
          }
        }

        int answer = fc.showOpenDialog(CreateDictionaryDialog.this);
        if (answer == JFileChooser.APPROVE_OPTION)
        {
          File file = fc.getSelectedFile();
          filename = file.getAbsolutePath();
          // For a name with no dot that does not exist, the extension of the chosen filter is
          // tried; any filter other than XML or CSV, including accept-all, falls back to ".txt".
          // For example a missing "dict" under the XML filter becomes "dict.xml".
          if (file.getName().indexOf(".") == -1 && !file.exists())
          {
            if (fc.getFileFilter() == xff)
              filename += ".xml";
            else if (fc.getFileFilter() == cff)
              filename += ".csv";
            else
              filename += ".txt";
            file = new File(filename);
          }
          // A missing file is reported and the table is left unchanged.
          if (!file.exists())
          {
            String msg = MinerApp.getText("CreateDictionaryDialog_message_file") +
              " (" + filename + ") "
              + MinerApp.getText("CreateDictionaryDialog_message_notFound");
            AcceleratorOptionPane.showOKDialog(CreateDictionaryDialog.this, 
              msg, MinerApp.getText("CreateDictionaryDialog_message_fileNotFound"), 
              JOptionPane.ERROR_MESSAGE);
            return;
          }
          loadFile(file);
        }
      }
    });
    load.setMnemonic('l');

    JButton up = new JButton(new AbstractAction(
      MinerApp.getText("CreateDictionaryDialog_up"))
    {

      public void actionPerformed(ActionEvent e)
      {
        if (table.isEditing())
          table.getCellEditor().stopCellEditing();

        // selRow > 0 excludes both the first row and the no-selection value -1.
        int selRow = table.getSelectedRow();
        if (selRow > 0)
        {
          int newRow = selRow - 1;
          // Moves the one row selRow up by one place; the update event repaints both swapped rows.
          tableModel.moveRow(selRow, selRow, newRow);
          tableModel.fireTableRowsUpdated(newRow, selRow);
          // Restore the selection
          table.setRowSelectionInterval(newRow, newRow);
        }
      }
    });
    up.setMnemonic('u');

    JButton down = new JButton(new AbstractAction(
      MinerApp.getText("CreateDictionaryDialog_down"))
    {

      public void actionPerformed(ActionEvent e)
      {
        if (table.isEditing())
          table.getCellEditor().stopCellEditing();

        int selRow = table.getSelectedRow();
        // Excludes no selection (-1) and the last row, which cannot move down.
        if (selRow != -1 && selRow < table.getRowCount() - 1)
        {
          int newRow = selRow + 1;
          tableModel.moveRow(selRow, selRow, newRow);
          tableModel.fireTableRowsUpdated(selRow, newRow);
          // Restore the selection
          table.setRowSelectionInterval(newRow, newRow);
        }
      }
    });
    down.setMnemonic('d');

    JButton insert = new JButton(new AbstractAction(
      MinerApp.getText("CreateDictionaryDialog_insert"))
    {

      public void actionPerformed(ActionEvent e)
      {
        if (table.isEditing())
          table.getCellEditor().stopCellEditing();

        // New rows are always appended at the end with six empty cells; a row whose name stays
        // empty is skipped on save.
        int insertPoint = tableModel.getRowCount();
        tableModel.addRow(new Object[]
        { "", "", "", "", "", "" });
        tableModel.fireTableRowsInserted(insertPoint, insertPoint);
      }
    });
    insert.setMnemonic('i');

    JButton delete = new JButton(new AbstractAction(
      MinerApp.getText("CreateDictionaryDialog_delete"))
    {

      public void actionPerformed(ActionEvent e)
      {
        if (table.isEditing())
          table.getCellEditor().stopCellEditing();

        // getSelectedRows is ascending, and each removal shifts later rows up by one, so num
        // offsets the index: selecting {1, 3, 4} removes 1, then 3 - 1 = 2, then 4 - 2 = 2.
        int[] selRows = table.getSelectedRows();
        int num = 0;
        for (int i = 0; i < selRows.length; i++)
          tableModel.removeRow(selRows[i] - num++);
        if (selRows.length > 0)
        {
          tableModel.fireTableRowsDeleted(selRows[0], selRows[selRows.length - 1]);
        }
      }
    });
    delete.setMnemonic('e');

    // Gives the row-editing buttons the size of the Delete button.
    insert.setPreferredSize(delete.getPreferredSize());
    down.setPreferredSize(delete.getPreferredSize());
    up.setPreferredSize(delete.getPreferredSize());
    //Cancel Button
    JButton cancel = new JButton(new AbstractAction(
      MinerApp.getText("NodeDialog_cancel"))
    {

      public void actionPerformed(ActionEvent e)
      {
        dispose();
      }
    });
    cancel.setMnemonic('c');
    cancel.setPreferredSize(save.getPreferredSize());
    // Escape anywhere in the focused window runs the same action as the Cancel button.
    cancel.registerKeyboardAction(cancel.getAction(),
      KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

    int gridy = 0;

    GridBagConstraints optionsConstraints = new GridBagConstraints();
    JPanel moreOptionsPanel = new JPanel(new GridBagLayout());

    // Three stacked rows: the right-aligned Load button, the table, and the Up/Down/Insert/Delete
    // buttons.
    JPanel editPanel = new JPanel(new GridBagLayout());
    editPanel.setBorder(BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(
      MinerApp.getText("CreateDictionaryDialog_editDataDictionary")),
    /* border insets */BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    GridBagConstraints editConstraints = new GridBagConstraints();
    editConstraints.gridy = 0;
    editConstraints.gridx = 0;
    editConstraints.weightx = 1.0;
    editConstraints.weighty = 1.0;
    editConstraints.insets = new Insets(5, 5, 10, 5);
    editConstraints.gridwidth = GridBagConstraints.REMAINDER; //end row                
    editConstraints.fill = GridBagConstraints.BOTH;

    JPanel ioPanel = new JPanel();
    ioPanel.setLayout(new BoxLayout(ioPanel, BoxLayout.X_AXIS));
    ioPanel.add(Box.createGlue());
    ioPanel.add(load);
    editPanel.add(ioPanel, editConstraints);

    editConstraints.gridy = 1;
    editConstraints.insets = new Insets(5, 5, 5, 5);
    editPanel.add(scrollingTable, editConstraints);

    JPanel manipulationPanel = new JPanel();
    manipulationPanel.setLayout(new BoxLayout(manipulationPanel, BoxLayout.X_AXIS));
    manipulationPanel.add(up);
    manipulationPanel.add(Box.createHorizontalStrut(5));
    manipulationPanel.add(down);
    manipulationPanel.add(Box.createGlue());
    manipulationPanel.add(insert);
    manipulationPanel.add(Box.createHorizontalStrut(5));
    manipulationPanel.add(delete);

    editConstraints.gridy = 2;
    editConstraints.insets = new Insets(5, 5, 10, 5);
    editPanel.add(manipulationPanel, editConstraints);

    // The outer panel has two rows, the edit panel and then Save/Cancel; gridy++ moves each to the
    // next row.
    optionsConstraints.gridy = gridy++;
    optionsConstraints.gridx = 0;
    optionsConstraints.weightx = 1.0;
    optionsConstraints.weighty = 1.0;
    optionsConstraints.insets = new Insets(5, 5, 5, 5);
    optionsConstraints.gridwidth = GridBagConstraints.REMAINDER; //end row                
    optionsConstraints.fill = GridBagConstraints.BOTH;
    moreOptionsPanel.add(editPanel, optionsConstraints);

    JPanel okPanel = new JPanel();
    okPanel.setLayout(new BoxLayout(okPanel, BoxLayout.X_AXIS));
    okPanel.add(Box.createGlue());
    okPanel.add(save);
    okPanel.add(Box.createHorizontalStrut(5));
    okPanel.add(cancel);
    optionsConstraints.gridy = gridy++;
    moreOptionsPanel.add(okPanel, optionsConstraints);

    getContentPane().add(moreOptionsPanel);
    // The dialog is packed and placed over its parent before any initial file is loaded.
    pack();
    setLocationRelativeTo(dialog);

    // Load pre-selected file into table    
    if (initialFilename != null && initialFilename.length() > 0)
    {
      File file = new File(initialFilename);
      // A missing path or a directory is skipped with no message, leaving an empty table.
      if (file.exists() && !file.isDirectory())
        loadFile(file);
    }

    AppAction.updateAllActions();
  }

  /**
   * Writes the dictionary built from the table's current rows to file in XML or CSV.
   */
  private void saveFile(File file, boolean xml)
  {
    try
    {
      // The stream is closed only on success. Failures are printed, shown to the user, and mark
      // the save as unsuccessful.
      FileOutputStream outs = new FileOutputStream(file);
      FixedFormatDictionary ffd = createFixedFormatDictionary();
      if (xml)
        ffd.saveXML(outs);
      else
        ffd.saveCSV(outs);
      outs.close();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      success = false;
      AcceleratorOptionPane.showOKDialog(this, e.getMessage());
    }
    catch (IOException e)
    {
      e.printStackTrace();
      success = false;
      AcceleratorOptionPane.showOKDialog(this, e.getMessage());
    }
  }

  private void loadFile(File file)
  {
    // Reads the file into a dictionary; an empty result is reported with the file path and the
    // table is left unchanged.
    FixedFormatDictionary ffd = new FixedFormatDictionary(file);
    if (ffd == null || ffd.isEmpty())
    {
      String msg = MinerApp.getText("CreateDictionaryDialog_message_noValidDirectory") +
        " \n" + file.getAbsolutePath();
      AcceleratorOptionPane.showOKDialog(this, msg);
      return;
    }
    updateFixedFormatDictionaryTable(ffd);
  }

  /**
   * Rows are read through the table, so entries are added in displayed (possibly sorted) order,
   * and rows with an empty name are skipped.
   */
  private FixedFormatDictionary createFixedFormatDictionary()
  {
    FixedFormatDictionary ffd = new FixedFormatDictionary();

    // Do only those cols that have values
    for (int i = 0; i < table.getRowCount(); i++)
    {
      // Every name cell holds a String, because the model stores only String values and loaded
      // names are Strings.
      String name = (String) table.getValueAt(i, 0);
      if (name.length() < 1)
        continue;
      Object start = table.getValueAt(i, 3);
      Object width = table.getValueAt(i, 4);
      Object decimals = table.getValueAt(i, 5);

      // Start, width and decimals values may be unspecified (integers or empty strings)
      ffd.addEntry(name,
        (String) table.getValueAt(i, 1),//column type
        (String) table.getValueAt(i, 2),//column role
        (start instanceof Integer) ? (Integer) start : new Integer(-1),
        (width instanceof Integer) ? (Integer) width : new Integer(-1),
        (decimals instanceof Integer) ? (Integer) decimals : new Integer(-1));
    }

    return ffd;
  }

  /**
   * Replaces the table contents with the entries of ffd, sending one change event for the whole
   * load rather than one per row.
   */
  private void updateFixedFormatDictionaryTable(FixedFormatDictionary ffd)
  {
    // clearTable still fires its own event, since the listeners are detached only afterwards.
    tableModel.clearTable();

    List columns = ffd.getNames();

    // Must temporarily remove listeners or tableChanged event will be fired for every row added
    TableModelListener[] listeners = tableModel.getTableModelListeners();
    for (int i = 0; i < listeners.length; i++)
      tableModel.removeTableModelListener(listeners[i]);

    // Blank starts, widths and decimals if they are marked as -1 (unspecified)
    for (int i = 0; i < columns.size(); i++)
    {
      String name = (String) columns.get(i);
      int start = ffd.getStart(name);
      int width = ffd.getWidth(name);
      int decimals = ffd.getDecimals(name);

      // An unspecified value of -1 becomes an empty cell; for example start 10, width -1 and
      // decimals -1 give the cells 10, "" and "".
      Object[] row =
      { name, ffd.getType(name), ffd.getRole(name),
        (start != -1) ? new Integer(start) : "",
        (width != -1) ? new Integer(width) : "",
        (decimals != -1) ? new Integer(decimals) : "" };
      tableModel.addRow(row);
    }
    // Restore all of the listeners to the table model
    for (int i = 0; i < listeners.length; i++)
      tableModel.addTableModelListener(listeners[i]);
    // Notify the table of rows changed
    tableModel.fireTableDataChanged();
  }

  /**
   * Turns a type or role string into the object the renderer shows, as
   * ModifyColumnsPanel.getIconForString supplies it.
   */
  private Object getIcon(String value)
  {
    return ModifyColumnsPanel.getIconForString(value);
  }

  /**
   * Renderer for the type and role columns that shows the value of a string cell as an icon.
   */
  public class IconCellRenderer extends NodeDialog.GeneralRenderer
  {

    public IconCellRenderer()
    {
      super();
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
      boolean isSel, boolean hasFocus,
      int row, int col)
    {
      // Type and role columns have icons, not strings, so alter the value to
      // reflect an icon
      if (value == null)
        return null;
      // A string is swapped for its icon object before the base renderer runs; any other non-null
      // value is passed through unchanged.
      if (value instanceof String)
      {
        Object obj = CreateDictionaryDialog.this.getIcon((String) value);
        return super.getTableCellRendererComponent(table, obj, isSel, hasFocus, row, col);
      }
      else
        return super.getTableCellRendererComponent(table, value, isSel, hasFocus, row, col);
    }
  }

  /**
   * Table model that stores the numeric columns as Integer and lets every cell be edited.
   */
  private class FFTableModel extends DefaultTableModel
  {

    public void setValueAt(Object aValue, int row, int column)
    {
      // dataVector is DefaultTableModel's vector of row vectors, so this writes the cell directly.
      Vector rowVector = (Vector) dataVector.elementAt(row);
      // Only String values are stored; a value of any other type leaves the cell unchanged.
      if (aValue instanceof String)
      {
        String str = (String) aValue;
        // Check for integers in start, width and decimal columns and translate if necessary
        if (column > 2 && str.length() > 0)
          rowVector.setElementAt(new Integer(str), column);
        else
          rowVector.setElementAt(str, column);
      }
    }

    public boolean isCellEditable(int row, int column)
    {
      return true;
    }

    /**
     * Empties every row and notifies the listeners that are attached at that moment.
     */
    public void clearTable()
    {
      dataVector.removeAllElements();
      fireTableDataChanged();
    }
  }

  /**
   * Accepts directories so the chooser can browse, plus files whose names end with ".txt"; the
   * match is case-sensitive, so "DATA.TXT" is rejected.
   */
  public static class TextFileFilter extends FileFilter
  {
    public final static String FILTER_DESCRIPTION = "Text Files (*.txt)";
    public final static String FILTER_EXTENSION = ".txt";

    public boolean accept(File f)
    {
      if (f.isDirectory())
        return true;

      return f.getName().endsWith(TextFileFilter.FILTER_EXTENSION);
    }

    //The description of this filter
    public String getDescription()
    {
      return TextFileFilter.FILTER_DESCRIPTION;
    }
  }

  /**
   * Same rule as TextFileFilter, for names ending with ".csv".
   */
  public static class CSVFileFilter extends FileFilter
  {
    public final static String FILTER_DESCRIPTION = "CSV Files (*.csv)";
    public final static String FILTER_EXTENSION = ".csv";

    public boolean accept(File f)
    {
      if (f.isDirectory())
        return true;

      return f.getName().endsWith(CSVFileFilter.FILTER_EXTENSION);
    }

    //The description of this filter
    public String getDescription()
    {
      return CSVFileFilter.FILTER_DESCRIPTION;
    }
  }

  /**
   * Same rule as TextFileFilter, for names ending with ".xml".
   */
  public static class XMLFileFilter extends FileFilter
  {
    public final static String FILTER_DESCRIPTION = "XML Files (*.xml)";
    public final static String FILTER_EXTENSION = ".xml";

    public boolean accept(File f)
    {
      if (f.isDirectory())
        return true;

      return f.getName().endsWith(XMLFileFilter.FILTER_EXTENSION);
    }

    //The description of this filter
    public String getDescription()
    {
      return XMLFileFilter.FILTER_DESCRIPTION;
    }
  }
}
