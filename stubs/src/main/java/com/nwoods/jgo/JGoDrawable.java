/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoDrawable, the shared base of the objects that
 * are outlined with a pen and filled with a brush (rectangles, ports, links).
 */
package com.nwoods.jgo;

import java.awt.Graphics2D;
import java.awt.Shape;

public abstract class JGoDrawable extends JGoObject
{
    private JGoPen myPen = JGoPen.black;
    private JGoBrush myBrush = null;

    public JGoDrawable()
    {
    }

    JGoDrawable(java.awt.Rectangle r)
    {
        super(r);
    }

    public JGoPen getPen() { return myPen; }

    public void setPen(JGoPen p)
    {
        JGoPen old = myPen;
        if (old != p) {
            myPen = p;
            update(ChangedPen, 0, old);
        }
    }

    public JGoBrush getBrush() { return myBrush; }

    public void setBrush(JGoBrush b)
    {
        JGoBrush old = myBrush;
        if (old != b) {
            myBrush = b;
            update(ChangedBrush, 0, old);
        }
    }

    Object saveValue(int flags)
    {
        switch (flags) {
        case ChangedPen: return myPen;
        case ChangedBrush: return myBrush;
        default: return super.saveValue(flags);
        }
    }

    public void changeValue(JGoDocumentChangedEdit e, boolean undo)
    {
        switch (e.getFlags()) {
        case ChangedPen: setPen((JGoPen) e.getValue(undo)); break;
        case ChangedBrush: setBrush((JGoBrush) e.getValue(undo)); break;
        default: super.changeValue(e, undo); break;
        }
    }

    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoDrawable o = (JGoDrawable) super.copyObject(env);
        if (o != null) {
            o.myPen = myPen;
            o.myBrush = myBrush;
        }
        return o;
    }

    /** Fills the shape with the brush and outlines it with the pen. */
    void drawShape(Graphics2D g, Shape s)
    {
        if (myBrush != null && myBrush.getColor() != null) {
            g.setColor(myBrush.getColor());
            g.fill(s);
        }
        if (myPen != null && myPen.getStyle() != JGoPen.NONE) {
            g.setColor(myPen.getColor());
            g.setStroke(myPen.getStroke());
            g.draw(s);
        }
    }
}
