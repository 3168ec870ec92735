/*
 * A Swing settings dialog for an outlier-detection node. It lets the user pick continuous input
 * columns, an optional categorical factor column, which new output columns to add, a distance
 * threshold and which rows to output. restoreProperties fills the controls from the node model's
 * XTProps and input metadata, and saveProperties writes them back. columnsRestored links the two
 * calls: when the metadata could not be read, saving leaves the stored column and factor settings
 * alone. The controls are built in createOptionsPanel and createOtherTabs, and the list buttons
 * use the actions made in createActions, so those must exist before restore or save touches them.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * One lazily created dialog is shared through getInstance; the private constructor only sets the
 * window size, and all controls are built later by the NodeDialog hook methods below.
 */
public class OutlierDetectionDialog extends NodeDialog {

    /**
     * Each sorting scroll pane wraps the list of the same name, so the add and remove actions can
     * re-sort the list that receives the moved columns.
     */
    private SortingScrollPane  availableScrollPane;
    private SortingScrollPane  selectedScrollPane;
    private DNDList availableList;
    private DNDListModel   availableListModel;
    private DNDList selectedList;
    private DNDListModel   selectedListModel;
    /**
     * Holds an empty first item followed by the names of the categorical input columns; the empty
     * item stands for no factor column.
     */
    private JComboBox factorComboBox;
    private JCheckBox copyInputsCheckBox;
    private JCheckBox outlierDistanceCheckBox;
    private JCheckBox outlierIndexCheckBox;
    private JCheckBox outlierStateCheckBox;
    private JTextField thresholdTextField;
    /**
     * Indexed the same way as outputRowTypes, so restore and save can map between a radio button
     * and its stored tag by position alone.
     */
    private JRadioButton[] outputRowsButtons;
    // true when the column lists were filled from the input metadata on the last restore
    private boolean columnsRestored = false;

    /**
     * Position matters: index 0 is the all-rows tag and the default when no value is stored, index
     * 1 is non-outlier rows and index 2 is outlier rows, matching the button order built in
     * getRowsPanel.
     */
    private static String[] outputRowTypes = { 
                    OutlierDetectionEngineNode.ALL_ROWS_ATTRIBUTE_TAG,
                    OutlierDetectionEngineNode.NON_OUTLIER_ROWS_ATTRIBUTE_TAG,
                    OutlierDetectionEngineNode.OUTLIER_ROWS_ATTRIBUTE_TAG};
    /**
     * Used as the threshold text only when the node properties hold no threshold value.
     */
    private static String thresholdDefault = "0.99";
    private AbstractAction addAction;
    private AbstractAction removeAction;

    private static OutlierDetectionDialog instance = null;
   
    /**
     * The check-then-create is not synchronized, so the first call is expected to come from a
     * single thread, such as the Swing event thread.
     */
    public static OutlierDetectionDialog getInstance() {
        if (instance == null) {
            instance = new OutlierDetectionDialog();
        }
        return instance;
    }
    
    /** Private constructor. */
    private OutlierDetectionDialog() {
        // Minimum size equals the initial size, so the user can enlarge the dialog but not shrink
        // it below 400 by 400.
        setSize(400,400);
        setMinimumSize(new Dimension(400, 400));
        setResizable(true);
    }

