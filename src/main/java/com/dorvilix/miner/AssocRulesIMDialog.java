/*
 * Builds and drives the settings dialog for an association-rules node. It lays out
 * column-selection lists, an input-format choice, rule-generation fields and output-column
 * options, and copies them to and from the node's XTProps. restoreProperties clears every list
 * model, reads the first input's metadata and the stored properties, and places each column in the
 * available, item or ID list. It then replays the shared output-checkbox listener with an "init"
 * command to rebuild the available output columns, and moves the stored sort columns out of that
 * list. saveProperties writes list contents and control values back, and replaces the item and ID
 * subproperties only when the last restore found metadata. The two hash maps are created only in
 * restoreProperties and the checkbox listener only in createAssocRulesOutputPanel, so both must
 * have run before the column actions fire or a restore replays the listener.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.graphdlg.controls.MinerControlMetrics;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Most controls and list models are not built in the constructor: they are assigned by the panel
 * builders and createActions, and restoreProperties and saveProperties then read and write them
 * through the fields below.
 */
public class AssocRulesIMDialog extends NodeDialog {

    /**
     * Create an instance of the AssocRulesIMDialog class. The constructor
     * disables the chunk controls and sizes the dialog with some padding
     * around its minimum size.
     */
    protected AssocRulesIMDialog() {
        // chunkTextField and chunkButtons are inherited from NodeDialog. Buttons 0 and 1 are
        // disabled with the field, so that array must hold at least two entries by the time this
        // body runs.
        chunkTextField.setEnabled(false);
        chunkButtons[0].setEnabled(false);
        chunkButtons[1].setEnabled(false);
        setResizable(false);
        // The first pack lays out the content so the root pane's minimum size reflects the real
        // controls before the padding is added to it.
        pack();
        Dimension size = this.getRootPane().getMinimumSize();
        // Padding is two label heights vertically and 30 pixels horizontally; for example, a 400
        // by 300 minimum with 16-pixel labels gives 430 by 332.
        int h = size.height + MinerControlMetrics.getLabelDimension().height * 2;
        int w = size.width + 30;

        size = new Dimension(w, h);
        this.setMinimumSize(size);
        this.setSize(size);
        // Swing enlarges a window to its minimum size when it is sized below it, so the padded
        // size set above is kept as a floor through this final pack.
        this.pack();
    }

    /**
     * <code>instance</code> The most recently created instance of the
     * AssocRulesIMDialog class.
     */
    private static AssocRulesIMDialog m_instance = null;

    /**
     * <code>m_availableColumnsScrollPane</code> Scroll pane used to present a
     * list of available columns that can be added to the item or ID columns
     * lists.
     */
    private SortingScrollPane m_availableColumnsScrollPane;
    /**
     * Scroll panes for the item and ID lists; each is re-sorted after columns are added to its
     * list.
     */
    private SortingScrollPane m_itemColumnsScrollPane;
    private SortingScrollPane m_idColumnsScrollPane;
    /**
     * Each DNDList shows the DNDListModel paired with it below; the actions and the restore code
     * edit only the models and then call listContentsChanged on them.
     */
    private DNDList m_availableColumnsList;
    private DNDListModel m_availableColumnsListModel;
    private DNDList m_itemColumnsList;
    private DNDListModel m_itemColumnsListModel;
    private DNDList m_idColumnsList;
    private DNDListModel m_idColumnsListModel;
    // true when the column lists were filled from the input metadata on the last restore
    private boolean m_columnsRestored = false;
    /**
     * These fields hold raw text: saveProperties stores the text as typed, and only the Enter and
     * focus-lost handlers of the two rule-item fields correct bad values.
     */
    private JTextField m_minSupportTextField;
    private JTextField m_minConfidenceTextField;
    private JTextField m_minRuleItemsTextField;
    private JTextField m_maxRuleItemsTextField;
    /**
     * Saved under the AssocRulesIMEngineNode prescan tag rather than the AssocRulesEngineNode tags
     * used by most of the other options.
     */
    private JCheckBox m_prescanItemsCheckBox;
    /**
     * The available output columns list is filled from the output checkboxes, and the sorted
     * output list keeps whatever order columns were moved into it; saveProperties writes that
     * order.
     */
    private SortingScrollPane m_outputColumnsScrollPane;
    private SortingScrollPane m_sortedOutputColumnsScrollPane;
    private DNDList m_outputColumnsList;
    private DNDListModel m_outputColumnsListModel;
    private DNDList m_sortedOutputColumnsList;
    private DNDListModel m_sortedOutputColumnsListModel;
    /**
     * Each output checkbox is given a name in createAssocRulesOutputPanel, and the shared listener
     * uses that name to decide which columns the checkbox controls.
     */
    private JCheckBox m_outputRuleStringsCheckBox;
    private JCheckBox m_outputRuleItemsCheckBox;
    private JCheckBox m_outputRuleSizesCheckBox;
    private JCheckBox m_outputMeasuresCheckBox;
    private JCheckBox m_outputCountsCheckBox;

    /**
     * <code>m_inItemColumnsList</code> Hash table of columns in item columns
     * list. The key is the column name. The value is the column name or its
     * ColumnInformationObject object.
     */
    private HashMap m_inItemColumnsList;

    /**
     * <code>m_inIdColumnsList</code> Hash table of columns in ID columns list.
     * The key is the column name. The value is the column name or its
     * ColumnInformationObject object.
     */
    private HashMap m_inIdColumnsList;

    /**
     * Create a new instance of the AssocRulesIMDialog class and keep it as the
     * current instance.
     *
     * @return The new instance of the AssocRulesIMDialog class.
     */
    public static AssocRulesIMDialog getInstance() {
        // Each call builds a new dialog and overwrites the static reference, so an earlier dialog
        // is never handed out again.
        m_instance = new AssocRulesIMDialog();
        return m_instance;
    }

