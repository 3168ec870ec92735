/*
 * Builds and runs the settings dialog for a node that holds an S+ script: a script tab with load,
 * external-edit and parse-test buttons, an options tab for port counts, run requirements, row
 * blocking and output columns, and an optional name/value parameters tab. One shared instance
 * serves every node, so restoreProperties copies a node's XTProps into the controls and
 * saveProperties writes them back, and neither keeps per-node state of its own. Radio buttons,
 * check boxes and the inputs combo all call updateRequirementsControls, which enables or disables
 * dependent controls from the current selections. The input count "Multiple" is stored as -1, and
 * the new-output-column table is stored as child properties under "newColumns".
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Provides a dialog for the user to enter an S+ script during network design.
 */
public class SplusScriptDialog extends NodeDialog {

    //Constructors
    public static SplusScriptDialog getInstance() {
        // Creates the dialog lazily on first use and returns the same object afterwards, so its
        // controls carry whatever the last node left in them until restoreProperties overwrites
        // them.
        if (instance == null) {
            instance = new SplusScriptDialog();
        }
        return instance;
    }


    /**
     * Builds only the parameters tab here; it is not put into the tabbed pane now, because
     * restoreProperties inserts or removes it according to the show-parameters check box.
     */
    protected SplusScriptDialog() {
        super();
        setSize(800, 600);
        setMinimumSize(new Dimension(700, 500));
        setResizable(true);
        // Kept in a field so restoreProperties can find it with indexOfComponent and add or remove
        // it on each restore.
        m_settingsPanel = new JPanel(new BorderLayout());
        m_settingsPanel.setName(MinerApp.getText("SplusScriptDialog_settingsPage"));
        m_settingsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_settingsGroup")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        m_settingsPanel.add(createParametersTablePanel(), BorderLayout.CENTER);
    }


    //API Methods
    public boolean displaySeedPanel() {
        // Always returns true for this dialog.
        return true;
    }


    //API Methods
    public void restoreProperties() {
        String curName, curType, curRole;
        Vector names;
        super.restoreProperties();

        // Stop editing new column names table, if another component has focus.
        if (m_newColsTable.isEditing()) {
            // Committing the open edit now writes its value into the model before clearTableData
            // wipes it, rather than letting it land in a freshly restored row when the editor
            // closes later.
            m_newColsTable.getCellEditor().stopCellEditing();
        }

        XTProps props = getNodeModel().getXTProps();
        // With no stored "function", the localized example script is shown.
        functionTextArea.setText(props.getValue("function", DEFAULT_FUNCTION));
        // Moves the caret to the start so the view opens at the top of a long script.
        functionTextArea.setCaretPosition(0);

        String inputPorts = props.getValue("numInputs", "1");
        // saveProperties stores "Multiple" as -1, so any stored value starting with "-", such as
        // "-1", is shown as "Multiple" again.
        if (inputPorts.startsWith("-")) inputPorts = "Multiple";
        // The combo is editable, so a stored count outside 0..5 is still selected and shown as
        // typed.
        numInputsComboBox.setSelectedItem(inputPorts);
        numOutputsComboBox.setSelectedItem(props.getValue("numOutputs", "1"));
        showResultsCheckBox.setSelected(props.getBoolean("showOutputDuringRun", false));
        storeForViewCheckBox.setSelected(props.getBoolean("storeOutputForView", true));
        m_showParametersTableCheckBox.setSelected(props.getBoolean("showParametersTable", false));
        m_bigdataCheckBox.setSelected(props.getBoolean("bigdataScript", false));

        // A missing "includeTestPhase" selects the advanced requirements button.
        if (props.getBoolean("includeTestPhase", true)) {
            m_advancedRequirementsRadioButton.setSelected(true);
        }
        else {
            m_simpleRequirementsRadioButton.setSelected(true);
        }
        if (props.getBoolean("oneBlock", true)) {
            m_singleBlockRadioButton.setSelected(true);
        }
        else {
            m_multipleBlocksRadioButton.setSelected(true);
        }
        // The matching button is selected directly; setSelected on a radio button in a group
        // deselects its partner without firing action events.
        if (props.getBoolean("doSample")) {
            m_maxRowsRadioButton.setSelected(true);
        }
        else {
            m_allRowsRadioButton.setSelected(true);
        }
        String sampleSize = props.getValue("sampleSize");
        // With no stored sample size and at least one input port, the row count of the first input
        // is offered instead, e.g. an input with 1000 rows fills in "1000"; if that metadata
        // lookup throws, "0" is used.
        if (sampleSize.length() == 0 && !inputPorts.equals("0")) {
            try {
                sampleSize = Long.toString(getNodeModel().getInputMetaData(0).getNumRows());
            }
            catch (Exception e) {
                sampleSize = "0";
            }
        }
        m_maxRowsTextField.setText(sampleSize);

        if (props.getBoolean("dynamicOutputs", true)) {
            m_dynamicOutputsRadioButton.setSelected(true);
        }
        else {
            m_prespecifiedOutputsRadioButton.setSelected(true);
        }

        m_copyInputColsCheckBox.setSelected(props.getBoolean("copyInputCols", false));
        m_newColsCheckBox.setSelected(props.getBoolean("newColumns", false));
        // The setSelected calls above fire no action events, so the enabled state of dependent
        // controls is recomputed explicitly after all of them.
        updateRequirementsControls();

        // Empties all 50 rows so columns from a node shown earlier in this shared dialog do not
        // survive into this one.
        m_newColsTableModel.clearTableData();

        // Parameter names and values are read from the children of the "scriptArguments" property.
        m_parameterPanel.restoreProperties(props,
                new String[] { "scriptArguments" });

        // The same "newColumns" key holds the boolean read above and, as children, one entry per
        // column name with type and role attributes.
        names = props.getSubProperties("newColumns");
        if (names.size() > 0) {
            curName = "";
            curType = "";
            curRole = "";

            // Each stored name goes into row i, the same position it has in the list, so the loop
            // direction does not change the result; blank rows saved earlier are not kept, so
            // named rows come back packed from row 0.
            for (int i = names.size() - 1; i >= 0; i--) {
                curName = (String)names.elementAt(i);
                curType = props.getValue(new String[] { "newColumns",curName,
                                                        XTMetaData.TYPE_ATTRIBUTE_TAG });
                curRole = props.getValue(new String[] { "newColumns",curName,
                                                        XTMetaData.ROLE_ATTRIBUTE_TAG });
                m_newColsTableModel.setValueAt(curName,i,0);
                m_newColsTableModel.setValueAt(curType,i,1);
                m_newColsTableModel.setValueAt(curRole,i,2);
            }
        }

        if (m_showParametersTableCheckBox.isSelected()) {
            // The index check keeps the tab from being inserted twice when the box stays checked
            // across restores; when inserted it becomes the first and selected tab.
            if (tabbedPane.indexOfComponent(m_settingsPanel) < 0) {
                tabbedPane.add(m_settingsPanel, 0);
                tabbedPane.setSelectedIndex(0);
            }
        }
        else {
            // Removes the tab only if it is present, then selects the first remaining tab.
            if (tabbedPane.indexOfComponent(m_settingsPanel) >= 0) {
                tabbedPane.remove(m_settingsPanel);
                tabbedPane.setSelectedIndex(0);
            }
        }

        // Disable the parse button on License check and if running.
        m_parseButton.setEnabled(MinerApp.isSplusLicensed() && !MinerApp.isRunning());
    } // END restoreProperties


