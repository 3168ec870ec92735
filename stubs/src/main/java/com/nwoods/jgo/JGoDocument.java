/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoDocument, the model of a diagram. It holds
 * top-level objects in layers, tells its listeners about every change (fireUpdate), records the
 * changes in its undo manager inside transactions, and copies collections of objects into itself.
 */
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.io.Serializable;
import java.util.ArrayList;

public class JGoDocument implements JGoObjectCollection, Serializable
{
    private static DataFlavor ourStandardFlavor;

    private ArrayList myLayers = new ArrayList();
    private JGoLayer myDefaultLayer;
    private JGoUndoManager myUndoManager;
    private Color myPaperColor = Color.white;
    private Dimension myDocumentSize = new Dimension();
    private transient ArrayList myListeners;

    public JGoDocument()
    {
        myDefaultLayer = new JGoLayer(this, "default");
        myLayers.add(myDefaultLayer);
    }

    /** The flavor under which selections of diagram objects are transferred. */
    public static DataFlavor getStandardDataFlavor()
    {
        if (ourStandardFlavor == null)
            ourStandardFlavor = new DataFlavor(JGoSelection.class, "JGo Selection");
        return ourStandardFlavor;
    }

    // ---- listeners ----

    public void addDocumentListener(JGoDocumentListener l)
    {
        if (myListeners == null)
            myListeners = new ArrayList();
        if (!myListeners.contains(l))
            myListeners.add(l);
    }

    public void removeDocumentListener(JGoDocumentListener l)
    {
        if (myListeners != null)
            myListeners.remove(l);
    }

    /** Tells the undo manager and the listeners about a change. */
    public void fireUpdate(int hint, int flags, Object object, int prevInt, Object prevVal)
    {
        JGoDocumentEvent e = new JGoDocumentEvent(this, hint, flags, object, prevInt, prevVal);
        if (myUndoManager != null)
            myUndoManager.documentChanged(e);
        if (myListeners != null) {
            Object[] ls = myListeners.toArray();
            for (int i = 0; i < ls.length; i++)
                ((JGoDocumentListener) ls[i]).documentChanged(e);
        }
    }

    /** Asks every listener to redraw everything. */
    public void update()
    {
        fireUpdate(JGoDocumentEvent.UPDATE_ALL, 0, null, 0, null);
    }

    // ---- layers ----

    public JGoLayer getDefaultLayer() { return myDefaultLayer; }

    public JGoLayer getFirstLayer()
    {
        return (JGoLayer) myLayers.get(0);
    }

    JGoLayer getNextLayer(JGoLayer layer)
    {
        int i = myLayers.indexOf(layer);
        return i >= 0 && i + 1 < myLayers.size() ? (JGoLayer) myLayers.get(i + 1) : null;
    }

    public JGoLayer findLayer(Object identifier)
    {
        for (int i = 0; i < myLayers.size(); i++) {
            JGoLayer l = (JGoLayer) myLayers.get(i);
            if (identifier == null ? l.getIdentifier() == null : identifier.equals(l.getIdentifier()))
                return l;
        }
        return null;
    }

    // ---- objects ----

    public JGoObject addObjectAtHead(JGoObject obj)
    {
        return myDefaultLayer.addObjectAtHead(obj);
    }

    public JGoObject addObjectAtTail(JGoObject obj)
    {
        return myDefaultLayer.addObjectAtTail(obj);
    }

    JGoObject insertObject(JGoLayer layer, int index, JGoObject obj)
    {
        if (obj == null || obj.myLayer == layer)
            return obj;
        if (obj.myParent != null)
            obj.myParent.removeObject(obj);
        else if (obj.myLayer != null)
            obj.myLayer.getDocument().removeObject(obj);
        obj.myLayer = layer;
        index = Math.max(0, Math.min(index, layer.myObjects.size()));
        layer.myObjects.add(index, obj);
        fireUpdate(JGoDocumentEvent.INSERTED, 0, obj, index, layer);
        obj.ownerChange(null, this);
        return obj;
    }

