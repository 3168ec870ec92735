/*
 * Builds and runs the options dialog for a missing-values node as one shared instance.
 * restoreProperties fills a four-column table with one row per input column: column name,
 * replacement method, replacement string and key column, each read from the node's XTProps. Users
 * edit rows directly, or apply a method, replacement or key to all selected rows with the buttons,
 * and saveProperties writes the rows back. Method names are stored in props in engine form and
 * shown in translated form; convertArrayToArray maps between the two by array position. The
 * options panel must be built before restoreOptionsPanel runs, and m_columnsRestored carries the
 * result of the last restore into the next save.
 */
package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * This class displays the Missing Values specific node dialog for the MissingValues node.
 *
 * @see NodeDialog
 */
public class MissingValuesDialog extends NodeDialog
{
  /**
   * Returns the shared MissingValuesDialog instance, creating it on first use.
   *
   */
  public static MissingValuesDialog getInstance()
  {
    // Created on the first call and reused afterwards, so table contents and combo items stay in
    // the fields until the next restore clears them.
    if (instance == null)
    {
      instance = new MissingValuesDialog();
    }
    return instance;
  }


  /**
   * Private constructor creates the dialog.
   */
  private MissingValuesDialog()
  {
    // Minimum and initial size are both 525 by 400, so the dialog opens at its smallest allowed
    // size.
    Dimension min = new Dimension(525, 400);
    setMinimumSize(min);
    setSize(min);
  }


  public boolean displaySeedPanel()
  {
    return true;
  }


  /**
   * restoreProperties method restores properties for a missing values engine node.
   *
   * @see NodeDialog#restoreProperties
   */
  public void restoreProperties()
  {
    // The base restore runs first, then the options panel refills from the same props object the
    // node model holds.
    super.restoreProperties();
    XTProps props = getNodeModel().getXTProps();

    restoreOptionsPanel(props);
  }

  /**
   * saveProperties method saves properties for a missing values engine node.
   * It calls NodeDialog's saveProperties method and then saves the options
   * set by the user on the dialog.
   *
   * @see NodeDialog#saveProperties
   */
  public void saveProperties()
    throws DialogException
  {
    // The base save runs first; if it throws DialogException, saveOptionsPanel is not reached and
    // the table's values are not written.
    super.saveProperties();
    XTProps props = getNodeModel().getXTProps();
    saveOptionsPanel(props);
  }

  /**
   * Delegates to newCreateOptionsPanel, which builds a new table and new controls on every call
   * and replaces the fields that restore and save read.
   */
  public JPanel createOptionsPanel()
  {
    return newCreateOptionsPanel();
  }


  /**
   * Looks up the display text for each engine method name under the key "MissingValuesDialog_"
   * plus the name, keeping positions, so output[i] is the display form of array[i]. For example,
   * {"a","b"} looks up MissingValuesDialog_a and MissingValuesDialog_b. An empty array gives an
   * empty array.
   */
  public static String [] getGuiTypes(String [] array)
  {
    String [] output = new String[array.length];

    for(int i = 0; i < array.length; ++ i)
    {
      output[i] = MinerApp.getText("MissingValuesDialog_" + array[i]);
    }

    return output;
  }

  /**
   * Finds the first index where from equals val and returns to at that index, or "" when val is
   * absent or that index is past the end of to. For example, val "b", from {"a","b"} and to
   * {"X","Y"} give "Y". The loop stops at the first match, so a duplicate in from resolves to its
   * earliest position. A null val throws NullPointerException from val.equals.
   */
  public String convertArrayToArray(String val, String [] from, String [] to)
  {
    int index = -1;
    for(int i = 0; index < 0 && i < from.length; ++i)
    {
      if(val.equals(from[i]))
      {
        index = i;
      }
    }

    if((index >= 0) && (index < to.length))
    {
      return to[index];
    }
    else
    {
      return "";
    }
  }