    //API Methods
    public void saveProperties() throws DialogException {
        String curName, curType, curRole;
        // The base class saves its own properties first; any DialogException it throws stops this
        // method before anything here is written.
        super.saveProperties();

        XTProps props = getNodeModel().getXTProps();
        // The script text is written before the port counts are checked, so it is kept even when
        // the parse below throws.
        props.set("function",functionTextArea.getText());
        String newNumInputsStr = (String)numInputsComboBox.getSelectedItem();
        // "Multiple" is stored as -1, which restoreProperties turns back into "Multiple".
        if (newNumInputsStr.equals("Multiple")) newNumInputsStr = "-1";
        String newNumOutputsStr =
            (String)numOutputsComboBox.getSelectedItem();
        // Both counts come from editable combo boxes whose editors also let through entries that
        // are no whole number, such as "Mul" (a prefix of "Multiple"), "2e" or an empty box; these
        // are refused with a message and the dialog stays open.
        int newNumInputs, newNumOutputs;
        try {
            newNumInputs = Integer.parseInt(newNumInputsStr);
            newNumOutputs = Integer.parseInt(newNumOutputsStr);
        } catch (NumberFormatException e) {
            throw new DialogException(MinerApp.getText("SplusScriptDialog_numPortsError"));
        }
        // Counts are stored as integers, e.g. "2" becomes 2 and "Multiple" becomes -1.
        props.set("numInputs",newNumInputs);
        props.set("numOutputs",newNumOutputs);
        // Ports are rebuilt only when a count actually changes, so reopening and saving an
        // unchanged dialog leaves the node's ports alone.
        if (newNumInputs != getNodeModel().getNumInputs() ||
            newNumOutputs != getNodeModel().getNumOutputs()) {
            getNodeModel().setNumPorts(newNumInputs,newNumOutputs);
        }

        // The whole argument subtree is dropped first because NameValuePanel only adds entries;
        // without this, a parameter cleared in the table would stay stored.
        props.removeProperty(new String[] { "scriptArguments" });

        // Stop editing new column names table, if another component has focus.
        if (m_newColsTable.isEditing()) {
            // Commits a cell still being edited so its typed value is part of what is saved.
            m_newColsTable.getCellEditor().stopCellEditing();
        }

        m_parameterPanel.saveProperties(props,
                new String[] { "scriptArguments" });
        props.set("showOutputDuringRun",showResultsCheckBox.isSelected());
        props.set("storeOutputForView",storeForViewCheckBox.isSelected());
        props.set("showParametersTable",m_showParametersTableCheckBox.isSelected());
        props.set("bigdataScript",m_bigdataCheckBox.isSelected());
        props.set("includeTestPhase",m_advancedRequirementsRadioButton.isSelected());
        props.set("oneBlock",m_singleBlockRadioButton.isSelected());
        props.set("doSample",m_maxRowsRadioButton.isSelected());
        // Saved as the raw field text, which may be empty; restoreProperties treats an empty value
        // as a cue to fill in the input row count.
        props.set("sampleSize",m_maxRowsTextField.getText());
        props.set("dynamicOutputs",m_dynamicOutputsRadioButton.isSelected());
        props.set("copyInputCols",m_copyInputColsCheckBox.isSelected());

        // Removing the subtree clears both the flag and every old column child before they are
        // written again from the table.
        props.removeProperty(new String[] { "newColumns" });
        props.set("newColumns",m_newColsCheckBox.isSelected());
        int numRows = m_newColsTableModel.getRowCount();
        curName = "";
        curType = "";
        curRole = "";
        // Every one of the 50 rows is visited; rows whose trimmed name is empty are skipped, and a
        // name repeated in a later row writes the same paths again with that row's type and role.
        for (int i = 0; i < numRows; i++) {
            curName = ((String)m_newColsTableModel.getValueAt(i,0)).trim();
            curType = ((String)m_newColsTableModel.getValueAt(i,1)).trim();
            curRole = ((String)m_newColsTableModel.getValueAt(i,2)).trim();
            if (curName.length() > 0) {
                // Creates the column's own node with an empty value, then its type and role as
                // children of it.
                props.set(new String[] { "newColumns",curName }, "");
                props.set(new String[] { "newColumns",curName,
                                         XTMetaData.TYPE_ATTRIBUTE_TAG },curType);
                props.set(new String[] { "newColumns",curName,
                                         XTMetaData.ROLE_ATTRIBUTE_TAG },curRole);
            }
        }
    } // END saveProperties


    //Method
    public void createActions() {
        // Adds nothing to the base class's actions.
        super.createActions();
    }


    //Method
    public JPanel createOptionsPanel() {
        // The script editor is the main options panel.
        return getScriptPanel();
    }


    //Method
    public Vector createOtherTabs() {
        // The options built by getOtherOptionsPanel become the only extra tab.
        Vector tabsVec = new Vector();
        tabsVec.add(getOtherOptionsPanel());
        return tabsVec;
    }

    //Private Methods

    private JPanel getScriptPanel() {
        // Creates the text area held in functionTextArea, which restore, save and the template
        // button use, before handing it to the shared builder.
        functionTextArea = new JTextArea();
        return getScriptPanel(functionTextArea);
    }

