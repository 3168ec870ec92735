/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoLayer, one ordered list of the top-level
 * objects of a document (objects at the tail are drawn on top). Also holds the position walking
 * shared by documents, layers and areas.
 */
package com.nwoods.jgo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JGoLayer implements JGoObjectCollection, Serializable
{
    ArrayList myObjects = new ArrayList();
    final JGoDocument myDocument;
    private final Object myIdentifier;

    JGoLayer(JGoDocument doc, Object identifier)
    {
        myDocument = doc;
        myIdentifier = identifier;
    }

    /** The objects do not save their layer (so one object can be saved alone); it is set back here. */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        for (int i = 0; i < myObjects.size(); i++)
            ((JGoObject) myObjects.get(i)).myLayer = this;
    }

    public JGoDocument getDocument() { return myDocument; }

    public Object getIdentifier() { return myIdentifier; }

    public JGoLayer getNextLayer()
    {
        return myDocument.getNextLayer(this);
    }

    /**
     * A layer is always visible in this stub, unlike JGo, where setVisible(false) hides it.
     */
    public boolean isVisible() { return true; }

    public boolean isModifiable() { return myDocument.isModifiable(); }

    public JGoObject addObjectAtHead(JGoObject obj)
    {
        return myDocument.insertObject(this, 0, obj);
    }

    public JGoObject addObjectAtTail(JGoObject obj)
    {
        return myDocument.insertObject(this, myObjects.size(), obj);
    }

    public void removeObject(JGoObject obj)
    {
        if (obj != null && obj.getLayer() == this)
            myDocument.removeObject(obj);
    }

    /** Removes every object of this layer from the document. */
    public void removeAll()
    {
        while (!myObjects.isEmpty())
            myDocument.removeObject((JGoObject) myObjects.get(myObjects.size() - 1));
    }

    public JGoListPosition findObject(JGoObject obj)
    {
        return obj != null && obj.getLayer() == this ? new JGoListPosition(obj) : null;
    }

    public JGoListPosition getFirstObjectPos()
    {
        return myObjects.isEmpty() ? null : new JGoListPosition(myObjects.get(0));
    }

    public JGoListPosition getNextObjectPos(JGoListPosition pos)
    {
        return nextInTree(pos, this, true);
    }

    public JGoListPosition getNextObjectPosAtTop(JGoListPosition pos)
    {
        return nextInTree(pos, this, false);
    }

    public JGoObject getObjectAtPos(JGoListPosition pos)
    {
        return pos == null ? null : (JGoObject) pos.myItem;
    }

    /**
     * The position after pos, walking depth first (descend) or skipping children, within root (an
     * area, a layer, or a whole document, where the walk goes on into the next layers).
     */
    static JGoListPosition nextInTree(JGoListPosition pos, Object root, boolean descend)
    {
        if (pos == null)
            return null;
        JGoObject o = (JGoObject) pos.myItem;
        if (descend && o instanceof JGoArea && !((JGoArea) o).myChildren.isEmpty())
            return new JGoListPosition(((JGoArea) o).myChildren.get(0));
        while (true) {
            JGoArea p = o.myParent;
            List sibs;
            if (p != null)
                sibs = p.myChildren;
            else if (o.myLayer != null)
                sibs = o.myLayer.myObjects;
            else
                return null;
            int i = sibs.indexOf(o);
            if (i < 0)
                return null;
            if (i + 1 < sibs.size())
                return new JGoListPosition(sibs.get(i + 1));
            if (p == null || p == root) {
                if (p == null && root instanceof JGoDocument) {
                    for (JGoLayer l = o.myLayer.getNextLayer(); l != null; l = l.getNextLayer())
                        if (!l.myObjects.isEmpty())
                            return new JGoListPosition(l.myObjects.get(0));
                }
                return null;
            }
            o = p;
        }
    }
}