    /** Removes a top-level object (or a child, from its area), with the links of its ports. */
    public void removeObject(JGoObject obj)
    {
        if (obj == null || obj.getDocument() != this)
            return;
        if (obj.myParent != null) {
            obj.myParent.removeObject(obj);
            return;
        }
        JGoLayer layer = obj.myLayer;
        removeLinksOf(obj);
        int index = layer.myObjects.indexOf(obj);
        if (index < 0)
            return;
        layer.myObjects.remove(index);
        obj.myLayer = null;
        fireUpdate(JGoDocumentEvent.REMOVED, 0, obj, index, layer);
        obj.ownerChange(this, null);
    }

    /** Removes from this document the links that end at a port in obj. */
    void removeLinksOf(JGoObject obj)
    {
        ArrayList ports = new ArrayList();
        collectPorts(obj, ports);
        for (int i = 0; i < ports.size(); i++) {
            JGoPort p = (JGoPort) ports.get(i);
            Object[] links = p.myLinks.toArray();
            for (int j = 0; j < links.length; j++) {
                JGoLink l = (JGoLink) links[j];
                if (l.getDocument() == this && l != obj)
                    removeObject(l);
            }
        }
    }

    private static void collectPorts(JGoObject obj, ArrayList ports)
    {
        if (obj instanceof JGoPort)
            ports.add(obj);
        else if (obj instanceof JGoArea) {
            ArrayList ch = ((JGoArea) obj).myChildren;
            for (int i = 0; i < ch.size(); i++)
                collectPorts((JGoObject) ch.get(i), ports);
        }
    }

    public JGoListPosition findObject(JGoObject obj)
    {
        return obj != null && obj.getDocument() == this ? new JGoListPosition(obj) : null;
    }

    public boolean isEmpty()
    {
        return getFirstObjectPos() == null;
    }

    public JGoListPosition getFirstObjectPos()
    {
        for (int i = 0; i < myLayers.size(); i++) {
            JGoLayer l = (JGoLayer) myLayers.get(i);
            if (!l.myObjects.isEmpty())
                return new JGoListPosition(l.myObjects.get(0));
        }
        return null;
    }

    /** The position of the last top-level object. */
    public JGoListPosition getLastObjectPos()
    {
        for (int i = myLayers.size() - 1; i >= 0; i--) {
            JGoLayer l = (JGoLayer) myLayers.get(i);
            if (!l.myObjects.isEmpty())
                return new JGoListPosition(l.myObjects.get(l.myObjects.size() - 1));
        }
        return null;
    }

    public JGoListPosition getNextObjectPos(JGoListPosition pos)
    {
        return JGoLayer.nextInTree(pos, this, true);
    }

    public JGoListPosition getNextObjectPosAtTop(JGoListPosition pos)
    {
        return JGoLayer.nextInTree(pos, this, false);
    }

    /** The previous sibling's position, or the parent's; null at the start of a layer. */
    public JGoListPosition getPrevObjectPos(JGoListPosition pos)
    {
        if (pos == null)
            return null;
        JGoObject o = (JGoObject) pos.myItem;
        java.util.List sibs = o.myParent != null ? o.myParent.myChildren
            : (o.myLayer != null ? o.myLayer.myObjects : null);
        if (sibs == null)
            return null;
        int i = sibs.indexOf(o);
        if (i > 0)
            return new JGoListPosition(sibs.get(i - 1));
        return o.myParent != null ? new JGoListPosition(o.myParent) : null;
    }

    public JGoObject getObjectAtPos(JGoListPosition pos)
    {
        return pos == null ? null : (JGoObject) pos.myItem;
    }

    // ---- properties ----

    public boolean isModifiable()
    {
        // A document is always modifiable in this stub, unlike JGo, where setModifiable(false)
        // makes it read-only.
        return true;
    }

    Color getPaperColor() { return myPaperColor; }

    public void setPaperColor(Color c)
    {
        Color old = myPaperColor;
        if (c != null && !c.equals(old)) {
            myPaperColor = c;
            fireUpdate(JGoDocumentEvent.PAPER_COLOR_CHANGED, 0, null, 0, old);
        }
    }

    Dimension getDocumentSize() { return new Dimension(myDocumentSize); }

    public void setDocumentSize(int w, int h)
    {
        myDocumentSize.setSize(w, h);
    }

    // ---- undo ----

    public JGoUndoManager getUndoManager() { return myUndoManager; }

