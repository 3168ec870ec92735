/*
 * Lets the user edit a write-text-file node's settings: file path, delimiter, whether column names
 * are written, missing-value string, date/time format and text encoding. createActions builds the
 * two file-name actions, and createOptionsPanel attaches them to its widgets, so createActions
 * must have run first or the field and button get no action. restoreProperties copies XTProps
 * values into the widgets and saveProperties writes them back under the same keys. onOk may first
 * ask about overwriting an existing file. The static delimiter tables are matched by index.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * <p>Title: Dialog for Write Text Node</p>
 * <p>Description: NodeDialog class for the write text file activity node</p>
 *
 */
public class WriteTextFileDialog extends NodeDialog {


    /**
     * Get an instance of this dialog.
     *
     * @return a singleton instance of this dialog.
     */
    public static WriteTextFileDialog getInstance() {
        // Built on the first call and reused after that, so every node model's
        // showPropertiesDialog gets the same widgets, and restoreProperties must refill them for
        // the node being shown.
        if ( instance == null ) {
            instance = new WriteTextFileDialog();
        }
        return instance;
    }

    /**
     * Constructor
     */
    private WriteTextFileDialog() {
        setResizable(true);
        // 500 by 400 is both the smallest allowed size and the size the dialog opens at.
        Dimension min = new Dimension(500,400);
        setMinimumSize(min);
        setSize(min);
    }


    /**
     * This function is called when the user clicks OK.
     * If the file name has changed, it may
     * create a dialog to ask if the user wants to overwrite a existing file.
     */
    public void onOk() {
        // The && short-circuits, so the overwrite question is only asked when the field text
        // differs from the stored filePath. If checkOverWriteFile returns false, the method
        // returns without calling super.onOk.
        if (WriteOtherFileDialog.hasFilenameChanged(m_fileNameTextField, getNodeModel().getXTProps()) &&
            ! ReadOtherFileDialog.checkOverWriteFile(this, m_fileNameTextField.getText()))
            return;
        super.onOk();
    }

    /**
     * Restore the properties from the XTProps instance associated with the
     * node model to the GUI elements in the dialog.
     */
    public void restoreProperties() {

        // The base class restores its own properties before this dialog reads the node's XTProps.
        super.restoreProperties();

        XTProps props = getNodeModel().getXTProps();

        // The delimiter choice is restored through m_delimiterChars, whose entries line up by
        // index with m_delimiters. The user-defined text field is passed as well because the last
        // entry has no fixed character.
        ReadTextFileDialog.restoreDelimiterComboBox(m_delimiterComboBox,
                                                    m_delimiterChars,
                                                    m_userDefinedDelimiterTextField,
                                                    props);

        m_fileNameTextField.setText(props.getValue("filePath", ""));
        // A missing useColumnNames key means true, the same default WriteTextFileEngineNode uses
        // when it reads this key.
        m_writeColumnNamesCheckBox.setSelected(props.getBoolean("useColumnNames", true));
        m_NAStringTextField.setText(props.getValue("NAString", ""));
        // When no timeDateFormat is stored, the worksheet properties manager's date format string
        // fills the field.
        m_timeDateFormatComboBox.setText(props.getValue("timeDateFormat",
                                 MinerApp.getWorksheetPropertiesManager().getDateFormatString()));

        // The stored encoding name is matched against m_encodingStrings. The default "ASCII" is
        // the entry at index 0, which is the index also passed here.
        ReadTextFileDialog.restoreComboBoxChoice(m_encodingComboBox, m_encodingStrings,
                0, props.getValue("textEncoding", "ASCII"));

    }

