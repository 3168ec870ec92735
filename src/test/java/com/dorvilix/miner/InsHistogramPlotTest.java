/*
 * Draws a four-bin histogram with counts 2, 0, 4 and 1 into a 400 by 300 image and measures the
 * red bars column by column. The outermost red columns give the data width, the middle column of
 * each bin gives its bar height, and the heights must keep the ratios of the counts.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jrefinery.chart.DrawInfo;
import com.jrefinery.chart.HorizontalNumberAxis;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.VerticalNumberAxis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class InsHistogramPlotTest {

    /** Height in pixels of the red run in column x. */
    private static int redHeight(BufferedImage image, int x) {
        // Counts every red pixel in the column, so any other red pixels there add to the height.
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            if (image.getRGB(x, y) == Color.red.getRGB()) {
                n++;
            }
        }
        return n;
    }

    /**
     * A histogram chart as the cluster charts build it, drawn into an image: the bins split the
     * plot width evenly and each bar's height follows its count.
     */
    @Test
    public void drawsEachBinAsABarOfItsCount() {
        InsDefaultHistogramDataset data = new InsDefaultHistogramDataset(new Object[][] {
            {new Double(2)}, {new Double(0)}, {new Double(4)}, {new Double(1)}});
        HorizontalNumberAxis bins = new HorizontalNumberAxis("range");
        bins.setAxisRange(0, 4);
        VerticalNumberAxis counts = new VerticalNumberAxis("counts");
        // With both axes fixed at 0 to 4 and auto range off, a count of 4 fills the full data
        // height.
        counts.setAxisRange(0, 4);
        counts.setAutoRange(false);
        counts.setGridLinesVisible(false);
        InsHistogramPlot plot = new InsHistogramPlot(bins, counts, new InsHistogramRenderer());
        plot.setSeriesPaint(new Paint[] {Color.red});
        plot.setInsets(new Insets(5, 2, 5, 10));
        JFreeChart chart = new JFreeChart(data, plot, "column", JFreeChart.DEFAULT_TITLE_FONT, false);

        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = image.createGraphics();
        // Anti-aliasing and grid lines are off, so bar pixels are exactly red and no blended edge
        // colors are drawn.
        chart.setAntiAlias(false);
        chart.draw(g2, new Rectangle2D.Double(0, 0, 400, 300), new DrawInfo());
        g2.dispose();

        // the red bars span the data area's width
        int left = -1;
        int right = -1;
        for (int x = 0; x < image.getWidth(); x++) {
            if (redHeight(image, x) > 0) {
                if (left < 0) {
                    left = x;
                }
                right = x;
            }
        }
        assertTrue("no bars drawn", left >= 0);
        // For example, bars spanning columns 20 to 379 give a bin 90 wide, sampled at columns 65,
        // 155, 245 and 335.
        double bin = (right - left + 1) / 4.0;
        int h0 = redHeight(image, (int) (left + bin * 0.5));
        int h1 = redHeight(image, (int) (left + bin * 1.5));
        int h2 = redHeight(image, (int) (left + bin * 2.5));
        int h3 = redHeight(image, (int) (left + bin * 3.5));
        assertEquals(0, h1);
        // Bin 2 counts 4 against bin 0's 2, and bin 3 counts 1, so the heights double and halve,
        // within 3 pixels for rounding.
        assertEquals(2.0 * h0, h2, 3);
        assertEquals(h0 / 2.0, h3, 3);
        assertTrue(h2 > 100);
    }

}
