package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nwoods.jgo.JGoCopyEnvironment;
import com.nwoods.jgo.JGoPort;
import com.nwoods.jgo.JGoSelection;

import java.awt.Point;
import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two activity nodes in a worksheet, linked from an output port to an input port: the link follows
 * a moved node, undo takes the link away again, copying both nodes with the link links the
 * copies, and a collapsed node holding a collapsed node is built back from its XML.
 */
public class WorksheetLinkTest {

    @BeforeClass
    public static void resources() throws Exception {
        // the state cue images come from the application's resource manager; images that are not
        // found are simply left empty
        StartResources.load();
    }

    private static ActivityNodeArea addNode(WorksheetDocument doc, String label, int x, int y)
        throws Exception {
        XTNetwork.NodeInfo info = new XTNetwork.NodeInfo();
        info.labelText = label;
        info.properties = new XTProps();
        info.numInputs = 1;
        info.numOutputs = 1;
        ActivityNodeArea area = new ActivityNodeArea();
        area.initialize(new FilterRowsNodeModel(info));
        area.setTopLeft(x, y);
        doc.startTransaction();
        doc.addObjectAtTail(area);
        doc.endTransaction("Add Node");
        return area;
    }

    @Test
    public void linkFollowsMovedNodeAndUndoRemovesIt() throws Exception {
        WorksheetDocument doc = new WorksheetDocument(true, "links");
        ActivityNodeArea from = addNode(doc, "First", 20, 20);
        ActivityNodeArea to = addNode(doc, "Second", 200, 20);
        JGoPort out = (JGoPort) from.getOutputPorts().get(0);
        JGoPort in = (JGoPort) to.getInputPorts().get(0);
        assertTrue(out.validLink(in));

        doc.startTransaction();
        BaseLink link = doc.newLink(out, in, false);
        doc.endTransaction("Add Link");
        assertSame(link, doc.findLinkByNodes(from, to));
        assertSame(to, link.getToNode());

        // the link's last stroke point stays on the input port when its node moves
        Point before = to.getTopLeft();
        doc.startTransaction();
        to.setTopLeft(to.getLeft() + 60, to.getTop() + 90);
        doc.endTransaction("Move Selection");
        Point end = link.getPoint(link.getNumPoints() - 1);
        assertTrue(end + " not on " + in.getBoundingRect(), in.getBoundingRect().contains(end));
        assertSame(link, doc.findLinkByNodes(from, to));

        doc.undo();   // the move
        assertEquals(before, to.getTopLeft());
        doc.undo();   // the link
        assertNull(doc.findObject(link));
        assertNull(doc.findLinkByNodes(from, to));
        assertEquals(0, in.getNumLinks());
        assertNotNull(doc.findObject(to));

        doc.redo();
        assertSame(link, doc.findLinkByNodes(from, to));
        assertFalse(doc.findObject(link) == null);
    }

    @Test
    public void copiedNodesKeepTheirLinkBetweenTheCopies() throws Exception {
        WorksheetDocument doc = new WorksheetDocument(true, "copies");
        ActivityNodeArea from = addNode(doc, "First", 20, 20);
        ActivityNodeArea to = addNode(doc, "Second", 200, 20);
        BaseLink link = doc.newLink((JGoPort) from.getOutputPorts().get(0),
                                    (JGoPort) to.getInputPorts().get(0), false);

        JGoSelection sel = new JGoSelection();
        sel.extendSelection(link);
        sel.extendSelection(from);
        sel.extendSelection(to);
        JGoCopyEnvironment env = doc.copyFromCollection(sel, new Point(0, 100), null);

        ActivityNodeArea fromCopy = (ActivityNodeArea) env.get(from);
        ActivityNodeArea toCopy = (ActivityNodeArea) env.get(to);
        BaseLink linkCopy = (BaseLink) env.get(link);
        assertNotNull(doc.findObject(linkCopy));
        assertSame(linkCopy, doc.findLinkByNodes(fromCopy, toCopy));
        assertEquals(from.getTop() + 100, fromCopy.getTop());
        // the originals keep only their own link
        assertSame(link, doc.findLinkByNodes(from, to));
        assertNull(doc.findLinkByNodes(from, toCopy));
    }

    @Test
    public void collapsedNodeHoldingACollapsedNodeIsBuiltFromItsXML() throws Exception {
        WorksheetDocument doc = new WorksheetDocument(true, "nested");
        WorksheetView view = new WorksheetView(doc);
        ActivityNodeArea from = addNode(doc, "First", 20, 20);
        ActivityNodeArea to = addNode(doc, "Second", 200, 20);
        doc.newLink((JGoPort) from.getOutputPorts().get(0), (JGoPort) to.getInputPorts().get(0), false);
        view.getSelection().selectObject(from);
        view.collapseNodeArea();
        view.getSelection().extendSelection(to);
        view.collapseNodeArea();
        CollapsedNodeArea outer = (CollapsedNodeArea) view.getSelection().getPrimarySelection();

        // the outer node's ports are those of the nested collapsed node and of Second
        XTNetwork net = new XTNetwork();
        StringWriter xml = new StringWriter();
        net.writeCNA(outer.createCollapsedNodeInfo(net), xml, "");
        WorksheetDocument target = new WorksheetDocument(true, "library");
        new WorksheetView(target);
        CollapsedNodeArea built = CollapsedNodeArea.buildCollapsedNodeFromXML(
            XMLTree.readFromString(xml.toString()).getXML(), target, null);
        assertEquals(2, built.getNumberNodes());
        assertEquals(outer.getNumInputs(), built.getNumInputs());
        assertEquals(outer.getNumOutputs(), built.getNumOutputs());
    }
}
