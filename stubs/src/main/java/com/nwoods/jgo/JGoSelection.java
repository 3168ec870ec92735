/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoSelection, the objects selected in a view
 * (the first is the primary selection). A view's selection keeps the view's handles and events in
 * step; a free-standing one is just a list of objects (and is what goes on the clipboard).
 */
package com.nwoods.jgo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class JGoSelection implements JGoObjectSimpleCollection, Serializable
{
    private ArrayList myObjects = new ArrayList();
    private transient JGoView myView;
    private transient HashSet myHiddenHandles;

    public JGoSelection()
    {
    }

    JGoSelection(JGoView view)
    {
        myView = view;
    }

    /** The object that a click on obj selects: an area that grabs its children's selection. */
    private static JGoObject redirect(JGoObject obj)
    {
        while (obj.getParent() != null && obj.getParent().isGrabChildSelection())
            obj = obj.getParent();
        return obj;
    }

    public JGoObject extendSelection(JGoObject obj)
    {
        if (obj == null)
            return null;
        obj = redirect(obj);
        if (!myObjects.contains(obj)) {
            myObjects.add(obj);
            changed(JGoViewEvent.SELECTION_GAINED, obj);
        }
        return obj;
    }

    public JGoObject selectObject(JGoObject obj)
    {
        clearSelection();
        return extendSelection(obj);
    }

    public void toggleSelection(JGoObject obj)
    {
        if (obj == null)
            return;
        if (isInSelection(redirect(obj)))
            clearSelection(redirect(obj));
        else
            extendSelection(obj);
    }

    public void clearSelection()
    {
        while (!myObjects.isEmpty())
            clearSelection((JGoObject) myObjects.get(myObjects.size() - 1));
    }

    public void clearSelection(JGoObject obj)
    {
        if (obj != null && myObjects.remove(obj)) {
            if (myHiddenHandles != null)
                myHiddenHandles.remove(obj);
            changed(JGoViewEvent.SELECTION_LOST, obj);
        }
    }

    public boolean isInSelection(JGoObject obj)
    {
        return obj != null && myObjects.contains(obj);
    }

    public int getNumObjects() { return myObjects.size(); }

    public boolean isEmpty() { return myObjects.isEmpty(); }

    public JGoObject getPrimarySelection()
    {
        return myObjects.isEmpty() ? null : (JGoObject) myObjects.get(0);
    }

    /** Hides the handles of the selected object that holds obj (while it is edited in place). */
    public void clearSelectionHandles(JGoObject obj)
    {
        if (myHiddenHandles == null)
            myHiddenHandles = new HashSet();
        myHiddenHandles.add(redirect(obj));
        repaint();
    }

    public void restoreSelectionHandles(JGoObject obj)
    {
        if (myHiddenHandles != null)
            myHiddenHandles.remove(redirect(obj));
        repaint();
    }

    boolean handlesHidden(JGoObject obj)
    {
        return myHiddenHandles != null && myHiddenHandles.contains(obj);
    }

    private void changed(int hint, JGoObject obj)
    {
        if (myView != null)
            myView.fireUpdate(hint, 0, obj, null, null, 0);
        repaint();
    }

    private void repaint()
    {
        if (myView != null)
            myView.repaint();
    }

    public JGoListPosition getFirstObjectPos()
    {
        return myObjects.isEmpty() ? null : new JGoListPosition(myObjects.get(0));
    }

    public JGoListPosition getNextObjectPos(JGoListPosition pos)
    {
        if (pos == null)
            return null;
        int i = myObjects.indexOf(pos.myItem);
        return i >= 0 && i + 1 < myObjects.size() ? new JGoListPosition(myObjects.get(i + 1)) : null;
    }

    public JGoListPosition getNextObjectPosAtTop(JGoListPosition pos)
    {
        return getNextObjectPos(pos);
    }

    public JGoObject getObjectAtPos(JGoListPosition pos)
    {
        return pos == null ? null : (JGoObject) pos.myItem;
    }
}
