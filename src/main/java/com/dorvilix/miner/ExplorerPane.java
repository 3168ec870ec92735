/*
 * Shows each library of nodes as one tab of this tabbed pane, with a DragAndDropTree inside a
 * scroll pane. Two parallel vectors hold each tab's edit filename and tree, and their indices are
 * kept in step with the tab indices. The constructor rebuilds the ExplorerPage entries of the
 * global properties in order, loads each library from its copy in SETTINGS_DIR or else from its
 * original path, and adds the user library last. Edits are written to the settings copies by save
 * and changeVisibility, while the properties record each library's original path and whether it is
 * shown. The selected tab sets m_currentTree and m_currentTab, which the property, hide, revert,
 * paste and folder actions work on.
 */
package com.dorvilix.miner;

import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.util.FileUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Listens to its own tab selection changes, and acts as the drop target for its own area, so a
 * drag that rests over a tab selects that tab.
 */
public class ExplorerPane extends JTabbedPane implements ChangeListener, DropTargetListener {

  public static final String EXPLORER_PAGE_NODE_TAG = "ExplorerPage";
  /**
   * Stored ExplorerPage entries whose name starts with "DefaultExplorer" but differs from this
   * name are renamed to it by the constructor.
   */
  public static final String EXPLORER_FILE_NAME = MinerApp.getImlFileName("DefaultExplorer");
  public static final String SPLUS_LIBRARY_FILE_NAME = MinerApp.getImlFileName("SPlusLibrary");
  public static final String USER_LIBRARY_FILE_NAME = "UserLibrary.iml";

  public static final String USER_LIBRARY_TAG = "UserLibrary";

  public static final String SPLUS_LIBRARY_TITLE = "Spotfire S+";
  public static final String USER_LIBRARY_TITLE = "User";
  public static final String DEFAULT_LIBRARY_TITLE = "Main";

  /**
   * Absolute path with a trailing separator, so a bare file name can be appended directly to form
   * a path.
   */
  public static final String SETTINGS_DIR = (new File(MinerApp.getSettingsDir()+"/")).getAbsolutePath() + File.separator;
  /**
   * Also ends with a separator; it is the directory whose default library files the constructor
   * scans with LibraryFilenameFilter.
   */
  public static final String XML_DIR = (new File(MinerApp.getSplusHome()+"/library/bigdata/xml/")).getAbsolutePath() + File.separator;

  protected DragAndDropTree m_defaultLibrary = null;
  protected DragAndDropTree m_userLibrary = null;
  protected JPopupMenu m_libraryMenu = null;
  protected JPopupMenu m_folderMenu  = null;
  protected JPopupMenu m_nodeMenu    = null;
  /**
   * Tree of the selected tab, set by stateChanged. It keeps its last value when no tab is
   * selected.
   */
  protected DragAndDropTree m_currentTree = null;
  protected int m_currentTab = -1;

  /**
   * Edit filename per tab. Index i matches tab i and index i of m_extensionLibraryTrees, and every
   * add or remove below updates all three together.
   */
  protected Vector m_extensionLibraryNames;
  protected Vector m_extensionLibraryTrees;

  /**
   * Tab chosen by dragOver, or -1 when no switch is pending.
   */
  protected int m_indexToSwitchTo = -1;
  /**
   * Swing timers repeat, but the first fire resets the index to -1, so later fires do nothing
   * until dragOver picks a tab again.
   */
  protected Timer m_timerSwitchTabs = new Timer(800, new ActionListener() {
    public void actionPerformed(ActionEvent ev) {
      if(m_indexToSwitchTo != -1) {
        setSelectedIndex(m_indexToSwitchTo);
        m_indexToSwitchTo = -1;
      }
    }
  });

  private AppAction m_createNewFolderAction;
  private AppAction m_hideLibraryAction;
  private AppAction m_propertiesAction;
  private AppAction m_saveLibraryAsAction;
  private AppAction m_revertLibraryAction;
  private AppAction m_createNewLibraryAction;
  private AppAction m_manageLibrariesAction;

  public ExplorerPane() {
    this(null);
  }

  /**
   * Builds the pane and loads the libraries recorded in globalProps.
   */
  public ExplorerPane(XTProps globalProps) {
    this(globalProps, true);
  }

