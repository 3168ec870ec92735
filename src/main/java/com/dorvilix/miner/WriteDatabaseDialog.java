/*
 * Edits a database-write node's settings (user, password, data source name, table) and its write
 * mode (create, overwrite or append), moving them between Swing widgets and the node model's
 * XTProps. createOptionsPanel builds the two panels and assigns the widget fields.
 * restoreProperties then fills the widgets from the props, and saveProperties writes them back
 * through saveFileProperties. The radio buttons are read and set without null checks, so the
 * panels must be built before restore or save runs. The table browse button passes an unsaved
 * snapshot from getCurrentFileProperties to ReadDatabaseDialog.browseTableNames.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;


public class WriteDatabaseDialog extends NodeDialog
{
    // this dialog is reusable for multiple nodes
	public static WriteDatabaseDialog getInstance()
    {
		// The dialog is built on the first call, and every later call returns that same object.
		// Widgets therefore keep the previous node's values until restoreProperties loads the
		// current node's props.
		if (instance == null)
			instance = new WriteDatabaseDialog();

        return instance;
    }

    protected WriteDatabaseDialog()
    {
        // The dialog cannot be shrunk below 400 by 400 pixels.
        setMinimumSize(new Dimension(400, 400));
    }


    public void restoreProperties()
    {
        // The superclass restores its own state first, and this method then fills in the database
        // widgets.
        super.restoreProperties();
        XTProps props = getNodeModel().getXTProps();

        // Each text field is filled only if its panel has been built, and a missing key shows as
        // an empty string.
        if (m_dbUserTextField != null)
            m_dbUserTextField.setText(props.getValue("dbUser", ""));

        if (m_dbPasswordTextField != null)
            m_dbPasswordTextField.setText(props.getValue("dbPassword", ""));

        if (m_dbDatabaseTextField != null)
            m_dbDatabaseTextField.setText(props.getValue("dbDatabase", ""));

        if (m_dbTableTextField != null)
            m_dbTableTextField.setText(props.getValue("dbTable", ""));

        if (m_dbServerTextField != null)
            m_dbServerTextField.setText(props.getValue("dbServer", ""));

        // The older boolean "dbAppend" only picks the default used when "dbWriteOption" is absent:
        // true gives append, and false or a missing key gives overwrite. saveFileProperties always
        // writes "dbWriteOption", so after one save the boolean no longer has any effect.
        String writeOptionDefault =
            props.getBoolean("dbAppend", false) ? "append" : "overwrite";

        String writeOption = props.getValue("dbWriteOption",writeOptionDefault);
        // Any value other than "overwrite" or "append" selects the create button, including
        // "create" itself and unknown strings.
        if (writeOption.equals("overwrite"))
            m_overwriteTableRadioButton.setSelected(true);
        else if (writeOption.equals("append"))
            m_appendTableRadioButton.setSelected(true);
        else
            m_createTableRadioButton.setSelected(true);
    }


    public void saveProperties() throws NodeDialog.DialogException
    {
        // The superclass saves first and may throw DialogException, in which case no database
        // fields are written.
        super.saveProperties();
        XTProps props = getNodeModel().getXTProps();

        saveFileProperties(props);
    }


    /**
     * Copies the current widget values into the given props and is shared by saveProperties and
     * getCurrentFileProperties. Text fields that were never created are skipped, so their keys
     * keep whatever value the props already held.
     */
    public void saveFileProperties(XTProps props)
    {
        if (m_dbUserTextField != null)
        {
            String value = m_dbUserTextField.getText();
            props.set("dbUser", value);
        }

        if (m_dbPasswordTextField != null)
        {
            // getPassword returns a char array, which is turned into a String so it can be stored
            // under "dbPassword" like the other values.
            char[] chars = m_dbPasswordTextField.getPassword();
            String value = String.valueOf(chars);
            props.set("dbPassword", value);
        }

        if (m_dbDatabaseTextField != null)
        {
            String value = m_dbDatabaseTextField.getText();
            props.set("dbDatabase", value);
        }

        if (m_dbTableTextField != null)
        {
            String value = m_dbTableTextField.getText();
            props.set("dbTable", value);
        }

        if (m_dbServerTextField != null)
        {
            String value = m_dbServerTextField.getText();
            props.set("dbServer", value);
        }

        // "create" is the fallback when neither overwrite nor append is selected. This includes a
        // freshly built group in which no button has been selected yet.
        String writeOption = "create";
        if (m_overwriteTableRadioButton.isSelected())
            writeOption = "overwrite";
        else if (m_appendTableRadioButton.isSelected())
            writeOption = "append";

        props.set("dbWriteOption", writeOption);
    }


    /**
     * Gathers the current, unsaved widget values into a new XTProps without touching the node
     * model, so the table browser sees what the user has typed. It returns null if gathering
     * throws.
     */
    public XTProps getCurrentFileProperties()
    {
        try
        {
            XTProps props = new XTProps();
            saveFileProperties(props);
            return props;
        }
        catch (Exception ex)
        {
            return null;
        }
    }


    /**
     * Adds one labelled row: the label spans grid columns 0-1 and the field spans the next 6
     * columns. Only the field gets horizontal weight, so it takes all extra width. The mnemonic is
     * the first character of the localized hotkey text and is skipped when the tag is null or the
     * text is empty. For a password row the returned object is a JPasswordField.
     */
    protected JTextField addDBField(GridBagConstraints gc,
                                    JPanel panel,
                                    int gridy,
                                    boolean isPasswordTextField,
                                    String textTag,
                                    String hotKeyTag)
    {
        // create text field
        JTextField textField;
        if (isPasswordTextField)
            textField = new JPasswordField();
        else
            textField = new JTextField();

        // create label for text field and set hot key
        JLabel label = new JLabel(MinerApp.getText(textTag));
        if (hotKeyTag != null)
        {
            String hotKeyString = MinerApp.getText(hotKeyTag);
            if (hotKeyString != null && hotKeyString.length() > 0)
                label.setDisplayedMnemonic(hotKeyString.charAt(0));
        }
        label.setLabelFor(textField);


        // The constraints object is shared across rows and changed in place, so each value is set
        // again here to keep the previous row's settings from leaking into this one.
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.gridx = 0;
        gc.gridy = gridy;
        gc.gridheight = 1;
        gc.gridwidth = 2;
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        panel.add(label, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        // RELATIVE places the field directly after the label in the same row.
        gc.gridx = GridBagConstraints.RELATIVE;
        gc.gridy = gridy;
        gc.gridheight = 1;
        gc.gridwidth = 6;
        gc.weightx = 1.0;
        panel.add(textField, gc);

        return textField;
    }

    /**
     * Adds the table-name row: label in columns 0-1, field in 2-3 and a browse button in 4-5. When
     * last is true, all three get vertical weight 1, so this row absorbs spare height and keeps
     * the rows above it packed at the top.
     */
    protected JTextField addDBTableNameField(GridBagConstraints gc,
                                    JPanel panel,
                                    int gridy,
                                    boolean last,
                                    String textTag,
                                    String hotKeyTag)
    {
        // create text field
        JTextField textField = new JTextField();

        JLabel label = new JLabel(MinerApp.getText(textTag));
        label.setLabelFor(textField);
        if (hotKeyTag != null)
        {
            String hotKeyString = MinerApp.getText(hotKeyTag);
            if (hotKeyString != null && hotKeyString.length() > 0)
                label.setDisplayedMnemonic(hotKeyString.charAt(0));
        }

        // The button's label and hotkey text come from the ReadDatabaseDialog text keys.
        String buttonLabel = MinerApp.getText("ReadDatabaseDialog_browseTablesButtonLabel");
        AbstractAction buttonAction =
            new AbstractAction( buttonLabel )
            {
                 public void actionPerformed(ActionEvent e)
                 {
                        // Returns early if the table field was never assigned, so a click with no
                        // field does nothing.
                        if(m_dbTableTextField == null)
                            return;

                        String oldTable = m_dbTableTextField.getText();

                        // The browser gets the current unsaved settings plus the current table
                        // name. A null result leaves the field's text unchanged.
                        String newTable = ReadDatabaseDialog.browseTableNames(WriteDatabaseDialog.this
                                                                            , getCurrentFileProperties()
                                                                            , oldTable);
                        if(newTable != null)
                            m_dbTableTextField.setText(newTable);
                 }
              };



        JButton browseButton = new JButton(buttonAction);
        String buttonHotkey = MinerApp.getText("ReadDatabaseDialog_browseTablesButtonHotkey");
        // The mnemonic is set only when the hotkey text is non-empty.
        if (buttonHotkey != null && buttonHotkey.length() > 0)
                browseButton.setMnemonic(buttonHotkey.charAt(0));

        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.gridx = 0;
        gc.gridy = gridy;
        gc.gridheight = 1;
        gc.gridwidth = 2;
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        if (last) gc.weighty = 1.0;
        panel.add(label, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.gridx = 2;
        gc.gridy = gridy;
        gc.gridheight = 1;
        gc.gridwidth = 2;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        if (last) gc.weighty = 1.0;
        panel.add(textField, gc);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(5, 5, 5, 5);
        gc.gridx = 4;
        gc.gridy = gridy;
        gc.gridheight = 1;
        gc.gridwidth = 2;
        gc.weightx = 0.0;
        gc.weighty = 0.0;
        if (last) gc.weighty = 1.0;
        panel.add(browseButton, gc);

        return textField;
    }


    /**
     * Adds one radio button per row with no vertical insets, so the options sit close together.
     * With last set to true, the row gets vertical weight 1 and spare height collects below the
     * final option.
     */
    protected JRadioButton addDBRadioButton(GridBagConstraints gc,
                                    JPanel panel,
                                    int gridy,
                                    boolean last,
                                    String textTag,
                                    String hotKeyTag)
    {
        // create radio button
        JRadioButton rb = new JRadioButton(MinerApp.getText(textTag));
        if (hotKeyTag != null)
        {
            String hotKeyString = MinerApp.getText(hotKeyTag);
            if (hotKeyString != null && hotKeyString.length() > 0)
                rb.setMnemonic(hotKeyString.charAt(0));
        }

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.anchor = GridBagConstraints.NORTHWEST;
        gc.insets = new Insets(0, 5, 0, 5);
        // With gridy fixed and gridx RELATIVE, the button goes after the last component in its
        // row, which is column 0 because each button gets its own row.
        gc.gridx = GridBagConstraints.RELATIVE;
        gc.gridy = gridy;
        gc.gridheight = 1;
        gc.gridwidth = 1;
        gc.weightx = 1.0;
        gc.weighty = 0.0;
        if (last)
            gc.weighty = 1.0;

        panel.add(rb, gc);

        return rb;
    }


    public JPanel createOptionsPanel()
    {
        // The fields panel sits in NORTH at its preferred height, and the write-option panel in
        // CENTER takes the remaining space.
        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        optionsPanel.add(createDBFieldsPanel(), BorderLayout.NORTH);
        optionsPanel.add(createWriteOptionPanel(), BorderLayout.CENTER);

        return optionsPanel;
    }


    /**
     * Builds the four rows in order: user (row 0), password (1), data source name (2) and table
     * (3). gridy++ passes the current row and then advances it. Only the table row is marked last.
     */
    protected JPanel createDBFieldsPanel()
    {
        JPanel dbFieldsPanel = new JPanel();
        dbFieldsPanel.setLayout(new GridBagLayout());
        dbFieldsPanel.setBorder(new TitledBorder(new EtchedBorder(),
                        MinerApp.getText("WriteDatabaseDialog_odbcBorder")));

        GridBagConstraints gc = new GridBagConstraints();

        int gridy = 0;
        m_dbUserTextField =
            addDBField(gc,
                       dbFieldsPanel,
                       gridy++,
                       false,
                       "WriteDatabaseDialog_dbUserLabel",
                       "WriteDatabaseDialog_dbUserHotkey");

        // The cast holds because passing true makes addDBField build a JPasswordField.
        m_dbPasswordTextField =
            (JPasswordField)
            addDBField(gc,
                       dbFieldsPanel,
                       gridy++,
                       true,
                       "WriteDatabaseDialog_dbPasswordLabel",
                       "WriteDatabaseDialog_dbPasswordHotkey");


         // Third text field is DataSourceName
        m_dbDatabaseTextField =
            addDBField(gc,
                       dbFieldsPanel,
                       gridy++,
                       false,
                       "WriteDatabaseDialog_dbDataSourceNameLabel",
                       "WriteDatabaseDialog_dbDataSourceNameHotkey");

         // Fourth text field is Table Name
        m_dbTableTextField =
            addDBTableNameField(gc,
                       dbFieldsPanel,
                       gridy++,
                       true,
                       "WriteDatabaseDialog_dbTableLabel",
                       "WriteDatabaseDialog_dbTableHotkey");

        dbFieldsPanel.setSize(dbFieldsPanel.getPreferredSize());


        return dbFieldsPanel;
    }


    /**
     * Builds the create (row 0), overwrite (1) and append (2) options, with append marked last.
     * The ButtonGroup lets only one be selected at a time.
     */
    protected JPanel createWriteOptionPanel()
    {
        JPanel writeOptionPanel = new JPanel();
        writeOptionPanel.setLayout(new GridBagLayout());
        writeOptionPanel.setBorder(new TitledBorder(new EtchedBorder(),
                MinerApp.getText("WriteDatabaseDialog_writeOptionsBorder")));

        GridBagConstraints gc = new GridBagConstraints();

        int gridy = 0;
        m_createTableRadioButton =
            addDBRadioButton(gc,
                       writeOptionPanel,
                       gridy++,
                       false,
                       "WriteDatabaseDialog_createTableLabel",
                       "WriteDatabaseDialog_createTableHotkey");


        m_overwriteTableRadioButton =
            addDBRadioButton(gc,
                       writeOptionPanel,
                       gridy++,
                       false,
                       "WriteDatabaseDialog_overwriteTableLabel",
                       "WriteDatabaseDialog_overwriteTableHotkey");


        m_appendTableRadioButton =
            addDBRadioButton(gc,
                       writeOptionPanel,
                       gridy++,
                       true,
                       "WriteDatabaseDialog_appendTableLabel",
                       "WriteDatabaseDialog_appendTableHotkey");

        // A new ButtonGroup has no selection, so a save before any restore or click writes
        // "create".
        ButtonGroup writeOptionButtonGroup = new ButtonGroup();
        writeOptionButtonGroup.add(m_createTableRadioButton);
        writeOptionButtonGroup.add(m_overwriteTableRadioButton);
        writeOptionButtonGroup.add(m_appendTableRadioButton);

        writeOptionPanel.setSize(writeOptionPanel.getPreferredSize());


        return writeOptionPanel;
    }


    /**
     * These fields are null until the panel-building methods assign them, which is why the restore
     * and save code checks the text fields for null.
     */
    protected JTextField   m_dbUserTextField;
    protected JPasswordField  m_dbPasswordTextField;
    protected JTextField   m_dbDatabaseTextField;
    protected JTextField   m_dbTableTextField;
    protected JTextField   m_dbServerTextField;
    protected JRadioButton m_createTableRadioButton;
    protected JRadioButton m_overwriteTableRadioButton;
    protected JRadioButton m_appendTableRadioButton;

    /**
     * This holds the shared dialog returned by getInstance.
     */
    private static WriteDatabaseDialog  instance = null;
}
