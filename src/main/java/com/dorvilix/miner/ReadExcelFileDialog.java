/*
 * Drives the configure dialog of the Excel reading node, built on ReadOtherFileDialog and shared
 * as one lazily created instance. createOptionsPanel builds the widgets: file name with browse,
 * file type, worksheet with a sheet picker, default string column type and an editable
 * column-names-row box, plus sample and preview panels. restoreSpecialFileProperties and
 * saveSpecialFileProperties copy values between those widgets and the XTProps keys filePath,
 * fileType, worksheet and colNameRow, so the panel must exist before either runs. browseExcelPages
 * pushes the network to the engine, asks it for the workbook's sheet names and lets
 * WorksheetSelectionDialog write the chosen name into the worksheet field. Three static arrays at
 * the end are indexed in parallel by the type combo's selected index.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The dialog box in the configure mode for the ReadExcelFile node.
 */

public class ReadExcelFileDialog extends ReadOtherFileDialog
{
    /**
     * Created in createOptionsPanel and null before it; read and written by restore and save, and
     * written by WorksheetSelectionDialog when a sheet is picked.
     */
    private JTextField m_worksheetTextField;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * widget contents carry over between nodes until restoreSpecialFileProperties overwrites them.
     */
    public static ReadExcelFileDialog getReadExcelFileDialog()
    {
        if(m_ReadExcelFileDialog == null)
            m_ReadExcelFileDialog = new ReadExcelFileDialog();
        return m_ReadExcelFileDialog;
    }

    protected ReadExcelFileDialog()
    {
        // The same 525x525 size is used as both the minimum and the starting size, so the window
        // opens at its smallest allowed size.
        Dimension min = new Dimension(525,525);
        setMinimumSize(min);
        setSize(min);
    }

