/*
 * Stand-in for com.jrefinery.chart.TextTitle of the old chart library com.jrefinery: a line of
 * text drawn centred across the top of a chart.
 */
package com.jrefinery.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class TextTitle {

    private static final Font DEFAULT_FONT = new Font("SansSerif", Font.PLAIN, 12);

    private String text;
    private Font font;

    public TextTitle(String text) {
        this(text, DEFAULT_FONT);
    }

    public TextTitle(String text, Font font) {
        this.text = text;
        this.font = (font != null) ? font : DEFAULT_FONT;
    }

    /** Draws the title at the top of the area and returns the area left below it. */
    Rectangle2D draw(Graphics2D g2, Rectangle2D area) {
        if (text == null || text.length() == 0) {
            return area;
        }
        g2.setFont(font);
        g2.setPaint(Color.black);
        FontMetrics fm = g2.getFontMetrics();
        double height = fm.getHeight() + 4;
        float x = (float) (area.getCenterX() - fm.stringWidth(text) / 2.0);
        float y = (float) (area.getY() + 2 + fm.getAscent());
        g2.drawString(text, x, y);
        return new Rectangle2D.Double(area.getX(), area.getY() + height, area.getWidth(),
                Math.max(0, area.getHeight() - height));
    }

}