    /**
     * Restore properties from engine node model. This routine updates the
     * checkboxes and text controls from the property values. Note that the
     * available columns, item columns and id columns lists are restored by this
     * routine because both lists must be modified at the same time.
     */
    public void restoreProperties() {
        // The superclass restore runs first, before any of this class's lists are rebuilt.
        super.restoreProperties();

        // All five models are emptied first so repeated restores do not duplicate entries; the
        // "init" replay below also relies on this, because for unchecked boxes it adds nothing and
        // removes nothing.
        m_availableColumnsListModel.removeAllElements();
        m_itemColumnsListModel.removeAllElements();
        m_idColumnsListModel.removeAllElements();
        m_outputColumnsListModel.removeAllElements();
        m_sortedOutputColumnsListModel.removeAllElements();

        XTProps props = getNodeModel().getXTProps();

        XTMetaData metaData = null;

        try {
            // Index 0 is the first input. Any exception here is reported to the user, and the
            // restore goes on with metaData still null.
            metaData = getNodeModel().getInputMetaData(0);
        } catch (Exception e) {
            // The failure dialog only informs the user; control returns here and the remaining
            // settings are still restored.
            AcceleratorOptionPane.showOKDialog(this, MinerApp
                    .getText("NodeDialog_cannotRestoreProperties"), MinerApp
                    .getText("NodeDialog_propertiesNotRestored"),
                    0);
            e.printStackTrace();
        }
        // Without metadata the column lists stay empty and the stored item and ID columns are kept
        // on save; the other settings are still restored.
        m_columnsRestored = (metaData != null);

        // With no metadata these are empty vectors, so the column distribution loop below runs
        // zero times and all three column lists stay empty.
        Vector names = m_columnsRestored ? metaData.getColumnNames() : new Vector();
        Vector types = m_columnsRestored ? metaData.getColumnTypes() : new Vector();
        Vector roles = m_columnsRestored ? metaData.getColumnRoles() : new Vector();

        // Defaults when a property is absent: item-list format, support 0.1, confidence 0.8, rule
        // items from 1 to 5, rule strings and measures on, the other outputs off, prescan off,
        // sort ID columns on, rule support both on.
        String inputFormat = props.getValue(
                AssocRulesEngineNode.INPUT_FORMAT_TAG,
                AssocRulesEngineNode.INPUT_FORMAT_ITEM_LIST);
        // Item, ID and sorted output columns are stored as subproperties; they are matched below
        // by column name through Vector.indexOf, which compares with equals.
        Vector itemColumns = props
                .getSubProperties(AssocRulesEngineNode.ITEM_COLUMNS_TAG);
        Vector idColumns = props
                .getSubProperties(AssocRulesEngineNode.ID_COLUMNS_TAG);
        Vector sortedOutputColumns = props
                .getSubProperties(AssocRulesEngineNode.SORTEDOUTPUT_COLUMNS_TAG);

        // getDouble and getInt return the second argument when the tag is missing, which is where
        // the defaults listed above come from.
        double minSupport = props.getDouble(
                AssocRulesEngineNode.MIN_SUPPORT_TAG, 0.1);
        double minConfidence = props.getDouble(
                AssocRulesEngineNode.MIN_CONFIDENCE_TAG, 0.8);
        int minRuleItems = props.getInt(
                AssocRulesEngineNode.MIN_RULE_ITEMS_TAG, 1);
        int maxRuleItems = props.getInt(
                AssocRulesEngineNode.MAX_RULE_ITEMS_TAG, 5);
        boolean outputRuleStrings = props.getBoolean(
                AssocRulesEngineNode.OUTPUT_RULE_STRINGS_TAG, true);
        boolean outputRuleItems = props.getBoolean(
                AssocRulesEngineNode.OUTPUT_RULE_ITEMS_TAG, false);
        boolean outputRuleSizes = props.getBoolean(
                AssocRulesEngineNode.OUTPUT_RULE_SIZES_TAG, false);
        boolean outputMeasures = props.getBoolean(
                AssocRulesEngineNode.OUTPUT_MEASURES_TAG, true);
        boolean outputCounts = props.getBoolean(
                AssocRulesEngineNode.OUTPUT_COUNTS_TAG, false);

        // The debug flag is read here but its value is not kept or shown in any control.
        props.getBoolean(AssocRulesEngineNode.DEBUG_TAG, false);
        boolean prescanItems = props.getBoolean(
                AssocRulesIMEngineNode.PRESCAN_ITEMS_TAG, false);
        boolean sortIdColumns = props.getBoolean(
                AssocRulesIMEngineNode.SORT_ID_COLUMNS_TAG, true);
        boolean ruleSupportBoth = props.getBoolean(
                AssocRulesEngineNode.RULE_SUPPORT_BOTH_TAG, true);

        // The stored value is looked up in m_inputFormatComboValues, and the matching index
        // selects the same position in the combo. If no value matches, the combo keeps its current
        // selection.
        int i = 0;
        for (i = 0; i < m_inputFormatComboValues.length; i++) {
            if (inputFormat.equals(m_inputFormatComboValues[i])) {
                m_inputFormatComboBox.setSelectedIndex(i);
                break;
            }
        }
        m_sortIdColumnsCheckBox.setSelected(sortIdColumns);

        // The maps are rebuilt on every restore. Restore stores the name as the value, while the
        // add actions store the ColumnInformationObject; only the keys and the null check on get
        // are used.
        m_inItemColumnsList = new HashMap();
        m_inIdColumnsList = new HashMap();

        // names, roles and types are read in step by the same index, so the metadata must give
        // them equal lengths.
        for (i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            String role = (String) roles.get(i);
            String type = (String) types.get(i);

            // The last argument is the column's position in the input metadata.
            ColumnInformationObject info = new ColumnInformationObject(name,
                    type, role, false, i);

            // Item columns take precedence: a name stored under both tags goes only to the item
            // list. Stored names that no longer appear in the metadata end up in none of the
            // lists.
            if (itemColumns.indexOf(name) >= 0) {
                m_itemColumnsListModel.addElement(info);
                m_inItemColumnsList.put(name, name);
            } else if (idColumns.indexOf(name) >= 0) {
                m_idColumnsListModel.addElement(info);
                m_inIdColumnsList.put(name, name);
            } else {
                m_availableColumnsListModel.addElement(info);
            }
        }

        // Double.toString gives "0.1" for the default, but scientific form such as "1.0E-4" for
        // values below 0.001.
        m_minSupportTextField.setText(Double.toString(minSupport));
        m_minConfidenceTextField.setText(Double.toString(minConfidence));
        m_minRuleItemsTextField.setText(Integer.toString(minRuleItems));
        m_maxRuleItemsTextField.setText(Integer.toString(maxRuleItems));
        m_prescanItemsCheckBox.setSelected(prescanItems);
        m_outputRuleStringsCheckBox.setSelected(outputRuleStrings);
        m_outputRuleItemsCheckBox.setSelected(outputRuleItems);
        m_outputRuleSizesCheckBox.setSelected(outputRuleSizes);
        m_outputMeasuresCheckBox.setSelected(outputMeasures);
        m_outputCountsCheckBox.setSelected(outputCounts);

        // The check guards against the rule-generation panel not having created this checkbox yet.
        if (m_ruleSupportBothCheckBox != null)
            m_ruleSupportBothCheckBox.setSelected(ruleSupportBoth);

        // Default sort order, lift then rule, is supplied only when both rule strings and measures
        // are on and no sorted columns are stored.
        if (outputRuleStrings && outputMeasures
                && sortedOutputColumns.size() <= 0) {
            // Set default sorted columns
            sortedOutputColumns.add("lift");
            sortedOutputColumns.add("rule");
        }

        // Replaying the listener with the "init" command fills the available output list in
        // checkbox order. With the defaults it becomes rule, support, confidence, lift; unchecked
        // boxes add nothing and, because of "init", remove nothing.
        methodOutputColumnsCheckBoxListener.actionPerformed(new ActionEvent(
                m_outputRuleStringsCheckBox, 0, "init"));
        methodOutputColumnsCheckBoxListener.actionPerformed(new ActionEvent(
                m_outputRuleItemsCheckBox, 0, "init"));
        methodOutputColumnsCheckBoxListener.actionPerformed(new ActionEvent(
                m_outputRuleSizesCheckBox, 0, "init"));
        methodOutputColumnsCheckBoxListener
                .actionPerformed(new ActionEvent(m_outputMeasuresCheckBox, 0,
                        "init"));
        methodOutputColumnsCheckBoxListener.actionPerformed(new ActionEvent(
                m_outputCountsCheckBox, 0, "init"));

        // Each stored sort column is added to the sorted list and taken out of the available
        // output list, so a name never shows in both.
        for (i = 0; i < sortedOutputColumns.size(); i++) {
            String colName = (String) sortedOutputColumns.get(i);
            if (colName == null || colName.length() <= 0)
                continue;

            // The type is inferred from the name alone: "conSize", "antCount", "support",
            // "confidence" and "lift" become continuous, while "rule", "con1" and "ant2" stay
            // string.
            String colType = XTMetaData.STRING_TYPE_ATTRIBUTE_TAG;
            if (colName.endsWith("Size") || colName.endsWith("Count")
                    || colName.compareTo("support") == 0
                    || colName.compareTo("confidence") == 0
                    || colName.compareTo("lift") == 0)
                colType = XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG;

            // The last argument here is the position within the stored sorted list, not a metadata
            // index.
            ColumnInformationObject info = new ColumnInformationObject(colName,
                    colType, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                    i);
            // The column is added even when no matching entry exists in the available output list,
            // for example when its checkbox is off.
            m_sortedOutputColumnsListModel.addElement(info);

            // Scans from the end and removes only the first match. With the defaults, [rule,
            // support, confidence, lift] minus the sorted lift and rule leaves [support,
            // confidence].
            int nCountOutput = m_outputColumnsListModel.getSize();
            for (int j = nCountOutput - 1; j >= 0; j--) {
                ColumnInformationObject colInfo = (ColumnInformationObject) m_outputColumnsListModel
                        .get(j);
                if (colInfo != null) {
                    String sColNameFound = colInfo.getText();
                    if (sColNameFound.compareTo(colName) == 0) {
                        // Remove item that matches name to match
                        m_outputColumnsListModel.remove(j);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Saves user selected properties such as checkbox values to the node
     * model's properties.
     */
    public void saveProperties() throws DialogException {
        // The superclass save runs first; the values below are then written into the same node
        // model's XTProps.
        super.saveProperties();
        // Update node model XTProps object
        XTProps props = getNodeModel().getXTProps();
        // The combo index is used directly as an index into m_inputFormatComboValues, so the label
        // and value arrays must stay in the same order.
        props.set(AssocRulesEngineNode.INPUT_FORMAT_TAG,
                m_inputFormatComboValues[m_inputFormatComboBox
                        .getSelectedIndex()]);
        props.set(AssocRulesIMEngineNode.SORT_ID_COLUMNS_TAG,
                m_sortIdColumnsCheckBox.isSelected());

        // Delete old subproperties
        if (m_columnsRestored) {
            // When the last restore had no metadata, the item and ID lists are empty; skipping
            // removal keeps the stored item and ID columns instead of wiping them.
            props.removeProperty(new String[] { AssocRulesEngineNode.ITEM_COLUMNS_TAG });
            props.removeProperty(new String[] { AssocRulesEngineNode.ID_COLUMNS_TAG });
        }
        // Sorted output columns are always replaced, because restore rebuilds that list even
        // without metadata.
        props.removeProperty(new String[] { AssocRulesEngineNode.SORTEDOUTPUT_COLUMNS_TAG });

        // Insert new subproperties
        ColumnInformationObject object = null;

        // Each list entry becomes one subproperty named by the column text with an empty value,
        // written in list order.
        Enumeration itemColumns = m_itemColumnsListModel.elements();
        while (itemColumns.hasMoreElements()) {
            object = (ColumnInformationObject) itemColumns.nextElement();
            props.set(AssocRulesEngineNode.ITEM_COLUMNS_TAG, object.getText(),
                    "");
        }
        itemColumns = null;

        Enumeration idColumns = m_idColumnsListModel.elements();
        while (idColumns.hasMoreElements()) {
            object = (ColumnInformationObject) idColumns.nextElement();
            props.set(AssocRulesEngineNode.ID_COLUMNS_TAG, object.getText(), "");
        }
        idColumns = null;

        Enumeration sortedOutputColumns = m_sortedOutputColumnsListModel
                .elements();
        while (sortedOutputColumns.hasMoreElements()) {
            object = (ColumnInformationObject) sortedOutputColumns
                    .nextElement();
            props.set(AssocRulesEngineNode.SORTEDOUTPUT_COLUMNS_TAG,
                    object.getText(), "");
        }
        sortedOutputColumns = null;

        // The four numeric settings are stored as the raw field text; nothing here parses or
        // range-checks them.
        props.set(AssocRulesEngineNode.MIN_SUPPORT_TAG,
                m_minSupportTextField.getText());
        props.set(AssocRulesEngineNode.MIN_CONFIDENCE_TAG,
                m_minConfidenceTextField.getText());
        props.set(AssocRulesEngineNode.MIN_RULE_ITEMS_TAG,
                m_minRuleItemsTextField.getText());
        props.set(AssocRulesEngineNode.MAX_RULE_ITEMS_TAG,
                m_maxRuleItemsTextField.getText());
        props.set(AssocRulesIMEngineNode.PRESCAN_ITEMS_TAG,
                m_prescanItemsCheckBox.isSelected());
        props.set(AssocRulesEngineNode.OUTPUT_RULE_STRINGS_TAG,
                m_outputRuleStringsCheckBox.isSelected());
        props.set(AssocRulesEngineNode.OUTPUT_RULE_ITEMS_TAG,
                m_outputRuleItemsCheckBox.isSelected());
        props.set(AssocRulesEngineNode.OUTPUT_RULE_SIZES_TAG,
                m_outputRuleSizesCheckBox.isSelected());
        props.set(AssocRulesEngineNode.OUTPUT_MEASURES_TAG,
                m_outputMeasuresCheckBox.isSelected());
        props.set(AssocRulesEngineNode.OUTPUT_COUNTS_TAG,
                m_outputCountsCheckBox.isSelected());
        // ruleSupportBoth is written here without the null check that restoreProperties uses.
        props.set(AssocRulesEngineNode.RULE_SUPPORT_BOTH_TAG,
                m_ruleSupportBothCheckBox.isSelected());
    }

    /**
     * Create version specific panel. This routine creates the version specific
     * panel for the dialog, holding the column selection panel and the input
     * format panel.
     *
     * @return The new Version specific panel.
     */
    public JPanel createOptionsPanel() {
        // Column selection fills the centre so it takes the spare space; the input format row sits
        // below it.
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(getSelectColumnsPanel(), BorderLayout.CENTER);
        panel.add(getOptionsPanel(), BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Create select columns panel. This routine creates the select columns
     * panel which contains controls for selecting columns for the item columns
     * and transaction ID columns lists.
     */
    private JPanel getSelectColumnsPanel() {
        // Grid layout: the available list occupies columns 0 to 4, buttons column 5, and the item
        // and ID lists columns 6 to 10.
        JPanel selectColumnsPanel = new JPanel(new GridBagLayout());
        selectColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Select Columns"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        GridBagConstraints constraints = new GridBagConstraints();

        JLabel availableLabel = new JLabel("Available Columns");
        availableLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        m_availableColumnsListModel = new DNDListModel();
        m_availableColumnsList = new DNDList(m_availableColumnsListModel);
        ColumnInformationRenderer renderer = new ColumnInformationRenderer();
        m_availableColumnsList.setCellRenderer(renderer);
        // Mode 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, so several disjoint columns
        // can be moved at once.
        m_availableColumnsList.setSelectionMode(2);
        m_availableColumnsScrollPane = new SortingScrollPane(
                m_availableColumnsList);
        m_availableColumnsScrollPane.setBorder(BorderFactory
                .createLoweredBevelBorder());

        // The label sits on row 0; gridx is still RELATIVE, so it and the list below go into
        // column 0.
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        selectColumnsPanel.add(availableLabel, constraints);

        constraints.gridy = 1;
        // The available list spans rows 1 to 17 so the right-hand column's two labels and two
        // lists all fit beside it.
        constraints.gridheight = 17;
        constraints.weightx = 1;
        constraints.weighty = 1;
        selectColumnsPanel.add(m_availableColumnsScrollPane, constraints);

        // Each button takes its text and behaviour from an action field, so createActions must
        // have assigned these fields before this panel is built.
        JButton addItemColumnsButton = new JButton(m_addItemColumnsAction);
        JButton removeItemColumnsButton = new JButton(m_removeItemColumnsAction);
        JButton addIdColumnsButton = new JButton(m_addIdColumnsAction);
        JButton removeIdColumnsButton = new JButton(m_removeIdColumnsAction);

        // From here on, all four buttons sit in column 5 with 10-pixel side insets and keep their
        // natural size (fill NONE).
        constraints.gridx = 5;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(3, 10, 3, 10);
        constraints.fill = GridBagConstraints.NONE;

        // Buttons go on rows 1, 2, 7 and 8, so each pair lines up with the list it feeds: item
        // list on rows 1 to 4, ID list on rows 7 to 10.
        selectColumnsPanel.add(addItemColumnsButton, constraints);
        constraints.gridy = 2;
        selectColumnsPanel.add(removeItemColumnsButton, constraints);
        constraints.gridy = 7;
        selectColumnsPanel.add(addIdColumnsButton, constraints);
        constraints.gridy = 8;
        selectColumnsPanel.add(removeIdColumnsButton, constraints);

        JLabel itemColumnsLabel = new JLabel("Item Columns");
        itemColumnsLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        m_itemColumnsListModel = new DNDListModel();
        m_itemColumnsList = new DNDList(m_itemColumnsListModel);
        // One renderer instance is shared by all three column lists.
        m_itemColumnsList.setCellRenderer(renderer);
        m_itemColumnsScrollPane = new SortingScrollPane(m_itemColumnsList);
        m_itemColumnsScrollPane.setBorder(BorderFactory
                .createLoweredBevelBorder());

        JLabel idColumnsLabel = new JLabel("Transaction ID Columns");
        idColumnsLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        m_idColumnsListModel = new DNDListModel();
        m_idColumnsList = new DNDList(m_idColumnsListModel);
        m_idColumnsList.setCellRenderer(renderer);
        m_idColumnsScrollPane = new SortingScrollPane(m_idColumnsList);
        m_idColumnsScrollPane.setBorder(BorderFactory
                .createLoweredBevelBorder());

        // The right-hand column starts at column 6 on row 0 with the insets reset to zero, so its
        // lists line up with the available list's left edge.
        constraints.gridx = 6;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        selectColumnsPanel.add(itemColumnsLabel, constraints);

        constraints.gridy = 1;
        // The item list spans rows 1 to 4 and takes extra space; row 5 is left empty as a gap
        // before the ID label on row 6.
        constraints.gridheight = 4;
        constraints.weightx = 1;
        constraints.weighty = 1;
        selectColumnsPanel.add(m_itemColumnsScrollPane, constraints);

        constraints.gridy = 6;
        constraints.gridheight = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        selectColumnsPanel.add(idColumnsLabel, constraints);

        constraints.gridy = 7;
        constraints.gridheight = 4;
        constraints.weightx = 1;
        constraints.weighty = 1;
        selectColumnsPanel.add(m_idColumnsScrollPane, constraints);

        return selectColumnsPanel;
    }

    /**
     * Builds the pair of lists used to choose and order the output sort columns; it is called from
     * createAssocRulesOutputPanel, which must run before anything touches the output list models.
     */
    private JPanel getSortOutputColumnsPanel() {
        JPanel sortOutputColumnsPanel = new JPanel(new GridBagLayout());
        sortOutputColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Sort Output Columns"),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        GridBagConstraints constraints = new GridBagConstraints();

        JLabel outputColumnsLabel = new JLabel("Available Output Columns:");
        outputColumnsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

        m_outputColumnsListModel = new DNDListModel();
        m_outputColumnsList = new DNDList(m_outputColumnsListModel);
        ColumnInformationRenderer renderer = new ColumnInformationRenderer();
        m_outputColumnsList.setCellRenderer(renderer);
        // Mode 2 allows multi-interval selection, so several output columns can be moved together.
        m_outputColumnsList.setSelectionMode(2);
        m_outputColumnsScrollPane = new SortingScrollPane(m_outputColumnsList);
        m_outputColumnsScrollPane.setBorder(BorderFactory
                .createLoweredBevelBorder());

        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        sortOutputColumnsPanel.add(outputColumnsLabel, constraints);

        constraints.gridy = 1;
        // The available output list spans rows 1 to 5, matching the height of the sorted list on
        // the right.
        constraints.gridheight = 5;
        constraints.weightx = 1;
        constraints.weighty = 1;
        sortOutputColumnsPanel.add(m_outputColumnsScrollPane, constraints);

        // Despite their names, these buttons are bound to the output-column actions, not the
        // item-column ones.
        JButton addItemColumnsButton = new JButton(m_addOutputColumnsAction);
        JButton removeItemColumnsButton = new JButton(
                m_removeOutputColumnsAction);

        constraints.gridx = 5;
        constraints.gridheight = 1;
        constraints.gridwidth = 1;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(3, 10, 3, 10);
        constraints.fill = GridBagConstraints.NONE;

        sortOutputColumnsPanel.add(addItemColumnsButton, constraints);
        constraints.gridy = 2;
        sortOutputColumnsPanel.add(removeItemColumnsButton, constraints);

        JLabel sortedOutputColumnsLabel = new JLabel("Sort Output Columns By:");
        sortedOutputColumnsLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

        // The sorted list is not re-sorted by any action, so its order is the order columns were
        // moved in, and that is the order saved.
        m_sortedOutputColumnsListModel = new DNDListModel();
        m_sortedOutputColumnsList = new DNDList(m_sortedOutputColumnsListModel);
        m_sortedOutputColumnsList.setCellRenderer(renderer);
        m_sortedOutputColumnsScrollPane = new SortingScrollPane(
                m_sortedOutputColumnsList);
        m_sortedOutputColumnsScrollPane.setBorder(BorderFactory
                .createLoweredBevelBorder());

        // The sorted side starts at column 6 on row 0, mirroring the layout of the select columns
        // panel.
        constraints.gridx = 6;
        constraints.gridy = 0;
        constraints.gridheight = 1;
        constraints.gridwidth = 5;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.BOTH;
        sortOutputColumnsPanel.add(sortedOutputColumnsLabel, constraints);

        constraints.gridy = 1;
        constraints.gridheight = 5;
        constraints.weightx = 1;
        constraints.weighty = 1;
        sortOutputColumnsPanel.add(m_sortedOutputColumnsScrollPane, constraints);

        return sortOutputColumnsPanel;
    }

    /**
     * Create Input Format options panel. This routine creates the version
     * specific input format options panel.
     *
     * @return The new options panel.
     */
    private JPanel getOptionsPanel() {
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel
                .setBorder(BorderFactory.createCompoundBorder(BorderFactory
                        .createTitledBorder("Input Format"), BorderFactory
                        .createEmptyBorder(5, 5, 5, 5)));

        JLabel inputFormatLabel = new JLabel("Input Format:");
        // The combo shows the labels, while restore and save translate positions through
        // m_inputFormatComboValues.
        m_inputFormatComboBox = new JComboBox(m_inputFormatComboLabels);
        inputFormatLabel.setLabelFor(m_inputFormatComboBox);

        m_sortIdColumnsCheckBox = new JCheckBox("Sort ID Columns");

        GridBagConstraints constraints = new GridBagConstraints();
        // The combo is anchored top-left, and the sort checkbox takes the row's spare width and is
        // anchored to the right.
        constraints.anchor = GridBagConstraints.NORTHWEST;

        optionsPanel.add(m_inputFormatComboBox, constraints);

        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 15, 0, 0);
        constraints.anchor = GridBagConstraints.NORTHEAST;
        optionsPanel.add(m_sortIdColumnsCheckBox, constraints);

        return optionsPanel;
    }

    /**
     * Create additional tab panels. This routine returns a vector containing
     * the rule generation options panel and the output panel, to be added as
     * tabs to the dialog.
     *
     * @return Vector containing version specific tab panels.
     */
    public Vector createOtherTabs() {
        // The options tab comes before the output tab.
        Vector panels = new Vector();
        panels.add(createAssocRulesOptionsPanel());
        panels.add(createAssocRulesOutputPanel());
        return panels;
    }

    /**
     * Create AssocRules options panel. This routine creates the rule generation
     * options panel and establishes dependencies between controls on the
     * panel.
     *
     * @return The Association Rules rule generation options panel.
     */
    public JPanel createAssocRulesOptionsPanel() {
        JLabel minSupportLabel = new JLabel("Minimum Support: ");
        m_minSupportTextField = new JTextField();
        minSupportLabel.setLabelFor(m_minSupportTextField);

        JLabel minConfidenceLabel = new JLabel("Minimum Confidence: ");
        m_minConfidenceTextField = new JTextField();
        minConfidenceLabel.setLabelFor(m_minConfidenceTextField);

        JLabel minRuleItemsLabel = new JLabel("Minimum Rule Items: ");
        m_minRuleItemsTextField = new JTextField();
        minRuleItemsLabel.setLabelFor(m_minRuleItemsTextField);
        // Pressing Enter in the field fires this action and validates the minimum against the
        // maximum.
        m_minRuleItemsTextField.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                CheckAndValidateMinRuleItems();
            }
        });
        // Temporary focus losses, such as switching to another window, are ignored so validation
        // runs only when focus really leaves the field.
        m_minRuleItemsTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) CheckAndValidateMinRuleItems();
            }
        });