    /** Loads the properties from the node model so that the controls of
     * this dialog reflect the properties set in the node model.
     * 
     * @see com.dorvilix.miner.NodeDialog#restoreProperties()
     */
    @Override
    public void restoreProperties() {
        super.restoreProperties( );

        // The lists and combo box are emptied first so that a repeated restore does not duplicate
        // entries. The empty item is added first and becomes the combo's first and selected item.
        availableListModel.removeAllElements();
        selectedListModel.removeAllElements();
        factorComboBox.removeAllItems();
        factorComboBox.addItem("");

        XTProps props = getNodeModel().getXTProps();
        // Names of the columns stored as selected, kept as sub-properties of the selected-columns
        // tag; they decide which list each continuous column lands in.
        Vector propNames = props.getSubProperties(OutlierDetectionEngineNode.SELECTED_COLUMNS_ATTRIBUTE_TAG);

        XTMetaData metaData = null;
        // If the input metadata cannot be read, the lists and combo box stay cleared and the
        // stored columns and factor are kept on save; every other control is still restored.
        try {
            metaData = getNodeModel().getInputMetaData(0);
        } catch (Exception E) {
            AcceleratorOptionPane.showOKDialog(this, 
                                MinerApp.getText("NodeDialog_cannotRestoreProperties"), 
                                MinerApp.getText("NodeDialog_propertiesNotRestored"), 
                                JOptionPane.ERROR_MESSAGE);
            E.printStackTrace();
        }
        // When this is false, saveProperties skips the column and factor properties, because the
        // cleared lists and combo box would otherwise overwrite the stored choice with nothing.
        columnsRestored = (metaData != null);

        // Empty vectors make the loop below run zero times when no metadata was read.
        Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
        Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
        Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();

        String name, type, role;
        ColumnInformationObject info;
        // The three metadata vectors are read at the same index, so they are expected to have
        // equal lengths. The index is kept in each ColumnInformationObject as the column's
        // position in the input.
        for (int i=0; i<names.size(); i++) {
            name = (String)names.get(i);
            type = (String)types.get(i);
            role = (String)roles.get(i);
            // Only continuous columns can be chosen for detection, and only categorical columns
            // can be the factor; columns of any other type appear nowhere. For example, a
            // continuous column "age" that is listed in propNames goes to the selected list, while
            // a categorical "region" becomes a combo item.
            if (type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
                info = new ColumnInformationObject(name, type, role, false, i);
                // A stored name that no longer appears in the metadata matches no column, so it is
                // dropped here and then removed from the properties on the next save.
                if (propNames.contains(name)) {
                    selectedListModel.addElement(info);
                } else {
                    availableListModel.addElement(info);
                }
            } else if (type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG)) {
                factorComboBox.addItem(name);
            }
        }

        // The default is the empty first item, so a node with no stored factor shows no factor
        // column.
        String factor = props.getValue(
                        OutlierDetectionEngineNode.FACTOR_COLUMN_ATTRIBUTE_TAG, 
                        (String)factorComboBox.getItemAt(0));
        // On a non-editable JComboBox, a stored factor that is no longer among the items leaves
        // the current selection, the empty item, in place.
        factorComboBox.setSelectedItem(factor);

        outlierDistanceCheckBox.setSelected(props.getBoolean(
                OutlierDetectionEngineNode.OUTPUT_OUTLIER_DISTANCE_ATTRIBUTE_TAG, true));
        outlierIndexCheckBox.setSelected(props.getBoolean(
                OutlierDetectionEngineNode.OUTPUT_OUTLIER_INDEX_ATTRIBUTE_TAG, true));
        outlierStateCheckBox.setSelected(props.getBoolean(
                OutlierDetectionEngineNode.OUTPUT_OUTLIER_STATE_ATTRIBUTE_TAG, true));
        
        // The text passes through the InputDoubleDoc document installed on this field in
        // getColumnsPanel.
        thresholdTextField.setText(props.getValue(OutlierDetectionEngineNode.OUTLIER_DISTANCE_THRESHOLD_ATTRIBUTE_TAG, thresholdDefault));

        // A stored value that matches none of the three tags selects no button, and the button
        // chosen by an earlier restore stays selected.
        String outputRowsString = props.getValue(
                OutlierDetectionEngineNode.OUTPUT_ROWS_ATTRIBUTE_TAG, outputRowTypes[0]);
        for (int i=0; i<outputRowTypes.length; i++) {
            if (outputRowsString.equals(outputRowTypes[i])) {
                outputRowsButtons[i].setSelected(true);
                // Also fire the button's action listeners
                outputRowsButtons[i].doClick();          
                
                // The tags are distinct, so at most one button can match.
                break;
            }
        }

