package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XMLTree (the form of every model, metadata and settings file) saved to a file and read back.
 * Saving goes through the JDK's internal serializer, which needs
 * --add-exports java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED.
 */
public class XMLTreeTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void treeSavedToFileReadsBackEqual() throws Exception {
        XMLTree tree = new XMLTree();
        Document doc = tree.getDocument();
        Element model = doc.createElement("Model");
        model.setAttribute("name", "income <\"net\"> & tax");
        Element column = doc.createElement("Column");
        column.appendChild(doc.createTextNode("age"));
        model.appendChild(column);
        model.appendChild(doc.createElement("Empty"));
        tree.getXML().appendChild(model);

        File file = new File(m_folder.getRoot(), "tree.xml");
        tree.saveToFile(file.getPath());
        XMLTree back = XMLTree.readFromFile(file.getPath());

        assertTrue(back.equals(tree));
        assertEquals(XMLTree.CURRENT_VERSION_ATTRIBUTE_TAG, back.getVersion());
    }

    @Test(expected = IOException.class)
    public void treeSavedToAFullDiskReportsIt() throws Exception {
        // /dev/full opens for writing and fails every write with "No space left on device"
        new XMLTree().saveToFile("/dev/full");
    }

    @Test
    public void subPropertiesKeepEveryValue() throws Exception {
        XMLTreeProps props = new XMLTreeProps();
        Vector values = new Vector(Arrays.asList("age", "income", "age"));
        props.setSubProperties("columns", "order", values);
        assertEquals(values, props.getSubPropertyValues(new String[] {"columns", "order"}));
    }
}
