/*
 * Stand-in for the statistics engine client's text printer (com.dorvilix.splus.TextPrinter):
 * paginates a string in a font for java.awt.print (Printable contract).
 */
package com.dorvilix.splus;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

public class TextPrinter {
    private final String[] m_lines;
    private final Font m_font;
    private PageFormat m_pageFormat = new PageFormat();

    public TextPrinter(String text, Font font) {
        m_lines = (text == null ? "" : text).replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        m_font = font;
    }

    /** Pages for the page format last printed with, or the default page format before that. */
    public int getNumberOfPages() {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        try {
            int perPage = linesPerPage(g.getFontMetrics(m_font), m_pageFormat);
            return (m_lines.length + perPage - 1) / perPage;
        } finally {
            g.dispose();
        }
    }

    public int print(Graphics g, PageFormat pf, int pageIndex) {
        m_pageFormat = pf;
        g.setFont(m_font);
        FontMetrics fm = g.getFontMetrics();
        int perPage = linesPerPage(fm, pf);
        int first = pageIndex * perPage;
        if (pageIndex < 0 || first >= m_lines.length) {
            return Printable.NO_SUCH_PAGE;
        }
        int x = (int) pf.getImageableX();
        int y = (int) pf.getImageableY() + fm.getAscent();
        int last = Math.min(m_lines.length, first + perPage);
        for (int i = first; i < last; i++) {
            g.drawString(m_lines[i].replace("\t", "        "), x, y);
            y += fm.getHeight();
        }
        return Printable.PAGE_EXISTS;
    }

    private static int linesPerPage(FontMetrics fm, PageFormat pf) {
        return Math.max(1, (int) (pf.getImageableHeight() / fm.getHeight()));
    }
}
