/*
 * Swing dialog for choosing a Spotfire data file, built on a shared file-reading dialog base. One
 * instance is created lazily and reused for every node. createOptionsPanel lays out a file name
 * row with a browse button above a sample panel and a preview panel, and a typed or browsed name
 * is checked against the .txt extension list. The path moves between the dialog and the node's
 * properties only through the restore and save methods, both keyed on filePath.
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
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReadSpotfireDataDialog extends ReadOtherFileDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Created on the first call and returned on every later one, so all nodes that open this
     * dialog share the same instance and its widgets.
     */
    public static ReadSpotfireDataDialog getReadSpotfireDataDialog()
    {
        if (m_ReadSpotfireDataDialog == null)
        {
            m_ReadSpotfireDataDialog = new ReadSpotfireDataDialog();
        }
        return m_ReadSpotfireDataDialog;
    }

    protected ReadSpotfireDataDialog()
    {
        // The same size serves as both the minimum and the initial size.
        Dimension min = new Dimension(525, 300);
        setMinimumSize(min);
        setSize(min);
    }

    public void onOk()
    {
        super.onOk();
    }

    protected void restoreSpecialFileProperties(XTProps props)
    {
        // A missing filePath puts an empty string in the field rather than leaving the previous
        // node's text.
        String currentPath = props.getValue("filePath", "");
        m_fileNameTextField.setText(currentPath);
    }

    /**
     * Selects the entry equal to selectedString, or defaultIndex when none matches: with choices
     * {"a","b"} and "c", the loop ends at index 2, which equals the length, so defaultIndex is
     * selected. A null selectedString never matches.
     */
    public static void restoreComboBoxChoice(JComboBox comboBox,
            String[] choiceStrings, int defaultIndex, String selectedString)
    {
        int index;
        for (index = 0; index < choiceStrings.length; ++index)
            if (choiceStrings[index].equals(selectedString))
                break;
        if (index >= choiceStrings.length)
            index = defaultIndex;
        comboBox.setSelectedIndex(index);
    }

    public static String getComboBoxChoice(JComboBox comboBox,
            String[] choiceStrings, int defaultIndex)
    {
        // A combo box with nothing selected reports -1, which falls back to defaultIndex;
        // defaultIndex itself must be a valid index into choiceStrings or the lookup throws.
        int index = comboBox.getSelectedIndex();
        if (index < 0 || index >= choiceStrings.length)
            index = defaultIndex;
        return choiceStrings[index];
    }

    protected void saveSpecialFileProperties(XTProps props)
    {
        // The field text is stored as filePath as it stands; validation only happens in the
        // field's action and focus handlers.
        String filename = m_fileNameTextField.getText();
        props.set("filePath", filename);
    }

    public JPanel createOptionsPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        JPanel upperPanel = new JPanel(new GridBagLayout());
        upperPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        /* file name */
        m_fileNameTextField = new JTextField(25);
        // Pressing Enter in the field and leaving it both run the same check of the name against
        // the extension list.
        m_fileNameTextField.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkReadFileName(m_fileNameTextField, m_extensionList, null);
            }
        });
        m_fileNameTextField.addFocusListener(new FocusAdapter()
        {
            public void focusLost(FocusEvent e)
            {
                // Temporary focus loss, such as switching to another window, is ignored so the
                // check runs only when focus moves on for good.
                if (!e.isTemporary())
                    checkReadFileName(m_fileNameTextField, m_extensionList,
                            null);
            }
        });
        JLabel fileNameLabel = new JLabel(MinerApp
                .getText("ReadTextFileDialog_filename"));
        fileNameLabel.setDisplayedMnemonic('F');
        JButton browseButton = new JButton(new AbstractAction(MinerApp
                .getText("ReadTextFileDialog_browse"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // The shared instance is the parent of the file chooser, and its description and
                // extension lists set the offered filter.
                browseReadFileName(m_ReadSpotfireDataDialog, m_fileNameTextField,
                        m_extensionList, m_typeDescriptionList, null);
            }
        });
        browseButton.setMnemonic(KeyEvent.VK_B);
        fileNameLabel.setLabelFor(browseButton);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(5, 5, 5, 5);
        // The label spans two grid columns, the field six with all the extra width, and the browse
        // button two.
        constraints.gridwidth = 2;
        constraints.weightx = 0;
        upperPanel.add(fileNameLabel, constraints);
        constraints.gridwidth = 6;
        constraints.gridx = 2;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        upperPanel.add(m_fileNameTextField, constraints);
        constraints.gridx = 8;
        constraints.weightx = 0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        upperPanel.add(browseButton, constraints);

        // The sample panel sits under the file row at the top, and the preview panel takes the
        // remaining centre space.
        JPanel samplePanel = createSamplePanel(true);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(upperPanel, BorderLayout.NORTH);
        topPanel.add(samplePanel, BorderLayout.SOUTH);

        panel.add(topPanel, BorderLayout.NORTH);
        panel.add(createPreviewPanel(), BorderLayout.CENTER);
        return panel;
    }

    public Vector createOtherTabs()
    {
        return null;
    }

    /**
     * The description and extension lists are parallel: entry i of one describes the file type
     * whose extensions are entry i of the other.
     */
    private static String[] m_typeDescriptionList = new String[]
    { "Spotfire Data files (*.txt)" };

    private static String[][] m_extensionList = new String[][]
    { new String[]
    { ".txt" } };

    private static ReadSpotfireDataDialog m_ReadSpotfireDataDialog = null;
}