  /**
   * Restores properties of the dialog.  Restores the method type and replacement string
   * for table's rows, set their column keys.  Also refills the select key combo box
   * and restores the treat empty strings checkbox.  The table gets filled when
   * restoreProperties is called.
   *
   * @param props properties object to use in restoring the dialog options panel.
   */
  protected void restoreOptionsPanel(XTProps props)
  {
    //starts with no rows
    m_tableModel.clearTable();
    // The key choices are rebuilt from scratch on each restore, so columns of a previous input do
    // not remain selectable.
    m_categoricalColumns.removeAllElements();
    m_selectKey.removeAllItems();
    XTMetaData md = null;
    try
    {
      // Any failure to read input 0's metadata shows an error dialog and leaves md null, which
      // skips the row loop below.
      md = getNodeModel().getInputMetaData(0);
    }
    catch(Exception e)
    {
      AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"), MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
    }
    // Without metadata the table stays empty and the stored column settings are kept on save;
    // the checkbox is still restored.
    m_columnsRestored = (md != null);
    Vector allColumns = m_columnsRestored ? md.getColumnNames() : new Vector();

    // The empty first entry lets a row have no key; saveOptionsPanel writes no key for a cell
    // equal to EMPTY_STRING.
    m_categoricalColumns.add("");
    Object [] row = new Object[4];
    // One path array is reused for every lookup, with path[1] as the column name and path[2] as
    // the property. For example, column "age" reads its method from columns/age/methodType.
    String [] path = {"columns", "" , ""};
    //add rows to the table
    for (int i = 0; m_columnsRestored && i < md.getNumColumns(); i++)
    {

      //column name - using ColumnInformationObject
      path[1] = (String)allColumns.get(i);
      row[0] = new ColumnInformationObject(path[1],
                                           md.getColumnType(path[1]), md.getColumnRole(path[1]), false, i);

      //set method property
      path[2] = "methodType";
      // An absent methodType defaults to the first engine method type. It is then converted to
      // display text, because the method editor combo holds display strings.
      row[1] = props.getValue(path, MissingValuesEngineNode.m_methodTypes[0]);
      row[1] = convertArrayToArray((String)row[1], MissingValuesEngineNode.m_methodTypes, m_guiTypes);

      //set missing string property
      path[2] = "nanString";
      row[2] = props.getValue(path, "");

      //set key property
      path[2] = "key";
      row[3] = props.getValue(path, "");


      //add the row to the table
      m_tableModel.addRow(row);

      //if the column is a categorical data column then add it to categorical column structure
      if(md.isCategoricalColumn(i))
      {
        // Only categorical columns become key choices, after the leading empty entry.
        m_categoricalColumns.add(path[1]);
      }
    }

    //check for selected outgoing columns
    Vector oldProperties = m_columnsRestored ? props.getSubProperties("outgoingColumns") : new Vector();
    // Props may also hold one node-wide method under "method" and a constant per column type. Each
    // column listed under outgoingColumns that exists in the input gets that method and its type's
    // constant, overriding the per-column values loaded above. Without metadata, oldProperties is
    // empty, so md is not used here.
    String oldType = props.getValue("method");
    String [] constants =
      {
      props.getValue("numericConstant", ""),
      props.getValue("categoricalConstant", ""),
      props.getValue("dateConstant", ""),
      props.getValue("stringConstant", "")
    };
    for(int i = 0; i < oldProperties.size(); ++i)
    {
      String colName = (String)oldProperties.get(i);
      // Names whose ordinal is not above -1 are skipped and leave their row unchanged.
      int colNum = md.nameToOrdinal(colName);

      if(colNum > -1)
      {
        String newType = convertArrayToArray(oldType, MissingValuesEngineNode.m_methodTypes, m_guiTypes);
        m_table.setValueAt(newType, colNum, METHOD_COLUMN);

        // type indexes constants as 0 numeric, 1 categorical, 2 date/time, 3 string. Categorical
        // is tested first, so a column that is both categorical and string takes
        // categoricalConstant.
        int type = 0;
        if(md.isCategoricalColumn(colNum))
        {
          type = 1;
        }
        else if(md.isDateTimeColumn(colNum))
        {
          type = 2;
        }
        else if(md.isStringColumn(colNum))
        {
          type = 3;
        }

        m_table.setValueAt(constants[type], colNum, NANSTR_COLUMN);
      }
    }

    //set table's selectKey column here:

    Object[] array = m_categoricalColumns.toArray();
    // The key cell editor gets its own combo built from the categorical list as it stands after
    // this restore.
    JComboBox cb = new JComboBox(array);
    m_table.getColumnModel().getColumn(KEY_COLUMN).setCellEditor(new DefaultCellEditor(cb));

    //set combo box for selecting key here:

    for(int i = 0; i < array.length; i++)
    {
      // The same entries fill m_selectKey, which the set-key button applies to the selected rows.
      m_selectKey.addItem(array[i]);
    }

    //sets the treat Empty Strings checkbox
    if(m_treatEmptyStringsAsMissing != null)
    {
      // The checkbox is unchecked when the property is absent.
      m_treatEmptyStringsAsMissing.setSelected(props.getBoolean("emptyStringsAsMissings", false));
    }

  }


