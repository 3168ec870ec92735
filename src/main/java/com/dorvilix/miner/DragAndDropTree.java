/*
 * Provides a Swing tree that serves as a library explorer: its nodes hold folders, library XML
 * nodes or worksheet node areas, and popup-menu actions and keys let the user create, copy, cut,
 * paste, delete, rename, comment and place them. Construction runs initialize, which installs the
 * renderer, a cell editor that never starts from a mouse event, mouse and key listeners, an
 * optional DnDTreeUtility, and last the menus, whose actions read that utility. The tree is saved
 * by storeXML as nested page, node-list and folder elements and rebuilt by convertXmlToPages,
 * which also restores folder expansion. InvisibleNode and InvisibleTreeModel let nodes be hidden
 * from display while they stay in the tree and in saved output.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.dndtree.DragOverData;
import com.dorvilix.miner.dndtree.VetoException;
import com.nwoods.jgo.JGoCopyMap;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.text.Position;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registered by type as drag source, gesture and drop-target listener; every one of those
 * callbacks below has an empty body, so this class itself does nothing on those events.
 */
public class DragAndDropTree extends JTree
    implements 	DragSourceListener,
		DragGestureListener,
		DropTargetListener
{
	public static final String USER_LIBRARY_FILE_NAME = "UserLibrary.iml";
	
	public static final String USER_LIBRARY_TAG = "UserLibrary";

	/**
	 * Element and attribute names written by storeXMLPage; convertXmlToPages reads the page
	 * attributes back with the same names.
	 */
	public static final String EXPLORER_TREE_NODE_TAG = "ExplorerTree";
	public static final String EXPLORER_PAGE_NODE_TAG = "ExplorerPage";
	public static final String EXPLORER_NODE_LIST_NODE_TAG = "ExplorerNodeList";
	public static final String EXPLORER_FOLDER_NODE_TAG = "ExplorerFolder";
	public static final String EXPANDED_ATTRIBUTE_TAG = "expanded";
	public static final String LABEL_ATTRIBUTE_TAG = "labelText";
	public static final String DESCRIPTION_ATTRIBUTE_TAG = "description";
	public static final String AUTHOR_ATTRIBUTE_TAG = "author";
	public static final String EDITABLE_ATTRIBUTE_TAG = "editable";
	public static final String VERSION_ATTRIBUTE_TAG = "version";

	/**
	 * Help topic that doNodeActivity shows when help is requested on a folder.
	 */
	public static final String FOLDER_TAG = "Folder";

	/**
	 * Computed once when the class loads and applied to every instance in initialize; see
	 * getDefaultRowHeight.
	 */
	protected static int rowHeight = getDefaultRowHeight();
	
	public DragAndDropTree()
	{
		// Starts with an empty InvisibleNode root that holds no user object; initialize hides the
		// root.
		this(new InvisibleNode());
	}

	public DragAndDropTree(TreeNode root)
	{
		// Defaults to creating drag-and-drop and undo/redo support.
		this(root, true);
	}

	/**
	 * Constructor
	 * @param root - TreeNode the root node of the tree
	 * @param allowDragAS - if true, creates drag and drop and undo/redo support
	 */
	public DragAndDropTree(TreeNode root, boolean allowDragAS)
	{
		// The one-argument InvisibleTreeModel constructor leaves filtering off, so hidden nodes
		// are still displayed in a tree built this way.
		this(new InvisibleTreeModel(root), allowDragAS);
	}

	public DragAndDropTree(TreeModel model)
	{
		// Defaults to full drag-and-drop and undo/redo support.
		this(model, true);
	}

	/**
	 * Constructor
	 * @param model - TreeModel
	 * @param allowDragAS - if true, creates drag and drop and undo/redo support
	 */
	public DragAndDropTree(TreeModel model, boolean allowDragAS)
	{
		super(model);
		// Runs after the model is installed, because initialize configures selection, editing and
		// menus on this tree.
		initialize(allowDragAS);
	}

	protected void initialize(boolean allowDragAS)
	{
		setCellRenderer(new IconableTreeCellRenderer());

		// The root is never drawn; its children appear as top-level rows with their own expand
		// handles.
		setRootVisible(false);
		setShowsRootHandles(true);

		// Only one node can be selected, and the actions rely on this when they read
		// getLastSelectedPathComponent or getSelectionPath.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		setRowHeight(rowHeight);

		JTextField tf = new JTextField();
		tf.setDocument(new MultiLineDocument(tf));
		// The editor gets a text field backed by MultiLineDocument; when editing starts and how it
		// is committed is decided in DnDTreeCellEditor.
		setCellEditor(new DnDTreeCellEditor(tf, this));

		setEditable(true);
		// Registration is needed for Swing to ask getToolTipText(MouseEvent) for per-row tips.
		ToolTipManager.sharedInstance().registerComponent(this);
		addListeners();

		// This branch must come before createMenus, because createActions and createMenus test
		// m_DnDsupport to decide whether to build undo and redo actions and menu items.
		if (allowDragAS)
		{
			// drag and drop support
			m_DnDsupport = DnDTreeUtility.createUtility(this);
			m_undo = m_DnDsupport.getUndoAction();
			m_redo = m_DnDsupport.getRedoAction();
		}
		else
		{
			m_DnDsupport = null;
			m_undo = null;
			m_redo = null;
		}

		//Initiate Popup menus
		createMenus();
	}

	public void addListeners()
	{
		// Each call adds new listener instances, so calling this twice without removeListeners
		// makes popups and key handling run twice.
		addMouseListener(new DefaultValuesMouseListener());
		addKeyListener(new NavigationKeyListener());
	}

	public void removeListeners()
	{
		// Walks backwards over the returned listener array, removing NavigationKeyListener
		// instances and any DragAndDropTree registered as a key listener; all other key listeners
		// stay.
		KeyListener[] kls = getKeyListeners();
		for ( int i = kls.length - 1; i >= 0; --i )
		{
			if ( kls[ i ] instanceof NavigationKeyListener )
				removeKeyListener( kls[ i ] );
			else if ( kls[ i ] instanceof DragAndDropTree )
				removeKeyListener( kls[ i ] );
		}

		MouseListener[] mls = getMouseListeners();
		for ( int i = mls.length - 1; i >= 0; --i )
		{
			// Only DefaultValuesMouseListener instances are removed, which stops popups and
			// double-click creation; other mouse listeners stay.
			if ( mls[ i ] instanceof DefaultValuesMouseListener )
				removeMouseListener( mls[ i ] );
		}
	}
	

	public void setDropable(boolean editable)
	{
		// m_editable is the flag that DnDTreeAction.canAct reads through isDropable and that
		// NavigationKeyListener checks to block Ctrl-X.
		m_editable = editable;

		// Asks AppAction to refresh every action once the main frame exists, so menu items pick up
		// the new dropable state.
		if (MinerApp.getMainFrame() != null)
			AppAction.updateAllActions();
	}

	public boolean isDropable()
	{
		return m_editable;
	}

	public void disableDeleteKey()
	{
		// The flag is already set by default; while it is set, NavigationKeyListener consumes
		// Delete key presses.
		m_disableDeleteKey = true;
	}

	public void enableDeleteKey()
	{
		m_disableDeleteKey = false;
	}

	public String getVersion()
	{
		return m_version;
	}

	public void setVersion(String version)
	{
		m_version = version;
	}

	public String getTitle()
	{
		return m_treeTitle;
	}

	public void setTitle(String title)
	{
		m_treeTitle = title;
	}

	public String getDescription()
	{
		return m_treeDescription;
	}

	public void setDescription(String description)
	{
		m_treeDescription = description;
	}

	public String getAuthor()
	{
		return m_treeAuthor;
	}

	public void setAuthor(String author)
	{
		m_treeAuthor = author;
	}

	public String getEditableFilename()
	{
		return m_editableFilename;
	}

	public void setEditableFilename(String filename)
	{
		m_editableFilename = filename;
	}
	
	public String getOriginalFilepath()
	{
		return m_originalFilepath;
	}

	public void setOriginalFilepath(String filepath)
	{
		m_originalFilepath = filepath;
	}

	public void expandJTree()
	{
		// rows is read again after each expansion, because expanding a row inserts its children as
		// new rows below it; the loop reaches and expands those as well and ends only when every
		// row has been expanded. Example: three rows where row 0 has two children; expanding row 0
		// gives five rows, and its children at rows 1 and 2 are visited next.
		int rows = getRowCount();
		int index = 0;

		while ( index < rows )
		{
			expandRow( index++ );
			rows = getRowCount();
		}
	}

	public void collapseJTree()
	{
		// The model root must be a DefaultMutableTreeNode; collapseNode works on its descendants
		// only, so the hidden root itself is never collapsed.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getModel().getRoot();

		collapseNode(node);
	}

	public void doComments()
	{
		// doComments, doDefaultProperties, doHelp and onDoubleClick all act on the selected node
		// through doNodeActivity, each passing its own DO_ code.
		doNodeActivity( DO_COMMENT );
	}

	public void doDefaultProperties()
	{
		doNodeActivity( DO_DEFAULT_PROPS );
	}

	public void doHelp()
	{
		doNodeActivity( DO_HELP );
	}

	public void onDoubleClick()
	{
		// Double click, Enter and the create-node action all come here to place the selected
		// node's component on the current worksheet view.
		doNodeActivity( DO_CREATE );
	}

	public void removeNode( DefaultMutableTreeNode node )
	{
		// Builds the path from the root down to the node; a null node throws NullPointerException
		// here, outside the try in the path overload.
		removeNode( new TreePath( node.getPath() ) );
	}

	public void removeNode( TreePath path )
	{
		try
		{
			// The node at the path is used only to check that it has a parent, so the root is
			// never deleted; the deletion itself is m_DnDsupport.deleteSelectedNodes, which takes
			// no argument, so the utility decides what is removed.
			DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode)path.getLastPathComponent();
			if ( currentNode.getParent() != null )
			{
				m_DnDsupport.deleteSelectedNodes();
			}
		}
		catch( Exception e )
		{
			// Any failure, including a null m_DnDsupport or a path whose last element is not a
			// DefaultMutableTreeNode, is printed and otherwise ignored.
			e.printStackTrace();
		}
	}

	public void removeNodes( TreePath[] path )
	{
		// Each path repeats the parent check and the same argument-free deletion call.
		for ( int i = 0; i < path.length; i++ )
		{
			removeNode( path[ i ] );
		}
	}

	public Transferable convertSelectionToTransferable()
	{
		// The selected node, or null when nothing is selected; null passes through the cast and is
		// returned as the Transferable.
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getLastSelectedPathComponent();
		return convertNodeToTransferable( node );
	}

	public void addNodeToCurrentSelection( DefaultMutableTreeNode addNode )
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getLastSelectedPathComponent();

		// A null selection makes addChildNodeToNode append the node to the root.
		addChildNodeToNode( node, addNode );
	}

	public void addChildNodeToNode( DefaultMutableTreeNode parentNode, DefaultMutableTreeNode addNode )
	{
		// Chooses the parent and index: with no parent the node is appended to the root; a
		// non-folder target is swapped for its own parent and the new node is inserted at the
		// target's index, landing just before it; a folder target gets the node appended. Example:
		// a library node at index 2 of folder F as target inserts the new node at F index 2 and
		// moves the target to index 3.
		int location;

		if ( parentNode == null )
		{
			parentNode = (DefaultMutableTreeNode)getModel().getRoot();
			location	 = parentNode.getChildCount();
		}
		else if ( !( parentNode.getUserObject() instanceof LibraryFolder ) )
		{
			DefaultMutableTreeNode orig = parentNode;
			parentNode 									= (DefaultMutableTreeNode)parentNode.getParent();
			location										= parentNode.getIndex( orig );		
		}
		else
		{
			location = parentNode.getChildCount();
		}

		DefaultMutableTreeNode addNodes[] = { addNode };
		// The insertion is delegated to m_DnDsupport.addNodes with a one-element array.
		m_DnDsupport.addNodes(parentNode, addNodes, location);

		// The parent is expanded afterwards so the new node can be seen.
		TreePath path = new TreePath( parentNode.getPath() );

		if ( !isExpanded( path ) )
		{
			expandPath( path );
		}
	}

	public void dropBaseNodeArea(BaseNodeArea area)
	{
		TreeModel tm = getModel();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)tm.getRoot();
		// The area is wrapped as a visible node that allows no children and added straight to the
		// root with DefaultMutableTreeNode.add, not through m_DnDsupport.addNodes.
		InvisibleNode newNode = new InvisibleNode(area, false, true);
		node.add(newNode);
		// The new node's parent path is the root's path, which is expanded when it is collapsed.
		TreePath tp = new TreePath(newNode.getPath()).getParentPath();
		if (!isExpanded(tp))
		{
			expandPath(tp);
		}
	}

	public static Transferable convertNodeToTransferable(DefaultMutableTreeNode node)
	{
		// The Transferable is the node itself, not a copy; the cast needs an InvisibleNode, so any
		// other DefaultMutableTreeNode throws ClassCastException, while null passes through.
		return (InvisibleNode)node;
	}

	public static BaseNodeArea convertTransferableToArea(Transferable transfer)
	{
		try 
		{
			// The InvisibleNode flavor is tried first: a LibraryTreeNode user object yields a
			// newly created base node, a BaseNodeArea user object is returned as that same object,
			// and folders or anything else give null. Otherwise the BaseNodeArea flavor may carry
			// a single area or a JGoSelection, from which the first object whose top-level object
			// is a BaseNodeArea is returned.
			if ( transfer.isDataFlavorSupported( InvisibleNode.nodeFlavor ) )
			{
				InvisibleNode iNode = (InvisibleNode)transfer.getTransferData( InvisibleNode.nodeFlavor );

				Object userObj = iNode.getUserObject();
				if (userObj instanceof LibraryTreeNode)
					return ( (LibraryTreeNode)iNode.getUserObject() ).createBaseNode();
				if (userObj instanceof BaseNodeArea)
					return (BaseNodeArea)userObj;
				
				return null;
			}
			else if ( transfer.isDataFlavorSupported( BaseNodeArea.nodeFlavor ) )
			{
				Object transferObject = transfer.getTransferData( BaseNodeArea.nodeFlavor );
				if (transferObject instanceof BaseNodeArea)
					return (BaseNodeArea)transferObject;
				else if (transferObject instanceof JGoSelection)
				{
					JGoSelection sel = (JGoSelection)transferObject;
					JGoListPosition pos = sel.getFirstObjectPos();
					while (pos != null)
					{
						JGoObject selObject = sel.getObjectAtPos(pos).getTopLevelObject();
						if (selObject instanceof BaseNodeArea)
							return (BaseNodeArea)selObject;
						pos = sel.getNextObjectPos(pos);
					}
				}
			}
			return null;
		}
		catch(Exception e)
		{
			// Flavor, I/O and creation failures are printed and turned into null, so callers must
			// handle a null area.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the path to the next node that begins with a particular
	 * string. Returns the first row's path for a null prefix or an
	 * out-of-range starting row.
	 *
	 * @param prefix The string to match
	 * @param startingRow The row from which to start the search
	 * @param bias Pos.foward or pos.backward
	 * @return	 Returns the path to the next node that begins with a particular
	 *         string
	 */
	public TreePath getNextMatch( String prefix, int startingRow, Position.Bias bias )
	{
		int max = getRowCount();

		// A null prefix or a starting row outside 0 to rowCount-1 returns the first row's path
		// instead of passing arguments that JTree.getNextMatch rejects; with no rows that path is
		// null. Example: with 5 rows, startingRow 5 returns row 0's path.
		if ( prefix == null || startingRow < 0 || startingRow >= max )
		{
			return getPathForRow( 0 );
		}

		return super.getNextMatch( prefix, startingRow, bias );
	}

	// Calculates default row height based on default label
	protected static int getDefaultRowHeight()
	{
		// Measures the default label font and adds 4 pixels of padding; the label text does not
		// change the height. Example: a font height of 16 gives rows 20 pixels high.
		JLabel l = new JLabel("H");
		return l.getFontMetrics(l.getFont()).getHeight() + 4;
	}

	public final String getToolTipText( MouseEvent evt )
	{
		// No tooltip is shown while the main frame has no focus owner; MinerApp.getMainFrame must
		// not be null here.
		if ( MinerApp.getMainFrame().getFocusOwner() == null )
		{
			return null;
		}

		String text = null;
		int x    = evt.getX();
		int y    = evt.getY();
		// The tip is the toString text of the node under the pointer, which for a folder is its
		// label; empty space gives null, so no tip appears.
		TreePath path = getPathForLocation( x, y );
		if ( path != null )
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			text = node.toString();
		}

		return text;
	}

	public boolean isThisPathExpanded( TreePath tp )
	{
		Object lastComp = tp.getLastPathComponent();
		// A hidden InvisibleNode always counts as expanded.
		if ( ( lastComp instanceof InvisibleNode ) && !( (InvisibleNode)lastComp ).isVisible() )
		{
			return true;
		}

		boolean expanded = isExpanded( tp );

		// isExpanded is true only when every ancestor is expanded too, so each collapsed ancestor
		// is expanded for a moment, tp is checked again, and the ancestor is collapsed before
		// moving up a level; the walk stops at the first ancestor already expanded. Example: for
		// R/A/B with A collapsed and R expanded, only R/A is expanded and re-collapsed. When a
		// check succeeds the loop breaks before collapsing, so that ancestor stays expanded.
		if ( !expanded )
		{
			TreePath path = tp.getParentPath();

			while ( path != null && !isExpanded( path ) )
			{
				expandPath( path );

				if ( isExpanded( tp ) )
				{
					expanded = true;

					break;
				}

				collapsePath( path );
				path = path.getParentPath();
			}
		}

		return expanded;
	}

	public void paste()
	{
		// Reads the system clipboard; the BaseNodeArea flavor takes priority and its area is
		// wrapped in a new visible leaf, otherwise an InvisibleNode flavor gives its transfer
		// data, which InvisibleNode.getTransferData returns as the node object itself.
		Clipboard clipboard = getToolkit().getSystemClipboard();
		Transferable transfer = clipboard.getContents( this );
		
		try
		{
			InvisibleNode fromClip = null;
			if (transfer.isDataFlavorSupported( BaseNodeArea.nodeFlavor ) )
			{
				BaseNodeArea area = BaseNodeArea.convertTransferToArea(transfer);
				fromClip = new InvisibleNode(area, false, true);
			}
			else if (transfer.isDataFlavorSupported( InvisibleNode.nodeFlavor ) )
			{
				fromClip = (InvisibleNode)transfer.getTransferData( InvisibleNode.nodeFlavor );
			}
			// When neither flavor is present fromClip stays null and is passed on as it is;
			// otherwise the node goes into the selected folder or next to the selected node, as
			// addChildNodeToNode decides.
			addNodeToCurrentSelection( fromClip );
		}
		catch( Exception e )
		{
			// Clipboard and conversion errors are printed, and then nothing is added.
			e.printStackTrace();
		}
	}

	/**
	 * Codes that doNodeActivity dispatches on; each public do method passes exactly one of them.
	 */
	protected static final int DO_COMMENT			= 0;
	protected static final int DO_DEFAULT_PROPS	= 1;
	protected static final int DO_HELP		= 2;
	protected static final int DO_CREATE  = 3;

	/**
	 * Starts true, so NavigationKeyListener consumes Delete until enableDeleteKey is called.
	 */
	protected boolean m_disableDeleteKey = true;
	/**
	 * Null when the tree was built without drag-and-drop support.
	 */
	protected DnDTreeUtility m_DnDsupport = null;
	/**
	 * Read through isDropable; it gates the DnDTreeAction actions and Ctrl-X, and is separate from
	 * JTree's own editable property, which initialize sets to true.
	 */
	protected boolean m_editable = true;

	/**
	 * Popups that doMouseAction chooses between: the node popup for a non-folder leaf, the folder
	 * popup otherwise.
	 */
	protected MinerPopupMenu m_nodePopup 	 = null;
	protected MinerPopupMenu m_folderPopup = null;

	/**
	 * Page metadata that storeXMLPage writes as attributes and convertXmlToPages reads back.
	 */
	private   String m_treeTitle 				= "";
	private   String m_treeDescription 	= "";
	private   String m_treeAuthor 			= "";
	private   String m_editableFilename = "";
	private   String m_originalFilepath = "";
	

	/**
	 * Written as the page's version attribute; it starts at XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG
	 * and is replaced from the file on load.
	 */
	private String m_version = XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG;
	/**
	 * Menu items that the undo and redo actions relabel with the undo manager's presentation
	 * names; they stay null until createMenus adds them, and stay null without drag-and-drop
	 * support.
	 */
	private JMenuItem m_undoFolderMenuItem = null;
	private JMenuItem m_undoNodeMenuItem 	 = null;
	private JMenuItem m_redoFolderMenuItem = null;
	private JMenuItem m_redoNodeMenuItem 	 = null;

	/**
	 * Undo and redo actions taken from m_DnDsupport; m_undoAction and m_redoAction forward to
	 * them.
	 */
	private Action m_undo = null;
	private Action m_redo = null;

	// action items
	private AppAction m_createNewFolderAction;
	/**
	 * Built by createActions and shared by both popups, so an action has the same enabled state in
	 * either menu.
	 */
	private AppAction m_collapseFolderAction;
	private AppAction m_expandFolderAction;
	private AppAction m_deleteAction;
	private AppAction m_pasteAction;
	private AppAction m_copyAction;
	private AppAction m_cutAction;
	private AppAction m_renameAction;
	private AppAction m_createNodeAction;
	private AppAction m_commentsAction;
	private AppAction m_helpAction;
	private AppAction m_setDefaultsAction;
	private AppAction m_undoAction;
	private AppAction m_redoAction;
	private AppAction m_copyToUserLibraryAction;

	/**
	 * Cell editor that:
	 * 1) prevents editing of nodes by mouse click
	 * 2) prepopulates the text field when editing starts
	 * 3) renames the node when editing ends
	 */
	public static class DnDTreeCellEditor extends DefaultCellEditor
	{
		/**
		 * The owning tree, used to find the node being edited and to apply the rename.
		 */
		DragAndDropTree m_tree;

		public DnDTreeCellEditor(JTextField tf, DragAndDropTree tree)
		{
			super(tf);
			m_tree = tree;
		}

		public boolean isCellEditable( EventObject e )
		{
			boolean retVal;

			// Mouse events never start editing, so clicks only select; any other event, including
			// null, allows it, so editing begins from keys, from code or from the rename action.
			if ( e instanceof MouseEvent )
			{
				retVal = false;
			}
			else
			{
				retVal = true;
			}

			return retVal;
	 	}

		// Implement this in order to prepopulate the text field with the
		// text desired only when editing starts
		public Component getTreeCellEditorComponent(	JTree tree,
														Object val,
														boolean sel,
														boolean exp,
														boolean leaf,
														int row )
		{
			// The superclass gets an empty value, then the field is filled with the tree's display
			// text for the node and fully selected, so typing replaces the old name.
			JTextField tf = (JTextField)super.getTreeCellEditorComponent(tree, "", sel, exp, leaf, row);
			tf.setText(tree.convertValueToText(val, sel, exp, leaf, row, false));
			tf.selectAll();

			return tf;
		}

		public JComponent getUnsetComponent()
		{
			// Exposes the protected editorComponent field.
			return this.editorComponent;
		}

		public Object getCellEditorValue()
		{
			// The edited node is taken from the tree's selection path, which must be non-null when
			// editing stops.
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_tree.getSelectionPath().getLastPathComponent();
			String newname = (String) super.getCellEditorValue();
			// An unchanged name returns the existing user object untouched; otherwise renameNode's
			// return value, the same user object with its label updated unless the rename was
			// vetoed, becomes the cell's new value.
			if(newname.equals(node.toString()))
			{
				return node.getUserObject();
			}
			return m_tree.renameNode(node, newname, node.toString());
		}
	}

	private abstract class DnDTreeAction extends AppAction
	{
		public DnDTreeAction(String name, Icon icon)
		{
			super(name, icon);
		}

		public boolean canAct()
		{
			// Enabled only while the tree is dropable; several actions below override this to stay
			// always enabled.
			return DragAndDropTree.this.isDropable();
		}
	}

	private void createActions()
	{
		m_createNewFolderAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_createFolder" ), ExplorerPane.getIcon( "open.gif" ))
		{
			public void actionPerformed( ActionEvent e )
			{
				// The folder is an InvisibleNode that allows children and is placed like any new
				// node by addNodeToCurrentSelection.
				LibraryFolder folder = new LibraryFolder("New Folder");
				InvisibleNode newNode = new InvisibleNode(folder, true, true);
				DragAndDropTree.this.addNodeToCurrentSelection( newNode );
			}
		};

		m_collapseFolderAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_collapseFolder" ), ExplorerPane.getPlainGrayIcon())
		{
			public void actionPerformed( ActionEvent e )
			{
				// Acts only on a selected folder and ignores any other selection; this and the
				// expand action stay enabled on non-dropable trees.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)DragAndDropTree.this.getLastSelectedPathComponent();
				TreePath path = DragAndDropTree.this.getSelectionPath();

				//Only a selected folder gets collapsed.
				if ( node != null
					 && ( node.getUserObject() instanceof LibraryFolder ) )
				{
					DragAndDropTree.this.collapsePath( path );
				}
			}

			public boolean canAct()
			{
				return true;
			}		
		};

		m_expandFolderAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_expandFolder" ), ExplorerPane.getPlainGrayIcon())
		{
			public void actionPerformed( ActionEvent e )
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)DragAndDropTree.this.getLastSelectedPathComponent();
				TreePath path = DragAndDropTree.this.getSelectionPath();

				//Only a selected folder gets expanded.
				if ( node != null
					 && ( node.getUserObject() instanceof LibraryFolder ) )
				{
					DragAndDropTree.this.expandPath( path );
				}
			}

			public boolean canAct()
			{
				return true;
			}				
		};

		m_deleteAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_delete" ), ExplorerPane.getIcon( "delete.gif" ))
		{
			public void actionPerformed( ActionEvent e )
			{
				// Deletion goes through removeNode, which refuses the root and prints failures.
				DragAndDropTree.this.removeNode( (DefaultMutableTreeNode)DragAndDropTree.this.getLastSelectedPathComponent() );
			}
		};

		m_pasteAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_paste" ), ExplorerPane.getIcon( "paste.gif" ))
		{
			public void actionPerformed( ActionEvent e )
			{
				DragAndDropTree.this.paste();
			}
		};

		m_copyAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_copy" ), ExplorerPane.getIcon( "copy.gif" ))
		{
			public void actionPerformed( ActionEvent e )
			{
				// Puts the selected InvisibleNode itself on the system clipboard with no owner;
				// with no selection nothing is placed. The override keeps copy enabled on
				// non-dropable trees.
				Clipboard clipboard  = DragAndDropTree.this.getToolkit().getSystemClipboard();
				Transferable transfer = DragAndDropTree.this.convertSelectionToTransferable();

				if ( transfer != null )
					clipboard.setContents( transfer, null );
			}

			public boolean canAct()
			{
				return true;
			}
		};

		m_cutAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_cut" ), ExplorerPane.getIcon( "cut.gif" ))
		{
			public void actionPerformed( ActionEvent e )
			{
				// Cut is copy followed by delete with the same event; both read the selection at
				// that moment, so the clipboard ends up holding the removed node.
				DragAndDropTree.this.m_copyAction.actionPerformed( e );
				DragAndDropTree.this.m_deleteAction.actionPerformed( e );
			}
		};

		m_renameAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_rename" ), ExplorerPane.getPlainGrayIcon() )
		{
			public void actionPerformed( ActionEvent e )
			{               
				// On runtimes whose version string starts with 1.4.0 the rename uses a modal
				// dialog and renameNode; on any other runtime the in-place edit action from
				// m_DnDsupport is started.
				String jvmVersion = System.getProperty( "java.version" );
				if (jvmVersion.startsWith( "1.4.0" ))
				{
					TreePath tPath = DragAndDropTree.this.getSelectionPath();
					DefaultMutableTreeNode iNode = (DefaultMutableTreeNode)tPath.getLastPathComponent();
					String oldName = iNode.toString();
	
					JTextField newNameTF = new JTextField( oldName );
					newNameTF.selectAll();
	
					JPanel renamePanel = new JPanel( new GridBagLayout() );
					GridBagConstraints gbc = new GridBagConstraints();
	
					gbc.weighty = 1;
					gbc.weightx		= 1;
					gbc.anchor		= GridBagConstraints.NORTHWEST;
					gbc.fill			= GridBagConstraints.HORIZONTAL;
	
					gbc.gridx	= 0;
					gbc.gridy = 0;
	
					renamePanel.add( newNameTF, gbc );
	
					int	option = AcceleratorOptionPane.showOKCancelDialog(	MinerApp.getMainFrame(),
																															renamePanel,
																															ExplorerPane.getText( "ExplorerPane_rename" ),
																															JOptionPane.PLAIN_MESSAGE );
	
					// Any dialog result other than 2 counts as acceptance, and the rename happens
					// only when the text changed.
					if ( option != 2 )
					{
						String newName = newNameTF.getText();
						if ( !newName.equals( oldName ) )
						{
							DragAndDropTree.this.renameNode( iNode, newName, oldName );
							// An edit is then opened and stopped at once on the same path; after a
							// successful rename the field text equals the node's name, so
							// getCellEditorValue returns the user object unchanged.
							DragAndDropTree.this.startEditingAtPath( tPath );
							DragAndDropTree.this.getUI().stopEditing( DragAndDropTree.this );
						}
					}
				}
				else
					DragAndDropTree.this.m_DnDsupport.getStartEditAction().actionPerformed(e);
			}
		};

		// A plain AppAction rather than a DnDTreeAction, so it is always enabled and does not
		// depend on isDropable.
		m_createNodeAction = new AppAction(ExplorerPane.getText( "ExplorerPane_createNewNode" ), ExplorerPane.getIcon( "new.gif" ))
		{
			public boolean canAct()
			{
				return true;
			}

			public void actionPerformed( ActionEvent e )
			{
				DragAndDropTree.this.onDoubleClick();
			}
		};

		m_commentsAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_comments" ), ExplorerPane.getIcon( "comments.gif" ))
		{
			public boolean canAct()
			{
				return true;
			}

			public void actionPerformed( ActionEvent e )
			{
				DragAndDropTree.this.doComments();
			}
		};

		m_helpAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_help" ), ExplorerPane.getIcon( "help.gif" ))
		{
			public boolean canAct()
			{
				return true;
			}

			public void actionPerformed( ActionEvent e )
			{
				DragAndDropTree.this.doHelp();
			}
		};

		m_setDefaultsAction = new DnDTreeAction(ExplorerPane.getText( "ExplorerPane_setDefaultProperties" ), ExplorerPane.getIcon( "properties.gif" ))
		{
			public boolean canAct()
			{
				// Enabled only for a selected non-folder node holding a BaseNodeArea or a
				// LibraryTreeNode, whatever isDropable says.
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)DragAndDropTree.this.getLastSelectedPathComponent();
				if ( node != null
					   && !( node.getUserObject() instanceof LibraryFolder ) )
				{
					Object userObj = node.getUserObject();
					return (userObj instanceof BaseNodeArea) || (userObj instanceof LibraryTreeNode);
				}

				return false;
			}

			public void actionPerformed( ActionEvent e )
			{
				DragAndDropTree.this.doDefaultProperties();
			}
		};

		// Undo and redo are built only with drag-and-drop support; their canAct asks the utility's
		// undo manager.
		if (m_DnDsupport != null)
		{
			m_undoAction = new DnDTreeAction(ExplorerPane.getText( "MinerApp_action_undo" ), ExplorerPane.getIcon( "plain_gray.gif" ))
			{
				public void actionPerformed( ActionEvent e )
				{
					DragAndDropTree.this.m_undo.actionPerformed(e);
				}

				public boolean canAct()
				{
					return DragAndDropTree.this.m_DnDsupport.getUndoManager().canUndo();
				}
				
				public void updateEnabled()
				{
					// After the base enabled-state update, the popup items are relabelled with the
					// manager's current presentation name; items not yet created are skipped.
					super.updateEnabled();

					String presentationName = DragAndDropTree.this.m_DnDsupport.getUndoManager().getUndoPresentationName();
					if (DragAndDropTree.this.m_undoFolderMenuItem != null)
						DragAndDropTree.this.m_undoFolderMenuItem.setText(presentationName);
					if (DragAndDropTree.this.m_undoNodeMenuItem != null)
						DragAndDropTree.this.m_undoNodeMenuItem.setText(presentationName);
				}
			};

			m_redoAction = new DnDTreeAction(ExplorerPane.getText( "MinerApp_menu_item_redo" ), ExplorerPane.getIcon( "plain_gray.gif" ))
			{
				public void actionPerformed( ActionEvent e )
				{
					DragAndDropTree.this.m_redo.actionPerformed(e);
				}

				public boolean canAct()
				{
					return DragAndDropTree.this.m_DnDsupport.getUndoManager().canRedo();
				}
				
				public void updateEnabled()
				{
					super.updateEnabled();

					String presentationName = DragAndDropTree.this.m_DnDsupport.getUndoManager().getRedoPresentationName();
					if (DragAndDropTree.this.m_redoFolderMenuItem != null)
						DragAndDropTree.this.m_redoFolderMenuItem.setText(presentationName);
					if (DragAndDropTree.this.m_redoNodeMenuItem != null)
						DragAndDropTree.this.m_redoNodeMenuItem.setText(presentationName);
				}		
			};
		}

		m_copyToUserLibraryAction = new DnDTreeAction(ExplorerPane.getText( "MinerApp_menu_item_copyToUserLibrary" ), ExplorerPane.getIcon( "copy_user_lib.gif" ))
		{
			public void actionPerformed( ActionEvent e )
			{
				MinerApp.getMainFrame().getExplorerPane().doCopyFromLibraryToUserLibrary();
			}

			public boolean canAct()
			{
				// Enabled by the user library tree's dropable flag, not this tree's, since the
				// copy goes into the user library.
				return MinerApp.getMainFrame().getExplorerPane().getUserLibrary().isDropable();
			}
		};
	}

	public AppAction getPasteAction()
	{
		return m_pasteAction;
	}

	/**
	 * Creates the popup menus for folders and for nodes.
	 *
	 */
	private void createMenus()
	{
		// Actions must exist before they are added; undo and redo entries, and the menu items kept
		// for relabelling, are added only with drag-and-drop support.
		createActions();

		//folder
		m_folderPopup = new MinerPopupMenu();

		// The folder popup offers collapse, expand and new folder, while the node popup offers
		// create node, default properties and comments instead; both share cut, copy, paste,
		// delete, copy to user library, rename and help.
		m_folderPopup.add( m_collapseFolderAction );
		m_folderPopup.add( m_expandFolderAction );
		m_folderPopup.addSeparator();
		m_folderPopup.add( m_createNewFolderAction );
		m_folderPopup.addSeparator();

		m_folderPopup.add( m_cutAction );
		m_folderPopup.add( m_copyAction );
		m_folderPopup.add( m_pasteAction );
		m_folderPopup.add( m_deleteAction );
		m_folderPopup.addSeparator();

		m_folderPopup.add( m_copyToUserLibraryAction );
		m_folderPopup.add( m_renameAction );
		m_folderPopup.addSeparator();

		m_folderPopup.add( m_helpAction );

		if (m_DnDsupport != null)
		{
			m_folderPopup.addSeparator();
			m_undoFolderMenuItem = m_folderPopup.add( m_undoAction );
			m_redoFolderMenuItem = m_folderPopup.add( m_redoAction );
		}

		//node
		m_nodePopup = new MinerPopupMenu();

		m_nodePopup.add( m_createNodeAction );
		m_nodePopup.add( m_setDefaultsAction );
		m_nodePopup.addSeparator();

		m_nodePopup.add( m_cutAction );
		m_nodePopup.add( m_copyAction );
		m_nodePopup.add( m_pasteAction );
		m_nodePopup.add( m_deleteAction );
		m_nodePopup.addSeparator();

		m_nodePopup.add( m_copyToUserLibraryAction );
		m_nodePopup.add( m_commentsAction );
		m_nodePopup.add( m_renameAction );
		m_nodePopup.addSeparator();

		m_nodePopup.add( m_helpAction );

		if (m_DnDsupport != null)
		{
			m_nodePopup.addSeparator();
			m_undoNodeMenuItem = m_nodePopup.add( m_undoAction );
			m_redoNodeMenuItem = m_nodePopup.add( m_redoAction );
		}
	}

	Object renameNode( DefaultMutableTreeNode node, String newname, String oldName )
	{
		// The user object is returned in every case, so the cell editor leaves it in the node
		// whether or not the rename went through.
		Object userobject = node.getUserObject();
        boolean veto = false;

        try {
            // m_DnDsupport is asked first; a VetoException leaves the user object's label
            // unchanged and skips updateActionObjects.
            m_DnDsupport.renameNode( (DefaultTreeModel) getModel(), node, newname, node.toString());
        } catch (VetoException ex) {
            veto = true;
        }
        if(!veto) {

            // The label lives in a different place for each user-object type:
            // LibraryTreeNode.setLabel, the folder's m_label field, or BaseNodeArea.setText; any
            // other type keeps no label here.
            if ( userobject instanceof LibraryTreeNode )
                ( (LibraryTreeNode)userobject ).setLabel( newname );
            else if ( userobject instanceof LibraryFolder )
                ( (LibraryFolder)userobject ).m_label = newname;
            else if ( userobject instanceof BaseNodeArea )
                ( (BaseNodeArea)userobject ).setText( newname );

            // Reached only after a rename that was not vetoed.
            m_DnDsupport.updateActionObjects();
        }

		return userobject;
	}

	// Called when cursor is positioned over a potential drop target.
	public void dragEnter( DropTargetDragEvent dtde )
	{
	}

	// Called when a cursor is over a potential drop target.
	public void dragOver( DropTargetDragEvent dtde )
	{
	}

	// Called when cursor moves off a potential drop target
	// without dropping.
	public void dragExit( DropTargetEvent dte )
	{
	}

	// Called when a drop has occurred on the local drop target.
	public void drop( DropTargetDropEvent dtde )
	{
	}

	// Called if user has modifies current drop gesture.
	public void dropActionChanged( DropTargetDragEvent dtde )
	{
	}

	// Called on successful completion of a drag.
	public void dragDropEnd( DragSourceDropEvent dsde )
	{
	}

	// Called when the cursor first enters the operable part of the drop site
	public void dragEnter( DragSourceDragEvent dsde )
	{
	}

	// Called repeatedly as the cursor continues its travel across the interior of the drop site.
	public void dragOver( DragSourceDragEvent dsde )
	{
	}

	// Called if the user has modified the current drop gesture.
	public void dropActionChanged( DragSourceDragEvent dsde )
	{
	}

	// Called as the cursor exits the operable part of the drop site without a drag-drop operation.
	public void dragExit( DragSourceEvent dsde )
	{
	}

	// Called when the drag gesture has been recognised by drag source's DGR.
	public void dragGestureRecognized( DragGestureEvent dge )
	{
	}

	public void storeXML( OutputStream outs ) throws IOException
	{
		// Writes a whole document; storeXMLPage shows the layout.
		storeXMLPage( outs );
	}

	private void storeXMLPage( OutputStream outs ) throws IOException
	{
		// UTF-8 matches the encoding named in the header line. The layout is one ExplorerTree
		// holding one ExplorerPage, which holds an ExplorerNodeList of folders and nodes, each
		// level one tab deeper.
		OutputStreamWriter writer = new OutputStreamWriter( outs, "UTF-8" );
		writer.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
		writer.write( "<" + EXPLORER_TREE_NODE_TAG + ">\n" );
		String indent = "\t";


		// Title, description and author go through XTNetwork.convertToXML before being placed in
		// attribute values.
		String xmlTitle = XTNetwork.convertToXML(getTitle());
		String xmlDescr = XTNetwork.convertToXML(getDescription());
		String xmlAuthr = XTNetwork.convertToXML(getAuthor());

		// editable records isDropable as true or false; convertXmlToPages reads anything but
		// false, in any case, as true.
		writer.write( indent + "<" + EXPLORER_PAGE_NODE_TAG + " " +
									VERSION_ATTRIBUTE_TAG 		+ "=\"" + m_version + "\" " +
									EDITABLE_ATTRIBUTE_TAG 		+ "=\"" + Boolean.toString( isDropable() ) + "\" " +
									LABEL_ATTRIBUTE_TAG     	+ "=\"" + xmlTitle + "\" " +
									DESCRIPTION_ATTRIBUTE_TAG + "=\"" + xmlDescr + "\" " +
									AUTHOR_ATTRIBUTE_TAG   	 	+ "=\"" + xmlAuthr + "\">\n" );

		indent += "\t";
		DefaultMutableTreeNode root = (DefaultMutableTreeNode)getModel().getRoot();
		// This is DefaultMutableTreeNode's unfiltered child count, so hidden nodes are written
		// too.
		int numChildren = root.getChildCount();

		if ( numChildren == 0 )
		{
			// An empty tree is written as a self-closing node list.
			writer.write( indent + "<" + EXPLORER_NODE_LIST_NODE_TAG + " />\n" );
		}
		else
		{
			writer.write( indent + "<" + EXPLORER_NODE_LIST_NODE_TAG + ">\n" );
			indent += "\t";
			for ( int i = 0; i < numChildren; i++ )
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt( i );

				Object obj = node.getUserObject();
				// Only folders, library nodes, ActivityNodeArea and CollapsedNodeArea are written;
				// children with any other user object are left out without notice.
				if ( obj instanceof LibraryFolder )
					storeXMLFolder( writer, node, indent );
				else if ( obj instanceof LibraryTreeNode
							 || obj instanceof ActivityNodeArea
							 || obj instanceof CollapsedNodeArea)
					storeXMLNode( writer, node, indent );
			}
			// The indent drops one tab to close the list and another to close the page. Example:
			// children at three tabs, the list end tag at two, the page end tag at one.
			indent = indent.substring( 0, indent.length() - 1 );
			writer.write( indent + "</" + EXPLORER_NODE_LIST_NODE_TAG + ">\n" );
			indent = indent.substring( 0, indent.length() - 1 );
		}

		writer.write( indent + "</" + EXPLORER_PAGE_NODE_TAG + ">\n" );
		writer.write( "</" + EXPLORER_TREE_NODE_TAG + ">\n" );

		// The writer is flushed, not closed, so the caller's stream stays open.
		writer.flush();
	}

	private void storeXMLFolder( Writer writer, DefaultMutableTreeNode node, String indent ) throws IOException
	{
		int numChildren = node.getChildCount();
		TreePath tp = new TreePath( node.getPath() );
		// The folder label is its toString text, escaped for XML.
		String label = XTNetwork.convertToXML( ( (LibraryFolder)node.getUserObject() ).toString() );

		if ( numChildren == 0 )
		{
			// A folder with no children becomes a self-closing element; isThisPathExpanded may
			// expand and collapse ancestor paths while this runs.
			writer.write( indent + "<" + EXPLORER_FOLDER_NODE_TAG + " " +
												EXPANDED_ATTRIBUTE_TAG + "=\"" + isThisPathExpanded( tp ) + "\" " +
												LABEL_ATTRIBUTE_TAG + "=\"" + label + "\" />\n" );
		}
		else
		{
			writer.write( indent + "<" + EXPLORER_FOLDER_NODE_TAG + " " +
												EXPANDED_ATTRIBUTE_TAG + "=\"" + isThisPathExpanded( tp ) + "\" " +
												LABEL_ATTRIBUTE_TAG + "=\"" + label + "\">\n" );
			// Children go inside a nested node list two tabs deeper than the folder and recurse
			// with the same type filter as the page.
			indent += "\t";
			writer.write( indent + "<" + EXPLORER_NODE_LIST_NODE_TAG + ">\n" );
			indent += "\t";
			for ( int i = 0; i < numChildren; i++ )
			{
				DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt( i );

				Object obj = child.getUserObject();
				if ( obj instanceof LibraryFolder )
					storeXMLFolder( writer, child, indent );
				else if ( obj instanceof LibraryTreeNode
							 || obj instanceof ActivityNodeArea
							 || obj instanceof CollapsedNodeArea)
					storeXMLNode( writer, child, indent );
			}
			indent = indent.substring( 0, indent.length() - 1 );
			writer.write( indent + "</" + EXPLORER_NODE_LIST_NODE_TAG + ">\n" );
			indent = indent.substring( 0, indent.length() - 1 );
			writer.write( indent + "</" + EXPLORER_FOLDER_NODE_TAG + ">\n" );
		}
	}

	private void storeXMLNode( Writer writer, DefaultMutableTreeNode node, String indent ) throws IOException
	{
		Object obj = node.getUserObject();
		// Each type writes its XML differently: a library node's element is parsed into NodeInfo
		// and written out again, an ActivityNodeArea writes its own NodeInfo, and a
		// CollapsedNodeArea is converted through a temporary XTNetwork.
		if ( obj instanceof LibraryTreeNode )
		{
			XTNetwork.NodeInfo info = new XTNetwork.NodeInfo();
			info.convertFromXML( ( (LibraryTreeNode)obj ).getXml() );
			info.write( writer, indent );
		}
		else if ( obj instanceof ActivityNodeArea )
		{
			( (ActivityNodeArea)obj ).getNodeInfo().write( writer, indent );
		}
		else if ( obj instanceof CollapsedNodeArea )
		{
			try
			{
				XTNetwork net = new XTNetwork();
				XTNetwork.CollapsedNodeInfo cni = ( (CollapsedNodeArea)obj ).createCollapsedNodeInfo( net );
				net.writeCNA( cni, writer, indent );
			}
			catch( Exception e )
			{
				// A collapsed node that fails is printed and left out of the file; the rest of the
				// save goes on.
				e.printStackTrace();
			}
		}
	}

	public static DragAndDropTree convertXmlToPages( Element elt, DragAndDropTree dTree )
	{
		if ( elt == null )
		{
			// A null element returns the given tree unchanged.
			return dTree;
		}

		String eltTag = elt.getTagName();

		if ( eltTag.equals( EXPLORER_TREE_NODE_TAG ) )
		{
			// Only the first page element is loaded; getElementsByTagName searches all
			// descendants, not just direct children.
			NodeList pageList = elt.getElementsByTagName( EXPLORER_PAGE_NODE_TAG );

			if ( pageList.getLength() > 0 )
			{
				dTree = convertXmlToPages( (Element)pageList.item( 0 ), dTree );
			}
		}
		else if ( eltTag.equals( EXPLORER_PAGE_NODE_TAG ) )
		{
			// A page builds a fresh tree that is returned in place of dTree; the tree passed in is
			// not changed.
			InvisibleNode rootNode = new InvisibleNode();
			Vector unexpandedFolders = new Vector();
			NodeList children = elt.getChildNodes();
			for ( int i = 0; i < children.getLength(); i++ )
			{
				xmlToTreeNode( (Element)children.item( i ), rootNode, unexpandedFolders );
			}

			// The filter is on, so activity nodes that xmlToTreeNode marks invisible are hidden
			// from display.
			InvisibleTreeModel treeModel = new InvisibleTreeModel( rootNode, true, true );
			dTree = new DragAndDropTree( treeModel );
			// Everything is expanded first and then the recorded folders are collapsed. The list
			// is in post-order, with a folder's inner folders before it, so an inner folder is
			// collapsed while its parent is still open and keeps that state when the parent closes
			// later.
			dTree.expandJTree();
			for ( int i = 0; i < unexpandedFolders.size(); i++ )
			{
				TreePath path = (TreePath)unexpandedFolders.get( i );
				dTree.collapsePath( path );
			}

			dTree.setTitle( elt.getAttribute( LABEL_ATTRIBUTE_TAG ) );
			dTree.setDescription( elt.getAttribute( DESCRIPTION_ATTRIBUTE_TAG ) );
			dTree.setAuthor( elt.getAttribute( AUTHOR_ATTRIBUTE_TAG ) );
			// Editable is false only when the attribute equals false ignoring case, so FALSE
			// counts; True or any other text gives true.
			dTree.setDropable( ( elt.getAttribute( EDITABLE_ATTRIBUTE_TAG ) ).compareToIgnoreCase( "false" ) != 0 );
			dTree.setVersion( elt.getAttribute( VERSION_ATTRIBUTE_TAG ) );
		}

		return dTree;
	}

	private static void xmlToTreeNode( Element elt, DefaultMutableTreeNode parentNode, Vector unexpandedFolders )
	{
		if ( elt == null )
		{
			return;
		}

		String eltTag = elt.getTagName();

		if ( eltTag.equals( EXPLORER_NODE_LIST_NODE_TAG ) )
		{
			// A node list adds its children to the same parent and creates no tree node of its
			// own.
			NodeList children = elt.getChildNodes();
			for ( int i = 0; i < children.getLength(); i++ )
			{
				xmlToTreeNode( (Element)children.item( i ), parentNode, unexpandedFolders );
			}
		}
		else if ( eltTag.equals( EXPLORER_FOLDER_NODE_TAG ) )
		{
			String labelText = elt.getAttribute( XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG );
			// expanded is true only when the attribute is exactly true, in lower case.
			boolean expanded = elt.getAttribute( EXPANDED_ATTRIBUTE_TAG ).equals( "true" );
			InvisibleNode folder = new InvisibleNode( new LibraryFolder( labelText ), true, true );

			parentNode.add( folder );

			NodeList children = elt.getChildNodes();
			for ( int i = 0; i < children.getLength(); i++ )
			{
				xmlToTreeNode( (Element)children.item( i ), folder, unexpandedFolders );
			}

			if ( !expanded )
			{
				// The path is recorded after the folder's children are handled, which gives the
				// post-order convertXmlToPages relies on.
				TreePath path = new TreePath( folder.getPath() );
				unexpandedFolders.add( path );
			}
		}
		else if ( eltTag.equals( XTNetwork.ACTIVITY_NODE_NODE_TAG ) )
		{
			// An activity node is always added but is visible only when both MinerApp checks on
			// its engine class pass; hidden nodes are still written back by storeXML.
			boolean show = MinerApp.showForBeta3( elt.getAttribute( XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG ) );
			if ( show )
				show = MinerApp.showIfSpotfirePackageInstalled( elt.getAttribute( XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG ) );

			LibraryTreeNode newNode = new LibraryTreeNode( elt );
			InvisibleNode iNode = new InvisibleNode( newNode, false, show );
			parentNode.add( iNode );
		}
		else if ( eltTag.equals( XTNetwork.COLLAPSED_NODE_NODE_TAG ) )
		{
			try
			{
				// The collapsed node is built inside a new document that has a view; the area is
				// then removed from that document inside a collapse transaction, and the
				// document's previous collapsing flag is restored.
				WorksheetDocument doc  = new WorksheetDocument(true);
				new WorksheetView(doc);
				CollapsedNodeArea area = CollapsedNodeArea.buildCollapsedNodeFromXML( elt, doc, null );
				boolean isCollapsing = doc.isCollapsing();
				doc.setCollapseTransaction(true);
				doc.removeObject(area);
				doc.setCollapseTransaction(isCollapsing);
				parentNode.add( new InvisibleNode( area, false, true ) );
			}
			catch( Exception e )
			{
				// A node that fails to build is printed and left out of the tree.
				e.printStackTrace();
			}
		}
	}

	private void collapseNode( DefaultMutableTreeNode node )
	{
		// Recurses until it finds nodes whose children are all leaves and collapses those; a node
		// with non-leaf children is not collapsed itself, only its descendants. Example: root > A
		// > (x, y) collapses A, while root > B > C > z collapses C and leaves B open.
		for ( int i = 0; i < node.getChildCount(); i++ )
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
			if ( hasOnlyLeaves( child ) )
			{
				TreeNode[] path = child.getPath();
				collapsePath( new TreePath( path ) );
			}
			else
			{
				collapseNode( child );
			}
		}
	}

	private static boolean hasOnlyLeaves( DefaultMutableTreeNode node )
	{
		// Counts leaf children and compares that with the child count; zero children give 0 == 0,
		// which is true. Example: three children of which two are leaves give false.
		int numChild = 0;
 
		for ( int i = 0; i < node.getChildCount(); i++ )
		{
			if ( node.getChildAt( i ).isLeaf() )
				numChild++;
		}

		return ( numChild == node.getChildCount() );
	}

	private void doNodeActivity( int type )
	{
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)getLastSelectedPathComponent();

		// Nothing happens when there is no selection.
		if ( node == null ) 
			return;

		if ( node.getUserObject() instanceof LibraryFolder )
		{
			// For a folder only the help request does anything, showing the folder topic.
			if ( type == DO_HELP )
				MinerApp.getHelpManager().showTopic( FOLDER_TAG );

			return;
		}

		Object userObj = node.getUserObject();
		if ( userObj == null )
			return;

		ActivityNodeModel model = null;

		if ( userObj instanceof LibraryTreeNode )
		{
			// A LibraryTreeNode acts only when it is an activity node; its model is rebuilt from
			// the node's XML each time, and comment and property changes are written back into
			// that XML.
			if (  ( (LibraryTreeNode)userObj ).isActivityNode() )
			{
				try
				{
					Element elt = ( (LibraryTreeNode)userObj ).getXml();
					model = LibraryTreeNode.createActivityModel( elt );

					if ( type == DO_COMMENT )
					{
						// The edited comments replace the existing comments element of the first
						// argument list, or are appended when there is none; importNode first
						// copies them into the XML's owning document.
						Element comments = CommentUtilities.editComments( model.getComments(), model.toString() );

						Element argList = (Element)elt.getElementsByTagName( XTNetwork.ARGUMENT_LIST_NODE_TAG ).item( 0 );
						Element oldComm = (Element)argList.getElementsByTagName( XTNetwork.COMPONENT_COMMENTS_NODE_TAG ).item( 0 );
						Element newComm = (Element)argList.getOwnerDocument().importNode( comments, true );
						if ( oldComm != null )
							argList.removeChild( oldComm );

						argList.appendChild( newComm );
					}
					else if ( type == DO_DEFAULT_PROPS )
					{
						// The properties dialog runs against a throwaway document, and the
						// resulting property XML is imported into the node's own document.
						WorksheetDocument dummy = new WorksheetDocument( false );
						model.setDocument( dummy );
						model.showPropertiesDialog( true );
						Element argList = (Element)elt.getElementsByTagName( XTNetwork.ARGUMENT_LIST_NODE_TAG ).item( 0 );
						Element newProps = (Element)argList.getOwnerDocument().importNode( model.getXTProps().getXML(), true );
						// The new property XML replaces the first element of the argument list that
						// is not the comments element, and goes first, where the properties are read.
						org.w3c.dom.Node oldProps = argList.getFirstChild();
						while ( oldProps != null
							   && !( oldProps instanceof Element
									 && !XTNetwork.COMPONENT_COMMENTS_NODE_TAG.equals( ( (Element)oldProps ).getTagName() ) ) )
							oldProps = oldProps.getNextSibling();
						if ( oldProps != null )
							argList.removeChild( oldProps );
						argList.insertBefore( newProps, argList.getFirstChild() );
					}
					else if ( type == DO_HELP )
					{
						model.showHelp();
					}
					else if ( type == DO_CREATE )
					{
						// Creation needs a current worksheet view; without one nothing happens.
						WorksheetView view = MinerApp.getCurrentView();
						if ( view != null )
						{
							BaseNodeArea area = ( (LibraryTreeNode)userObj ).createActivityNode();
							if ( area != null )
								view.copyFromExplorerPane(area);
						}
					}
				}
				catch( ClassNotFoundException cnf )
				{
				}
				catch( Exception e )
				{
					// Other failures are printed, while the ClassNotFoundException above ends the
					// action with no output.
					e.printStackTrace();
				}
			}
		}
		else if ( userObj instanceof CollapsedNodeArea )
		{
			// A CollapsedNodeArea is edited in place, while creation sends a copy made with a new
			// JGoCopyMap to the view, so the tree keeps its own area.
			CollapsedNodeArea cna = (CollapsedNodeArea)userObj;
			try
			{
				if ( type == DO_COMMENT )
				{
					// Line breaks are removed from the name passed to the comment editor.
					Element comments = CommentUtilities.editComments( cna.getComments(), cna.toString().replaceAll( "\n", "" ) );
					cna.setComments( comments );
				}
				else if ( type == DO_DEFAULT_PROPS )
				{
					new CollapsedNodeDialog( cna ).show();
				}
				else if ( type == DO_HELP )
				{
					cna.showHelp();
				}
				else if ( type == DO_CREATE )
				{
					WorksheetView view = MinerApp.getCurrentView();
					if ( view != null )
					{
						BaseNodeArea area = (BaseNodeArea)( (BaseNodeArea)userObj ).copyObject( new JGoCopyMap() );
						if ( area != null )
							view.copyFromExplorerPane(area);
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
		else if ( userObj instanceof ActivityNodeArea )
		{
			// For an ActivityNodeArea, comments and properties change the area's own model, and
			// default properties open the model state's dialog.
			model = ( (ActivityNodeArea)userObj ).getNodeModel();
			try
			{
				if ( type == DO_COMMENT )
				{
					Element comments = CommentUtilities.editComments( model.getComments(), model.toString() );
					model.setComments( comments );
				}
				else if ( type == DO_DEFAULT_PROPS )
				{
					model.getState().showDialog( model );
				}
				else if ( type == DO_HELP )
				{
					model.showHelp();
				}
				else if ( type == DO_CREATE )
				{
					WorksheetView view = MinerApp.getCurrentView();
					if ( view != null )
					{
						BaseNodeArea area = (BaseNodeArea)( (BaseNodeArea)userObj ).copyObject( new JGoCopyMap() );
						if ( area != null )
							view.copyFromExplorerPane(area);
					}
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	private boolean doMouseAction( MouseEvent e )
	{
		boolean consumed = false;
		// Any button other than the first opens a popup: the row under the pointer is selected
		// first, then a non-folder leaf gets the node popup, a folder or any node with children
		// gets the folder popup, and no selection gets the explorer pane's library menu. The
		// result is true when the event was handled.
		if ( e.getButton() != MouseEvent.BUTTON1 )
		{
			TreePath tp = getPathForLocation( e.getX(), e.getY() );
			if ( tp != null )
			{
				setSelectionPath( tp );
			}			

			DefaultMutableTreeNode node = (DefaultMutableTreeNode)getLastSelectedPathComponent();
			if ( node != null )
			{
				Object usrObj = node.getUserObject();
				if ( node.isLeaf() && !( usrObj instanceof LibraryFolder ) )
				{
					// Actions refresh their enabled state before the node popup opens.
					AppAction.updateAllActions();

					if ( m_nodePopup != null )
					{
						m_nodePopup.show( this, e.getX(), e.getY() );
					}
				}
				else
				{
					if ( m_folderPopup != null )
					{
						m_folderPopup.show( this, e.getX(), e.getY() );
					}
				}
			}
			else
			{
				// no node selected: show the explorer pane's library menu
				ExplorerPane ep = MinerApp.getMainFrame().getExplorerPane();
				ep.m_libraryMenu.show( this, e.getX(), e.getY() );
			}

			consumed = true;
		}
		else if ( e.getClickCount() == 2 )
		{
			onDoubleClick();
			consumed = true;
		}

		return consumed;
	}

	public class DefaultValuesMouseListener extends MouseAdapter
	{
		/**
		 * Becomes true once doMouseAction has handled the current press, and mousePressed resets
		 * it, so of release and click only the first to handle the event acts. Example: a
		 * right-click is handled on release and the click after it is skipped; a second left click
		 * is handled on release with count 2.
		 */
		private boolean consumed = true;

		public void mousePressed( MouseEvent e )
		{
			Point mouseClickLoc = e.getPoint();
			int row = getRowForLocation( mouseClickLoc.x, mouseClickLoc.y );
			// A press outside every row calls setSelectionRow with -1, a row that has no path.
			if ( row == -1 )
			{
				setSelectionRow( -1 );
			}
			consumed = false;
		}

		public void mouseReleased( MouseEvent e )
		{
			if ( !consumed )
			{
				consumed = doMouseAction( e );
			}
		}

		public void mouseClicked( MouseEvent e )
		{
			if ( !consumed )
			{
				consumed = doMouseAction( e );
			}
		}
	}

	/**
	 * KeyListener for the Library Explorer Tree.
	 * This is mainly for the treeview to respond to certain
	 * key events.
	 */
	public class NavigationKeyListener extends KeyAdapter
	{
		public void keyPressed( KeyEvent e )
		{
			int navCode = e.getKeyCode();

			// Create module on enter
			if ( navCode == KeyEvent.VK_ENTER )
			{
				DragAndDropTree.this.onDoubleClick();
			}
			// move focus to the explorer pane on escape
			else if ( navCode == KeyEvent.VK_ESCAPE )
			{
				MinerApp.getMainFrame().getExplorerPane().requestFocusInWindow();
			}
			// Remove the delete function if required
			else if ( navCode == KeyEvent.VK_DELETE )
			{
				// Consuming the event keeps later listeners and Swing's key bindings, which run
				// after key listeners, from acting on Delete while m_disableDeleteKey is set.
				if ( m_disableDeleteKey )
					e.consume();
			}
			// disable cntrl-X if appropriate
			else if ( (navCode == KeyEvent.VK_X) && ((e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK) && (!isDropable()) )
			{
				// Ctrl-X is consumed only on a non-dropable tree, so cut through key bindings
				// cannot run there.
				e.consume();
			}
		}
	}

	public static class LibraryFolder implements DragOverData, Serializable
	{
		/**
		 * Drag-over effect kept for the DragOverData interface; this class only stores the value.
		 */
		private int m_currentEffect;
		/**
		 * Text shown for the folder; renameNode writes this field directly.
		 */
		private String m_label;

		public LibraryFolder( String label )
		{
			m_label = label;
		}

		public String toString()
		{
			return m_label;
		}

		public void setCurrentEffect( int effect )
		{
			m_currentEffect = effect;
		}

		public int getCurrentEffect()
		{
			return m_currentEffect;
		}
	}

	/**
	 * For use when tree dragging and dropping.
	 */
	public static class InvisibleNode extends DefaultMutableTreeNode implements 	Transferable,
																																				Serializable
	{
		/**
		 * Created once when the class loads; DataFlavor(Class, name) gives a serialized-object
		 * flavor for InvisibleNode, which the transfer methods compare with equals.
		 */
		public static DataFlavor nodeFlavor = setDataFlavor();
		/**
		 * Controls display only; InvisibleTreeModel reads it while its filter is active.
		 */
		protected boolean isVisible;

		public InvisibleNode()
		{
			// No user object, children allowed, visible.
			this(null);
		}

		public InvisibleNode(Object userObject)
		{
			this(userObject, true, true);
		}

		public InvisibleNode(Object userObject, boolean allowsChildren , boolean isVisible) 
		{
			super(userObject, allowsChildren);
			this.isVisible = isVisible;
		}

		// Deep copy of this node and its children; library node XML is cloned.
		public InvisibleNode copy() 
		{
			// clone gives a node with the same user object but no parent or children, so the
			// children are rebuilt from recursive copies and every child must be an InvisibleNode.
			// A LibraryTreeNode gets a deep clone of its XML, so XML edits on one copy do not
			// reach the other; any other user object stays shared.
			InvisibleNode copy = (InvisibleNode)clone();

			if ( children != null ) 
			{
				copy.children = new Vector();
				for ( int i = 0; i < children.size(); i++ ) 
				{
					InvisibleNode cp = ( (InvisibleNode)children.get( i ) ).copy();
					copy.children.add( cp );
				}
			}

			copy.isVisible = isVisible;

			if ( userObject instanceof LibraryTreeNode )
			{
				try
				{
					Element elt = (Element)( (LibraryTreeNode)userObject ).getXml().cloneNode( true );
					copy.userObject = new LibraryTreeNode( elt );
				}
				catch( Exception e )
				{
					// If cloning fails, the copy keeps the original user object it got from clone.
					e.printStackTrace();
				}
			}
			else
			{
				copy.userObject = userObject;
			}

			return copy;
		}

		/**
		 * Gets the ith child of this node, given a boolean that specifies whether
		 * invisible nodes should be considered.
		 */
		public TreeNode getChildAt( int index, boolean filterIsActive )
		{
			// Without filtering the plain index is used.
			if ( !filterIsActive )
				return super.getChildAt(index);

			if ( children == null )
				throw new ArrayIndexOutOfBoundsException("node has no children");
			
			// Walks all children while counting only visible ones. Example: with [A visible, B
			// hidden, C visible], index 1 skips B and returns C at real index 2; an index at or
			// past the visible count throws.
			int realIndex = -1, visibleIndex = -1;
			Enumeration enumeration = children.elements();
			while ( enumeration.hasMoreElements() ) 
			{
				InvisibleNode node = (InvisibleNode)enumeration.nextElement();
				if (node.isVisible())
					visibleIndex++;
				realIndex++;
				if ( visibleIndex == index )
					return (TreeNode)children.elementAt( realIndex );
			}
			
			throw new ArrayIndexOutOfBoundsException("index unmatched");
		}

		/**
		 * Gets the number of children of this node, given a boolean that specifies
		 * whether invisible nodes should be considered.
		 */
		public int getChildCount( boolean filterIsActive )
		{
			if (!filterIsActive)
				return super.getChildCount();
			
			if ( children == null )
				return 0;
			
			// Counts visible children only, giving 2 for [A visible, B hidden, C visible].
			int count = 0;
			Enumeration enumeration = children.elements();
			while ( enumeration.hasMoreElements() ) 
			{
				InvisibleNode node = (InvisibleNode)enumeration.nextElement();
				if ( node.isVisible() )
					count++;
			}

			return count;
		}

		public void setVisible( boolean visible )
		{
			isVisible = visible;
		}

		public boolean isVisible()
		{
			return isVisible;
		}

		public static DataFlavor setDataFlavor() 
		{
			DataFlavor df = new DataFlavor( InvisibleNode.class,
																			 "Explorer Folder" );
			return df;
		}

		/**
		 * The only supported flavor is the node flavor.
		 */
		public DataFlavor[] getTransferDataFlavors() 
		{
			// A new array on each call, holding only the node flavor.
			DataFlavor[] fl = { nodeFlavor };
			return fl;
		}

		/**
		 * True only for the node flavor.
		 */
		public boolean isDataFlavorSupported( DataFlavor flavor ) 
		{
			return flavor.equals( nodeFlavor );
		}

		/**
		 * Returns this node for the node flavor.
		 */
		public Object getTransferData( DataFlavor flavor )
			throws UnsupportedFlavorException, IOException 
		{
			if ( flavor.equals( nodeFlavor ) ) 
			{
				// The node itself is returned, not a copy.
				return this;
			}

			throw new UnsupportedFlavorException( flavor );
		}
	}

	/**
	 * The tree may or may not contain invisible nodes, and this object handles the
	 * display of those by doing index translation.
	 */
	public static class InvisibleTreeModel extends DefaultTreeModel 
	{
		/**
		 * Off when built by the one- and two-argument constructors; convertXmlToPages turns it on.
		 */
		protected boolean filterIsActive;

		public InvisibleTreeModel(TreeNode root) 
		{
			this(root, false);
		}

		public InvisibleTreeModel(TreeNode root, boolean asksAllowsChildren) 
		{
			// Calls the three-argument constructor with asksAllowsChildren false and the filter
			// off.
			this(root, false, false);
		}

		public InvisibleTreeModel(TreeNode root, boolean asksAllowsChildren, boolean filterIsActive) 
		{
			super(root, asksAllowsChildren);
			this.filterIsActive = filterIsActive;
		}

		/**
		 * Sets whether invisible nodes are filtered out.
		 */
		public void activateFilter(boolean newValue) 
		{
			// No model event is fired here.
			filterIsActive = newValue;
		}

		/**
		 * Returns whether the filter is active.
		 */
		public boolean isActivatedFilter() 
		{
			return filterIsActive;
		}

		/**
		 * Returns the child at the given index, counting only visible children when the filter is active.
		 */
		public Object getChild(Object parent, int index)
		{
			// Index translation applies only to InvisibleNode parents while filtering; any other
			// parent uses its own indexing.
			if(!filterIsActive || !(parent instanceof InvisibleNode))
				return ((TreeNode)parent).getChildAt(index);
			else
				return ((InvisibleNode)parent).getChildAt(index, filterIsActive);
		}

		public int getChildCount(Object parent)
		{
			// Must agree with getChild, so that JTree sees the same visible children for counting
			// and for fetching.
			if(!filterIsActive || !(parent instanceof InvisibleNode))
				return ((TreeNode)parent).getChildCount();
			else
				return ((InvisibleNode)parent).getChildCount(filterIsActive);
		}
	}
}