        copyInputsCheckBox.setSelected(props.getBoolean(
                OutlierDetectionEngineNode.OUTPUT_COPY_INPUTS_ATTRIBUTE_TAG, true));
    }

    /** Saves the settings of the dialog into the properties of the node model.
     * 
     * @see com.dorvilix.miner.NodeDialog#saveProperties()
     */
    @Override
    public void saveProperties( ) throws DialogException {
        // The parent class saves its own settings first; the settings below are written directly
        // into the node model's XTProps.
        super.saveProperties();

        //Remove old Selected Columns attribute values
        XTProps props = getNodeModel().getXTProps();
        // The whole selected-columns property is removed before it is rebuilt, so columns moved
        // back to the available list do not linger as stale sub-properties.
        if (columnsRestored)
            props.removeProperty( new String[] {
                    OutlierDetectionEngineNode.SELECTED_COLUMNS_ATTRIBUTE_TAG } );
        //Add new Selected Columns attribute values
        ColumnInformationObject object = null;
        for (Enumeration selectedColumns= selectedListModel.elements();
                            selectedColumns.hasMoreElements() ; ) {
            object = (ColumnInformationObject)selectedColumns.nextElement();
            // Each selected column is stored as a sub-property named after the column, with an
            // empty value; restoreProperties reads back only the names.
            props.set(OutlierDetectionEngineNode.SELECTED_COLUMNS_ATTRIBUTE_TAG, object.getText(), "");
        }

        // When no metadata was read, the combo box holds only the empty item, and saving it would
        // erase the stored factor.
        if (columnsRestored)
            props.set(OutlierDetectionEngineNode.FACTOR_COLUMN_ATTRIBUTE_TAG, 
                        (String)factorComboBox.getSelectedItem());

        props.set(OutlierDetectionEngineNode.OUTPUT_OUTLIER_DISTANCE_ATTRIBUTE_TAG, 
                        outlierDistanceCheckBox.isSelected());
        props.set(OutlierDetectionEngineNode.OUTPUT_OUTLIER_INDEX_ATTRIBUTE_TAG, 
                        outlierIndexCheckBox.isSelected());
        props.set(OutlierDetectionEngineNode.OUTPUT_OUTLIER_STATE_ATTRIBUTE_TAG, 
                        outlierStateCheckBox.isSelected());

        // The threshold is stored as the raw field text, not as a parsed number.
        props.set(OutlierDetectionEngineNode.OUTLIER_DISTANCE_THRESHOLD_ATTRIBUTE_TAG, 
                        thresholdTextField.getText());

        // The first selected button decides the tag. If no button is selected, the stored
        // output-rows value is left unchanged.
        for (int i=0; i<outputRowsButtons.length; i++) {
            if (outputRowsButtons[i].isSelected()) {
                props.set(OutlierDetectionEngineNode.OUTPUT_ROWS_ATTRIBUTE_TAG, 
                                outputRowTypes[i]);
                break;
            }
        }

        props.set(OutlierDetectionEngineNode.OUTPUT_COPY_INPUTS_ATTRIBUTE_TAG, 
                        copyInputsCheckBox.isSelected());
    }

    /* Create Action-Objects for the Buttons */
    @Override
    public void createActions() {
        super.createActions();

        // Moves the selected columns from the available list to the selected list. The element
        // moves run as a batch with both models' data listeners detached; afterwards the listeners
        // are restored and each model sends one content-changed notice.
        addAction = new AbstractAction(">>") {
            public void actionPerformed(ActionEvent e) {
                if (!availableList.isSelectionEmpty()) {
                    Object[] values = availableList.getSelectedValues();
                    int[] indices = availableList.getSelectedIndices();
                    availableList.getSelectionModel().clearSelection();
                    availableListModel.removeListDataListeners();
                    selectedListModel.removeListDataListeners();
                    for (int i=0; i<values.length; i++) {
                        // getSelectedIndices returns ascending indices, and each earlier removal
                        // shifts later elements down by one, so the i-th index is reduced by i.
                        // For example, selected indices 2, 5 and 7 become removals at 2, 4 and 5.
                        availableListModel.removeElementAt(indices[i]-i);
                        selectedListModel.addElement(values[i]);
                    }
                    availableListModel.undoRemoveListDataListeners();
                    selectedListModel.undoRemoveListDataListeners();
                    // Only the receiving list is re-sorted; the source list keeps its order after
                    // removals.
                    selectedScrollPane.sort();
                    availableListModel.listContentsChanged();
                    selectedListModel.listContentsChanged();
                    indices = null;
                    values = null;
                } 
            }
        };

        // Mirror of addAction, moving the selected columns back to the available list with the
        // same index adjustment and batch notification.
        removeAction = new AbstractAction("<<") {
            public void actionPerformed(ActionEvent e) {
                if (!selectedList.isSelectionEmpty()) {
                    Object[] values = selectedList.getSelectedValues();
                    int[] indices = selectedList.getSelectedIndices();
                    selectedList.getSelectionModel().clearSelection();
                    selectedListModel.removeListDataListeners();
                    availableListModel.removeListDataListeners();
                    for (int i=0; i<values.length; i++) {
                        selectedListModel.removeElementAt(indices[i]-i);
                        availableListModel.addElement(values[i]);
                    }
                    selectedListModel.undoRemoveListDataListeners();
                    availableListModel.undoRemoveListDataListeners();
                    // The available list is re-sorted so returned columns do not simply pile up at
                    // its end.
                    availableScrollPane.sort();
                    selectedListModel.listContentsChanged();
                    availableListModel.listContentsChanged();
                    indices = null;
                    values = null;
                }
            }
        };
    }

    /** Creates the options panel for selecting the continuous columns and
     * the categorical column.
     * 
     * @see com.dorvilix.miner.NodeDialog#createOptionsPanel()
     */
    @Override
    public JPanel createOptionsPanel( ) {

        // Layout grid: the available list spans columns 0 to 4, the two move buttons sit in column
        // 5, and the selected list, factor label and factor combo span columns 6 to 10.
        JPanel selectColumnsPanel = new JPanel( new GridBagLayout() );
        selectColumnsPanel.setBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        MinerApp.getText("OutlierDetectionDialog_selectColumns")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        //Create Label for List of Available Variables
        JLabel availableLabel = new JLabel(
                MinerApp.getText("OutlierDetectionDialog_availableColumns"));
        availableLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        
        //Create list for available variables
        availableListModel = new DNDListModel();
        availableList = new DNDList(availableListModel);
        // A single renderer instance is shared by both lists, so moved columns look the same in
        // either list.
        ColumnInformationRenderer renderer = new ColumnInformationRenderer();
        availableList.setCellRenderer(renderer);
        availableList.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        availableScrollPane = new SortingScrollPane(availableList);        
        availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

        //Add available variables label and list to panel
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        selectColumnsPanel.add(availableLabel, constraints);
        constraints.gridy = 1;
        // The available list spans rows 1 to 10, matching the height of the selected list (rows 1
        // to 8) plus the factor label and combo (rows 9 and 10).
        constraints.gridheight = 10;
        constraints.weightx = 1;
        constraints.weighty = 1;
        selectColumnsPanel.add(availableScrollPane, constraints);

        //Create selected variables button
        JButton addButton = new JButton(addAction);
        // The buttons take their labels and behaviour from the actions, so createActions must have
        // run before this panel is built.
        JButton removeButton = new JButton(removeAction);

        //Add selected variables button to panel
        constraints.gridx = 5;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(3, 10, 3, 10);
        constraints.fill = GridBagConstraints.NONE;
        selectColumnsPanel.add(addButton, constraints);
        constraints.gridy = 2;
        selectColumnsPanel.add(removeButton, constraints);

        //Create label for list for selected variables
        JLabel selectedLabel = new JLabel(
                MinerApp.getText("OutlierDetectionDialog_selectedColumns"));
        selectedLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        
        //Create list for selected variables
        selectedListModel = new DNDListModel();
        selectedList = new DNDList(selectedListModel);
        //renderer already defined for available list
        selectedList.setCellRenderer(renderer);
        selectedList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        selectedScrollPane = new SortingScrollPane(selectedList);
        selectedScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        
        JLabel factorLabel = new JLabel(
                MinerApp.getText("OutlierDetectionDialog_categoricalColumn"));
        factorLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        factorComboBox = new JComboBox();
        // Pressing the mnemonic moves focus to the factor combo box through setLabelFor.
        factorLabel.setDisplayedMnemonic('g');
        factorLabel.setLabelFor(factorComboBox);

        //Add selected variables label and list to panel
        constraints.gridx = 6;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        selectColumnsPanel.add(selectedLabel, constraints);
        constraints.gridy = 1;
        constraints.gridheight = 8;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        selectColumnsPanel.add(selectedScrollPane, constraints);
        constraints.gridy = 9;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets(10, 0, 0, 0);
        selectColumnsPanel.add(factorLabel, constraints);
        constraints.gridy = 10;
        constraints.insets = new Insets(0, 0, 0, 0);
        selectColumnsPanel.add(factorComboBox, constraints);
        
        return selectColumnsPanel;
    }

    /**
     * Builds the extra output tab: the new and copied columns sections in the center, and the row
     * choice below them.
     */
    private JPanel getOutputPanel() {
        JPanel outputPanel = new JPanel(new BorderLayout());
        outputPanel.setName(MinerApp.getText("NodeViewer_outputText"));
        outputPanel.add(getColumnsPanel(), BorderLayout.CENTER);
        outputPanel.add(getRowsPanel(), BorderLayout.SOUTH);
        return outputPanel;
    }

    /**
     * Creates new checkbox, text field and panel instances and assigns them to the fields, so
     * restore and save work on the controls from the most recent call.
     */
    private JPanel getColumnsPanel() {
        JPanel newColumnsPanel = new JPanel(new GridBagLayout());
        newColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(
                                MinerApp.getText("OutlierDetectionDialog_newColumns")),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        outlierDistanceCheckBox = new JCheckBox(
                        MinerApp.getText("OutlierDetectionDialog_outputOutlierDistance"));
        outlierDistanceCheckBox.setMnemonic('d');
        outlierStateCheckBox = new JCheckBox(
                        MinerApp.getText("OutlierDetectionDialog_outputOutlierState"));
        outlierStateCheckBox.setMnemonic('s');
        outlierIndexCheckBox = new JCheckBox(
                        MinerApp.getText("OutlierDetectionDialog_outputOutlierIndex"));
        outlierIndexCheckBox.setMnemonic('i');
        JLabel thresholdLabel = new JLabel(
                        MinerApp.getText("OutlierDetectionDialog_outlierDistanceThreshold"));
        thresholdTextField = new JTextField();
        thresholdLabel.setDisplayedMnemonic('t');
        thresholdLabel.setLabelFor(thresholdTextField);
        thresholdTextField.setPreferredSize(new Dimension(75, 20));
        thresholdTextField.setMaximumSize(new Dimension(75, 20));
        // The document is replaced after the field is created, so all later text, including the
        // value set in restoreProperties, goes through InputDoubleDoc.
        thresholdTextField.setDocument(new InputDoubleDoc());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        constraints.gridx = 0;
        newColumnsPanel.add(outlierDistanceCheckBox, constraints);
        constraints.gridy++;
        newColumnsPanel.add(outlierIndexCheckBox, constraints);
        constraints.gridy++;
        newColumnsPanel.add(outlierStateCheckBox, constraints);
        constraints.gridy++;
        newColumnsPanel.add(thresholdLabel, constraints);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        // Only the threshold field gets weight, and the 75-pixel left inset keeps it clear of the
        // label in the same column and row.
        constraints.insets = new Insets(0, 75, 0, 0);
        constraints.anchor = GridBagConstraints.NORTHEAST;
        newColumnsPanel.add(thresholdTextField, constraints);

        JPanel inputColumnsPanel = new JPanel(new GridBagLayout());
        inputColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder(
                                MinerApp.getText("OutlierDetectionDialog_copyInputColumns")),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        // This checkbox maps to the copy-inputs property, which defaults to true when nothing is
        // stored.
        copyInputsCheckBox = new JCheckBox(
                        MinerApp.getText("OutlierDetectionDialog_copyAll"));
        copyInputsCheckBox.setMnemonic('c');
        GridBagConstraints inputConstraints = new GridBagConstraints();
        inputConstraints.anchor = GridBagConstraints.NORTHWEST;
        inputConstraints.gridx = 0;
        inputConstraints.weightx = 1.0;
        inputConstraints.weighty = 1.0;
        inputColumnsPanel.add( copyInputsCheckBox, inputConstraints);

        JPanel columnsPanel = new JPanel(new BorderLayout());
        columnsPanel.add(newColumnsPanel, BorderLayout.WEST);
        columnsPanel.add(inputColumnsPanel, BorderLayout.CENTER);

        return columnsPanel;
    }

    /**
     * Builds the three mutually exclusive row-output choices and records them in
     * outputRowsButtons.
     */
    private JPanel getRowsPanel() {
        JPanel rowsPanel = new JPanel(new GridBagLayout());
        rowsPanel.setBorder(
                BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(
                        MinerApp.getText("OutlierDetectionDialog_rows")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));    
        // The group keeps at most one button selected; none is selected until restoreProperties
        // picks one.
        ButtonGroup outputRowsGroup = new ButtonGroup();
        // The array positions set below must stay in the same order as outputRowTypes.
        outputRowsButtons = new JRadioButton[3];

        JRadioButton outputAllRadioButton = new JRadioButton(
                        MinerApp.getText("OutlierDetectionDialog_outputAllInputRows"));
        outputAllRadioButton.setMnemonic('a');
        outputRowsGroup.add(outputAllRadioButton);
        outputRowsButtons[0] = outputAllRadioButton;
        JRadioButton outputNonOutlierRadioButton = new JRadioButton(
                        MinerApp.getText("OutlierDetectionDialog_outputNonOutlierRowsOnly"));
        outputNonOutlierRadioButton.setMnemonic('n');
        outputRowsGroup.add(outputNonOutlierRadioButton);
        outputRowsButtons[1] = outputNonOutlierRadioButton;
        JRadioButton outputOutlierRadioButton = new JRadioButton(
                        MinerApp.getText("OutlierDetectionDialog_outputOutlierRowsOnly"));
        outputOutlierRadioButton.setMnemonic('u');
        outputRowsGroup.add(outputOutlierRadioButton);
        outputRowsButtons[2] = outputOutlierRadioButton;

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1.0;
        rowsPanel.add(outputAllRadioButton, constraints);
        constraints.gridy = 1;
        rowsPanel.add(outputNonOutlierRadioButton, constraints);
        constraints.gridy = 2;
        // Vertical weight goes only to the last row, so the buttons stay packed at the top when
        // the panel grows.
        constraints.weighty = 1.0;
        rowsPanel.add(outputOutlierRadioButton, constraints);

        return rowsPanel;
    }

    /** Returns the additional tabs of this dialog: the output panel. */
    @Override
    public Vector createOtherTabs() {
        // Exactly one extra tab is returned. A new output panel is built on each call, which
        // replaces the checkbox, threshold and radio-button fields.
        Vector panels = new Vector();
        panels.add(getOutputPanel());
        return panels;
    }
}