  /**
   * Saves properties of the dialog.  Saves the method type and replacement string
   * for table's rows and their column keys.
   *
   * @param props properties object to use in saving the dialog options panel.
   */
  protected void saveOptionsPanel(XTProps props)
  {
    //remove properties before you set new ones
    String [] delProp = {"columns"};
    // Commits any cell edit in progress, so the typed value is in the model before the rows are
    // read.
    if(m_table.isEditing())
    {
      m_table.getCellEditor().stopCellEditing();
    }
    // Stored columns and node-wide settings are removed only when the table was filled from
    // metadata. After a failed metadata read the table is empty and the loop below writes nothing,
    // so the stored settings remain. Removing the node-wide method and constants stops them from
    // overriding per-column values on the next restore.
    if(m_columnsRestored)
    {
      props.removeProperty(delProp);
      delProp[0] = "outgoingColumns";
      props.removeProperty(delProp);
      delProp[0] = "method";
      props.removeProperty(delProp);
      delProp[0] = "numericConstant";
      props.removeProperty(delProp);
      delProp[0] = "categoricalConstant";
      props.removeProperty(delProp);
      delProp[0] = "dateConstant";
      props.removeProperty(delProp);
      delProp[0] = "stringConstant";
      props.removeProperty(delProp);
    }

    //save properties
    String [] path = {"columns","", ""};
    // Each row carries its own column name, so the table's sort order does not affect what is
    // saved.
    int numRows = m_table.getRowCount();
    for (int i = 0; i < numRows; i++)
    {

      //save column name
      path[1] =((ColumnInformationObject)m_table.getValueAt(i, NAME_COLUMN)).getText();


      String method = (String)(m_table.getValueAt(i, METHOD_COLUMN));
      // Converts the display text back to the engine name; text with no match in m_guiTypes is
      // saved as "".
      method = convertArrayToArray(method, m_guiTypes, MissingValuesEngineNode.m_methodTypes);
      //save method value
      path[2] = "methodType";
      props.set(path, method);

      String missingString = (String)(m_table.getValueAt(i, NANSTR_COLUMN));
      //save missing string value
      path[2] = "nanString";
      props.set(path, missingString);

      String keyColumn = (String)(m_table.getValueAt(i, KEY_COLUMN));
      // Because "columns" was removed above, clearing a row's key to the empty entry drops the key
      // from props.
      if(!keyColumn.equals(EMPTY_STRING))
      {
        //save key column value to the path
        path[2] = "key";
        props.set(path, keyColumn);
      }

    }
    //saves the treat Empty Strings checkbox
    if(m_treatEmptyStringsAsMissing != null)
    {
      props.set("emptyStringsAsMissings", m_treatEmptyStringsAsMissing.isSelected());
    }
  }