    public void setUndoManager(JGoUndoManager m)
    {
        myUndoManager = m;
        if (m != null)
            m.myDocument = this;
    }

    public void startTransaction()
    {
        if (myUndoManager != null)
            myUndoManager.startTransaction();
    }

    /** Ends the transaction, keeping it for undo under the given name. */
    public void endTransaction(String presentationName)
    {
        if (myUndoManager != null)
            myUndoManager.endTransaction(presentationName, true);
    }

    /** Ends the transaction; false drops it from the undo history. */
    public void endTransaction(boolean keep)
    {
        if (myUndoManager != null)
            myUndoManager.endTransaction("", keep);
    }

    public boolean canUndo()
    {
        return myUndoManager != null && myUndoManager.canUndo();
    }

    public boolean canRedo()
    {
        return myUndoManager != null && myUndoManager.canRedo();
    }

    public void undo()
    {
        if (myUndoManager != null && myUndoManager.canUndo()) {
            myUndoManager.undo();
            update();
        }
    }

    public void redo()
    {
        if (myUndoManager != null && myUndoManager.canRedo()) {
            myUndoManager.redo();
            update();
        }
    }

    public void discardAllEdits()
    {
        if (myUndoManager != null)
            myUndoManager.discardAllEdits();
    }

    /** Stores the current value of what the edit changed, so that redo can put it back. */
    public void copyNewValueForRedo(JGoDocumentChangedEdit e)
    {
        if (e.getHint() == JGoDocumentEvent.CHANGED && e.getObject() instanceof JGoObject)
            ((JGoObject) e.getObject()).copyNewValueForRedo(e);
    }

    /** Applies the old (undo) or new (redo) state that the edit recorded. */
    public void changeValue(JGoDocumentChangedEdit e, boolean undo)
    {
        Object o = e.getObject();
        switch (e.getHint()) {
        case JGoDocumentEvent.CHANGED:
            if (o instanceof JGoObject)
                ((JGoObject) o).changeValue(e, undo);
            break;
        case JGoDocumentEvent.INSERTED:
            if (undo) takeOut((JGoObject) o); else putBack(e);
            break;
        case JGoDocumentEvent.REMOVED:
            if (undo) putBack(e); else takeOut((JGoObject) o);
            break;
        default:
            break;
        }
    }

    private void putBack(JGoDocumentChangedEdit e)
    {
        JGoObject o = (JGoObject) e.getObject();
        Object where = e.getValue(true);
        int index = e.getValueInt(true);
        if (where instanceof JGoArea)
            ((JGoArea) where).insertChild(index, o);
        else if (where instanceof JGoLayer)
            insertObject((JGoLayer) where, index, o);
    }

    private void takeOut(JGoObject o)
    {
        if (o.myParent != null)
            o.myParent.removeObject(o);
        else
            removeObject(o);
    }

    // ---- copying ----

    public JGoCopyEnvironment createDefaultCopyEnvironment()
    {
        return new JGoCopyMap();
    }

    /**
     * Copies the top-level objects of the collection into this document, moved by offset, and
     * connects the copied links to the copied ports. Returns the map from originals to copies.
     */
    public JGoCopyEnvironment copyFromCollection(JGoObjectSimpleCollection coll, Point offset,
                                                 JGoCopyEnvironment env)
    {
        if (env == null)
            env = createDefaultCopyEnvironment();
        if (offset == null)
            offset = new Point();
        for (JGoListPosition pos = coll.getFirstObjectPos(); pos != null; pos = coll.getNextObjectPosAtTop(pos)) {
            JGoObject obj = coll.getObjectAtPos(pos).getTopLevelObject();
            JGoObject copy = obj.copyObject(env);
            if (copy == null)
                continue;
            copy.setTopLeft(copy.getLeft() + offset.x, copy.getTop() + offset.y);
            JGoLayer layer = obj.getLayer();
            if (layer == null || layer.getDocument() != this)
                layer = layer == null ? null : findLayer(layer.getIdentifier());
            if (layer == null)
                layer = myDefaultLayer;
            if (copy instanceof JGoLink)
                layer.addObjectAtHead(copy);
            else
                layer.addObjectAtTail(copy);
        }
        env.finishDelayeds(this);
        return env;
    }
}
