/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoHandle, a small square a view shows on a
 * selected object; dragging a resize handle resizes the object.
 */
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class JGoHandle extends JGoRectangle
{
    private final JGoObject myHandleFor;
    final int mySpot;          // the spot of the object it resizes (1..8), or -1 (not a resize handle)

    JGoHandle(Rectangle r, JGoObject handleFor, int spot)
    {
        super(r);
        myHandleFor = handleFor;
        mySpot = spot;
    }

    public Object getHandleFor()
    {
        return myHandleFor;
    }

    public void paint(Graphics2D g, JGoView view)
    {
        Rectangle r = getBoundingRect();
        g.setColor(mySpot < 0 ? Color.white : Color.green.darker());
        g.fill(r);
        g.setColor(Color.black);
        g.drawRect(r.x, r.y, r.width, r.height);
    }
}