  /**
   * With addLibs false no library is loaded, and only the menus, listeners and drop target are set
   * up.
   */
  protected ExplorerPane(XTProps globalProps, boolean addLibs) {
    createMenus();
    m_extensionLibraryNames = new Vector();
    m_extensionLibraryTrees = new Vector();
    if (addLibs) {
      // Reused property path of tag, edit filename and "show". Index 1 is overwritten for each
      // library.
      String[] libraryPath = new String[] {EXPLORER_PAGE_NODE_TAG, "", "show"};
      String homeDir = XML_DIR;
      // The sub-property names are the edit filenames, and their values are the original paths, in
      // stored order.
      Vector editableNames = globalProps.getSubProperties(libraryPath[0]);
      Vector originalPaths = globalProps.getSubPropertyValues(libraryPath[0]);
      int numPaths = originalPaths.size();
      // The show flags are read before removeProperty wipes the tag, and each defaults to true.
      boolean[] pathsShow = new boolean[numPaths];
      for (int i=0; i<numPaths; i++) {
        libraryPath[1] = (String)editableNames.get(i);
        pathsShow[i] = globalProps.getBoolean(libraryPath, true);
      }
      // All ExplorerPage entries are dropped here so that addTreeAndUpdateProps can write them
      // back in the order the tabs are built.
      globalProps.removeProperty(new String[] {libraryPath[0]});

      // For example, an entry named DefaultExplorerX that is not the current EXPLORER_FILE_NAME
      // becomes EXPLORER_FILE_NAME, and its path is pointed at XML_DIR.
      for (int i=0; i<editableNames.size(); i++) {
        String ename = (String)editableNames.get(i);
        if (ename.startsWith("DefaultExplorer") && !ename.equals(EXPLORER_FILE_NAME)) {
          editableNames.setElementAt(EXPLORER_FILE_NAME, i);
          originalPaths.setElementAt(homeDir + EXPLORER_FILE_NAME, i);
        }
        else if (ename.startsWith("SPlusLibrary") && !ename.equals(SPLUS_LIBRARY_FILE_NAME)) {
          editableNames.setElementAt(SPLUS_LIBRARY_FILE_NAME, i);
          originalPaths.setElementAt(homeDir + SPLUS_LIBRARY_FILE_NAME, i);
        }
      }

      boolean propsNeedSaving = false;
      // With no stored entries, the per-library property updates are turned off below and one
      // save(globalProps, true) at the end writes them all.
      if (editableNames.size() == 0) { 
        propsNeedSaving = true;
      }

      // Maps the original path to a preloaded tree for each default library file found in XML_DIR.
      // Entries are removed as they are added, so whatever is left after the stored list gets
      // appended at the end.
      HashMap librariesInXMLDir = new HashMap();

      File dir = new File(homeDir);
      // The filter passes only EXPLORER_FILE_NAME and SPLUS_LIBRARY_FILE_NAME. listFiles gives
      // null when the directory is missing, which the loop condition guards.
      File[] sprimeFiles = dir.listFiles(new LibraryFilenameFilter());
      DragAndDropTree splusTree = null;
      for (int i=0; sprimeFiles != null && i<sprimeFiles.length; i++) {
        String origName = sprimeFiles[i].getName();
        String origPath = homeDir + origName;
        DragAndDropTree dTree = getLibrary(origName,origPath); // will check settings dir too
        if(dTree != null) {
          // Non-null only when the SPlusLibrary file loaded. It decides whether that library is
          // inserted right after the default explorer.
          if(origName.equals(SPLUS_LIBRARY_FILE_NAME)) splusTree = dTree;
          dTree.setEditableFilename(origName);
          dTree.setOriginalFilepath(origPath);
          librariesInXMLDir.put(origPath, dTree);
        }
      }

      // Set once the default explorer is added, so that the SPlusLibrary tab follows it unless the
      // next stored entry already is that library.
      boolean nextLibShouldBeSplus = false;

      // make sure DefaultExplorer is always present
      libraryPath[1] = (numPaths == 0) ? "" : (String)editableNames.get(0);
      // Without stored entries, or when the first entry is not the default explorer, the default
      // explorer is added first.
      if (numPaths == 0 || !EXPLORER_FILE_NAME.equals(libraryPath[1])) {
        addTreeAndUpdateProps(EXPLORER_FILE_NAME, homeDir+EXPLORER_FILE_NAME, librariesInXMLDir, globalProps, true, !propsNeedSaving);
        nextLibShouldBeSplus = true;

        // When the first stored entry is the SPlusLibrary itself, it is not added here because the
        // loop below adds it in place.
        if (splusTree != null && (numPaths == 0 || !SPLUS_LIBRARY_FILE_NAME.equals(libraryPath[1]))) {
          if (MinerApp.shouldSplusBeHidden()) {
            // prevent splus from being loaded if MinerApp said to hide it
          }
          else {
            addTreeAndUpdateProps(SPLUS_LIBRARY_FILE_NAME, homeDir+SPLUS_LIBRARY_FILE_NAME, librariesInXMLDir, globalProps, true, !propsNeedSaving);
            nextLibShouldBeSplus = false;
          }
        }
      }

      // load up all trees
      for (int i=0; i<numPaths; i++) {
        String origPath = (String)originalPaths.get(i);
        libraryPath[1] = (String)editableNames.get(i);
        String origName = (new File(origPath)).getName();
        if(origName.equals(SPLUS_LIBRARY_FILE_NAME) && MinerApp.shouldSplusBeHidden()) {
          // prevent splus from being loaded if MinerApp said to hide it
        }
        else {
          addTreeAndUpdateProps(libraryPath[1], origPath, librariesInXMLDir, globalProps, pathsShow[i], true);
      
          if (libraryPath[1].equals(EXPLORER_FILE_NAME)) {
            nextLibShouldBeSplus = true;
          }
          else if (origName.equals(SPLUS_LIBRARY_FILE_NAME)) {
            nextLibShouldBeSplus = false;
          }
          // if next library isn't splus library, and...
          if (splusTree != null && nextLibShouldBeSplus &&
                 ( (i==(numPaths-1)) ||
                   (!SPLUS_LIBRARY_FILE_NAME.equals( (new File((String)originalPaths.get(i+1))).getName() ))
                 )
              ) 
          {
            if (MinerApp.shouldSplusBeHidden()) {
              // prevent splus from being loaded if MinerApp said to hide it
            }
            else {
              addTreeAndUpdateProps(SPLUS_LIBRARY_FILE_NAME, homeDir+SPLUS_LIBRARY_FILE_NAME, librariesInXMLDir, globalProps, true, true);
              nextLibShouldBeSplus = false;
            }
          }
        }
      }

      // add remaining libraries found in the xml dir (if any)
      Iterator iter = librariesInXMLDir.keySet().iterator();
      while (iter.hasNext()) {
        String location = (String)iter.next();
        String editableName = (new File(location)).getName();
        // if splus is hidden, do not add it.
        if( (new File(location)).getName().equals(SPLUS_LIBRARY_FILE_NAME) && 
             MinerApp.shouldSplusBeHidden()) 
        {}
        else addTreeAndUpdateProps(editableName, location, librariesInXMLDir, globalProps, true, !propsNeedSaving, false);
      }

      // The first call loads and adds the user library. m_userLibrary stays null until here, so
      // the earlier adds did not shuffle it to the end.
      getUserLibrary();

      // Records every open tab in the properties without writing any library file.
      if (propsNeedSaving) save(globalProps, true);
    }

    addChangeListener(this);
    addKeyListener(new NavigationKeyListener());
    addMouseListener(new LibraryManagerMouseListener());
    // A null event only sets m_currentTree to the selected tab. It skips the action refresh, which
    // expects a fully built pane.
    stateChanged(null);

    // turn on the tool-tips: if this is not done, the tips will not appear
    // the tool-tips show the library descriptions
    ToolTipManager.sharedInstance().registerComponent(this);

    // listen for drag gestures
    new DropTarget(this, this);
  }

  /**
   * Same as the overload below, with the tree's map entry removed.
   */
  private void addTreeAndUpdateProps(String editName, String origPath, HashMap treeMap, XTProps globalProps, boolean showing, boolean updateProps) {
    addTreeAndUpdateProps(editName, origPath, treeMap, globalProps, showing, updateProps, true);
  }

  /**
   * Takes the preloaded tree from treeMap or loads it. For an SPlusLibrary tree with an older
   * version, it reparses origPath itself, bypassing the settings copy, and if that file has the
   * current version it offers to replace the edited copy.
   */
  private void addTreeAndUpdateProps(String editName, String origPath, HashMap treeMap, XTProps globalProps, boolean showing, boolean updateProps, boolean removeFromMap) {

    String[] libraryPath = new String[] {EXPLORER_PAGE_NODE_TAG, editName, "show"};
    DragAndDropTree tree = (DragAndDropTree)treeMap.get(origPath);
    if (tree == null ) tree = getLibrary(editName, origPath);

    if (origPath.endsWith(SPLUS_LIBRARY_FILE_NAME) && tree != null &&
        !tree.getVersion().equals(XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG) && 
         (new File(origPath)).exists()) 
    {
      // The false last argument skips the settings directory, so this reads the file at origPath
      // itself.
      Element element = getLibraryAsElement(origPath, true, false, false);
      try {
        XMLTree.recursiveFormattingWhitespaceRemoval(element);
        DragAndDropTree origTree = null;
        origTree = xmlToPages(element, origTree);

        if(origTree.getVersion().equals(XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG)) {
          int choice = AcceleratorOptionPane.showOKCancelDialog(this, 
                          MinerApp.getText("ExplorerPane_updateSplusText"),
                          MinerApp.getText("ExplorerPane_updateSplus"),
                          JOptionPane.INFORMATION_MESSAGE);
          // if want to update library
          if(choice == JOptionPane.OK_OPTION) {
            // The fresh tree takes over the old tree's edit filename and path, so later saves
            // overwrite the same settings copy.
            origTree.setEditableFilename(tree.getEditableFilename());
            origTree.setOriginalFilepath(tree.getOriginalFilepath());
            tree = origTree;
          }
          else {
            // to prevent message from popping up again:
            tree.setVersion(XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG); 
          }
        }
      }
      catch(Exception e) {
        // On failure the older tree is kept and no version is set, so the question can come up
        // again on the next load.
        e.printStackTrace();
      }
    }
    // Hidden libraries get no tab. Their property entry is still written, with show false.
    if (tree != null && showing) add(tree, editName);
    if (removeFromMap) treeMap.remove(origPath);
    if (updateProps) {
      // The first set records origPath under the edit name. The second set is true only if the
      // library is shown and actually loaded.
      globalProps.set(libraryPath[0], editName, origPath);
      globalProps.set(libraryPath, showing && tree != null);
    }
  }