  protected JPanel newCreateOptionsPanel()
  {

    m_selectAllTableRows = new JButton(new AbstractAction(MinerApp.getText("MissingValuesDialog_selectAll"))
    {
      public void actionPerformed(ActionEvent e)
      {
        m_table.selectAll();
      }
    });
    m_selectAllTableRows.setMnemonic(MinerApp.getText("MissingValuesDialog_selectAllHotkey").charAt(0));

    m_hashMap = new HashMap();

    //make a model and add column names
    m_tableModel = new MVTableModel();
    m_tableModel.setColumnIdentifiers(new Object[] {MinerApp.getText("MissingValuesDialog_columnName"), MinerApp.getText("MissingValuesDialog_method"),
      MinerApp.getText("MissingValuesDialog_replacement"), MinerApp.getText("MissingValuesDialog_keyColumn") });

    //Sorting table model:
    m_sortingModel = new TableSorter(m_tableModel)
    {
      // The name column is compared by the ColumnInformationObject text and every other column by
      // toString. Both use String.compareTo, so the order is case-sensitive, with uppercase before
      // lowercase.
      public int compareRowsByColumn(int row1, int row2, int column)
      {
        TableModel data = tableModel;
        Object o1 = data.getValueAt(row1, column);
        Object o2 = data.getValueAt(row2, column);

        if(column == NAME_COLUMN)
        {
          String str1 = ((ColumnInformationObject)o1).getText();
          String str2 = ((ColumnInformationObject)o2).getText();
          return str1.compareTo(str2);
        }
        else
        {
          String str1 = o1.toString();
          String str2 = o2.toString();
          return str1.compareTo(str2);
        }
      }
    };

    //use sort models in the table
    m_table = new DialogTable(m_sortingModel);
    JScrollPane sp = new JScrollPane(m_table);
    //add mouse listener
    m_sortingModel.addMouseListenerToHeaderInTable(m_table);


    //table header cannot be reordered
    m_table.getTableHeader().setReorderingAllowed(false);

    m_table.setRowSelectionAllowed(true);

    //set row height of the table to 25
    m_table.setRowHeight(25);

    //sets Combo Box for method selection
    JComboBox cb = new JComboBox(m_guiTypes);
    // One combo is shared by all rows, so its items are adjusted each time editing starts. String
    // columns lose the mean and distribution methods, and other columns get the full list back.
    // The current item count tells which state the combo is in.
    DefaultCellEditor dce = new DefaultCellEditor(cb)
    {
      String [] fullList = m_guiTypes;
      public Component getTableCellEditorComponent(JTable table,
                                                   Object val, boolean sel, int row, int col)
      {
        String type = ((ColumnInformationObject)table.getValueAt(row, NAME_COLUMN)).getType();

        JComboBox cb = (JComboBox)editorComponent;

        int numElements = cb.getItemCount();

        // The two entries are removed only when the combo still holds the full list, so editing
        // two string rows in a row does not remove more.
        if(type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
        {
          if(numElements == fullList.length)
          {
            cb.removeItemAt(MissingValuesEngineNode.REPL_MEANS);
            cb.removeItemAt(MissingValuesEngineNode.REPL_DISTR);
          }
        }
        else
        {
          if(numElements != fullList.length)
          {
            cb.removeAllItems();
            for(int i = 0; i < fullList.length; ++i)
            {
              cb.addItem(fullList[i]);
            }
          }
        }

        // The superclass call runs after the list is adjusted, so the current cell value is
        // selected among the items this row allows.
        return super.getTableCellEditorComponent(table, val, sel, row, col);
      }
    };

    // Name cells hold ColumnInformationObject values, which this renderer draws instead of the
    // plain string renderer.
    m_table.getColumnModel().getColumn(NAME_COLUMN).setCellRenderer(new
                                                                    TableColumnInformationRenderer());

    m_table.getColumnModel().getColumn(METHOD_COLUMN).setCellEditor(dce);


    //sets table TableCellEditor - replacement value
    m_table.getColumnModel().getColumn(NANSTR_COLUMN).setCellEditor(new DefaultCellEditor(new JTextField())
    {
      // A new document is set on every edit: InputAllDoubleDoc for continuous columns and
      // PlainDocument otherwise. setText follows setDocument because the new document starts empty
      // and drops the text the superclass had placed.
      public Component getTableCellEditorComponent(JTable table,
                                                   Object val, boolean sel, int row, int col)
      {
        JTextField tf = (JTextField)super.getTableCellEditorComponent(table, val, sel, row, col);

        //check data type
        ColumnInformationObject obj = (ColumnInformationObject)table.getValueAt(row, NAME_COLUMN);
        String type = obj.getType();

        Document doc = null;
        if(type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
        {
          doc = new InputAllDoubleDoc();
        }
        else
        {
          doc = new PlainDocument();
        }

        tf.setDocument(doc);
        tf.setText(val.toString());
        return tf;
      }
    });

    // Plain string cells, such as the method, replacement and key values, use the left-justified
    // renderer.
    m_table.setDefaultRenderer(String.class, new LeftJustifiedStringRenderer());

    //dialog's components initialized here:
    m_missingString = new JTextField(10);
    m_selectMethod = new JComboBox(m_guiTypes);
    // Starts empty; restoreOptionsPanel fills it with the same key choices as the key column
    // editor.
    m_selectKey = new JComboBox();

    JLabel methodLabel = new JLabel(MinerApp.getText("MissingValuesDialog_selectMethod"));
    methodLabel.setLabelFor(m_selectMethod);
    methodLabel.setDisplayedMnemonic(MinerApp.getText("MissingValuesDialog_selectMethodHotkey").charAt(0));

    JLabel nanStrLabel = new JLabel(MinerApp.getText("MissingValuesDialog_replaceMissingValue"));
    nanStrLabel.setLabelFor(m_missingString);
    nanStrLabel.setDisplayedMnemonic(MinerApp.getText("MissingValuesDialog_replaceMissingValueHotkey").charAt(0));

    JLabel keyLabel = new JLabel(MinerApp.getText("MissingValuesDialog_selectKey"));
    keyLabel.setLabelFor(m_selectKey);
    keyLabel.setDisplayedMnemonic(MinerApp.getText("MissingValuesDialog_selectKeyHotkey").charAt(0));

    m_setMethod = new JButton(new AbstractAction(MinerApp.getText("MissingValuesDialog_setMethod"))
    {
      public void actionPerformed(ActionEvent e)
      {
        // Applies the chosen method to each selected row. String rows are skipped when the method
        // is mean or distribution, and their names are collected for one message. For example,
        // skipped rows "city" and "name" are reported as "String columns (city, name) cannot use
        // certain methods".
        int [] rows = m_table.getSelectedRows();
        String val = (String)m_selectMethod.getSelectedItem();
        StringBuffer errCols = new StringBuffer();
        for(int i = 0; i < rows.length; i++)
        {

          ColumnInformationObject ci = (ColumnInformationObject)m_table.getValueAt(rows[i],NAME_COLUMN);
          String type = ci.getType();
          if(type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) &&
             (val.equals(m_guiTypes[MissingValuesEngineNode.REPL_DISTR]) ||
              val.equals(m_guiTypes[MissingValuesEngineNode.REPL_MEANS])))
          {
            if(errCols.length() != 0)
            {
              errCols.append(", ");
            }
            errCols.append(ci.getText());
          }
          else
          {
            m_table.setValueAt(val, rows[i], METHOD_COLUMN);
          }
        }
        if(errCols.length() != 0)
        {
          String msg  =
            "String columns (" +errCols.toString() + ") cannot use certain methods:\n\t"
            + m_guiTypes[MissingValuesEngineNode.REPL_MEANS] + "\n\t"
            + m_guiTypes[MissingValuesEngineNode.REPL_DISTR];
          AcceleratorOptionPane.showOKDialog(MissingValuesDialog.this, msg);
        }
      }
    }
      );
    m_setMethod.setMnemonic(MinerApp.getText("MissingValuesDialog_setMethodHotkey").charAt(0));

    m_setMissingString = new JButton(new AbstractAction(MinerApp.getText("MissingValuesDialog_setReplacement"))
    {
      public void actionPerformed(ActionEvent e)
      {
        // Copies the text field to every selected row as typed. The per-type document used by the
        // cell editor is not applied on this path.
        int [] rows = m_table.getSelectedRows();
        String val = m_missingString.getText();
        for(int i = 0; i < rows.length; i++)
        {
          m_table.setValueAt(val, rows[i], NANSTR_COLUMN);
        }
      }
    }
      );
    m_setMissingString.setMnemonic(MinerApp.getText("MissingValuesDialog_setReplacementHotkey").charAt(0));

    m_setKey = new JButton(new AbstractAction(MinerApp.getText("MissingValuesDialog_setKey"))
    {
      public void actionPerformed(ActionEvent e)
      {
        // After a restore, m_selectKey always holds at least the empty entry, so one item is
        // selected.
        int [] rows = m_table.getSelectedRows();
        String val = (String)m_selectKey.getSelectedItem();
        for(int i = 0; i < rows.length; i++)
        {
          m_table.setValueAt(val, rows[i], KEY_COLUMN);
        }
      }
    }
      );
    m_setKey.setMnemonic(MinerApp.getText("MissingValuesDialog_setKeyHotkey").charAt(0));

    //initializes checkbox
    m_treatEmptyStringsAsMissing = new JCheckBox(MinerApp.getText("MissingValuesDialog_treatEmptyStringsAsMissing"));
    m_treatEmptyStringsAsMissing.setMnemonic(MinerApp.getText("MissingValuesDialog_treatEmptyStringsAsMissingHotkey").charAt(0));


    // Layout from top to bottom: the select-all button pushed right by glue; the table, the only
    // row with weighty 1, taking the extra height; then three rows of label, control and button,
    // where only the middle control takes extra width; then the checkbox.
    JPanel optionsPanel = new JPanel(new GridBagLayout());
    optionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(""), BorderFactory.createEmptyBorder(5,5,5,5)));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(3,3,3,3);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    gbc.gridy = 0;
    gbc.gridx = 0;

