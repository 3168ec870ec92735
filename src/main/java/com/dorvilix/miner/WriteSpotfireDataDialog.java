package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * <p>Title: Dialog for Write Spotfire Data Node</p>
 * <p>Description: NodeDialog class for the write spotfire data activity node</p>
 */
public class WriteSpotfireDataDialog extends NodeDialog{

    private static final long serialVersionUID = 1L;

    /**
     * Get an instance of this dialog.
     *
     * @return a singleton instance of this dialog.
     */
    public static WriteSpotfireDataDialog getInstance() {
        // The single instance is created lazily on first use and then reused for every node of
        // this kind, so its fields hold whichever node was shown last.
        if ( instance == null ) {
            instance = new WriteSpotfireDataDialog();
        }
        return instance;
    }

    /**
     * Constructor
     */
    private WriteSpotfireDataDialog() {
        setResizable(true);
        // 500 by 400 is both the starting size and the smallest size the user can shrink the
        // dialog to.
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
        // The overwrite prompt appears only when the path differs from the saved one; if the user
        // declines, the dialog stays open and nothing is saved.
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

        super.restoreProperties();

        XTProps props = getNodeModel().getXTProps();

        // An empty field is shown when the node has no path yet.
        m_fileNameTextField.setText(props.getValue("filePath", ""));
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
        // Runs before the path is stored, so a failing check can stop the save by throwing
        // DialogException.
        WriteOtherFileDialog.directoryCreationCheck(tabbedPane, path);
        props.set("filePath", path);

    }

    /**
     * Create the actions for the dialog.
     */
    public void createActions() {
        super.createActions();

        // Fires when Enter is pressed in the file name field.
        fileNameTextFieldAction = new AbstractAction()  {
        public void actionPerformed( ActionEvent e ) {
                    ReadOtherFileDialog.checkWriteFileName(m_fileNameTextField,
                                                      m_extensionList,
                                                      null);
        }
        };


        saveAsAction = new AbstractAction(MinerApp.getText("WriteTextFileDialog_browse")) {
        public void actionPerformed( ActionEvent e ) {
                        // The shared singleton is passed as the parent of the file chooser.
                        ReadOtherFileDialog.browseWriteFileName(instance,
                                                                    m_fileNameTextField,
                                                                    m_extensionList,
                                                                    m_typeDescriptionList,
                                                                    null);
        }
        };
    }


    /**
     * Builds the options panel holding the file name entry.
     * @return a panel to be used in the Options panel
     */
    public JPanel createOptionsPanel() {

        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder (5, 5, 5, 5));
        JPanel saveFilePanel = new JPanel(new GridBagLayout());

        m_fileNameTextField = new JTextField(25);
        m_fileNameTextField.setAction(fileNameTextFieldAction);
        // Temporary focus loss, such as switching windows, is ignored so the check runs only when
        // focus really moves within the dialog. An unchanged name is also not checked again.
        m_fileNameTextField.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
               if (! e.isTemporary() &&
                   WriteOtherFileDialog.hasFilenameChanged(m_fileNameTextField, getNodeModel().getXTProps()))
                   ReadOtherFileDialog.checkWriteFileName(m_fileNameTextField, m_extensionList, null);
            }});

        JLabel fileNameLabel = new JLabel(MinerApp.getText("WriteTextFileDialog_filename"));
        fileNameLabel.setDisplayedMnemonic('F');
        JButton browseButton = new JButton(saveAsAction);
        browseButton.setMnemonic('b');

        // The label's mnemonic moves focus to the browse button, not to the text field.
        fileNameLabel.setLabelFor(browseButton);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(5,5,5,5);
        gbc.gridwidth = 2;
        gbc.weightx = 0;
        saveFilePanel.add(fileNameLabel, gbc);
        // The text field spans columns 2 to 7 and takes all extra width (weightx 1). The label and
        // button keep their preferred widths.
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

        // This panel is given a border but is never added to optionsPanel, so only the file row is
        // shown.
        JPanel moreOptionsPanel = new JPanel(new GridBagLayout());

        Border outlineBorder = BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options"));
        Border emptyBorder = BorderFactory.createEmptyBorder (5, 5, 5, 5);
        moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(outlineBorder, emptyBorder));

        // NORTH keeps the file row at its preferred height at the top when the dialog is resized.
        optionsPanel.add(saveFilePanel, BorderLayout.NORTH);

        return optionsPanel;
    }


    // list of type descriptions
    private static String[]  m_typeDescriptionList
            = {"Spotfire Data files (*.txt)"};

    // list of types
    private static String[][] m_extensionList = {{".txt"}};

    // text field widget for file name
    private JTextField m_fileNameTextField;

    // action for file name text field
    private AbstractAction fileNameTextFieldAction;

    // action for browse button
    private AbstractAction saveAsAction;


    // singleton object
    private static WriteSpotfireDataDialog instance = null;

}