  /**
   * Enables or disables every tree as well as the tab strip.
   */
  public void setEnabled(boolean enable) {
    for(int i = 0; i < m_extensionLibraryTrees.size(); i++) {
      ((DragAndDropTree)m_extensionLibraryTrees.get(i)).setEnabled(enable);
    }
    super.setEnabled(enable);
  }

  public void removeAllTreeListeners() {
    for(int i = 0; i < m_extensionLibraryTrees.size(); i++) {
      ((DragAndDropTree)m_extensionLibraryTrees.get(i)).removeListeners();
    }
  }

  public void addAllTreeListeners() {
    for(int i = 0; i < m_extensionLibraryTrees.size(); i++) {
      ((DragAndDropTree)m_extensionLibraryTrees.get(i)).addListeners();
    }
  }

  /**
   * Tab index of the tree, or -1 when it is not open.
   */
  public int getTabPosition(DragAndDropTree tree) {
    return m_extensionLibraryTrees.indexOf(tree);
  }

  /**
   * Tab index of the edit filename, or -1 when it is not open.
   */
  public int getTabPosition(String filename) {
    return m_extensionLibraryNames.indexOf(filename);
  }

  public DragAndDropTree getTreeAtTab(int tabNum) {
    // An index at or past the end gives null, and a negative index is passed on to Vector.get.
    if (tabNum >= m_extensionLibraryTrees.size()) return null;
    return (DragAndDropTree)m_extensionLibraryTrees.get(tabNum);
  }

  /**
   * Wraps the area as a node and adds it at the root of the user library, since the parent is
   * null.
   */
  public void copySelToUserLibrary(BaseNodeArea area) {
    DragAndDropTree dTree = getUserLibrary();
    DragAndDropTree.InvisibleNode iNode = new DragAndDropTree.InvisibleNode(area, false, true);
    dTree.addChildNodeToNode(null, iNode);
  }

  /**
   * Loaded once, from the settings copy or from XML_DIR. If neither exists, an empty tree titled
   * DEFAULT_LIBRARY_TITLE is made, and the tab is added on the first call.
   */
  private DragAndDropTree getDefaultLibrary() {
    if ( m_defaultLibrary == null ) {
      String origPath = XML_DIR + EXPLORER_FILE_NAME;
      m_defaultLibrary = getLibrary(EXPLORER_FILE_NAME,origPath); // will check Settings dir too
      if(m_defaultLibrary == null) {
        m_defaultLibrary = new DragAndDropTree();
        m_defaultLibrary.setTitle(DEFAULT_LIBRARY_TITLE);
        m_defaultLibrary.setEditableFilename(EXPLORER_FILE_NAME);
        m_defaultLibrary.setOriginalFilepath(origPath);
      }
      add(m_defaultLibrary, EXPLORER_FILE_NAME);
    }
    return m_defaultLibrary;
  }

  /**
   * The original path and the settings copy are the same file here, so getLibrary reads only
   * SETTINGS_DIR. m_userLibrary is set before add, so externalAdd sees the user library itself and
   * moves nothing.
   */
  DragAndDropTree getUserLibrary() {
    if( m_userLibrary == null) {
      String origPath = SETTINGS_DIR + USER_LIBRARY_FILE_NAME;
      m_userLibrary = getLibrary(USER_LIBRARY_FILE_NAME,origPath);
      if(m_userLibrary == null) {
        m_userLibrary = new DragAndDropTree();
        m_userLibrary.setTitle(USER_LIBRARY_TITLE);
        m_userLibrary.setEditableFilename(USER_LIBRARY_FILE_NAME);
        m_userLibrary.setOriginalFilepath(origPath);
      }
      add(m_userLibrary, USER_LIBRARY_FILE_NAME);
    }
    return m_userLibrary;
  }

  public void setTreeTitle(String title) {
    if(m_currentTree != null) {
      m_currentTree.setTitle(title);
      // Keeps the tab label in step with the tree title.
      setTitleAt(m_currentTab, title);
    }
  }

  public void setTreeDescription(String descr) {
    if(m_currentTree != null) {
      m_currentTree.setDescription(descr);
      // An empty description clears the tooltip instead of showing an empty one.
      setToolTipTextAt(m_currentTab, (descr.length() > 0) ? descr : null);
    }
  }

  public void setTreeAuthor(String auth) {
    if(m_currentTree != null)
      m_currentTree.setAuthor(auth);
  }

  public void setDropable(boolean b) {
    if(m_currentTree != null)
      m_currentTree.setDropable(b);
  }

  public String getTreeTitle() {
    if (m_currentTree != null) return m_currentTree.getTitle();
    return "";
  }

  public String getTreeDescription() {
    if (m_currentTree != null) return m_currentTree.getDescription();
    return "";
  }

  public String getTreeAuthor() {
    if (m_currentTree != null) return m_currentTree.getAuthor();
    return "";
  }

  public boolean getDropable() {
    if (m_currentTree != null) return m_currentTree.isDropable();
    return false;
  }

  public void save() {
    save(MinerApp.getGlobalOptions());
  }

  public void save(XTProps globalProps) {
    save(globalProps, false);
  }

