/*
 * Loads two shipped library files through the explorer's own loader and walks every entry,
 * checking that each node type's model and engine classes load and are of the right kinds, and
 * that both icons exist. The default explorer must list every model whose source folder also holds
 * a matching engine node source. The statistics library must carry the current version tag and the
 * script node.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The component libraries shipped in home/ load the way the explorer loads them
 * (ExplorerPane.getLibrary, DragAndDropTree.convertXmlToPages) and list every node type that has
 * both a node model and an engine node, with classes that load and icons that exist.
 */
public class ExplorerLibraryTest {

    @BeforeClass
    public static void startResources() throws Exception {
        StartResources.load();
    }

    private static final String HOME = "home/splus/library/bigdata/";

    /**
     * Walks the tree depth first and skips folders and any other entry whose user object is not a
     * LibraryTreeNode. Class.forName throws for a class that does not load, which fails the test,
     * and the returned set holds simple class names, sorted and without duplicates.
     */
    private static TreeSet<String> nodeModels(DragAndDropTree tree) throws Exception {
        TreeSet<String> models = new TreeSet<>();
        Enumeration<?> e = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (e.hasMoreElements()) {
            Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (!(o instanceof LibraryTreeNode)) continue;
            Element elt = ((LibraryTreeNode) o).getXml();
            String gui = elt.getAttribute("guiClass");
            assertTrue(gui, ActivityNodeModel.class.isAssignableFrom(Class.forName(gui)));
            String engine = elt.getAttribute("engineClass");
            assertTrue(engine, EngineNode.class.isAssignableFrom(Class.forName(engine)));
            Element info = (Element) elt.getElementsByTagName("DisplayInfo").item(0);
            assertTrue(new File(HOME + "images/nodes/" + info.getAttribute("smallIcon")).isFile());
            assertTrue(new File(HOME + "images/nodes/" + info.getAttribute("largeIcon")).isFile());
            models.add(gui.substring(gui.lastIndexOf('.') + 1));
        }
        return models;
    }

    @Test
    public void defaultExplorerListsEveryNodeType() throws Exception {
        DragAndDropTree tree = ExplorerPane.getLibrary(HOME + "xml/DefaultExplorer.iml");
        assertNotNull(tree);
        TreeSet<String> listed = nodeModels(tree);
        TreeSet<String> expected = new TreeSet<>();
        // The source folder is read relative to the working directory, so the test must run from
        // the project root; for example, JoinNodeModel.java counts only if JoinEngineNode.java
        // sits beside it.
        for (String f : new File("src/main/java/com/dorvilix/miner").list()) {
            if (f.endsWith("NodeModel.java")) {
                String base = f.substring(0, f.length() - "NodeModel.java".length());
                if (new File("src/main/java/com/dorvilix/miner/" + base + "EngineNode.java").isFile()) {
                    expected.add(base + "NodeModel");
                }
            }
        }
        // Only expected models missing from the library fail the test; entries listed without a
        // matching source pair are allowed.
        expected.removeAll(listed);
        assertEquals("not listed: " + expected, 0, expected.size());
    }

    @Test
    public void statisticsLibraryIsCurrentVersion() throws Exception {
        DragAndDropTree tree = ExplorerPane.getLibrary(HOME + "xml/SPlusLibrary.iml");
        assertEquals(XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG, tree.getVersion());
        assertTrue(nodeModels(tree).contains("SplusScriptNodeModel"));
        assertTrue(new File(HOME + "images/splash.gif").isFile());
    }
}
