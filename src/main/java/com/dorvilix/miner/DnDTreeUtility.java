/*
 * Adapts a generic tree instrumenter to a DragAndDropTree whose nodes are InvisibleNodes wrapping
 * library objects. createUtility instruments the tree and registers the instance as its own
 * NodeFactory, so cloned, created, copied and dropped nodes all come out as InvisibleNodes,
 * flagged as folders when they wrap a LibraryFolder. Structural changes go through doAddNode,
 * doMoveNode, doDeleteNode and doRenameNode, which fire a vetoable event before doing anything
 * else and return an UndoableEdit for the caller to post. The private drop listener turns a
 * dropped InvisibleNode or worksheet node area into an insertion, and the renderer paints the drop
 * position stored in each node's DragOverData.
 */
package com.dorvilix.miner;

import com.dorvilix.miner.dndtree.Copyable;
import com.dorvilix.miner.dndtree.DndId;
import com.dorvilix.miner.dndtree.DragOverData;
import com.dorvilix.miner.dndtree.Instrumenter;
import com.dorvilix.miner.dndtree.NodeFactory;
import com.dorvilix.miner.dndtree.SubTreeNode;
import com.dorvilix.miner.dndtree.TreeDragGestureListener;
import com.dorvilix.miner.dndtree.TreeDropTargetListener;
import com.dorvilix.miner.dndtree.UndoableInfoEdit;
import com.dorvilix.miner.dndtree.VetoException;
import com.dorvilix.miner.dndtree.VetoableTreeStructureChangeEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/** this class is a DnDTreeUtility that is instrumented to drag and drop drag and drop transfer data as well as worksheet dnd data. */

public class DnDTreeUtility extends Instrumenter implements NodeFactory{
	
    /**
     * Private, so createUtility is the only way to get an instance, and every instance is
     * instrumented and wired as its own factory.
     */
    private DnDTreeUtility() { 
    }

    /**
     * Creates a DnDTreeUtility instance using the given JTree. Instrumentation
     * occurs here, and no other setup is required elsewhere.
     */
    public static DnDTreeUtility createUtility(DragAndDropTree dndtree) {
        DnDTreeUtility retval = new DnDTreeUtility();
        retval.instrument(dndtree, true);
        // The utility acts as its own NodeFactory, so the cloneNode and createNode overloads below
        // decide which node type the instrumenter builds.
        retval.setNodeFactory(retval);
        return retval;
    }

    /**
     * Creates and returns an InvisibleNode wrapping the given object. The node
     * is marked as a folder if the object is a LibraryFolder.
     */
    private DragAndDropTree.InvisibleNode createNode(TreeNode node, Object obj,
            boolean deep, boolean copy) {
        // Only obj shapes the result: the folder flag is true exactly when obj is a LibraryFolder,
        // and the third constructor argument is always true here.
        DragAndDropTree.InvisibleNode iNode = new DragAndDropTree.InvisibleNode(obj, (obj instanceof DragAndDropTree.LibraryFolder), 
                                                     true);

        return iNode;
    }

    /**
     * Implementation of the NodeFactory interface.
     */
   	public TreeNode cloneNode(TreeNode node) {
        // The cast requires a DefaultMutableTreeNode; the clone wraps the same user object and
        // gets no children.
        DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) node;
        