    /**
     * Save the properties from the GUI elements in the dialog to
     * the XTProps instance associated with the node model.
     * @throws DialogException An exception with  a message to display to the user.
     */
    public void saveProperties() throws DialogException {

        super.saveProperties();

        XTProps props = getNodeModel().getXTProps();

        String path  = m_fileNameTextField.getText();
        // The directory check runs before filePath is set, so if it throws a DialogException, this
        // dialog writes none of its own keys.
        WriteOtherFileDialog.directoryCreationCheck(tabbedPane, path);
        props.set("filePath", path);

        // m_delimiterChars ends with an empty string for the user-defined choice.
        // WriteTextFileEngineNode treats an empty delimiter value by reading userDelimiter, with
        // "," as its default.
        ReadTextFileDialog.saveDelimiterFromComboBox(m_delimiterComboBox,
                                                      m_delimiterChars,
                                                      m_userDefinedDelimiterTextField,
                                                      props);

        props.set("useColumnNames", m_writeColumnNamesCheckBox.isSelected());
        props.set("NAString", m_NAStringTextField.getText());
        props.set("timeDateFormat", m_timeDateFormatComboBox.getText());

        // Stores the encoding as the chosen string from m_encodingStrings, the same key and value
        // form that restoreProperties and WriteTextFileEngineNode read.
        props.set("textEncoding",
                  ReadTextFileDialog.getComboBoxChoice(m_encodingComboBox, m_encodingStrings, 0));
    }

    /**
     * Create the actions for the dialog.
     */
    public void createActions() {
        super.createActions();

        // Runs when the user presses Enter in the file name field and checks the typed name
        // against m_extensionList.
        fileNameTextFieldAction = new AbstractAction()  {
        public void actionPerformed( ActionEvent e ) {
                    ReadOtherFileDialog.checkWriteFileName(m_fileNameTextField,
                                                      m_extensionList,
                                                      null);
        }
        };


        saveAsAction = new AbstractAction(MinerApp.getText("WriteTextFileDialog_browse")) {
        public void actionPerformed( ActionEvent e ) {
                        // The singleton is passed as the file chooser's owner. The chosen name
                        // goes into m_fileNameTextField, filtered by the parallel m_extensionList
                        // and m_typeDescriptionList.
                        ReadOtherFileDialog.browseWriteFileName(instance,
                                                                    m_fileNameTextField,
                                                                    m_extensionList,
                                                                    m_typeDescriptionList,
                                                                    null);
        }
        };
    }

    /**
     * Builds the options panel with the file name entry and the write options.
     * @return a panel to be used in the Options panel
     */
    public JPanel createOptionsPanel() {

        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder (5, 5, 5, 5));
        JPanel saveFilePanel = new JPanel(new GridBagLayout());

        m_timeDateFormatComboBox = new DateOutputFormatComboBox();
        // Its preferred size becomes its minimum so GridBagLayout cannot squeeze it. The same size
        // later sets the delimiter combo's width, so the two line up.
        Dimension minSize = m_timeDateFormatComboBox.getPreferredSize();
        m_timeDateFormatComboBox.setMinimumSize(minSize);