    JPanel p = new JPanel();
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(Box.createHorizontalGlue());
    p.add(m_selectAllTableRows);

    gbc.gridwidth = GridBagConstraints.REMAINDER;
    optionsPanel.add(p, gbc);

    gbc.gridy++;
    gbc.weighty = 1;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    optionsPanel.add(sp, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weighty = 0.0;
    gbc.weightx = 0.0;
    gbc.gridwidth = 1;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    optionsPanel.add(methodLabel, gbc);
    gbc.gridx++;
    gbc.weightx = 1.0;
    optionsPanel.add(m_selectMethod, gbc);
    gbc.gridx++;
    gbc.weightx = 0.0;
    optionsPanel.add(m_setMethod, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weighty = 0.0;
    gbc.weightx = 0.0;
    gbc.gridwidth = 1;
    optionsPanel.add(nanStrLabel, gbc);
    gbc.gridx++;
    gbc.weightx = 1.0;
    optionsPanel.add(m_missingString, gbc);
    gbc.gridx++;
    gbc.weightx = 0.0;
    optionsPanel.add(m_setMissingString, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weighty = 0.0;
    gbc.weightx = 0.0;
    gbc.gridwidth = 1;
    optionsPanel.add(keyLabel, gbc);
    gbc.gridx++;
    gbc.weightx = 1.0;
    optionsPanel.add(m_selectKey, gbc);
    gbc.gridx++;
    gbc.weightx = 0.0;
    optionsPanel.add(m_setKey, gbc);

    gbc.gridy++;
    gbc.gridx = 0;
    gbc.weighty = 0.0;
    gbc.weightx = 0.0;
    gbc.gridwidth = 1;
    optionsPanel.add(m_treatEmptyStringsAsMissing, gbc);
    return optionsPanel;
  }


  /**
   * setValueAt writes into the row vector without firing a change event, and clearTable notifies
   * listeners after emptying the rows. Only the name column is read-only.
   */
  private class MVTableModel extends DefaultTableModel
  {
    public void setValueAt(Object aValue, int row, int column)
    {
      Vector rowVector = (Vector)dataVector.elementAt(row);
      rowVector.setElementAt(aValue, column);
    }

    public void clearTable()
    {
      dataVector.removeAllElements();
      fireTableDataChanged();
    }
    public boolean isCellEditable(int row, int col)
    {
      return (col != NAME_COLUMN);
    }
  }


  // Renders the Name column through the column information list renderer
  private class TableColumnInformationRenderer extends ColumnInformationRenderer
    implements TableCellRenderer
  {

    /**
     * A single JList is passed to the list renderer so it can draw table cells; the table row is
     * passed as the list index.
     */
    private JList list = new JList();
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                  boolean isSelected, boolean hasFocus, int row, int column)
    {

      return getListCellRendererComponent(list, value, row,
                                          isSelected, hasFocus);
    }
  }


  /**
   * Column indices follow the order of the identifiers set in newCreateOptionsPanel and the row
   * array built in restoreOptionsPanel.
   */
  public static String EMPTY_STRING = "";
  private static int NAME_COLUMN = 0;
  private static int METHOD_COLUMN = 1;
  private static int NANSTR_COLUMN = 2;
  private static int KEY_COLUMN = 3;
  private HashMap m_hashMap;
  private DialogTable m_table;
  private MVTableModel m_tableModel;
  private TableSorter m_sortingModel;
  private JButton m_selectAllTableRows;

  //dialog's components:
  private JComboBox m_selectMethod;
  private JTextField m_missingString;
  private JButton m_setMethod;
  private JButton m_setKey;
  private JButton m_setMissingString;
  private JComboBox m_selectKey;
  private JCheckBox m_treatEmptyStringsAsMissing;
  // true when the table was filled from the input metadata on the last restore
  private boolean m_columnsRestored = false;
  /**
   * Built once when the class loads from the engine's method types and kept in the same positions,
   * so m_guiTypes[REPL_MEANS] and m_guiTypes[REPL_DISTR] are the display names of those methods.
   */
  private static String []m_guiTypes = getGuiTypes(MissingValuesEngineNode.m_methodTypes);
  /**
   * After each restore this holds "" followed by the names of the categorical input columns.
   */
  private Vector m_categoricalColumns = new Vector();

  private static MissingValuesDialog instance = null;

}
