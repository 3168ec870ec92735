package com.dorvilix.miner;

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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

public class ChartDialog extends NodeDialog
  {
    // Components in the first tab. They are grouped into 3 columns.
    private NodeDialog.SortingScrollPane  availableScrollPane;
    private NodeDialog.SortingScrollPane  groupbyScrollPane;
    private NodeDialog.SortingScrollPane  displayScrollPane;

    private NodeDialog.DNDList            availableList;
    private NodeDialog.DNDList            groupbyList;
    private NodeDialog.DNDList            displayList;

    private NodeDialog.DNDListModel       availableListModel;
    private NodeDialog.DNDListModel       groupbyListModel;
    private NodeDialog.DNDListModel       displayListModel;
    
    // Components in the second tab
    private JRadioButton histogramRadioButton,
                         boxplotRadioButton,
                         dotchartRadioButton,
                         barchartRadioButton,
                         piechartRadioButton,
                         columnchartRadioButton,
                         showAbsoluteRadioButton,
                         showRelativeRadioButton,
                         //These Counts and Percents buttons are used to determine
                         //whether to display the bar and column axis values
                         //as the value of the counts or percents of the columns.
                         showCountsRadioButton,
                         showPercentsRadioButton;
    
    private ActionListener catButtonListener;
    
    private JCheckBox statsCheckBox;
    private JTextField kValueTextField;
    private JTextField numBarsTextField;
  
    
    /**
     * getInstance returns the instance of ChartDialog. 
     * There should only be one.
     * This is a singleton - it is private and can only be accessed
     * via getInstance().
     */
    public static ChartDialog getInstance()
      {
        // The instance is created lazily without synchronisation, so this should only be called
        // from one thread, such as the Swing event thread.
        if (instance == null) 
            instance = new ChartDialog(); 
        return instance;
      }
      
    /**
     * The constructor.
     */ 
    private ChartDialog()
      {
        // This is always the case!
        setResizable(true);
        // The dialog is resizable, so the minimum size stops the user from shrinking it below the
        // point where the three list columns and the options tab still fit.
        setSize(500, 475);			//pick an initial size
        setMinimumSize(new Dimension(425, 400));
      }
      
    public void restoreProperties()
      {
        // Use the abstract Node Dialog to clean up the settings.
        super.restoreProperties();

        availableListModel.removeAllElements();
        groupbyListModel.removeAllElements();
        displayListModel.removeAllElements();
        // All chart and count/percent buttons start disabled; enableRadioButtons below enables
        // them again from the restored display list.
        histogramRadioButton.setEnabled(false);
        boxplotRadioButton.setEnabled(false);
        dotchartRadioButton.setEnabled(false);
        barchartRadioButton.setEnabled(false);
        columnchartRadioButton.setEnabled(false);
        piechartRadioButton.setEnabled(false);
        showCountsRadioButton.setEnabled(false);
        showPercentsRadioButton.setEnabled(false);
        
        XTProps props = (XTProps) getNodeModel().getXTProps();
        Vector propGroupby, propDisplay;

        // Read the column types and roles from the input metadata.
        try
          { metaData = getNodeModel().getInputMetaData(0); }
        catch(Exception exception)
          {
            AcceleratorOptionPane.showOKDialog(	this, 
                                            MinerApp.getText("NodeDialog_cannotRestoreProperties"), 
                                            MinerApp.getText("NodeDialog_propertiesNotRestored"), 
                                            JOptionPane.ERROR_MESSAGE);
            exception.printStackTrace();
            metaData = null;     //no columns can be listed in this case
          }
        // Without metadata the lists stay empty and the stored columns are kept on save; the
        // options are still restored.
        columnsRestored = (metaData != null);

        Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();    // Vector of Objects (String)
        Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();    // Vector of Objects (String)
        Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();    // Vector of Objects (String)

        // Read the groupby/display lists from the node properties.
        propGroupby = props.getSubProperties(ChartEngineNode.GROUPBY_ATTRIBUTE_TAG);
        propDisplay = props.getSubProperties(ChartEngineNode.DISPLAY_ATTRIBUTE_TAG);

        for (int i = 0; i < names.size(); i++)
          {
            String name = (String) names.get(i);
            String role = (String) roles.get(i);
            String type = (String) types.get(i);

            // String and Blob columns should not appear in this list.
            if (type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) ||
                type.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG   ))
                continue;

            NodeDialog.ColumnInformationObject info =
                new NodeDialog.ColumnInformationObject(name,type,role,false,i);

            // A name saved in both lists goes only to the group-by list, because that test comes
            // first. Each matched name is removed from its property vector, so a duplicate column
            // name that comes later falls through to the available list.
            if (propGroupby.contains(name))
              {
                groupbyListModel.addElement(info);
                propGroupby.remove(name);
              }
            else if (propDisplay.contains(name))
              {
                displayListModel.addElement(info);
                propDisplay.remove(name);
              }
            else
              {
                availableListModel.addElement(info);
              }
          }
        
        // This runs before the saved selections are restored, so the enabled states come from the
        // column types alone, and the saved choices are applied to buttons that may already be
        // disabled.
        enableRadioButtons(displayListModel);
        // The categorical and continuous buttons each form their own ButtonGroup, so if several
        // saved flags in one group are true, only the last one applied stays selected. With no
        // saved flags, histogram and bar chart end up selected.
        histogramRadioButton.setSelected(props.getBoolean(ChartEngineNode.m_chartTypes[ChartEngineNode.HISTOGRAM_POS],
                                                          true));
        boxplotRadioButton.setSelected(props.getBoolean(ChartEngineNode.m_chartTypes[ChartEngineNode.BOXPLOT_POS],
                                                          false));
        dotchartRadioButton.setSelected(props.getBoolean(ChartEngineNode.m_chartTypes[ChartEngineNode.DOTCHART_POS],
                                                          false));
        barchartRadioButton.setSelected(props.getBoolean(ChartEngineNode.m_chartTypes[ChartEngineNode.BARCHART_POS],
                                                          true));
        piechartRadioButton.setSelected(props.getBoolean(ChartEngineNode.m_chartTypes[ChartEngineNode.PIECHART_POS],
                                                          false));
        columnchartRadioButton.setSelected(props.getBoolean(ChartEngineNode.m_chartTypes[ChartEngineNode.COLUMNCHART_POS],
                                                          false));
        if (props.getBoolean(ChartEngineNode.SHOW_PERCENTS_TAG, false))
            showPercentsRadioButton.setSelected(true);
        else
            showCountsRadioButton.setSelected(true);
        statsCheckBox.setSelected(props.getBoolean(ChartEngineNode.SHOW_STATISTICS_TAG,
                                                   false));
        if (props.getBoolean(ChartEngineNode.RELATIVE_TAG, true))
            showRelativeRadioButton.setSelected(true);
        else
            showAbsoluteRadioButton.setSelected(true);
        kValueTextField.setText(props.getValue(ChartEngineNode.K_VALUE_ATTRIBUTE_TAG,
                                               ChartEngineNode.K_VALUE_DEFAULT));
        int bars = props.getInt(ChartEngineNode.NUM_BARS_ATTRIBUTE_TAG,
                                ChartEngineNode.NUM_BARS_DEFAULT);
        numBarsTextField.setText(Integer.toString(bars));
        
        //set this afterwards in case the histogramradiobutton was not selected
        contChartTypeAction();
        
        // This is called last, so that the enable state set by enableRadioButtons before the
        // selections were restored is replaced by one based on the restored chart type.
        enableShowPercentButtons();
      }

    //This function is called to set the state of the radiobuttons of
    //the second tab. The input DefaultListModel is the display list model
    //which is the list model that lists the columns the user has selected
    //to display. The function will set the radio buttons based on the
    //types of these columns.
    private void enableRadioButtons(DefaultListModel model)
      {
        // An empty display list disables every chart type button but leaves the count and percent
        // buttons untouched here; enableShowPercentButtons at the end still sets them.
        if (!model.isEmpty())
          {
            ColumnInformationObject info;
            String s;
            boolean contSet = false;
            boolean catSet = false;
        
            //Enable all radiobuttons which correspond the selected column 
            //data types.
            for(int i = 0;
                !(catSet && contSet) && (i < model.size());
                i++)
              {
                info = (ColumnInformationObject) model.elementAt(i);
                s = info.getType();
                if (XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG.equals(s))
                    catSet = true;
                else
                    contSet = true;
              }

            //Set the enable state of the bar and column chart radio buttons
            //based on whether the user as displayed a categorical column or not
            barchartRadioButton.setEnabled(catSet);
            dotchartRadioButton.setEnabled(catSet);
            piechartRadioButton.setEnabled(catSet);
            
            //Set the enable attributes of the histogram and boxplot radio buttons
            //based on whether the user as displayed a continuous column or not
            histogramRadioButton.setEnabled(contSet);
            boxplotRadioButton.setEnabled(contSet);
            
            //The column chart is available whenever a categorical column
            //is displayed.
            columnchartRadioButton.setEnabled(catSet);
            // This block can only enable these buttons; enableShowPercentButtons below sets them
            // again from the selection alone, so its result is the one that holds.
            if(barchartRadioButton.isEnabled() &&
               (barchartRadioButton.isSelected() ||
                columnchartRadioButton.isSelected()))
              {
                showCountsRadioButton.setEnabled(true);
                showPercentsRadioButton.setEnabled(true);
              }
          }
        else
          {
            //If we've emptied the displayListModel disable all buttons.
            barchartRadioButton.setEnabled(false);
            dotchartRadioButton.setEnabled(false);
            piechartRadioButton.setEnabled(false);
            histogramRadioButton.setEnabled(false);
            boxplotRadioButton.setEnabled(false);
            columnchartRadioButton.setEnabled(false);
          }
        
        //Enable or disable the k value and num bars text fields.
        contChartTypeAction();
        
        // enable the Show Percent buttons based on if the Bar Chart
        // or Column Chart button is selected.
        enableShowPercentButtons();
      }
     
     /**
     * saveProperties takes all of the information out of the dialog and puts
     * it into the properties of the ChartEngine node.
     */ 
    public void saveProperties()
        throws NodeDialog.DialogException				// Invalid k-value
      {
        // Use the abstract Node Dialog to save the settings we have in common.
        super.saveProperties(); 
        
        // Fetch the transform properties so that we can save the selected items
        XTProps props = (XTProps) getNodeModel().getXTProps();
        // Old list entries are removed before the loops below add the current ones, so columns
        // moved back to available do not stay in the saved properties.
        if (columnsRestored)
          {
            props.removeProperty(new String[] {ChartEngineNode.GROUPBY_ATTRIBUTE_TAG});
            props.removeProperty(new String[] {ChartEngineNode.DISPLAY_ATTRIBUTE_TAG});
          }
        props.removeProperty(new String[] {ChartEngineNode.NUM_BARS_ATTRIBUTE_TAG});
        
		// Save the column and conditioned lists
        Enumeration availables;    // the items in the display list
        Enumeration conditionedBys; // the items in the group by list
        ColumnInformationObject object = null;   

        // Each display column is stored as a sub-property named by its text, the form
        // restoreProperties reads back through getSubProperties.
        availables = displayListModel.elements();
        while (availables.hasMoreElements())
          {
            object = (ColumnInformationObject) availables.nextElement();
            props.set(ChartEngineNode.DISPLAY_ATTRIBUTE_TAG, object.getText(), "");
          }
        availables = null;

        conditionedBys = groupbyListModel.elements();
        while (conditionedBys.hasMoreElements())
          {
            object = (ColumnInformationObject) conditionedBys.nextElement();
            props.set(ChartEngineNode.GROUPBY_ATTRIBUTE_TAG, object.getText(), "");
          }
        conditionedBys = null; 
        
        // Save the state of the "display stats" checkbox
        props.set(ChartEngineNode.SHOW_STATISTICS_TAG, statsCheckBox.isSelected());
 
        // Somewhat inefficient but it saves code complexity
        props.set(ChartEngineNode.m_chartTypes[ChartEngineNode.HISTOGRAM_POS],
                  histogramRadioButton.isSelected());
        props.set(ChartEngineNode.m_chartTypes[ChartEngineNode.BOXPLOT_POS],
                  boxplotRadioButton.isSelected());
        props.set(ChartEngineNode.m_chartTypes[ChartEngineNode.DOTCHART_POS],
                  dotchartRadioButton.isSelected());
        props.set(ChartEngineNode.m_chartTypes[ChartEngineNode.BARCHART_POS],
                  barchartRadioButton.isSelected());
        props.set(ChartEngineNode.m_chartTypes[ChartEngineNode.PIECHART_POS],
                  piechartRadioButton.isSelected());
        props.set(ChartEngineNode.m_chartTypes[ChartEngineNode.COLUMNCHART_POS],
                  columnchartRadioButton.isSelected());
        
        props.set(ChartEngineNode.SHOW_PERCENTS_TAG, 
                  showPercentsRadioButton.isSelected());
        props.set(ChartEngineNode.RELATIVE_TAG,
                  showRelativeRadioButton.isSelected());
        
        // Save the number of bins and k-value for the quantile approximation
        String kVal = kValueTextField.getText();
        
        // Only the exact texts "" and "0" are rejected here; values such as "00" pass this check,
        // and anything else depends on what InputIntegerDoc lets the user type.
        if (kVal.equals("") || kVal.equals("0"))
          {
            throw new NodeDialog.DialogException(
                    MinerApp.getText("ChartDialog_kValueError"));
          }  
        //otherwise set the k-value which the boxplot uses to determine
        //the number of quantiles to use.
        else
          props.set(ChartEngineNode.K_VALUE_ATTRIBUTE_TAG, kVal);
        
        //If the number of bars field is empty, set it to its default
        String numBars = numBarsTextField.getText();
        // An empty bars field is saved as NUM_BARS_DEFAULT instead of being rejected. No other
        // value in this field is checked here.
        if (numBars.equals(""))
            numBars = Integer.toString(ChartEngineNode.NUM_BARS_DEFAULT);
        
        props.set(ChartEngineNode.NUM_BARS_ATTRIBUTE_TAG, numBars);
      }
     
     public void createActions()
      {
        super.createActions();
        
        // create the move columns between lists actions
        addGroupByAction = new AbstractAction(">>")
          { 
            public void actionPerformed(ActionEvent e)
              { 
                if (!availableList.isSelectionEmpty())
                  {
                    Object[] values = availableList.getSelectedValues();
                    int[] indices = availableList.getSelectedIndices();

                    // shut off add and remove listeners because the
                    // items will be rearranged.
                    availableListModel.removeListDataListeners();
                    groupbyListModel.removeListDataListeners();

                    int dif = 0; //difference between original index and current
                    for (int i = 0; i < values.length; i++)
                      {
                        // only categorical columns can be used to group by
                        if (((ColumnInformationObject)values[i]).getType().
                              equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
                          {
                            // Selected indices come back in ascending order, so each earlier
                            // removal shifts later rows up by one; dif counts only the rows
                            // actually removed, because non-categorical selections stay where they
                            // are. For example, selecting rows 2, 4 and 6 where row 4 is
                            // continuous removes row 2, skips row 4, then removes row 6 at 6 - 1 =
                            // 5.
                            availableListModel.removeElementAt(indices[i] - dif++);
                            groupbyListModel.addElement(values[i]); //add the value.
                          }
                      }

                    // enable the listeners again
                    availableListModel.undoRemoveListDataListeners();
                    groupbyListModel.undoRemoveListDataListeners();

                    // sort the new list
                    groupbyScrollPane.sort();

                    // tell the listeners something has changed.
                    // forces a revalidate
                    availableListModel.listContentsChanged();
                    groupbyListModel.listContentsChanged();

                    // Clearing the selection stops old indices from pointing at different rows
                    // once the list has been rebuilt and sorted.
                    availableList.getSelectionModel().clearSelection();
                    values = null;
                    indices = null;
                  }
              }
          };

        removeGroupByAction = new AbstractAction("<<")
          { 
            public void actionPerformed(ActionEvent e)
              { 
                if (!groupbyList.isSelectionEmpty())
                  {
                    Object[] values = groupbyList.getSelectedValues();
                    int[] indices = groupbyList.getSelectedIndices();
                    
                    // shut off add and remove listeners because the
                    // items will be rearranged.
                    availableListModel.removeListDataListeners();
                    groupbyListModel.removeListDataListeners();
                    
                    for (int i = 0; i < values.length; i++)
                      {
                        // Indices ascend, and every pass removes one row, so subtracting i keeps
                        // the offset right: selecting rows 1 and 3 removes row 1, then the old row
                        // 3 at 3 - 1 = 2.
                        groupbyListModel.removeElementAt(indices[i] - i);
                        availableListModel.addElement(values[i]);
                      }
                        
                     // enable the listeners again
                     availableListModel.undoRemoveListDataListeners();
                     groupbyListModel.undoRemoveListDataListeners();
                     
                    // sort the new list
                    availableScrollPane.sort();
                    
                    // tell the listeners something has changed.
                    // forces a revalidate
                    availableListModel.listContentsChanged();
                    groupbyListModel.listContentsChanged();

                    groupbyList.getSelectionModel().clearSelection();  
                    values = null;
                  }
              }
          };
		  
        addDisplayAction = new AbstractAction(">>")
          { 
            public void actionPerformed(ActionEvent e)
              { 
                if (!availableList.isSelectionEmpty())
                  {
                    // The enabled state of the bar chart and histogram buttons stands for whether
                    // a categorical or continuous column is already displayed, so once both are
                    // true the type checks below are skipped.
                    boolean catAlreadySet = barchartRadioButton.isEnabled();
                    boolean contAlreadySet = histogramRadioButton.isEnabled();
                    Object[] values = availableList.getSelectedValues();
                    int[] indices = availableList.getSelectedIndices();
                    
                    // shut off add and remove listeners because the
                    // items will be rearranged.
                    availableListModel.removeListDataListeners();
                    displayListModel.removeListDataListeners();
                    
                    for (int i = 0; i < values.length; i++)
                      {
                        // Every selected row is moved here, whatever its type, so the offset is
                        // simply i: rows 0, 2 and 5 are removed at 0, 1 and 3.
                        availableListModel.removeElementAt(indices[i] - i);
                        displayListModel.addElement(values[i]);
                        
                        // if at least one of any particular Categorical or Continuous 
                        // Radio Button is enabled there is no need to scan the list to 
                        // see if we need to enable it, saving time.
                        if (!catAlreadySet || !contAlreadySet)
                          {
                            if(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG.equals(
                                                         ((ColumnInformationObject)values[i]).getType()))
                              {
                                barchartRadioButton.setEnabled(true);
                                dotchartRadioButton.setEnabled(true);
                                piechartRadioButton.setEnabled(true);
                                columnchartRadioButton.setEnabled(true);
                                catAlreadySet = true;
                              }
                            else
                              {
                                histogramRadioButton.setEnabled(true);
                                boxplotRadioButton.setEnabled(true);
                                contAlreadySet = true;
                              }
                          }
                      }
                        
                     // enable the listeners again
                     availableListModel.undoRemoveListDataListeners();
                     displayListModel.undoRemoveListDataListeners();
                     
                    // sort the new list
                    displayScrollPane.sort();
                    
                    // Tell the listeners something has changed.
                    // Forces a revalidate
                    availableListModel.listContentsChanged();
                    displayListModel.listContentsChanged();
                    
                    availableList.getSelectionModel().clearSelection();   
                    values = null;
                    indices = null;
                  }
                // This runs even when nothing was selected, so the bars and k-value fields always
                // follow the current enabled and selected state of the histogram and boxplot
                // buttons.
                contChartTypeAction();
              }
          };
          
        removeDisplayAction = new AbstractAction("<<")
          { 
            public void actionPerformed(ActionEvent e)
              { 
                if (!displayList.isSelectionEmpty())
                  {
                    Object[] values = displayList.getSelectedValues();
                    int[] indices = displayList.getSelectedIndices();
                        
                    // shut off add and remove listeners because the
                    // items will be rearranged.
                    availableListModel.removeListDataListeners();
                    displayListModel.removeListDataListeners();
                    
                    for (int i = 0; i < values.length; i++)
                      {
                        // As in the other moves, ascending indices mean each removal shifts later
                        // rows up by one, so the i-th removal is at indices[i] - i.
                        displayListModel.removeElementAt(indices[i] - i);
                        availableListModel.addElement(values[i]);
                      }
                        
                    // enable the listeners again
                    availableListModel.undoRemoveListDataListeners();
                    displayListModel.undoRemoveListDataListeners();
                     
                    // try refreshing the Categorical and Continuous List
                    enableRadioButtons(displayListModel);
                    
                    // sort the new list
                    availableScrollPane.sort();
                    
                    // Tell the listeners something has changed 
                    // Forces a revalidate
                    availableListModel.listContentsChanged();
                    displayListModel.listContentsChanged();
                 
                    displayList.getSelectionModel().clearSelection();  
                    values = null;
                  }
              }
          };
      }

    /**
     * createOptionsPanel creates a panel containing everything
     * needed to let the user select the columns to display/group by.
     * @return JPanel
     */
    public JPanel createOptionsPanel()
      {
        // Pick a size for each list and pack will scale up if necessary
        Dimension listDim = new Dimension(100, 200);

        JPanel selectColumnsPanel = new JPanel(new GridBagLayout());
        selectColumnsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                             MinerApp.getText("ChartDialog_selectColumns")),
                                       BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        
        // Create and configure the Available List
        JLabel availableLabel = new JLabel(MinerApp.getText("ChartDialog_availableColumns"));
        availableLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        availableListModel = new NodeDialog.DNDListModel();
        availableList = new NodeDialog.DNDList(availableListModel);
        NodeDialog.ColumnInformationRenderer renderer = new NodeDialog.ColumnInformationRenderer();
        availableList.setCellRenderer(renderer);
        availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        availableScrollPane = new NodeDialog.SortingScrollPane(availableList);
        availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        availableScrollPane.setPreferredSize(listDim);
        
        //Add available column's label to the panel
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor=GridBagConstraints.NORTHWEST;

        selectColumnsPanel.add(availableLabel, constraints);
        
        //Add the available column's scroll pane to the panel
        constraints.gridy = 1;
        constraints.weighty = 1.0;
        constraints.weightx = 0.5;
        constraints.fill = GridBagConstraints.BOTH;
        // A gridheight of 0 (RELATIVE) makes the available list the next-to-last component in its
        // column, so it spans down beside the buttons and the display and group-by lists.
        constraints.gridheight = 0;
        selectColumnsPanel.add(availableScrollPane, constraints);

        // create and configure the buttons
        JButton addDisplayButton = new JButton(addDisplayAction);
        JButton removeButton = new JButton(removeDisplayAction);
        JButton selectColumnsButton = new JButton(addGroupByAction);
        JButton removeGroupByButton = new JButton(removeGroupByAction);

        //Add the buttons which allow a user to move columns to display list
        //or group by list
        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.gridheight = 1;
        constraints.insets = new Insets(5, 10, 5, 10);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        selectColumnsPanel.add(addDisplayButton, constraints);
        constraints.gridy = 2;
        selectColumnsPanel.add(removeButton, constraints);
        // The group-by buttons are on rows 7 and 8 so they sit next to the group-by list, which
        // starts on row 7.
        constraints.gridy = 7;
        selectColumnsPanel.add(selectColumnsButton, constraints);
        constraints.gridy = 8;
        selectColumnsPanel.add(removeGroupByButton, constraints);
        
        //Add the display list label
        JLabel displayLabel = new JLabel(MinerApp.getText("ChartDialog_display"));
        displayLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        
        //Create the display list model, the JList for it and add it to a scroll pane
        displayListModel = new NodeDialog.DNDListModel();
        displayList = new NodeDialog.DNDList(displayListModel);
        displayList.setCellRenderer(renderer);
        displayScrollPane = new NodeDialog.SortingScrollPane(displayList);
        displayScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        displayScrollPane.setPreferredSize(listDim);
        
        //Create the group by label
        JLabel groupbyLabel = new JLabel(MinerApp.getText("ChartDialog_groupby"));
        groupbyLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        
        //Create the group by list model, the JList for it and add it to a scroll pane
        groupbyListModel = new NodeDialog.DNDListModel();
        groupbyList = new NodeDialog.DNDList(groupbyListModel);
        groupbyList.setCellRenderer(renderer);
        groupbyScrollPane = new NodeDialog.SortingScrollPane(groupbyList);
        groupbyScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        groupbyScrollPane.setPreferredSize(listDim);
		
        //Add the display list's label, scroll pane, groupby label and scrollpane
        //to the panel
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        // The display and group-by components span five columns starting at column 2, to the right
        // of the button column.
        constraints.gridwidth = 5;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        selectColumnsPanel.add(displayLabel, constraints);
        constraints.gridy = 1;
        constraints.gridheight=4;
        constraints.weightx = 0.5;
        constraints.weighty = 0.5;
        selectColumnsPanel.add(displayScrollPane, constraints);
        constraints.gridy = 6;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(5, 0, 0, 0);
        selectColumnsPanel.add(groupbyLabel, constraints);
        constraints.gridy = 7;
        constraints.gridheight=4;
        constraints.weightx = 0.5;
        constraints.weighty = 0.5;
        constraints.insets = new Insets(0, 0, 0, 0);
        selectColumnsPanel.add(groupbyScrollPane,constraints);
         
        return selectColumnsPanel;
      }

    private JPanel getOptionsPanel()
      {
        //Create statistics panel.
        JPanel statsPanel = new JPanel(new GridBagLayout());
        statsPanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(MinerApp.getText("ChartDialog_displayOptions")), BorderFactory.createEmptyBorder()));
        statsCheckBox = new JCheckBox(MinerApp.getText("ChartDialog_displayStatistics"), false);
        // charAt(0) throws if the hotkey text is empty, so every hotkey key used in this class
        // needs at least one character.
        statsCheckBox.setMnemonic(MinerApp.getText("ChartDialog_displayStatisticsHotkey").charAt(0));
        GridBagConstraints statsConstraints = new GridBagConstraints();
        statsConstraints.anchor=GridBagConstraints.NORTHWEST;
        statsConstraints.weightx = 1.0;
        statsConstraints.weighty = 1.0;
        statsPanel.add(statsCheckBox, statsConstraints);
        
        // Panel holding all of the option panels
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setName(MinerApp.getText("ChartDialog_options"));
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        optionsPanel.add(statsPanel, gbc);
        
        gbc.gridy++;
        optionsPanel.add(getShowOptionsPanel(), gbc);
        
        // Panel with the chart types in it, ensure that it expands
        gbc.gridy++;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        optionsPanel.add(getChartTypesPanel(), gbc);
        
        //Return the panel
        return optionsPanel;
      }
      
     private JPanel getShowOptionsPanel()
      {
        // Relative is selected at first; restoreProperties then applies the saved RELATIVE_TAG,
        // which defaults to true.
        showRelativeRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_showRelative"), true);
        showRelativeRadioButton.setMnemonic(MinerApp.getText("ChartDialog_showRelativeHotkey").charAt(0));
        showAbsoluteRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_showAbsolute"), false);
        showAbsoluteRadioButton.setMnemonic(MinerApp.getText("ChartDialog_showAbsoluteHotkey").charAt(0));
       //Create a button group where only one of the relative/absolute buttons
       //can be selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(showRelativeRadioButton);
        bg.add(showAbsoluteRadioButton);
        
        showCountsRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_showCounts"), true);
        showCountsRadioButton.setMnemonic(MinerApp.getText("ChartDialog_showCountsHotkey").charAt(0));
        showPercentsRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_showPercents"), false);
        showPercentsRadioButton.setMnemonic(MinerApp.getText("ChartDialog_showPercentsHotkey").charAt(0));
		
		//Create a button group where only one of the Show Counts/Percents
        //can be selected.
        ButtonGroup countsOrPercents_rbs = new ButtonGroup();
        countsOrPercents_rbs.add(showCountsRadioButton);
        countsOrPercents_rbs.add(showPercentsRadioButton);
      
		//Construct the show percent panel, set it's border.
        JPanel showPercentPanel = new JPanel(new GridBagLayout());
        showPercentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                                                                                          MinerApp.getText("ChartDialog_valueDisplayedLabel")),
                                          BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
		//Configure the layout to line up the relative/absolute buttons.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 0;
        gbc.weightx = 0;
        gbc.insets = new Insets(0,5,0,5);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy=0;
        gbc.weighty = 1;

        //Add show percent contents to panel.
        showPercentPanel.add(showRelativeRadioButton, gbc);
		
        gbc.gridx++;
        gbc.weightx=1.0;
        showPercentPanel.add(showAbsoluteRadioButton, gbc);
        
        return showPercentPanel;
      }
    
    /**
     * getChartTypesPanel returns a panel which contains all buttons used to
     * select different chart types to display.
     */
    private JPanel getChartTypesPanel()
      {
        JPanel chartTypesPanel = new JPanel(new GridBagLayout());
        //set its border
        chartTypesPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                                                                                      MinerApp.getText("ChartDialog_chartTypes")),
                                   BorderFactory.createEmptyBorder(10, 10, 10, 10)));
        
        //Configure the chart type buttons
        histogramRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_histogram"), true);
        histogramRadioButton.setMnemonic(MinerApp.getText("ChartDialog_histogramHotkey").charAt(0));
        boxplotRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_boxplot"), false);
        boxplotRadioButton.setMnemonic(MinerApp.getText("ChartDialog_boxplotHotkey").charAt(0));
        dotchartRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_dotchart"), false);
        dotchartRadioButton.setMnemonic(MinerApp.getText("ChartDialog_dotchartHotkey").charAt(0));
        barchartRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_barchart"), false);
        barchartRadioButton.setMnemonic(MinerApp.getText("ChartDialog_barchartHotkey").charAt(0));
        // The pie and column chart buttons are both built as selected in one ButtonGroup, so only
        // the last one added to the group stays selected; restoreProperties then replaces this
        // with the saved choice.
        piechartRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_piechart"), true);
        piechartRadioButton.setMnemonic(MinerApp.getText("ChartDialog_piechartHotkey").charAt(0));
        columnchartRadioButton = new JRadioButton(MinerApp.getText("ChartDialog_columnchart"), true);
        columnchartRadioButton.setMnemonic(MinerApp.getText("ChartDialog_columnchartHotkey").charAt(0));

        //The following components handle the Bin and Quantile Approximation fields.
        JLabel kValueLabel = new JLabel(MinerApp.getText("ChartDialog_kValue"));
        kValueTextField = new JTextField(10);
        kValueLabel.setDisplayedMnemonic(MinerApp.getText("ChartDialog_kValueHotkey").charAt(0));
        kValueLabel.setLabelFor(kValueTextField);
        // InputIntegerDoc controls what can be typed into the k-value field; saveProperties still
        // rejects an empty field or "0".
        kValueTextField.setDocument(new NodeDialog.InputIntegerDoc());
        
        JLabel barsLabel = new JLabel(MinerApp.getText("ChartDialog_numBars"));
        numBarsTextField = new JTextField(10);
        barsLabel.setLabelFor(numBarsTextField);
        barsLabel.setDisplayedMnemonic(MinerApp.getText("ChartDialog_numBarsHotkey").charAt(0)); 
        numBarsTextField.setDocument(new NodeDialog.InputIntegerDoc());
        
        //Add action listeners to the different chart type buttons
        //in order to control the enable states for components that enable
        //or disable on different chart types.
        histogramRadioButton.addActionListener( new ActionListener()
          { public void actionPerformed(ActionEvent e){ contChartTypeAction(); } });
        boxplotRadioButton.addActionListener( new ActionListener()
          { public void actionPerformed(ActionEvent e){ contChartTypeAction(); } });
        
        // This local variable hides the field of the same name, so the field itself is never
        // assigned here.
        ActionListener catButtonListener = new ActionListener()
          { public void actionPerformed(ActionEvent e){ enableShowPercentButtons(); } };
        dotchartRadioButton.addActionListener(catButtonListener);
        barchartRadioButton.addActionListener(catButtonListener);
        piechartRadioButton.addActionListener(catButtonListener);
        columnchartRadioButton.addActionListener(catButtonListener);
        
        // Create button groups so that you can't select more than one button
        // for a specific data type.
        ButtonGroup categorical_rbs = new ButtonGroup();
        ButtonGroup continuous_rbs = new ButtonGroup();
        categorical_rbs.add(dotchartRadioButton);
        categorical_rbs.add(barchartRadioButton);
        categorical_rbs.add(columnchartRadioButton);
        categorical_rbs.add(piechartRadioButton);
        continuous_rbs.add(histogramRadioButton);
        continuous_rbs.add(boxplotRadioButton);
        
        //Set up the insets for easy indenting.
        Insets noIndent = new Insets(0,0,0,0);
        Insets smallIndent = new Insets(0,15,0,0);
        Insets largeIndent = new Insets(0,30,0,0);
        
        //Set up the panel layout
        GridBagConstraints chartTypesConstraints = new GridBagConstraints();
        chartTypesConstraints.anchor = GridBagConstraints.NORTHWEST;
        //Add the label for the categorical types of charts
        chartTypesConstraints.gridy = 0;
        chartTypesConstraints.gridx = 0;
        chartTypesConstraints.weightx = 0.5;
        chartTypesConstraints.fill = GridBagConstraints.HORIZONTAL;
        chartTypesPanel.add(new JLabel(MinerApp.getText("ChartDialog_categorical")), chartTypesConstraints);
        
        //Add each of the radio buttons in indented under the correct label
        chartTypesConstraints.gridy++;
        chartTypesConstraints.insets = smallIndent;
        
        chartTypesPanel.add(piechartRadioButton, chartTypesConstraints);
        chartTypesConstraints.gridy++;
        chartTypesPanel.add(barchartRadioButton, chartTypesConstraints);
        chartTypesConstraints.gridy++;
        chartTypesPanel.add(columnchartRadioButton, chartTypesConstraints);
        chartTypesConstraints.gridy++;
        chartTypesPanel.add(dotchartRadioButton, chartTypesConstraints);
        
        //Display Counts or Percents option
        JPanel showPanel = new JPanel();
        showPanel.setLayout(new BoxLayout(showPanel, BoxLayout.X_AXIS));
        showPanel.add(new JLabel(MinerApp.getText("ChartDialog_displayLabel")));
        showPanel.add(Box.createHorizontalStrut(5));
        showPanel.add(showCountsRadioButton);
        showPanel.add(showPercentsRadioButton);
        
        chartTypesConstraints.gridy++;
        chartTypesConstraints.weighty = 1.0;
        chartTypesConstraints.insets = noIndent;
        chartTypesPanel.add(showPanel, chartTypesConstraints);
        
        //Go back to the first row to start with the continuous panel
        //start in next column over also make the vertical line span
        //all rows first
        int gridheight = chartTypesConstraints.gridy + 1;
        chartTypesConstraints.gridx++;
        chartTypesConstraints.gridy = 0;
        chartTypesConstraints.weighty = 0.0;
        chartTypesConstraints.gridheight = gridheight;
        chartTypesConstraints.fill = GridBagConstraints.VERTICAL;
        chartTypesPanel.add(new JSeparator(SwingConstants.VERTICAL), chartTypesConstraints);
        
        chartTypesConstraints.gridy = 0;
        chartTypesConstraints.gridx++;
        chartTypesConstraints.weighty = 0.0;
        chartTypesConstraints.gridheight = 1;
        chartTypesConstraints.insets = noIndent;
        chartTypesConstraints.fill = GridBagConstraints.HORIZONTAL;
        //Add the continuous chart types label
        chartTypesPanel.add(new JLabel(MinerApp.getText("ChartDialog_continuous")), chartTypesConstraints);
        
        //Add the continuous radio buttons indented under the label
        chartTypesConstraints.gridy++;
        chartTypesConstraints.insets = smallIndent;
        chartTypesPanel.add(histogramRadioButton, chartTypesConstraints);
        
        //Move down the number of histogram bars text field and its name label
        //will be indented twice as much as the other elements.
        chartTypesConstraints.gridy++;
        chartTypesConstraints.insets = largeIndent;
        JPanel numBarsPanel = new JPanel();
        numBarsPanel.setLayout(new BoxLayout(numBarsPanel, BoxLayout.X_AXIS));
        numBarsPanel.add(barsLabel);
        numBarsPanel.add(Box.createHorizontalStrut(5));
        numBarsPanel.add(numBarsTextField);
        chartTypesPanel.add(numBarsPanel, chartTypesConstraints);
        
        //Move down the box plots radio button
        chartTypesConstraints.gridy++;
        chartTypesConstraints.insets = smallIndent;
        chartTypesPanel.add(boxplotRadioButton, chartTypesConstraints);
        
        //Move down the k-value text field and its label
        //will be indented twice as much as the other elements
        chartTypesConstraints.insets = largeIndent;
        chartTypesConstraints.gridy++;
        JPanel kValPanel = new JPanel();
        kValPanel.setLayout(new BoxLayout(kValPanel, BoxLayout.X_AXIS));
        kValPanel.add(kValueLabel);
        kValPanel.add(Box.createHorizontalStrut(5));
        kValPanel.add(kValueTextField);
        chartTypesPanel.add(kValPanel, chartTypesConstraints);
        
        return chartTypesPanel;
      }
 
     /**
      * A field is active only when its chart button is both selected and enabled, so the histogram
      * stays selected while disabled but its bars field is still turned off.
      */
     private void contChartTypeAction()
      { 
        boolean active = histogramRadioButton.isSelected() && histogramRadioButton.isEnabled();
        numBarsTextField.setEnabled(active);
        numBarsTextField.setEditable(active);
        
        active = (boxplotRadioButton.isSelected() && boxplotRadioButton.isEnabled());
        kValueTextField.setEnabled(active);
        kValueTextField.setEditable(active);
      }
    
    /** Enable the show Percent/Count Radio Buttons if the Bar, Column
     *  or Dot Chart is selected. */
    private void enableShowPercentButtons()
      {
        // This looks only at selection, not at the enabled state, so the count and percent buttons
        // can be enabled while the selected chart button is disabled. Pie charts do not enable
        // them.
        if(!barchartRadioButton.isSelected() &&
           !columnchartRadioButton.isSelected() &&
           !dotchartRadioButton.isSelected())
          {
            showCountsRadioButton.setEnabled(false);
            showPercentsRadioButton.setEnabled(false);
          }
        else
          {
            showCountsRadioButton.setEnabled(true);
            showPercentsRadioButton.setEnabled(true);
          }
      }
      
    /**
     * getApproximationPanel contains the components which allow the user
     * to set the resolution of  the box plots the application displays.
     */
    private JPanel getApproximationPanel()
      {
        //Create approximationPanel
        JPanel quantileApproximationPanel = new JPanel(new GridBagLayout());
        quantileApproximationPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(
                MinerApp.getText("ChartDialog_quantileApproximation")),
                                                                             BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        
        //Create text field for approximation panel
        JLabel kValueLabel = new JLabel(MinerApp.getText("ChartDialog_kValue"));
        // This also assigns kValueTextField, so if it were called after getChartTypesPanel, the
        // field saved and restored would be the one in this panel instead.
        kValueTextField = new JTextField(10);
        kValueLabel.setDisplayedMnemonic(MinerApp.getText("ChartDialog_kValueHotkey").charAt(0));
        kValueLabel.setLabelFor(kValueTextField);
        kValueTextField.setDocument(new NodeDialog.InputIntegerDoc());
        
        //Add components to approximation panel
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        quantileApproximationPanel.add(kValueLabel, constraints);
        
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(0,15,0,0);
        quantileApproximationPanel.add(kValueTextField, constraints);
        
        //return panel
        return quantileApproximationPanel;
      }
    
    
	/**
	 * Calling this builds new components and reassigns every option field, so the fields always
	 * refer to the widgets made by the latest call.
	 */
	public Vector createOtherTabs()
      { 
        // The only extra tab is the options panel.
        Vector panels = new Vector();
        panels.add(getOptionsPanel());
        return panels;
      }

 
    /**
     * The metadata is replaced on each restore and set to null when reading fails.
     */
    private XTMetaData      metaData = null;   // the cached input metadata
    // true when the column lists were filled from the input metadata on the last restore
    private boolean         columnsRestored = false;
    
    // The move columns between lists actions
    private AbstractAction addGroupByAction;
    private AbstractAction removeGroupByAction;
    private AbstractAction addDisplayAction;
    private AbstractAction removeDisplayAction;
    // The singleton. 
    private static ChartDialog instance = null;  
  }
