/*
 * Stand-in for com.jrefinery.chart.Plot of the old chart library com.jrefinery: the part of a
 * chart inside its titles and legend. It keeps the axes (0 = horizontal, 1 = vertical), the
 * colours of the series and the background and outline. draw() lays the axes out around the
 * data area, fits auto-range axes to the data, draws background, grid lines and axes, and has
 * the subclass draw the data into the data area.
 */
package com.jrefinery.chart;

import com.jrefinery.data.Dataset;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

public abstract class Plot {

    public static final Insets DEFAULT_INSETS = new Insets(2, 2, 2, 2);
    public static final Paint DEFAULT_BACKGROUND_PAINT = Color.white;
    public static final Stroke DEFAULT_OUTLINE_STROKE = new BasicStroke(0.5f);
    public static final Paint DEFAULT_OUTLINE_PAINT = Color.gray;

    /** Series colours used when the program sets none. */
    private static final Paint[] DEFAULT_SERIES_PAINT = {
        Color.red, Color.blue, Color.green, Color.orange, Color.magenta, Color.cyan,
        Color.pink, Color.gray, Color.darkGray, Color.yellow
    };

    protected JFreeChart chart;
    protected Axis horizontalAxis;
    protected Axis verticalAxis;
    protected Insets insets = DEFAULT_INSETS;
    protected Paint backgroundPaint = DEFAULT_BACKGROUND_PAINT;
    protected Image backgroundImage;
    protected float backgroundAlpha = 1.0f;
    protected Stroke outlineStroke = DEFAULT_OUTLINE_STROKE;
    protected Paint outlinePaint = DEFAULT_OUTLINE_PAINT;
    protected float foregroundAlpha = 1.0f;
    protected Paint[] seriesPaint;
    protected Stroke[] seriesStroke;
    protected Paint[] seriesOutlinePaint;

    protected Plot(Axis horizontalAxis, Axis verticalAxis) {
        this.horizontalAxis = horizontalAxis;
        this.verticalAxis = verticalAxis;
        // an axis shared by several plots reports its changes to the first of them
        if (horizontalAxis != null && horizontalAxis.plot == null) {
            horizontalAxis.setPlot(this);
        }
        if (verticalAxis != null && verticalAxis.plot == null) {
            verticalAxis.setPlot(this);
        }
    }

    public JFreeChart getChart() {
        return chart;
    }

    public void setChart(JFreeChart chart) {
        this.chart = chart;
    }

    /** The dataset of the chart this plot belongs to. */
    public Dataset getDataset() {
        return (chart == null) ? null : chart.getDataset();
    }

    /**
     * Axis 0 is the horizontal axis, axis 1 the vertical one.
     */
    public Axis getAxis(int index) {
        if (index == 0) {
            return horizontalAxis;
        }
        if (index == 1) {
            return verticalAxis;
        }
        return null;
    }

    public Axis getHorizontalAxis() {
        return horizontalAxis;
    }

    public Axis getVerticalAxis() {
        return verticalAxis;
    }

    public void setHorizontalAxis(Axis axis) {
        this.horizontalAxis = axis;
        if (axis != null) {
            axis.setPlot(this);
        }
        notifyChanged();
    }

    public void setVerticalAxis(Axis axis) {
        this.verticalAxis = axis;
        if (axis != null) {
            axis.setPlot(this);
        }
        notifyChanged();
    }

    public Insets getInsets() {
        return insets;
    }

    public void setInsets(Insets insets) {
        this.insets = insets;
        notifyChanged();
    }

    public Paint getBackgroundPaint() {
        return backgroundPaint;
    }

    public void setBackgroundPaint(Paint paint) {
        this.backgroundPaint = paint;
        notifyChanged();
    }

    public Paint getOutlinePaint() {
        return outlinePaint;
    }

    public void setOutlinePaint(Paint paint) {
        this.outlinePaint = paint;
        notifyChanged();
    }

    public Stroke getOutlineStroke() {
        return outlineStroke;
    }

    public void setOutlineStroke(Stroke stroke) {
        this.outlineStroke = stroke;
        notifyChanged();
    }

    /**
     * Sets the series colours; series past the end of the array reuse them from the start.
     */
    public void setSeriesPaint(Paint[] paint) {
        this.seriesPaint = paint;
        notifyChanged();
    }

