/*
 * Stand-in for the diagram library com.nwoods.jgo (no registry serves it): JGoObject, the base of
 * every diagram object. It keeps a bounding rectangle and a few flags, belongs to a parent area or
 * to a layer of a document, reports its changes to the document (for listeners and undo), and is
 * copied through a copy environment. Written from the calls the project makes.
 */
package com.nwoods.jgo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;

public abstract class JGoObject implements Serializable
{
    /** spot numbers: -1 no spot, 0 center, 1..8 clockwise from the top left corner */
    public static final int TopLeft = 1;
    public static final int BottomRight = 5;

    // change flags carried by document events and undo edits
    static final int ChangedGeometry = 1;      // ActivityNodeArea treats flag 1 as the bounds
    static final int ChangedVisible = 2;
    static final int ChangedPen = 3;
    static final int ChangedBrush = 4;
    static final int ChangedText = 5;
    static final int ChangedPoints = 110;      // links pass 110 for their stroke points

    // bits of the flags word; higher bits are free for subclasses (PredictorPort uses 0x8000)
    static final int FlagVisible = 0x1;
    static final int FlagSelectable = 0x2;
    static final int FlagDraggable = 0x4;
    static final int FlagResizable = 0x8;
    static final int FlagGrabChild = 0x10;
    static final int Flag4Handles = 0x20;

    private Rectangle myBoundingRect = new Rectangle();
    private int myFlags = FlagVisible | FlagSelectable | FlagDraggable | FlagResizable;
    JGoArea myParent;
    transient JGoLayer myLayer;
    transient JGoView myView;
    private transient Rectangle myGeometryOld;
    private transient boolean mySuspendUpdates;
    private transient int myForedateFlags = -1;
    private transient Object myForedateValue;

    public JGoObject()
    {
    }

    JGoObject(Rectangle r)
    {
        myBoundingRect.setBounds(r);
    }

    // ---- geometry ----

    public Rectangle getBoundingRect()
    {
        return new Rectangle(myBoundingRect);
    }

    public int getLeft() { return myBoundingRect.x; }
    public int getTop() { return myBoundingRect.y; }
    public int getWidth() { return myBoundingRect.width; }
    public int getHeight() { return myBoundingRect.height; }

    public Point getTopLeft()
    {
        return new Point(myBoundingRect.x, myBoundingRect.y);
    }

    public Point getLocation()
    {
        return getTopLeft();
    }

    public Point getLocation(Point p)
    {
        if (p == null)
            p = new Point();
        p.setLocation(myBoundingRect.x, myBoundingRect.y);
        return p;
    }

    public Dimension getSize()
    {
        return new Dimension(myBoundingRect.width, myBoundingRect.height);
    }

    /** Every change of position or size goes through here, so subclasses may override it. */
    public void setBoundingRect(int x, int y, int width, int height)
    {
        Rectangle r = myBoundingRect;
        if (r.x == x && r.y == y && r.width == width && r.height == height)
            return;
        Rectangle old = new Rectangle(r);
        r.setBounds(x, y, width, height);
        Rectangle outer = myGeometryOld;
        myGeometryOld = old;
        try {
            geometryChange(old);
        } finally {
            myGeometryOld = outer;
        }
        if (myParent != null)
            myParent.childGeometryChanged(this, old);
        update(ChangedGeometry, 0, old);
    }

    public void setBoundingRect(Rectangle r)
    {
        setBoundingRect(r.x, r.y, r.width, r.height);
    }

    public void setBoundingRect(Point p, Dimension d)
    {
        setBoundingRect(p.x, p.y, d.width, d.height);
    }

    /** Sets the bounds with no hooks and no event (links keep their bounds around their points). */
    void setRectInternal(Rectangle r)
    {
        myBoundingRect.setBounds(r);
    }

    /** Sets the bounds without the geometry hooks; used by areas that follow their children. */
    void setBoundsQuietly(Rectangle r)
    {
        if (myBoundingRect.equals(r))
            return;
        // while this object's own change is being worked out, the bounds before it are the old ones
        Rectangle old = myGeometryOld != null ? new Rectangle(myGeometryOld) : new Rectangle(myBoundingRect);
        myBoundingRect.setBounds(r);
        if (myParent != null)
            myParent.childGeometryChanged(this, old);
        update(ChangedGeometry, 0, old);
    }

    public void setTopLeft(int x, int y)
    {
        setBoundingRect(x, y, getWidth(), getHeight());
    }

    public void setTopLeft(Point p)
    {
        setTopLeft(p.x, p.y);
    }

    public void setLocation(int x, int y)
    {
        setTopLeft(x, y);
    }

