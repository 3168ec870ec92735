/*
 * A singleton Swing dialog edits the settings of a SAS file read: the file path, the SAS file
 * type, an optional formats file path, and which dataset to read, chosen by name or by number.
 * restoreSpecialFileProperties copies XTProps values into the widgets, and
 * saveSpecialFileProperties writes them back; both use the widget fields that createOptionsPanel
 * assigns. The type combo box controls what is enabled. The dataset radio buttons and their fields
 * work only for the transport type at index 4, and the formats file controls only for the version
 * 7/8/9 type at index 0. The parallel type arrays must keep these two positions.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ReadSASFileDialog extends ReadOtherFileDialog
{

    /**
     * The instance is created on the first call and reused after that; the browse buttons also
     * pass this static instance as the owner of their file chooser.
     */
    public static ReadSASFileDialog getReadSASFileDialog()
    {
        if (m_ReadSASFileDialog == null)
            m_ReadSASFileDialog = new ReadSASFileDialog();
        return m_ReadSASFileDialog;
    }

    /**
     * Protected so that callers go through getReadSASFileDialog; the minimum and the initial size
     * are both 525 by 600.
     */
    protected ReadSASFileDialog()
    {
        Dimension min = new Dimension(525, 600);
        setMinimumSize(min);
        setSize(min);
    }

    /**
     * Defaults apply when a key is absent: type "SAS7", dataset chosen by name, and empty text
     * fields.
     */
    protected void restoreSpecialFileProperties(XTProps props)
    {
        String type = props.getValue("fileType", "SAS7");
        setComboBoxFromTypeString(type, m_typeCodeList, m_typeComboBox);

        String currentPath = props.getValue("filePath", "");
        m_fileNameTextField.setText(currentPath);

        String formatsFilePath = props.getValue("sasFormatFile", "");
        m_formatsFileNameTextField.setText(formatsFilePath);

        boolean useDBTable = props.getBoolean("useDbTable", true);
        rbTableName.setSelected(useDBTable);

        // Both buttons share a ButtonGroup, so when both flags are true the number button,
        // selected second, wins; a false flag does not clear a button that is already selected.
        boolean useDBPage = props.getBoolean("usePageNumber", false);
        rbTableNumber.setSelected(useDBPage);

        String sDbTable = props.getValue("dbTable", "");
        // save writes the dataset value under both "dbTable" and "worksheet", so a value stored
        // under either key is restored here.
        if (sDbTable.length() <= 0)
            sDbTable = props.getValue("worksheet", "");

        tfTableName.setText(sDbTable);
        tfTableNumber.setText(props.getValue("pageNumber", ""));
    }

    /**
     * The code string is taken from m_typeCodeList by the combo index, so combo order must match
     * the code order.
     */
    protected void saveSpecialFileProperties(XTProps props)
    {
        String filename = m_fileNameTextField.getText();
        props.set("filePath", filename);

        String formatsFileName = m_formatsFileNameTextField.getText();
        props.set("sasFormatFile", formatsFileName);

        props.set("fileType", m_typeCodeList[m_typeComboBox.getSelectedIndex()]);

        int selectedType = m_typeComboBox == null? 0 : m_typeComboBox.getSelectedIndex();

        boolean useDBTable = rbTableName.isSelected();
        boolean useDBPage = rbTableNumber.isSelected();
        // Only the text of the selected option is kept, trimmed; the other option is saved as
        // empty.
        String dbTable = useDBTable ? tfTableName.getText().trim() : "";
        String dbPage = useDBPage ? tfTableNumber.getText().trim() : "";

        // Dataset settings apply only to transport files, so every other type saves the defaults.
        // For example, type index 0 with the number option and "3" saves useDbTable true,
        // usePageNumber false and pageNumber "".
        if (selectedType != m_SASTransportSelectedTypeIndex)
        {
            useDBTable = true;
            useDBPage = false;
            dbTable = "";
            dbPage = "";
        }

        props.set("useDbTable", useDBTable);
        props.set("usePageNumber", useDBPage);
        props.set("dbTable", dbTable);
        // The dataset value is saved under two keys to match the fallback in
        // restoreSpecialFileProperties.
        props.set("worksheet", dbTable);
        props.set("pageNumber", dbPage);
    }


    /**
    * Updates the enabled state of the radio input fields (Name, Number).
    */
    public void updateRadioButtonFields(boolean enabled)
    {
        // A field is enabled only when the caller's flag is true and its own radio button is
        // selected. For example, enabled true with the name option selected turns the name field
        // on and the number field off.
        boolean selected = rbTableName.isSelected();
        tfTableName.setEnabled(enabled & selected);
        selected = rbTableNumber.isSelected();
        tfTableNumber.setEnabled(enabled & selected);
    }

    /**
     * Runs on every type change. First the base class checks the file name against the extensions
     * of the newly selected type, then the type-dependent controls are switched on or off.
     */
    public void checkTypeOptionsOnComboBoxAction(JTextField fileNameTextField, String[][] extensionList, JComboBox typeComboBox)
    {
        ReadOtherFileDialog.checkFileNameOnComboBoxAction(fileNameTextField, extensionList, typeComboBox);

        int selectedType = typeComboBox == null? 0 : typeComboBox.getSelectedIndex();
        boolean enabled = false;
        if (selectedType == m_SASTransportSelectedTypeIndex)
            enabled = true;
        rbTableName.setEnabled(enabled);
        rbTableNumber.setEnabled(enabled);
        // setAction with an unnamed AbstractAction clears the text and mnemonic that the
        // constructor set, so they are reapplied here. charAt(0) needs non-empty hotkey text.
        rbTableName.setText(MinerApp.getText("ReadSASFileDialog_rbDatasetName"));
        rbTableName.setMnemonic(MinerApp.getText("ReadSASFileDialog_rbDatasetNameHotkey").charAt(0));
        rbTableNumber.setText(MinerApp.getText("ReadSASFileDialog_rbDatasetNumber"));
        rbTableNumber.setMnemonic(MinerApp.getText("ReadSASFileDialog_rbDatasetNumberHotkey").charAt(0));

        boolean enabledFormats = false;
        if (selectedType == m_SAS789SelectedTypeIndex)
            enabledFormats = true;
        // Formats file controls are active only for the SAS 7/8/9 type, the only type that has a
        // formats list.
        m_browseFormatsButton.setEnabled(enabledFormats);
        m_formatsFileNameTextField.setEnabled(enabledFormats);

        // The same flag is passed on, so each text field follows both the type and its radio
        // button.
        updateRadioButtonFields(enabled);
    }

    /**
     * Accepts an empty value or a non-negative int and clears anything else. For example, " 12 "
     * becomes "12", while "-1", "abc" and "3000000000" become "". Blank text returns early and is
     * left untrimmed.
     */
    public void checkTableNumber(JTextField field)
    {
        if (field == null)
            return;
        String sValue = field.getText().trim();
        if (sValue.length() <= 0) return;
        int iValue;
        try
        {
            iValue = Integer.parseInt(sValue);
            // throw null raises a NullPointerException, which the catch below handles like a parse
            // failure, so negatives take the same clearing path.
            if (iValue < 0) throw null;
        }
        catch (Exception e)
        {
            sValue = "";
        }
        field.setText(sValue);
    }

    private static void checkSASFormatsFileName(JTextField fileNameTextField)
    {
        // The trimmed text is written back, so the field loses its leading and trailing spaces.
        String fileName = fileNameTextField.getText().trim();
        File filePtr = new File(fileName);
        fileNameTextField.setText(fileName);
        if (fileName.equals(""))
        {
        }
        else if ((!filePtr.exists()) && (!fileName.endsWith(File.separator)))
        {
            if (MinerApp.isWindowsOS() && "\\\\".equals(filePtr.getParent()))
            {
                // disable check for UNC format filename on Windows
            }
            else if (fileName.startsWith(XTNetwork.PARAMETER_DELIMITER) && fileName.endsWith(XTNetwork.PARAMETER_DELIMITER))
            {
                // disable check for parameterized filename
            }
            else
            {
            }
        }
    }

    // ====================================================================================
    //
    // Overridden methods: Interface
    //
    // ====================================================================================

    public JPanel createOptionsPanel()
    {
        // Builds the file row at the top, the options grid and sample panel below it, and the
        // preview in the centre.
        JPanel optionsPanel = new JPanel(new BorderLayout());

        optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        //
        // Top dialog panel - Filename
        //

        JPanel saveFilePanel = new JPanel(new GridBagLayout());

        m_fileNameTextField = new JTextField(25);
        // Pressing Enter and a permanent loss of focus both rerun the file name check against the
        // selected type's extensions.
        m_fileNameTextField.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);
            }
        });

        m_fileNameTextField.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                // Temporary focus loss, such as another window briefly taking focus, does not
                // trigger the check.
                if (!e.isTemporary())
                {
                    checkReadFileName(m_fileNameTextField, m_extensionList, m_typeComboBox);
                }
            }
        });

        JLabel fileNameLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_filename"));
        fileNameLabel.setDisplayedMnemonic(KeyEvent.VK_F);

        JButton browseButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // Browses with the data file extensions and the type descriptions.
                browseReadFileName(m_ReadSASFileDialog, m_fileNameTextField, m_extensionList, m_typeDescriptionList, m_typeComboBox);
            }
        });
        browseButton.setMnemonic(KeyEvent.VK_B);
        // The F mnemonic on the label moves focus to the browse button.
        fileNameLabel.setLabelFor(browseButton);

        m_formatsFileNameTextField = new JTextField(25);
        m_formatsFileNameTextField.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkSASFormatsFileName(m_formatsFileNameTextField);
            }
        });
        m_formatsFileNameTextField.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {
                    checkSASFormatsFileName(m_formatsFileNameTextField);
                }
            }
        });

        JLabel formatsFileNameLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_formatsFilename"));
        formatsFileNameLabel.setDisplayedMnemonic(KeyEvent.VK_S);

        m_browseFormatsButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // Browses with the formats extension list and description instead of the data file
                // lists.
                browseReadFileName(m_ReadSASFileDialog, m_formatsFileNameTextField, m_extensionFormatsList, m_typeFormatsDescriptionList, m_typeComboBox);
            }
        });
        m_browseFormatsButton.setMnemonic(KeyEvent.VK_B);
        formatsFileNameLabel.setLabelFor(m_browseFormatsButton);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(5, 5, 5, 5);

        // File row: the label spans two columns, the text field spans six from column 2 and takes
        // the extra width, and the button sits at column 8.
        constraints.gridwidth = 2;
        constraints.weightx = 0.0;
        saveFilePanel.add(fileNameLabel, constraints);
        constraints.gridwidth = 6;
        constraints.gridx = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        saveFilePanel.add(m_fileNameTextField, constraints);
        constraints.gridx = 8;
        constraints.weightx = 0.0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        saveFilePanel.add(browseButton, constraints);


        //
        // Middle dialog panel - Other options
        //

        JPanel moreOptionsPanel = new JPanel(new GridBagLayout());

        moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JLabel typeLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_type"));
        typeLabel.setDisplayedMnemonic(KeyEvent.VK_Y);

        // The items are the descriptions; the selected index maps by position to m_typeCodeList
        // and m_extensionList.
        m_typeComboBox = new JComboBox<String>(m_typeDescriptionList);
        m_typeComboBox.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkTypeOptionsOnComboBoxAction(m_fileNameTextField, m_extensionList, m_typeComboBox);
            }
        });
        typeLabel.setLabelFor(m_typeComboBox);

        JLabel defaultStringTypeLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_columnType"));
        defaultStringTypeLabel.setDisplayedMnemonic('t');
        // Offers the string or categorical tag as the default column type; the save and restore
        // methods in this class do not use it.
        m_defaultStringColumnTypeComboBox = new JComboBox<>(new Object[]{XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG});
        defaultStringTypeLabel.setLabelFor(m_defaultStringColumnTypeComboBox);

        rbTableName = new JRadioButton(MinerApp.getText("ReadSASFileDialog_rbDatasetName"));
        rbTableName.setMnemonic(MinerApp.getText("ReadSASFileDialog_rbDatasetNameHotkey").charAt(0));
        rbTableName.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Passing true is enough because a disabled radio button fires no action, and the
                // buttons are enabled only for the transport type.
                updateRadioButtonFields(true);
            }
        });
        tfTableName = new JTextField(25);

        rbTableNumber = new JRadioButton(MinerApp.getText("ReadSASFileDialog_rbDatasetNumber"));
        rbTableNumber.setMnemonic(MinerApp.getText("ReadSASFileDialog_rbDatasetNumberHotkey").charAt(0));
        rbTableNumber.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateRadioButtonFields(true);
            }
        });
        tfTableNumber = new JTextField(25);
        tfTableNumber.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkTableNumber(tfTableNumber);
            }
        });
        tfTableNumber.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                if (!e.isTemporary())
                {
                    checkTableNumber(tfTableNumber);
                }
            }
        });

        //
        // Group the radio buttons.
        ButtonGroup group = new ButtonGroup();
        // The group keeps at most one of the two options selected.
        group.add(rbTableName);
        group.add(rbTableNumber);

        //
        // Add other options
        //

        Insets noIndent = new Insets(0, 0, 0, 0);
        Insets indent = new Insets(0, 5, 0, 8);
        // The type row is row 0; gridy++ gives the dataset name row 1, the number row 2, the
        // formats file row 3 and the column type row 4.
        int gridy = 1;

        constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;

        // Type combo box
        moreOptionsPanel.add(typeLabel, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.insets = indent;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_typeComboBox, constraints);

        // Datasets
        constraints.gridx = 0;
        // Constraints are reused from row to row, so gridx, width, insets and fill are reset for
        // each new row.
        constraints.gridy = gridy++;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.insets = noIndent;
        constraints.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(rbTableName, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = indent;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(tfTableName, constraints);

        constraints.gridx = 0;
        constraints.gridy = gridy++;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.insets = noIndent;
        constraints.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(rbTableNumber, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = indent;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(tfTableNumber, constraints);

        // Format file
        constraints.gridx = 0;
        constraints.gridy = gridy++;
        constraints.weightx = 0.0;
        constraints.gridwidth = 1;
        constraints.insets = noIndent;
        constraints.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(formatsFileNameLabel, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = indent;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_formatsFileNameTextField, constraints);
        // The formats browse button is the only component in column 2.
        constraints.gridx = 2;
        constraints.weightx = 0.0;
        constraints.weighty = 1.0;
        constraints.insets = indent;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_browseFormatsButton, constraints);


        constraints.gridx = 0;
        constraints.gridy = gridy++;
        constraints.weightx = 0.0;
        constraints.insets = noIndent;
        constraints.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(defaultStringTypeLabel, constraints);
        constraints.gridx = 1;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = indent;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_defaultStringColumnTypeComboBox,constraints);


        //
        // Add to the dialog
        //

        JPanel topPanel = new JPanel(new BorderLayout());
        // The file row goes north and the options grid takes the centre of the top panel.
        topPanel.add(saveFilePanel, BorderLayout.NORTH);
        topPanel.add(moreOptionsPanel, BorderLayout.CENTER);
        topPanel.add(createSamplePanel(true), BorderLayout.SOUTH);

        optionsPanel.add(topPanel, BorderLayout.NORTH);
        optionsPanel.add(createPreviewPanel(), BorderLayout.CENTER);

        return optionsPanel;
    }


    // ====================================================================================
    //
    // Class variables
    //
    // ====================================================================================

    // Currently supported SAS versions:
    //      "SAS7"     - SAS Version 7/8/9 *.sas7bdat
    //      "SASV6"    - SAS Windows/OS2 *.sd2
    //      "SAS1"     - SAS HP_IBM_SUN_Unix *.ssd01
    //      "SAS4"     - SAS Dec Unix *.ssd04
    //      "SAS_TPT"  - SAS Transport file *.tpt, *.xpt
    static private String[] m_typeCodeList = {
       "SAS7"
     , "SASV6"
     , "SAS1"
     , "SAS4"
     , "SAS_TPT"
    };
    /**
     * Combo box labels, in the same order as m_typeCodeList.
     */
    static private String[] m_typeDescriptionList = {
       "SAS Version 7/8/9 (*.sas7bdat)"
     , "SAS - Windows/OS2 (*.sd2)"
     , "SAS - HP IBM & SUN Unix (*.ssd01)"
     , "SAS - Dec Unix (*.ssd04)"
     , "SAS Transport File (*.tpt;*.xpt)"
    };
    /**
     * Accepted extensions per type; the transport type accepts two.
     */
    static private String[][] m_extensionList = {
       {".sas7bdat"}
     , {".sd2"}
     , {".ssd01"}
     , {".ssd04"}
     , {".tpt", ".xpt"}
    };
    // Currently supported SAS read formats files:
    //      for S789:     *.sas7bcat
    static private String [] m_typeFormatsDescriptionList = {
        "SAS Version 7/8/9 formats file (*.sas7bcat)"
    };
    /**
     * Extensions for the formats file browse; a single entry.
     */
    static private String[][] m_extensionFormatsList = {
       {".sas7bcat"}
    };

    /**
     * These must equal the positions of "SAS7" and "SAS_TPT" in the type arrays.
     */
    static private int m_SAS789SelectedTypeIndex = 0;
    static private int m_SASTransportSelectedTypeIndex = 4;

    /**
     * Holds the single shared instance that getReadSASFileDialog creates.
     */
    static private ReadSASFileDialog m_ReadSASFileDialog;

    // Options panel
    private JTextField tfTableName;
    /**
     * Dataset selection controls, usable only when the transport type is selected.
     */
    private JRadioButton rbTableName;
    private JTextField tfTableNumber;
    private JRadioButton rbTableNumber;

    /**
     * Formats file controls, enabled only for the SAS 7/8/9 type.
     */
    private JButton m_browseFormatsButton;
    private JTextField m_formatsFileNameTextField;

}