  /**
   * Reads the stored entries, removes them, and writes them back. Unless justProps is set, it also
   * writes open trees to SETTINGS_DIR under their edit filenames.
   */
  public void save(XTProps globalProps, boolean justProps) {
    Vector editFilenames = globalProps.getSubProperties(EXPLORER_PAGE_NODE_TAG);
    Vector origFilepaths = globalProps.getSubPropertyValues(EXPLORER_PAGE_NODE_TAG);
    globalProps.removeProperty(new String[] {EXPLORER_PAGE_NODE_TAG});
    String[] libraryPath = new String[] {EXPLORER_PAGE_NODE_TAG, ""};
    String[] showPath = new String[] {EXPLORER_PAGE_NODE_TAG, "", "show"};

    String saveDir = SETTINGS_DIR;

    // no library properties stored yet: store every open library
    if(editFilenames.size() == 0) {
      for (int i=0; i<m_extensionLibraryTrees.size(); i++) {
        DragAndDropTree dTree = (DragAndDropTree)m_extensionLibraryTrees.get(i);
        showPath[1] = libraryPath[1] = dTree.getEditableFilename();
        String origPath = dTree.getOriginalFilepath();
        try {
          if ( !justProps ) {
            File explorerFile = new File(saveDir + libraryPath[1]);
            FileOutputStream fstream = new FileOutputStream(explorerFile);
            // An exception in one library is printed and the loop goes on with the next.
            dTree.storeXML(fstream);
            fstream.close();
          }
          int index = editFilenames.indexOf(libraryPath[1]);
          if ( index != -1 ) {
            editFilenames.remove(index);
            origFilepaths.remove(index);
          }
          if (!libraryPath[1].equals(USER_LIBRARY_FILE_NAME)) {
            globalProps.set(libraryPath, (new File(origPath)).getAbsolutePath());
            globalProps.set(showPath, true);
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
      for (int i=0; i<editFilenames.size(); i++) {
        showPath[1] = libraryPath[1] = (String)editFilenames.get(i);
        String originalPath = (new File((String)origFilepaths.get(i))).getAbsolutePath();
        globalProps.set(libraryPath, originalPath);
        globalProps.set(showPath, false);
      }
    }
    // library properties already stored: update them in their order
    else {
      boolean handledUserLib = false;
      for (int i=0; i<editFilenames.size(); i++) {
        showPath[1] = libraryPath[1] = (String)editFilenames.get(i);
        String originalPath = (new File((String)origFilepaths.get(i))).getAbsolutePath();
        boolean showing = (getTabPosition(libraryPath[1]) != -1);
        if (!libraryPath[1].equals(USER_LIBRARY_FILE_NAME)) {
          globalProps.set(libraryPath, originalPath);
          globalProps.set(showPath, showing);
        }
        else handledUserLib = true;
        try {
          // Only open libraries are written. Hidden ones keep whatever settings copy they had.
          if ( !justProps && showing ) {
            DragAndDropTree dTree = (DragAndDropTree)m_extensionLibraryTrees.get(getTabPosition(libraryPath[1]));
            File explorerFile = new File(saveDir + libraryPath[1]);
            FileOutputStream fstream = new FileOutputStream(explorerFile);
            dTree.storeXML(fstream);
            fstream.close();
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
      // make sure user library saved.
      if (!handledUserLib && !justProps) {
        try {
          DragAndDropTree dTree = getUserLibrary();
          File explorerFile = new File(saveDir + dTree.getEditableFilename());
          FileOutputStream fstream = new FileOutputStream(explorerFile);
          dTree.storeXML(fstream);
          fstream.close();
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Drops the name, the tree and the tab at one index so the three stay aligned.
   */
  public void removeTreeTab(int tabNum) {
    m_extensionLibraryNames.remove(tabNum);
    m_extensionLibraryTrees.remove(tabNum);
    removeTabAt(tabNum);
  }

  public void changeVisibility(String editableName, String origPath, boolean show, String newLibTitle) {
    changeVisibility(editableName, origPath, show, newLibTitle, -1);
  }

  /**
   * Showing with an empty edit name creates a new library. Otherwise it loads the library, or
   * makes an empty placeholder, adds a tab if the name is not open, and writes the settings copy.
   * Hiding removes the tab and writes the tree, so its edits survive.
   */
  public void changeVisibility(String editableName, String origPath, boolean show, String newLibTitle, int tabPos) {
    if (show) {
      if ( editableName.length() == 0 ) { // new library
        addNewLibrary(origPath, newLibTitle, tabPos);
      }
      else {
        DragAndDropTree tree = getLibrary(editableName, origPath);
        if (tree == null) {
          tree = new DragAndDropTree();
          tree.setTitle(newLibTitle);
          tree.setOriginalFilepath(origPath);
          tree.setEditableFilename(editableName);
        }

        if (!m_extensionLibraryNames.contains(editableName)) {
          // -1 appends through add, which keeps the user library last. Any other value inserts at
          // that index.
          if ( tabPos==-1 ) add(tree, editableName);
          else addAt(tree, editableName, tabPos);

          if ( (new File(origPath)).getName().equals(SPLUS_LIBRARY_FILE_NAME) ) {
            MinerApp.resetSplusLicensedGlobalOptions();
          }
          try {
            File explorerFile = new File(SETTINGS_DIR + editableName);
            FileOutputStream fstream = new FileOutputStream(explorerFile);
            tree.storeXML(fstream);
            fstream.close();
          }
          catch(Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
    else {
      int num = m_extensionLibraryNames.indexOf(editableName);
      String filename = editableName;
      DragAndDropTree tree = null;
      if(num > -1) {
        m_extensionLibraryNames.remove(num);
        tree =(DragAndDropTree)m_extensionLibraryTrees.remove(num);
        removeTabAt(num);
      }
      else if(!(new File(origPath)).exists()) {
        // the original library file is missing
        tree = new DragAndDropTree();
        tree.setTitle(newLibTitle);
        tree.setEditableFilename(editableName);
        tree.setOriginalFilepath(origPath);
      }

      if (tree != null) {
        try {
          File file = new File(SETTINGS_DIR + filename);
          FileOutputStream fstream = new FileOutputStream(file);
          tree.storeXML(fstream);
          fstream.close();
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
    // Both paths end by recording the show flag and refreshing the hide action's enabled state.
    updateProps(editableName, origPath, show);
    MinerApp.getHideLibraryAction().updateEnabled();
  }

  /**
   * Splits off the part after the last dot and adds 2, 3 and so on until no such file exists in
   * SETTINGS_DIR. With MyLib.iml and MyLib2.iml present, "MyLib.iml" gives "MyLib3.iml". A name
   * with no dot gets the number at its end.
   */
  public static String generateUniqueEditName(String desiredName) {
    String settingsPath = SETTINGS_DIR;
    String extension = "";
    String fileName = desiredName, tFileName = desiredName;
    int extensionLoc = desiredName.lastIndexOf(".");
    if (extensionLoc > -1) {  // this means there is a dot in the desiredName
        fileName = desiredName.substring(0,extensionLoc);
        tFileName = fileName;
        extension = desiredName.substring(extensionLoc);
    }
    int num = 2;
    File editTree = new File(settingsPath + fileName + extension);
    while (editTree.exists()) {
      fileName = tFileName + Integer.toString(num++);
      editTree = new File(settingsPath + fileName + extension);
    }
    return fileName + extension;
  }

  public static DragAndDropTree getLibrary(String originalPath) {
    File origFile = new File(originalPath);
    // The unique name has no file yet in SETTINGS_DIR, so the two-argument getLibrary reads the
    // original path.
    String uniqueEditableFilename = generateUniqueEditName(origFile.getName());
    return getLibrary(uniqueEditableFilename, originalPath);
  }

  // library files need no external entities or external DTDs
  private static DocumentBuilderFactory createDocumentBuilderFactory() {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch(ParserConfigurationException e) {
      // parser without these features: keep its defaults
    }
    // XInclude processing is turned off as well.
    factory.setXIncludeAware(false);
    return factory;
  }

  /**
   * Reads the settings-directory copy if it exists, otherwise the original. If the copy does not
   * parse, it falls back to the original; if that is missing, it returns null. Other I/O errors
   * are printed and null is returned.
   */
  public static DragAndDropTree getLibrary(String editableFilename, String originalPath) {
    // An empty edit filename is replaced by a unique one through the single-argument overload.
    if(editableFilename.length() == 0) {
      return getLibrary(originalPath);
    }
    String editablePath = SETTINGS_DIR + editableFilename;
    File editableFile = new File(editablePath);
    File originalFile = new File(originalPath);
    // A directory with the edit name does not count as a settings copy.
    String usePath = (editableFile.exists() && !editableFile.isDirectory()) ? editablePath : (originalFile.exists() ? originalPath : null);
    if(usePath == null) return null; // totally missing

    DragAndDropTree dTree = null;
    Document document = null;

    try {
      FileInputStream ins = new FileInputStream(usePath);
      try {
        document = createDocumentBuilderFactory().newDocumentBuilder().parse(ins);
      }
      catch(SAXException e) {
        ins.close();
        // When no settings copy exists, the file that failed was the original, so there is nothing
        // to fall back to.
        if(!editableFile.exists()) return null; 
        // else
        ins = new FileInputStream(originalPath);
        // Retries the original. If that also fails, the outer catch prints the error and returns
        // null.
        document = createDocumentBuilderFactory().newDocumentBuilder().parse(ins);
      }
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }

    Element elt = document.getDocumentElement();
    XMLTree.recursiveFormattingWhitespaceRemoval(elt);
    dTree = xmlToPages(elt, dTree);
    // These two values decide where later saves write and which file a revert reads.
    dTree.setEditableFilename(editableFilename);
    dTree.setOriginalFilepath(originalPath);
    return dTree;
  }

  /**
   * With absolutePath, nameOrPath is a full path and the settings copy is looked up by its file
   * name. Otherwise it is a name under XML_DIR. For example, "Foo.iml" with false gives XML_DIR
   * and SETTINGS_DIR paths ending in Foo.iml.
   */
  public static Element getLibraryAsElement(String nameOrPath, boolean absolutePath, boolean throwFileNotFound, boolean checkSettingsDir) {
    Element elt = null;
    try {
      File orig = new File(nameOrPath);

      String origPath = absolutePath ? nameOrPath : (XML_DIR + nameOrPath);
      String userPath = absolutePath ? (SETTINGS_DIR + orig.getName()) : (SETTINGS_DIR + nameOrPath);
      // use the settings directory copy if asked and present, otherwise the original path
      boolean usedSprimeHome = false;

      File explorerFile = new File(userPath);
      if(!checkSettingsDir || !explorerFile.exists()) {
        explorerFile = new File(origPath);
        usedSprimeHome = true;
      }
      // When throwFileNotFound is true, a missing file makes FileInputStream throw, which the
      // catch below prints before returning null.
      if ( !throwFileNotFound && !explorerFile.exists() ) return null;
      FileInputStream ins = new FileInputStream(explorerFile);
      Document document = null;
      try {
        document = createDocumentBuilderFactory().newDocumentBuilder().parse(ins);
      }
      catch(SAXException e) {
        ins.close();
        // A parse error in the original file goes to the outer catch, which returns null.
        if(usedSprimeHome) throw e;
        // else try the original path
        explorerFile = new File(origPath);
        ins = new FileInputStream(explorerFile);
        document = createDocumentBuilderFactory().newDocumentBuilder().parse(ins);
      }
      elt = document.getDocumentElement();
      XMLTree.recursiveFormattingWhitespaceRemoval(elt);
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    return elt;
  }

  /**
   * Appends the library without touching the properties.
   */
  public void add(DragAndDropTree tree, String filename) {
    externalAdd(tree, filename, false);
  }

  /**
   * Takes the user library tab off the end, appends the new tab, then puts the user library back.
   * For example, [Main, SPlusLib, User] plus Foo gives [Main, SPlusLib, Foo, User].
   */
  public void externalAdd(DragAndDropTree tree, String filename, boolean updateProps) {
    // if user lib exists (true for all add's to tabbed pane except those initialized in the ExplorerPane ctor)
    // then remove it from the folder (remember folder is a tabbed pane)
    boolean playWithUserLib = (m_userLibrary != null) && (tree != m_userLibrary);
    if (playWithUserLib) {
      int num = getTabCount()-1;
      removeTree(num);
    }
    String title = tree.getTitle();
    m_extensionLibraryNames.add(filename);
    m_extensionLibraryTrees.add(tree);
    add(title, tree);
    if (updateProps) {
      XTProps globalProps = MinerApp.getGlobalOptions();
      String[] libraryPath = new String[] {EXPLORER_PAGE_NODE_TAG, ""};
      String[] showPath = new String[] {EXPLORER_PAGE_NODE_TAG, "", "show"};
      showPath[1] = libraryPath[1] = tree.getEditableFilename();
      globalProps.set(libraryPath, tree.getOriginalFilepath());
      globalProps.set(showPath, true);
    }
    // put user lib back in folder
    if (playWithUserLib) {
      // Returns the existing instance here, and because the tree is m_userLibrary, the add below
      // does not repeat the shuffle.
      getUserLibrary();
      add(m_userLibrary, USER_LIBRARY_FILE_NAME);
    }
  }

  /**
   * Inserts at tabPos with no user library handling, so the caller picks the position.
   */
  public void addAt(DragAndDropTree tree, String filename, int tabPos) {
    String title = tree.getTitle();
    m_extensionLibraryNames.insertElementAt(filename,tabPos);
    m_extensionLibraryTrees.insertElementAt(tree, tabPos);
    Component comp = new JScrollPane(tree);
    insertTab(title, comp, tree.getDescription(), tabPos);
  }

  /**
   * Adds only the tab. The callers update the two vectors first.
   */
  public Component add(String label, DragAndDropTree tree) {
    Component comp = new JScrollPane(tree);
    insertTab(label, comp, tree.getDescription(), getTabCount());
    return comp;
  }

  /**
   * An empty tip becomes null so no empty tooltip shows, and each insert refreshes the hide
   * action.
   */
  public void insertTab(String label, Component comp, String tip, int loc) {
    String toolTip = (tip.length() > 0) ? tip : null;
    super.insertTab(label, null, comp, toolTip, loc);
    MinerApp.getHideLibraryAction().updateEnabled();
  }

  /**
   * Same as removeTreeTab, but also refreshes the hide action.
   */
  public void removeTree(int treeNum) {
    m_extensionLibraryNames.remove(treeNum);
    m_extensionLibraryTrees.remove(treeNum);
    removeTabAt(treeNum);
    MinerApp.getHideLibraryAction().updateEnabled();
  }

  /**
   * Reacts only to the application's own drag flavor. The timer restarts only when the tab under
   * the pointer changes, so the pointer must rest 800 ms over one tab to select it. Off the tabs
   * the index is -1 and the fire does nothing.
   */
  public void dragOver(DropTargetDragEvent dtde) {
    if(WorksheetView.isIMinerDnDFlavor(dtde.getCurrentDataFlavors())) {
      Point point = dtde.getLocation();
      try {
      int newIndex = getUI().tabForCoordinate(this,point.x,point.y);
      if(!m_timerSwitchTabs.isRunning() || (newIndex != m_indexToSwitchTo)) {
        m_timerSwitchTabs.stop();
        m_indexToSwitchTo = newIndex;
        m_timerSwitchTabs.start();
      }
      }catch(Exception e) {}
    }
  }

  public void dragEnter(DropTargetDragEvent dtde){
  }

  public void dropActionChanged(DropTargetDragEvent dtde) {
  }

  /**
   * Cancels any pending switch. The running timer then fires with nothing to do.
   */
  public void dragExit(DropTargetEvent dte) {
    m_indexToSwitchTo = -1;
  }

  public void drop(DropTargetDropEvent dtde) {
  }

  /**
   * Shows the library menu for a press of any button other than the first. The flag makes the
   * release and the click of one press show it only once.
   */
  private class LibraryManagerMouseListener extends MouseAdapter {
    private boolean consumed = true;

    public void mousePressed(MouseEvent e) {
      consumed = false;
    }

    public void mouseClicked(MouseEvent e) {
      mouseAction(e);
    }

    public void mouseReleased(MouseEvent e) {
      mouseAction(e);
    }

    private void mouseAction(MouseEvent e) {
      // isEnabled is the pane's own state, so a disabled pane shows no menu.
      if (!consumed && e.getButton() != MouseEvent.BUTTON1) {
        if (isEnabled()) {
          m_libraryMenu.show(ExplorerPane.this, e.getX(), e.getY());
          consumed = true;
        }
      }
    }
  }

  private static DragAndDropTree xmlToPages(Element elt, DragAndDropTree dTree) {
    dTree = DragAndDropTree.convertXmlToPages(elt, dTree);
    return dTree;
  }
    
  public void expandJTree() {
    if(m_currentTree != null) {
      m_currentTree.expandJTree();
    }
  }

  public void collapseJTree() {
    if(m_currentTree != null) {
      m_currentTree.collapseJTree();
    }
  }

  public void stateChanged(ChangeEvent e) {
    int index = getSelectedIndex();
    // getSelectedIndex is -1 with no tabs, and then the previous current tree is kept.
    if(index >= 0) {
      m_currentTree = (DragAndDropTree)m_extensionLibraryTrees.get(index);
      m_currentTab = index; 
    }
    // A null event comes only from the constructor.
    if(e != null) // i.e. this wasn't called from the ctor
      AppAction.updateAllActions();
  }

  /**
   * Enter moves focus into the selected tab's tree and selects its first row. It relies on each
   * tab being a scroll pane whose viewport holds the tree.
   */
  public class NavigationKeyListener extends KeyAdapter {
    public void keyPressed(KeyEvent e) {
      int navCode = e.getKeyCode();

      if (navCode == KeyEvent.VK_ENTER) {
        // focus tree
        JScrollPane comp = (JScrollPane)getSelectedComponent();
        DragAndDropTree dndTree = (DragAndDropTree)comp.getViewport().getComponent(0);
        dndTree.requestFocusInWindow();
        dndTree.setSelectionRow(0);
      }
    }
  }

  public static class LibraryFilter extends FileFilter {
    public static final String FILTER_DESCRIPTION = "Library Files (*.iml)";
    public static final String FILTER_EXTENSION   = ".iml";

    public boolean accept(File file) {
      // Directories pass so the chooser can navigate into them.
      return (file.isDirectory() || file.getName().endsWith(FILTER_EXTENSION));
    }

    public String getDescription() { return FILTER_DESCRIPTION; }
  }

  public static class LibraryFilenameFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
      // Matches only the two default library names.
      return name.equals(ExplorerPane.EXPLORER_FILE_NAME) || name.equals(ExplorerPane.SPLUS_LIBRARY_FILE_NAME);
    }
  }

  /**
   * Asks for a library name until it is non-empty or the dialog is cancelled. It returns the file
   * name and the title, or null.
   */
  public static String[] openNewLibrary(Component comp) {
    JPanel enterText = new JPanel(new GridBagLayout());
    JTextField libraryFilename = new JTextField(25);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0.0;
    enterText.add(new JLabel(getText("ExplorerPane_libraryFilename")+":"), gbc);
    gbc.gridx = 1;
    gbc.weightx = 1.0;
    enterText.add(libraryFilename, gbc);

    int result=AcceleratorOptionPane.showOKCancelDialog(comp, enterText, getText("ExplorerPane_libraryFilename"), JOptionPane.PLAIN_MESSAGE);
      
    while (result!=JOptionPane.CANCEL_OPTION) {
      String title = libraryFilename.getText().trim();
      String filename = title.replaceAll(" ","_");

      if (filename.length() == 0) {
        AcceleratorOptionPane.showOKDialog(comp, 
          getText("ExplorerPane_emptyFilename"), 
          getText("ExplorerPane_libraryFileError"), 
          JOptionPane.ERROR_MESSAGE);
      }
      else {
        // Spaces become underscores and getName drops directory parts. "  My Lib " gives the title
        // "My Lib" and the file name "My_Lib.iml".
        filename = (new File(filename)).getName();
        // Names ending in .iml or .xml are kept as they are, and any other name gets .iml
        // appended.
        if(!filename.endsWith(".iml") && !filename.endsWith(".xml")) filename += ".iml";
        return new String[] {filename, title};      
      }
      result=AcceleratorOptionPane.showOKCancelDialog(comp, enterText, getText("ExplorerPane_libraryFilename"), JOptionPane.PLAIN_MESSAGE);
    }
    return null;
  }

  /**
   * Returns the chosen absolute path, adding .iml when the name has no dot ("notes" becomes
   * "notes.iml"), or null when not approved.
   */
  public static String openLibrary(Component comp, boolean existing) {
    String defaultPath = SplusSystem.getCwd().getAbsolutePath();
    WideFileChooser fc = new WideFileChooser(defaultPath);
    fc.setAcceptAllFileFilterUsed(true);
    fc.addChoosableFileFilter(new LibraryFilter());
    if (existing) fc.setDialogTitle(getText("ExplorerPane_loadExisting"));
    else fc.setDialogTitle(getText("ExplorerPane_loadNew"));
    fc.setMultiSelectionEnabled(false);
    int result = fc.showOpenDialog(comp);
    if (result == JFileChooser.APPROVE_OPTION) {
      File newFile = fc.getSelectedFile();
      String path = newFile.getAbsolutePath();
      if (newFile.getName().indexOf(".") == -1) {
        path += ".iml";
        newFile = new File(path);
      }
      return path;
    }
    return null;
  }

  public static String saveLibrary(Component comp) {
    String defaultPath = SplusSystem.getCwd().getAbsolutePath();
    WideFileChooser fc = new WideFileChooser(defaultPath);
    fc.setAcceptAllFileFilterUsed(true);
    fc.addChoosableFileFilter(new LibraryFilter());
    fc.setDialogTitle(getText("ExplorerPane_saveLibrary"));
    fc.setMultiSelectionEnabled(false);

    // Shows the dialog again until FileUtilities.confirmSaveAs accepts a path or the user stops
    // approving.
    for(int result = fc.showSaveDialog(comp); result == JFileChooser.APPROVE_OPTION; result = fc.showSaveDialog(comp)) {
      File newFile = fc.getSelectedFile();
      String path = newFile.getAbsolutePath();
      String name = newFile.getName();
      if (name.indexOf(".") == -1) {
        path = path + ".iml";
        newFile = new File(path);
      }
      if(FileUtilities.confirmSaveAs(comp, newFile.getAbsolutePath()))
        return path;
    }
    return null;
  }

  public void addNewLibrary(String path, String newLibTitle) {
    addNewLibrary(path, newLibTitle, -1);
  }

  /**
   * The original path lies inside SETTINGS_DIR under a unique name, so the original and the edited
   * copy are one file. For example, "/x/Foo.iml" with Foo.iml already in settings gives
   * "Foo2.iml".
   */
  public void addNewLibrary(String path, String newLibTitle, int tabPos) {
    DragAndDropTree newLib = new DragAndDropTree();
    String editName = generateUniqueEditName((new File(path)).getName());
    String origPath = SETTINGS_DIR + editName;
    newLib.setOriginalFilepath(origPath);
    newLib.setEditableFilename(editName);

    if (newLibTitle.length() > 0) {
      newLib.setTitle(newLibTitle);
    }
    else {
      newLib.setTitle(getText("ExplorerPane_newLibrary"));
    }
    if (tabPos==-1) add(newLib, editName);
    else addAt(newLib, editName, tabPos);
    // After an append through add, the new tab sits just before the user library, that is, at
    // count minus 2.
    setSelectedIndex(getTabCount() - 2);
    try {
      FileOutputStream fstream = new FileOutputStream(origPath);
      newLib.storeXML(fstream);
      fstream.close();
    }
    catch(Exception ex) {
      ex.printStackTrace();
    }

    // Writes the property entries, including the new library, without saving any other file.
    save(MinerApp.getGlobalOptions(), true);
    MinerApp.getHideLibraryAction().updateEnabled();
  }

  public void createNewFolder() {
    DragAndDropTree.LibraryFolder folder = new DragAndDropTree.LibraryFolder("New Folder");
    DragAndDropTree.InvisibleNode newNode = new DragAndDropTree.InvisibleNode(folder, true, true);
    // Puts a folder named "New Folder" at the current tree's selection.
    m_currentTree.addNodeToCurrentSelection(newNode);
  }

  public boolean canHideLibrary() {
    // The last tab, where externalAdd keeps the user library, cannot be hidden.
    return m_currentTab != (getTabCount() - 1);
  }

  public void hideLibrary() {
    String origPath  = m_currentTree.getOriginalFilepath();
    String editName  = m_currentTree.getEditableFilename();
    // The tab is open, so the hide path removes it and never uses the null title.
    changeVisibility(editName, origPath, false, null);
  }

  public void libraryProperties() {
    (new LibraryPropertiesDialog(this)).show();
  }

  /**
   * Writes a copy of the current tree to the chosen path. The tree's own paths and the properties
   * stay unchanged.
   */
  public void saveLibraryAs() {
    String path = saveLibrary(MinerApp.getMainFrame());
    if(path != null && path.length() > 0) {
      try {
        FileOutputStream fstream = new FileOutputStream(path);
        m_currentTree.storeXML(fstream);
        fstream.close();
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Rebuilds the current tab's tree from its original file after a confirmation, then selects it
   * again.
   */
  public void revertLibrary() {
    String origPath = m_currentTree.getOriginalFilepath();

    //check to see if the file exists
    if(!(new File(origPath).exists())) {
      String revertErrorStr = MinerApp.getText("ExplorerPane_revertFileNotFound") + origPath;
      AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                       revertErrorStr,
                                       MinerApp.getText("ExplorerPane_revertError"),
                                       JOptionPane.ERROR_MESSAGE);
      return;
    }

    if(2 == AcceleratorOptionPane.showOKCancelDialog(MinerApp.getMainFrame(), 
        getText("ExplorerPane_revertWarningMessage"), 
        getText("ExplorerPane_revertWarningTitle"), 
        JOptionPane.WARNING_MESSAGE)) return;

    int index = m_currentTab;

    // Only the tree is removed. The name at this index stays, and the new tree goes back in at the
    // same index, so the vectors stay aligned.
    m_extensionLibraryTrees.removeElementAt(index);
    removeTabAt(index);

    // get edit filename
    String filename = (String)m_extensionLibraryNames.get(index);

    // get and set tree 
    DragAndDropTree tree = getLibrary(origPath);
    // Restores the tab's old edit name so later saves overwrite its existing settings copy.
    tree.setEditableFilename(filename);

    m_extensionLibraryTrees.insertElementAt(tree, index);
    // Uses JTabbedPane's five-argument insertTab directly, so the hide action is not refreshed
    // here.
    insertTab(tree.getTitle(), null, new JScrollPane(tree), null, index);
    setSelectedIndex(index);
  }

  public void createNewLibrary() {
    String[] pathAndTitle = openNewLibrary(MinerApp.getMainFrame());
    if (pathAndTitle != null && pathAndTitle[0].length()>0) {
      // Computed before addNewLibrary writes the file, so it equals the name addNewLibrary picks
      // for the same input.
      String editName = generateUniqueEditName(pathAndTitle[0]);
      addNewLibrary(pathAndTitle[0],pathAndTitle[1]);
      updateProps(editName, SETTINGS_DIR + editName, true);
    }
  }

  public void updateProps(String editableName, String origPath, boolean show) {
    // "ExplorerPage" is the same text as EXPLORER_PAGE_NODE_TAG.
    String[] path = new String[] {"ExplorerPage", editableName, "show"};
    XTProps gProps = MinerApp.getGlobalOptions();
    gProps.set("ExplorerPage", editableName, origPath);
    gProps.set(path, show);
  }

  /**
   * The actions are shared instances from MinerApp. createMenus calls this while the pane is being
   * built.
   */
  private void createActions() {
    m_manageLibrariesAction = MinerApp.getManageLibraryAction();
    m_createNewFolderAction = MinerApp.getCreateNewFolderAction();
    m_hideLibraryAction = MinerApp.getHideLibraryAction();
    m_propertiesAction = MinerApp.getLibraryPropertiesAction();
    m_saveLibraryAsAction = MinerApp.getSaveLibraryAsAction();
    m_revertLibraryAction = MinerApp.getRevertLibraryAction();
    m_createNewLibraryAction = MinerApp.getNewLibraryAction();
  }

  public AppAction getManageLibraryAction() {
    return m_manageLibrariesAction;
  }

  public boolean isDropable() {
    // Unlike getDropable, this needs a current tree.
    return m_currentTree.isDropable();
  }

  public void toggleDropable() {
    m_currentTree.setDropable(!m_currentTree.isDropable());
  }

  public void doPaste() {
    m_currentTree.paste();
  }

  /**
   * Sends the selection through the system clipboard, replacing its contents. It accepts either a
   * library node or a node area and adds the result at the user library's root.
   */
  public void doCopyFromLibraryToUserLibrary() {
    try {
      Transferable transfer = m_currentTree.convertSelectionToTransferable();

      // put onto clipboard
      Clipboard clipboard = getToolkit().getSystemClipboard();
      clipboard.setContents(transfer, null);
      // pull back off clipboard and extract transfer data
      transfer = clipboard.getContents(this);

      DragAndDropTree.InvisibleNode iNode = null;
      if(transfer.isDataFlavorSupported(DragAndDropTree.InvisibleNode.nodeFlavor)) {
        iNode = (DragAndDropTree.InvisibleNode)transfer.getTransferData(DragAndDropTree.InvisibleNode.nodeFlavor);
      }
      else if(transfer.isDataFlavorSupported(BaseNodeArea.nodeFlavor)) {
       BaseNodeArea area = BaseNodeArea.convertTransferToArea(transfer);
       iNode = new DragAndDropTree.InvisibleNode(area, false, true);
      }
      if(iNode != null) {
        getUserLibrary().addChildNodeToNode(null, iNode);
      }

    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  private void createMenus() {
    // The actions must exist before they are added to the menu.
    createActions();

    m_libraryMenu = new MinerPopupMenu();
    m_libraryMenu.add(m_createNewFolderAction);
    m_libraryMenu.add(MinerApp.getLibraryPasteAction());
    m_libraryMenu.addSeparator();
    m_libraryMenu.add(m_manageLibrariesAction);
    m_libraryMenu.add(m_createNewLibraryAction);
    m_libraryMenu.add(m_saveLibraryAsAction);
    m_libraryMenu.addSeparator();
    m_libraryMenu.add(m_propertiesAction);
    m_libraryMenu.add(m_hideLibraryAction);
    m_libraryMenu.add(m_revertLibraryAction);
  }

  private abstract class ExplorerAction extends AppAction {

    public ExplorerAction(String name, Icon icon) {
      super(name,icon);
    }
    /**
     * Every subclass counts as always able to act.
     */
    public boolean canAct() {
      return true;
    }
  }

  /**
   * Edits the current tree's title, description, author and read-only flag. It reads them when
   * built and writes them back only on OK.
   */
  public class LibraryPropertiesDialog extends JDialog {

    public String HELP_TOPIC = "Library Properties";

    private ExplorerPane m_explorerPane;
    private JTextField m_titleTF;
    private JTextArea  m_descriptionTA;
    private JTextField m_authorTF;
    private JCheckBox  m_editableCB;

    public LibraryPropertiesDialog(ExplorerPane pane) {
      super(MinerApp.getMainFrame(), MinerApp.getText("LibraryPropertiesDialog_libraryProperties"));

      m_explorerPane  = pane;
      m_titleTF        = new JTextField(10);
      // The title is limited to 20 characters and the description to 200.
      m_titleTF.setDocument(new SizeLimitDocument(20));
      m_descriptionTA  = new JTextArea(3, 10);
      m_descriptionTA.setLineWrap(true);
      m_descriptionTA.setWrapStyleWord(true);
      m_descriptionTA.setBorder(m_titleTF.getBorder());  // make it similar to title
      m_descriptionTA.setDocument(new SizeLimitDocument(200));
      m_authorTF       = new JTextField(10);
      m_editableCB = new JCheckBox(MinerApp.getText("LibraryPropertiesDialog_readOnly"));
      // Each mnemonic is the first character of its text, so that text must not be empty.
      m_editableCB.setMnemonic(MinerApp.getText("LibraryPropertiesDialog_readOnlyHotkey").charAt(0));

      JLabel titleL = new JLabel(MinerApp.getText("LibraryPropertiesDialog_libraryTitle"));
      JLabel descriptionL = new JLabel(MinerApp.getText("LibraryPropertiesDialog_libraryDescription"));
      JLabel authorL = new JLabel(MinerApp.getText("LibraryPropertiesDialog_libraryAuthor"));

      titleL.setDisplayedMnemonic(MinerApp.getText("LibraryPropertiesDialog_libraryTitleHotkey").charAt(0));
      descriptionL.setDisplayedMnemonic(MinerApp.getText("LibraryPropertiesDialog_libraryDescriptionHotkey").charAt(0));
      authorL.setDisplayedMnemonic(MinerApp.getText("LibraryPropertiesDialog_libraryAuthorHotkey").charAt(0));

      titleL.setLabelFor(m_titleTF);
      descriptionL.setLabelFor(m_descriptionTA);
      authorL.setLabelFor(m_authorTF);

      // The box means read-only, so it holds the opposite of dropable.
      m_editableCB.setSelected(!m_explorerPane.isDropable());
      m_titleTF.setText(m_explorerPane.getTreeTitle());
      m_descriptionTA.setText(m_explorerPane.getTreeDescription());
      m_descriptionTA.setCaretPosition(0); 
      m_authorTF.setText(m_explorerPane.getTreeAuthor());

      JButton ok = new JButton(new AppAction(MinerApp.getText("NodeDialog_ok")) {
        public void actionPerformed(ActionEvent e) {
          m_explorerPane.setTreeTitle(m_titleTF.getText());
          m_explorerPane.setTreeDescription(m_descriptionTA.getText());
          m_explorerPane.setTreeAuthor(m_authorTF.getText());
          m_explorerPane.setDropable(!m_editableCB.isSelected());
          dispose();
        }
      });
      ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));

      JButton cancel = new JButton(new AppAction(MinerApp.getText("NodeDialog_cancel")) {
        public void actionPerformed(ActionEvent e) { dispose(); }
      });
      cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
      // Escape runs the cancel action anywhere in the dialog.
      cancel.registerKeyboardAction(cancel.getAction(), KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);

      JButton help = new JButton(new AppAction(MinerApp.getText("NodeDialog_help")) { 
        public void actionPerformed(ActionEvent ev) {
          MinerApp.getHelpManager().showTopic(HELP_TOPIC);
        }
      } );
      help.setMnemonic(MinerApp.getText("NodeDialog_helpHotkey").charAt(0));

      // Labels get a 5-pixel right gap from their fields.
      Insets labels = new Insets(2,0,2,5);
      Insets others = new Insets(2,0,2,0);

      JPanel mainPanel = new JPanel(new GridBagLayout());
      mainPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(MinerApp.getText("LibraryPropertiesDialog_properties")),
                          BorderFactory.createEmptyBorder(5,5,5,10)));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = labels;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.gridy = 0;
      gbc.gridx = 0;
      mainPanel.add(titleL, gbc);
      ++gbc.gridx;
      gbc.weightx = 1.0;
      gbc.insets = others;
      mainPanel.add(m_titleTF, gbc);
      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.weightx = 0.0;
      gbc.insets = labels;
      mainPanel.add(descriptionL, gbc);
      ++gbc.gridx;
      gbc.weightx = 1.0;
      // Only the description row grows when the dialog is resized.
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.insets = others;
      mainPanel.add(new JScrollPane(m_descriptionTA), gbc);
      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;
      gbc.insets = labels;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      mainPanel.add(authorL, gbc);
      ++gbc.gridx;
      gbc.weightx = 1.0;
      gbc.insets = others;
      mainPanel.add(m_authorTF, gbc);
      ++gbc.gridy;
      gbc.gridx = 0;
      gbc.weightx = 0.0;
      mainPanel.add(m_editableCB, gbc);

      JPanel buttonsPanel = new JPanel();
      buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
      buttonsPanel.add(Box.createHorizontalGlue());
      buttonsPanel.add(ok);
      buttonsPanel.add(Box.createHorizontalStrut(5));
      buttonsPanel.add(cancel);
      buttonsPanel.add(Box.createHorizontalStrut(5));
      buttonsPanel.add(help);

      Container container = getContentPane();
      container.setLayout(new BorderLayout());
      container.add(mainPanel, "Center");
      container.add(buttonsPanel, "South");
      setSize(400,300);
      setLocationRelativeTo(MinerApp.getMainFrame());
    }


    /**
     * Rejects a whole insert that would exceed the limit, with no truncation. With a limit of 20
     * and 18 characters present, pasting "abc" (21 in total) inserts nothing.
     */
    private class SizeLimitDocument extends PlainDocument {
      private int m_maxChars;

      public SizeLimitDocument(int maxChars) {
        m_maxChars = maxChars;
      }

      public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException {
        // ignore \n
        if(s.equals("\n")) return;
        // A lone newline is dropped and embedded newlines become spaces, so the text stays on one
        // line.
        s = s.replace('\n', ' ');
       
        String pre = super.getText(0, offset);
        String post = super.getText(offset, getLength()-offset);
        String full = pre+s+post;
        if(full.length() <= m_maxChars)
          super.insertString(offset, s, attributeSet);

      }

    }

  }

  /**
   * Looks up a text resource through MinerApp.
   */
  public static String getText(String key) {
    return MinerApp.getText(key);
  }

  public static Icon getPlainGrayIcon() {
    return getIcon("plain_gray.gif");
  }

  /**
   * Looks up an icon through MinerApp.
   */
  public static Icon getIcon(String key) {
    return MinerApp.getIcon(key);
  }

}