    /**
     * Builds the S+ script panel, which allows the user to enter the source
     * code for an S+ script.  It takes textArea as a parameter so other classes
     * can extend the panel and use their own text areas.
     *
     * @param textArea The JTextArea to display in the panel
     * @return the script panel
     */
    protected JPanel getScriptPanel(JTextArea textArea) {
        JPanel scriptPanel = new JPanel(new BorderLayout());
        scriptPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_script")),
            BorderFactory.createEmptyBorder(5,5,5,5)));
        scriptPanel.setName(MinerApp.getText("SplusScriptDialog_script"));

        //Define the main functional text area
        textArea.setBorder(BorderFactory.createLoweredBevelBorder());
        // The text area scrolls inside the center of the panel, so it takes all space the buttons
        // on the east side leave free.
        JScrollPane scrollPane = new JScrollPane(textArea);
        scrollPane.getViewport().setPreferredSize(textArea.getPreferredSize());
        scriptPanel.add(scrollPane,BorderLayout.CENTER);

        //Define the file load/edit buttons
        ActionListener listener = new ScriptButtonListener(textArea);
        JButton loadButton = new JButton(MinerApp.getText("SplusScriptDialog_loadButton"));
        loadButton.addActionListener(listener);
        JButton editButton = new JButton(MinerApp.getText("SplusScriptDialog_editButton"));
        editButton.addActionListener(listener);

        // Kept in a field so restoreProperties can enable it only when S+ is licensed and idle.
        m_parseButton = new JButton(MinerApp.getText("SplusScriptDialog_parseButton"));
        m_parseButton.addActionListener(listener);

        JPanel scriptButtonPanel = new JPanel();
        scriptButtonPanel.setLayout(new BoxLayout(scriptButtonPanel,BoxLayout.Y_AXIS));
        scriptButtonPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        scriptPanel.add(scriptButtonPanel,BorderLayout.EAST);
        scriptButtonPanel.add(loadButton);
        scriptButtonPanel.add(Box.createVerticalStrut(5));
        scriptButtonPanel.add(editButton);

        // Spacer to "push" the parse button down.
        scriptButtonPanel.add(Box.createVerticalGlue());
        // Added after the glue, so it sits at the bottom of the button column while load and edit
        // stay at the top.
        scriptButtonPanel.add(m_parseButton);

        return scriptPanel;
    }

    /**
     * Builds the panel containing drawer panels for customizing the details of
     * a script's behavior.
     *
     * @return a panel with the specified drawer containers inside
     */
    private JPanel getOtherOptionsPanel() {

        //## numPortsPanel ##//

        JPanel numPortsPanel = new JPanel(new GridBagLayout());
        numPortsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_numPortsPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        //Determine Standard Layout Parameters
        Dimension comboBoxSize = new Dimension(120,20);

        //Configure Script Inputs Combo Box and Label
        JLabel numInputsLabel = new JLabel(MinerApp.getText("SplusScriptDialog_numInputs"));
        // The inputs combo offers 0..5 from the shared range array plus an extra "Multiple" entry.
        numInputsComboBox = new JComboBox(range);
        numInputsLabel.setDisplayedMnemonic('u');
        numInputsLabel.setLabelFor(numInputsComboBox);
        numInputsComboBox.setPreferredSize(comboBoxSize);
        numInputsComboBox.addItem("Multiple");

        // Editable so other counts can be typed; the editor's document is replaced by
        // InputDocument, which refuses text that is neither a number nor a prefix of "Multiple".
        numInputsComboBox.setEditable(true);
        JTextField tf =
            (JTextField)(numInputsComboBox.getEditor().getEditorComponent());
        tf.setDocument(new InputDocument());
        // Changing the input selection reruns the enable logic.
        numInputsComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateRequirementsControls();
            }
        });

        //Configure Script Outputs Combo Box and Label
        JLabel numOutputsLabel = new JLabel(MinerApp.getText("SplusScriptDialog_numOutputs"));
        numOutputsComboBox = new JComboBox(range);
        numOutputsLabel.setDisplayedMnemonic('m');
        numOutputsLabel.setLabelFor(numOutputsComboBox);
        numOutputsComboBox.setPreferredSize(comboBoxSize);
        numOutputsComboBox.setEditable(true);
        tf = (JTextField)(numOutputsComboBox.getEditor().getEditorComponent());
        // The outputs editor uses the base dialog's integer document instead of InputDocument, so
        // the "Multiple" prefix rule applies only to inputs.
        tf.setDocument(new NodeDialog.InputIntegerDoc());

        //## interfacePanel ##//
        JPanel interfacePanel = new JPanel(new GridBagLayout());
        interfacePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_interfacePanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        //Configure the Show Parameters Table Check Box
        m_showParametersTableCheckBox = new JCheckBox(MinerApp.getText("SplusScriptDialog_showParametersPage"));
        m_showParametersTableCheckBox.setMnemonic('r');
        m_showParametersTableCheckBox.setPreferredSize(new Dimension(240,20));

        //## bigdataScriptPanel ##//
        JPanel bigdataPanel = new JPanel(new GridBagLayout());
        bigdataPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_bigdataScriptPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        //Configure big data script check box
        m_bigdataCheckBox = new JCheckBox(MinerApp.getText("SplusScriptDialog_executeBigdataScript"));
        m_bigdataCheckBox.setPreferredSize(new Dimension(240,20));
        // Toggling this box reruns the enable logic, since it takes away the block and row
        // options.
        m_bigdataCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                updateRequirementsControls();
            }
        });

        //## resultsPanel ##//
        JPanel resultsPanel = new JPanel(new GridBagLayout());
        resultsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_resultsPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        //Configure show results check box
        showResultsCheckBox = new JCheckBox(MinerApp.getText("SplusScriptDialog_showResults"));
        showResultsCheckBox.setMnemonic('r');
        showResultsCheckBox.setPreferredSize(new Dimension(240,20));

        //Configure store results for view check box
        storeForViewCheckBox = new JCheckBox(MinerApp.getText("SplusScriptDialog_storeForView"));
        storeForViewCheckBox.setMnemonic('v');
        storeForViewCheckBox.setPreferredSize(new Dimension(240,20));

        //Requirements listener shared by the requirements, block and output controls
        ActionListener m_requirementsListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                updateRequirementsControls();
            }
        };

        //## requirementsPanel ##//
        JPanel requirementsPanel = new JPanel(new GridBagLayout());
        requirementsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_requirementsPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        //Configure simple requirements radio button
        m_simpleRequirementsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_simpleRequirements"));
        m_simpleRequirementsRadioButton.addActionListener(m_requirementsListener);
        // Starts with simple requirements; restoreProperties replaces this with the node's stored
        // choice.
        m_simpleRequirementsRadioButton.setSelected(true);

        //Configure advanced requirements radio button
        m_advancedRequirementsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_advancedRequirements"));
        m_advancedRequirementsRadioButton.addActionListener(m_requirementsListener);

        //Configure insert test template button
        m_insertTemplateButton = new JButton(MinerApp.getText("SplusScriptDialog_insertTemplate"));
        m_insertTemplateButton.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ae) {
                // Inserts the template at the top only when the script does not already begin with
                // it, so repeated clicks do not stack copies.
                if (!functionTextArea.getText().startsWith(TEST_EXAMPLE_CODE)) {
                    functionTextArea.insert(TEST_EXAMPLE_CODE,0);
                }
            }
        });

        // The group keeps exactly one of the two requirements buttons selected once one has been
        // chosen.
        ButtonGroup requirementsButtons = new ButtonGroup();
        requirementsButtons.add(m_simpleRequirementsRadioButton);
        requirementsButtons.add(m_advancedRequirementsRadioButton);

        //## blockPanel ##//
        JPanel blockPanel = new JPanel(new GridBagLayout());
        blockPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_blockPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        //Configure block and row handling radio buttons and grouping
        m_singleBlockRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_singleBlock"));
        m_singleBlockRadioButton.setSelected(true);
        m_singleBlockRadioButton.addActionListener(m_requirementsListener);
        m_multipleBlocksRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_multipleBlocks"));
        m_multipleBlocksRadioButton.addActionListener(m_requirementsListener);
        m_allRowsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_allRows"));
        m_allRowsRadioButton.setSelected(true);
        m_allRowsRadioButton.addActionListener(m_requirementsListener);
        m_maxRowsTextField = new JTextField(10);
        m_maxRowsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_maxRows"));
        m_maxRowsRadioButton.setMnemonic('x');
        // The sample size field only takes text the base dialog's integer document allows.
        m_maxRowsTextField.setDocument(new NodeDialog.InputIntegerDoc());
        m_maxRowsRadioButton.addActionListener(m_requirementsListener);

        // Block choice and row handling are separate groups, so all/max rows can be chosen
        // independently of single/multiple blocks.
        ButtonGroup blockButtons = new ButtonGroup();
        blockButtons.add(m_singleBlockRadioButton);
        blockButtons.add(m_multipleBlocksRadioButton);
        ButtonGroup rowHandlingButtons = new ButtonGroup();
        rowHandlingButtons.add(m_allRowsRadioButton);
        rowHandlingButtons.add(m_maxRowsRadioButton);

        m_dynamicOutputsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_dynamicOutputs"));
        m_dynamicOutputsRadioButton.addActionListener(m_requirementsListener);
        m_dynamicOutputsRadioButton.setSelected(true);
        m_prespecifiedOutputsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_prespecifiedOutputs"));
        m_prespecifiedOutputsRadioButton.addActionListener(m_requirementsListener);

        // Dynamic and prespecified outputs exclude each other.
        ButtonGroup outputsButtons = new ButtonGroup();
        outputsButtons.add(m_dynamicOutputsRadioButton);
        outputsButtons.add(m_prespecifiedOutputsRadioButton);

        //## outputColsPanel ##//
        JPanel outputColsPanel = new JPanel(new GridBagLayout());
        outputColsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_outputColsPanel")),
            BorderFactory.createEmptyBorder(5,5,5,5)));

        m_copyInputColsCheckBox = new JCheckBox(MinerApp.getText("SplusScriptDialog_copyInputCols"));
        m_newColsCheckBox = new JCheckBox(MinerApp.getText("SplusScriptDialog_newCols"));
        m_newColsCheckBox.addActionListener(m_requirementsListener);
        // Creates the new-column table and its model, which restore and save use.
        JPanel newColsPanel = createNewColsTablePanel();


        //Define the GridBagConstraints for numPortsPanel

        Insets none = new Insets(0,0,0,0);
        Insets indent = new Insets(0,15,0,0);
        // One constraints object is reused for every panel below, so each field that differs
        // (insets, weights, fill, grid position) has to be reset before the add it should apply
        // to.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 0.0;

        // Labels get weight 0 and the combos weight 1 with a 15-pixel left indent, so the combos
        // take the extra width.
        numPortsPanel.add(numInputsLabel,constraints);
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.insets = indent;
        numPortsPanel.add(numInputsComboBox,constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        constraints.insets = none;
        numPortsPanel.add(numOutputsLabel,constraints);
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.insets = indent;
        numPortsPanel.add(numOutputsComboBox,constraints);


        //Define the GridBagConstraints for resultsPanel
        constraints.insets = none;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        resultsPanel.add(storeForViewCheckBox,constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        resultsPanel.add(showResultsCheckBox,constraints);

        //Define the GridBagConstraints for interfacePanel
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        interfacePanel.add(m_showParametersTableCheckBox,constraints);

        //Same constraints for bigdataPanel
        bigdataPanel.add(m_bigdataCheckBox,constraints);

        constraints.insets = none;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        // Single block sits flush left; the two row options below it get the 15-pixel indent, with
        // the max-rows field in column 1 beside its button.
        blockPanel.add(m_singleBlockRadioButton,constraints);
        constraints.insets = indent;
        constraints.gridy++;
        blockPanel.add(m_allRowsRadioButton,constraints);
        constraints.gridy++;
        blockPanel.add(m_maxRowsRadioButton,constraints);
        constraints.gridx++;
        blockPanel.add(m_maxRowsTextField,constraints);
        // Back to column 0 without indent for the multiple-blocks button.
        constraints.insets = none;
        constraints.gridx = 0;
        constraints.gridy++;
        blockPanel.add(m_multipleBlocksRadioButton,constraints);

        // Insets are still none here, so the two output radios sit flush left, and the copy box,
        // new-columns box and table below are indented.
        constraints.gridx = 0;
        constraints.gridy = 0;
        outputColsPanel.add(m_dynamicOutputsRadioButton,constraints);
        constraints.gridy++;
        outputColsPanel.add(m_prespecifiedOutputsRadioButton,constraints);
        constraints.gridy++;
        constraints.insets = indent;
        outputColsPanel.add(m_copyInputColsCheckBox,constraints);
        constraints.gridy++;
        outputColsPanel.add(m_newColsCheckBox,constraints);
        constraints.gridy++;
        constraints.weightx = 1.0;
        // The table is the only item here with vertical weight and BOTH fill, so it takes all
        // spare height of the panel.
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        outputColsPanel.add(newColsPanel,constraints);

        //Define the GridBagConstraints for requirementsPanel
        constraints.insets = none;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        requirementsPanel.add(m_simpleRequirementsRadioButton,constraints);
        constraints.gridy++;
        constraints.gridx = 0;
        constraints.weightx = 0.0;
        requirementsPanel.add(m_advancedRequirementsRadioButton,constraints);
        // The template button sits to the right of the advanced button on the same row.
        constraints.gridx++;
        constraints.weightx = 0.0;
        requirementsPanel.add(m_insertTemplateButton,constraints);

        //Assemble numPortsPanel, requirementsPanel, resultsPanel, interfacePanel
        //and bigdataPanel together into the leftPanel.
        JPanel leftPanel = new JPanel(new GridBagLayout());
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.insets = none;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        leftPanel.add(numPortsPanel,constraints);
        constraints.gridy++;
        leftPanel.add(requirementsPanel,constraints);
        constraints.gridy++;
        leftPanel.add(resultsPanel,constraints);
        constraints.gridy++;
        leftPanel.add(interfacePanel,constraints);
        constraints.gridy++;
        // Only the last panel gets vertical weight, so spare height collects at the bottom and the
        // stack stays at the top.
        constraints.weighty = 1.0;
        leftPanel.add(bigdataPanel,constraints);

        //Assemble blockPanel and outputColsPanel together into rightPanel.
        JPanel rightPanel = new JPanel(new GridBagLayout());
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        rightPanel.add(blockPanel,constraints);
        constraints.gridy++;
        // The block panel keeps its natural height and the output-columns panel with its table
        // stretches into the rest.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1.0;
        rightPanel.add(outputColsPanel,constraints);

        //Assemble leftPanel and rightPanel together into mainPanel, which is what is
        //returned
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setName(MinerApp.getText("SplusScriptDialog_otherTabLabel"));
        // The left column keeps its preferred width in WEST; the right column in CENTER takes the
        // remaining width.
        mainPanel.add(leftPanel,BorderLayout.WEST);
        mainPanel.add(rightPanel,BorderLayout.CENTER);
        return mainPanel;
    }

    private JPanel createParametersTablePanel() {
        // Built with false, so parameter names are stored exactly as typed, without the delimiter
        // wrapping that NameValuePanel can add.
        m_parameterPanel = new NameValuePanel(false);
        return m_parameterPanel;
    }

    private JPanel createNewColsTablePanel() {
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createEmptyBorder(0,15,0,0));

        m_newColsTableModel = new LocalNewColumnsTableModel();
        m_newColsTable = new JTable(m_newColsTableModel);
        // Adds the base dialog's keyboard handling to the table.
        NodeDialog.addKeyboardNavigation(m_newColsTable);
        m_newColsTable.getTableHeader().setReorderingAllowed(false);
        m_newColsTable.setRowSelectionAllowed(false);
        m_newColsTable.setColumnSelectionAllowed(false);
        m_newColsTable.setRowHeight(25);
        // Every column reports String as its class, so this text-field editor covers the name
        // column; type and role get their own combo editors below.
        m_newColsTable.setDefaultEditor(String.class, new DefaultCellEditor(new JTextField()));
        // Type and role can only be picked from columnTypes and columnRoles, each of which begins
        // with an empty entry that is saved as empty text.
        m_newColsTable.getColumn(m_newColsTable.getColumnName(1)).setCellEditor(new DefaultCellEditor(new JComboBox(columnTypes)));
        m_newColsTable.getColumn(m_newColsTable.getColumnName(2)).setCellEditor(new DefaultCellEditor(new JComboBox(columnRoles)));

        JScrollPane scrollingTable = new JScrollPane(m_newColsTable);
        tablePanel.add(scrollingTable,BorderLayout.CENTER);
        // Gives the table area a minimum of 300 by 100 pixels inside the output-columns panel.
        Dimension dim = new Dimension(300,100);
        tablePanel.setMinimumSize(dim);
        tablePanel.setSize(dim);

        return tablePanel;
    }

    /**
     * Remembers the component focus last came from or went to; on a permanent focus loss it clicks
     * that component if it is a button, and on a temporary loss it asks that component for focus.
     */
    private class CBFocusListener implements FocusListener {
        private Component last = null;
        public CBFocusListener() { }
        public void focusGained(FocusEvent e) {
            last = e.getOppositeComponent();
        }
        public void focusLost(FocusEvent e) {
            Component comp = e.getOppositeComponent();
            // When the event names no opposite component, the one remembered from earlier events
            // is used; otherwise the new one is remembered.
            if (comp == null) { comp = last;
            }
            else { last = comp; }
            if (!e.isTemporary()) {
                if (comp instanceof AbstractButton) {
                    ((AbstractButton) comp).doClick();
                }
            }
            else {
                if (comp instanceof JComponent) {
                    ((JComponent) comp).requestFocus();
                }
            }
        }
    }

    /**
     * Accepts an insertion only if the resulting whole text is a prefix of "Multiple" or reads as
     * a number; a refused insertion is silently dropped and the text stays as it was. Deletions
     * are not checked here.
     */
    private class InputDocument extends PlainDocument {
        public void insertString(int offset, String s, AttributeSet attributeSet)
                                                        throws BadLocationException {
            String pre = getText(0,offset);
            String post = getText(offset,getLength()-offset);
            String full = pre + s + post;
            // Case-sensitive prefix test on the text after the insertion: "M", "Mul" and
            // "Multiple" pass, "mul" does not, and "Multiples" fails here and then fails the
            // number test too.
            if ("Multiple".startsWith(full)) {
                super.insertString(offset,s,attributeSet);
                return;
            }
            try {
                // Try it as exponent of a double.
                int eIndex = full.indexOf('e');
                // The lowercase 'e' is searched first; only when there is none is 'E' tried.
                if (eIndex == -1) { eIndex = full.indexOf('E'); }
                if (eIndex != -1) {
                    // It's an exponent, so only the whole part must parse as a long.
                    String longPart = full.substring(0,eIndex);
                    // The part before the exponent must be a whole number: "12e" keeps "12", while
                    // a bare "e" gives "" and is refused.
                    Long.parseLong(longPart);
                    // Adding an extra 1 shouldn't change the validity.
                    Double.parseDouble(full + "1");
                }
                else {
                    // Without an exponent the whole text is parsed, so typing "3" after "1" gives
                    // "13". A lone "-" typed on its own fails to parse and is dropped.
                    Long.parseLong(full);
                }
                // Reached only when every parse above succeeded.
                super.insertString(offset,s,attributeSet);
            } catch (Exception e) {
            }
        }
    }


    /**
     * Fixed grid of 50 name/value rows, all cells set to empty text at construction and on each
     * clear, so the table holds at most 50 entries.
     */
    private static class LocalParametersTableModel extends AbstractTableModel {

        private final int TABLE_NUM_ROWS = 50;

        private String[][] tableData = new String[TABLE_NUM_ROWS][2];
        private final String[] tableColumnNames = new String[] {
            MinerApp.getText("SplusScriptDialog_parameterTableNameLabel"),
            MinerApp.getText("SplusScriptDialog_parameterTableValueLabel") };

        public LocalParametersTableModel() {
            super();
            clearTableData();
        }


        /**
         * Resets every cell to empty text; NameValuePanel.restoreProperties calls it before
         * filling rows so leftovers from another node disappear.
         */
        public void clearTableData() {
            for (int i = 0; i < TABLE_NUM_ROWS; i++) {
                tableData[i][0] = "";
                tableData[i][1] = "";
            }
        }

        //API AbstractTableModel Methods
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell can be edited.
            return true;
        }

        public String getColumnName(int column) {
            return tableColumnNames[column];
        }

        public int getRowCount() {
            // Always 50 rows, whether or not they are filled; save code skips rows with blank
            // names.
            return TABLE_NUM_ROWS;
        }

        public int getColumnCount() {
            return tableData[0].length;
        }

        public Class getColumnClass(int columnIndex) {
            // Reports the class of the row-0 cell, String after clearTableData, which makes JTable
            // use its String editor and renderer.
            return tableData[0][columnIndex].getClass();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return tableData[rowIndex][columnIndex];
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Stores the value cast to String, so a value of any other type here raises
            // ClassCastException.
            tableData[rowIndex][columnIndex] = (String)aValue;
        }

    } // END class LocalParametersTableModel

    /**
     * Same fixed 50-row layout as the parameters model, with three text columns for name, type and
     * role.
     */
    private class LocalNewColumnsTableModel extends AbstractTableModel {

        private final int TABLE_NUM_ROWS = 50;

        private String[][] tableData = new String[TABLE_NUM_ROWS][3];
        private final String[] tableColumnNames = new String[] {
            MinerApp.getText("SplusScriptDialog_newColsTableNameLabel"),
            MinerApp.getText("SplusScriptDialog_newColsTableTypeLabel"),
            MinerApp.getText("SplusScriptDialog_newColsTableRoleLabel") };

        public LocalNewColumnsTableModel() {
            super();
            clearTableData();
        }


        /**
         * Resets all three cells of every row to empty text.
         */
        public void clearTableData() {
            for (int i = 0; i < TABLE_NUM_ROWS; i++) {
                tableData[i][0] = "";
                tableData[i][1] = "";
                tableData[i][2] = "";
            }
        }

        //API AbstractTableModel Methods
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        public String getColumnName(int column) {
            return tableColumnNames[column];
        }

        public int getRowCount() {
            return TABLE_NUM_ROWS;
        }

        public int getColumnCount() {
            return tableData[0].length;
        }

        public Class getColumnClass(int columnIndex) {
            // The class comes from the row-0 cell, String after a clear, which is what the String
            // default editor set in createNewColsTablePanel matches.
            return tableData[0][columnIndex].getClass();
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            return tableData[rowIndex][columnIndex];
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            tableData[rowIndex][columnIndex] = (String) aValue;
        }

    } // END class LocalNewColumnsTableModel

    /**
     * Always ends by showing one message: a license error, "complete" as information, "partial" or
     * any other parse result as an error, or the preset fallback text when the parse call throws,
     * after the exception has been printed to standard output.
     */
    protected void doParseTest(String text) {
        String msg = "[Error performing parse test]";
        int msgType = JOptionPane.ERROR_MESSAGE;

        // Before parsing, check that S-PLUS is licensed.
        if (!MinerApp.isSplusLicensed()) {
            msg = MinerApp.getText("SplusScriptDialog_parseMsg_SplusNotLicensed");
            msgType = JOptionPane.ERROR_MESSAGE;
        }
        else {
            try {
                String parseResult =
                    MinerApp.splusParseTest("{" + text + "}");
                if (parseResult.equals("complete")) {
                    msg = MinerApp.getText("SplusScriptDialog_parseMsg_complete");
                    msgType = JOptionPane.INFORMATION_MESSAGE;
                }
                else if (parseResult.equals("partial")) {
                    msg = MinerApp.getText("SplusScriptDialog_parseMsg_partial");
                    msgType = JOptionPane.ERROR_MESSAGE;
                }
                else {
                    // For any result other than "complete" or "partial", the result text itself is
                    // shown as the error detail below the message.
                    msg = MinerApp.getText("SplusScriptDialog_parseMsg_error") + "\n\n\t" + parseResult;
                    msgType = JOptionPane.ERROR_MESSAGE;
                }
            } catch (Exception ex) {
                System.out.println(ex);
            }
        }

        AcceleratorOptionPane.showOKDialog(tabbedPane,msg, MinerApp.getText("SplusScriptDialog_parseTestDialogTitle"), msgType);
    }


    protected void doLoad(JTextArea textArea) {
        // Starts from the folder of the last loaded file, made absolute through MinerApp, or from
        // the S+ working directory before any file has been loaded.
        String defaultPath = (lastLoadFileName == null ?
                              SplusSystem.getCwd().getAbsolutePath() :
                              MinerApp.getAbsolutePath(lastLoadFileName));
        WideFileChooser chooser = new WideFileChooser(defaultPath);

        // Cancel, or a chooser that returns no file, leaves the text area unchanged.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        File selectedFile = chooser.getSelectedFile();
        if (selectedFile == null) return;
        // Remembered before reading, so even a file that then fails to load sets the next default
        // location; being an instance field on the shared dialog, it carries across nodes.
        lastLoadFileName = selectedFile.getAbsolutePath();
        try {
            FileInputStream ins = new FileInputStream(selectedFile);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            int blockSize = 4096;
            byte[] buf = new byte[blockSize];
            int numRead = 0;
            // Copies the file in 4096-byte blocks until read returns -1, so files of any length
            // are read whole.
            while (numRead != -1) {
                numRead = ins.read(buf,0,buf.length);
                if (numRead != -1) {
                    os.write(buf,0,numRead);
                }
            }
            ins.close();
            os.close();
            // The bytes are decoded with the platform default charset and replace the whole script
            // text.
            textArea.setText(os.toString());
        } catch (Exception e) {
            // On any failure the text area keeps its old content and the exception message is
            // shown.
            AcceleratorOptionPane.showOKDialog(tabbedPane,
                    "Cannot load file.  An error occurred:" +
                    "\n\n\t" + e.getMessage(),
                    "Error Loading File",JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    } // END doLoad


    protected void doEdit(JTextArea textArea) {
        try {
            // The script goes to a fresh temporary file in the application's temp directory, which
            // the external editor then opens.
            File tempFile = File.createTempFile("editScript",".txt",
                new File(MinerApp.getTempDir()));
            FileOutputStream fos = new FileOutputStream(tempFile);
            // If OS is Windows, we need to convert to DOS line endings
            String text = textArea.getText();
            if (MinerApp.isWindowsOS()) {
                // On Windows bare newlines become CRLF so the default editor shows separate lines;
                // the carriage returns are removed again when the file is read back.
                text = unix2Dos(text);
            }
            // Written with the platform default charset, matching how the file is decoded after
            // editing.
            fos.write(text.getBytes());
            fos.close();

            // A configured "textEditor" option wins; when it is empty, notepad.exe is used on
            // Windows and emacs elsewhere.
            String app = MinerApp.getGlobalOptions().getValue("textEditor","");
            if (app.length() == 0) {
                app = (MinerApp.isWindowsOS() ? "notepad.exe" : "emacs");
            }
            Process process =
                Runtime.getRuntime().exec(new String[] { app,
                                          tempFile.getAbsolutePath() });
            // Blocks the calling thread, here the button's event thread, until the editor process
            // exits, so the dialog does not respond while the editor is open.
            process.waitFor();
            // Only an exit value of 0 reads the file back; any other exit value leaves the script
            // unchanged.
            if (process.exitValue() == 0) {
                FileInputStream ins = new FileInputStream(tempFile);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int blockSize = 4096;
                byte[] buf = new byte[blockSize];
                int numRead = 0;
                while (numRead != -1) {
                    numRead = ins.read(buf,0,buf.length);
                    if (numRead != -1) {
                        bos.write(buf,0,numRead);
                    }
                }
                ins.close();
                bos.close();
                if (MinerApp.isWindowsOS())
                    textArea.setText(bos.toString().replaceAll("\r",""));
                else
                    textArea.setText(bos.toString());
            }
        } catch (Exception e) {
            // Failure to create, write, launch or read shows the exception message and keeps the
            // current script.
            AcceleratorOptionPane.showOKDialog(tabbedPane,
                    "Cannot edit file.  An error occurred:" +
                    "\n\n\t" + e.getMessage(),
                    "Error Editing File",JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    } // END doEdit 


    /**
     * Turns each newline not already preceded by a carriage return into CRLF: "a\nb" gives
     * "a\r\nb", "a\r\nb" is unchanged, "a\n" gives "a\r\n", and "" gives "".
     */
    private String unix2Dos(String unixStr) {
        String dosStr = new String();
        int end = 0;
        int start = 0;
        while (end < unixStr.length()) {
            // Finds the next newline from start; with none left, the rest of the text is copied
            // and the loop ends.
            end = unixStr.indexOf("\n", start);
            if (end == -1) {
                dosStr += unixStr.substring(start, unixStr.length());
                break;
            }
            dosStr += unixStr.substring(start, end);
            // The end > 0 test keeps substring from reaching index -1 when the text begins with a
            // newline.
            dosStr += (end > 0 && unixStr.substring(end-1, end).equals("\r")) ? "\n" : "\r\n";
            // Moves past the newline so the next search starts on the following line; a newline as
            // the last character ends the loop with nothing more to copy.
            end++;
            start = end;
        }
        return dosStr;
    } // END unix2Dos


    /**
     * Derives enabled states only; it never changes a selection, so values in disabled controls
     * are still saved. For example, choosing advanced requirements disables the block, row, output
     * and new-column controls and enables the template button.
     */
    private void updateRequirementsControls() {
        boolean simpleReqs = m_simpleRequirementsRadioButton.isSelected();
        boolean singleBlock = m_singleBlockRadioButton.isSelected();
        boolean prespecifiedOutputs =
            m_prespecifiedOutputsRadioButton.isSelected();
        boolean runningBigdataScript =
            m_bigdataCheckBox.isSelected();

        //Enable or disable controls.
        m_insertTemplateButton.setEnabled(!simpleReqs);
        // Block and row choices apply only with simple requirements and no big data script; with
        // big data checked they are disabled even under simple requirements.
        boolean rowHandling = (simpleReqs && !runningBigdataScript);
        m_singleBlockRadioButton.setEnabled(rowHandling);
        m_multipleBlocksRadioButton.setEnabled(rowHandling);
        // All rows and max rows need a single block too, and the row count field also needs max
        // rows selected, e.g. simple, single block and max rows enables the field.
        m_allRowsRadioButton.setEnabled(rowHandling && singleBlock);
        m_maxRowsRadioButton.setEnabled(rowHandling && singleBlock);
        m_maxRowsTextField.setEnabled(rowHandling && singleBlock &&
                                      m_maxRowsRadioButton.isSelected());
        m_dynamicOutputsRadioButton.setEnabled(simpleReqs);
        m_prespecifiedOutputsRadioButton.setEnabled(simpleReqs);
        // Copying input columns and defining new ones apply only to simple requirements with
        // prespecified outputs.
        m_copyInputColsCheckBox.setEnabled(simpleReqs && prespecifiedOutputs);
        m_newColsCheckBox.setEnabled(simpleReqs && prespecifiedOutputs);

        // These require custom handling.
        boolean enableTable = (simpleReqs && prespecifiedOutputs &&
                               m_newColsCheckBox.isSelected());
        // Before disabling the table, any open cell edit is committed so no editor stays active on
        // a table the user cannot reach.
        if (!enableTable) {
            // Stop editing new column names table, if another component has focus.
            if (m_newColsTable.isEditing()) {
                m_newColsTable.getCellEditor().stopCellEditing();
            }
        }
        m_newColsTable.setEnabled(enableTable);
    }

    /**
     * Handles clicks on the load, edit and parse buttons drawn in the script
     * panel, performing the matching action on the text area.
     */
    private class ScriptButtonListener implements ActionListener {

        /**
         * The text area that load, edit and parse act on, fixed when the listener is made.
         */
        JTextArea m_textArea = null;

        public ScriptButtonListener(JTextArea textArea) {
            m_textArea = textArea;
        }

        public void actionPerformed(ActionEvent ae) {
            Object source = ae.getSource();
            if (source instanceof JButton) {
                // Matching on label text means the three labels must differ; if two were equal,
                // the earlier branch would always win.
                String buttonText = ((JButton)source).getText();
                if (buttonText.equals(MinerApp.getText("SplusScriptDialog_loadButton"))) {
                    doLoad(m_textArea);
                }
                else if (buttonText.equals(MinerApp.getText("SplusScriptDialog_editButton"))) {
                    doEdit(m_textArea);
                }
                else if (buttonText.equals(MinerApp.getText("SplusScriptDialog_parseButton"))) {
                    doParseTest(m_textArea.getText());
                }
            }
        }
    }


    /**
     * Name/value table stored under a caller-given property path, one child property per named
     * row; with stripPercent set, names get XTNetwork.PARAMETER_DELIMITER added on save and
     * removed on restore.
     */
    public static class NameValuePanel extends JPanel {

        private LocalParametersTableModel m_parametersTableModel;
        private JTable m_parametersTable;
        private boolean m_stripPercent;

        public NameValuePanel(boolean stripPercent) {
            super(new BorderLayout());
            setBorder(BorderFactory.createEmptyBorder(0,15,0,0));
            // Chooses whether saved names are wrapped in the delimiter and restored names are
            // unwrapped.
            m_stripPercent = stripPercent;
            m_parametersTableModel = new LocalParametersTableModel();
            m_parametersTable = new JTable(m_parametersTableModel);
            NodeDialog.addKeyboardNavigation(m_parametersTable);
            m_parametersTable.getTableHeader().setReorderingAllowed(false);
            m_parametersTable.setRowSelectionAllowed(false);
            m_parametersTable.setColumnSelectionAllowed(false);
            JScrollPane scrollingTable = new JScrollPane(m_parametersTable);
            add(scrollingTable,BorderLayout.CENTER);
        }

        /**
         * Adds entries under prePath without deleting what is already there; the dialog's
         * saveProperties removes the subtree first so deleted rows do not linger.
         */
        public void saveProperties(XTProps props, String[] prePath) {

            // Stop editing parameters table, if another component has focus.
            if (m_parametersTable.isEditing()) {
                m_parametersTable.getCellEditor().stopCellEditing();
            }

            // Copies prePath and leaves one extra slot for each row's name, e.g.
            // {"scriptArguments"} becomes {"scriptArguments", name}.
            String[] path = new String[prePath.length+1];
            for (int i = 0; i < prePath.length; i++) path[i] = prePath[i];

            int numRows = m_parametersTableModel.getRowCount();
            String str = "";
            for (int i = 0; i < numRows; i++) {
                str = ((String)m_parametersTableModel.getValueAt(i,0)).trim();
                // Rows whose trimmed name is empty are skipped along with their values.
                if (str.length() > 0) {
                    if (m_stripPercent) {
                        // Adds the delimiter only on sides that lack it, so a name already wrapped
                        // is not wrapped twice.
                        if (!str.startsWith(XTNetwork.PARAMETER_DELIMITER))
                            str = XTNetwork.PARAMETER_DELIMITER + str;
                        if (!str.endsWith(XTNetwork.PARAMETER_DELIMITER))
                            str += XTNetwork.PARAMETER_DELIMITER;
                    }
                    path[prePath.length] = str;
                    // The value is trimmed; a repeated name writes the same path again, so the
                    // later row's value is the one kept.
                    props.set(path,((String)m_parametersTableModel.getValueAt(i,1)).trim());
                }
            }
        } // END saveProperties


        public void restoreProperties(XTProps props, String[] prePath) {

            // Stop editing parameters table, if another component has focus.
            if (m_parametersTable.isEditing()) {
                m_parametersTable.getCellEditor().stopCellEditing();
            }

            // Clears all rows first so the panel shows only this property set.
            m_parametersTableModel.clearTableData();
            // Names and values are read as two lists, and row i takes the i-th entry of each.
            Vector names = props.getSubProperties(prePath);
            Vector values = props.getSubPropertyValues(prePath);

            for (int i = names.size()-1; i >=0; i--) {
                String name = (String)names.elementAt(i);
                // Strip % signs from name.
                if (m_stripPercent &&
                    name.startsWith(XTNetwork.PARAMETER_DELIMITER) &&
                    name.endsWith(XTNetwork.PARAMETER_DELIMITER) &&
                    name.length() > 2) {
                    name = name.substring(1,name.length() - 1);
                }
                // A blank name leaves its row empty.
                if (name.length() > 0) {
                    m_parametersTableModel.setValueAt(name,i,0);
                    m_parametersTableModel.setValueAt(values.elementAt(i),i,1);
                }
            }
        } // END restoreProperties

    } // END class NameValuePanel

    // Private Variables
    private JTextArea functionTextArea;
    private JComboBox numInputsComboBox;
    private JComboBox numOutputsComboBox;
    private JCheckBox showResultsCheckBox;
    private JCheckBox storeForViewCheckBox;
    private JCheckBox m_showParametersTableCheckBox;
    private JCheckBox m_bigdataCheckBox;
    /**
     * Null until the first file is loaded; after that it sets the chooser's starting location.
     */
    private String lastLoadFileName = null;
    private JPanel m_settingsPanel;
    private NameValuePanel m_parameterPanel;
    private JRadioButton m_simpleRequirementsRadioButton;
    private JRadioButton m_advancedRequirementsRadioButton;
    private JButton m_insertTemplateButton;
    private JButton m_parseButton;
    private JRadioButton m_singleBlockRadioButton;
    private JRadioButton m_multipleBlocksRadioButton;
    private JRadioButton m_allRowsRadioButton;
    private JRadioButton m_maxRowsRadioButton;
    private JTextField m_maxRowsTextField;
    private JRadioButton m_dynamicOutputsRadioButton;
    private JRadioButton m_prespecifiedOutputsRadioButton;
    private JCheckBox m_copyInputColsCheckBox;
    private JCheckBox m_newColsCheckBox;
    private JTable m_newColsTable;
    private LocalNewColumnsTableModel m_newColsTableModel;
    private ActionListener m_requirementsListener;
    /**
     * Shared item list for both port combos; the inputs combo also gets "Multiple" added.
     */
    private static final String[] range =
        new String[] { "0", "1", "2", "3", "4", "5" };
    /**
     * The single dialog returned by getInstance.
     */
    private static SplusScriptDialog instance = null;
    /**
     * Script shown when a node has no stored "function" property.
     */
    private static final String DEFAULT_FUNCTION = MinerApp.getText("SplusScriptDialog_exampleScript");
    /**
     * Text the insert-template button puts at the top of the script.
     */
    private static final String TEST_EXAMPLE_CODE = MinerApp.getText("SplusScriptDialog_exampleTestCode");
    /**
     * Type choices for new output columns; the leading empty entry allows leaving a type unset.
     */
    private static final String[] columnTypes = new String[] { "",
        XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG,
        XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG,
        XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
        XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG }; 
    /**
     * Role choices for new output columns, also beginning with an empty entry.
     */
    private static final String[] columnRoles = new String[] { "",
        XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG,
        XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG,
        XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG,
        XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG }; 
}
