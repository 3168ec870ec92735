package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Description:
 * Implements a dialog which allows a user to customize the list of
 * visible libraries.
 */
public class LibraryManagerDialog extends JDialog {

    private ExplorerPane m_explorerPane;
    private LibraryTableModel m_model;
    private Vector m_removalList = new Vector();
    private JTable m_table;
    private static int FILE_COLUMN_WIDTH = 500, NAME_COLUMN_WIDTH = 150, 
                            DISPLAY_COLUMN_WIDTH = 50;
    
    /**
     * Constructor for the LibraryManagerDialog object
     *
     * @param   pane    Explorer pane displaying the libraries
     */
    public LibraryManagerDialog(ExplorerPane pane) {
        super(MinerApp.getMainFrame(), MinerApp.getText("LibraryManagerDialog_libraryManager"));
        
        m_explorerPane = pane;
        
        init();
        this.setSize(640, 350);
        this.setLocationRelativeTo(MinerApp.getMainFrame());
    }
    
    private void init() {
        // Set up the table of libraries to use in the dialog
        m_model = new LibraryTableModel(m_explorerPane);
                                
        m_table = new JTable(m_model);
        NodeDialog.addKeyboardNavigation(m_table);
        // With auto-resize off the preferred widths below are used as given, and the scroll pane
        // scrolls horizontally when they are wider than the view.
        m_table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        m_table.getTableHeader().setReorderingAllowed(false);
        m_table.setRowSelectionAllowed(true);
        m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        m_table.setRowHeight(25);
        
        m_table.setDefaultRenderer(String.class, new NodeDialog.LeftJustifiedStringRenderer());
          
        TableColumnModel cm = m_table.getColumnModel();
        
        JCheckBox testWidth = new JCheckBox();
        testWidth.setHorizontalAlignment(SwingConstants.CENTER);

        cm.getColumn(0).setCellEditor(new DefaultCellEditor(testWidth));
        cm.getColumn(0).setCellRenderer(new BooleanRenderer());
        cm.getColumn(0).setPreferredWidth(DISPLAY_COLUMN_WIDTH);
        cm.getColumn(1).setPreferredWidth(NAME_COLUMN_WIDTH);
        cm.getColumn(2).setPreferredWidth(FILE_COLUMN_WIDTH);

        
        JButton browse = new JButton(new AbstractAction(MinerApp.getText("LibraryManagerDialog_browse")) {
            public void actionPerformed(ActionEvent e) {
                onBrowse();
            }
        });
        
        // Mnemonics take the first character of the localized hotkey text, so that text must not
        // be empty.
        browse.setMnemonic(MinerApp.getText("LibraryManagerDialog_browseHotkey").charAt(0));
        
        JButton remove = new JButton(new AbstractAction(MinerApp.getText("LibraryManagerDialog_remove")) {
            public void actionPerformed(ActionEvent e) {
                onRemove();
            }
        });

        remove.setMnemonic(MinerApp.getText("LibraryManagerDialog_removeHotkey").charAt(0));
                                
        JButton newLib = new JButton(new AbstractAction(MinerApp.getText("LibraryManagerDialog_new")) {
            public void actionPerformed(ActionEvent e) {
                onNew();
            }
        });
        
        newLib.setMnemonic(MinerApp.getText("LibraryManagerDialog_newHotkey").charAt(0));
        
        JButton ok = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_ok")) {
            public void actionPerformed(ActionEvent e) {
                onOK();
            }
        });

        ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));

        JButton cancel = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_cancel")) {
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        });
        
        cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
        // Escape anywhere in the dialog triggers Cancel.
        cancel.registerKeyboardAction(cancel.getAction(), KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

        JButton help = new JButton(new AbstractAction(MinerApp.getText("NodeDialog_help")) {
            public void actionPerformed(ActionEvent e) {
                onHelp();
            }
        });
                                   
        help.setMnemonic(MinerApp.getText("NodeDialog_helpHotkey").charAt(0));
        
        // Set up the three button panels: which contain the Browse/Remove and
        // OK/Cancel/Help buttons, and the title border
        JPanel tableButtonPanel = new JPanel();
        tableButtonPanel.setLayout(new BoxLayout(tableButtonPanel, BoxLayout.X_AXIS));
        
        tableButtonPanel.add(remove);
        tableButtonPanel.add(Box.createHorizontalGlue());
        tableButtonPanel.add(browse);
        tableButtonPanel.add(Box.createHorizontalStrut(5));
        tableButtonPanel.add(newLib);
        
        JPanel dialogButtonPanel = new JPanel();
        dialogButtonPanel.setLayout(new BoxLayout(dialogButtonPanel, BoxLayout.X_AXIS));
        
        dialogButtonPanel.add(Box.createHorizontalGlue());
        dialogButtonPanel.add(ok);
        dialogButtonPanel.add(Box.createHorizontalStrut(5));
        dialogButtonPanel.add(cancel);
        dialogButtonPanel.add(Box.createHorizontalStrut(5));
        dialogButtonPanel.add(help);
        
       
        JPanel dialogPanel = new JPanel(new GridBagLayout());
        dialogPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("LibraryManagerDialog_editLibraries")), 
                                                                 BorderFactory.createEmptyBorder(5, 5, 5, 5)));
                
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.insets = new Insets(5,5,5,5);
        dialogPanel.add(tableButtonPanel, gbc);
        
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        gbc.gridy++;
        gbc.insets = new Insets(0,5,0,5);
        
        dialogPanel.add(new JScrollPane(m_table), gbc);
        
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy++;
        gbc.weighty = 0.0;
        gbc.insets = new Insets(5,5,5,5);
        
        dialogPanel.add(dialogButtonPanel, gbc);
        
        Container container = getContentPane();
        container.setLayout(new GridBagLayout());
        
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill   = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridy = 0;
        gbc.gridx = 0;

        container.add(dialogPanel, gbc);
    }

    //
    // Verifies that we don't remove the user library tree.
    // Defines editable rows by the visible checkbox
    //
    private class LibraryTableModel extends DefaultTableModel {

        private boolean m_userLibPresent = true;
        private XTProps m_props = null;
        private Vector m_filepaths = new Vector(), m_editNames = new Vector(),
                       m_new = new Vector();
                       
        //
        // Initialize the model with all the library filepaths and editable names
        //
        public LibraryTableModel(ExplorerPane explorer) {
            super(new Object[] {MinerApp.getText("LibraryManagerDialog_show"), 
                                MinerApp.getText("LibraryManagerDialog_libraryName"), 
                                MinerApp.getText("LibraryManagerDialog_file")}, 0);
            
            // Cleared during construction so rows are appended in order with no user-library
            // offset.
            m_userLibPresent = false;
            DragAndDropTree tree = null;
            m_props = MinerApp.getGlobalOptions();
            Vector editNames = m_props.getSubProperties("ExplorerPage");
            Vector origNames = m_props.getSubPropertyValues("ExplorerPage");
            String origPath;
                                
            String[] libPath = {"ExplorerPage", "", "show"};
            boolean showing;

            for(int i = 0; i < origNames.size(); i++) {
                origPath = (String)origNames.get(i);
                // Edit names and original paths are read as parallel lists and paired by index;
                // they are assumed to be the same length.
                libPath[1] = (String)editNames.get(i);
                // The S-PLUS library is skipped entirely when it should be hidden, so it gets no
                // row.
                if(libPath[1].equals(ExplorerPane.SPLUS_LIBRARY_FILE_NAME) &&
                    MinerApp.shouldSplusBeHidden()) {
                    continue;
                } else {
                    // Libraries with no stored show flag default to visible.
                    showing = m_props.getBoolean(libPath, true);
                    addRowToTable(libPath[1],origPath, showing, false);
                }                                
            }
                          
            // Always show the user library
            tree = explorer.getUserLibrary();
            
            addRowToTable(tree.getEditableFilename(), tree.getOriginalFilepath(), true, false);

            // Set only after the user library row is added, so that row itself is appended at the
            // true end rather than one slot up.
            m_userLibPresent = true;
        }
                        
        //
        // Adds the details of the given library to the table 
        //
        // @param   filename            Filepath which the tree is stored under
        // @param   origPath            Original library file path
        // @param   showing             Flag that indicates whether the library is
        //                              currently visible
        //
        public void addRowToTable(String filename, String origPath, 
                                  boolean showing, boolean createNewTree) {
                                      
            // A library already open in a tab takes its title from that tree; otherwise the XML is
            // read from disk, and a library that cannot be read gets no row.
            int tabNum = m_explorerPane.getTabPosition(filename);

            if(tabNum > -1) {
                DragAndDropTree tree = m_explorerPane.getTreeAtTab(tabNum);
                if(tree != null)
                    addRow(showing, tree.getTitle(), origPath, filename);
            }
            else {
                XMLTree tree = getTree(filename, origPath);
                if(tree != null)
                    addRow(showing, getTitle(tree), origPath, filename);
            }
        }
        
        //
        // Returns true if this library hasn't been previously added to the gui. 
        // Determined by whether the global options hold a value for the library
        //
        public boolean isNewLibrary(String filePath) {
            
            String[] path = { "ExplorerPage", new File(filePath).getName() };
            
            // A property with no stored value returns each call's default, so the two lookups
            // differ only when no value is stored.
            boolean noVal = (m_props.getBoolean(path, false) != m_props.getBoolean(path, true));
            
            int index = m_filepaths.indexOf(filePath);
            
            // A row already in the table that was not marked new is never reported as new,
            // whatever the options hold.
            if(index > -1 && !((Boolean)m_new.get(index)).booleanValue())
                return false;
            else
                return noVal;
        }
        
        //
        // Adds a new row to the table at the end for the given library
        //
        // @param   include         Specifies if the library is visible
        // @param   libName         Library tree title
        // @param   origPath        Original file of the library
        // @param   editName        Filename where the library will be edited
        //
        public void addRow(boolean include, String libName, String origPath, String editName)  {
            addRowAt(include, libName, origPath, editName, -1);
        }

        //
        // Adds a new row to the table at the given location for the given library
        //
        // @param   include         Specifies if the library is visible
        // @param   libName         Library tree title
        // @param   origPath        Original file of the library
        // @param   editName        Filename where the library will be edited
        // @param   location        Location in the table at which the library is 
        //                          inserted. -1 inserts at the end.
        //
        public void addRowAt(boolean include, String libName, String origPath, String editName, int location) {
            Object[] rowData = new Object[] { new Boolean(include), libName, origPath };
            addRowAt(rowData, origPath, editName, location);
        }
        
        /**
         * Every insert goes through here so the table rows and the three parallel vectors (file
         * paths, edit names, new flags) stay index-aligned; any other insert path would
         * desynchronize getFilepathAt and getEditNameAt.
         */
        private void addRowAt(Object[] data, String origPath, String editName, int location) {
            
            int num = (location < 0) ? getRowCount() : location;
    
            // Once the user library row exists it is the last row, so inserts shift one slot up to
            // keep it last; with 3 rows and location -1 the new row goes in at index 2.
            if (m_userLibPresent) // If the user library is part of the table then keep it last
                num--;
            
            insertRow(num, data);
            
            m_filepaths.insertElementAt(origPath, num);
            m_editNames.insertElementAt(editName, num);
            // A row counts as new when its edit name is empty.
            m_new.insertElementAt(new Boolean(editName.length() == 0), num);
        }
        
        //
        // Removes a row from the table and its corresponding filepath and editable name lists
        //
        // @param   row         Row number to remove
        //
        public void removeRow(int row) {
            m_filepaths.remove(row);
            m_editNames.remove(row);
            m_new.remove(row);
            
            super.removeRow(row);
        }
        
        //
        // Returns the filepath the library is loaded from at the given row 
        //
        // @param   row         Row number to return library filepath
        //
        public String getFilepathAt(int row) {
            return (String)m_filepaths.get(row);
        }
        
        //
        // Returns the filename the library is edited under at the given row 
        //
        // @param   row         Row number to return library filepath
        //
        public String getEditNameAt(int row) {
            return (String)m_editNames.get(row);
        }        
                
        //
        // Check that we aren't viewing the user library in the table
        //
        public boolean isCellEditable(int row, int col) {
            // Only the visibility checkbox is editable, and never on the last row, which always
            // holds the user library.
            return row < getRowCount() - 1 && col == 0;
        }
        
        //
        // Determines whether the given library is marked visible in the table
        //
        // @param   library         Title of the library being tested
        //
        // @returns                 true if the library is visible, false if not
        //
        public boolean isVisibleLibrary(String library) {
            for(int i = 0; i < getRowCount(); i++) {
                if(((Boolean)getValueAt(i,0)).booleanValue() && 
                    library.equals(getValueAt(i,1)))
                    return true;
            }
            
            return false;
        }
        
        //
        // Generates a unique filename based on the given filename using existing 
        // names in the table and existing files in the settings directory
        //
        // @param   desiredName         The base name that the file should take
        // @returns                     A unique filename starting with the given base name
        //
        public String generateUniqueEditName(String desiredName) {
            
            String extension = "";
            String fileName = desiredName, tFileName = fileName;
            int extensionLoc = desiredName.lastIndexOf(".");
            
            // Only the part after the last dot is kept as the extension; a name with no dot gets
            // bare numeric suffixes.
            if (extensionLoc > -1) {
                tFileName = fileName = desiredName.substring(0, extensionLoc);
                extension = desiredName.substring(extensionLoc);
            }
            
            int num = 2;
            String saveDir = ExplorerPane.SETTINGS_DIR;
            // Uniqueness is checked against both the names in this dialog and files already in the
            // settings directory; "Foo.iml" becomes "Foo2.iml", then "Foo3.iml", and so on.
            File editTree = new File(saveDir + fileName + extension);
            
            // While desiredName exists in this dialog or in the settings directory, 
            // find a unique filename
            while(m_editNames.contains(fileName + extension) || editTree.exists()) {
                fileName = tFileName + Integer.toString(num++);
                editTree = new File(saveDir + fileName + extension);
            }
            
            return fileName + extension;
        }
    }
        
    //
    // A renderer for the boolean column that centers them in the column
    //
    private class BooleanRenderer implements TableCellRenderer {
        
        private  JCheckBox rend = new JCheckBox();
        public BooleanRenderer() {}
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Non-boolean values get no renderer component.
            if (value == null || !(value instanceof Boolean))
                return null;
            
            rend.setSelected(((Boolean)value).booleanValue());
            
            // Mirrors isCellEditable: the last row (the user library) is drawn disabled.
            rend.setEnabled(row != table.getRowCount() - 1);
            rend.setHorizontalAlignment(SwingConstants.CENTER);
                        
            return rend;
        }
    }
            
    //
    // Extracts the Title of a tree from its xml node
    //
    // @param   tree        Tree to extract the title from
    //
    // @returns a string with the title of the given tree
    //
    private String getTitle(XMLTree tree) {
        Element element = tree.getXML();
        String title = element.getNodeName();
                
        // An ExplorerTree root takes its title from the first ExplorerPage labelText; any other
        // root falls back to its own element name.
        if (element.getNodeName().equals("ExplorerTree")) {
            NodeList list = element.getElementsByTagName("ExplorerPage");
            
            if(list != null && list.getLength() > 0)
                return ((Element)list.item(0)).getAttribute("labelText");
        }
        
        return title;
    }
        
    //
    // Reads the xml node of the given tree into memory from the given xml file
    // This requires multiple reading attempts as it can be stored in the home
    // directory or in the repository folder
    //
    // @param   editName    Name of the file which the node will be read in from
    // @param   origPath    Original file of the library
    //
    // @returns an xml tree read from the given files
    //          null if no tree can be read from either xml file
    //
    private XMLTree getTree(String editName, String origPath) {
                      
        try {
            // The edited copy in the settings directory takes precedence; if it fails to parse,
            // the original path is tried next.
            File explorerFile  = new File(ExplorerPane.SETTINGS_DIR + editName);
            if (explorerFile.exists()) {
                try {
                    return XMLTree.readFromFile(explorerFile.getAbsolutePath());
                }
                catch(Exception e1) {
                   e1.printStackTrace();
                }
            }
            
            explorerFile  = new File(origPath);
            
            if (explorerFile.exists())
                return XMLTree.readFromFile(explorerFile.getAbsolutePath());
            else return null;
        
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }
            
    //
    // Save the visibilities and then remove open trees marked for 
    // removal.
    //
    private void onOK() {
                
        String[] libPath = new String[] {"ExplorerPage", ""};
        boolean show;
        String title;
                
        // Change the visibility of all the libraries in the table
        for(int i = 0; i < m_model.getRowCount(); i++) {
            show = ((Boolean)m_model.getValueAt(i,0)).booleanValue();
            title = (String)m_model.getValueAt(i,1);
            
            libPath[1] = m_model.getFilepathAt(i);            
            // Row index is passed as the position, so table order determines the order applied to
            // the explorer.
            m_explorerPane.changeVisibility(m_model.getEditNameAt(i), libPath[1], show, title, i);
        }

        // Immediately flush the visibility settings to disk
        m_explorerPane.save();
                
        // Remove the options of the removed libraries from the global options
        XTProps globalOptions = MinerApp.getGlobalOptions();
        
        // Removed libraries are dropped from the options and their tabs closed only on OK; Cancel
        // discards the removal list.
        for(int i = 0; i < m_removalList.size(); i++) {   
            libPath[1] = (String)m_removalList.get(i);

            globalOptions.removeProperty(libPath);
            
            int tabIndex = m_explorerPane.getTabPosition(libPath[1]);
            
            if(tabIndex > -1) 
                m_explorerPane.removeTreeTab(tabIndex);
        }
                                            
        dispose();
    }
        
    private void onCancel() {
        dispose();
    }

    private void onHelp() {
        MinerApp.getHelpManager().showTopic("Library_Manager");
    }
            
    //
    // Removes the user selected rows from the table and stores
    // their editable names so that they are removed on OK.
    // The user library cannot be removed, and Insightful libraries
    // (extension_* files and libraries in the XML directory) can
    // only be hidden.
    //
    private void onRemove() {

        int[] rows = m_table.getSelectedRows();
        // Any selected row that cannot be edited, which is only the user library, aborts the whole
        // removal before anything is changed.
        for(int i = rows.length - 1; i >= 0; i--) {
           if(!m_model.isCellEditable(rows[i], 0)) {
               AcceleratorOptionPane.showOKDialog(this, 
                   MinerApp.getText("LibraryManagerDialog_cannotRemoveUserText"),
                   MinerApp.getText("LibraryManagerDialog_cannotRemove"),
                   JOptionPane.WARNING_MESSAGE);
               return;
           }
       }
	  
		boolean insightfulLibraryExtensions = false;
		LibraryFilenameFilter filter = new LibraryFilenameFilter();
		String homeDir = new File(ExplorerPane.XML_DIR).getAbsolutePath();
		String extensionPrefix = "extension_";
		String editName, origPath;
		
		// Attempt to find any Insightful libraries in the current selection
		for(int i = rows.length - 1; i >= 0; i--) {
		
			editName = m_model.getEditNameAt(rows[i]);
			origPath = new File(m_model.getFilepathAt(rows[i])).getAbsolutePath();
			
			// A name with the extension_ prefix, or a library-named file under the XML directory,
			// is one of the Insightful libraries.
			if(editName.startsWith(extensionPrefix) || 
				((origPath.startsWith(homeDir) && filter.accept(null, editName)))) {
				insightfulLibraryExtensions = true;
				break;
			}
		}
		
		// Insightful libraries are not removed; after confirmation the
		// selected libraries are hidden instead
		if(insightfulLibraryExtensions) {
			if(AcceleratorOptionPane.showOKCancelDialog(this, 
				   MinerApp.getText("LibraryManagerDialog_cannotRemoveText"),
				   MinerApp.getText("LibraryManagerDialog_cannotRemove"),
				   JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION) {
					   
				for(int i = rows.length - 1; i >= 0; i--) {
					m_model.setValueAt(new Boolean(false), rows[i], 0);   
				}
			}
			return;
		}
		
       if (rows.length > 0) {
           if(AcceleratorOptionPane.showOKCancelDialog(this, 
                 MinerApp.getText("LibraryManagerDialog_removeWarning"),
                 MinerApp.getText("LibraryManagerDialog_removeWarningTitle"),
                 JOptionPane.WARNING_MESSAGE) ==
                JOptionPane.CANCEL_OPTION)
               return;

       }
		
        // Rows are removed from the highest selected index down so the earlier indices stay valid
        // while rows are deleted.
        for(int i = rows.length - 1; i >= 0; i--) {
                       
            editName = m_model.getEditNameAt(rows[i]);
                            
            m_removalList.add(editName);
            
            m_model.removeRow(rows[i]);
        }
    }
        
    //
    // Lets the user pick a library file and adds it to the table, or
    // selects its row if it is already listed
    //
    private void onBrowse() {
                
        String path = ExplorerPane.openLibrary(this, true);
        
        if(path == null)
            return;
                
        DragAndDropTree tree = null;
        boolean isSplusLib = path.endsWith(ExplorerPane.SPLUS_LIBRARY_FILE_NAME);
        
        // When S-PLUS should be hidden and an edited copy already exists, the fixed edit name is
        // reused so it matches the existing row instead of a fresh unique one.
        if(MinerApp.shouldSplusBeHidden() && isSplusLib && 
            new File(ExplorerPane.SETTINGS_DIR + ExplorerPane.SPLUS_LIBRARY_FILE_NAME).exists()) {
            tree = ExplorerPane.getLibrary(ExplorerPane.SPLUS_LIBRARY_FILE_NAME, path);
        } else {
            tree = ExplorerPane.getLibrary(path);
            
            // A library whose file is already listed is only selected, not added again.
            int listedRow = m_model.m_filepaths.indexOf(path);
            if(listedRow != -1) {
                m_table.setRowSelectionInterval(listedRow, listedRow);
                return;
            }
            
            // Edit the editable file name to make it unique among options pages
            tree.setEditableFilename(m_model.generateUniqueEditName(tree.getEditableFilename()));
        }
        
        int rowNum = m_model.m_editNames.indexOf(tree.getEditableFilename());
        
        // A library whose edit name is already listed is only selected, not added again.
        if(rowNum != -1)
            m_table.setRowSelectionInterval(rowNum, rowNum);
        else
            m_model.addRow(true, tree.getTitle(), path, tree.getEditableFilename());
    }   
    
    //
    // Creates a new repository and displays it in the table if it can be created
    //
    private void onNew() {
        String[] pathAndTitle = ExplorerPane.openNewLibrary(this);
        
        if(pathAndTitle == null)
            return;
            
        String editName = m_model.generateUniqueEditName(pathAndTitle[0]);
        // New libraries are placed in the settings directory under their unique edit name.
        String origPath = ExplorerPane.SETTINGS_DIR + editName;
        
        DragAndDropTree tree = new DragAndDropTree();
        tree.setOriginalFilepath(origPath);
        tree.setEditableFilename(editName);
        
        m_model.addRow(true, pathAndTitle[1], origPath, editName);
    }            
    
    private class LibraryFilenameFilter implements FilenameFilter {
        
        //--------------------------------------------
        // ---- FilenameFilter interface support ----
        //--------------------------------------------
        public LibraryFilenameFilter() {
        }
        
        public boolean accept(File dir, String name) {
            return name.endsWith("Library.iml") || 
                   name.equals(ExplorerPane.EXPLORER_FILE_NAME) || 
                   name.equals("UserLibrary.iml");
        }        
    }
}
