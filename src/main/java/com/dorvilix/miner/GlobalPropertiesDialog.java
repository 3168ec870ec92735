/*
 * Swing singleton dialog for editing application-wide settings held in MinerApp's global options:
 * the working and temp directories, a text editor, PDF and HTML viewers and three startup and
 * viewer flags. The fields are created only in createOptionsPanel, so it must have run before
 * restoreProperties fills them or saveProperties reads them back. restoreProperties loads each
 * field from the options with a fallback default. saveProperties asks the user to confirm any
 * change to either directory, writes every value and then calls
 * MinerApp.updateWorksheetPropertiesManager. On Windows the PDF and HTML fields are created but
 * never placed on the panel.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 *	Global properties dialog.  Dialog box that displays global property settings that affect
 *	all worksheets.
 */

public class GlobalPropertiesDialog extends NodeDialog
{
    /**
     *  Get singleton instance of dialog.
     */
    public static GlobalPropertiesDialog getInstance()
    {
        // The instance is built on the first call and reused afterwards, so field contents and the
        // dialog's size and position carry over from one showing to the next.
        if(m_instance == null){
            m_instance = new GlobalPropertiesDialog();
        }
        return m_instance;
    }

    /**
     * Private constructor.
     */
    private GlobalPropertiesDialog() {
        super();
        setTitle(MinerApp.getText("GlobalPropertiesDialog_globalProperties"));
        // The inherited Apply and Add buttons are hidden, leaving only the base dialog's other
        // buttons to close or save.
        getApplyButton().setVisible(false);
        getAddButton().setVisible(false);
        // 625 by 300 pixels is both the floor the user can shrink the dialog to and its starting
        // size.
        Dimension min = new Dimension(625, 300);
        setMinimumSize(min);
        setSize(min);
        setLocationRelativeTo(MinerApp.getMainFrame());
    }

    /**
     *  Show global properties dialog box.
     */
    public void showGlobalProperties()
    {
        show(null);
    }

    /**
     * Restore properties from the global options.
     */
    public void restoreProperties()
    {
        XTProps props = MinerApp.getGlobalOptions();

        // Each fallback default here must match the one saveProperties uses as its baseline;
        // otherwise an untouched directory field would look changed and prompt on every save.
        m_workingDirTextField.setText(props.getValue(WORKING_DIR_PROPERTY, MinerApp.getWorkDir()));
        m_tempDirTextField.setText(props.getValue(TEMP_DIR_PROPERTY, MinerApp.getTempDir()));
        // With no stored editor, the default depends on the platform: notepad.exe on Windows,
        // emacs everywhere else.
        m_textEditorTextField.setText(props.getValue(TEXT_EDITOR_PROPERTY, MinerApp.isWindowsOS() ? WINDOWS_DEFAULT_TEXT_EDITOR : UNIX_DEFAULT_TEXT_EDITOR));
        m_pdfViewerTextField.setText(props.getValue(PDF_VIEWER_PROPERTY, ""));
        m_htmlViewerTextField.setText(props.getValue(HTML_VIEWER_PROPERTY, ""));
        // When the flag has never been stored, the startup dialog is on and both viewer flags are
        // off.
        m_showStartupDialogCheckBox.setSelected(props.getBoolean(SHOW_STARTUP_DIALOG_PROPERTY, true));
        m_dblClickShowsViewerCheckBox.setSelected(props.getBoolean(DBL_CLICK_SHOW_VIEWER_PROPERTY, false));
        m_runToHereShowsViewerCheckBox.setSelected(props.getBoolean(RUN_TO_HERE_SHOW_VIEWER_PROPERTY, false));
    }