        m_fileNameTextField = new JTextField(25);
        m_fileNameTextField.setAction(fileNameTextFieldAction);
        m_fileNameTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
               // Temporary focus loss, such as switching to another window, is ignored. The name
               // is checked again only when focus leaves for good and the text differs from the
               // stored filePath.
               if (! e.isTemporary() &&
                   WriteOtherFileDialog.hasFilenameChanged(m_fileNameTextField, getNodeModel().getXTProps()))
                   ReadOtherFileDialog.checkWriteFileName(m_fileNameTextField, m_extensionList, null);
            }});

        JLabel fileNameLabel = new JLabel(MinerApp.getText("WriteTextFileDialog_filename"));
        fileNameLabel.setDisplayedMnemonic('F');
        JButton browseButton = new JButton(saveAsAction);
        browseButton.setMnemonic('b');

        // The F mnemonic moves focus to the browse button, not to the text field.
        fileNameLabel.setLabelFor(browseButton);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(5,5,5,5);
        // Ten grid columns: the label spans 2, the field spans columns 2 to 7, and the button
        // spans 8 and 9. Only the field has a nonzero weightx, so it takes all the extra width.
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        saveFilePanel.add(fileNameLabel, gbc);
        gbc.gridwidth = 6;
        gbc.gridx = 2;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        saveFilePanel.add(m_fileNameTextField, gbc);
        gbc.gridx = 8;
        gbc.weightx = 0;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        saveFilePanel.add(browseButton, gbc);

        // A titled, padded panel that holds one row per option below the file row.
        JPanel moreOptionsPanel = new JPanel(new GridBagLayout());

        Border outlineBorder = BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options"));
        Border emptyBorder = BorderFactory.createEmptyBorder (5, 5, 5, 5);
        moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(outlineBorder, emptyBorder));

        m_writeColumnNamesCheckBox = new JCheckBox(MinerApp.getText("WriteTextFileDialog_writeColumnNames"));
        m_writeColumnNamesCheckBox.setMnemonic('w');

        JLabel encodingLabel = new JLabel(MinerApp.getText("WriteTextFileDialog_encodingLabel"));
        encodingLabel.setDisplayedMnemonic('X');
        m_encodingComboBox = new JComboBox(m_encodingStrings);
        encodingLabel.setLabelFor(m_encodingComboBox);
        // Not editable, so the saved encoding is always one of m_encodingStrings.
        m_encodingComboBox.setEditable(false);

        JLabel delimiterLabel = new JLabel(MinerApp.getText("WriteTextFileDialog_delimiter"));
        delimiterLabel.setDisplayedMnemonic('D');
        m_delimiterComboBox = new JComboBox(m_delimiters);
        m_delimiterComboBox.setEditable(false);
        // Holds the delimiter used when the last combo item is chosen. The listener added below
        // enables it only then.
        m_userDefinedDelimiterTextField = new JTextField(10);
        delimiterLabel.setLabelFor(m_delimiterComboBox);

        // missing value string field
        JLabel naLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_missingValString"));
        m_NAStringTextField = new JTextField(15);

        m_delimiterComboBox.setPreferredSize(m_timeDateFormatComboBox.getPreferredSize());
        naLabel.setDisplayedMnemonic('v');
        naLabel.setLabelFor(m_NAStringTextField);

        m_delimiterComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Works only while "user defined" stays the last entry of m_delimiters. With 5
                // entries, index 4 enables the field, and indexes 0 to 3 disable it.
                boolean userDef = (m_delimiterComboBox.getSelectedIndex() ==
                                    m_delimiters.length-1);
                m_userDefinedDelimiterTextField.setEnabled(userDef);
            }
        });

        // time date format combobox
        JLabel timeDateFormatLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_dateTimeFormat"));
        timeDateFormatLabel.setDisplayedMnemonic('f');
        timeDateFormatLabel.setLabelFor(m_timeDateFormatComboBox);

        // Each row reads gridy and then increments it. The rows are column names, encoding,
        // delimiter, missing value and date format, numbered 0 to 4.
        int gridy = 0;
        Insets bigIndent = new Insets(0, 15, 0, 0);
        Insets smallIndent = new Insets(0, 5, 0, 0);
        Insets none = new Insets(0, 0, 0, 0);

        GridBagConstraints optionsConstraints = new GridBagConstraints();

        // gridx is not set here, so GridBagConstraints keeps its default relative placement for
        // the checkbox row.
        optionsConstraints.gridy = gridy++;
        optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
        optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_writeColumnNamesCheckBox, optionsConstraints);

        optionsConstraints.gridx = 0;
        optionsConstraints.gridy = gridy++;
        optionsConstraints.weightx = 0;
        optionsConstraints.insets = none;
        moreOptionsPanel.add(encodingLabel, optionsConstraints);
        optionsConstraints.gridx = 1;
        // In every row the control column gets weight 0.4. Only the delimiter row adds a third
        // column at 0.6, so extra width splits about 40 to 60 between the combo and the
        // user-defined field.
        optionsConstraints.weightx = 0.4;
        optionsConstraints.insets = bigIndent;
        moreOptionsPanel.add(m_encodingComboBox, optionsConstraints);

        optionsConstraints.gridx = 0;
        optionsConstraints.gridy = gridy++;
        optionsConstraints.weightx = 0;
        optionsConstraints.insets = none;
        moreOptionsPanel.add(delimiterLabel, optionsConstraints);
        optionsConstraints.gridx = 1;
        optionsConstraints.weightx = 0.4;
        optionsConstraints.insets = bigIndent;
        moreOptionsPanel.add(m_delimiterComboBox, optionsConstraints);
        optionsConstraints.gridx = 2;
        optionsConstraints.weightx = 0.6;
        optionsConstraints.insets = smallIndent;
        moreOptionsPanel.add(m_userDefinedDelimiterTextField, optionsConstraints);

        optionsConstraints.gridx = 0;
        optionsConstraints.weightx = 0;
        optionsConstraints.gridy = gridy++;
        optionsConstraints.insets = none;
        moreOptionsPanel.add(naLabel, optionsConstraints);
        optionsConstraints.gridx = 1;
        optionsConstraints.weightx = 0.4;
        optionsConstraints.insets = bigIndent;
        moreOptionsPanel.add(m_NAStringTextField, optionsConstraints);

        optionsConstraints.gridy = gridy++;
        optionsConstraints.gridx = 0;
        optionsConstraints.weightx = 0;
        optionsConstraints.insets = none;
        moreOptionsPanel.add(timeDateFormatLabel, optionsConstraints);
        optionsConstraints.gridx = 1;
        optionsConstraints.weightx = 0.4;
        // weighty is set only on the last row and never reset. That row takes all the extra
        // height, which keeps the earlier rows packed at the top under their NORTHWEST anchor.
        optionsConstraints.weighty = 1;
        optionsConstraints.insets = bigIndent;
        moreOptionsPanel.add(m_timeDateFormatComboBox, optionsConstraints);

        // The file row stays at its preferred height in NORTH, and the options panel fills the
        // rest of the space in CENTER.
        optionsPanel.add(saveFilePanel, BorderLayout.NORTH);
        optionsPanel.add(moreOptionsPanel, BorderLayout.CENTER);

        return optionsPanel;
    }


    /**
     * Index 0, "ASCII", is also the fallback passed to the combo helpers in restoreProperties and
     * saveProperties.
     */
    private static final String[]  m_encodingStrings
           = {"ASCII", "UTF-8"};

    // String values for the delimiter combo box
    private static final String[]  m_delimiters
            = {"comma delimited",
               "tab delimited",
               "single space delimited",
               "single quote delimited",
               "user defined"
    };

    // actual value of a delimiter. Note: last element is for the user defined delimiter
    private static final String[]  m_delimiterChars =
                { ",", "\t", " ", "'", "" };

    // combo box for text encoding
    private JComboBox m_encodingComboBox;

    // combo box for delimiter selection
    private JComboBox m_delimiterComboBox;

    // text field for user-defined delimiter string
    private JTextField m_userDefinedDelimiterTextField;

    // list of type descriptions
    private static String[]  m_typeDescriptionList
            = {"Text files (*.txt; *.dat; *.asc; *.csv; *.prn)",
               "Text File (*.txt)",
               "Data File (*.dat)",
               "ASCII File (*.asc)",
               "Comma Separated Values File (*.csv)",
               "Print Format File (*.prn)",
               };

    // list of types
    private static String[][] m_extensionList = {
                                            {".txt", ".dat", ".asc", ".csv", ".prn"},
                                            {".txt"},
                                            {".dat"},
                                            {".asc"},
                                            {".csv"},
                                            {".prn"}};

    // text field widget for file name
    private JTextField m_fileNameTextField;

    // action for file name text field
    private AbstractAction fileNameTextFieldAction;

    // action for browse button
    private AbstractAction saveAsAction;

    // Check box for writing column names
    private JCheckBox m_writeColumnNamesCheckBox;

    // Text field for a missing/NA value string
    private JTextField m_NAStringTextField;

    // Combo box for the time/date output format
    private DateOutputFormatComboBox m_timeDateFormatComboBox;

    // singleton object
    private static WriteTextFileDialog instance = null;

}