    public Paint getSeriesPaint(int index) {
        Paint[] paints = (seriesPaint != null && seriesPaint.length > 0) ? seriesPaint : DEFAULT_SERIES_PAINT;
        Paint paint = paints[Math.abs(index) % paints.length];
        return (paint != null) ? paint : DEFAULT_SERIES_PAINT[Math.abs(index) % DEFAULT_SERIES_PAINT.length];
    }

    public Stroke getSeriesStroke(int index) {
        if (seriesStroke != null && seriesStroke.length > 0 && seriesStroke[Math.abs(index) % seriesStroke.length] != null) {
            return seriesStroke[Math.abs(index) % seriesStroke.length];
        }
        return new BasicStroke(1.0f);
    }

    public Paint getSeriesOutlinePaint(int index) {
        if (seriesOutlinePaint != null && seriesOutlinePaint.length > 0
                && seriesOutlinePaint[Math.abs(index) % seriesOutlinePaint.length] != null) {
            return seriesOutlinePaint[Math.abs(index) % seriesOutlinePaint.length];
        }
        return Color.gray;
    }

    /** Tells the chart (and so its panels) that the plot changed. */
    protected void notifyChanged() {
        if (chart != null) {
            chart.fireChartChanged();
        }
    }

    /** Whether this plot can show the dataset; JFreeChart refuses the pair otherwise. */
    boolean isCompatible(Dataset data) {
        return true;
    }

    /**
     * Draws the plot into the area: background, grid lines, data, outline and axes.
     */
    public void draw(Graphics2D g2, Rectangle2D plotArea, DrawInfo info) {
        Insets in = (insets != null) ? insets : DEFAULT_INSETS;
        Rectangle2D area = new Rectangle2D.Double(plotArea.getX() + in.left, plotArea.getY() + in.top,
                Math.max(0, plotArea.getWidth() - in.left - in.right),
                Math.max(0, plotArea.getHeight() - in.top - in.bottom));
        if (info != null) {
            info.setPlotArea(area);
        }
        adjustAxisRanges();
        double left = (verticalAxis != null) ? verticalAxis.reserveSpace(g2, this, area) : 0;
        double bottom = (horizontalAxis != null) ? horizontalAxis.reserveSpace(g2, this, area) : 0;
        double right = (horizontalAxis != null) ? Math.max(0, horizontalAxis.rightOverhang(g2) - in.right) : 0;
        Rectangle2D dataArea = new Rectangle2D.Double(area.getX() + left, area.getY(),
                Math.max(0, area.getWidth() - left - right), Math.max(0, area.getHeight() - bottom));
        if (info != null) {
            info.setDataArea(dataArea);
        }
        if (backgroundPaint != null) {
            g2.setPaint(backgroundPaint);
            g2.fill(dataArea);
        }
        if (backgroundImage != null) {
            Composite saved = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, backgroundAlpha));
            g2.drawImage(backgroundImage, (int) dataArea.getX(), (int) dataArea.getY(),
                    (int) dataArea.getWidth(), (int) dataArea.getHeight(), null);
            g2.setComposite(saved);
        }
        if (horizontalAxis instanceof ValueAxis) {
            ((ValueAxis) horizontalAxis).drawGridLines(g2, dataArea);
        }
        if (verticalAxis instanceof ValueAxis) {
            ((ValueAxis) verticalAxis).drawGridLines(g2, dataArea);
        }
        Shape savedClip = g2.getClip();
        Composite savedComposite = g2.getComposite();
        g2.clip(dataArea);
        if (foregroundAlpha < 1.0f) {
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, foregroundAlpha));
        }
        g2.setStroke(new BasicStroke(1.0f));
        render(g2, dataArea, info);
        g2.setComposite(savedComposite);
        g2.setClip(savedClip);
        if (outlinePaint != null && outlineStroke != null) {
            g2.setPaint(outlinePaint);
            g2.setStroke(outlineStroke);
            g2.draw(dataArea);
        }
        g2.setStroke(new BasicStroke(1.0f));
        if (horizontalAxis != null) {
            horizontalAxis.draw(g2, this, dataArea);
        }
        if (verticalAxis != null) {
            verticalAxis.draw(g2, this, dataArea);
        }
    }

    /**
     * Fits the axes whose auto range is on to the data; called before the axes are laid out.
     */
    protected void adjustAxisRanges() {
    }

    /**
     * Draws the data into the data area; tool tip areas go into info (which may be null).
     */
    protected abstract void render(Graphics2D g2, Rectangle2D dataArea, DrawInfo info);

}
