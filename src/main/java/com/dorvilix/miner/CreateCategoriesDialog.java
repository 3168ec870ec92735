/*
 * A singleton Swing dialog edits the binning settings stored in a node's XTProps. These are a
 * global bin count or rule, equal-range versus equal-count sizing, a k value, and whether binned
 * values replace their columns or go into new suffixed columns. restoreProperties copies those
 * settings into the controls and builds one BinOptions per input and output column, keyed by
 * column name, from a three-part property path; saveProperties calls doApply, validates, then
 * writes the globals and every map entry back. A second tab edits entries per column: selecting
 * columns in its list loads their edges into a multi-thumb slider and a semicolon-separated text
 * field that mirror each other, and doApply stores the edits into the previously selected entries
 * before the next selection loads. The flags m_stateChangeSetText, m_radioButtonChange and
 * m_userTypedSetValue are set around programmatic updates so the slider, text field and count
 * field listeners don't set off one another in a loop.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Dialog for createBins engine node.
 */
public class CreateCategoriesDialog extends NodeDialog implements ChangeListener {
    /**
     * Creates or retrieves the instance of this dialog box.
     */
    public static CreateCategoriesDialog getInstance() {
        // Built lazily on the first call, after which every call returns the same object, so its
        // controls, map and list model live on between uses and restoreProperties has to reload
        // them each time the dialog is shown.
        if (m_instance == null)
            m_instance = new CreateCategoriesDialog();
        return m_instance;
    }
    /**
     * constructor.
     */
    private CreateCategoriesDialog() {
        super();
        setResizable(true);
        // The same 600 by 525 size is used as both starting and minimum size, so the window opens
        // at its smallest allowed size and can only grow, which setResizable(true) permits.
        Dimension dim = new Dimension(600, 525);
        setMinimumSize(dim);
        setSize(dim);
    }
    /**
     * Restores properties of the XTNode and repopulates the dialog with them before it is displayed.
     */
    public void restoreProperties() {
        super.restoreProperties();
        // The column panel is restored first because getInputColumns and getOutputColumns, read
        // further down, depend on what it loads.
        m_selectColumnsPanel.restoreProperties(getNodeModel());

        XTProps props = getNodeModel().getXTProps();
        try {
            // Input port 0's metadata is needed for column min, max and date checks in the
            // user-defined tab and for the suffix clash check in saveProperties.
            m_metaData = getNodeModel().getInputMetaData(0);
        } catch (Exception e) {
            // On failure the field is nulled and the method returns before any binning control or
            // the per-column map is reloaded, so those keep whatever the previous showing left;
            // saveProperties then skips its suffix clash check because m_metaData is null.
            m_metaData = null;
            e.printStackTrace();
            return;
        }
        //numBins nodeStuff
        String numBins = props.getValue(CreateBinsEngineNode.NUM_BINS_ATTRIBUTE_TAG, "");
        // An absent count gives an empty field, which saveProperties rejects with a
        // DialogException unless the user types a number.
        m_numBinsTextField.setText(numBins);
        // The stored flag means replace, the checkbox means the opposite, so the default of
        // replace=true leaves the box unchecked and the suffix field disabled.
        m_addNewColumns.setSelected(!props.getBoolean(CreateBinsEngineNode.REPLACE_ATTRIBUTE_TAG, true));
        m_binSuffixTextField.setEnabled(m_addNewColumns.isSelected());
        m_binSuffixTextField.setText(props.getValue(CreateBinsEngineNode.SUFFIX_ATTRIBUTE_TAG, "bin"));
        m_kValueTextField.setText(props.getValue(CreateBinsEngineNode.K_VALUE_ATTRIBUTE_TAG,
                      Integer.toString(CreateBinsEngineNode.DEFAULT_K_VALUE)));
        boolean equalCounts = props.getBoolean(CreateBinsEngineNode.EQUAL_COUNTS_ATTRIBUTE_TAG, false);
        // Index 1 is the equal-count button and 0 the equal-range button, matching saveProperties,
        // which writes EQUAL_COUNTS from button 1.
        int ind = equalCounts? 1:0;
        m_binSizeRadioButtons[ind].setSelected(true);
        // doClick also fires the button's action listener, as a user click would, which
        // setSelected alone does not.
        m_binSizeRadioButtons[ind].doClick();

        // The rule flags are tested in order Sturges, Freedman, Scott, so if several are stored as
        // true the first wins; with none set the plain count button is chosen.
        int numBinsIndex = NUM_BIN;
        for (int i = 0; i < m_numBinsRadioButtons.length; i++)
            m_numBinsRadioButtons[i].setSelected(false);


        if (props.getBoolean(CreateBinsEngineNode.STURGES_ATTRIBUTE_TAG, false))
            numBinsIndex = STURGES;
        else if (props.getBoolean(CreateBinsEngineNode.FREEDMAN_ATTRIBUTE_TAG, false))
            numBinsIndex = FREEDMAN;
        else if (props.getBoolean(CreateBinsEngineNode.SCOTT_ATTRIBUTE_TAG, false))
            numBinsIndex = SCOTT;

        m_numBinsRadioButtons[numBinsIndex].setSelected(true);
        // Clicking runs enableUserDefinedAction, which makes the count field editable only when
        // the plain count button ends up selected.
        m_numBinsRadioButtons[numBinsIndex].doClick();

        // FOR_ALL and PER_COL sit in their own button group, so this second choice is independent
        // of the rule picked above; it runs last so the final enableUserDefinedAction call sees
        // both groups in their restored state and enables the user-defined tab only for PER_COL.
        numBinsIndex = FOR_ALL;
        if (props.getBoolean(CreateBinsEngineNode.USER_DEFINED_ATTRIBUTE_TAG, false))
            numBinsIndex = PER_COL;
        m_numBinsRadioButtons[numBinsIndex].setSelected(true);
        m_numBinsRadioButtons[numBinsIndex].doClick();
        //end  nodeStuff

        Object[] inputCols = m_selectColumnsPanel.getInputColumns();
        Object[] outputCols = m_selectColumnsPanel.getOutputColumns();

        // Per-column settings live under the path [USER_DEFINED tag, column name, attribute tag];
        // slots 1 and 2 are overwritten for each column and attribute, and the same array is
        // reused throughout.
        String[] boPath = new String[3];
        boPath[0] = CreateBinsEngineNode.USER_DEFINED_ATTRIBUTE_TAG;
        boPath[1] = "";
        boPath[2] = "";

        // Entries are rebuilt from scratch, so edits left in the map from a cancelled earlier
        // showing are dropped.
        m_binOptionsHashTable.clear();
        // Pass 0 walks the input columns and pass 1 the output columns, so a column moved between
        // the two lists later already has an entry for updateLists to find.
        for (int array = 0; array < 2; array++) {
            Object[] cols = array == 0?inputCols:outputCols;
            for (int i = 0; i < cols.length; i++) {
                ColumnInformationObject obj = (ColumnInformationObject)cols[i];
                BinOptions bo = new BinOptions(obj);
                boPath[1] = obj.getText();
                boPath[2] = CreateBinsEngineNode.EQUAL_COUNTS_ATTRIBUTE_TAG;
                // Absent flags read as false; with both equal-count and equal-range false the
                // entry counts as specified edges in listBoxSelectionChanged.
                bo.setEqualCounts(props.getBoolean(boPath, false));

                boPath[2] = CreateBinsEngineNode.EQUAL_RANGE_ATTRIBUTE_TAG;
                bo.setEqualRange(props.getBoolean(boPath, false));

                boPath[2] = CreateBinsEngineNode.RANGE_SPECS_ATTRIBUTE_TAG;

                // Stored edges use the plain Double.toString form, so they are parsed without
                // locale or date conversion; only a non-empty result replaces the empty edge list
                // the constructor set.
                double[] edges = convertStringToArray(props.getValue(boPath));
                if (edges != null && edges.length > 0)
                    bo.setEdgeList(edges);

                boPath[2] = CreateBinsEngineNode.NUM_BINS_ATTRIBUTE_TAG;
                // A column with no stored count starts at 2 bins.
                bo.setBinCount(props.getInt(boPath, 2));

                boPath[2] = CreateBinsEngineNode.K_VALUE_ATTRIBUTE_TAG;
                bo.setKValue(props.getInt(boPath, CreateBinsEngineNode.DEFAULT_K_VALUE));

                boPath[2] = CreateBinsEngineNode.STURGES_ATTRIBUTE_TAG;
                bo.setSturges(props.getBoolean(boPath, false));
                boPath[2] = CreateBinsEngineNode.FREEDMAN_ATTRIBUTE_TAG;
                bo.setFreedman(props.getBoolean(boPath, false));
                boPath[2] = CreateBinsEngineNode.SCOTT_ATTRIBUTE_TAG;
                bo.setScott(props.getBoolean(boPath, false));


                // Keyed by name, so a name seen in both passes keeps the entry from the output
                // pass, since put replaces the earlier one.
                m_binOptionsHashTable.put(boPath[1], bo);
            }
        }
        //init the list box
        m_binOptionsListModel.removeAllElements();
        // The list shows only output columns, in their panel order, and holds the very BinOptions
        // objects in the map, so edits made through the list land in the entries saveProperties
        // writes.
        for (int i = 0; i < outputCols.length; i++) {
            ColumnInformationObject obj = (ColumnInformationObject)outputCols[i];
            m_binOptionsListModel.addElement(m_binOptionsHashTable.get(obj.getText()));
        }
        // Clearing the remembered selection keeps the next doApply from writing slider values from
        // an earlier showing into the fresh entries.
        m_lastSelectedIndices = null;
        m_binOptionsList.setSelectedIndex(-1);

        // The user-defined controls stay disabled until a column is picked in the list.
        enableUserDefControls(false);
        enableApply();
    }
    /**
     * Saves the properties displayed in the dialog back to the XTNode before the dialog closes.
     */
    public void saveProperties() throws DialogException {
        // doApply must run first so edits still shown for the selected columns are copied into
        // their BinOptions before the map is written out.
        doApply();
        super.saveProperties();
        m_selectColumnsPanel.saveProperties(getNodeModel());
        XTProps props = getNodeModel().getXTProps();
        boolean addNew = m_addNewColumns.isSelected();
        String suffix = m_binSuffixTextField.getText();
        // Only checked when new columns are added: each outgoing column name plus "." plus the
        // suffix must not already be an input column. For column age and suffix bin, the name
        // age.bin is looked up, and any ordinal other than -1 aborts the save.
        if (m_metaData != null && addNew) {
            // Read after m_selectColumnsPanel.saveProperties, so the list reflects the columns
            // chosen in this showing.
            Vector selectCols = props.getSubProperties("outgoingColumns");
            for (int i = 0; i < selectCols.size(); i++) {
                String name = selectCols.get(i) + "." + suffix;
                if (m_metaData.nameToOrdinal(name) != -1)
                    throw new DialogException(MinerApp.getText("CreateCategoriesDialog_uniqueError1") + name + " " + MinerApp.getText("CreateCategoriesDialog_uniqueError2"));
            }
        }
        //nodeStuff
        try {
            // Empty or non-numeric text throws here and is turned into a DialogException; the
            // column selection above has already been saved, but none of the binning properties
            // below are written.
            int numBins = Integer.parseInt(m_numBinsTextField.getText());
            props.set(CreateBinsEngineNode.NUM_BINS_ATTRIBUTE_TAG, numBins);
        } catch(Exception e) {
            throw new NodeDialog.DialogException(MinerApp.getText("CreateCategoriesDialog_numBinsError"));
        }
        props.set(CreateBinsEngineNode.REPLACE_ATTRIBUTE_TAG, !addNew);
        props.set(CreateBinsEngineNode.SUFFIX_ATTRIBUTE_TAG, suffix);
        // The k value is stored as raw text without being parsed.
        props.set(CreateBinsEngineNode.K_VALUE_ATTRIBUTE_TAG, m_kValueTextField.getText());

        props.set(CreateBinsEngineNode.EQUAL_COUNTS_ATTRIBUTE_TAG, m_binSizeRadioButtons[1].isSelected());
        // The whole per-column subtree is removed before it is rewritten, so columns that are no
        // longer in the map leave no old settings behind.
        props.removeProperty(new String[] {
                    CreateBinsEngineNode.USER_DEFINED_ATTRIBUTE_TAG
                });

        // Only one button of the rule group can be selected, so at most one of these three flags
        // is written as true; with the plain count button chosen all three are false.
        props.set(CreateBinsEngineNode.STURGES_ATTRIBUTE_TAG, m_numBinsRadioButtons[STURGES].isSelected());
        props.set(CreateBinsEngineNode.FREEDMAN_ATTRIBUTE_TAG, m_numBinsRadioButtons[FREEDMAN].isSelected());
        props.set(CreateBinsEngineNode.SCOTT_ATTRIBUTE_TAG, m_numBinsRadioButtons[SCOTT].isSelected());
        props.set(CreateBinsEngineNode.USER_DEFINED_ATTRIBUTE_TAG, m_numBinsRadioButtons[PER_COL].isSelected());

        //end nodeStuff
        Object[] cols = m_binOptionsHashTable.keySet().toArray();

        String[] boPath = new String[3];
        boPath[0] = CreateBinsEngineNode.USER_DEFINED_ATTRIBUTE_TAG;
        boPath[1] = "";
        boPath[2] = "";

        for (int i = 0; i < cols.length; i++) {
            String obj = (String)cols[i];
            BinOptions bo = (BinOptions)m_binOptionsHashTable.get(obj);
            boPath[1] = obj;
            boPath[2] = CreateBinsEngineNode.EQUAL_COUNTS_ATTRIBUTE_TAG;
            props.set(boPath, bo.getEqualCounts());
            boPath[2] = CreateBinsEngineNode.EQUAL_RANGE_ATTRIBUTE_TAG;
            props.set(boPath, bo.getEqualRange());
            boPath[2] = CreateBinsEngineNode.RANGE_SPECS_ATTRIBUTE_TAG;
            double[] edges = bo.getEdgeList();
            // An empty edge list writes no RANGE_SPECS value, so restoreProperties later keeps the
            // empty list the constructor gives.
            if (edges != null && edges.length > 0)
                props.set(boPath, convertArrayToString(edges));

            boPath[2] = CreateBinsEngineNode.NUM_BINS_ATTRIBUTE_TAG;
            // Counts are written as strings and read back with getInt on restore.
            props.set(boPath, Integer.toString(bo.getBinCount()));

            boPath[2] = CreateBinsEngineNode.K_VALUE_ATTRIBUTE_TAG;
            props.set(boPath, Integer.toString(bo.getKValue()));

            boPath[2] = CreateBinsEngineNode.STURGES_ATTRIBUTE_TAG;
            props.set(boPath, bo.getSturges());

            boPath[2] = CreateBinsEngineNode.FREEDMAN_ATTRIBUTE_TAG;
            props.set(boPath, bo.getFreedman());

            boPath[2] = CreateBinsEngineNode.SCOTT_ATTRIBUTE_TAG;
            props.set(boPath, bo.getScott());

        }

    }
    /**
     * Creates the panel of options displayed on the dialog box.
     * @return The panel of options.
     */
    public JPanel createOptionsPanel() {
        // restoreProperties clears and refills this map, so it has to exist before the first
        // restore.
        m_binOptionsHashTable = new HashMap();
        m_selectColumnsPanel = new SelectColumnsPanel(okAction) {
            // Called when the column panel's outgoing list changes; the user-defined list is
            // rebuilt in the new outgoing order from the map entries, so per-column edits survive
            // columns being reordered or moved.
            public void updateLists() {
                Enumeration enumeration = outgoingListModel.elements();
                Vector newList = new Vector();
                while (enumeration.hasMoreElements()) {
                    ColumnInformationObject obj = (ColumnInformationObject)enumeration.nextElement();
                    newList.add(m_binOptionsHashTable.get(obj.getText()));
                }
                m_binOptionsListModel.removeAllElements();
                m_binOptionsListModel.addElements(newList.toArray());
            }
        };
        // String and categorical columns are kept out of the selectable columns, leaving the
        // numeric and date columns that the slider can bin.
        m_selectColumnsPanel.setExcludedColumnType(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
        m_selectColumnsPanel.setExcludedColumnType(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(m_selectColumnsPanel, BorderLayout.CENTER);
        panel.add(getOptionsPanel(), BorderLayout.SOUTH);
        return panel;
    }
    /**
     * Disables and enables other controls when one control changes.
     */
    private void enableUserDefinedAction() {
        // With PER_COL selected the global sizing and rule buttons are disabled and tab 1 is
        // enabled; with FOR_ALL it is the other way round. The count field is usable only while
        // the plain count button is selected, whichever scope is chosen.
        boolean userSel = m_numBinsRadioButtons[PER_COL].isSelected();
        boolean numBins = m_numBinsRadioButtons[NUM_BIN].isSelected();
        m_binSizeRadioButtons[0].setEnabled(!userSel);
        m_binSizeRadioButtons[1].setEnabled(!userSel);
        m_numBinsTextField.setEditable(numBins);
        m_numBinsTextField.setEnabled(numBins);
        m_numBinsRadioButtons[NUM_BIN].setEnabled(!userSel);
        m_numBinsRadioButtons[STURGES].setEnabled(!userSel);
        m_numBinsRadioButtons[FREEDMAN].setEnabled(!userSel);
        m_numBinsRadioButtons[SCOTT].setEnabled(!userSel);
        tabbedPane.setEnabledAt(1, userSel);
    }
    /**
     * Enables the suffix for resulting columns if the user specifies new column generation.
     */
    private void enableNewColumnAction() {
        // The suffix only matters when new columns are created, so it is editable only while the
        // checkbox is ticked.
        boolean addNew = m_addNewColumns.isSelected();
        m_binSuffixTextField.setEnabled(addNew);
        m_binSuffixTextField.setEditable(addNew);
    }
    /**
     * Enables the k value.
     */
    private void enableKValueAction() {

    }
    /**
     * Creates a dialog panel of options for generation of bins.
     * @return The dialog panel of options for generation of bins.
     */
    private JPanel getOptionsPanel() {
        //create components
        m_numBinsRadioButtons = new JRadioButton[6];
        // The six slots are indexed by the constants FOR_ALL through PER_COL (0 to 5); every
        // button re-runs enableUserDefinedAction when clicked.
        m_numBinsRadioButtons[FOR_ALL] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_forAllColumns"));
        m_numBinsRadioButtons[FOR_ALL].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedAction();
                }
        });
        m_numBinsRadioButtons[NUM_BIN] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_numBins"));
        m_numBinsRadioButtons[NUM_BIN].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedAction();
                }
        });
        m_numBinsRadioButtons[STURGES] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_sturges"));
        m_numBinsRadioButtons[STURGES].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedAction();
                }
        });
        m_numBinsRadioButtons[FREEDMAN] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_freedmanDiaconis"));
        m_numBinsRadioButtons[FREEDMAN].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedAction();
                }
        });
        m_numBinsRadioButtons[SCOTT] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_scott"));
        m_numBinsRadioButtons[SCOTT].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedAction();
                }
        });
        m_numBinsRadioButtons[PER_COL] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_userDefined"));
        m_numBinsRadioButtons[PER_COL].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedAction();
                }
        });

        m_numBinsTextField = new JTextField(10);
        m_numBinsTextField.setDocument(new InputIntegerDoc());
        // Each mnemonic is the first character of its localized hotkey text; an empty hotkey text
        // would make charAt(0) throw.
        m_numBinsRadioButtons[FOR_ALL].setMnemonic(MinerApp.getText("CreateCategoriesDialog_forAllColumnsHotkey").charAt(0));
        m_numBinsRadioButtons[NUM_BIN].setMnemonic(MinerApp.getText("CreateCategoriesDialog_numBinsHotkey").charAt(0));
        m_numBinsRadioButtons[STURGES].setMnemonic(MinerApp.getText("CreateCategoriesDialog_sturgesHotkey").charAt(0));
        m_numBinsRadioButtons[FREEDMAN].setMnemonic(MinerApp.getText("CreateCategoriesDialog_freedmanDiaconisHotkey").charAt(0));
        m_numBinsRadioButtons[SCOTT].setMnemonic(MinerApp.getText("CreateCategoriesDialog_scottHotkey").charAt(0));
        m_numBinsRadioButtons[PER_COL].setMnemonic(MinerApp.getText("CreateCategoriesDialog_userDefinedHotkey").charAt(0));

        JLabel binSuffixLabel = new JLabel(MinerApp.getText("CreateCategoriesDialog_binSuffix"));
        m_binSuffixTextField = new JTextField(10);
        binSuffixLabel.setLabelFor(m_binSuffixTextField);
        binSuffixLabel.setDisplayedMnemonic(MinerApp.getText("CreateCategoriesDialog_binSuffixHotkey").charAt(0));
        m_addNewColumns = new JCheckBox(MinerApp.getText("CreateCategoriesDialog_addNewBinColumn"));
        m_addNewColumns.setMnemonic(MinerApp.getText("CreateCategoriesDialog_addNewBinColumnHotkey").charAt(0));
        m_addNewColumns.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableNewColumnAction();
                }
            });
        JLabel kValueLabel = new JLabel(MinerApp.getText("CreateCategoriesDialog_kValue"));
        m_kValueTextField = new JTextField(10);
        m_kValueTextField.setDocument(new InputIntegerDoc());
        kValueLabel.setLabelFor(m_kValueTextField);
        kValueLabel.setDisplayedMnemonic(MinerApp.getText("CreateCategoriesDialog_kValueHotkey").charAt(0));
        m_binSizeRadioButtons = new JRadioButton[2];
        m_binSizeRadioButtons[0] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_equalRange"));
        m_binSizeRadioButtons[0].setMnemonic(MinerApp.getText("CreateCategoriesDialog_equalRangeHotkey").charAt(0));
        m_binSizeRadioButtons[0].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableKValueAction();
                }
        });

        m_binSizeRadioButtons[1] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_equalCount"));
        m_binSizeRadioButtons[1].setMnemonic(MinerApp.getText("CreateCategoriesDialog_equalCountHotkey").charAt(0));
        m_binSizeRadioButtons[1].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableKValueAction();
                }
        });
        // Three groups: the two sizing buttons; the four rule buttons NUM_BIN to SCOTT; and
        // FOR_ALL with PER_COL. One button from each of the last two groups can be selected at the
        // same time.
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_binSizeRadioButtons[0]);
        bg.add(m_binSizeRadioButtons[1]);
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(m_numBinsRadioButtons[NUM_BIN]);
        bg2.add(m_numBinsRadioButtons[STURGES]);
        bg2.add(m_numBinsRadioButtons[FREEDMAN]);
        bg2.add(m_numBinsRadioButtons[SCOTT]);
        ButtonGroup bg3 = new ButtonGroup();
        bg3.add(m_numBinsRadioButtons[FOR_ALL]);
        bg3.add(m_numBinsRadioButtons[PER_COL]);

        //layout
        Insets noInset = new Insets(0, 0, 0, 0);
        // Rows under a heading are indented 15 pixels and the suffix row 30, with 3 pixels above
        // each.
        Insets indent = new Insets(3, 15, 0, 0);
        Insets dblIndent = new Insets(3, 30, 0, 0);
        JPanel numBinsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        numBinsPanel.setBorder(BorderFactory.createCompoundBorder(
                       BorderFactory.createTitledBorder(MinerApp.getText("CreateCategoriesDialog_setNumBins")),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = noInset;
        numBinsPanel.add(m_numBinsRadioButtons[FOR_ALL], gbc);
        // gbc is reused from row to row, so the weightx, fill and gridwidth set for the count
        // field below also apply to the rows added after it.
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.insets = indent;
        numBinsPanel.add(m_numBinsRadioButtons[NUM_BIN], gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        numBinsPanel.add(m_numBinsTextField, gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.insets = indent;
        numBinsPanel.add(m_numBinsRadioButtons[STURGES], gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.insets = indent;
        numBinsPanel.add(m_numBinsRadioButtons[FREEDMAN], gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.insets = indent;
        numBinsPanel.add(m_numBinsRadioButtons[SCOTT], gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        // Giving the last row all the extra vertical space keeps the rows above packed at the top
        // of the panel.
        gbc.weighty = 1;
        gbc.insets = noInset;
        numBinsPanel.add(m_numBinsRadioButtons[PER_COL], gbc);

        JPanel kValPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        kValPanel.setBorder(BorderFactory.createCompoundBorder(
                       BorderFactory.createTitledBorder(MinerApp.getText("CreateCategoriesDialog_kValPanel")),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.insets = noInset;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        kValPanel.add(kValueLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        gbc.weighty = 1;
        // A 5 pixel gap separates the k label from its field, and the field takes all extra width.
        gbc.insets = new Insets(0, 5, 0, 0);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        kValPanel.add(m_kValueTextField, gbc);

        JPanel binSizePanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        binSizePanel.setBorder(BorderFactory.createCompoundBorder(
                       BorderFactory.createTitledBorder(MinerApp.getText("CreateCategoriesDialog_binSize")),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.insets = noInset;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        binSizePanel.add(m_binSizeRadioButtons[0], gbc);
        gbc.gridy++;
        // weighty on the last button pushes spare height below both buttons.
        gbc.weighty = 1;
        binSizePanel.add(m_binSizeRadioButtons[1], gbc);
        JPanel outputPanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        outputPanel.setBorder(BorderFactory.createCompoundBorder(
                      BorderFactory.createTitledBorder(MinerApp.getText("CreateCategoriesDialog_output")),
                      BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = noInset;
        outputPanel.add(m_addNewColumns, gbc);
        gbc.gridy++;
        gbc.insets = dblIndent;
        outputPanel.add(binSuffixLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        // The suffix field takes all spare width and height in the output panel.
        gbc.weighty = 1;
        outputPanel.add(m_binSuffixTextField, gbc);

        //combine the lists
        JPanel leftPanel = new JPanel();
        // The left column holds the bin count group; the right column stacks sizing, k value and
        // output settings.
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
        leftPanel.add(numBinsPanel);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.add(binSizePanel);
        rightPanel.add(kValPanel);
        rightPanel.add(outputPanel);

        JPanel optionsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Both halves get weightx 0.5, so extra width is split evenly between them.
        constraints.weightx = 0.5;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;
        optionsPanel.add(leftPanel, constraints);
        constraints.gridx++;
        optionsPanel.add(rightPanel, constraints);
        return optionsPanel;
    }
    /**
     * Creates additional tabbed panels for methods of bin delinations other than options.
     * @return The additional tabbed panels for methods of bin delination other than options.
     */
    public Vector createOtherTabs() {
        // The one extra panel becomes the tab that enableUserDefinedAction toggles by index 1
        // together with the PER_COL button.
        Vector panels = new Vector();
        JPanel userDefPanel = createUserDefinedPanel();
        userDefPanel.setName(MinerApp.getText("CreateCategoriesDialog_userDefined"));
        panels.add(userDefPanel);
        return panels;
    }
    /**
     * Returns the column number from m_metaData to use for determination of if dates
     * are input.
     * @return   the column number from m_metadata to use for determination if dates are input
     */
    public int getColumnNumForDateDetermination() {
        // Walks the selected entries and stops at the first one that is not a date column,
        // returning its ordinal, so a mix of date and numeric columns is formatted as numbers. If
        // every one is a date column, the last one's ordinal is returned, and with nothing
        // selected the result is 0. For example, a date column at ordinal 3 then a numeric column
        // at ordinal 5 gives 5.
        Object[] bos = m_binOptionsList.getSelectedValues();
        int columnNum = 0;
        for (int i = 0; i < bos.length; i++) {
            String colName = ((BinOptions)bos[i]).getText();
            columnNum = m_metaData.nameToOrdinal(colName);
            if (!m_metaData.isDateTimeColumn(colName))
                break;
        }
        return columnNum;
    }
    /**
     * Disables or enables various controls when no column is selected.
     * @param   active Flag indicating if the controls are enabled
     * or disabled.
     */
    void enableUserDefControls(boolean active) {
        // Called with false when the list selection is empty, so no edit can be made with no
        // target column.
        m_userDefNumBinsTextField.setEnabled(active);
        for (int i = 0; i < m_userDefNumBinsRadioButtons.length; i++)
            m_userDefNumBinsRadioButtons[i].setEnabled(active);
        for (int i = 0; i < m_userDefBinSizeRadioButtons.length; i++)
            m_userDefBinSizeRadioButtons[i].setEnabled(active);
        m_multiSlider.setEnabled(active);
        m_sliderTextualRepresentation.setEnabled(active);
        m_setBinOptions.setEnabled(active);

    }

    /**
     * This method gets called when the slider state changes.
     * The appropriate text field is changed as well as any other work
     *
     *@param  e  the change event, may be null
     */
    public void stateChanged(ChangeEvent e) {
        // Set while the slider is reset from typed text; returning here keeps the text the user is
        // typing from being rewritten by the slider's own events.
        if (m_userTypedSetValue)
            return;
        double[] edges = m_multiSlider.getEdgeValues();

        int columnNum = getColumnNumForDateDetermination();

        if (edges != null) {
            String previousValue = m_sliderTextualRepresentation.getText();
            // Edges are formatted with the date or number format of the chosen column; the text is
            // only replaced when it differs, which stops a reformat from firing the document
            // listener with no real change.
            String newValue = convertArrayToString(m_metaData, columnNum, edges);
            boolean changed = !(previousValue.equals(newValue));

            if (changed) {
                // The flag makes the document listener skip reparsing this text, which would
                // otherwise move the slider and call back here.
                m_stateChangeSetText = true; //to avoid infinite loop
                m_sliderTextualRepresentation.setText(newValue);
                //if the radio button is not changing
                if (!m_radioButtonChange) {
                    m_userDefNumBinsRadioButtons[0].setSelected(true);
                    //change also to the num bins mode
                    enableUserDefinedTextField();
                }
                m_stateChangeSetText = false;
            }
        }

        // Refreshes the set-options button whether or not the text changed.
        enableApply(); //simply needs to get enabled
    }


    /**
     * This method gets called  when the listbox selection changes
     * for user-defined
     * The m_metaData field must be set
     *
     *@param  e
     */
    private void listBoxSelectionChanged(ListSelectionEvent e) {
        // Stores the edits shown for the previous selection, held in m_lastSelectedIndices, into
        // those entries before the controls are reloaded for the new selection; the new indices
        // are remembered at the end.
        doApply();
        double min = 0;
        double max = 0;
        double[] edges = null;
        boolean range = false;
        boolean count = false;
        boolean spec = false;
        int maxKValue = 0;
        // With an empty selection the loop below is skipped, min and max stay 0, and the slider is
        // reset to a single edge at 0.
        int[] sel = m_binOptionsList.getSelectedIndices();

        enableUserDefControls(sel.length > 0);

        boolean isDate = true;
        for (int i = 0; i < sel.length; i++) {
            BinOptions bo = (BinOptions)m_binOptionsListModel.elementAt(sel[i]);
            String name = bo.getText();
            // The slider spans the union of all selected columns' ranges, but its starting edges
            // come only from the first selected entry.
            double cmin = m_metaData.getColumnMin(name);
            double cmax = m_metaData.getColumnMax(name);
            isDate = isDate && m_metaData.isDateTimeColumn(name);
            // Each entry counts as equal count first, equal range if not, and otherwise specified
            // edges; the three flags record which modes occur among the selected columns.
            if (bo.getEqualCounts())
                count = true;
            else if (bo.getEqualRange())
                range = true;
            else
                spec = true;
            if (maxKValue < bo.getKValue())
                maxKValue = bo.getKValue();

            if (i == 0) {
                min = cmin;
                max = cmax;
                edges = bo.getEdgeList();
            } else {
                if (cmin < min)
                    min = cmin;
                if (cmax > max)
                    max = cmax;
            }
        }
        // With no stored edges the slider gets one edge at the lowest column minimum, and the
        // thumbs are spread out after the reset.
        boolean noEdges = (edges == null || edges.length == 0);
        if (noEdges)
            edges = new double[] {min};
        //find the range spanned by the edges

        double tmin = 0;
        double tmax = 0;
        // Finds the smallest and largest edge; for edges 2, 8 and 5 this gives tmin 2 and tmax 8.
        for (int i = 0; i < edges.length; i++) {
            if (i == 0)
                tmin = tmax = edges[i];
            else if (edges[i] < tmin)
                tmin = edges[i];
            else if (edges[i] > tmax)
                tmax = edges[i];
        }
        double extra = (tmax - tmin) * 0.1;
        // When every selected column is constant, min equals max, so the slider range is taken
        // from the edges widened by 10 percent each way: edges 2 and 8 give extra 0.6 and a range
        // from 1.4 to 8.6. A single edge gives extra 0, so the range stays a single point.
        if (min == max) {
            max = tmax + extra;;
            min = tmin - extra;
        }
        m_multiSlider.setDateLabels(isDate);
        m_multiSlider.resetSlider(min, max, edges);
        if (noEdges)
            m_multiSlider.spreadThumbs();
        // The dialog is registered on the slider again after the reset, as changeNumBins also does
        // after createThumbs.
        m_multiSlider.addChangeListener(this);
        // A null event just pushes the new edges into the text field.
        stateChanged(null);
        enableUserSpecifiedBinning(min != max);

        // n edges divide the range into n+1 bins, so 3 edges show 4; the flag keeps the count
        // field's listener from calling changeNumBins and rebuilding the thumbs that were just
        // placed.
        m_userTypedSetValue = true;
        int nbins = (edges == null) ? 1 : (edges.length + 1);
        m_userDefNumBinsTextField.setText(Integer.toString(nbins));


        m_userTypedSetValue = false;
        //check user def binning options for first column only

        int index = ((count && !range && !spec) ?
                     1 :
                     ((!count && range && !spec) ?
                      0 :
                      ((!count && !range && spec)?
                       2 : 0)));
        // The index is 1 when every selected entry is equal count, 0 when every one is equal
        // range, 2 when every one uses specified edges, and 0 for any mix; clicking the button
        // runs its listener, which calls enableUserDefType and enableApply.
        m_userDefBinSizeRadioButtons[index].setSelected(true);
        m_userDefBinSizeRadioButtons[index].doClick();
        enableUserDefType();
        // The rule buttons follow the first selected entry; m_radioButtonChange is held so any
        // slider events fired while they change don't force the plain count button back on.
        if (sel.length > 0) {
            BinOptions bo = (BinOptions)m_binOptionsListModel.elementAt(sel[0]);
            boolean sturges = bo.getSturges();
            boolean freedman = bo.getFreedman();
            boolean scott = bo.getScott();
            m_radioButtonChange = true;
            m_userDefNumBinsRadioButtons[0].setSelected(!sturges && !freedman && !scott);
            m_userDefNumBinsRadioButtons[1].setSelected(sturges);
            m_userDefNumBinsRadioButtons[2].setSelected(freedman);
            m_userDefNumBinsRadioButtons[3].setSelected(scott);
            m_radioButtonChange = false;
            // Recomputes the count and edges for a selected rule, or clears them for Freedman.
            enableUserDefinedTextField();
        }
        m_lastSelectedIndices = sel;
    }
    /**
     * Applies the modified data to the current bin delineations.
     */
    private void doApply() {
        // Nothing is stored before a first selection or when the list is empty.
        if (m_lastSelectedIndices == null || m_binOptionsListModel.isEmpty()) return;
        // The slider edges are read once and setEdgeList copies them into each entry, so the
        // entries don't share one array.
        double[] edges = m_multiSlider.getEdgeValues();
        int[] sel = m_lastSelectedIndices;
        for (int i = 0; i < sel.length; i++) {
            BinOptions bo = (BinOptions)m_binOptionsListModel.elementAt(sel[i]);

            if (edges != null)
                bo.setEdgeList(edges);
            bo.setEqualRange(m_userDefBinSizeRadioButtons[0].isSelected());
            bo.setEqualCounts(m_userDefBinSizeRadioButtons[1].isSelected());
            // An empty count field leaves the stored count unchanged; the field's document filter
            // limits what text can reach parseInt.
            String str = m_userDefNumBinsTextField.getText();
            if (str.length() > 0)
                bo.setBinCount(Integer.parseInt(str));
            // The k value comes from the global k field on the options tab, not from a per-column
            // control.
            str = m_kValueTextField.getText();
            if (str.length() > 0)
                bo.setKValue(Integer.parseInt(str));

            // Button 0 is the plain count mode, so none of the three rule flags is set when it is
            // selected.
            bo.setSturges(m_userDefNumBinsRadioButtons[1].isSelected());
            bo.setFreedman(m_userDefNumBinsRadioButtons[2].isSelected());
            bo.setScott(m_userDefNumBinsRadioButtons[3].isSelected());

        }
        enableApply(); //simply needs to get enabled

    }


    /**
     * moves the slider marks to locations given by the text field
     *
     */
    public void adjustSliderFromText() {
        // The text is parsed with the date or number format of the column
        // getColumnNumForDateDetermination picks, matching how stateChanged formatted it.
        int columnNum = getColumnNumForDateDetermination();
        double[] edges = convertStringToArray(m_metaData, columnNum, m_sliderTextualRepresentation.getText());


        // Shows one bin more than the number of edges; the flag keeps the count field's listener
        // from rebuilding the thumbs.
        if (edges.length > 0) {
            m_userTypedSetValue = true;
            m_userDefNumBinsTextField.setText(Integer.toString(edges.length + 1));
            m_userTypedSetValue = false;
        }

        //fill NaNs

        double max = Double.NaN;
        double min = Double.NaN;

        // Walks from the last edge down: max becomes the last value that is a number, each NaN is
        // replaced by the nearest number to its right, and min ends as the first number. For edges
        // 1, NaN, 4 this yields 1, 4, 4 with min 1 and max 4.
        for (int i = edges.length - 1; i >= 0; i--) {
            if (Double.isNaN(max))
                max = edges[i];
            if (!Double.isNaN(edges[i]))
                min = edges[i];
            else
                edges[i] = min;

        }


        // A NaN min means the text held no numbers, so the slider is left as it was.
        if (!Double.isNaN(min)) {
            // BinOptions extends ColumnInformationObject, so the first selected entry can be read
            // through this type.
            ColumnInformationObject obj = (ColumnInformationObject)m_binOptionsList.getSelectedValue();
            if (obj != null) {
                String name = obj.getText();
                double metaDataMax = m_metaData.getColumnMax(name);
                double metaDataMin = m_metaData.getColumnMin(name);
                double extra = (max - min) * .1;
                // The slider keeps the column's own range unless the column is constant or an edge
                // falls outside it; then that end is taken from the edges plus 10 percent of their
                // spread. For a column from 0 to 100 with edges -20 and 50, extra is 7, so the
                // range becomes -27 to 100.
                min = (metaDataMax == metaDataMin || min < metaDataMin) ? (min -extra) : metaDataMin;
                max = (metaDataMax == metaDataMin || max > metaDataMax) ? (max +extra) : metaDataMax;

                // stateChanged returns early while this flag is set, so the reset does not write
                // back into the text field whose change is being handled.
                m_userTypedSetValue = true;
                m_multiSlider.resetSlider(min, max, edges);
                m_multiSlider.addChangeListener(this);
                m_userTypedSetValue = false;
                enableApply(); //simply needs to get enabled
            }
        }


    }
    //begin user defined stuff
    /**
     * Enables the apply action if a change affects the current bin delineation.
     */
    private void enableApply() {
        // Compares the shown settings with each selected entry and enables the set-options button
        // only when something differs; with no selection nothing is compared and the button stays
        // disabled.
        double[] edges = m_multiSlider.getEdgeValues();
        boolean same = true;
        boolean equalCounts = m_userDefBinSizeRadioButtons[1].isSelected();

        int[] sel = m_binOptionsList.getSelectedIndices();
        for (int i = 0; same && i < sel.length; i++) {
            BinOptions bo = (BinOptions)m_binOptionsListModel.elementAt(sel[i]);

            same = (bo.equalCounts == equalCounts);
            if (!same) break;
            same = (bo.edgeList.length == edges.length);
            if (!same) break;
            // The k value is compared only when the global k field is not empty.
            String num = m_kValueTextField.getText();
            if (num.length() > 0) {
                same = (bo.kValue == Integer.parseInt(num));
            }
            if (!same) break;
            for (int j = 0; j < edges.length; j++) {
                // Edges are compared through formatDouble, so differences too small to show in the
                // formatted value count as equal.
                String boStr = MinerApp.formatDouble(bo.edgeList[j]);
                String txtStr = MinerApp.formatDouble(edges[j]);

                same = boStr.equals(txtStr);
                if (!same) break;
            }
        }
        m_setBinOptions.setEnabled(!same);
    }
    /**
     * Enables the type of bin delineation (by range, by equal counts, or specified)
     */
    private void enableUserDefType() {
        // The slider and its text field are usable only in specified-edges mode, button 2.
        boolean sel = m_userDefBinSizeRadioButtons[2].isSelected();
        m_multiSlider.setEnabled(sel);
        m_sliderTextualRepresentation.setEnabled(sel);
        m_sliderTextualRepresentation.setEditable(sel);
    }
    /**
     * Enables or disables the user-defined field that is active.
     */
    private void enableUserDefinedTextField() {
        enableUserDefType();
        // Button 1 is Sturges, 2 Freedman and 3 Scott; button 0, the plain count mode, changes
        // nothing here.
        boolean sturges = m_userDefNumBinsRadioButtons[1].isSelected();
        boolean freedman = m_userDefNumBinsRadioButtons[2].isSelected();
        boolean scott = m_userDefNumBinsRadioButtons[3].isSelected();
        // Held for the whole method so slider events fired by the updates below don't switch the
        // rule buttons back to the plain count mode.
        m_radioButtonChange = true;
        if (sturges || scott) {
            // Sturges is computed from the metadata alone; Scott uses the first selected column,
            // and falls back to 1 bin when nothing is selected.
            int numBins = CreateBinsEngineNode.sturges(m_metaData);
            if (scott) {
                ColumnInformationObject obj = (ColumnInformationObject)m_binOptionsList.getSelectedValue();
                if (obj != null)
                    numBins = CreateBinsEngineNode.scott(m_metaData, obj.getText());
                else
                    numBins = 1;
            }
            if(numBins > 0) {
                // Setting the count fires its document listener, which calls changeNumBins to
                // rebuild the thumbs and stateChanged to refresh the edge text;
                // adjustSliderFromText then places the slider from that text.
                m_userDefNumBinsTextField.setText(Integer.toString(numBins));
                adjustSliderFromText();
            }
        } else if(freedman) {
            // For Freedman the count and edges are cleared and the slider is left with no thumbs.
            // The cleared count text reaches changeNumBins as an empty string, which does nothing,
            // and m_stateChangeSetText keeps the cleared edge text from being reparsed.
            m_userDefNumBinsTextField.setText("");
            m_stateChangeSetText = true;
            m_sliderTextualRepresentation.setText("");
            m_stateChangeSetText = false;
            m_multiSlider.createThumbs(0);
            enableApply();
        }
        m_radioButtonChange = false;
    }
    /**
     * Creates a JPanel holding the controls for user-defined bin delineations.
     * @return  the panel of user-defined bin delineation controls.
     */
    private JPanel createUserDefinedPanel() {
        // Until a column is selected the slider spans 0 to 0 with one edge at 0.
        m_multiSlider = new MultiSlider(SwingConstants.HORIZONTAL, 0.0, 0.0, new double[] {0});
        m_multiSlider.setPaintLabels(true);
        m_multiSlider.setPaintTicks(true);
        m_multiSlider.setPaintTrack(true);
        m_sliderTextualRepresentation = new JTextField();
        // The text field is given the slider's preferred width so the two line up.
        Dimension dim = new Dimension(m_multiSlider.getPreferredSize().width,
                                      m_sliderTextualRepresentation.getPreferredSize().height);
        m_sliderTextualRepresentation.setPreferredSize(dim);
        m_sliderTextualRepresentation.getDocument().addDocumentListener(new DocumentListener() {

                // Text the user edits, as opposed to text set by stateChanged, is parsed into the
                // slider and switches to the plain count mode; the same handling runs for inserts,
                // removals and attribute changes.
                public void insertUpdate(DocumentEvent e) {
                    if (!m_stateChangeSetText) {
                        adjustSliderFromText();
                        m_userDefNumBinsRadioButtons[0].setSelected(true);
                        enableUserDefinedTextField();
                    }
                }
                public void removeUpdate(DocumentEvent e) {
                    if (!m_stateChangeSetText) {
                        adjustSliderFromText();
                        m_userDefNumBinsRadioButtons[0].setSelected(true);
                        enableUserDefinedTextField();
                    }
                }

                public void changedUpdate(DocumentEvent e) {
                    if (!m_stateChangeSetText) {
                        adjustSliderFromText();
                        m_userDefNumBinsRadioButtons[0].setSelected(true);
                        enableUserDefinedTextField();
                    }
                }
            });
        m_multiSlider.addChangeListener(this);
        m_binOptionsListModel = new DNDListModel();
        m_binOptionsList = new JList(m_binOptionsListModel);
        // Every selection change goes through listBoxSelectionChanged, which stores the edits for
        // the old selection before loading the new one.
        m_binOptionsList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    listBoxSelectionChanged(e);
                }
            });
        ColumnInformationRenderer renderer = new ColumnInformationRenderer();
        m_binOptionsList.setCellRenderer(renderer);
        // Several columns can be selected at once, and doApply then writes one set of edits into
        // all of them.
        m_binOptionsList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        m_userDefNumBinsTextField = new JTextField(10);
        // Text typed by the user rebuilds the slider thumbs at once; code that sets the count
        // wraps it in m_userTypedSetValue to stop that.
        m_userDefNumBinsTextField.setDocument(new PositiveIntegerDocument());
        m_userDefNumBinsTextField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    if (!m_userTypedSetValue)
                        changeNumBins();
                }
                public void removeUpdate(DocumentEvent e) {
                    if (!m_userTypedSetValue)
                        changeNumBins();
                }

                public void changedUpdate(DocumentEvent e) {
                    if (!m_userTypedSetValue)
                        changeNumBins();
                }
        });
        // Index order 0 count, 1 Sturges, 2 Freedman, 3 Scott is relied on by doApply,
        // listBoxSelectionChanged and enableUserDefinedTextField.
        m_userDefNumBinsRadioButtons = new JRadioButton[4];
        m_userDefNumBinsRadioButtons[0] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_numBins"));
        m_userDefNumBinsRadioButtons[0].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedTextField();
                }
        });
        m_userDefNumBinsRadioButtons[1] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_sturges"));
        m_userDefNumBinsRadioButtons[1].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedTextField();
                }
        });
        m_userDefNumBinsRadioButtons[2] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_freedmanDiaconis"));
        m_userDefNumBinsRadioButtons[2].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedTextField();
                }
        });
        m_userDefNumBinsRadioButtons[3] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_scott"));
        m_userDefNumBinsRadioButtons[3].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefinedTextField();
                }
        });
        m_userDefNumBinsRadioButtons[0].setMnemonic(MinerApp.getText("CreateCategoriesDialog_numBinsHotkey").charAt(0));
        m_userDefNumBinsRadioButtons[1].setMnemonic(MinerApp.getText("CreateCategoriesDialog_sturgesHotkey").charAt(0));
        m_userDefNumBinsRadioButtons[2].setMnemonic(MinerApp.getText("CreateCategoriesDialog_freedmanDiaconisHotkey").charAt(0));
        m_userDefNumBinsRadioButtons[3].setMnemonic(MinerApp.getText("CreateCategoriesDialog_scottHotkey").charAt(0));
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_userDefNumBinsRadioButtons[0]);
        bg.add(m_userDefNumBinsRadioButtons[1]);
        bg.add(m_userDefNumBinsRadioButtons[2]);
        bg.add(m_userDefNumBinsRadioButtons[3]);

        // Index order 0 by range, 1 equal count, 2 specified edges matches the index chosen in
        // listBoxSelectionChanged and what doApply stores.
        m_userDefBinSizeRadioButtons = new JRadioButton[3];
        m_userDefBinSizeRadioButtons[0] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_byRange"));
        m_userDefBinSizeRadioButtons[0].setMnemonic(MinerApp.getText("CreateCategoriesDialog_byRangeHotkey").charAt(0));
        m_userDefBinSizeRadioButtons[0].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefType();
                    enableApply();
                }
        });
        m_userDefBinSizeRadioButtons[1] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_byEqualCount"));
        m_userDefBinSizeRadioButtons[1].setMnemonic(MinerApp.getText("CreateCategoriesDialog_byEqualCountHotkey").charAt(0));
        m_userDefBinSizeRadioButtons[1].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefType();
                    enableApply();
                }
        });
        m_userDefBinSizeRadioButtons[2] = new JRadioButton(MinerApp.getText("CreateCategoriesDialog_specified"));
        m_userDefBinSizeRadioButtons[2].setMnemonic(MinerApp.getText("CreateCategoriesDialog_specifiedHotkey").charAt(0));
        m_userDefBinSizeRadioButtons[2].addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    enableUserDefType();
                    enableApply();
                }
            });
        m_setNumBins = new JButton(new AppAction(MinerApp.getText("CreateCategoriesDialog_change")) {
                public void actionPerformed(ActionEvent e) {
                    changeNumBins();
                }
        });
        m_setNumBins.setMnemonic(MinerApp.getText("CreateCategoriesDialog_changeHotkey").charAt(0));
        bg = new ButtonGroup();
        bg.add(m_userDefBinSizeRadioButtons[0]);
        bg.add(m_userDefBinSizeRadioButtons[1]);
        bg.add(m_userDefBinSizeRadioButtons[2]);
        // Writes the shown settings into the entries of the current selection, which
        // listBoxSelectionChanged has stored as m_lastSelectedIndices.
        m_setBinOptions = new JButton(new AppAction(MinerApp.getText("CreateCategoriesDialog_setOptions")) {
                public void actionPerformed(ActionEvent e) {
                    doApply();
                }
        });
        m_setBinOptions.setMnemonic(MinerApp.getText("CreateCategoriesDialog_setOptionsHotkey").charAt(0));

        JPanel columnListPanel = new JPanel(new BorderLayout());
        // The column list scrolls inside its own panel at the left of the tab.
        SortingScrollPane sp = new SortingScrollPane(m_binOptionsList);
        columnListPanel.add(sp, BorderLayout.CENTER);
        //layout
        Insets sep = new Insets(10, 0, 10, 0);
        Insets minorSep = new Insets(3, 0, 0, 0);
        Insets indent = new Insets(3, 15, 0, 0);
        Insets dblIndent = new Insets(3, 30, 0, 0);
        JPanel numBinsPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = minorSep;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        numBinsPanel.add(m_userDefNumBinsRadioButtons[0], gbc);
        gbc.gridx++;
        gbc.weightx = 1;
        numBinsPanel.add(m_userDefNumBinsTextField, gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weightx = 0;
        numBinsPanel.add(m_userDefNumBinsRadioButtons[1], gbc);
        gbc.gridy++;
        numBinsPanel.add(m_userDefNumBinsRadioButtons[2], gbc);
        gbc.gridy++;
        // The last rule button takes the spare height so the rows above stay packed at the top.
        gbc.weighty = 1;
        numBinsPanel.add(m_userDefNumBinsRadioButtons[3], gbc);

        JPanel edgePanel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weighty = 0;
        gbc.weightx = 1;
        gbc.insets = sep;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // A full-width separator divides the count settings from the sizing and edge controls.
        edgePanel.add(new JSeparator(SwingConstants.HORIZONTAL), gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = indent;
        gbc.weightx = 1;
        edgePanel.add(m_userDefBinSizeRadioButtons[0], gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = indent;
        gbc.weightx = 1;
        edgePanel.add(m_userDefBinSizeRadioButtons[1], gbc);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.insets = indent;
        gbc.fill = GridBagConstraints.NONE;
        edgePanel.add(m_userDefBinSizeRadioButtons[2], gbc);

        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.insets = dblIndent;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // The slider and its text field span the full width, indented 30 pixels under the
        // specified-edges button.
        edgePanel.add(m_multiSlider, gbc);

        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.insets = dblIndent;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        JPanel sliderTextPanel = new JPanel();
        sliderTextPanel.setLayout(new BoxLayout(sliderTextPanel, BoxLayout.X_AXIS));
        sliderTextPanel.add(m_sliderTextualRepresentation);


        edgePanel.add(sliderTextPanel, gbc);

        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.setBorder(BorderFactory.createCompoundBorder(
                       BorderFactory.createTitledBorder(""),
                       BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = minorSep;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0.5;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        // The column list and the count settings share the top row evenly; the edge panel fills
        // the full-width row below.
        optionsPanel.add(columnListPanel, gbc);
        gbc.gridx++;
        optionsPanel.add(numBinsPanel, gbc);
        gbc.gridy++;

        gbc.gridx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        optionsPanel.add(edgePanel, gbc);
        return optionsPanel;

    }

    /**
     * Limits inserted text to positive integers.
     */
    private class PositiveIntegerDocument extends PlainDocument {
        /**
         * Checks to see if the inserted text is only positive integers.
         * @param   offset  Offset into the document to insert the text.
         * @param   s   String to insert.
         * @param   attributeSet    Attribute to apply to the inserted text.
         */
        public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException {
            // Builds the text as it would read after the insert and drops the insert if that does
            // not parse as an int; text starting with XTNetwork.PARAMETER_DELIMITER is let through
            // without the check.
            try {
                String pre = getText(0, offset);
                String post = getText(offset, getLength() - offset);
                String full = pre + s + post;
                if (!full.startsWith(XTNetwork.PARAMETER_DELIMITER))
                    Integer.parseInt(full);
            } catch (NumberFormatException e) {
                return;
            }
            super.insertString(offset, s, attributeSet);
        }
    }
    /**
     * Changes the number of bins at the user request.
     */
    private void changeNumBins() {
        // n bins need n-1 inner edges, so 4 bins create 3 thumbs. A single bin is a special case
        // with one thumb put at the slider maximum. Empty, zero, negative or unparsable text
        // changes nothing.
        String str = m_userDefNumBinsTextField.getText();
        if (str.length() > 0) {
            try {
                int n = Integer.parseInt(str);
                if (n > 0) {
                    if (n == 1) {
                        m_multiSlider.createThumbs(1);
                        m_multiSlider.setDoubleValueAt(m_multiSlider.getDoubleMaximum(), 0);
                        m_multiSlider.updateUI();
                    } else
                        m_multiSlider.createThumbs(n -1);
                    //attach the change listener again
                    m_multiSlider.addChangeListener(this);
                    // Pushes the new thumb positions into the edge text field.
                    stateChanged(null);
                }
            } catch (NumberFormatException e) {
            }
        }
    }
    /**
     * Enables the user specified binning panel.
     * @param   enable  True to enable the user specified binning panel...False otherwise.
     */
    private void enableUserSpecifiedBinning(boolean enable) {

    }

    /**
     * BinOption holds information about a column and all of the options
     * that can be specified
     *
     */
    public static class BinOptions extends ColumnInformationObject {
        /**
         * the list of edges that represent the way this column is to be binned
         */
        private double[] edgeList;
        /**
         * do we use sturges rule to determine number of bins
         */
        private boolean sturges;
        /**
         * do we use freeddman diaconis rule to determine number of bins
         */
        private boolean freedman;
        /**
         * do we use scott rule to determine number of bins
         */
        private boolean scott;
        /**
         * does this particular column use equal counts for binning
         */
        private boolean equalCounts;
        /**
         * does this particular column use equal range for binning
         */
        private boolean equalRange;
        /**
         * the number of bins to create
         */
        private int binCount;
        /**
         * K value for equal counts
         */
        private int kValue;
        /**
         * Constructor.
         * @param   ciObj
         */
        public BinOptions(ColumnInformationObject ciObj) {
            //column information object
            super(ciObj.getText(), ciObj.getType(), ciObj.getRole(), ciObj.isInteraction(), ciObj.getIndex().intValue());
            //edge list
            setEdgeList(new double[0]);
        }
        /**
         * Constructor for explicitly setting the edge list.
         * @param   ciObj   Information pertaining to a column.
         * @param   edges   Delineations of bins.
         */
        public BinOptions(ColumnInformationObject ciObj, double[] edges) {
            //column info object
            super(ciObj.getText(), ciObj.getType(), ciObj.getRole(), ciObj.isInteraction(), ciObj.getIndex().intValue());
            //edge list
            setEdgeList(edges);
        }
        /**
         * Retrieve the column name.
         * @return the column name.
         */
        public String getText() {
            return super.getText();
        }
        /**
         * Retrieves the K value.
         * @return  The K value.
         */
        public int getKValue() {
            // doApply fills this from the global k field, and enableApply compares it with that
            // field.
            return kValue;
        }
        /**
         * Sets the K value.
         * @param   kv  The K value.
         */
        public void setKValue(int kv) {
            kValue = kv;
        }
        /**
         * Retrieves the number of bins.
         * @return  The Number of bins.
         */
        public int getBinCount() {
            // listBoxSelectionChanged doesn't show this stored value; it shows the first entry's
            // edge count plus one.
            return binCount;
        }
        /**
         * Sets the number of bins.
         * @param   bc  Number of bins.
         */
        public void setBinCount(int bc) {
            binCount = bc;
        }
        /**
         * Retrieves the status of the bin type.
         * @return  True if equal binning by counts...False if equal binning by range.
         */
        public boolean getEqualCounts() {
            // equalCounts and equalRange are separate flags; the dialog sets both from one radio
            // group, so at most one is true, and both false means specified edges.
            return equalCounts;
        }
        /**
         * Set the method of bin delineation.
         * @param   ec  True if binning by counts...False if binning by range.
         */
        public void setEqualCounts(boolean ec) {
            equalCounts = ec;
        }
        /**
         * Retrieves the status of the range binning type.
         * @return  True if equal binning by range...False otherwise.
         */
        public boolean getEqualRange() {
            return equalRange;
        }
        /**
         * Set the method of bin delineation.
         * @param   er  True if binning by range...False otherwise.
         */
        public void setEqualRange(boolean er) {
            equalRange = er;
        }
        /**
         * Retrieves the edge list.
         * @return  The edge list.
         */
        public double[] getEdgeList() {
            // The array the entry owns is returned, not a copy.
            return edgeList;
        }
        /**
         * Set the edge list.
         * @param   edges   Array of values determining the edges of bins.
         */
        public void setEdgeList(double[] edges) {
            // Copies the values into an array the entry owns, reusing the present one when the
            // lengths match, so later changes to the caller's array don't reach the entry; edges
            // must not be null.
            if (edgeList == null || edgeList.length != edges.length)
                edgeList = new double[edges.length];
            for (int i = 0; i < edges.length; i++)
                edgeList[i] = edges[i];
        }
        /**
         * Get the sturges rule setting.
         * @return  True if sturges criteria is called for...False otherwise.
         */
        public boolean getSturges() {
            return sturges;
        }
        /**
         * Gets the freedman rule setting.
         * @return  True if freedman rule is called for...False otherwise.
         */
        public boolean getFreedman() {
            return freedman;
        }
        /**
         * Gets the scott rule setting.
         * @return  True if scott rule is called for...False otherwise.
         */
        public boolean getScott() {
            return scott;
        }
        /**
         * Sets the sturge rule setting.
         * @param   b   True if sturge rule is called for...False otherwise.
         */
        public void setSturges(boolean b) {
            sturges = b;
        }
        /**
         * Sets the freedman rule setting.
         * @param   b   True if freedman rule is called for...False otherwise.
         */
        public void setFreedman(boolean b) {
            freedman = b;
        }
        /**
         * Sets the scott rule setting.
         * @param   b   True if scott rule is called for...False otherwise.
         */
        public void setScott(boolean b) {
            scott = b;
        }
    }
    /**
     * Formats val as a date if the column is a date/time column, otherwise as a
     * number, for use as a label for the slider.
     * @param  val the value to be converted to a string
     * @return a suitable slider label for val as a string
     */
    public String getRoundedString(XTMetaData md, int column, double val) {
        // Date and time columns are shown as Julian-date strings through the worksheet date
        // formatter; other columns go through its number format.
        if (md.isDateTimeColumn(column))
            return MinerApp.getWorksheetPropertiesManager().getDateFormatter().convertJulianDateToString(val);
        else
            return MinerApp.getWorksheetPropertiesManager().formatDouble(val);
    }

    /**
     * Parses the string and returns the value as the equivalent double
     * for the locale.
     * @param  str the string to be parsed
     * @return the value of the string as a double according to the locale
     */
    public double parseRoundedString(XTMetaData md, int column, String str) {
        if (md.isDateTimeColumn(column)) {
            // The parsed value is divided by 1000*60*60*24, which is 86,400,000, the number of
            // milliseconds in a day.
            double val = MinerApp.getWorksheetPropertiesManager().getDateParser().convertStringToTimeDate(str);
            return val / (1000d * 60 * 60 * 24);
        } else
            return MinerApp.getWorksheetPropertiesManager().parseDouble(str);
    }

    public String convertArrayToString(double[] edges) {
        // The property-storage form: plain Double.toString values joined by "; ", so 1.5 and 3.0
        // become "1.5; 3.0", the same for any locale.
        return convertArrayToString(null, 0, edges, false);
    }

    public String convertArrayToString(XTMetaData md, int columnNum, double[] edges) {
        // The display form, formatted as dates or locale numbers for the chosen column.
        return convertArrayToString(md, columnNum, edges, true);
    }

    private String convertArrayToString(XTMetaData md, int columnNum, double[] edges, boolean convert) {
        StringBuffer buff = new StringBuffer("");

        for (int i = 0; i < edges.length; i++) {
            // Each value after the first is preceded by "; ", the separator the parser splits on.
            if (i > 0)
                buff.append("; ");
            if (convert)
                buff.append(getRoundedString(md, columnNum, edges[i]));
            else
                buff.append(Double.toString(edges[i]));
        }

        return buff.toString();
    }
    public double[] convertStringToArray(String stringList) {
        // Reads the storage form written by the one-argument convertArrayToString.
        return convertStringToArray(null, 0, stringList, false);
    }
    public double[] convertStringToArray(XTMetaData md, int columnNum, String stringList) {
        // Reads the display form typed into the slider text field.
        return convertStringToArray(md, columnNum, stringList, true);
    }
    private double[] convertStringToArray(XTMetaData md, int columnNum, String stringList, boolean convert) {
        // For display text, the locale's grouping character is stripped before the text is split on ';'. With ',' as
        // the separator, "1,000; 2,500" becomes "1000; 2500", giving 1000 and 2500. The list
        // delimiter therefore must never be the grouping character.
        String grouping = String.valueOf(MinerApp.getWorksheetPropertiesManager().getThousandsSeparator());
        String str = convert ? stringList.replace(grouping, "") : stringList;
        str = str.trim();

        Vector numbers = new Vector();
        // Splits on ';' and trims each piece; the part after the last ';' is handled by the block
        // after the loop.
        int comma = str.indexOf(';');
        int len = str.length();
        int beg = 0;
        while (comma > 0) {
            String n = str.substring(beg, comma).trim();
            // A lower-case exponent becomes 'E', so "1e3" reaches the parser as "1E3".
            n = n.replace('e', 'E');
            // Empty pieces and a lone "-", as left while typing a negative number, are skipped, so
            // "1;; -; 2" gives 1 and 2.
            if (n.length() > 0 && !n.equals("-"))
                numbers.add(n);
            beg = comma + 1;
            comma = str.indexOf(';', beg);
        }
        if (beg < len) {
            String n = str.substring(beg, len).trim();
            n = n.replace('e', 'E');
            if (n.length() > 0 && !n.equals("-"))
                numbers.add(n);
        }
        double[] tedges = new double[numbers.size()];
        int badNumbers = 0;
        // Each good value is written at i minus the number of bad ones so far, shifting good
        // values left over failed slots. For "1; x; 3": slot 0 gets 1, x fails, then 3 goes to
        // slot 1. An infinite or NaN result is written, then counted bad so the next value
        // overwrites it.
        for (int i = 0; i < tedges.length; i++) {
            try {
                if (convert)
                    tedges[i - badNumbers] = parseRoundedString(md, columnNum, (String)numbers.get(i));
                else
                    tedges[i - badNumbers] = Double.parseDouble((String)numbers.get(i));
                if (Double.isInfinite(tedges[i - badNumbers]) || Double.isNaN(tedges[i - badNumbers]))
                    badNumbers++;
            } catch (NumberFormatException e) {
                badNumbers++;
            }
        }


        // Only the first length minus bad slots hold good values, so the result is cut to that
        // length.
        double[] edges = new double[tedges.length - badNumbers];
        for (int i = 0; i < edges.length; i++)
            edges[i] = tedges[i];

        // Sorted ascending, so "3; 1" gives 1 then 3 whatever order the user typed.
        Arrays.sort(edges); //needed to construct the buckets for binning

        return edges;
    }

    /**
     * Indices into m_numBinsRadioButtons: 0 for all columns, 1 to 4 the count or rule choice, 5
     * per column.
     */
    private static int FOR_ALL = 0;
    private static int NUM_BIN = 1;
    private static int STURGES = 2;
    private static int FREEDMAN = 3;
    private static int SCOTT = 4;
    private static int PER_COL = 5;
    //general options
    private SelectColumnsPanel m_selectColumnsPanel;
    private JRadioButton[] m_numBinsRadioButtons;
    private JTextField m_numBinsTextField;
    private JTextField m_binSuffixTextField;
    private JCheckBox m_addNewColumns;
    private JRadioButton[] m_binSizeRadioButtons;
    private JTextField m_kValueTextField;

    /**
     * Column name to BinOptions for every input and output column; the user-defined list model
     * holds these same objects.
     */
    private HashMap m_binOptionsHashTable;
    /**
     * Indices of the selection the user-defined controls currently show; doApply writes into these
     * entries, and null means nothing has been loaded yet.
     */
    private int[] m_lastSelectedIndices;
    /**
     * True while stateChanged or enableUserDefinedTextField set the edge text, so the text field's
     * listener skips reparsing it.
     */
    private boolean m_stateChangeSetText = false;
    /**
     * True while rule buttons are being set, so stateChanged doesn't switch back to the plain
     * count mode.
     */
    private boolean m_radioButtonChange = false;
    /**
     * True while the bin count is set by code or the slider is reset from typed text; it silences
     * the count field's listener and makes stateChanged return early.
     */
    private boolean m_userTypedSetValue = false;
    //list box user defined
    private XTMetaData m_metaData;
    private MultiSlider m_multiSlider;
    private JTextField m_sliderTextualRepresentation;
    private JButton m_updateSliderFromTextField;
    private JButton m_setBinOptions;
    private JButton m_setNumBins;
    private JRadioButton[] m_userDefNumBinsRadioButtons;
    private JTextField m_userDefNumBinsTextField;
    private JList m_binOptionsList;
    private DNDListModel m_binOptionsListModel;
    private JRadioButton[] m_userDefBinSizeRadioButtons;
    //end list box
    private static CreateCategoriesDialog m_instance = null;

}
/* vim:set et sw=4 ts=4: */