    public void setLocation(Point p)
    {
        setTopLeft(p.x, p.y);
    }

    public void setLocationOffset(Point p, Point offset)
    {
        setLocation(p.x + offset.x, p.y + offset.y);
    }

    public void setLocationOffset(int x, int y, int offsetx, int offsety)
    {
        setLocation(x + offsetx, y + offsety);
    }

    public void setSize(int width, int height)
    {
        setBoundingRect(getLeft(), getTop(), width, height);
    }

    public void setSize(Dimension d)
    {
        setSize(d.width, d.height);
    }

    /** The point of the given spot of the bounds (0 center, 1 top left ... 8 left center). */
    public Point getSpotLocation(int spot)
    {
        Rectangle r = myBoundingRect;
        int x = r.x + r.width / 2;
        int y = r.y + r.height / 2;
        switch (spot) {
        case 1: x = r.x; y = r.y; break;
        case 2: y = r.y; break;
        case 3: x = r.x + r.width; y = r.y; break;
        case 4: x = r.x + r.width; break;
        case 5: x = r.x + r.width; y = r.y + r.height; break;
        case 6: y = r.y + r.height; break;
        case 7: x = r.x; y = r.y + r.height; break;
        case 8: x = r.x; break;
        default: break;
        }
        return new Point(x, y);
    }

    /** Moves this object so that its spot lies on the given point. */
    void setSpotLocation(int spot, int x, int y)
    {
        Point now = getSpotLocation(spot);
        setTopLeft(getLeft() + x - now.x, getTop() + y - now.y);
    }

    /** Moves this object so that its spot lies on the other object's spot. */
    public void setSpotLocation(int spot, JGoObject obj, int otherSpot)
    {
        Point p = obj.getSpotLocation(otherSpot);
        setSpotLocation(spot, p.x, p.y);
    }

    /** Called after the bounds changed; prevRect holds the former bounds. */
    protected void geometryChange(Rectangle prevRect)
    {
    }

    public boolean isPointInObj(Point p)
    {
        if (!isVisible())
            return false;
        Rectangle r = myBoundingRect;
        return p.x >= r.x - 1 && p.x <= r.x + r.width + 1 && p.y >= r.y - 1 && p.y <= r.y + r.height + 1;
    }

    /**
     * Computes the new bounds while a resize handle is dragged. event is 1 when the drag starts, 2
     * while it moves and 3 when it ends; at the end the bounds are applied. Returns the rectangle
     * to outline.
     */
    protected Rectangle handleResize(Graphics2D g, JGoView view, Rectangle prevRect, Point newPoint,
                                     int whichHandle, int event, int minWidth, int minHeight)
    {
        int left = prevRect.x, top = prevRect.y;
        int right = prevRect.x + prevRect.width, bottom = prevRect.y + prevRect.height;
        switch (whichHandle) {
        case 1: left = newPoint.x; top = newPoint.y; break;
        case 2: top = newPoint.y; break;
        case 3: right = newPoint.x; top = newPoint.y; break;
        case 4: right = newPoint.x; break;
        case 5: right = newPoint.x; bottom = newPoint.y; break;
        case 6: bottom = newPoint.y; break;
        case 7: left = newPoint.x; bottom = newPoint.y; break;
        case 8: left = newPoint.x; break;
        default: break;
        }
        if (right - left < minWidth) {
            if (left != prevRect.x) left = right - minWidth; else right = left + minWidth;
        }
        if (bottom - top < minHeight) {
            if (top != prevRect.y) top = bottom - minHeight; else bottom = top + minHeight;
        }
        Rectangle r = new Rectangle(left, top, right - left, bottom - top);
        if (event == 3)
            setBoundingRect(r);
        return r;
    }

    // ---- flags ----

    public int getFlags() { return myFlags; }

    public void setFlags(int f)
    {
        int old = myFlags;
        if (old != f) {
            myFlags = f;
            if ((old & FlagVisible) != (f & FlagVisible))
                update(ChangedVisible, old, null);
            else
                update();
        }
    }

    private void setFlag(int bit, boolean on)
    {
        setFlags(on ? (myFlags | bit) : (myFlags & ~bit));
    }

    public boolean isVisible() { return (myFlags & FlagVisible) != 0; }
    public void setVisible(boolean b) { setFlag(FlagVisible, b); }
    public boolean isSelectable() { return (myFlags & FlagSelectable) != 0; }
    public void setSelectable(boolean b) { setFlag(FlagSelectable, b); }
    public boolean isDraggable() { return (myFlags & FlagDraggable) != 0; }
    public void setDraggable(boolean b) { setFlag(FlagDraggable, b); }
    public boolean isResizable() { return (myFlags & FlagResizable) != 0; }
    public void setResizable(boolean b) { setFlag(FlagResizable, b); }
    public boolean isGrabChildSelection() { return (myFlags & FlagGrabChild) != 0; }
    void setFlagGrabChild(boolean b) { setFlag(FlagGrabChild, b); }
    boolean is4ResizeHandles() { return (myFlags & Flag4Handles) != 0; }
    void setFlag4Handles(boolean b) { setFlag(Flag4Handles, b); }