        JLabel maxRuleItemsLabel = new JLabel("Maximum Rule Items: ");
        m_maxRuleItemsTextField = new JTextField();
        maxRuleItemsLabel.setLabelFor(m_maxRuleItemsTextField);
        // Confirming the maximum also updates the antecedent output columns, not just the field
        // text.
        m_maxRuleItemsTextField.setAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                AdjustOutputColumns();
            }
        });
        m_maxRuleItemsTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) AdjustOutputColumns();
            }
        });

        m_prescanItemsCheckBox = new JCheckBox("Prescan Items");
        // Created here, which is why restoreProperties checks it for null.
        m_ruleSupportBothCheckBox = new JCheckBox("Rule Support Both");

        //
        // Setup panel layout
        //
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory
                .createCompoundBorder(BorderFactory
                        .createTitledBorder("Rule Generation Options"),
                      BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // Labels go in column 0 with no extra width, and fields in column 1 take all the spare
        // width.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridy = 0; gbc.gridx = 0; gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(minSupportLabel, gbc);

        gbc.gridx++; gbc.weightx = 1.0;
        panel.add(m_minSupportTextField, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.weightx = 0.0;
        panel.add(minConfidenceLabel, gbc);

        gbc.gridx++; gbc.weightx = 1.0;
        panel.add(m_minConfidenceTextField, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.weightx = 0.0;
        panel.add(minRuleItemsLabel, gbc);

        gbc.gridx++; gbc.weightx = 1.0;
        panel.add(m_minRuleItemsTextField, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.weightx = 0.0;
        panel.add(maxRuleItemsLabel, gbc);

        gbc.gridx++; gbc.weightx = 1.0;
        panel.add(m_maxRuleItemsTextField, gbc);

        gbc.gridx = 0; gbc.gridy++; gbc.weightx = 0.0; gbc.weighty = 0.0;
        panel.add(m_prescanItemsCheckBox, gbc);

        // Giving only the last row vertical weight pushes all rows to the top of the panel.
        gbc.gridx = 0; gbc.gridy++; gbc.weightx = 0.0; gbc.weighty = 1.0;
        panel.add(m_ruleSupportBothCheckBox, gbc);

        panel.setName("Options");
        return panel;
    }

    /**
     * Helper function to validate the minimum rule items text field. Resets it
     * to 1 if not positive, or to the maximum rule items if it exceeds them.
     */
    public void CheckAndValidateMinRuleItems() {

        // Starting at 1 means a non-numeric minimum is reset to "1", because parseInt throws
        // before any assignment.
        int nMinRuleItems = 1;
        try {
            String sRawMin = m_minRuleItemsTextField.getText();
            nMinRuleItems = Integer.parseInt(sRawMin);
            if (nMinRuleItems <= 0) {
                nMinRuleItems = 1;
                // The exception is used only to jump to the reset in the catch block.
                throw new NumberFormatException();
            }

            // If the maximum is not a number, the catch rewrites the minimum with its own
            // unchanged value.
            String sRawMax = m_maxRuleItemsTextField.getText();
            int nMaxRuleItems = Integer.parseInt(sRawMax);
            // The minimum is capped at the maximum; for example, min "7" with max "5" becomes "5".
            if (nMinRuleItems > nMaxRuleItems) {
                nMinRuleItems = nMaxRuleItems;
                throw new NumberFormatException();
            }
        } catch (NumberFormatException exc) {
            // Examples: "abc" or "0" become "1"; "3" with max "2" becomes "2".
            m_minRuleItemsTextField.setText(Integer.toString(nMinRuleItems));
        }
    }

    /**
     * Helper function to validate the maximum rule items text field and to add
     * or remove the matching antecedent output columns.
     */
    public void AdjustOutputColumns() {

        int nMaxRuleItems = 1;
        // The old value is captured before it is overwritten below, because the difference decides
        // which antecedent columns to add or remove.
        int nPreviousMaxRuleItems = m_previousMaxRuleItems;
        try {
            String sRaw = m_maxRuleItemsTextField.getText();
            nMaxRuleItems = Integer.parseInt(sRaw);
            // A non-positive or non-numeric maximum is reset to 1 and written back to the field.
            if (nMaxRuleItems <= 0) {
                nMaxRuleItems = 1;
                throw new NumberFormatException();
            }
        } catch (NumberFormatException exc) {
            m_maxRuleItemsTextField.setText(Integer.toString(nMaxRuleItems));
        }

        // The minimum is checked only after the maximum has been corrected, so it is always
        // compared with a valid number.
        CheckAndValidateMinRuleItems();

        // The baseline is updated even when rule items are not output, so a later change is
        // measured from the current maximum.
        m_previousMaxRuleItems = nMaxRuleItems;

        // Antecedent columns exist in the lists only while rule items are output, so there is
        // nothing to adjust otherwise.
        if (!m_outputRuleItemsCheckBox.isSelected()) return;

        int nDiff = nMaxRuleItems - nPreviousMaxRuleItems;

        if (nDiff > 0) {
            // For a maximum N the lists hold ant1 to ant(N-1). Going from 3 to 5 appends ant3 and
            // ant4 to the available output list.
            for (int i = nPreviousMaxRuleItems; i < nMaxRuleItems; i++) {
                String sItem = "ant" + String.valueOf(i);
                ColumnInformationObject info = new ColumnInformationObject(
                        sItem, XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
                        XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false, i);
                m_outputColumnsListModel.addElement(info);
            }
            m_outputColumnsListModel.listContentsChanged();
        } else if (nDiff < 0) {
            // Going from 5 to 2 removes ant2, ant3 and ant4 from both the available and the sorted
            // output lists, leaving ant1.
            for (int i = nMaxRuleItems; i < nPreviousMaxRuleItems; i++) {
                String sColNameToMatch = "ant" + String.valueOf(i);

                // The sizes are read per name, before either list is searched, because each search
                // removes at most one entry.
                int nCount = m_outputColumnsListModel.getSize();
                int nCountSorted = m_sortedOutputColumnsListModel.getSize();
                // Searches from the end and removes only the last matching entry.
                for (int j = nCount - 1; j >= 0; j--) {
                    ColumnInformationObject colInfo = (ColumnInformationObject) m_outputColumnsListModel
                            .get(j);
                    if (colInfo != null) {
                        String sColNameFound = colInfo.getText();
                        if (sColNameFound.compareTo(sColNameToMatch) == 0) {
                            // Remove item that matches name to match
                            m_outputColumnsListModel.remove(j);
                            break;
                        }
                    }
                }

                // The sorted list is searched too, because an antecedent column may already have
                // been moved there.
                for (int j = nCountSorted - 1; j >= 0; j--) {
                    ColumnInformationObject colInfo = (ColumnInformationObject) m_sortedOutputColumnsListModel
                            .get(j);
                    if (colInfo != null) {
                        String sColNameFound = colInfo.getText();
                        if (sColNameFound.compareTo(sColNameToMatch) == 0) {
                            // Remove item that matches name to match
                            m_sortedOutputColumnsListModel.remove(j);
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Create Output panel. This routine creates the output options panel
     * and establishes dependencies between controls on the panel.
     *
     * @return The Association Rules output options panel.
     */
    public JPanel createAssocRulesOutputPanel() {
        // One listener serves all five output checkboxes. It builds the columns belonging to the
        // clicked box, then either appends them to the available output list or removes them by
        // name from both output lists.
        methodOutputColumnsCheckBoxListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The source must be one of this dialog's checkboxes; restoreProperties passes
                // them directly with the "init" command.
                JCheckBox checkbox = (JCheckBox) e.getSource();
                if (checkbox == null)
                    return;
                boolean isChecked = checkbox.isSelected();
                String sActionCommand = e.getActionCommand();
                // During init, only checked boxes add columns; unchecked ones skip removal,
                // because restore has already emptied the lists.
                boolean isInit = (sActionCommand != null && sActionCommand
                        .compareTo("init") == 0);

                // New entries are numbered from the current size of the available output list
                // onward.
                int i, j, nCount, nCountSorted, nInsertIndex = m_outputColumnsListModel.getSize();
                ArrayList<ColumnInformationObject> arrayItems = new ArrayList<ColumnInformationObject>();
                // The name comes from setName below; a checkbox without one is ignored.
                String sCheckboxName = checkbox.getName();
                if (sCheckboxName == null)
                    return;
                if (sCheckboxName.compareTo("ruleStrings") == 0) {
                    ColumnInformationObject info = new ColumnInformationObject(
                            "rule", XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                } else if (sCheckboxName.compareTo("ruleItems") == 0) {
                    ColumnInformationObject info = new ColumnInformationObject(
                            "con1", XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    // The baseline for AdjustOutputColumns is refreshed from the field, even on
                    // uncheck. If the text does not parse, the previous baseline is kept.
                    try {
                        String sRaw = m_maxRuleItemsTextField.getText();
                        m_previousMaxRuleItems = Integer.parseInt(sRaw);
                    } catch (NumberFormatException exc) {
                    }
                    // With a maximum of 3 this produces con1, ant1 and ant2, the same ant
                    // numbering AdjustOutputColumns extends or trims.
                    if (m_previousMaxRuleItems > 1) {
                        for (j = 1; j < m_previousMaxRuleItems; j++) {
                            String sItem = "ant" + String.valueOf(j);
                            info = new ColumnInformationObject(sItem,
                                    XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
                                    XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
                                    false, nInsertIndex++);
                            arrayItems.add(info);
                        }
                    }
                } else if (sCheckboxName.compareTo("ruleSizes") == 0) {
                    // Size columns are continuous, matching the type restoreProperties infers from
                    // names ending in "Size".
                    ColumnInformationObject info = new ColumnInformationObject(
                            "conSize",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("antSize",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("ruleSize",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                } else if (sCheckboxName.compareTo("outputMeasures") == 0) {
                    // These three names are the ones restoreProperties treats as continuous by
                    // exact match.
                    ColumnInformationObject info = new ColumnInformationObject(
                            "support",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("confidence",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("lift",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                } else if (sCheckboxName.compareTo("outputCounts") == 0) {
                    // Count columns all end in "Count", so restore gives them the continuous type
                    // too.
                    ColumnInformationObject info = new ColumnInformationObject(
                            "conCount",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("antCount",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("ruleCount",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("transCount",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                    info = new ColumnInformationObject("itemCount",
                            XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
                            XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG, false,
                            nInsertIndex++);
                    arrayItems.add(info);
                }

                // Both models are edited in bulk between removeListDataListeners and
                // undoRemoveListDataListeners, and listContentsChanged is called once on each
                // afterwards.
                m_outputColumnsListModel.removeListDataListeners();
                m_sortedOutputColumnsListModel.removeListDataListeners();
                int nArrayItems = arrayItems.size();
                // Checked: the columns are appended to the available output list only; the sorted
                // list is left as it is.
                if (isChecked) {
                    for (i = 0; i < nArrayItems; i++) {
                        ColumnInformationObject info = (ColumnInformationObject) arrayItems
                                .get(i);
                        if (info != null)
                            m_outputColumnsListModel.addElement(info);
                    }
                } else {
                    // Unchecked by the user: each column is removed by name from both lists,
                    // wherever the user had moved it.
                    if (!isInit)
                        for (i = 0; i < nArrayItems; i++) {
                            ColumnInformationObject infoToMatch = (ColumnInformationObject) arrayItems
                                    .get(i);
                            if (infoToMatch != null) {

                                // Sizes are re-read for every name because earlier removals in
                                // this loop shrink the lists.
                                nCount = m_outputColumnsListModel.getSize();
                                nCountSorted = m_sortedOutputColumnsListModel
                                        .getSize();
                                // Scans from the end and removes only the last match in the
                                // available list.
                                for (j = nCount - 1; j >= 0; j--) {
                                    ColumnInformationObject colInfo = (ColumnInformationObject) m_outputColumnsListModel
                                            .get(j);
                                    if (colInfo != null) {
                                        String sColNameFound = colInfo
                                                .getText();
                                        String sColNameToMatch = infoToMatch
                                                .getText();
                                        if (sColNameFound
                                                .compareTo(sColNameToMatch) == 0) {
                                            // Remove item that matches name to match
                                            m_outputColumnsListModel
                                                    .remove(j);
                                            break;
                                        }
                                    }
                                }

                                // The same column may sit in the sorted list instead, so that list
                                // is searched as well.
                                for (j = nCountSorted - 1; j >= 0; j--) {
                                    ColumnInformationObject colInfo = (ColumnInformationObject) m_sortedOutputColumnsListModel
                                            .get(j);
                                    if (colInfo != null) {
                                        String sColNameFound = colInfo
                                                .getText();
                                        String sColNameToMatch = infoToMatch
                                                .getText();
                                        if (sColNameFound
                                                .compareTo(sColNameToMatch) == 0) {
                                            // Remove item that matches name to match
                                            m_sortedOutputColumnsListModel
                                                    .remove(j);
                                            break;
                                        }
                                    }
                                }
                            }

                        }
                }
                m_outputColumnsListModel.undoRemoveListDataListeners();
                m_sortedOutputColumnsListModel.undoRemoveListDataListeners();
                m_outputColumnsListModel.listContentsChanged();
                m_sortedOutputColumnsListModel.listContentsChanged();
            }
        };

        //
        // Output Options
        //
        m_outputRuleStringsCheckBox = new JCheckBox("Output Rule Strings (rule)");
        // Each checkbox's name is the key the listener dispatches on, and its label text lists the
        // columns it adds.
        m_outputRuleStringsCheckBox.addActionListener(methodOutputColumnsCheckBoxListener);
        m_outputRuleStringsCheckBox.setName("ruleStrings");

        m_outputRuleItemsCheckBox = new JCheckBox("Output Rule Items (con1, ant1, ant2, ...)");
        m_outputRuleItemsCheckBox.addActionListener(methodOutputColumnsCheckBoxListener);
        m_outputRuleItemsCheckBox.setName("ruleItems");

        m_outputRuleSizesCheckBox = new JCheckBox("Output Rule Sizes (conSize, antSize, ruleSize)");
        m_outputRuleSizesCheckBox.addActionListener(methodOutputColumnsCheckBoxListener);
        m_outputRuleSizesCheckBox.setName("ruleSizes");

        m_outputMeasuresCheckBox = new JCheckBox("Output Measures (support, confidence, lift)");
        m_outputMeasuresCheckBox.addActionListener(methodOutputColumnsCheckBoxListener);
        m_outputMeasuresCheckBox.setName("outputMeasures");

        m_outputCountsCheckBox = new JCheckBox("Output Counts (conCount, antCount, ruleCount, transCount, itemCount)");
        m_outputCountsCheckBox.addActionListener(methodOutputColumnsCheckBoxListener);
        m_outputCountsCheckBox.setName("outputCounts");
        //
        // Setup panel layout
        //

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory
                .createCompoundBorder(BorderFactory
                        .createTitledBorder("Output Options"),
                      BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;

        // The five checkboxes are stacked in one column; only the last row has vertical weight, so
        // they stay at the top.
        gbc.gridy = 0; gbc.gridx = 0; gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.fill = GridBagConstraints.HORIZONTAL;
        panel.add(m_outputRuleStringsCheckBox, gbc);

        gbc.gridy++;
        panel.add(m_outputRuleItemsCheckBox, gbc);

        gbc.gridy++;
        panel.add(m_outputRuleSizesCheckBox, gbc);

        gbc.gridy++;
        panel.add(m_outputMeasuresCheckBox, gbc);

        gbc.gridy++; gbc.weighty = 1.0;
        panel.add(m_outputCountsCheckBox, gbc);

        panel.setName("Output");

        // The output tab page stacks the checkbox panel above the sort panel, and both are named
        // "Output".
        JPanel panelPage = new JPanel(new GridBagLayout());
        panelPage.setName("Output");

        gbc.anchor = GridBagConstraints.NORTHWEST;

        gbc.gridy = 0; gbc.gridx = 0; gbc.weightx = 0.0; gbc.weighty = 0.0; gbc.fill = GridBagConstraints.BOTH;
        panelPage.add(panel, gbc);

        JPanel panelSortColumns = getSortOutputColumnsPanel();
        // The sort panel row gets all the vertical weight, so it grows with the tab while the
        // checkbox panel keeps its height.
        gbc.gridy = 1; gbc.gridx = 0; gbc.weightx = 0.0; gbc.weighty = 1.0; gbc.fill = GridBagConstraints.BOTH;
        panelPage.add(panelSortColumns, gbc);

        return panelPage;
    }

    /**
     * Create actions for button clicks. This routine creates AbstractActions
     * for the button clicks. Each of the routines loops through the list
     * (JList control), adding selected items to the new list and removing
     * selected items from the current list. The list model is also updated.
     *
     */
    public void createActions() {
        // Create default actions from superclass
        super.createActions();

        // Create a new action to move selected item columns from the available
        // columns list to the item columns list. Removes the selected item
        // columns from the available columns list and adds them to the item
        // columns list.
        m_addItemColumnsAction = new AbstractAction(">>") {
            // Moves each selected available column to the item list unless a column with the same
            // name is already there; skipped columns stay selected in the available list.
            public void actionPerformed(ActionEvent e) {
                if (!m_availableColumnsList.isSelectionEmpty()) {
                    Object[] values = m_availableColumnsList
                            .getSelectedValues();
                    m_availableColumnsListModel.removeListDataListeners();
                    m_itemColumnsListModel.removeListDataListeners();
                    for (int i = 0; i < values.length; i++) {
                        String name = ((ColumnInformationObject) values[i])
                                .getText();
                        // m_inItemColumnsList is created only by restoreProperties, so this action
                        // needs a prior restore.
                        if (m_inItemColumnsList.get(name) == null) {
                            m_inItemColumnsList.put(name, values[i]);
                            m_itemColumnsListModel.addElement(values[i]);
                            m_availableColumnsListModel
                                    .removeElement(values[i]);
                        }
                    }
                    m_availableColumnsListModel.undoRemoveListDataListeners();
                    m_itemColumnsListModel.undoRemoveListDataListeners();
                    // Only the item list is re-sorted; the available list keeps its order minus
                    // the moved columns.
                    m_itemColumnsScrollPane.sort();
                    m_availableColumnsListModel.listContentsChanged();
                    m_itemColumnsListModel.listContentsChanged();

                    values = null;
                }
            }
        };

        // Create a new action to move item columns back to the available
        // columns list. Adds the selected item columns from the item columns
        // list to the available columns list and removes them from the item
        // columns list.
        m_removeItemColumnsAction = new AbstractAction("<<") {
            public void actionPerformed(ActionEvent e) {
                if (!m_itemColumnsList.isSelectionEmpty()) {
                    Object[] values = m_itemColumnsList.getSelectedValues();
                    // Selected values and indices come back in the same ascending index order, so
                    // values[i] belongs to indices[i].
                    int[] indices = m_itemColumnsList.getSelectedIndices();

                    // The selection is cleared before the elements it refers to are removed.
                    m_itemColumnsList.getSelectionModel().clearSelection();
                    m_availableColumnsListModel.removeListDataListeners();
                    m_itemColumnsListModel.removeListDataListeners();

                    for (int i = 0; i < indices.length; i++) {
                        String name = ((ColumnInformationObject) values[i])
                                .getText();
                        m_inItemColumnsList.remove(name);
                        // Each removal shifts later entries down by one, so the i-th index is
                        // reduced by i. Selected indices 1, 3 and 4 become removals at 1, 2 and 2.
                        m_itemColumnsListModel.removeElementAt(indices[i] - i);
                        m_availableColumnsListModel.addElement(values[i]);
                    }
                    m_availableColumnsListModel.undoRemoveListDataListeners();
                    m_itemColumnsListModel.undoRemoveListDataListeners();
                    // Returned columns are appended and then put back into sorted order in the
                    // available list.
                    m_availableColumnsScrollPane.sort();
                    m_availableColumnsListModel.listContentsChanged();
                    m_itemColumnsListModel.listContentsChanged();

                    indices = null;
                    values = null;
                }
            }
        };

        // Create a new action to move selected id columns from the available
        // columns list to the id columns list. Removes the selected id columns
        // from the available columns list and adds them to the id columns list.
        m_addIdColumnsAction = new AbstractAction(">>") {
            // Same flow as the item add action, but checked against and recorded in the ID map and
            // list.
            public void actionPerformed(ActionEvent e) {
                if (!m_availableColumnsList.isSelectionEmpty()) {
                    Object[] values = m_availableColumnsList
                            .getSelectedValues();
                    m_availableColumnsListModel.removeListDataListeners();
                    m_idColumnsListModel.removeListDataListeners();
                    for (int i = 0; i < values.length; i++) {
                        String name = ((ColumnInformationObject) values[i])
                                .getText();
                        // A name already in the ID list is skipped and left in the available list.
                        if (m_inIdColumnsList.get(name) == null) {
                            m_inIdColumnsList.put(name, values[i]);
                            m_idColumnsListModel.addElement(values[i]);
                            m_availableColumnsListModel
                                    .removeElement(values[i]);
                        }
                    }
                    m_availableColumnsListModel.undoRemoveListDataListeners();
                    m_idColumnsListModel.undoRemoveListDataListeners();
                    m_idColumnsScrollPane.sort();
                    m_availableColumnsListModel.listContentsChanged();
                    m_idColumnsListModel.listContentsChanged();

                    values = null;
                }
            }
        };

        // Create a new action to move id columns back to the available
        // columns list. Adds the selected id columns from the id columns
        // list to the available columns list and removes them from the id
        // columns list.
        m_removeIdColumnsAction = new AbstractAction("<<") {
            // Mirrors the item remove action for the ID list, including the index shift on each
            // removal.
            public void actionPerformed(ActionEvent e) {
                if (!m_idColumnsList.isSelectionEmpty()) {
                    Object[] values = m_idColumnsList.getSelectedValues();
                    int[] indices = m_idColumnsList.getSelectedIndices();

                    m_idColumnsList.getSelectionModel().clearSelection();
                    m_availableColumnsListModel.removeListDataListeners();
                    m_idColumnsListModel.removeListDataListeners();

                    for (int i = 0; i < indices.length; i++) {
                        String name = ((ColumnInformationObject) values[i])
                                .getText();
                        m_inIdColumnsList.remove(name);
                        // Each earlier removal shifts the later selected indices down by one, so
                        // the i-th index is reduced by i.
                        m_idColumnsListModel.removeElementAt(indices[i] - i);
                        m_availableColumnsListModel.addElement(values[i]);
                    }
                    m_availableColumnsListModel.undoRemoveListDataListeners();
                    m_idColumnsListModel.undoRemoveListDataListeners();
                    m_availableColumnsScrollPane.sort();
                    m_availableColumnsListModel.listContentsChanged();
                    m_idColumnsListModel.listContentsChanged();

                    indices = null;
                    values = null;
                }
            }
        };

        // Create a new action to move selected columns from the available
        // output columns list to the sorted output columns list. Removes them
        // from the available output columns list and adds them to the sorted
        // output columns list.
        m_addOutputColumnsAction = new AbstractAction(">>") {
            // Unlike the column actions, this one keeps no name map, so it has no duplicate check.
            public void actionPerformed(ActionEvent e) {
                if (!m_outputColumnsList.isSelectionEmpty()) {
                    Object[] values = m_outputColumnsList.getSelectedValues();
                    m_outputColumnsListModel.removeListDataListeners();
                    m_sortedOutputColumnsListModel.removeListDataListeners();
                    for (int i = 0; i < values.length; i++) {
                        ((ColumnInformationObject) values[i]).getText();
                        // Columns are appended in selection order and the sorted list is not
                        // re-sorted, so their position sets the saved order.
                        m_sortedOutputColumnsListModel.addElement(values[i]);
                        m_outputColumnsListModel.removeElement(values[i]);
                    }
                    m_outputColumnsListModel.undoRemoveListDataListeners();
                    m_sortedOutputColumnsListModel
                            .undoRemoveListDataListeners();
                    m_outputColumnsListModel.listContentsChanged();
                    m_sortedOutputColumnsListModel.listContentsChanged();
                    values = null;
                }
            }
        };

        // Create a new action to move sorted output columns back to the
        // available output columns list. Adds the selected columns from the
        // sorted output columns list to the available output columns list and
        // removes them from the sorted output columns list.
        m_removeOutputColumnsAction = new AbstractAction("<<") {
            // Returns selected sort columns to the available output list using the same
            // index-shift removal as the other remove actions.
            public void actionPerformed(ActionEvent e) {
                if (!m_sortedOutputColumnsList.isSelectionEmpty()) {
                    Object[] values = m_sortedOutputColumnsList
                            .getSelectedValues();
                    int[] indices = m_sortedOutputColumnsList
                            .getSelectedIndices();

                    m_sortedOutputColumnsList.getSelectionModel()
                            .clearSelection();
                    m_outputColumnsListModel.removeListDataListeners();
                    m_sortedOutputColumnsListModel.removeListDataListeners();

                    for (int i = 0; i < indices.length; i++) {
                        ((ColumnInformationObject) values[i]).getText();
                        m_sortedOutputColumnsListModel
                                .removeElementAt(indices[i] - i);
                        m_outputColumnsListModel.addElement(values[i]);
                    }
                    m_outputColumnsListModel.undoRemoveListDataListeners();
                    m_sortedOutputColumnsListModel
                            .undoRemoveListDataListeners();
                    // Only the available output list is re-sorted; the sorted list keeps its
                    // remaining order.
                    m_outputColumnsScrollPane.sort();
                    m_outputColumnsListModel.listContentsChanged();
                    m_sortedOutputColumnsListModel.listContentsChanged();

                    indices = null;
                    values = null;
                }
            }
        };
    }

    /**
     * The labels and values are matched by position: label i in the combo is saved as value i.
     */
    private final static String[] m_inputFormatComboLabels = { "Item List",
            "Column Value", "Column Flag", "Transaction Id" };

    private final static String[] m_inputFormatComboValues = {
            AssocRulesEngineNode.INPUT_FORMAT_ITEM_LIST,
            AssocRulesEngineNode.INPUT_FORMAT_COLUMN_VALUE,
            AssocRulesEngineNode.INPUT_FORMAT_COLUMN_FLAG,
            AssocRulesEngineNode.INPUT_FORMAT_TRANSACTION_ID };

    private JComboBox m_inputFormatComboBox;

    private JCheckBox m_sortIdColumnsCheckBox;
    /**
     * Assigned in createAssocRulesOptionsPanel; null until that panel is built.
     */
    private JCheckBox m_ruleSupportBothCheckBox;

    /**
     * Assigned in createActions and bound to buttons when the column panels are built.
     */
    private AbstractAction m_addItemColumnsAction;
    private AbstractAction m_removeItemColumnsAction;
    private AbstractAction m_addIdColumnsAction;
    private AbstractAction m_removeIdColumnsAction;
    private AbstractAction m_addOutputColumnsAction;
    private AbstractAction m_removeOutputColumnsAction;

    /**
     * Assigned in createAssocRulesOutputPanel and replayed by restoreProperties, so it must exist
     * before any restore.
     */
    private ActionListener methodOutputColumnsCheckBoxListener;

    /**
     * The maximum rule items last applied to the antecedent output columns, and the baseline
     * AdjustOutputColumns uses to work out which ant columns to add or remove.
     */
    private int m_previousMaxRuleItems = 1;

}