    /**
     * Save properties to the global options.
     */
    public void saveProperties() throws DialogException
    {
        XTProps props = MinerApp.getGlobalOptions();

        // The baseline is the stored value, or the same default restoreProperties shows. For
        // example, with no stored workingDir the field holds MinerApp.getWorkDir(), the texts are
        // equal and no confirmation appears.
        String origWorkDir = props.getValue(WORKING_DIR_PROPERTY, MinerApp.getWorkDir());
        if(!m_workingDirTextField.getText().equals(origWorkDir))
        {
            int choice = AcceleratorOptionPane.showYesNoCancelDialog(
                    MinerApp.getMainFrame(), MinerApp.getText("GlobalPropertiesDialog_workingDirError"),
                    MinerApp.getText("GlobalPropertiesDialog_workingDirErrorTitle"), JOptionPane.PLAIN_MESSAGE);
            // Any answer other than Yes, including Cancel or closing the prompt, puts the old path
            // back in the field and aborts with DialogException. No option has been written at
            // that point, so all stored settings stay as they were.
            if(choice != JOptionPane.YES_OPTION)
            {
                m_workingDirTextField.setText(origWorkDir);
                throw new DialogException();
            }
        }

        // If the working directory change was confirmed but the temp directory change is refused
        // here, the exception still stops the save, and neither directory is written.
        String origTempDir = props.getValue(TEMP_DIR_PROPERTY, MinerApp.getTempDir());
        if(!m_tempDirTextField.getText().equals(origTempDir))
        {
            int choice = AcceleratorOptionPane.showYesNoCancelDialog(
                    MinerApp.getMainFrame(), MinerApp.getText("GlobalPropertiesDialog_tempDirError"),
                    MinerApp.getText("GlobalPropertiesDialog_tempDirErrorTitle"), JOptionPane.PLAIN_MESSAGE);
            if(choice != JOptionPane.YES_OPTION)
            {
                m_tempDirTextField.setText(origTempDir);
                throw new DialogException();
            }
        }
        // The value is compared with the same baseline as the confirmation above, so a confirmed
        // change is always written.
        if(!m_workingDirTextField.getText().equals(origWorkDir))
        {
            props.set(WORKING_DIR_PROPERTY, m_workingDirTextField.getText());
        }

        // Same rule as the working dir: a confirmed change is always written.
        if(!m_tempDirTextField.getText().equals(origTempDir))
        {
            props.set(TEMP_DIR_PROPERTY, m_tempDirTextField.getText());
        }
        // The remaining values are written on every save, even when unchanged. On Windows the
        // hidden viewer fields write back whatever restoreProperties loaded, so stored viewer
        // values survive.
        props.set(PDF_VIEWER_PROPERTY, m_pdfViewerTextField.getText());
        props.set(HTML_VIEWER_PROPERTY, m_htmlViewerTextField.getText());
        props.set(TEXT_EDITOR_PROPERTY, m_textEditorTextField.getText());
        props.set(SHOW_STARTUP_DIALOG_PROPERTY, m_showStartupDialogCheckBox.isSelected());
        props.set(DBL_CLICK_SHOW_VIEWER_PROPERTY, m_dblClickShowsViewerCheckBox.isSelected());
        props.set(RUN_TO_HERE_SHOW_VIEWER_PROPERTY, m_runToHereShowsViewerCheckBox.isSelected());

        // Runs only after every value has been written, so it sees the complete new set of
        // options.
        MinerApp.updateWorksheetPropertiesManager();
    }

    /**
     * Returns null: this dialog supplies no advanced panel.
     */
    public JPanel createAdvancedPanel()
    {
        return null;
    }

