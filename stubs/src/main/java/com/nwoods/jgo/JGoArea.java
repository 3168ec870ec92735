/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoArea, an object that groups child objects.
 * Its bounds follow the union of its visible children; moving it moves the children. Adding and
 * removing children is reported to the document so it can be undone.
 */
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

public class JGoArea extends JGoObject implements JGoObjectCollection
{
    ArrayList myChildren = new ArrayList();

    public JGoArea()
    {
    }

    // ---- children ----

    public JGoObject addObjectAtHead(JGoObject obj)
    {
        return insertChild(0, obj);
    }

    public JGoObject addObjectAtTail(JGoObject obj)
    {
        return insertChild(myChildren.size(), obj);
    }

    JGoObject insertChild(int index, JGoObject obj)
    {
        if (obj == null || obj == this)
            return null;
        if (obj.myParent == this)
            return obj;
        if (obj.myParent != null)
            obj.myParent.removeObject(obj);
        else if (obj.myLayer != null)
            obj.myLayer.removeObject(obj);
        obj.myParent = this;
        myChildren.add(Math.min(index, myChildren.size()), obj);
        computeBounds();
        JGoDocument doc = getDocument();
        if (doc != null)
            doc.fireUpdate(JGoDocumentEvent.INSERTED, 0, obj, myChildren.indexOf(obj), this);
        return obj;
    }

    public void removeObject(JGoObject obj)
    {
        if (obj == null || obj.myParent != this)
            return;
        JGoDocument doc = getDocument();
        if (doc != null)
            doc.removeLinksOf(obj);
        int index = myChildren.indexOf(obj);
        myChildren.remove(index);
        obj.myParent = null;
        computeBounds();
        if (doc != null)
            doc.fireUpdate(JGoDocumentEvent.REMOVED, 0, obj, index, this);
    }

    public JGoListPosition findObject(JGoObject obj)
    {
        return obj != null && obj.myParent == this ? new JGoListPosition(obj) : null;
    }

    public JGoListPosition getFirstObjectPos()
    {
        return myChildren.isEmpty() ? null : new JGoListPosition(myChildren.get(0));
    }

    public JGoListPosition getNextObjectPos(JGoListPosition pos)
    {
        return JGoLayer.nextInTree(pos, this, true);
    }

    public JGoListPosition getNextObjectPosAtTop(JGoListPosition pos)
    {
        return JGoLayer.nextInTree(pos, this, false);
    }

    public JGoObject getObjectAtPos(JGoListPosition pos)
    {
        return pos == null ? null : (JGoObject) pos.myItem;
    }

    // ---- flags used by the view ----

    public void setGrabChildSelection(boolean b)
    {
        setFlagGrabChild(b);
    }

    /** Only the four corner handles are shown when the area is resizable. */
    public void set4ResizeHandles(boolean b)
    {
        setFlag4Handles(b);
    }

    // ---- geometry ----

    /** The bounds become the union of the visible children (the area keeps its bounds if none). */
    void computeBounds()
    {
        Rectangle u = null;
        for (int i = 0; i < myChildren.size(); i++) {
            JGoObject c = (JGoObject) myChildren.get(i);
            if (!c.isVisible())
                continue;
            Rectangle r = c.getBoundingRect();
            if (u == null)
                u = r;
            else
                u.add(r);
        }
        if (u != null)
            setBoundsQuietly(u);
    }

    void childGeometryChanged(JGoObject child, Rectangle prevRect)
    {
        geometryChangeChild(child, prevRect);
    }

    /** A child moved or changed size: the area's bounds are refitted. Returns true when handled. */
    protected boolean geometryChangeChild(JGoObject child, Rectangle prevRect)
    {
        computeBounds();
        return true;
    }

    /** The area was moved or resized: its children are moved (and scaled) along with it. */
    protected void geometryChange(Rectangle prevRect)
    {
        Rectangle now = getBoundingRect();
        Object[] children = myChildren.toArray();
        for (int i = 0; i < children.length; i++) {
            JGoObject c = (JGoObject) children[i];
            Rectangle r = c.getBoundingRect();
            if (now.width == prevRect.width && now.height == prevRect.height) {
                c.setTopLeft(r.x + now.x - prevRect.x, r.y + now.y - prevRect.y);
            } else {
                double sx = prevRect.width == 0 ? 1 : (double) now.width / prevRect.width;
                double sy = prevRect.height == 0 ? 1 : (double) now.height / prevRect.height;
                c.setBoundingRect(now.x + (int) Math.rint((r.x - prevRect.x) * sx),
                                  now.y + (int) Math.rint((r.y - prevRect.y) * sy),
                                  (int) Math.rint(r.width * sx), (int) Math.rint(r.height * sy));
            }
        }
        if (now.width != prevRect.width || now.height != prevRect.height)
            layoutChildren();
    }

    /** Places the children; areas that lay out their parts override this. */
    protected void layoutChildren()
    {
    }

    public boolean isPointInObj(java.awt.Point p)
    {
        if (!isVisible())
            return false;
        for (int i = myChildren.size() - 1; i >= 0; i--) {
            JGoObject c = (JGoObject) myChildren.get(i);
            if (c.isPointInObj(p))
                return true;
        }
        return false;
    }

    /** The deepest visible child under the point, or this area. */
    JGoObject pickChild(java.awt.Point p)
    {
        for (int i = myChildren.size() - 1; i >= 0; i--) {
            JGoObject c = (JGoObject) myChildren.get(i);
            if (c.isVisible() && c.isPointInObj(p))
                return c instanceof JGoArea ? ((JGoArea) c).pickChild(p) : c;
        }
        return this;
    }

    public void paint(Graphics2D g, JGoView view)
    {
        for (int i = 0; i < myChildren.size(); i++) {
            JGoObject c = (JGoObject) myChildren.get(i);
            if (c.isVisible())
                c.paint(g, view);
        }
    }

    // ---- copying ----

    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoArea o = (JGoArea) super.copyObject(env);
        if (o != null) {
            o.myChildren = new ArrayList();
            copyChildren(o, env);
            o.computeBounds();
        }
        return o;
    }

    /** Copies each child into the new area. */
    protected void copyChildren(JGoArea newarea, JGoCopyEnvironment env)
    {
        for (int i = 0; i < myChildren.size(); i++) {
            JGoObject c = ((JGoObject) myChildren.get(i)).copyObject(env);
            if (c != null)
                newarea.addObjectAtTail(c);
        }
    }
}
