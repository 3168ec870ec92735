/*
 * Swing dialog for a duplicate-rows node. The user moves input columns between an available list
 * and a selected list to choose which columns make two rows equal, picks which rows to output, and
 * chooses whether to add a state column and keep the input columns. restoreProperties fills every
 * control from the node's properties and its first input's metadata, and saveProperties writes
 * them back. The columnsRestored flag, set on restore and read on save, decides whether the
 * equality columns are rewritten. One shared instance is handed out by getInstance.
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class DuplicatedRowsDialog extends NodeDialog
{
    // instance
    private static DuplicatedRowsDialog instance = null;
    
    // selected columns panel
    private SortingScrollPane availableScrollPane, selectedScrollPane;
    private DNDList availableList, selectedList;    
    private DNDListModel availableListModel, selectedListModel;
    
    // checkboxes    
    private JCheckBox includeFirstOccurrenceCheckBox, duplicateStateCheckBox;
    private JTextField duplicatedStateColumnName;
    private JCheckBox copyInputsCheckBox;
    
    // output rows radio buttons
    private JRadioButton outputRowsButtons[];
    /**
     * These are positions in outputRowsButtons and also the integers stored under the run
     * property: 0 outputs all rows, 1 unique rows only and 2 duplicated rows only.
     */
    private static final int outputAll = 0, outputUnique = 1, outputDuplicated = 2;
    
    // actions
    private AbstractAction addAction, removeAction;
    
    // true when the column lists were filled from the input metadata on the last restore
    private boolean columnsRestored = false;
    
    /**
     * Creates the dialog on the first call and returns that same object on every later call.
     */
    public static DuplicatedRowsDialog getInstance()
    {
        if (instance == null)
        {
            instance = new DuplicatedRowsDialog();
        }
        
        return instance;
    }
    
    private DuplicatedRowsDialog()
    {
        super();
        
        // 475+50 gives 400 by 525 pixels, used as both the minimum and the starting size.
        Dimension dim = new Dimension(400, 475+50);
        setMinimumSize(dim);
        setSize(dim);
    }
    
    public void restoreProperties()
    {
        super.restoreProperties();
        
        // Both models are emptied first so that columns from a node shown earlier in this shared
        // dialog do not linger. The models exist only after getSelectColumnsPanel has run.
        availableListModel.removeAllElements();
        selectedListModel.removeAllElements();
        XTProps props = getNodeModel().getXTProps();
        // propNames holds the stored equality column names. A column goes to the selected list
        // only when its name is found here.
        Vector propNames = props.getSubProperties(DuplicatedEngineNode.EQUALITY_COLUMNS_ATTRIBUTE_TAG);
        
        //Get the names, types and roles of the columns from the model.
        XTMetaData metaData = null;
        // If the input metadata cannot be read, the user is told and the lists are left empty. The
        // stored equality columns are then kept on save, and the remaining controls are restored.
        try 
        {
            metaData = getNodeModel().getInputMetaData(0);
        } 
        catch (Exception e) 
        {
            AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
                MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
        // With no metadata the three vectors are empty, so the loop adds nothing and
        // columnsRestored is false for the next saveProperties.
        columnsRestored = (metaData != null);
        Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
        Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
        Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
        
        // names, types and roles are read at the same index i, so they must have the same length.
        // i is also passed as the column's position. For example, input columns A, B, C with
        // stored equality column B put A (0) and C (2) in the available list and B (1) in the
        // selected list.
        for (int i = 0; i < names.size(); i++)
        {
            String name = (String) names.get(i);
            String type = (String) types.get(i);
            String role = (String) roles.get(i);

            ColumnInformationObject info = 
                new ColumnInformationObject(name, type, role, false, i);
            
            if (propNames.contains(name))
            {
                selectedListModel.addElement(info);
            }
            else
            {
                availableListModel.addElement(info);
            }
                
        }        
        
        // run defaults to 0 (all rows). Each button is set from its own comparison with runType.
        int runType = props.getInt("run", 0);
        outputRowsButtons[0].setSelected(runType == 0);
        outputRowsButtons[1].setSelected(runType == 1);
        outputRowsButtons[2].setSelected(runType == 2);                
        
        // set state column
        duplicatedStateColumnName.setText(props.getValue("duplicateColumn", "DUPLICATED"));
        
        // default value for copyInputColumns is true
        copyInputsCheckBox.setSelected(props.getBoolean("keepOrigColumns", true));
        
        // default value for duplicalte state column is true
        boolean addStateCol = props.getBoolean("addStateColumn", true); 
        duplicateStateCheckBox.setSelected(addStateCol);
        // Setting the checkbox from code does not fire its ActionListener, so the name field's
        // enabled state is matched here by hand.
        duplicatedStateColumnName.setEnabled(addStateCol);
        
        // default value for include first is true
        includeFirstOccurrenceCheckBox.setSelected(props.getBoolean("includeFirst", true));
    }
    
    /**
     * Writes the dialog state back to the node. When the columns were loaded, all equality-column
     * entries are removed first and then rewritten from the selected list, so columns that were
     * deselected do not remain.
     */
    public void saveProperties()
    throws DialogException
    {
        super.saveProperties();
        XTProps props = getNodeModel().getXTProps();
        
        // When the lists were left empty by a failed metadata read, this guard keeps that empty
        // selection from replacing the stored columns.
        if (columnsRestored)
        {
            props.removeProperty(new String[] {DuplicatedEngineNode.EQUALITY_COLUMNS_ATTRIBUTE_TAG});
            ColumnInformationObject object = null; 
            Enumeration selectedColumns = selectedListModel.elements();
            while (selectedColumns.hasMoreElements())
            {
                object = (ColumnInformationObject) selectedColumns.nextElement(); 
                // Each selected column becomes one entry under the equality-columns tag, named by
                // its getText value, with an empty value.
                props.set(DuplicatedEngineNode.EQUALITY_COLUMNS_ATTRIBUTE_TAG, object.getText(), "");
            }
        }
        
        // Buttons are checked from 2 down to 1, and when neither is selected, run is written as 0.
        if (outputRowsButtons[2].isSelected())
        {
            props.set("run", 2);
        }
        else if (outputRowsButtons[1].isSelected())
        {
            props.set("run", 1);
        }
        else
        {
            props.set("run", 0);
        }        
        
        props.set("duplicateColumn", duplicatedStateColumnName.getText());
        props.set("keepOrigColumns", copyInputsCheckBox.isSelected());
        props.set("includeFirst", includeFirstOccurrenceCheckBox.isSelected());
        props.set("addStateColumn", duplicateStateCheckBox.isSelected());
    }
    
    
    public void createActions()
    {
        super.createActions();
        
        // Moves every selected row of the available list to the end of the selected list, then
        // sorts the receiving pane.
        addAction = new AbstractAction(">>")
        {
            public void actionPerformed(ActionEvent args) 
            {
                if (!availableList.isSelectionEmpty())
                {
                    Object[] values = availableList.getSelectedValues();
                    int[] indices = availableList.getSelectedIndices();
                    // The selection is cleared before the rows it refers to are removed from the
                    // model.
                    availableList.getSelectionModel().clearSelection();
                    
                    // The loop runs between removeListDataListeners and
                    // undoRemoveListDataListeners on both models, with listContentsChanged called
                    // once afterwards. Any early exit added to the loop must still reach the undo
                    // calls.
                    availableListModel.removeListDataListeners();
                    selectedListModel.removeListDataListeners();                    
                    
                    for (int i = 0; i < values.length; i++)
                    {
                        // getSelectedIndices is ascending, and each removal shifts later elements
                        // down by one, so subtracting i gives the current position. For example,
                        // indices 1, 3, 4 remove at 1, then 3-1=2, then 4-2=2.
                        availableListModel.removeElementAt(indices[i] - i);
                        selectedListModel.addElement(values[i]);
                    }
                    
                    availableListModel.undoRemoveListDataListeners();
                    selectedListModel.undoRemoveListDataListeners();
                    
                    // Only the receiving pane is sorted. The source keeps its order, minus the
                    // moved items.
                    selectedScrollPane.sort();
                    availableListModel.listContentsChanged();
                    selectedListModel.listContentsChanged();
                    indices = null;
                    values = null;
                }
            }
        };
        
        // Mirror of addAction: moves selected columns back to the available list, with the same
        // index adjustment, and sorts the available pane.
        removeAction = new AbstractAction("<<")
        {
            public void actionPerformed(ActionEvent args) 
            {
                if (!selectedList.isSelectionEmpty())
                {
                    Object[] values = selectedList.getSelectedValues();
                    int[] indices = selectedList.getSelectedIndices();
                    selectedList.getSelectionModel().clearSelection();
                    
                    selectedListModel.removeListDataListeners();
                    availableListModel.removeListDataListeners();                    
                    
                    for (int i = 0; i < values.length; i++)
                    {
                        selectedListModel.removeElementAt(indices[i] - i);
                        availableListModel.addElement(values[i]);
                    }
                    
                    selectedListModel.undoRemoveListDataListeners();
                    availableListModel.undoRemoveListDataListeners();                   
                    
                    availableScrollPane.sort();
                    selectedListModel.listContentsChanged();
                    availableListModel.listContentsChanged();
                    indices = null;
                    values = null;
                }
            }
        };
    }
    
    /**
     * Builds the main tab, with column selection in the center and the first-occurrence option
     * below it.
     */
    public JPanel createOptionsPanel()
    {
        JPanel optionsPanel = new JPanel(new BorderLayout());
        
        optionsPanel.add(getSelectColumnsPanel(), BorderLayout.CENTER);
        optionsPanel.add(getIncludeFirstPanel(), BorderLayout.SOUTH);
        
        return optionsPanel;
    }
    
    /**
     * Returns a single extra tab, named from the output text, holding the new-columns,
     * input-columns and output-rows panels.
     */
    public Vector createOtherTabs()
    {
        JPanel optionsPanel = new JPanel(new BorderLayout());
        
        optionsPanel.add(getOutputPanel(), BorderLayout.CENTER);
        
        optionsPanel.setName(MinerApp.getText("DuplicatedRowsDialog_output"));
        Vector ret = new Vector();
        ret.add(optionsPanel);
        return ret;
    }
        
    /**
     * Creates both list models and lists, so it must run before restoreProperties fills them. The
     * buttons wrap addAction and removeAction, so createActions must have run first for them to
     * move anything.
     */
    private JPanel getSelectColumnsPanel()
    {
        JPanel selectColumnsPanel = new JPanel(new GridBagLayout());
        selectColumnsPanel.setBorder(BorderFactory.createCompoundBorder
            (
                BorderFactory.createTitledBorder(MinerApp.getText("DuplicatedRowsDialog_selectColumns")),
               BorderFactory.createEmptyBorder(5, 5, 5, 5)
            )
        );
        
        // add the label
        JLabel availableLabel = new JLabel(MinerApp.getText("DuplicatedRowsDialog_availableColumns"));
        availableLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        
        // add the list that shows the available columns
        availableListModel = new DNDListModel();
        availableList = new DNDList(availableListModel);
        // One renderer instance is shared by both lists.
        ColumnInformationRenderer renderer = new ColumnInformationRenderer();
        availableList.setCellRenderer(renderer);
        availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        availableScrollPane = new SortingScrollPane(availableList);
        availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        
        // add the label and the list in the panel
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        // The label gets zero weight so extra space goes to the scroll pane, which gets weight 1.0
        // below.
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        selectColumnsPanel.add(availableLabel, constraints);
        constraints.gridy = 1;
        // The available list spans 10 rows from row 1. The two buttons sit in column 5 at rows 1
        // and 2, and the selected list spans 8 rows from row 1 in columns 6 to 10.
        constraints.gridheight = 10;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        selectColumnsPanel.add(availableScrollPane, constraints);
        
        // add the buttons
        JButton addButton = new JButton(addAction);
        JButton removeButton = new JButton(removeAction);
        constraints.gridx = 5;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        // Horizontal padding of 10 and fill NONE keep the buttons at their preferred size, spaced
        // from both lists.
        constraints.insets = new Insets(3, 10, 3, 10);
        constraints.fill = GridBagConstraints.NONE;                
        selectColumnsPanel.add(addButton, constraints);
        constraints.gridy = 2;        
        selectColumnsPanel.add(removeButton, constraints);         
        
        // add selected label        
        JLabel selectedLabel = new JLabel(MinerApp.getText("DuplicatedRowsDialog_selectedColumns"));
        selectedLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        
        // add the list that shows the selected columns
        selectedListModel = new DNDListModel();
        selectedList = new DNDList(selectedListModel);
        selectedList.setCellRenderer(renderer);
        selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        selectedScrollPane = new SortingScrollPane(selectedList);
        selectedScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

        
        // add the label and the selected columns list to the panel
        constraints.gridx = 6;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;
        // Insets are reset to zero because the shared constraints object still carries the button
        // padding.
        constraints.insets = new Insets(0, 0, 0, 0);        
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;       
        selectColumnsPanel.add(selectedLabel, constraints);
        constraints.gridy = 1;
        constraints.gridheight = 8;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;        
        selectColumnsPanel.add(selectedScrollPane, constraints);
        
        return selectColumnsPanel;
    }
    
    private JPanel getIncludeFirstPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        
        panel.setBorder(BorderFactory.createCompoundBorder
        (
            BorderFactory.createTitledBorder(MinerApp.getText("DuplicatedRowsDialog_duplicateDefinition")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
        
        includeFirstOccurrenceCheckBox = new JCheckBox(MinerApp.getText("DuplicatedRowsDialog_includeFirst"));
        panel.add(includeFirstOccurrenceCheckBox, BorderLayout.CENTER);
        
        return panel;
        
    }
    
    private JPanel getOutputPanel()
    {
        JPanel outputPanel = new JPanel(new BorderLayout());
        outputPanel.setName(MinerApp.getText("DuplicatedRowsDialog_output"));
        
        outputPanel.add(getColumnsPanel(), BorderLayout.CENTER);
        outputPanel.add(getRowsPanel(), BorderLayout.SOUTH);        
        
        return outputPanel;
    }
    
    private JPanel getColumnsPanel()
    {
        
        JPanel newColumnsPanel = new JPanel(new GridBagLayout());
        newColumnsPanel.setBorder(BorderFactory.createCompoundBorder
        (
            BorderFactory.createTitledBorder(MinerApp.getText("DuplicatedRowsDialog_newColumns")), 
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));  
        
        // add checkbox
        duplicateStateCheckBox = new JCheckBox(MinerApp.getText("DuplicatedRowsDialog_duplicatedState"));
        duplicateStateCheckBox.setMnemonic('s');
        JLabel stateLabel = new JLabel(MinerApp.getText("DuplicatedRowsDialog_stateColumnName"));
        duplicatedStateColumnName = new JTextField();        
        stateLabel.setDisplayedMnemonic('n');
        stateLabel.setLabelFor(duplicatedStateColumnName);
        
        // Keeps the name field enabled only while a state column is requested.
        duplicateStateCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                duplicatedStateColumnName.setEnabled(duplicateStateCheckBox.isSelected());
            }
        });
                
        JPanel columnNamePanel = new JPanel();
        columnNamePanel.setLayout(new BoxLayout(columnNamePanel, BoxLayout.X_AXIS));        
        columnNamePanel.add(stateLabel);
        columnNamePanel.add(Box.createHorizontalStrut(5));
        columnNamePanel.add(duplicatedStateColumnName);
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        constraints.gridx = 0;         
        newColumnsPanel.add(duplicateStateCheckBox, constraints);
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL; 
        constraints.anchor = GridBagConstraints.NORTHEAST;
        newColumnsPanel.add(columnNamePanel, constraints);
        constraints.gridx = 0;                        
        
        JPanel inputColumnsPanel = new JPanel(new GridBagLayout());        
        inputColumnsPanel.setBorder(BorderFactory.createCompoundBorder
        (
            BorderFactory.createTitledBorder(MinerApp.getText("DuplicatedRowsDialog_inputColumns")), 
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));        
        
        // add check box
        copyInputsCheckBox = new JCheckBox(MinerApp.getText("DuplicatedRowsDialog_copyAll"));
        copyInputsCheckBox.setMnemonic('c');
        GridBagConstraints inputConstraints = new GridBagConstraints();
        inputConstraints.anchor = GridBagConstraints.NORTHWEST;
        inputConstraints.gridx = 0;
        inputConstraints.weightx = 1.0;
        inputConstraints.weighty = 1.0;
        inputColumnsPanel.add(copyInputsCheckBox, inputConstraints);

        JPanel columnsPanel = new JPanel();
        columnsPanel.setLayout(new BoxLayout(columnsPanel, BoxLayout.X_AXIS));
        columnsPanel.add(newColumnsPanel);
        columnsPanel.add(Box.createHorizontalStrut(5));
        columnsPanel.add(inputColumnsPanel);      
        
        return columnsPanel;
    }
    
    private JPanel getRowsPanel()
    {
        // setup output rows panel
        JPanel rowsPanel = new JPanel(new GridBagLayout()); 
        rowsPanel.setBorder(BorderFactory.createCompoundBorder
        (
            BorderFactory.createTitledBorder(MinerApp.getText("DuplicatedRowsDialog_rows")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
               
        // The group keeps at most one of the three modes selected. Each button is stored at its
        // mode's index so restore and save can reach it by the run value.
        ButtonGroup outputRowsGroup = new ButtonGroup();
        outputRowsButtons = new JRadioButton[3];
        
        JRadioButton outputAllRadioButton = new JRadioButton(MinerApp.getText("DuplicatedRowsDialog_outputAllInputRows"));
        outputAllRadioButton.setMnemonic('a');
        outputRowsGroup.add(outputAllRadioButton);
        outputRowsButtons[outputAll] = outputAllRadioButton;

        JRadioButton outputNonDuplicateRadioButton = new JRadioButton(MinerApp.getText("DuplicatedRowsDialog_outputUniqueRowsOnly"));
        outputNonDuplicateRadioButton.setMnemonic('n');
        outputRowsGroup.add(outputNonDuplicateRadioButton);
        outputRowsButtons[outputUnique] = outputNonDuplicateRadioButton;
                
        JRadioButton outputDuplicateRadioButton = new JRadioButton(MinerApp.getText("DuplicatedRowsDialog_outputDuplicatedRowsOnly"));
        outputDuplicateRadioButton.setMnemonic('d');
        outputRowsGroup.add(outputDuplicateRadioButton);
        outputRowsButtons[outputDuplicated] = outputDuplicateRadioButton;
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1.0;
        rowsPanel.add(outputAllRadioButton, constraints);
        constraints.gridy = 1;
        rowsPanel.add(outputNonDuplicateRadioButton, constraints);
        constraints.gridy = 2;        
        // Only the last row takes vertical weight, so spare height collects below the buttons
        // instead of between them.
        constraints.weighty = 1.0;
        rowsPanel.add(outputDuplicateRadioButton, constraints);
        
        return rowsPanel;
    }
}
