/*
 * Stand-in for com.jrefinery.chart.Legend of the old chart library com.jrefinery: a key drawn
 * along the bottom of a chart, one coloured square and name per series of the chart's dataset
 * (per category for a pie dataset), in the plot's series colours. Series without a name are
 * left out.
 */
package com.jrefinery.chart;

import com.jrefinery.data.Dataset;
import com.jrefinery.data.PieDataset;
import com.jrefinery.data.SeriesDataset;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class Legend {

    private static final double BOX = 8;
    private static final double GAP = 4;

    private Font itemFont = new Font("SansSerif", Font.PLAIN, 10);

    Legend() {
    }

    /**
     * Draws the legend at the bottom of the area (at most a third of its height) and returns
     * the area left above it.
     */
    Rectangle2D draw(Graphics2D g2, Rectangle2D area, JFreeChart chart) {
        List names = new ArrayList();
        List indices = new ArrayList();
        Dataset data = chart.getDataset();
        if (data instanceof SeriesDataset) {
            SeriesDataset series = (SeriesDataset) data;
            for (int i = 0; i < series.getSeriesCount(); i++) {
                String name = series.getSeriesName(i);
                if (name != null && name.length() > 0) {
                    names.add(name);
                    indices.add(new Integer(i));
                }
            }
        } else if (data instanceof PieDataset && ((PieDataset) data).getCategories() != null) {
            List categories = ((PieDataset) data).getCategories();
            for (int i = 0; i < categories.size(); i++) {
                names.add(String.valueOf(categories.get(i)));
                indices.add(new Integer(i));
            }
        }
        if (names.isEmpty()) {
            return area;
        }
        g2.setFont(itemFont);
        FontMetrics fm = g2.getFontMetrics();
        double rowHeight = Math.max(BOX, fm.getHeight()) + GAP;
        // lay the items out in rows
        List rows = new ArrayList();
        List row = new ArrayList();
        double rowWidth = 0;
        for (int i = 0; i < names.size(); i++) {
            double width = BOX + GAP + fm.stringWidth((String) names.get(i)) + 3 * GAP;
            if (!row.isEmpty() && rowWidth + width > area.getWidth()) {
                rows.add(row);
                row = new ArrayList();
                rowWidth = 0;
            }
            row.add(new Integer(i));
            rowWidth += width;
        }
        rows.add(row);
        int maxRows = Math.max(1, (int) (area.getHeight() / 3 / rowHeight));
        int shown = Math.min(rows.size(), maxRows);
        double height = shown * rowHeight + GAP;
        double y = area.getMaxY() - height + GAP;
        Plot plot = chart.getPlot();
        for (int r = 0; r < shown; r++) {
            List items = (List) rows.get(r);
            double width = 0;
            for (int k = 0; k < items.size(); k++) {
                int i = ((Integer) items.get(k)).intValue();
                width += BOX + GAP + fm.stringWidth((String) names.get(i)) + 3 * GAP;
            }
            double x = area.getCenterX() - width / 2;
            for (int k = 0; k < items.size(); k++) {
                int i = ((Integer) items.get(k)).intValue();
                String name = (String) names.get(i);
                Rectangle2D box = new Rectangle2D.Double(x, y + (rowHeight - GAP - BOX) / 2, BOX, BOX);
                g2.setPaint(plot.getSeriesPaint(((Integer) indices.get(i)).intValue()));
                g2.fill(box);
                g2.setPaint(Color.gray);
                g2.draw(box);
                g2.setPaint(Color.black);
                g2.drawString(name, (float) (x + BOX + GAP), (float) (y + fm.getAscent()));
                x += BOX + GAP + fm.stringWidth(name) + 3 * GAP;
            }
            y += rowHeight;
        }
        return new Rectangle2D.Double(area.getX(), area.getY(), area.getWidth(),
                Math.max(0, area.getHeight() - height));
    }

}
