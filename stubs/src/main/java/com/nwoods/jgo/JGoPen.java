/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoPen, an unchangeable line style (style,
 * width, colour) used to outline shapes and draw links.
 */
package com.nwoods.jgo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.io.Serializable;

public class JGoPen implements Serializable
{
    static final int NONE = 0;
    public static final int SOLID = 1;

    public static final JGoPen black = new JGoPen(SOLID, 1, Color.black);
    public static final JGoPen darkGray = new JGoPen(SOLID, 1, Color.darkGray);

    private final int myStyle;
    private final int myWidth;
    private final Color myColor;
    private transient Stroke myStroke;

    public JGoPen(int style, int width, Color color)
    {
        myStyle = style;
        myWidth = width;
        myColor = color;
    }

    public static JGoPen make(int style, int width, Color color)
    {
        return new JGoPen(style, width, color);
    }

    public int getStyle() { return myStyle; }
    public int getWidth() { return myWidth; }
    public Color getColor() { return myColor; }

    /**
     * This stub's stroke ignores the pen's style and always draws a solid line at least 1 wide,
     * unlike the library, whose dashed and dotted pens give dashed strokes.
     */
    Stroke getStroke()
    {
        if (myStroke == null)
            myStroke = new BasicStroke(Math.max(myWidth, 1), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        return myStroke;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof JGoPen))
            return false;
        JGoPen p = (JGoPen) o;
        return p.myStyle == myStyle && p.myWidth == myWidth
            && (myColor == null ? p.myColor == null : myColor.equals(p.myColor));
    }

    public int hashCode()
    {
        return myStyle * 31 + myWidth * 7 + (myColor == null ? 0 : myColor.hashCode());
    }
}
