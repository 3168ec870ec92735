/*
 * Stand-in for the diagram library com.nwoods.jgo (package com.nwoods.jgo.layout):
 * JGoLayeredDigraphAutoLayout, which places the nodes of a document in layers along the direction
 * of their links. The nodes are the top-level objects that are not links; each link joins the
 * top-level objects of its two ports. Cycles are broken by reversing back edges (depth first),
 * each node goes one layer after its furthest predecessor (longest path), the order inside each
 * layer is improved by barycenter sweeps, and the layers are laid out side by side.
 */
package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoObject;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class JGoLayeredDigraphAutoLayout
{
    private final JGoDocument myDocument;
    private final int myLayerSpacing;
    private final int myColumnSpacing;
    private final int myDirection;       // 0 up, 1 down, 2 left, 3 right: where the links point
    private final int myIterations;

    /**
     * The cycle-removal, layering, initialization and aggressiveness options are taken for the
     * caller's sake; this stand-in has one method for each of those steps (see the top comment).
     */
    public JGoLayeredDigraphAutoLayout(JGoDocument doc, int layerSpacing, int columnSpacing, int direction,
                                       int cycleRemoveOption, int layeringOption, int initializeOption,
                                       int iterations, int aggressiveOption)
    {
        // The cycle-removal, layering, initialization and aggressiveness arguments are never
        // stored here, so every layout uses depth-first cycle removal, longest-path layering and
        // barycenter sweeps whatever the caller passes; the library's own class reads these
        // options to choose among its algorithms for each of those steps.
        myDocument = doc;
        myLayerSpacing = layerSpacing;
        myColumnSpacing = columnSpacing;
        myDirection = direction;
        myIterations = iterations;
    }

    public void performLayout()
    {
        final List nodes = new ArrayList();
        List links = new ArrayList();
        for (JGoListPosition pos = myDocument.getFirstObjectPos(); pos != null; pos = myDocument.getNextObjectPosAtTop(pos)) {
            JGoObject o = myDocument.getObjectAtPos(pos);
            if (o instanceof JGoLink)
                links.add(o);
            else if (o.isVisible())
                nodes.add(o);
        }
        if (nodes.isEmpty())
            return;
        Map succ = new HashMap(), pred = new HashMap();
        for (int i = 0; i < nodes.size(); i++) {
            succ.put(nodes.get(i), new ArrayList());
            pred.put(nodes.get(i), new ArrayList());
        }
        for (int i = 0; i < links.size(); i++) {
            JGoLink l = (JGoLink) links.get(i);
            if (l.getFromPort() == null || l.getToPort() == null)
                continue;
            Object a = l.getFromPort().getTopLevelObject(), b = l.getToPort().getTopLevelObject();
            if (a != b && succ.containsKey(a) && succ.containsKey(b) && !((List) succ.get(a)).contains(b)) {
                ((List) succ.get(a)).add(b);
                ((List) pred.get(b)).add(a);
            }
        }
        removeCycles(nodes, succ, pred);

        // longest-path layering
        final Map layer = new HashMap();
        for (int i = 0; i < nodes.size(); i++)
            layerOf(nodes.get(i), pred, layer);
        int numLayers = 0;
        for (int i = 0; i < nodes.size(); i++)
            numLayers = Math.max(numLayers, ((Integer) layer.get(nodes.get(i))).intValue() + 1);
        final List[] layers = new List[numLayers];
        for (int i = 0; i < numLayers; i++)
            layers[i] = new ArrayList();
        for (int i = 0; i < nodes.size(); i++)
            layers[((Integer) layer.get(nodes.get(i))).intValue()].add(nodes.get(i));

        // barycenter sweeps, down then up
        for (int it = 0; it < Math.max(1, myIterations); it++) {
            for (int i = 1; i < numLayers; i++)
                sortByBarycenter(layers[i], layers[i - 1], pred);
            for (int i = numLayers - 2; i >= 0; i--)
                sortByBarycenter(layers[i], layers[i + 1], succ);
        }

        boolean horizontal = myDirection == 2 || myDirection == 3;
        boolean reversed = myDirection == 0 || myDirection == 2;
        int along = 0;
        int[] start = new int[numLayers];
        int[] depth = new int[numLayers];
        for (int i = 0; i < numLayers; i++) {
            int d = 0;
            for (int j = 0; j < layers[i].size(); j++) {
                Rectangle r = ((JGoObject) layers[i].get(j)).getBoundingRect();
                d = Math.max(d, horizontal ? r.width : r.height);
            }
            depth[i] = d;
        }
        for (int k = 0; k < numLayers; k++) {
            int i = reversed ? numLayers - 1 - k : k;
            start[i] = along;
            along += depth[i] + myLayerSpacing;
        }
        for (int i = 0; i < numLayers; i++) {
            int across = myColumnSpacing;
            for (int j = 0; j < layers[i].size(); j++) {
                JGoObject o = (JGoObject) layers[i].get(j);
                Rectangle r = o.getBoundingRect();
                if (horizontal) {
                    o.setTopLeft(myLayerSpacing + start[i] + (depth[i] - r.width) / 2, across);
                    across += r.height + myColumnSpacing;
                } else {
                    o.setTopLeft(across, myLayerSpacing + start[i] + (depth[i] - r.height) / 2);
                    across += r.width + myColumnSpacing;
                }
            }
        }
    }

    /** Reverses the edges that close a cycle in a depth-first walk. */
    private static void removeCycles(List nodes, Map succ, Map pred)
    {
        HashSet done = new HashSet(), onPath = new HashSet();
        for (int i = 0; i < nodes.size(); i++)
            visit(nodes.get(i), succ, pred, done, onPath);
    }

    private static void visit(Object n, Map succ, Map pred, HashSet done, HashSet onPath)
    {
        if (done.contains(n))
            return;
        done.add(n);
        onPath.add(n);
        List out = new ArrayList((List) succ.get(n));
        for (int i = 0; i < out.size(); i++) {
            Object m = out.get(i);
            if (onPath.contains(m)) {
                ((List) succ.get(n)).remove(m);
                ((List) pred.get(m)).remove(n);
                if (!((List) succ.get(m)).contains(n)) {
                    ((List) succ.get(m)).add(n);
                    ((List) pred.get(n)).add(m);
                }
            } else {
                visit(m, succ, pred, done, onPath);
            }
        }
        onPath.remove(n);
    }

    private static int layerOf(Object n, Map pred, Map layer)
    {
        Integer known = (Integer) layer.get(n);
        if (known != null)
            return known.intValue();
        int l = 0;
        List ps = (List) pred.get(n);
        for (int i = 0; i < ps.size(); i++)
            l = Math.max(l, layerOf(ps.get(i), pred, layer) + 1);
        layer.put(n, Integer.valueOf(l));
        return l;
    }

    private static void sortByBarycenter(List row, final List fixed, final Map neighbours)
    {
        final Map bary = new HashMap();
        for (int i = 0; i < row.size(); i++) {
            List ns = (List) neighbours.get(row.get(i));
            double sum = 0;
            int n = 0;
            for (int j = 0; j < ns.size(); j++) {
                int idx = fixed.indexOf(ns.get(j));
                if (idx >= 0) {
                    sum += idx;
                    n++;
                }
            }
            bary.put(row.get(i), Double.valueOf(n == 0 ? i : sum / n));
        }
        Collections.sort(row, new Comparator() {
            public int compare(Object a, Object b) {
                return Double.compare(((Double) bary.get(a)).doubleValue(), ((Double) bary.get(b)).doubleValue());
            }
        });
    }
}
