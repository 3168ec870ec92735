/*
 * Stand-in for com.jrefinery.chart.PiePlot of the old chart library com.jrefinery: draws a pie
 * dataset as a pie, one section per category in the series colours, starting at twelve o'clock
 * and going clockwise, with section labels of the chosen type. Label types: 0 none, 1 name,
 * 2 value, 3 percent, 4 name and value, 5 name and percent, 6 value and percent.
 */
package com.jrefinery.chart;

import com.jrefinery.data.Dataset;
import com.jrefinery.data.PieDataset;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.List;

public class PiePlot extends Plot {

    private boolean circular = false;
    private Font sectionLabelFont = new Font("SansSerif", Font.PLAIN, 10);
    private int sectionLabelType = 1;

    public PiePlot() {
        super(null, null);
    }

    public void setCircular(boolean flag) {
        this.circular = flag;
        notifyChanged();
    }

    public void setSectionLabelFont(Font font) {
        this.sectionLabelFont = font;
        notifyChanged();
    }

    public void setSectionLabelType(int type) {
        this.sectionLabelType = type;
        notifyChanged();
    }

    boolean isCompatible(Dataset data) {
        return data == null || data instanceof PieDataset;
    }

    protected void render(Graphics2D g2, Rectangle2D dataArea, DrawInfo info) {
        Dataset dataset = getDataset();
        if (!(dataset instanceof PieDataset)) {
            return;
        }
        PieDataset data = (PieDataset) dataset;
        List categories = data.getCategories();
        if (categories == null) {
            return;
        }
        double total = 0;
        for (int i = 0; i < categories.size(); i++) {
            Number n = data.getValue(categories.get(i));
            if (n != null && n.doubleValue() > 0) {
                total += n.doubleValue();
            }
        }
        if (total <= 0) {
            return;
        }
        // room around the pie for the section labels
        double margin = (sectionLabelType == 0) ? 0.05 : 0.20;
        double w = dataArea.getWidth() * (1 - 2 * margin);
        double h = dataArea.getHeight() * (1 - 2 * margin);
        if (circular) {
            w = Math.min(w, h);
            h = w;
        }
        Rectangle2D pieArea = new Rectangle2D.Double(dataArea.getCenterX() - w / 2, dataArea.getCenterY() - h / 2, w, h);
        g2.setFont(sectionLabelFont);
        FontMetrics fm = g2.getFontMetrics();
        double angle = 90.0;
        for (int i = 0; i < categories.size(); i++) {
            Number n = data.getValue(categories.get(i));
            if (n == null || n.doubleValue() <= 0) {
                continue;
            }
            double extent = -360.0 * n.doubleValue() / total;
            Arc2D arc = new Arc2D.Double(pieArea, angle, extent, Arc2D.PIE);
            g2.setPaint(getSeriesPaint(i));
            g2.fill(arc);
            g2.setPaint((outlinePaint != null) ? outlinePaint : Color.gray);
            g2.draw(arc);
            if (info != null) {
                info.addToolTip(arc, categories.get(i) + " = " + n);
            }
            String label = sectionLabel(categories.get(i), n.doubleValue(), n.doubleValue() / total);
            if (label != null) {
                double mid = Math.toRadians(angle + extent / 2);
                double lx = pieArea.getCenterX() + Math.cos(mid) * (w / 2 + 6);
                double ly = pieArea.getCenterY() - Math.sin(mid) * (h / 2 + 6);
                if (Math.cos(mid) < 0) {
                    lx -= fm.stringWidth(label);
                }
                // keep the label inside the plot
                lx = Math.max(dataArea.getMinX(), Math.min(lx, dataArea.getMaxX() - fm.stringWidth(label)));
                g2.setPaint(Color.black);
                g2.drawString(label, (float) lx, (float) (ly + fm.getAscent() / 2.0));
            }
            angle += extent;
        }
    }

    private String sectionLabel(Object category, double value, double share) {
        String name = String.valueOf(category);
        String number = NumberFormat.getNumberInstance().format(value);
        String percent = NumberFormat.getPercentInstance().format(share);
        switch (sectionLabelType) {
            case 1: return name;
            case 2: return number;
            case 3: return percent;
            case 4: return name + " = " + number;
            case 5: return name + " (" + percent + ")";
            case 6: return number + " (" + percent + ")";
            default: return null;
        }
    }

}
