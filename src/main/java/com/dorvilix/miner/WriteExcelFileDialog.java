/*
 * Dialog for writing an Excel file. It provides a file-name row with a browse button, a file-type
 * combo (.xls or .xlsx) and a worksheet field with its own browse button. restoreWriteProperties
 * and saveWriteProperties move "filePath", "worksheet" and "fileType" between these widgets and an
 * XTProps. The combo's selected index picks the entry in three parallel static arrays: type codes,
 * descriptions and extensions. Worksheet browsing saves a snapshot of the current settings, syncs
 * the network to the engine, asks the engine for the page list and lets the user pick a page.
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

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;


public class WriteExcelFileDialog extends  com.dorvilix.miner.WriteOtherFileDialog
{
    public static WriteExcelFileDialog getWriteExcelFileDialog()
    {
        // The dialog is created on first request and shared afterwards. The file browse action
        // also refers to this static field, so it always targets the shared instance.
        if (m_WriteExcelFileDialog == null)
            m_WriteExcelFileDialog = new WriteExcelFileDialog();

        return m_WriteExcelFileDialog;
    }


    protected WriteExcelFileDialog()
    {
        // The dialog starts at its 525 by 525 minimum and cannot be made smaller.
        Dimension min = new Dimension(525, 525);
        setMinimumSize(min);
        setSize(min);
    }

    public void restoreWriteProperties(XTProps props)
    {
        String worksheet =props.getValue("worksheet");
        m_worksheetTextField.setText(worksheet);

        // The first type code, "EXCEL", is the fallback type.
        String type = m_typeCodeList[0];

        try
        {
         // If reading the stored type throws, the stack trace is printed and the fallback code is
         // kept.
         type = props.getValue("fileType");
        }
        catch(Exception e)
        {
            // keep the first type code if the file type can't be read
            e.printStackTrace();
        }

        // This selects the combo entry whose type code matches the stored string.
        ReadOtherFileDialog.setComboBoxFromTypeString(type, m_typeCodeList, typeComboBox);

        String currentPath = props.getValue("filePath");
        fileNameTextField.setText(currentPath);

    }



    /**
     * Writes the path, worksheet and type code into the given props.
     */
    public void saveWriteProperties(XTProps props) throws NodeDialog.DialogException
    {
        String path = fileNameTextField.getText();

        // The directory check runs before anything is written, so if it throws DialogException the
        // props are left untouched.
        directoryCreationCheck(tabbedPane,path);

        props.set("filePath", path);
        String worksheet = m_worksheetTextField.getText();


        props.set("worksheet", worksheet);
        // The selected combo index maps to a type code in the same order, for example index 1
        // gives "EXCELX".
        props.set("fileType", m_typeCodeList[typeComboBox.getSelectedIndex()]);
    }



    /**
     * Lists the worksheets in the chosen file and lets the user pick one into the worksheet field.
     * Any exception, including a DialogException from the directory check, is printed and ends the
     * browse without changing the field.
     */
    public void browseExcelPages()
    {
        try
        {
            ActivityNodeModel model = getNodeModel();

            // Create dummy properties.

            XTProps currentProps = new XTProps();

            // Save the current property values.
            saveWriteProperties(currentProps);
            // Remove the property that doesn't
            //  apply for this operation.

            currentProps.removeProperty(new String[] {"worksheet"});

            // The GUI network is pushed to the engine before querying it, so the engine works from
            // the current network state.
            getNodeModel().saveGuiNetworkToEngine();

            // With a dummy engine connection there is nothing to ask, so no list is shown.
            if(getNodeModel().getDocument().isDummyEngineConnection())
                return;

            // The engine is asked for the page list using the snapshot props with the worksheet
            // removed.
            String pageList[] = (String[])model.sendMessageToEngine
                                            ("getExcelPageList", new Object[] { currentProps } );

            // The engine's cached "datasourceInfo" props are fetched and checked for an error
            // report from the listing.
            XTProps dataInfo = (XTProps)model.sendMessageToEngine
                                            ("getNodeCacheXTProps", new Object[] { "datasourceInfo" } );
            ReadOtherFileDialog.checkForErrorInDataSourceProps(this, dataInfo, "", false);

            // The selection dialog opens only when at least one page came back.
            if (pageList != null && pageList.length > 0)
            {
                ReadExcelFileDialog.WorksheetSelectionDialog dlg =
                    new ReadExcelFileDialog.WorksheetSelectionDialog(this, pageList, m_worksheetTextField);
                dlg.show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }



    /**
     * Builds the file-name row and the options panel, assigning the inherited fileNameTextField
     * and typeComboBox fields and the worksheet field. Handlers reference these fields, so they
     * must exist before any event fires.
     */
    public JPanel createOptionsPanel()
    {
        // File name/browse buttons
    	JPanel saveFilePanel = new JPanel(new GridBagLayout());

        fileNameTextField = new JTextField(25);
          // Pressing Enter in the name field checks the name's extension against the extensions of
          // the selected type.
          fileNameTextField.setAction(new AbstractAction()
        {
 		    public void actionPerformed(ActionEvent e)
 		    {
 		    	ReadOtherFileDialog.checkWriteFileName(fileNameTextField,m_extensionList,typeComboBox);
 		    }
        });

        fileNameTextField.addFocusListener(new FocusAdapter()
        {
             public void focusLost(FocusEvent e)
             {
		     	// Temporary focus losses, such as switching windows, do not trigger the check;
		     	// only a permanent move to another component does.
		     	if (!e.isTemporary())
                {
                	ReadOtherFileDialog.checkWriteFileName(fileNameTextField,m_extensionList,typeComboBox);
                }
             }
        }
        );
        JLabel fileNameLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_filename"));
        fileNameLabel.setDisplayedMnemonic(KeyEvent.VK_F);

        // browse button - used to browse for file name
        JButton browseButton = new JButton(
                new AbstractAction( MinerApp.getText("ReadTextFileDialog_browse"))
                {
                    public void actionPerformed(ActionEvent e)
                    {
                    	ReadOtherFileDialog.browseWriteFileName(m_WriteExcelFileDialog,fileNameTextField,m_extensionList,m_typeDescriptionList,typeComboBox);
                    }
                }
            );
        browseButton.setMnemonic(KeyEvent.VK_B);
        // The label's mnemonic moves focus to the browse button, not to the text field.
        fileNameLabel.setLabelFor(browseButton);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(5,5,5,5);
        // The label spans columns 0-1, the field spans 2-7 and takes all extra width, and the
        // browse button spans 8-9.
        constraints.gridwidth = 2;
        constraints.weightx = 0.0;
        saveFilePanel.add(fileNameLabel,constraints);
        constraints.gridwidth = 6;
        constraints.gridx = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        saveFilePanel.add(fileNameTextField,constraints);
        constraints.gridx = 8;
        constraints.weightx = 0.0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        saveFilePanel.add(browseButton,constraints);

        // options panel
        JPanel moreOptionsPanel = new JPanel(new GridBagLayout());
        moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder
                (BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")),
                 BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JLabel typeLabel = new JLabel(MinerApp.getText("WriteOtherFileDialog_type"));
        typeLabel.setDisplayedMnemonic(KeyEvent.VK_T);

        // Each combo entry is a description, and its index is also used to look up the type codes
        // and extensions.
        typeComboBox = new JComboBox(m_typeDescriptionList);
        typeComboBox.setSelectedIndex(ReadExcelFileDialog.TypeDescription_Excel);
        // Changing the type re-checks the current file name against the newly selected type's
        // extensions.
        typeComboBox.setAction(new AbstractAction()
        {
 		    public void actionPerformed(ActionEvent e)
 		    {
                ReadOtherFileDialog.checkFileNameOnComboBoxAction(fileNameTextField,m_extensionList,typeComboBox);
 		    }
        });
        typeLabel.setLabelFor(typeComboBox);

        JLabel worksheetLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_worksheet"));
        // The hotkey text must be non-empty, because its first character is taken without a length
        // check; the same holds for the worksheet browse hotkey.
        worksheetLabel.setDisplayedMnemonic((MinerApp.getText("ReadOtherFileDialog_worksheetHotkey")).charAt(0));

        m_worksheetTextField = new JTextField(25);
        worksheetLabel.setLabelFor(m_worksheetTextField);

      // Worksheet browse button
        JButton wrkshtBrowse = new JButton(new AbstractAction(
            MinerApp.getText("ReadExcelFileDialog_browse"))
        {
            public void actionPerformed(ActionEvent e)
            { browseExcelPages(); }
        });
        wrkshtBrowse.setMnemonic((MinerApp.getText("ReadExcelFileDialog_browseHotkey")).charAt(0) );


        Insets indent0 = new Insets(0, 0, 0, 8);
        Insets indent1 = new Insets(0, 5, 0, 8);

        Insets indent3 = new Insets(4, 0, 0, 0);

        int gridy = 1;
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = indent3;
        moreOptionsPanel.add(typeLabel, c);
        // gridx = gridy++ puts the combo in column 1 and leaves gridy at 2 for the worksheet row.
        c.gridx = gridy++;
        c.weightx = 1.0;
        // Vertical weight 1.0 is never reset, so the type row and the worksheet row share spare
        // height.
        c.weighty = 1.0;
        c.insets = indent1;
        c.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(typeComboBox, c);

        c.gridx = 0;
        c.gridy = gridy;
        c.weightx = 0.0;
        c.insets = indent3;
        c.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(worksheetLabel, c);
        c.gridx = 1;
        c.weightx = 1.0;
        c.insets = indent1;
        c.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_worksheetTextField, c);
        c.gridx = 2;
        c.weightx = 0.0;
        c.insets = indent0;
        c.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(wrkshtBrowse, c);

        // The file row goes in NORTH at its preferred height, and the options panel takes the
        // remaining space in CENTER.
        JPanel _panel = new JPanel(new BorderLayout());
        _panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        _panel.add(saveFilePanel, BorderLayout.NORTH);
        _panel.add(moreOptionsPanel, BorderLayout.CENTER);

        return _panel;
    }


    private javax.swing.JTextField    m_worksheetTextField;

    /**
     * Type codes, descriptions and extension lists are indexed together by the combo's selection,
     * so all three arrays must keep the same length and order.
     */
    static private String[] m_typeCodeList = {"EXCEL"
                                            , "EXCELX"
                                            };


    static private String[] m_typeDescriptionList = {"Microsoft Excel (*.xls)"
                                                ,"Microsoft Excel 2007 (*.xlsx)"
                                                };


    /**
     * Each entry lists the extensions accepted for the type at the same index.
     */
    static private String[][] m_extensionList = {{".xls"}, {".xlsx"}};


    private static WriteExcelFileDialog m_WriteExcelFileDialog = null;
}
