/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoRectangle, a rectangle drawn with its pen
 * and brush.
 */
package com.nwoods.jgo;

import java.awt.Graphics2D;

public class JGoRectangle extends JGoDrawable
{
    public JGoRectangle()
    {
        setBrush(new JGoBrush(JGoBrush.SOLID, java.awt.Color.white));
    }

    JGoRectangle(java.awt.Rectangle r)
    {
        super(r);
    }

    public void paint(Graphics2D g, JGoView view)
    {
        drawShape(g, getBoundingRect());
    }
}
