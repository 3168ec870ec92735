/*
 * Provides a single shared Swing dialog in which continuous input columns are moved between an
 * available list and X and Y lists, and either a hexbin chart (style, shape, x-bin count) or a
 * scatterplot (maximum rows) is chosen, with the settings kept in the node model's XTProps.
 * restoreProperties fills the three list models and the option widgets from the input metadata and
 * stored properties, and saveProperties validates the widgets and writes them back. The list
 * models and widgets are built by createOptionsPanel and read by the move actions from
 * createActions, by restore and by save. Node models queued with setDeleteOnClose are removed from
 * the current worksheet when the dialog closes.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The dialog is reused through getInstance, so every field below outlives one opening and is reset
 * or overwritten on each restore.
 */
public class TwoDimChartDialog extends NodeDialog{


  /**
   * Creates the instance lazily on the first call and returns that same object on every later
   * call.
   */
  public static TwoDimChartDialog getInstance()
  {
    if (instance == null)
    {
      instance = new TwoDimChartDialog();
    }
    return instance;
  }


  /**
   * The minimum size keeps the two-column selection panel and the options panel usable when the
   * window is shrunk.
   */
  private TwoDimChartDialog()
  {

    setResizable(true);
    setMinimumSize(new Dimension(600,500));
  }



  /**
   * Relies on the list models and option widgets from createOptionsPanel already existing, since
   * it writes to them directly.
   */
  public void restoreProperties()
  {
    super.restoreProperties();
  // clear the list models, they might have been saved with different data
  // if this is not the first time through the dialog.

   availableListModel.removeAllElements();
   xColumnsListModel.removeAllElements();
   yColumnsListModel.removeAllElements();


    // Column names stored under the X and Y tags are read below and sorted back into the matching
    // lists.
    XTProps props = getNodeModel().getXTProps();

    //now try to restore the values
    XTMetaData metaData = null;

    try
    {
      // If the input metadata cannot be read, the error is shown and the method carries on with
      // empty column vectors.
      metaData = getNodeModel().getInputMetaData(0);
    }
    catch (Exception e)
    {
      //display a warning to the user
      AcceleratorOptionPane.showOKDialog(this,MinerApp.getText(
                                     "NodeDialog_cannotRestoreProperties"),
                                     MinerApp.getText(
                                     "NodeDialog_propertiesNotRestored"),
                                     JOptionPane.ERROR_MESSAGE);
      e.printStackTrace();
    }
    // without metadata the lists stay empty and the stored columns are kept on save
    columnsRestored = (metaData != null);
    // Names, types and roles are parallel vectors read by the same index i, which is also passed
    // on as the column's position.
    Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
    Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
    Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
    Vector propxColumns = props.getSubProperties(
                            TwoDimChartEngineNode.X_COLUMN_ATTRIBUTE_TAG);
    Vector propyColumns = props.getSubProperties(
                            TwoDimChartEngineNode.Y_COLUMN_ATTRIBUTE_TAG);
    //populate the lists, only accept continuous columns

    for (int i = 0; i < names.size();i++ )
    {
      String name = (String) names.get(i);
      String role = (String) roles.get(i);
      String type = (String) types.get(i);
      // Columns of any other type go into no list, so if the metadata was read, a stored
      // non-continuous X or Y column is lost on the next save.
      if (type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
      {
      ColumnInformationObject info = new ColumnInformationObject(name,type,role,false,i);
      // A name stored under both tags is placed in the X list only, because the Y check is in the
      // else branch.
      if (propxColumns.contains(name))
      {
        xColumnsListModel.addElement(info);
        // Removing the matched name means a name listed once in the properties is placed only
        // once, even if the metadata holds it twice.
        propxColumns.remove(name);
      }
      else if (propyColumns.contains(name))
      {
        yColumnsListModel.addElement(info);
        propyColumns.remove(name);
      }
      else availableListModel.addElement(info);
      }
    }
    //restore the option panel info
    boolean hexBin = props.getBoolean(
                 TwoDimChartEngineNode.HEX_BIN_ATTRIBUTE_TAG,true);
    // setSelected does not fire the radio buttons' action listeners, so the enabled states that
    // those listeners keep in step are set here directly.
    chartTypeRadioButtons[0].setSelected(hexBin);
    chartTypeRadioButtons[1].setSelected(!hexBin);
    xBinsTextField.setEnabled(hexBin);
    shapeTextField.setEnabled(hexBin);
    styleComboBox.setEnabled(hexBin);
    maxRowsTextField.setEnabled(!hexBin);

    // Stored values win; the engine node's defaults are used only when the property is absent.
    String xBins = props.getValue(TwoDimChartEngineNode.X_BINS_ATTRIBUTE_TAG,
                                  TwoDimChartEngineNode.X_BINS_DEFAULT);
    xBinsTextField.setText(xBins);

    String shape = props.getValue(TwoDimChartEngineNode.SHAPE_ATTRIBUTE_TAG,
                                  TwoDimChartEngineNode.SHAPE_DEFAULT);
    shapeTextField.setText(shape);
    String maxRows = props.getValue(TwoDimChartEngineNode.
                                    NUM_SCATTER_ATTRIBUTE_TAG,
                                    TwoDimChartEngineNode.
                                    NUM_SCATTER_DEFAULT);
    maxRowsTextField.setText(maxRows);

    String style = props.getValue(TwoDimChartEngineNode.
                                  STYLE_ATTRIBUTE_TAG,
                                  styleEngineStrings[0]);
    // styleEngineStrings and HEXBIN_STYLE_TYPES are parallel, so the index of the stored tag picks
    // the display text; a stored lattice tag gives i = 1 and the lattice entry.
    int i = 0;
    while ((i < styleEngineStrings.length) &&
           (!(style.equals(styleEngineStrings[i]))))
    {
      i++;
    }
    // An unknown or changed style tag runs the loop to the end, and the first style is selected
    // instead.
    if (i == styleEngineStrings.length)
    {
      styleComboBox.setSelectedItem(HEXBIN_STYLE_TYPES[0]);
    }
    else styleComboBox.setSelectedItem(HEXBIN_STYLE_TYPES[i]);


  }





  /**
   * A DialogException from any check below reports the named field; properties set before the
   * throw stay in props.
   */
  public void saveProperties() throws DialogException
  {

    super.saveProperties();
    XTProps props = getNodeModel().getXTProps();


    //delete the existing column properties

    if (columnsRestored)
    {
      // The old X and Y entries are cleared only after a restore that read the metadata, so a save
      // without metadata adds the listed columns to the stored ones without removing them.
      props.removeProperty(new String[] {TwoDimChartEngineNode.
                                         X_COLUMN_ATTRIBUTE_TAG});
      props.removeProperty(new String[] {TwoDimChartEngineNode.
                                         Y_COLUMN_ATTRIBUTE_TAG});
    }

    ColumnInformationObject object = null;

    //put the selected columns into the properties
    Enumeration xColumnsColumns = xColumnsListModel.elements();
    while (xColumnsColumns.hasMoreElements())
    {
      object = (ColumnInformationObject)xColumnsColumns.nextElement();
      // Each column name becomes its own sub-property under the tag with an empty value, the form
      // that getSubProperties reads back on restore.
      props.set(TwoDimChartEngineNode.X_COLUMN_ATTRIBUTE_TAG,object.getText(),
                "");
    }
    Enumeration yColumnsColumns = yColumnsListModel.elements();
    while (yColumnsColumns.hasMoreElements())
    {
      object = (ColumnInformationObject)yColumnsColumns.nextElement();
      props.set(TwoDimChartEngineNode.Y_COLUMN_ATTRIBUTE_TAG,object.getText(),
                "");
    }
    boolean hexBin = chartTypeRadioButtons[0].isSelected();
    props.set(TwoDimChartEngineNode.HEX_BIN_ATTRIBUTE_TAG,hexBin);
    String maxRows = maxRowsTextField.getText();
    // An empty max-rows field is rejected only for a scatterplot, and the empty x-bins and shape
    // fields only for a hexbin chart; the value of an inactive field is stored as it is.
    if (maxRows.equals("") && (!hexBin))
    {
      throw new DialogException(MinerApp.getText("TwoDimChartDialog_maxRowsError"));
    }
    props.set(TwoDimChartEngineNode.NUM_SCATTER_ATTRIBUTE_TAG,maxRows);

    String xBins = xBinsTextField.getText();
    if (xBins.equals("") && hexBin)
    {
      throw new DialogException(MinerApp.getText("TwoDimChartDialog_xBinsError"));
    }
    props.set(TwoDimChartEngineNode.X_BINS_ATTRIBUTE_TAG,xBins);


    String shape = shapeTextField.getText();
    if (shape.equals("") && hexBin)
    {
      throw new DialogException(MinerApp.getText("TwoDimChartDialog_shapeError"));
    }
    props.set(TwoDimChartEngineNode.SHAPE_ATTRIBUTE_TAG,shape);

    // the total hexbin count must fit into an int
    if (hexBin)
    {
    // Integer.parseInt throws NumberFormatException on text that is not a valid int, such as a
    // value outside the int range.
    double numXBins = (double)Integer.parseInt(xBins);
    double shapeVal = Double.parseDouble(shape);
    // Worked example: 30 x-bins with shape 1 give x = floor(31.5001) = 31 and y = 2 * floor(30 /
    // 1.732 + 1.5001) = 2 * 18 = 36, so 1116 bins.
    int x = (int)Math.floor(numXBins + 1.50010);
    int y = (int)(2 * (Math.floor((numXBins * shapeVal)/Math.sqrt(3.0) + 1.50010)));
    int numBinsTotal = x*y;
    // The int product wraps on overflow while the long product does not, so a difference between
    // them shows that the total is too large for an int.
    long checkTotal = (long)x * (long)y;
    if (numBinsTotal != checkTotal)
      throw new DialogException(MinerApp.getText("TwoDimChartDialog_numBinsError"));
    }
    xBinsTextField.setEnabled(hexBin);
    shapeTextField.setEnabled(hexBin);
    // The selected combo index is mapped back through the parallel array, so the engine tag and
    // not the translated display text is stored.
    props.set(TwoDimChartEngineNode.STYLE_ATTRIBUTE_TAG,
              styleEngineStrings[styleComboBox.getSelectedIndex()]);
  }


  public void createActions()
  {
    super.createActions();

    // Moves the selected available columns to the X list, but once that list holds a column, only
    // columns of the first X column's type are accepted, and the rest stay selected-out in the
    // available list.
    addxColumnsAction = new AbstractAction(">>")
    {
      public void actionPerformed(ActionEvent e)
      {
        if (!availableList.isSelectionEmpty())
        {
          Object [] values = availableList.getSelectedValues();
          int [] indices = availableList.getSelectedIndices();
          availableList.getSelectionModel().clearSelection();

          // The batch of edits is bracketed by removeListDataListeners and
          // undoRemoveListDataListeners, and listContentsChanged is then called once on each
          // model.
          xColumnsListModel.removeListDataListeners();
          availableListModel.removeListDataListeners();
          int dif = 0;
          for (int i = 0; i < values.length; i++ )
          {
            if (xColumnsListModel.isEmpty())
            {
              xColumnsListModel.addElement(values[i]);
              // Selected indices come in ascending order and each removal shifts later rows up by
              // one, so dif counts the removals so far; indices 2, 5, 7 remove rows 2, 4, 5, and
              // if row 5 is skipped, rows 2 and 6.
              availableListModel.removeElementAt(indices[i]-dif++);
            }
            else
            {
              // Column type is compared against the first X entry only, so every X column has the
              // same type as the first one added.
              String compareType = ((ColumnInformationObject)xColumnsListModel.get(0)).getType();
              String type = ((ColumnInformationObject)values[i]).getType();
              if (compareType.equals(type))
              {
                xColumnsListModel.addElement(values[i]);
                availableListModel.removeElementAt(indices[i]-dif++);
              }
            }
          }
          xColumnsListModel.undoRemoveListDataListeners();
          availableListModel.undoRemoveListDataListeners();
          xColumnsScrollPane.sort();
          availableListModel.listContentsChanged();
          xColumnsListModel.listContentsChanged();
          values = null;
          indices = null;
        }
      }
    };
    // Returns the selected X columns to the end of the available list without sorting it.
    removexColumnsAction = new AbstractAction("<<")
    {
      public void actionPerformed(ActionEvent e)
      {
        if (!xColumnsList.isSelectionEmpty())
        {
          Object [] values = xColumnsList.getSelectedValues();
          int [] indices = xColumnsList.getSelectedIndices();
          xColumnsList.getSelectionModel().clearSelection();
          xColumnsListModel.removeListDataListeners();
          availableListModel.removeListDataListeners();
          for (int i = 0; i < values.length; i++ )
          {
            // Every selected row is removed, so the i rows already taken out shift each later
            // index down by i.
            xColumnsListModel.removeElementAt(indices[i]-i);
            availableListModel.addElement(values[i]);
          }
          xColumnsListModel.undoRemoveListDataListeners();
          availableListModel.undoRemoveListDataListeners();
          xColumnsListModel.listContentsChanged();
          availableListModel.listContentsChanged();
          values = null;
          indices = null;
        }
      }
    };
    // Unlike the X action, there is no type check here, so every selected available column moves
    // to the Y list.
    addyColumnsAction = new AbstractAction(">>")
    {
      public void actionPerformed(ActionEvent e)
      {
        if (!availableList.isSelectionEmpty())
        {
          Object [] values = availableList.getSelectedValues();
          int [] indices = availableList.getSelectedIndices();
          availableList.getSelectionModel().clearSelection();
          yColumnsListModel.removeListDataListeners();
          availableListModel.removeListDataListeners();
          for (int i = 0; i < values.length; i++ )
          {
            yColumnsListModel.addElement(values[i]);
            // Every selected row is removed, so subtracting the loop counter keeps the ascending
            // indices pointing at the right rows.
            availableListModel.removeElementAt(indices[i]-i);
          }
          yColumnsListModel.undoRemoveListDataListeners();
          availableListModel.undoRemoveListDataListeners();
          yColumnsScrollPane.sort();
          availableListModel.listContentsChanged();
          yColumnsListModel.listContentsChanged();
          indices = null;
          values = null;
        }
      }
    };
    // Mirrors removexColumnsAction for the Y list; the returned columns are appended to the
    // available list unsorted.
    removeyColumnsAction = new AbstractAction("<<")
    {
      public void actionPerformed(ActionEvent e)
      {
        if (!yColumnsList.isSelectionEmpty())
        {
          Object [] values = yColumnsList.getSelectedValues();
          int [] indices = yColumnsList.getSelectedIndices();
          yColumnsList.getSelectionModel().clearSelection();
          yColumnsListModel.removeListDataListeners();
          availableListModel.removeListDataListeners();
          for (int i = 0; i < values.length; i++ )
          {
            yColumnsListModel.removeElementAt(indices[i]-i);
            availableListModel.addElement(values[i]);
          }
          yColumnsListModel.undoRemoveListDataListeners();
          availableListModel.undoRemoveListDataListeners();
          yColumnsListModel.listContentsChanged();
          availableListModel.listContentsChanged();
          indices = null;
          values = null;
        }
      }
    };
  }




  /**
   * The column lists fill the centre so they get any extra space, and the chart options sit below
   * them.
   */
  public JPanel createOptionsPanel()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(getSelectColumnsPanel(), BorderLayout.CENTER);
    panel.add(getOptionsPanel(), BorderLayout.SOUTH);
    return panel;
  }