    protected void restoreSpecialFileProperties(XTProps props)
    {
        String worksheet = props.getValue("worksheet");
        m_worksheetTextField.setText(worksheet);
        String type = m_typeCodeList[1];
        // If reading fileType throws, the trace is printed and type keeps the default code at
        // index 1, so the type combo falls back to the Excel 2007 entry.
        try
        {
            type = props.getValue("fileType");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        setComboBoxFromTypeString(type,m_typeCodeList,m_typeComboBox);

        String currentPath = props.getValue("filePath");
        m_fileNameTextField.setText(currentPath);
    }

    protected void saveSpecialFileProperties(XTProps props)
    {
        String filename = m_fileNameTextField.getText();
        props.set("filePath", filename);
        // The stored code is picked by the combo's selected index, for example index 0 saves
        // "EXCEL" and index 1 saves "EXCELX", which holds only while the combo entries stay in the
        // same order as m_typeCodeList.
        props.set("fileType", m_typeCodeList[m_typeComboBox.getSelectedIndex()]);

        String worksheet = m_worksheetTextField.getText();
        props.set("worksheet", worksheet);

        // The row value is saved only once the panel has created the combo; "-1" is stored when
        // the item is null, not a String, or equals the localized Auto keyword ignoring case,
        // otherwise the typed text such as "3" is stored as is.
        if (m_colNameRowComboBox!=null)
        {
            Object obj = m_colNameRowComboBox.getSelectedItem();
            String defaultValue = "-1";
            if (obj!=null && obj instanceof String)
            {
                defaultValue = (String)obj;
                if (defaultValue.compareToIgnoreCase(MinerApp.getText("keyword_Auto"))==0)
                    defaultValue = "-1";
            }
            props.set("colNameRow", defaultValue);
        }
    }

    /* Column Names Row JCombobox must be able to parse its value as an integer or be "Auto" */
    public void checkAndCorrectColNamesRow()
    {
        // Returns quietly when the options panel has not been built yet.
        if (m_colNameRowComboBox==null) return;
        Object obj = m_colNameRowComboBox.getSelectedItem();
        // Auto is the fallback when the selected item is null or not a String.
        String correctedValue = MinerApp.getText("keyword_Auto");
        if (obj!=null && obj instanceof String)
        {
            correctedValue = (String)obj;
            try
            {
                // parseInt is used only as a test and its result is discarded: "2" or "-5" is
                // kept, while "abc", "" or " 2" (leading space) fails and becomes Auto; Auto
                // itself fails too and is set to Auto again, so repeated checks settle on the same
                // value.
                Integer.parseInt(correctedValue);
            } catch (NumberFormatException e)
            {
                correctedValue = MinerApp.getText("keyword_Auto");
            }
        }
        m_colNameRowComboBox.setSelectedItem(correctedValue);
    }

    public JPanel createOptionsPanel()
    {
        // Besides returning the panel, this assigns the inherited fields m_fileNameTextField,
        // m_typeComboBox, m_defaultStringColumnTypeComboBox, m_colNameRowLabel and
        // m_colNameRowComboBox that the other methods rely on.
        JPanel optionsPanel = new JPanel(new BorderLayout());
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

        JPanel saveFilePanel = new JPanel(new GridBagLayout());
        m_fileNameTextField = new JTextField(25);
        // Pressing Enter in the file name field checks the name against the extension list,
        // passing the type combo so the two can be matched.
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
                // Temporary focus losses, such as switching to another window, are ignored so the
                // check runs only when focus really moves within the dialog.
                if (e.isTemporary()) return;
                checkReadFileName(m_fileNameTextField, m_extensionList, null);//(no need to check again if the typeComboBox combox is the one moving the focus away)
            }
        });
        JLabel fileNameLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_filename"));
        fileNameLabel.setDisplayedMnemonic(KeyEvent.VK_F);
        JButton browseButton = new JButton(new AbstractAction(MinerApp.getText("ReadTextFileDialog_browse"))
        {
            public void actionPerformed(ActionEvent e)
            {
                // The shared instance is passed as the parent of the file chooser.
                browseReadFileName(m_ReadExcelFileDialog, m_fileNameTextField, m_extensionList, m_typeDescriptionList, m_typeComboBox);
            }
        });
        browseButton.setMnemonic(KeyEvent.VK_B);
        // The file name mnemonic moves focus to the browse button rather than to the text field.
        fileNameLabel.setLabelFor(browseButton);

        JLabel typeLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_type"));
        typeLabel.setDisplayedMnemonic(KeyEvent.VK_Y);
        m_typeComboBox = new JComboBox<>(m_typeDescriptionList);
        // Excel 2007 (index 1) is the preselected type for a freshly built panel.
        m_typeComboBox.setSelectedIndex(TypeDescription_Excel2007);
        m_typeComboBox.setAction(new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A type change rechecks the current file name against the newly selected type's
                // extensions.
                checkFileNameOnComboBoxAction(m_fileNameTextField, m_extensionList, m_typeComboBox);
            }
        });
        m_typeComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            }
        });
        typeLabel.setLabelFor(m_typeComboBox);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.fill = GridBagConstraints.NONE;
        constraints.insets = new Insets(5,5,5,5);

        // File row layout: the label spans 2 columns, the text field spans 6 starting at column 2
        // and takes all extra width, and the browse button spans 2 at column 8.
        constraints.gridwidth = 2;
        constraints.weightx = 0.0;
        saveFilePanel.add(fileNameLabel, constraints);
        constraints.gridwidth = 6;
        constraints.gridx = 2;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        saveFilePanel.add(m_fileNameTextField, constraints);
        constraints.gridx = 8;
        constraints.weightx = 0.0;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.NONE;
        saveFilePanel.add(browseButton, constraints);

        //-----------------------------------
        //---- options panel: file type, worksheet and default column type
        JPanel moreOptionsPanel = new JPanel(new GridBagLayout());

        moreOptionsPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(MinerApp.getText("ReadTextFileDialog_options")),
                BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JLabel worksheetLabel = new JLabel(MinerApp.getText("ReadOtherFileDialog_worksheet"));
        // Mnemonics for the worksheet label and sheet button come from the first character of
        // localized hotkey text.
        worksheetLabel.setDisplayedMnemonic(MinerApp.getText("ReadOtherFileDialog_worksheetHotkey").charAt(0));
        m_worksheetTextField = new JTextField(25);
        worksheetLabel.setLabelFor(m_worksheetTextField);

        JButton wrkshtBrowse = new JButton(new AbstractAction(MinerApp.getText("ReadExcelFileDialog_selectSheet"))
        {
            public void actionPerformed(ActionEvent e)
            {
                browseExcelPages();
            }
        });
        wrkshtBrowse.setMnemonic( MinerApp.getText("ReadExcelFileDialog_selectSheetHotkey").charAt(0));

        JLabel defaultStringTypeLabel = new JLabel(MinerApp.getText("ReadTextFileDialog_columnType"));
        defaultStringTypeLabel.setDisplayedMnemonic('t');
        // Build the combobox menu
        m_defaultStringColumnTypeComboBox = new JComboBox<>(new Object[]{
                XTMetaData.STRING_TYPE_ATTRIBUTE_TAG,
                XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG
        });
        defaultStringTypeLabel.setLabelFor(m_defaultStringColumnTypeComboBox);

        Insets noIndent = new Insets(0,0,0,8);
        Insets indent = new Insets(0,5,4,8);
        Insets labelIndent = new Insets(4,0,0,0);
        // The type row is added with the default row placement, and the worksheet and column type
        // rows then take rows 1 and 2 through gridy++.
        int gridy = 1;

        GridBagConstraints optionsConstraints = new GridBagConstraints();

        optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
        optionsConstraints.fill = GridBagConstraints.NONE;
        optionsConstraints.insets = labelIndent;
        moreOptionsPanel.add(typeLabel, optionsConstraints);

        optionsConstraints.gridx = 1;
        optionsConstraints.weightx = 1.0;
        optionsConstraints.insets = indent;
        optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_typeComboBox, optionsConstraints);

        optionsConstraints.gridx = 0;
        optionsConstraints.gridy = gridy++;
        optionsConstraints.weightx = 0.0;
        optionsConstraints.insets = labelIndent;
        optionsConstraints.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(worksheetLabel, optionsConstraints);

        optionsConstraints.gridx = 1;
        optionsConstraints.weightx = 1.0;
        optionsConstraints.insets = indent;
        optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_worksheetTextField, optionsConstraints);

        optionsConstraints.gridx = 2;
        optionsConstraints.weightx = 0.0;
        optionsConstraints.insets = noIndent;
        moreOptionsPanel.add(wrkshtBrowse, optionsConstraints);

        optionsConstraints.gridx = 0;
        optionsConstraints.gridy = gridy++;
        optionsConstraints.weightx = 0.0;
        optionsConstraints.insets = labelIndent;
        optionsConstraints.fill = GridBagConstraints.NONE;
        moreOptionsPanel.add(defaultStringTypeLabel, optionsConstraints);

        optionsConstraints.gridx = 1;
        optionsConstraints.weightx = 1.0;
        // Giving the last row vertical weight makes it absorb spare height, keeping the rows above
        // packed at the top.
        optionsConstraints.weighty = 1.0;
        optionsConstraints.insets = indent;
        optionsConstraints.fill = GridBagConstraints.HORIZONTAL;
        moreOptionsPanel.add(m_defaultStringColumnTypeComboBox, optionsConstraints);

        m_colNameRowLabel = new JLabel (MinerApp.getText("ReadExcelFileDialog_columnNamesRow"));
        m_colNameRowComboBox = new JComboBox<>();
        m_colNameRowLabel.setDisplayedMnemonic(MinerApp.getText("ReadExcelFileDialog_columnNamesRow_Hotkey").charAt(0));
        m_colNameRowLabel.setLabelFor(m_colNameRowComboBox);

        // Editable so the user can type a row number; Auto is the only preset entry.
        m_colNameRowComboBox.setEditable(true);
        m_colNameRowComboBox.addItem (MinerApp.getText("keyword_Auto"));
        m_colNameRowComboBox.setAction( new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                checkAndCorrectColNamesRow();
            }
        });
        m_colNameRowComboBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                checkAndCorrectColNamesRow();
            }

        });
        // The file row, options and sample panels are stacked at the top, and the preview fills
        // the remaining centre space.
        final JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(saveFilePanel, BorderLayout.NORTH);
        topPanel.add(moreOptionsPanel, BorderLayout.CENTER);
        topPanel.add(createSamplePanel(true), BorderLayout.SOUTH);
        //-----------------------------------
        optionsPanel.add(topPanel, BorderLayout.NORTH);
        optionsPanel.add(createPreviewPanel(), BorderLayout.CENTER);

        return optionsPanel;
    }

    public void browseExcelPages()
    {
        try
        {
            // Order matters: the worksheet key is removed from the request properties, the GUI
            // network is saved so the engine's node cache holds the current data source, and only
            // then is the engine asked for sheet names.
            ActivityNodeModel model = getNodeModel();
            XTProps currentProps = getCurrentFileProperties();
            currentProps.removeProperty(new String[]{"worksheet"});

            //update the data source info in the node cache
            getNodeModel().saveGuiNetworkToEngine();

            //The next function call should not be done if the engine is not connected
            if (getNodeModel().getDocument().isDummyEngineConnection()) return;
            // The engine returns sheet names for the file in currentProps, and the data source
            // info is then read back from the node cache under "datasourceInfo" and checked for
            // errors.
            String[] pageList = (String[]) model.sendMessageToEngine("getExcelPageList", new Object[]{currentProps});
            XTProps dataInfo = (XTProps) model.sendMessageToEngine("getNodeCacheXTProps", new Object[]{"datasourceInfo"});
            //check the datasource for problems
            ReadOtherFileDialog.checkForErrorInDataSourceProps(this, dataInfo, "", false);
            // A null or empty sheet list shows no picker and leaves the worksheet field unchanged;
            // any exception, including a failed cast of an engine reply, is printed and the method
            // returns.
            if (pageList!=null && pageList.length > 0)
            {
                WorksheetSelectionDialog dlg =
                        new WorksheetSelectionDialog(this,
                                pageList,
                                m_worksheetTextField);
                dlg.show();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

//-------------------------------------------------------
// Browser class
    /** Dialog to select individual worksheet */
    static class WorksheetSelectionDialog extends JDialog
    {
        /**
         * The outer dialog's worksheet field, which receives the picked sheet name.
         */
        private JTextField m_worksheetTextField;
        private DNDList m_list;

        public WorksheetSelectionDialog(NodeDialog dialog, String[] worksheetList, JTextField worksheetTextField)
        {
            // Opened modal, so dlg.show() in browseExcelPages blocks until this dialog closes.
            super(dialog, MinerApp.getText("ReadExcelFileDialog_selectWorksheetDialog"), true);
            m_worksheetTextField = worksheetTextField;

            DNDListModel model = new DNDListModel();
            // The list is filled in the order the engine returned the names.
            model.addElements(worksheetList);
            m_list = new DNDList(model);
            // The scroll pane keeps the same array so that the unsorted order can be restored
            // later.
            ScrollingPane sp=new ScrollingPane(m_list,worksheetList);

            JButton ok = new  JButton(new AbstractAction(MinerApp.getText( "NodeDialog_ok" ))
            {
                public void actionPerformed (ActionEvent ae)
                {
                    // Only a non-empty selection overwrites the worksheet field; with no selection
                    // OK just closes, like Cancel.
                    String str=(String)m_list.getSelectedValue();
                    if (str != null && str.length() > 0)
                    {
                        m_worksheetTextField.setText(str);
                    }
                    dispose();
                }
            });
            ok.setMnemonic(MinerApp.getText( "NodeDialog_okHotkey" ).charAt(0));

            JButton cancel = new JButton( new AbstractAction(MinerApp.getText( "NodeDialog_cancel" ))
            {
                public void actionPerformed( ActionEvent ae )
                {
                    dispose();
                }
            });
            cancel.setMnemonic( MinerApp.getText( "NodeDialog_cancelHotkey" ).charAt(0) );

            JButton help = new JButton( new AbstractAction(MinerApp.getText( "NodeDialog_help" ))
            {
                public void actionPerformed( ActionEvent ae )
                {
                    // The help topic is looked up by the same localized title text that the dialog
                    // uses.
                    String str = MinerApp.getText("ReadExcelFileDialog_selectWorksheetDialog");
                    MinerApp.getHelpManager().showTopic(str);
                }
            });
            help.setMnemonic( MinerApp.getText( "NodeDialog_helpHotkey" ).charAt( 0 ));

            JPanel listPanel = new JPanel(new BorderLayout());
            listPanel.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder(MinerApp.getText("ReadExcelFileDialog_selectWorksheet")),
                    BorderFactory.createEmptyBorder(5,5,5,5)));
            listPanel.add(sp, BorderLayout.CENTER);

            JPanel buttonsPanel = new JPanel();
            buttonsPanel.setLayout( new BoxLayout( buttonsPanel, BoxLayout.X_AXIS ) );
            buttonsPanel.add( Box.createHorizontalGlue() );
            buttonsPanel.add( ok ); buttonsPanel.add( Box.createHorizontalStrut( 5 ) );
            buttonsPanel.add( cancel ); buttonsPanel.add( Box.createHorizontalStrut( 5 ) );
            buttonsPanel.add( help );

            Container container = getContentPane();
            container.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            // The list cell fills both directions and takes all spare space, while the button row
            // below has no vertical weight and a 10-pixel top gap.
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridy = 0;
            gbc.gridx = 0;
            gbc.weighty = 1.0;
            gbc.weightx = 1.0;
            container.add(listPanel, gbc);

            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.gridy++;
            gbc.weighty = 0;
            gbc.insets = new Insets( 10, 0, 5, 0 );
            container.add(buttonsPanel, gbc);

            // Fixed 350x400 size, centred over the Excel dialog.
            setSize(350, 400);
            setLocationRelativeTo(dialog);
        }
    }

    static class ScrollingPane extends SortingScrollPane
    {
        private String[] m_dataSet;

        public ScrollingPane(DNDList list, String[] dataSet)
        {
            super(list);
            m_dataSet = dataSet;
        }

        /**
         * With no comparator active the list is rebuilt from the saved array, returning it to the
         * engine's original order; otherwise the superclass sorts with the current comparator.
         */
        public void sort()
        {
            if (currentComparator == null)
            {
                DNDListModel model = (DNDListModel)list.getModel();
                model.removeAllElements();
                model.addElements(m_dataSet);
            }
            else    super.sort();
        }

        /**
         * Both comparators use plain String.compareTo on each element's toString, so ordering is
         * case-sensitive: "Sheet2" sorts before "data" because uppercase letters have lower code
         * points.
         */
        protected void setComparators()
        {
            azSortCompare = new myAZSortComparator();
            zaSortCompare = new myZASortComparator();
        }

        class myZASortComparator implements Comparator
        {
            public int compare(Object o1, Object o2)
            {
                String str1 = o1.toString();
                String str2 = o2.toString();
                // Swapping the arguments reverses the A-Z order, giving Z-A.
                return str2.compareTo(str1);
            }
        }

        class myAZSortComparator implements Comparator
        {
            public int compare(Object o1, Object o2)
            {
                String str1 = o1.toString();
                String str2 = o2.toString();
                return str1.compareTo(str2);
            }
        }
    }

    /**
     * Index constants for the type combo; entry i of the combo maps to m_typeCodeList[i] and
     * m_extensionList[i], so index 1 means "EXCELX" with ".xlsx".
     */
    public static int TypeDescription_Excel = 0;//index in the 'type' ComboBox
    public static int TypeDescription_Excel2007 = 1;
    private static String[] m_typeCodeList = {
            "EXCEL",
            "EXCELX"
    };
    private static String[] m_typeDescriptionList = {
            "Microsoft Excel (*.xls)",
            "Microsoft Excel 2007 (*.xlsx)"
    };
    /**
     * Each type has its own array of accepted extensions, currently one per type.
     */
    private static String[][] m_extensionList = {
            {".xls"},
            {".xlsx"}
    };
    /**
     * Holder for the shared instance, also passed as the parent in the browse button's action.
     */
    private static ReadExcelFileDialog m_ReadExcelFileDialog = null;
}