    // ---- ownership ----

    public JGoArea getParent()
    {
        return myParent;
    }

    public JGoObject getTopLevelObject()
    {
        JGoObject o = this;
        while (o.myParent != null)
            o = o.myParent;
        return o;
    }

    public boolean isTopLevel()
    {
        return myParent == null;
    }

    public JGoLayer getLayer()
    {
        JGoObject top = getTopLevelObject();
        return top.myLayer;
    }

    public JGoDocument getDocument()
    {
        JGoLayer layer = getLayer();
        return layer == null ? null : layer.getDocument();
    }

    /** The view when this object belongs to a view (selection handles); document objects give null. */
    public JGoView getView()
    {
        return getTopLevelObject().myView;
    }

    /** Called when a top-level object is added to (null, document) or removed from (document, null) a document. */
    protected void ownerChange(Object oldOwner, Object newOwner)
    {
    }

    // ---- change notification and undo ----

    public void update()
    {
        update(0, 0, null);
    }

    /** Tells the document that this object changed; oldValue is the value before the change. */
    public void update(int flags, int oldInt, Object oldValue)
    {
        if (mySuspendUpdates)
            return;
        if (oldValue == null && flags == myForedateFlags) {
            oldValue = myForedateValue;
        }
        myForedateFlags = -1;
        myForedateValue = null;
        JGoDocument doc = getDocument();
        if (doc != null)
            doc.fireUpdate(JGoDocumentEvent.CHANGED, flags, this, oldInt, oldValue);
    }

    /** Saves the value that the change flagged by flags is about to replace (see update). */
    public void foredate(int flags)
    {
        if (mySuspendUpdates)
            return;
        myForedateFlags = flags;
        myForedateValue = saveValue(flags);
    }

    /** The current value of the property that a change flag names. */
    Object saveValue(int flags)
    {
        switch (flags) {
        case ChangedGeometry: return getBoundingRect();
        default: return null;
        }
    }

    public void setSuspendUpdates(boolean b)
    {
        mySuspendUpdates = b;
    }

    /** Stores the current value into the edit before it is undone, so that it can be redone. */
    public void copyNewValueForRedo(JGoDocumentChangedEdit e)
    {
        switch (e.getFlags()) {
        case ChangedGeometry:
            e.setNewValue(getBoundingRect());
            break;
        case ChangedVisible:
            e.setNewValueInt(getFlags());
            break;
        default:
            e.setNewValue(saveValue(e.getFlags()));
            break;
        }
    }

    /** Puts back the old (undo) or new (redo) value that the edit recorded. */
    public void changeValue(JGoDocumentChangedEdit e, boolean undo)
    {
        switch (e.getFlags()) {
        case ChangedGeometry:
            Rectangle r = (Rectangle) e.getValue(undo);
            if (r != null)
                setBoundingRect(r);
            break;
        case ChangedVisible:
            setFlags(e.getValueInt(undo));
            break;
        default:
            break;
        }
    }

    // ---- copying ----

    /**
     * Makes a new object of the same class (its no-argument constructor) with this object's bounds
     * and flags, and records it in the environment. Returns null if the environment already holds
     * a copy of this object.
     */
    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        if (env.containsKey(this))
            return null;
        JGoObject o;
        try {
            java.lang.reflect.Constructor c = getClass().getDeclaredConstructor();
            c.setAccessible(true);
            o = (JGoObject) c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot copy " + getClass().getName() + ": " + e);
        }
        env.put(this, o);
        o.myBoundingRect = new Rectangle(myBoundingRect);
        o.myFlags = myFlags;
        return o;
    }

    // ---- mouse and painting ----

    public boolean doMouseClick(int modifiers, Point dc, Point vc, JGoView view)
    {
        return false;
    }

    public boolean doMouseDblClick(int modifiers, Point dc, Point vc, JGoView view)
    {
        return false;
    }

    /** Mouse moving over the object with no button down; return true to keep the cursor set here. */
    public boolean doUncapturedMouseMove(int modifiers, Point dc, Point vc, JGoView view)
    {
        return false;
    }

    public String getToolTipText()
    {
        return null;
    }

    /** Draws the object in document coordinates. */
    public void paint(Graphics2D g, JGoView view)
    {
    }
}
