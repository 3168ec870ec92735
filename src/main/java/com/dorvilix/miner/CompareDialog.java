/*
 * Singleton Swing dialog that edits a compare node's settings by mapping XTProps attributes, keyed
 * by CompareEngineNode tags, onto radio buttons, check boxes and a tolerance field. The control
 * arrays are assigned only in createOptionsPanel and createOutputPanel (the latter reached through
 * createOtherTabs), so both must run before restoreProperties or saveProperties, which dereference
 * them. restoreProperties copies the stored values into the controls and saveProperties writes
 * them back after the superclass has handled its own part. The three output radio buttons share a
 * handler, enableOutputButtons, which enables only the check boxes that belong to the selected
 * summary mode.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

public class CompareDialog extends NodeDialog {

    /**
     * Index 0 is union and index 1 is intersection; the pair is persisted as a single UNION
     * boolean that is true when index 0 is selected.
     */
    JRadioButton[] m_inputRadioButtons;
    /**
     * Index 0 is logical, 1 absolute difference and 2 relative difference; only the LOGICAL and
     * ABSOLUTE booleans are stored, so relative is represented by both being false.
     */
    JRadioButton[] m_numericRadioButtons;
    JTextField m_toleranceTextField;
    /**
     * Six boxes: 0 filters passing rows, 1 to 3 are sub-options of summary radio 0, 4 is the
     * sub-option of summary radio 2, and 5 controls the message pane.
     */
    JCheckBox[] m_outputCheckBoxes;
    /**
     * Index 0 is summary by input, 1 summary row and 2 summary column; all three share one
     * ButtonGroup.
     */
    JRadioButton[] m_outputRadioButtons;

    /**
     * Returns the instance creating it as required.
     */
    public static CompareDialog getInstance() {
        // The first call builds the dialog and later calls return the same object, so the controls
        // and their state are reused across uses.
        if (instance == null)
            instance = new CompareDialog();
        return instance;
    }

    /**
     * Constructor.
     */
    private CompareDialog() {
        // set the minimum and initial size of the dialog
        Dimension dim = new Dimension(400,400);
        // 400 by 400 is both the smallest size allowed and the starting size.
        setMinimumSize(dim);
        setSize(dim);
    }

   /**
    * Restores the properties of node into the dialog.
    */
    public void restoreProperties() {
        // The superclass restores its own properties first, then this dialog's attributes are read
        // with defaults for any that are missing.
        super.restoreProperties();
        XTProps props = getNodeModel().getXTProps();

        // inputs
        boolean union = props.getBoolean(CompareEngineNode.UNION_ATTRIBUTE_TAG, true);
        // The default of true selects union; a stored false selects intersection at index 1.
        m_inputRadioButtons[union ? 0 : 1].setSelected(true);

        // numeric
        boolean logical = props.getBoolean(CompareEngineNode.LOGICAL_ATTRIBUTE_TAG, true);
        boolean absolute = props.getBoolean(CompareEngineNode.ABSOLUTE_ATTRIBUTE_TAG, false);
        // Absolute takes priority. For example, absolute=true selects index 1 whatever logical
        // holds; absolute=false with logical=true selects 0; both false selects relative at 2. The
        // defaults (true, false) select logical.
        m_numericRadioButtons[absolute ? 1 : (logical ? 0 : 2)].setSelected(true);

        // tolerance
        m_toleranceTextField.setText(props.getValue(CompareEngineNode.TOLERANCE_ATTRIBUTE_TAG, "0.0"));

        // output
        m_outputCheckBoxes[0].setSelected(props.getBoolean(
            CompareEngineNode.FILTER_PASSING_ROWS_ATTRIBUTE_TAG, true));
        // The output radio buttons are in one group, so each setSelected(true) deselects the
        // others and setSelected(false) on an unselected button changes nothing; the last of the
        // three read as true stays selected. With the defaults (true, true, false), summary row
        // ends up selected.
        m_outputRadioButtons[0].setSelected(props.getBoolean(
            CompareEngineNode.SUMMARY_INPUTS_ATTRIBUTE_TAG, true));
        m_outputCheckBoxes[1].setSelected(props.getBoolean(
            CompareEngineNode.SUMMARY_INPUT_AND_ROW_ATTRIBUTE_TAG,true));
        m_outputCheckBoxes[2].setSelected(props.getBoolean(
            CompareEngineNode.SUMMARY_INPUT_AND_COLUMN_ATTRIBUTE_TAG, true));
        m_outputCheckBoxes[3].setSelected(props.getBoolean(
            CompareEngineNode.SUMMARY_INPUT_AND_ROW_NUM_ATTRIBUTE_TAG, true));
        m_outputRadioButtons[1].setSelected(props.getBoolean(
            CompareEngineNode.SUMMARY_ROW_ATTRIBUTE_TAG, true));
        m_outputRadioButtons[2].setSelected(props.getBoolean(
            CompareEngineNode.SUMMARY_COLUMN_ATTRIBUTE_TAG, false));
        m_outputCheckBoxes[4].setSelected(props.getBoolean(
            CompareEngineNode.ROW_NUM_COLUMN_ATTRIBUTE_TAG, true));
        m_outputCheckBoxes[5].setSelected(props.getBoolean(
            CompareEngineNode.MESSAGE_PANE_ATTRIBUTE_TAG, true));

        // Calling setSelected fires no action event, so the radio handlers do not run here; the
        // enabled state of the dependent check boxes must therefore be recomputed explicitly.
        enableOutputButtons();
    }

   /**
    * Saves the properties in the dialog.
    */
    public void saveProperties() throws DialogException {
        // The superclass saves first; any DialogException it throws stops this method before this
        // dialog's attributes are written.
        super.saveProperties();
        XTProps props = getNodeModel().getXTProps();

        // inputs
        props.set(CompareEngineNode.UNION_ATTRIBUTE_TAG, m_inputRadioButtons[0].isSelected());

        // numeric
        props.set(CompareEngineNode.LOGICAL_ATTRIBUTE_TAG, m_numericRadioButtons[0].isSelected());
        // Index 2 (relative) is not saved directly; it is inferred later from LOGICAL and ABSOLUTE
        // both being false.
        props.set(CompareEngineNode.ABSOLUTE_ATTRIBUTE_TAG, m_numericRadioButtons[1].isSelected());

        // tolerance
        props.set(CompareEngineNode.TOLERANCE_ATTRIBUTE_TAG, m_toleranceTextField.getText());

        // output
        props.set(CompareEngineNode.FILTER_PASSING_ROWS_ATTRIBUTE_TAG, m_outputCheckBoxes[0].isSelected());
        // Every output value is saved whether or not its control is enabled, so disabled check
        // boxes keep their previous choices.
        props.set(CompareEngineNode.SUMMARY_INPUTS_ATTRIBUTE_TAG, m_outputRadioButtons[0].isSelected());
        props.set(CompareEngineNode.SUMMARY_INPUT_AND_ROW_ATTRIBUTE_TAG, m_outputCheckBoxes[1].isSelected());
        props.set(CompareEngineNode.SUMMARY_INPUT_AND_COLUMN_ATTRIBUTE_TAG, m_outputCheckBoxes[2].isSelected());
        props.set(CompareEngineNode.SUMMARY_INPUT_AND_ROW_NUM_ATTRIBUTE_TAG, m_outputCheckBoxes[3].isSelected());
        props.set(CompareEngineNode.SUMMARY_ROW_ATTRIBUTE_TAG, m_outputRadioButtons[1].isSelected());
        props.set(CompareEngineNode.ROW_NUM_COLUMN_ATTRIBUTE_TAG, m_outputCheckBoxes[4].isSelected());
        props.set(CompareEngineNode.SUMMARY_COLUMN_ATTRIBUTE_TAG, m_outputRadioButtons[2].isSelected());
        props.set(CompareEngineNode.MESSAGE_PANE_ATTRIBUTE_TAG, m_outputCheckBoxes[5].isSelected());
    }

   /**
    * Overrides default method to add new tabs.
    */
    public Vector createOtherTabs() {
        // Adds one extra tab, the output panel, which also builds the output control arrays.
        Vector panels = new Vector();
        JPanel outputPanel = createOutputPanel();
        panels.add(outputPanel);
        return panels;
  }

   /**
    * Returns the dialog's options panel.
    */
    public JPanel createOptionsPanel() {
        // The options tab stacks the input panel above the numeric panel.
        JPanel optionsPanel = new JPanel(new GridBagLayout());

        // create input panel
        JPanel  inputPanel = new JPanel(new GridBagLayout());
        inputPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("CompareDialog_inputs")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // create panel for numerica options
        JPanel numericPanel = new JPanel(new GridBagLayout());
        numericPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("CompareDialog_numeric")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // create input radio buttons
        ButtonGroup bg = new ButtonGroup();
        // The ButtonGroup makes union and intersection mutually exclusive.
        m_inputRadioButtons = new JRadioButton[2];
        m_inputRadioButtons[0] = new JRadioButton(
                        MinerApp.getText("CompareDialog_union"));
        // Each mnemonic is the first character of a localized hotkey string, so that string must
        // not be empty or charAt throws StringIndexOutOfBoundsException.
        m_inputRadioButtons[0].setMnemonic(
                        MinerApp.getText("CompareDialog_unionHotkey").charAt(0));
        m_inputRadioButtons[1] = new JRadioButton(
                        MinerApp.getText("CompareDialog_intersection"));
        m_inputRadioButtons[1].setMnemonic(
                        MinerApp.getText("CompareDialog_intersectionHotkey").charAt(0));
        bg.add(m_inputRadioButtons[0]);
        bg.add(m_inputRadioButtons[1]);

        // create numeric diff radio buttons
        bg = new ButtonGroup();
        m_numericRadioButtons = new JRadioButton[3];
        m_numericRadioButtons[0] = new JRadioButton(
                        MinerApp.getText("CompareDialog_logical"));
        m_numericRadioButtons[0].setMnemonic(
                        MinerApp.getText("CompareDialog_logicalHotkey").charAt(0));
        m_numericRadioButtons[1] = new JRadioButton(
                        MinerApp.getText("CompareDialog_absoluteDiff"));
        m_numericRadioButtons[1].setMnemonic(
                        MinerApp.getText("CompareDialog_absoluteDiffHotkey").charAt(0));
        m_numericRadioButtons[2] = new JRadioButton(
                        MinerApp.getText("CompareDialog_relativeDiff"));
        m_numericRadioButtons[2].setMnemonic(
                        MinerApp.getText("CompareDialog_relativeDiffHotkey").charAt(0));
        bg.add(m_numericRadioButtons[0]);
        bg.add(m_numericRadioButtons[1]);
        bg.add(m_numericRadioButtons[2]);

        // create tolerance text field
        m_toleranceTextField = new JTextField(10);
        JLabel toleranceLabel = new JLabel(MinerApp.getText("CompareDialog_tolerance"));
        toleranceLabel.setDisplayedMnemonic(MinerApp.getText("CompareDialog_toleranceHotkey").charAt(0));
        toleranceLabel.setLabelFor(m_toleranceTextField);
        // The field's content is held in an InputDoubleDoc document rather than the default one.
        m_toleranceTextField.setDocument(new InputDoubleDoc());

        // add input buttons
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = gbc.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.fill = gbc.HORIZONTAL;
        inputPanel.add(m_inputRadioButtons[0], gbc);
        gbc.gridy++;
        // Giving the last row all of the vertical weight pushes spare space below it, so the
        // buttons stay at the top.
        gbc.weighty = 1.0;
        inputPanel.add(m_inputRadioButtons[1], gbc);

        // add numeric buttons and tolerance
        gbc = new GridBagConstraints();
        gbc.anchor = gbc.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = gbc.HORIZONTAL;
        numericPanel.add(m_numericRadioButtons[0], gbc);
        gbc.gridy++;
        numericPanel.add(m_numericRadioButtons[1], gbc);
        gbc.gridy++;
        numericPanel.add(m_numericRadioButtons[2], gbc);
        gbc.gridy++;
        // The tolerance label and field share the last row; the label column has no horizontal
        // weight, so the field takes the extra width.
        gbc.weighty = 1.0;
        numericPanel.add(toleranceLabel, gbc);
        gbc.gridx++;
        gbc.weightx = 1.0;
        numericPanel.add(m_toleranceTextField, gbc);

        // add subpanels to options panel
        gbc = new GridBagConstraints();
        gbc.anchor = gbc.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.fill = gbc.BOTH;
        optionsPanel.add(inputPanel, gbc);
        gbc.gridy++;
        // The numeric panel takes any spare height, keeping the input panel compact above it.
        gbc.weighty = 1.0;
        optionsPanel.add(numericPanel, gbc);
        return optionsPanel;
    }

    /**
     * Enables or disables the appropriate buttons when the state
     * of the radio buttons change.
     */
    private void enableOutputButtons() {
        // Radio 0 enables boxes 1 to 3 and radio 2 enables box 4; when radio 1 (summary row) is
        // selected, all four are disabled.
        boolean inputEnabled = m_outputRadioButtons[0].isSelected();
        boolean rowsEnabled = m_outputRadioButtons[2].isSelected();
        m_outputCheckBoxes[1].setEnabled(inputEnabled);
        m_outputCheckBoxes[2].setEnabled(inputEnabled);
        m_outputCheckBoxes[3].setEnabled(inputEnabled);
        m_outputCheckBoxes[4].setEnabled(rowsEnabled);
    }

    /**
     * Creates the output tab panel.
     */
    protected JPanel createOutputPanel() {
        JPanel outputPanel = new JPanel(new GridBagLayout());
        outputPanel.setName(MinerApp.getText("PredictionPanel_prediction"));

        // create the checkbox array
        m_outputCheckBoxes = new JCheckBox[6];
        m_outputCheckBoxes[0] = new JCheckBox(MinerApp.getText("CompareDialog_filterPassingRows"));
        m_outputCheckBoxes[1] = new JCheckBox(MinerApp.getText("CompareDialog_summaryRow"));
        m_outputCheckBoxes[2] = new JCheckBox(MinerApp.getText("CompareDialog_summaryColumn"));
        m_outputCheckBoxes[3] = new JCheckBox(MinerApp.getText("CompareDialog_rowNumColumn"));
        m_outputCheckBoxes[4] = new JCheckBox(MinerApp.getText("CompareDialog_rowNumColumn"));
        m_outputCheckBoxes[5] = new JCheckBox(MinerApp.getText("CompareDialog_messagePane"));
        m_outputCheckBoxes[0].setMnemonic(MinerApp.getText("CompareDialog_filterPassingRowsHotkey").charAt(0));
        m_outputCheckBoxes[1].setMnemonic(MinerApp.getText("CompareDialog_summaryRowHotkey").charAt(0));
        m_outputCheckBoxes[2].setMnemonic(MinerApp.getText("CompareDialog_summaryColumnHotkey").charAt(0));
        m_outputCheckBoxes[3].setMnemonic(MinerApp.getText("CompareDialog_rowNumColumnHotkey").charAt(0));
        m_outputCheckBoxes[4].setMnemonic(MinerApp.getText("CompareDialog_rowNumColumnHotkey").charAt(1));
        m_outputCheckBoxes[5].setMnemonic(MinerApp.getText("CompareDialog_messagePaneHotkey").charAt(0));

        // create the radio button array and correspondig action listener
        m_outputRadioButtons = new JRadioButton[3];
        // Each radio button's AppAction supplies its label and, when the user clicks it, re-runs
        // enableOutputButtons.
        m_outputRadioButtons[0] = new JRadioButton(
            new AppAction(MinerApp.getText("CompareDialog_summaryInput")) {
                public void actionPerformed(ActionEvent e) { enableOutputButtons(); } });
        m_outputRadioButtons[1] = new JRadioButton(
            new AppAction(MinerApp.getText("CompareDialog_summaryRow")) {
                public void actionPerformed(ActionEvent e) { enableOutputButtons(); } });
        m_outputRadioButtons[2] = new JRadioButton(
            new AppAction(MinerApp.getText("CompareDialog_summaryColumn")) {
                public void actionPerformed(ActionEvent e) { enableOutputButtons(); } });
        m_outputRadioButtons[0].setMnemonic(MinerApp.getText("CompareDialog_summaryInputHotkey").charAt(0));
        m_outputRadioButtons[1].setMnemonic(MinerApp.getText("CompareDialog_summaryRowHotkey").charAt(1));
        m_outputRadioButtons[2].setMnemonic(MinerApp.getText("CompareDialog_summaryColumnHotkey").charAt(1));
        ButtonGroup bg = new ButtonGroup();
        bg.add(m_outputRadioButtons[0]);
        bg.add(m_outputRadioButtons[1]);
        bg.add(m_outputRadioButtons[2]);

        // create helper insets
        Insets none = new Insets(0,0,0,0);
        // indnt indents sub-options 10 pixels from the left, and ypaded puts 10 pixels above and
        // below the separator.
        Insets indnt = new Insets(0,10,0,0);
        Insets ypaded = new Insets(10,0,10,0);

        // creste the data output panel
        JPanel dataOutputPanel = new JPanel(new GridBagLayout());
        dataOutputPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
            createTitledBorder(MinerApp.getText("CompareDialog_dataOutput")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // add components for the data output panel
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = gbc.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.insets = none;
        gbc.fill = gbc.HORIZONTAL;
        dataOutputPanel.add(m_outputCheckBoxes[0], gbc);
        gbc.gridy++;
        // A padded separator divides the filter box from the summary group below it.
        gbc.insets = ypaded;
        dataOutputPanel.add(new JSeparator(), gbc);
        gbc.gridy++;
        gbc.insets = none;
        dataOutputPanel.add(m_outputRadioButtons[0], gbc);
        gbc.gridy++;
        // Boxes 1 to 3 are indented under radio 0 to show they depend on it.
        gbc.insets = indnt;
        dataOutputPanel.add(m_outputCheckBoxes[1], gbc);
        gbc.gridy++;
        dataOutputPanel.add(m_outputCheckBoxes[2], gbc);
        gbc.gridy++;
        dataOutputPanel.add(m_outputCheckBoxes[3], gbc);
        gbc.gridy++;
        gbc.insets = none;
        dataOutputPanel.add(m_outputRadioButtons[1], gbc);
        gbc.gridy++;
        gbc.insets = none;
        dataOutputPanel.add(m_outputRadioButtons[2], gbc);
        gbc.gridy++;
        // The final row, box 4, is indented under radio 2 and absorbs the spare height so the rows
        // above stay packed at the top.
        gbc.weighty = 1.0;
        gbc.insets = indnt;
        dataOutputPanel.add(m_outputCheckBoxes[4], gbc);

        // creste the text output panel
        JPanel textOutputPanel = new JPanel(new GridBagLayout());
        textOutputPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.
            createTitledBorder(MinerApp.getText("CompareDialog_textOutput")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        // add components for the text output panel
        gbc = new GridBagConstraints();
        gbc.anchor = gbc.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        // The single message-pane box takes all of the vertical weight so it sits at the top of
        // its panel.
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        gbc.insets = none;
        gbc.fill = gbc.HORIZONTAL;
        textOutputPanel.add(m_outputCheckBoxes[5], gbc);

        // add data and text output panels to output options panel.
        gbc = new GridBagConstraints();
        gbc.anchor = gbc.NORTHWEST;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 1.0;
        // The data and text output panels sit side by side and split the extra width equally.
        gbc.weightx = 0.5;
        gbc.insets = none;
        gbc.fill = gbc.BOTH;
        outputPanel.add(dataOutputPanel, gbc);
        gbc.gridx++;
        outputPanel.add(textOutputPanel, gbc);

        return outputPanel;
    }

    /**
     * Holds the single shared dialog; it is set on the first call to getInstance.
     */
    private static CompareDialog instance = null;
}