    public JPanel createOptionsPanel()
    {
        JPanel optionsPanel = new JPanel();
        optionsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("GlobalPropertiesDialog_options")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        optionsPanel.setLayout(new GridBagLayout());

        // Each viewer field is created whatever the platform, because restoreProperties and
        // saveProperties always read and write it.
        m_pdfViewerTextField = new JTextField(25);
        JLabel pdfLabel = new JLabel(MinerApp.getText("GlobalPropertiesDialog_pdfViewer"));
        // The mnemonic is the first character of a localized hotkey string; an empty string there
        // would make charAt(0) throw StringIndexOutOfBoundsException.
        pdfLabel.setDisplayedMnemonic(MinerApp.getText("GlobalPropertiesDialog_pdfViewerHotkey").charAt(0));
        pdfLabel.setLabelFor(m_pdfViewerTextField);

        m_htmlViewerTextField = new JTextField(25);
        JLabel htmlLabel = new JLabel(MinerApp.getText("GlobalPropertiesDialog_htmlViewer"));
        htmlLabel.setDisplayedMnemonic(MinerApp.getText("GlobalPropertiesDialog_htmlViewerHotkey").charAt(0));
        htmlLabel.setLabelFor(m_htmlViewerTextField);

        // the viewer selection fields are only shown on non-Windows systems
        boolean displayViewerSelectionFields = !MinerApp.isWindowsOS();

        m_workingDirTextField = new JTextField(25);
        JLabel workingDirLabel = new JLabel(MinerApp.getText("GlobalPropertiesDialog_workingDir"));
        workingDirLabel.setDisplayedMnemonic(MinerApp.getText("GlobalPropertiesDialog_workingDirHotkey").charAt(0));
        workingDirLabel.setLabelFor(m_workingDirTextField);
        JButton workingBrowseButton = WorksheetPropertiesPanel.createButton("GlobalPropertiesDialog_browse",
                "GlobalPropertiesDialog_browseHotkey", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // The browser opens at the path currently typed in the field and uses the
                    // dialog as its parent. A null result leaves the field as it is.
                    String newPath = WorksheetPropertiesPanel.browseForDirectory(m_instance, m_workingDirTextField.getText());
                    if(newPath != null)
                        m_workingDirTextField.setText(newPath);
                }
        });

        m_tempDirTextField = new JTextField(25);
        JLabel tempDirLabel = new JLabel(MinerApp.getText("GlobalPropertiesDialog_tempDir"));
        tempDirLabel.setDisplayedMnemonic(MinerApp.getText("GlobalPropertiesDialog_tempDirHotkey").charAt(0));
        tempDirLabel.setLabelFor(m_tempDirTextField);
        JButton tempBrowseButton = WorksheetPropertiesPanel.createButton("GlobalPropertiesDialog_browse",
                "GlobalPropertiesDialog_tempBrowseHotkey", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    String newPath = WorksheetPropertiesPanel.browseForDirectory(m_instance, m_tempDirTextField.getText());
                    if(newPath != null)
                        m_tempDirTextField.setText(newPath);
                }
        });

        m_textEditorTextField = new JTextField(25);
        JLabel textEditorLabel = new JLabel(MinerApp.getText("GlobalPropertiesDialog_textEditor"));
        textEditorLabel.setDisplayedMnemonic(MinerApp.getText("GlobalPropertiesDialog_textEditorHotkey").charAt(0));
        textEditorLabel.setLabelFor(m_textEditorTextField);
        JButton textEditorBrowseButton = WorksheetPropertiesPanel.createButton("GlobalPropertiesDialog_browse",
                "GlobalPropertiesDialog_textEditorBrowseHotkey", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    // Unlike the two directory buttons, this one browses for a file, since the
                    // editor setting names a program rather than a folder.
                    String newPath = WorksheetPropertiesPanel.browseForFile(m_instance, m_textEditorTextField.getText());
                    if(newPath != null)
                        m_textEditorTextField.setText(newPath);
                }
        });

        m_showStartupDialogCheckBox = new JCheckBox(MinerApp.getText("GlobalPropertiesDialog_showStartupDialog"));
        m_showStartupDialogCheckBox.setMnemonic(
                MinerApp.getText("GlobalPropertiesDialog_showStartupDialogHotkey").charAt(0));

        m_dblClickShowsViewerCheckBox = new JCheckBox(MinerApp.getText("GlobalPropertiesDialog_dblClickViewer"));
        m_dblClickShowsViewerCheckBox.setMnemonic(
                MinerApp.getText("GlobalPropertiesDialog_dblClickViewerHotkey").charAt(0));

        m_runToHereShowsViewerCheckBox = new JCheckBox(MinerApp.getText("GlobalPropertiesDialog_runToHereViewer"));
        m_runToHereShowsViewerCheckBox.setMnemonic(
                MinerApp.getText("GlobalPropertiesDialog_runToHereViewerHotkey").charAt(0));

        // Rows after the first take their index from this counter with a post-increment. Traced
        // through: temp dir is row 1, first separator 2, editor 3, second separator 4, checkboxes
        // 5 to 7, and on non-Windows systems the third separator 8, PDF 9 and HTML 10.
        int gridy = 1;

        // Both insets keep 2 pixels above and below. frontback also adds 10 pixels to the left and
        // right of text fields and separators.
        Insets none = new Insets(2, 0, 2, 0);
        Insets frontback = new Insets(2, 10, 2, 10);
        GridBagConstraints constraints = new GridBagConstraints();

        // The first row keeps the default relative gridy and gridx, and later rows set both
        // explicitly. The constraints object is reused throughout, so each later add inherits any
        // setting not reset before it.
        constraints.anchor = GridBagConstraints.WEST;
        optionsPanel.add(workingDirLabel, constraints);
        // A text field spans columns 1 to 3 and takes all extra width (weightx 1). Its browse
        // button sits in column 4 with no extra width.
        constraints.gridwidth = 3;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.insets = frontback;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        optionsPanel.add(m_workingDirTextField, constraints);
        constraints.gridx = 4;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.insets = none;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        optionsPanel.add(workingBrowseButton, constraints);

        constraints.gridy = gridy++;
        constraints.gridx = 0;
        optionsPanel.add(tempDirLabel, constraints);
        constraints.gridwidth = 3;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.insets = frontback;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        optionsPanel.add(m_tempDirTextField, constraints);
        constraints.gridx = 4;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.insets = none;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        	optionsPanel.add(tempBrowseButton, constraints);

        constraints.gridy = gridy++;
        constraints.gridx = 0;
        // Separators span six columns and fill both ways so the line stretches across the whole
        // panel.
        constraints.gridwidth = 6;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = frontback;
		optionsPanel.add(new JSeparator(SwingConstants.HORIZONTAL), constraints);

        // Insets are reset because the separator left frontback in the shared constraints, and the
        // label would otherwise be indented.
        constraints.insets = none;
        constraints.gridy = gridy++;
        constraints.gridx = 0;
        optionsPanel.add(textEditorLabel, constraints);
        constraints.gridwidth = 3;
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.insets = frontback;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        optionsPanel.add(m_textEditorTextField, constraints);
        constraints.gridx = 4;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.insets = none;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        optionsPanel.add(textEditorBrowseButton, constraints);

        constraints.gridy = gridy++;
        constraints.gridx = 0;
        constraints.gridwidth = 6;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.insets = frontback;
		optionsPanel.add(new JSeparator(SwingConstants.HORIZONTAL), constraints);

        constraints.gridy = gridy++;

        // The checkbox rows keep gridx 0 from the separator and the NORTHWEST anchor last set for
        // the browse button. Each checkbox spans two columns without stretching.
        constraints.weightx = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = none;
        optionsPanel.add(m_showStartupDialogCheckBox, constraints);

        constraints.gridy = gridy++;
        constraints.weightx = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = none;
        optionsPanel.add(m_dblClickShowsViewerCheckBox, constraints);

        constraints.gridy = gridy++;
        constraints.weightx = 0;
        // Only the last row added gets vertical weight, so extra height sits below it and the rows
        // stay packed at the top. On Windows that row is this checkbox. Otherwise the weight
        // passes to the HTML row.
        constraints.weighty = displayViewerSelectionFields ? 0.0 : 1.0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = none;
        optionsPanel.add(m_runToHereShowsViewerCheckBox, constraints);

        if(displayViewerSelectionFields)
        {
            constraints.gridy = gridy++;
            constraints.gridx = 0;
            constraints.gridwidth = 6;
            constraints.weightx = 1;
            // Vertical weight is cleared so the separator and PDF row take no extra height. It is
            // set again only for the HTML row.
            constraints.weighty = 0.0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.insets = frontback;
            optionsPanel.add(new JSeparator(SwingConstants.HORIZONTAL), constraints);

            constraints.insets = none;
            constraints.gridy = gridy++;
            constraints.gridx = 0;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            optionsPanel.add(pdfLabel, constraints);
            constraints.gridwidth = 3;
            constraints.gridx = 1;
            constraints.weightx = 1;
            constraints.insets = frontback;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            optionsPanel.add(m_pdfViewerTextField, constraints);

            constraints.insets = none;
            constraints.gridy = gridy++;
            constraints.gridx = 0;
            constraints.weighty = 1.0;
            optionsPanel.add(htmlLabel, constraints);
            constraints.gridwidth = 3;
            constraints.gridx = 1;
            constraints.weightx = 1;
            constraints.insets = frontback;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            optionsPanel.add(m_htmlViewerTextField, constraints);
        }

        return optionsPanel;
    }

    /**
     * Keys under which each setting is stored in the global options. restoreProperties and
     * saveProperties must use the same key for a value to round-trip.
     */
    public static final String DBL_CLICK_SHOW_VIEWER_PROPERTY = "dblClickShowViewer";
    public static final String RUN_TO_HERE_SHOW_VIEWER_PROPERTY = "runToHereShowViewer";
    public static final String WORKING_DIR_PROPERTY = "workingDir";
    public static final String TEMP_DIR_PROPERTY = "tempDir";
    public static final String SHOW_STARTUP_DIALOG_PROPERTY = "showStartup";
    public static final String TEXT_EDITOR_PROPERTY = "textEditor";
    public static final String PDF_VIEWER_PROPERTY = "pdfViewer";
    public static final String HTML_VIEWER_PROPERTY = "htmlViewer";

    /**
     * Fallback editors shown by restoreProperties when no textEditor value is stored.
     */
    public static final String WINDOWS_DEFAULT_TEXT_EDITOR = "notepad.exe";
    public static final String UNIX_DEFAULT_TEXT_EDITOR = "emacs";

    // field data

    private JTextField m_pdfViewerTextField;
    private JTextField m_htmlViewerTextField;
    private JTextField m_workingDirTextField;
    private JTextField m_tempDirTextField;
    private JTextField m_textEditorTextField;
    private JCheckBox m_dblClickShowsViewerCheckBox;
    private JCheckBox m_runToHereShowsViewerCheckBox;
    private JCheckBox m_showStartupDialogCheckBox;

    /**
     * Holds the singleton built by getInstance. The browse actions also use it as the parent
     * window of their file choosers.
     */
    private static GlobalPropertiesDialog m_instance = null;
}
