/*
 * Stand-in for the diagram library com.nwoods.jgo: JGo3DRect, a rectangle drawn with a raised
 * bevel.
 */
package com.nwoods.jgo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public class JGo3DRect extends JGoRectangle
{
    public JGo3DRect()
    {
    }

    public void paint(Graphics2D g, JGoView view)
    {
        Rectangle r = getBoundingRect();
        Color c = getBrush() != null ? getBrush().getColor() : null;
        if (c == null && getPen() != null)
            c = getPen().getColor();
        if (c == null)
            c = Color.lightGray;
        g.setColor(c);
        g.fill3DRect(r.x, r.y, r.width, r.height, true);
    }
}
