package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import com.jrefinery.data.XYDataset;

import java.util.Vector;

import org.junit.Test;

public class LiftChartBuilderTest {

    /**
     * One row per predictor; these tests use a single predictor.
     */
    private static double[][] row(double... v) {
        return new double[][] {v};
    }

    private static void assertPoints(XYDataset data, double[] x, double[] y) {
        assertEquals(x.length, data.getItemCount(0));
        for (int i = 0; i < x.length; i++) {
            assertEquals("x" + i, x[i], data.getXValue(0, i).doubleValue(), 1e-9);
            assertEquals("y" + i, y[i], data.getYValue(0, i).doubleValue(), 1e-9);
        }
    }

    /**
     * The lift frame's three charts come from one predictor's result rows: a leading point is
     * added, a leading NaN lift is filled in, the lift curve starts at x 10 and ROC is scaled to
     * proportions.
     */
    @Test
    public void buildsTheLiftChartPoints() {
        Vector names = new Vector();
        names.add("score");
        // Rows in order: x percents, gain, lift, ROC x percents.
        LiftChartBuilder builder = new LiftChartBuilder(names,
                row(25, 50, 75, 100), row(40, 70, 90, 100), row(Double.NaN, 1.4, 1.2, 1.0),
                row(10, 30, 60, 100));

        // the NaN takes 4 times the value two cells on, before the leading point is added
        assertEquals(4.8, builder.getMaxLiftChartVal(), 1e-9);

        XYDataset[] gain = builder.createDatasets(0);
        assertEquals(1, gain.length);
        // The gain curve gets a leading (0, 0) point.
        assertPoints(gain[0], new double[] {0, 25, 50, 75, 100}, new double[] {0, 40, 70, 90, 100});

        XYDataset[] lift = builder.createDatasets(1);
        // The lift curve's leading point sits at x 10 and repeats the first lift value, 4.8.
        assertPoints(lift[0], new double[] {10, 25, 50, 75, 100}, new double[] {4.8, 4.8, 1.4, 1.2, 1.0});

        XYDataset[] roc = builder.createDatasets(2);
        // ROC x comes from the fourth row and y from the gain row, both divided by 100, e.g. 30
        // gives .3, with (0, 0) added in front.
        assertPoints(roc[0], new double[] {0, .1, .3, .6, 1}, new double[] {0, .4, .7, .9, 1});

        assertEquals("score", builder.getInputName(0));
        // An index with no name gives the index as text.
        assertEquals("1", builder.getInputName(1));
    }

}