        return createNode(node, dmtn.getUserObject(), false, true);
    }

    /**
     * Implementation of the NodeFactory interface.
     */
    public TreeNode createNode(TreeNode parent) {
        // The parent node itself becomes the user object of the new node.
        return createNode(parent, parent, true, true);
    }

    /**
     * Implementation of the NodeFactory interface.
     */
    public TreeNode createNode(Object obj) {
        return createNode(null, obj, false, false);
    }
	
    /**
     * Implementation of the NodeFactory interface.
     */
    public TreeNode createNode(String title, String contents) {
        // The title is not used; the contents string becomes the user object, and since a String
        // is never a LibraryFolder the node is a non-folder.
        return createNode(null, contents, false, false);
    }
    
    /**
     * Transferable createTransferable(Object node, DndId dndId) - creates the Transferable associated with the
     * given node.
     * @param node the root of the tree/subtree to encode
     * @param dndId the ID object describing this drag-and-drop source
     */
    public Transferable createTransferable(Object node, DndId dndId)
       throws RuntimeException {
       // Only an InvisibleNode can be encoded; any other node yields null instead of a
       // Transferable.
       if(node instanceof DragAndDropTree.InvisibleNode)
          return DragAndDropTree.convertNodeToTransferable((DragAndDropTree.InvisibleNode)node);

       return null;
    }
	
    /**
     * Transferable createTransferable(Object nodes[], DndId dndId) - creates the Transferable associated with the
     * first node of the given forest.
     * @param nodes the roots of each tree/subtree to encode
     * @param dndId the ID object describing this drag-and-drop source
     */
    public Transferable createTransferable(Object[] nodes, DndId dndId)
       throws RuntimeException {
       // Only the first root is encoded, so dragging [a, b] transfers just a; an empty array or a
       // first element that is not an InvisibleNode gives null.
       if(nodes.length > 0 && nodes[0] instanceof DragAndDropTree.InvisibleNode)
         return DragAndDropTree.convertNodeToTransferable((DragAndDropTree.InvisibleNode)nodes[0]);

       return null;
    }

	/**
	 * Whether an edit is committed or cancelled, focus goes back to the tree; the cast requires
	 * the tree's editor to be a DnDTreeCellEditor.
	 */
	protected void configureCellEditor() {
		((DragAndDropTree.DnDTreeCellEditor) m_tree.getCellEditor()).addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e) {
				DnDTreeUtility.this.getFocusForTree();
			}
			public void editingCanceled(ChangeEvent e) {
				DnDTreeUtility.this.getFocusForTree();
			}
		});
	}
    
    /**
     * False does nothing; each call with true creates a new gesture recognizer and drop target and
     * sets the DnD-aware renderer.
     */
    public void setUseDefaultDnd(boolean b) {
		if (b) {
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(m_tree,DnDConstants.ACTION_COPY_OR_MOVE,new TreeDragGestureListener(m_tree, this));
			new DropTarget(m_tree,new DnDTreeDropTargetListener(m_tree, this));
			m_tree.setCellRenderer(new DnDTreeCellRenderer());
		}
	}
	
    public void fireNodeRename(VetoableTreeStructureChangeEvent e) 
        throws VetoException {
        super.fireNodeRename(e);  
    }

	public void renameNode(DefaultTreeModel model, DefaultMutableTreeNode node, String newValue, String oldValue) throws VetoException {
		// doRenameNode fires the vetoable event first, so a veto throws before any edit reaches
		// the undo support.
		m_undoSupport.postEdit(doRenameNode(model, node, newValue, oldValue));
	}

	/**
     * Prevent the tree from automatically setting the cell editor.
     */
    protected void setUseDefaultCellEditor(boolean b) {
    	/* do nothing */
    }

    public void copyNode() {
        TreePath[] paths = getSortedSelection(true);
        // A null or empty selection leaves the previously copied nodes in place.
        if (paths != null && paths.length != 0) {
            paths = reduceSelection(paths);
            Vector copiedNodes = new Vector(paths.length);
            
            for (int i = 0; i < paths.length; i++) {
                DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode)paths[i].getLastPathComponent();
                // Each selected node is wrapped with deep set to true; DnDSubTreeNode.createNode
                // later rebuilds it and its recorded children as InvisibleNodes.
                copiedNodes.addElement(new DnDSubTreeNode(node, true)); 
            }
            
            // The Vector is copied into the typed array field, replacing the earlier copied set,
            // before updateActionObjects runs.
            m_arrCopiedNodes = new DnDSubTreeNode[copiedNodes.size()];
            copiedNodes.copyInto(m_arrCopiedNodes);
            updateActionObjects();
        }
    }
    
    /**
     * orig's old parent and index are read for the event and the edit before removeNodeFromParent,
     * after which they could no longer be read. A VetoException from fireNodeMove aborts before
     * the model changes. idst applies after removal: with children [a,b,c,d], moving b to 3 gives
     * [a,c,d] then [a,c,d,b].
     */
    protected UndoableEdit doMoveNode(DefaultMutableTreeNode orig, DefaultMutableTreeNode dst, int idst) throws VetoException {
        fireNodeMove(new VetoableTreeStructureChangeEvent(this, orig, 
                        orig.getParent(), orig.getParent().getIndex(orig), 
                        dst, idst));

        UndoableEdit unedit = new DnDUndoableInfoEdit((DefaultTreeModel) m_tree.getModel(), 
                                                             (short) 3, 
                                                             (DefaultMutableTreeNode) orig.getParent(),
                                                             orig.getParent().getIndex(orig), 
                                                             dst, idst, orig, false);

        ((DefaultTreeModel) m_tree.getModel()).removeNodeFromParent(orig);
        ((DefaultTreeModel) m_tree.getModel()).insertNodeInto(orig, dst, idst);
        
        return unedit;
    }

    protected UndoableEdit doAddNode(DefaultMutableTreeNode parent, 
                                            DefaultMutableTreeNode node, int index) 
    																		throws VetoException 
    {
        // The event fires before insertion so a veto leaves the tree unchanged; source parent null
        // and index 0 because the node had no earlier position.
        fireNodeCreation(new VetoableTreeStructureChangeEvent(
            this, node, null, 0, parent, index));
        UndoableEdit unedit = new DnDUndoableInfoEdit((DefaultTreeModel)m_tree.getModel(),
                          (short) 1,
                          null, 0, parent, index, node, true);
        ((DefaultTreeModel)m_tree.getModel()).insertNodeInto(node, parent, index);
        return unedit;
    }
    
    protected UndoableEdit doDeleteNode(DefaultMutableTreeNode node) 
                                    throws VetoException {
        // The node must have a parent; getParent().getIndex would throw otherwise. The edit
        // records the position before removal.
        fireNodeDeletion(new VetoableTreeStructureChangeEvent(
            this, node, node.getParent(), node.getParent().getIndex(node), 
            null, 0));
            
        UndoableEdit unedit = new DnDUndoableInfoEdit((DefaultTreeModel)m_tree.getModel(),
                           (short) 2,
                           (DefaultMutableTreeNode)node.getParent(),
                           node.getParent().getIndex(node), null, 0, node, true);

					((DefaultTreeModel)m_tree.getModel()).removeNodeFromParent(node);
        
        return unedit;
    }

    /**
     * The label is not set by this method; it fires the vetoable event and returns an edit whose
     * undo and redo apply the old and new labels.
     */
    protected UndoableEdit doRenameNode(DefaultTreeModel model, DefaultMutableTreeNode node, String newValue, String oldValue) throws VetoException {
    	
    	fireNodeRename(new VetoableTreeStructureChangeEvent(this, node, oldValue, newValue));
    	
        UndoableEdit unedit = new DnDUndoableRenameEdit(model, node, oldValue, newValue);

        return unedit;
    }
    
	/**
	 * Accepts drops carrying an InvisibleNode or worksheet node-area data and inserts them through
	 * the instrumenter's addNodes.
	 */
	private class DnDTreeDropTargetListener extends TreeDropTargetListener {
		private DataFlavor iDF = DragAndDropTree.InvisibleNode.nodeFlavor;
		private DataFlavor aDF = ActivityNodeArea.nodeFlavor;
		
		public DnDTreeDropTargetListener(JTree tree, Instrumenter inst) {
			super(tree, inst);
			// Each tick expands m_pathToExpand if it is set and still collapsed, so hovering over
			// a closed folder during a drag opens it.
			m_timerExpand = new Timer(500, new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					if ((m_pathToExpand != null) && !m_tree.isExpanded(m_pathToExpand))
						m_tree.expandPath(m_pathToExpand);
				}
			});
		}

		protected boolean checkFlavourSupported(DataFlavor[] flavours) {
			for (int i = 0; i < flavours.length; i++) {
				if (WorksheetView.isIMinerDnDFlavor(flavours))
					return true;
			}
			return super.checkFlavourSupported(flavours);
		}
		
		public synchronized void drop(DropTargetDropEvent dropDropEvent) {
    	boolean accepted = false;
    	try {
    	    DragAndDropTree tree = (DragAndDropTree) m_tree;
    	    // A tree marked non-droppable rejects the drop before acceptDrop, so nothing is read
    	    // from the transfer.
    	    if( !tree.isDropable() ) {
            	dropDropEvent.rejectDrop();
            	return;
    	    }
    
    	    Transferable transfer = dropDropEvent.getTransferable();
    	    int dropAction = dropDropEvent.getDropAction();
    	    Point loc = dropDropEvent.getLocation();
    	    dropDropEvent.acceptDrop(dropAction);
    	    // Tracks whether acceptDrop was called, so the catch block reports failure with
    	    // dropComplete(false) after acceptance and rejectDrop before it.
    	    accepted = true;
   	    
    	    // transfer a node?
    	    DragAndDropTree.InvisibleNode iNode = null;
    	    // The InvisibleNode flavor is tested first, so a transfer offering both kinds is
    	    // treated as a tree node.
    	    if(transfer.isDataFlavorSupported(iDF)) {
    	        iNode = (DragAndDropTree.InvisibleNode)transfer.getTransferData(iDF);
    	    }
    	    // transfer a worksheet node area?
    	    else if(transfer.isDataFlavorSupported(WorksheetDocument.getStandardDataFlavor())
    	         || transfer.isDataFlavorSupported(WorksheetDocument.getLocalJVMDataFlavor())) {
    	        // A worksheet transfer that cannot be converted ends the drop as failed; a
    	        // converted area is wrapped as a non-folder node.
    	        BaseNodeArea area = BaseNodeArea.convertTransferToArea(transfer);
    	        if(area == null) {
    	            dropDropEvent.dropComplete(false);
    	            return;
    	        }
    
    	        iNode = new DragAndDropTree.InvisibleNode(area, false, true);
    	    }
    	    
    	    DefaultMutableTreeNode parentNode = null;
    	    DefaultMutableTreeNode targetNode = null;
    	    int pInd;
    	    
    	    // The closest path means a drop below the last row still targets the nearest row; it
    	    // is null only when no row exists, and the root is then used.
    	    TreePath targetpath = m_tree.getClosestPathForLocation(loc.x, loc.y);
    	    if (targetpath != null) {  // Dropped on top of Folder or item
    	       targetNode = (DefaultMutableTreeNode)targetpath.getLastPathComponent();
    	       parentNode = targetNode;
    	       // The starting index is the target's position among its siblings, or 0 when the
    	       // target has no parent.
    	       pInd = targetNode.getParent()!=null?targetNode.getParent().getIndex(targetNode):0; // Set index
    	                        // to index of the target path
    	       boolean isNotFolder = !(parentNode.getUserObject() instanceof DragAndDropTree.LibraryFolder);
    	       // drop effects: 1 = into, 2 = above, 3 = below the target
    	       if ((m_nLastDropEffect==DragOverData.DRAG_CENTER) && !isNotFolder) {
    	     // If the drop goes into a folder then drop will be done in this folder;
    	     // otherwise, the parent of the target will be used as parent folder.
    	      pInd = 0;
    	       } else {
    	     // Example: target at index 2. Centre on a folder puts the node first inside it; top
    	     // on a folder keeps index 2, above it; bottom, or any drop on a non-folder, gives 3,
    	     // below it. A non-centre drop on the root gives a null parent and a failed drop.
    	     parentNode = (DefaultMutableTreeNode)parentNode.getParent();
    	     if (m_nLastDropEffect == DragOverData.DRAG_BOTTOM || isNotFolder) pInd++;
    	       }
    	    } else {      // Dropped on the area
    	       parentNode = (DefaultMutableTreeNode) m_tree.getModel().getRoot();
    	       pInd = 0;           // Put the dropped item on the top
    	    }
    	    
    	    // iNode stays null when the transfer has neither supported flavor, which also ends as
    	    // a failed drop.
    	    if ((parentNode!=null) && (iNode!=null)) {
    	    
    	        DragAndDropTree.InvisibleNode[] iNodes=new DragAndDropTree.InvisibleNode[]{iNode};       	      	    
           		m_instrument.addNodes(parentNode,iNodes,pInd);
        
    	       // The path is taken after insertion, so its parent is the folder that received the
    	       // node, which is expanded to show it.
    	       TreePath tp = new TreePath(iNode.getPath()).getParentPath();
    	       if (!tree.isExpanded(tp))
    	     	  tree.expandPath(tp);
    	       // The drop is reported complete only after the node has been inserted. Any exception
    	       // falls through to the failure report.
    	       dropDropEvent.dropComplete(true);
    	    } else
    	       dropDropEvent.dropComplete(false);
    	    
    	    // Resets the target's drag-over effect so the renderer stops drawing the drop marker.
    	    if (targetNode != null) {
    	       Object obj = targetNode.getUserObject();
    	       if (obj instanceof DragOverData)
    	     ((DragOverData)obj).setCurrentEffect(DragOverData.DRAG_NONE);
    	    }
    	    
    	    m_pathToExpand = null;
    	} catch (Exception e) {
    	    if (accepted)
    	        dropDropEvent.dropComplete(false);
    	    else
    	        dropDropEvent.rejectDrop();
    	    e.printStackTrace();
    	}
     }			
	}
	
	private class DnDTreeCellRenderer extends IconableTreeCellRenderer {
      private int m_nDndEffect;

      public Component getTreeCellRendererComponent(JTree tree, Object value,
                                         boolean sel, boolean expanded,
                                         boolean leaf, int row, boolean hasFocus) {
         // The effect drives both the background chosen here and the marker drawn in paint; nodes
         // without DragOverData show none.
         if (value instanceof DefaultMutableTreeNode &&
        ((DefaultMutableTreeNode)value).getUserObject()  instanceof DragOverData)
           m_nDndEffect = ((DragOverData)(((DefaultMutableTreeNode)value).getUserObject())).getCurrentEffect();
         else
           m_nDndEffect = DragOverData.DRAG_NONE;

         Component comp = super.getTreeCellRendererComponent(tree, value, sel, expanded,
                        leaf, row, hasFocus);
         if (m_nDndEffect == DragOverData.DRAG_CENTER)
           comp.setBackground(Color.GRAY);

      // The reset happens after the background is set, so on a non-droppable tree only paint's
      // marker lines are suppressed.
      if (!((com.dorvilix.miner.DragAndDropTree) tree).isDropable())
        m_nDndEffect = DragOverData.DRAG_NONE;


          return comp;
      }
      
      public void paint(Graphics g) {
      super.paint(g);

      // Markers are 2-pixel bars sized from the clip bounds: a left bar for into, a top line for
      // above, a bottom line for below.
      Rectangle bounds = g.getClipBounds();
      switch (m_nDndEffect) {
        case DragOverData.DRAG_CENTER:
        g.fillRect(0, 0, 2, bounds.height);
        break;
        case DragOverData.DRAG_TOP:
        g.fillRect(0, 0, bounds.width, 2);
        break;
        case DragOverData.DRAG_BOTTOM:
        g.fillRect(0, bounds.y + bounds.height - 2, bounds.width, 2);
        break;
        default: break;
      }
      }
   }

	private class DnDUndoableInfoEdit extends UndoableInfoEdit {
        public DnDUndoableInfoEdit(DefaultTreeModel model, short type, 
                          DefaultMutableTreeNode src, int isrc, DefaultMutableTreeNode dst,
                          int idst, DefaultMutableTreeNode node, boolean deep) {
            super(model, type, src, isrc, dst, idst, node, deep);
        }

        /**
         * Stores a DnDSubTreeNode so the undo snapshot rebuilds InvisibleNodes rather than plain
         * tree nodes.
         */
        protected void makeTree(DefaultMutableTreeNode node, boolean deep) {
            m_tree = new DnDSubTreeNode(node, deep);
        }
    }

    private static class DnDSubTreeNode extends SubTreeNode {
        public DnDSubTreeNode(DefaultMutableTreeNode node, boolean deep) {
            super(node, deep);
        }

        public DefaultMutableTreeNode createNode() {
         Object new_contents;
         // Copyable contents are duplicated; other contents are shared between the original and
         // the rebuilt node.
         if( getContents() instanceof Copyable ) {
            new_contents = ((Copyable) getContents()).copy();
         }
         else
            new_contents = getContents();
    
            DefaultMutableTreeNode retval = new DragAndDropTree.InvisibleNode(new_contents,
                                    new_contents instanceof DragAndDropTree.LibraryFolder, true);                                   
            // Children are rebuilt recursively and inserted in stored order, so the subtree shape
            // is preserved.
            if (m_arrChildren != null)      {
                for (int i = 0; i < m_arrChildren.length; i++)
                    retval.insert(m_arrChildren[i].createNode(), i);
            }
    
            return retval;
        }
    }

    public class DnDUndoableRenameEdit extends AbstractUndoableEdit {
	    protected String m_oldValue;
	    protected String m_newValue;
	    protected DefaultMutableTreeNode m_node;
	    protected DefaultTreeModel m_model;
	
	    public DnDUndoableRenameEdit(DefaultTreeModel model, DefaultMutableTreeNode node, String oldValue, String newValue) {		
		    m_model = model;
	    	m_node = node;

			m_oldValue = oldValue;	    	
        	m_newValue = newValue;
	    }
	
	    public void die() {
	        super.die();
	    }
	
	    public String getPresentationName() {
	        // The new label is appended directly to the fixed text.
	        return "Rename Node" + m_newValue;
	    }

		/**
		 * Requires the node's user object to be a LibraryTreeNode; nodeChanged makes the model
		 * notify listeners about the new label.
		 */
		protected void rename(DefaultMutableTreeNode node, String oldValue) {
			((LibraryTreeNode)node.getUserObject()).setLabel( oldValue);
			m_model.nodeChanged(node);
		}

	    /**
	     * super.undo runs first and throws CannotUndoException if undo is not allowed, before any
	     * label changes.
	     */
	    public void undo() throws CannotUndoException {
	        super.undo();
	
	        rename(m_node, m_oldValue);
	    }
	
	    public void redo() throws CannotUndoException {
	        super.redo();
	
	        rename(m_node, m_newValue);
	    }
	}
    
}