 private JPanel getSelectColumnsPanel()
  {
    // The grid has the available list in columns 0 to 4, the four buttons in column 5, and the X
    // and Y lists in column 6.
    JPanel selectColumnsPanel = new JPanel(new GridBagLayout());

    //set the border for the whole dialog panel
    selectColumnsPanel.setBorder(
    BorderFactory.createCompoundBorder(
    BorderFactory.createTitledBorder(MinerApp.getText("TwoDimChartDialog_selectColumns")),
    BorderFactory.createEmptyBorder(5,5,5,5)));

    GridBagConstraints constraints = new GridBagConstraints();


    JLabel availableLabel =
      new JLabel(MinerApp.getText("TwoDimChartDialog_availableColumns"));

    availableLabel.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));


    // The X and Y lists share this renderer instance, so all three lists draw their entries the
    // same way.
    availableListModel = new DNDListModel();
    availableList =  new DNDList(availableListModel);
    ColumnInformationRenderer renderer = new ColumnInformationRenderer();
    availableList.setCellRenderer(renderer);
    availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    availableScrollPane = new SortingScrollPane(availableList);
    availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    constraints.gridheight = 1;
    constraints.gridwidth = 5;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.anchor = GridBagConstraints.WEST;
    selectColumnsPanel.add(availableLabel,constraints);
    constraints.gridy = 1;
    // The available list spans rows 1 to 17, the full height beside both the X block (rows 0 to 4)
    // and the Y block (rows 6 to 10).
    constraints.gridheight = 17;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    selectColumnsPanel.add(availableScrollPane,constraints);
    JButton addxColumnsButton = new JButton(addxColumnsAction);
    JButton removexColumnsButton = new JButton(removexColumnsAction);

    JButton addyColumnsButton = new JButton(addyColumnsAction);
    JButton removeyColumnsButton = new JButton(removeyColumnsAction);
    // gridy is still 1 from the available list, so the X add button lines up with the top of the X
    // list and the remove button goes in row 2.
    constraints.gridx = 5;
    constraints.gridheight = 1;
    constraints.gridwidth = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(3,10,3,10);
    constraints.fill = GridBagConstraints.NONE;
    selectColumnsPanel.add(addxColumnsButton,constraints);
    constraints.gridy = 2;
    selectColumnsPanel.add(removexColumnsButton,constraints);
    // Rows 7 and 8 put the Y buttons beside the top of the Y list.
    constraints.gridy = 7;
    selectColumnsPanel.add(addyColumnsButton,constraints);
    constraints.gridy = 8;
    selectColumnsPanel.add(removeyColumnsButton,constraints);

    JLabel xColumnsLabel =
      new JLabel(MinerApp.getText("TwoDimChartDialog_xColumns"));
    xColumnsLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));

    xColumnsListModel = new DNDListModel();
    xColumnsList =  new DNDList(xColumnsListModel);
    xColumnsList.setCellRenderer(renderer);
    xColumnsScrollPane = new SortingScrollPane(xColumnsList);
    xColumnsScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

    JLabel yColumnsLabel =
      new JLabel(MinerApp.getText("TwoDimChartDialog_yColumns"));
    yColumnsLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));

    yColumnsListModel = new DNDListModel();
    yColumnsList =  new DNDList(yColumnsListModel);
    yColumnsList.setCellRenderer(renderer);
    yColumnsScrollPane = new SortingScrollPane(yColumnsList);
    yColumnsScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
    constraints.gridx = 6;
    constraints.gridy = 0;
    constraints.gridheight = 1;
    constraints.gridwidth = 5;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    constraints.insets = new Insets(0,0,0,0);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.BOTH;

    selectColumnsPanel.add(xColumnsLabel,constraints);
    // The X list spans rows 1 to 4, leaving row 5 empty as a gap above the Y label in row 6.
    constraints.gridy = 1;
    constraints.gridheight = 4;

    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    selectColumnsPanel.add(xColumnsScrollPane,constraints);
    constraints.gridy = 6;
    constraints.gridheight = 1;
    constraints.weightx = 0.0;
    constraints.weighty = 0.0;
    selectColumnsPanel.add(yColumnsLabel,constraints);
    constraints.gridy = 7;
    constraints.gridheight = 4;

    constraints.weightx = 1.0;
    constraints.weighty = 1.0;

    selectColumnsPanel.add(yColumnsScrollPane,constraints);

    return selectColumnsPanel;
  }


  private JPanel getOptionsPanel()
  {
    ButtonGroup chartTypesGroup = new ButtonGroup();
    // Index 0 is always the hexbin button and index 1 the scatterplot button; restore, save and
    // both listeners rely on this order.
    chartTypeRadioButtons = new JRadioButton[2];
    JRadioButton hexbinRadioButton =
      new JRadioButton(MinerApp.getText("TwoDimChartDialog_hexbin"));

    chartTypesGroup.add(hexbinRadioButton);
    chartTypeRadioButtons[0] = hexbinRadioButton;
    // The mnemonic is the first character of the localized hotkey text, so an empty hotkey string
    // would throw here.
    hexbinRadioButton.setMnemonic(MinerApp.getText("TwoDimChartDialog_hexbinHotkey").charAt(0));

    JLabel styleLabel = new JLabel(MinerApp.getText("TwoDimChartDialog_style"));
    styleComboBox = new JComboBox(HEXBIN_STYLE_TYPES);

    styleLabel.setDisplayedMnemonic(MinerApp.getText("TwoDimChartDialog_styleHotkey").charAt(0));
    styleLabel.setLabelFor(styleComboBox);

    JLabel shapeLabel = new JLabel(MinerApp.getText("TwoDimChartDialog_shape"));
    shapeTextField = new JTextField(15);
    // Both widgets end up with the text field's preferred size, so the combo box and shape field
    // line up in width.
    styleComboBox.setPreferredSize(shapeTextField.getPreferredSize());
    shapeTextField.setPreferredSize(styleComboBox.getPreferredSize());
    shapeTextField.setDocument(new InputDoubleDoc());
    shapeLabel.setDisplayedMnemonic(MinerApp.getText("TwoDimChartDialog_shapeHotkey").charAt(0));
    shapeLabel.setLabelFor(shapeTextField);

    JLabel xBinsLabel = new JLabel(MinerApp.getText("TwoDimChartDialog_xBins"));
    xBinsTextField = new JTextField(15);
    xBinsTextField.setDocument(new InputIntegerDoc());
    xBinsLabel.setDisplayedMnemonic(MinerApp.getText("TwoDimChartDialog_xBinsHotkey").charAt(0));
    xBinsLabel.setLabelFor(xBinsTextField);
    JRadioButton scatterplotRadioButton =
      new JRadioButton(MinerApp.getText("TwoDimChartDialog_scatterplot"));
    chartTypesGroup.add(scatterplotRadioButton);
    chartTypeRadioButtons[1] = scatterplotRadioButton;
    scatterplotRadioButton.setMnemonic(MinerApp.getText("TwoDimChartDialog_scatterplotHotkey").charAt(0));
    JLabel maxRowsLabel = new JLabel(MinerApp.getText("TwoDimChartDialog_maxRows"));
    maxRowsTextField = new JTextField(15);
    maxRowsTextField.setDocument(new InputIntegerDoc());
    maxRowsLabel.setDisplayedMnemonic(MinerApp.getText("TwoDimChartDialog_maxRowsHotkey").charAt(0));
    maxRowsLabel.setLabelFor(maxRowsTextField);
    // The ButtonGroup keeps one button selected, and each listener sets the enabled fields of both
    // modes, so clicking either button leaves only the chosen mode's inputs enabled.
    chartTypeRadioButtons[0].addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        boolean val = chartTypeRadioButtons[0].isSelected();
        maxRowsTextField.setEnabled(!val);
        shapeTextField.setEnabled(val);
        xBinsTextField.setEnabled(val);
        styleComboBox.setEnabled(val);
      }
    });

    chartTypeRadioButtons[1].addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        boolean val = chartTypeRadioButtons[1].isSelected();
        maxRowsTextField.setEnabled(val);
        shapeTextField.setEnabled(!val);
        xBinsTextField.setEnabled(!val);
        styleComboBox.setEnabled(!val);
      }
    });



    JPanel optionsPanel = new JPanel(new GridBagLayout());
    //set the border for the whole dialog panel
    optionsPanel.setBorder(
      BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(MinerApp.getText("TwoDimChartDialog_chartTypes")),
    BorderFactory.createEmptyBorder(5,5,5,5)));
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridy = 0;
    constraints.gridx = 0;

    // The hexbin block fills columns 0 and 1 in rows 0 to 3, indented by 20 pixels under its radio
    // button.
    optionsPanel.add(hexbinRadioButton,constraints);
    constraints.gridy++;
    constraints.insets = new Insets(0,20,0,0);

    optionsPanel.add(styleLabel,constraints);
    constraints.gridx++;
    constraints.weightx = 1.0;

    optionsPanel.add(styleComboBox,constraints);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0.0;

    optionsPanel.add(shapeLabel,constraints);
    constraints.gridx++;
    constraints.weightx = 1.0;
    optionsPanel.add(shapeTextField,constraints);
    constraints.gridx = 0;
    constraints.gridy++;
    constraints.weightx = 0.0;

    optionsPanel.add(xBinsLabel,constraints);
    constraints.gridx++;
    constraints.weightx = 1.0;
    optionsPanel.add(xBinsTextField,constraints);
    // The scatterplot block starts again at row 0 in columns 2 and 3, beside the hexbin block.
    constraints.gridx = 2;
    constraints.gridy = 0;
    constraints.weightx = 0.0;
    optionsPanel.add(scatterplotRadioButton,constraints);
    constraints.gridy++;
    optionsPanel.add(maxRowsLabel,constraints);
    constraints.gridx++;
    constraints.weightx = 1.0;
    // Only the max-rows field has vertical weight, so extra height in the options panel goes to
    // its row.
    constraints.weighty = 1.0;
    optionsPanel.add(maxRowsTextField,constraints);
    return optionsPanel;
  }

 public void deleteNodes(Vector vec)
  {
    // While MinerApp is running, the nodes are taken out of vec and deleted by a timer that looks
    // again every 250 ms, so the calling thread, normally the event thread from onOk or onCancel,
    // is not blocked.
    if (MinerApp.isRunning())
    {
      // The pending models are copied and the caller's vector is emptied, so a close during the
      // delay starts with an empty vector and the same models are not queued twice.
      final Vector pending = new Vector(vec);
      vec.clear();
      javax.swing.Timer retry = new javax.swing.Timer(250, new ActionListener()
      {
        public void actionPerformed(ActionEvent event)
        {
          deleteNodes(pending);
        }
      });
      // Each timer fires once; if the application is still running then, the recursive call
      // schedules a new copy and a new timer.
      retry.setRepeats(false);
      retry.start();
      return;
    }
    WorksheetDocument doc = MinerApp.getCurrentDoc();
    ActivityNodeModel model;
    for (int i = 0; i < vec.size(); i++)
    {
      // Entries that are not ActivityNodeModel are skipped and stay in the vector.
      if (vec.get(i) instanceof ActivityNodeModel)
      {
        model = (ActivityNodeModel)vec.get(i);
        BaseNodeArea area = doc.findNodeByID(model.getID());
        BaseNodeArea inputArea;
        // The link from each parent's node area to this node is removed before the node area
        // itself is.
        for (int j = 0; j < model.getNumInputs();j++)
        {
          inputArea = doc.findNodeByID(model.getAParentModel(j).getID());
          doc.removeObject(doc.findLinkByNodes(inputArea,area));
        }
        doc.removeObject(area);
        // Because this vector is m_deleteOnCloseVector, or the copy a deferred deletion works on,
        // the models processed here are cleared from it and are not deleted again on a later close.
        vec.remove(i);
        // Stepping i back after the removal makes the next pass check the element that moved into
        // slot i.
        i--;
      }
    }

  }

   /**
    * Engine tags that are stored in the properties, in the same order as the display texts in
    * HEXBIN_STYLE_TYPES.
    */
   private static final String styleEngineStrings[] = {
                       TwoDimChartEngineNode.GRAYSCALE_ATTRIBUTE_TAG,
                       TwoDimChartEngineNode.LATTICE_ATTRIBUTE_TAG,
                       TwoDimChartEngineNode.CENTROIDS_ATTRIBUTE_TAG,
                       TwoDimChartEngineNode.NESTED_LATTICE_ATTRIBUTE_TAG,
                       TwoDimChartEngineNode.NESTED_CENTROIDS_ATTRIBUTE_TAG };




  /**
   * Localized style names filling the combo box, parallel to styleEngineStrings by index.
   */
  public static final String HEXBIN_STYLE_TYPES[] = {
                         MinerApp.getText("TwoDimChartDialog_grayscale"),
                         MinerApp.getText("TwoDimChartDialog_lattice"),
                         MinerApp.getText("TwoDimChartDialog_centroids"),
                         MinerApp.getText("TwoDimChartDialog_nestedLattice"),
                         MinerApp.getText("TwoDimChartDialog_nestedCentroids")};





  private SortingScrollPane availableScrollPane;
  private SortingScrollPane xColumnsScrollPane, yColumnsScrollPane;
  private DNDList availableList;
  private DNDListModel availableListModel;
  private DNDList xColumnsList;
  private DNDListModel xColumnsListModel;
  private DNDList yColumnsList;
  private DNDListModel yColumnsListModel;
  private javax.swing.JRadioButton chartTypeRadioButtons[];
  private javax.swing.JComboBox styleComboBox;

  private javax.swing.JTextField maxRowsTextField;
  private javax.swing.JTextField shapeTextField;
  private javax.swing.JTextField xBinsTextField;
  // true when the column lists were filled from the input metadata on the last restore
  private boolean columnsRestored = false;

  /**
   * Node models to remove from the worksheet when the dialog closes; created on first use.
   */
  private java.util.Vector m_deleteOnCloseVector = null;

  /**
   * The vector is created lazily, and the same model can be added more than once.
   */
  public void setDeleteOnClose(ActivityNodeModel modl)
  {
    if (m_deleteOnCloseVector == null)
    {
      m_deleteOnCloseVector = new Vector();
    }
    m_deleteOnCloseVector.add(modl);
  }


  /**
   * Deletion only happens if the dialog is no longer visible after super.onOk, so queued models
   * are kept when the dialog stays open.
   */
  public void onOk()
  {
    super.onOk();
    if (!isVisible() && (m_deleteOnCloseVector != null)&& (m_deleteOnCloseVector.size() > 0))
    {
      deleteNodes(m_deleteOnCloseVector);
    }
  }


  /**
   * Unlike onOk, queued models are deleted on cancel whether or not the dialog is still visible.
   */
  public void onCancel()
  {
    super.onCancel();
    if ((m_deleteOnCloseVector != null)&& (m_deleteOnCloseVector.size() > 0))
    {
      deleteNodes(m_deleteOnCloseVector);
    }
  }

  /**
   * Created in createActions and used as button actions in getSelectColumnsPanel, so createActions
   * must run before the options panel is built.
   */
  private AbstractAction addxColumnsAction;
  private AbstractAction removexColumnsAction;
  private AbstractAction addyColumnsAction;
  private AbstractAction removeyColumnsAction;
  private static TwoDimChartDialog instance = null;
}
