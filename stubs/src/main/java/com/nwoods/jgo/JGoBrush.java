/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoBrush, an unchangeable fill (style, colour).
 */
package com.nwoods.jgo;

import java.awt.Color;
import java.io.Serializable;

public class JGoBrush implements Serializable
{
    static final int SOLID = 1;

    public static final JGoBrush darkGray = new JGoBrush(SOLID, Color.darkGray);
    public static final JGoBrush lightGray = new JGoBrush(SOLID, Color.lightGray);

    private final int myStyle;
    private final Color myColor;

    public JGoBrush(int style, Color color)
    {
        myStyle = style;
        myColor = color;
    }

    public int getStyle() { return myStyle; }

    Color getColor() { return myStyle == 0 ? null : myColor; }
}
