/*
 * Stand-in for com.jrefinery.chart.NumberAxis of the old chart library com.jrefinery: a value
 * axis with numeric ticks. The tick step is the smallest of the standard tick units whose
 * labels fit along the axis; labels are written by valueToString.
 */
package com.jrefinery.chart;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class NumberAxis extends ValueAxis {

    /** Most ticks an axis will draw. */
    private static final int MAX_TICKS = 500;

    protected boolean autoRangeIncludesZero = true;
    protected TickUnits standardTickUnits = createDefaultTickUnits();
    protected NumberTickUnit tickUnit = new NumberTickUnit(new Double(1.0), new DecimalFormat("0"));

    /** Tick values and labels of the last layout. */
    private List tickValues = new ArrayList();
    private List tickLabels = new ArrayList();

    protected NumberAxis(String label) {
        super(label);
    }

    public void setAutoRangeIncludesZero(boolean flag) {
        this.autoRangeIncludesZero = flag;
        notifyChanged();
    }

    public void setStandardTickUnits(TickUnits units) {
        this.standardTickUnits = units;
        notifyChanged();
    }

    public NumberTickUnit getTickUnit() {
        return tickUnit;
    }

    /**
     * The label of a tick value, written in the format of the current tick unit.
     */
    public String valueToString(double value) {
        return tickUnit.valueToString(value);
    }

    public void autoAdjustRange(double lower, double upper) {
        if (Double.isNaN(lower) || Double.isNaN(upper)) {
            return;
        }
        if (autoRangeIncludesZero) {
            lower = Math.min(lower, 0.0);
            upper = Math.max(upper, 0.0);
        }
        if (lower == upper) {
            double half = (lower == 0.0) ? 1.0 : Math.abs(lower) * 0.1;
            lower -= half;
            upper += half;
        }
        minimumAxisValue = lower;
        maximumAxisValue = upper;
    }

    /**
     * Picks the tick unit for an axis of the given length and works out the tick values and
     * labels.
     */
    void refreshTicks(Graphics2D g2, double length) {
        tickValues.clear();
        tickLabels.clear();
        double range = maximumAxisValue - minimumAxisValue;
        if (!(range > 0) || Double.isInfinite(range) || length <= 0) {
            return;
        }
        FontMetrics fm = g2.getFontMetrics(tickLabelFont);
        TickUnits units = (standardTickUnits != null && standardTickUnits.size() > 0)
                ? standardTickUnits : createDefaultTickUnits();
        TickUnit unit = units.getNearestTickUnit(new Double(range * fm.getHeight() / length));
        while (unit != null) {
            double size = unit.getValue().doubleValue();
            double count = (size > 0) ? range / size : Double.POSITIVE_INFINITY;
            double labelSize = labelSizeAlongAxis(fm, unit);
            TickUnit larger = units.getLargerTickUnit(unit);
            if (larger == null || (count <= MAX_TICKS && count * (labelSize + 12) <= length)) {
                break;
            }
            unit = larger;
        }
        if (unit instanceof NumberTickUnit) {
            tickUnit = (NumberTickUnit) unit;
        }
        double size = tickUnit.getValue().doubleValue();
        if (!(size > 0) || range / size > MAX_TICKS) {
            return;
        }
        double first = Math.ceil(minimumAxisValue / size) * size;
        for (int i = 0; ; i++) {
            double value = first + i * size;
            if (value > maximumAxisValue + size * 1e-9) {
                break;
            }
            tickValues.add(new Double(value));
            tickLabels.add(tickLabelsVisible ? valueToString(value) : "");
        }
    }

    /** Room one label takes along the axis. */
    private double labelSizeAlongAxis(FontMetrics fm, TickUnit unit) {
        if (isVertical() || hasVerticalTickLabels()) {
            return fm.getHeight();
        }
        return Math.max(fm.stringWidth(unit.valueToString(minimumAxisValue)),
                fm.stringWidth(unit.valueToString(maximumAxisValue)));
    }

    /** True where tick labels are written across a horizontal axis. */
    boolean hasVerticalTickLabels() {
        return false;
    }

    double reserveSpace(Graphics2D g2, Plot plot, Rectangle2D plotArea) {
        // the other axis takes some of the length; 40 pixels is a fair guess before layout
        double length = isVertical() ? plotArea.getHeight() - 40 : plotArea.getWidth() - 40;
        refreshTicks(g2, length);
        FontMetrics fm = g2.getFontMetrics(tickLabelFont);
        double labels = 0;
        if (tickLabelsVisible) {
            if (isVertical() || hasVerticalTickLabels()) {
                for (int i = 0; i < tickLabels.size(); i++) {
                    labels = Math.max(labels, fm.stringWidth((String) tickLabels.get(i)));
                }
            } else {
                labels = fm.getHeight();
            }
            labels += TICK_LABEL_GAP;
        }
        reserved = (tickMarksVisible ? TICK_MARK_LENGTH : 0) + labels + labelSpace(g2);
        return reserved;
    }

    double rightOverhang(Graphics2D g2) {
        if (isVertical() || hasVerticalTickLabels() || !tickLabelsVisible || tickLabels.isEmpty()) {
            return 0;
        }
        String last = (String) tickLabels.get(tickLabels.size() - 1);
        return g2.getFontMetrics(tickLabelFont).stringWidth(last) / 2.0;
    }

    void draw(Graphics2D g2, Plot plot, Rectangle2D dataArea) {
        drawAxisLine(g2, dataArea);
        g2.setFont(tickLabelFont);
        FontMetrics fm = g2.getFontMetrics();
        double mark = tickMarksVisible ? TICK_MARK_LENGTH : 0;
        for (int i = 0; i < tickValues.size(); i++) {
            double value = ((Double) tickValues.get(i)).doubleValue();
            double pos = translateValueToJava2D(value, dataArea);
            String text = (String) tickLabels.get(i);
            g2.setPaint(java.awt.Color.gray);
            if (isVertical()) {
                if (tickMarksVisible) {
                    g2.draw(new Line2D.Double(dataArea.getMinX() - mark, pos, dataArea.getMinX(), pos));
                }
                if (tickLabelsVisible && text.length() > 0) {
                    g2.setPaint(tickLabelPaint);
                    float x = (float) (dataArea.getMinX() - mark - TICK_LABEL_GAP - fm.stringWidth(text));
                    float y = (float) (pos + fm.getAscent() / 2.0 - 1);
                    g2.drawString(text, x, y);
                }
            } else {
                if (tickMarksVisible) {
                    g2.draw(new Line2D.Double(pos, dataArea.getMaxY(), pos, dataArea.getMaxY() + mark));
                }
                if (tickLabelsVisible && text.length() > 0) {
                    g2.setPaint(tickLabelPaint);
                    if (hasVerticalTickLabels()) {
                        double x = pos + fm.getAscent() / 2.0 - 1;
                        double y = dataArea.getMaxY() + mark + TICK_LABEL_GAP + fm.stringWidth(text);
                        drawRotatedString(g2, text, x, y);
                    } else {
                        float x = (float) (pos - fm.stringWidth(text) / 2.0);
                        float y = (float) (dataArea.getMaxY() + mark + TICK_LABEL_GAP + fm.getAscent());
                        g2.drawString(text, x, y);
                    }
                }
            }
        }
        drawLabel(g2, dataArea);
    }

    void drawGridLines(Graphics2D g2, Rectangle2D dataArea) {
        if (!gridLinesVisible) {
            return;
        }
        g2.setPaint(gridPaint);
        g2.setStroke(gridStroke);
        for (int i = 0; i < tickValues.size(); i++) {
            double pos = translateValueToJava2D(((Double) tickValues.get(i)).doubleValue(), dataArea);
            if (isVertical()) {
                g2.draw(new Line2D.Double(dataArea.getMinX(), pos, dataArea.getMaxX(), pos));
            } else {
                g2.draw(new Line2D.Double(pos, dataArea.getMinY(), pos, dataArea.getMaxY()));
            }
        }
        g2.setStroke(new java.awt.BasicStroke(1.0f));
    }

    /** Steps of 1, 2 and 5 times the powers of ten, used until the program sets its own. */
    static TickUnits createDefaultTickUnits() {
        TickUnits units = new TickUnits();
        for (int exp = -8; exp <= 12; exp++) {
            double power = Math.pow(10.0, exp);
            DecimalFormat format;
            if (exp < 0) {
                StringBuffer pattern = new StringBuffer("0.");
                for (int i = 0; i < -exp; i++) {
                    pattern.append('0');
                }
                format = new DecimalFormat(pattern.toString());
            } else if (exp < 9) {
                format = new DecimalFormat("#,##0");
            } else {
                format = new DecimalFormat("0.###E0");
            }
            units.add(new NumberTickUnit(new Double(power), format));
            units.add(new NumberTickUnit(new Double(2 * power), format));
            units.add(new NumberTickUnit(new Double(5 * power), format));
        }
        return units;
    }

}
