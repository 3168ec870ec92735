package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The explorer's library trees: node types dragged into a folder of the user library, and undo.
 * A real mouse drag needs a native drag session, so the tests make the calls the tree's drag
 * listener (drag start and end) and drop listener (addNodes with the node the transfer delivers)
 * make, and undo through the tree's undo action.
 */
public class DnDTreeUtilityTest {

    @BeforeClass
    public static void setUpApplication() throws Exception {
        // MinerApp.init loads these two at startup; the trees' menus need their texts and icons.
        StartResources.load();
    }

    /**
     * A node type as a library holds it: an activity node element whose display info label becomes
     * the text the tree shows.
     */
    private static DragAndDropTree.InvisibleNode nodeType(String label) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element node = doc.createElement(XTNetwork.ACTIVITY_NODE_NODE_TAG);
        Element display = doc.createElement(XTNetwork.DISPLAY_INFO_NODE_TAG);
        display.setAttribute(XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG, label);
        node.appendChild(display);
        doc.appendChild(node);
        return new DragAndDropTree.InvisibleNode(new LibraryTreeNode(node), false, true);
    }

    private static DragAndDropTree.InvisibleNode folder(String label) {
        return new DragAndDropTree.InvisibleNode(new DragAndDropTree.LibraryFolder(label), true, true);
    }

    /** What the drop receives: the dragged node as the transfer hands it over, serialized. */
    private static DragAndDropTree.InvisibleNode delivered(DefaultMutableTreeNode node) throws Exception {
        Transferable t = DragAndDropTree.convertNodeToTransferable(node);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Writing and reading back the transfer data gives the drop a new object, so the tests can
        // tell a moved node from a copy.
        out.writeObject(t.getTransferData(DragAndDropTree.InvisibleNode.nodeFlavor));
        out.close();
        return (DragAndDropTree.InvisibleNode) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** Drag node of from and drop it into parent of to at index, with the move action. */
    private static void drag(DragAndDropTree from, DefaultMutableTreeNode node,
                             DragAndDropTree to, DefaultMutableTreeNode parent, int index) throws Exception {
        // The copy is taken before dragStarted, and the calls run in the listeners' order: drag
        // start, drop, drag end.
        DragAndDropTree.InvisibleNode copy = delivered(node);
        from.m_DnDsupport.dragStarted(new DefaultMutableTreeNode[] { node }, DnDConstants.ACTION_MOVE);
        to.m_DnDsupport.addNodes(parent, new DefaultMutableTreeNode[] { copy }, index);
        from.m_DnDsupport.dragEnded();
    }

    private static DefaultMutableTreeNode root(DragAndDropTree tree) {
        return (DefaultMutableTreeNode) tree.getModel().getRoot();
    }

    @Test
    public void nodeTypeFromLibraryLandsInUserFolderAndUndoTakesItOut() throws Exception {
        DragAndDropTree library = new DragAndDropTree();
        DragAndDropTree.InvisibleNode filter = nodeType("Filter Rows");
        root(library).add(filter);

        DragAndDropTree userLibrary = new DragAndDropTree();
        DragAndDropTree.InvisibleNode myNodes = folder("My Nodes");
        userLibrary.addChildNodeToNode(null, myNodes);

        // Across trees the move adds a copy to the folder and leaves the library's node where it
        // was.
        drag(library, filter, userLibrary, myNodes, 0);

        assertEquals(1, myNodes.getChildCount());
        assertEquals("Filter Rows", myNodes.getChildAt(0).toString());
        assertSame("the library keeps its node type", root(library), filter.getParent());

        // Undo belongs to the tree that took the drop.
        userLibrary.m_DnDsupport.getUndoAction().actionPerformed(null);
        assertEquals(0, myNodes.getChildCount());
        // Only the folder is left at the user library's root.
        assertEquals(1, root(userLibrary).getChildCount());
    }

    @Test
    public void nodeTypeMovedIntoUserFolderAndUndoMovesItBack() throws Exception {
        DragAndDropTree userLibrary = new DragAndDropTree();
        DragAndDropTree.InvisibleNode filter = nodeType("Filter Rows");
        DragAndDropTree.InvisibleNode myNodes = folder("My Nodes");
        userLibrary.addChildNodeToNode(null, filter);
        userLibrary.addChildNodeToNode(null, myNodes);

        drag(userLibrary, filter, userLibrary, myNodes, 0);

        // Within one tree the original node object is moved into the folder, not the delivered
        // copy.
        assertSame(myNodes, filter.getParent());
        assertEquals(1, root(userLibrary).getChildCount());

        userLibrary.m_DnDsupport.getUndoAction().actionPerformed(null);
        assertSame(root(userLibrary), filter.getParent());
        // Undo puts the node back at its old index, ahead of the folder.
        assertEquals(0, root(userLibrary).getIndex(filter));
        assertEquals(0, myNodes.getChildCount());
    }

    /** A node dropped below a later sibling lands right after it, not one place further. */
    @Test
    public void moveDownWithinParentCountsTheVacatedPlace() throws Exception {
        DragAndDropTree userLibrary = new DragAndDropTree();
        DragAndDropTree.InvisibleNode a = nodeType("A");
        DragAndDropTree.InvisibleNode b = nodeType("B");
        DragAndDropTree.InvisibleNode c = nodeType("C");
        userLibrary.addChildNodeToNode(null, a);
        userLibrary.addChildNodeToNode(null, b);
        userLibrary.addChildNodeToNode(null, c);

        // the drop listener's index for "below B": B's index + 1
        drag(userLibrary, a, userLibrary, root(userLibrary), 2);

        DefaultMutableTreeNode root = root(userLibrary);
        // Index 2 counts A's old place: once A leaves, B is at 0 and A goes in at 1, giving B A C;
        // inserting at 2 after the removal would give B C A.
        assertEquals("B A C", root.getChildAt(0) + " " + root.getChildAt(1) + " " + root.getChildAt(2));
        userLibrary.m_DnDsupport.getUndoAction().actionPerformed(null);
        // Undo restores the order from before the drag.
        assertEquals("A B C", root.getChildAt(0) + " " + root.getChildAt(1) + " " + root.getChildAt(2));
    }
}
