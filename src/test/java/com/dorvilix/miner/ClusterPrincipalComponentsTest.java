/*
 * Runs K-Means and Principal Components nodes on small CSV inputs through ExpressionNetworkRunner
 * and checks their output rows against values computed independently in the test. The K-Means
 * tests also read the files the node leaves in the temporary folder (the model and the chart's bin
 * counts). The Principal Components test compares score variances with eigenvalues computed by
 * Commons Math.
 */
package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.moment.Variance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * K-Means and Principal Components through the batch network path (read text -> node -> write
 * text), with the node properties as their dialogs save them, on the engine stand-in.
 */
public class ClusterPrincipalComponentsTest {

    /**
     * The runner writes each node's files into this folder under names such as "2-model.ncf".
     */
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** Three clear groups, centres sampled from the whole set (the node runs the proc twice). */
    @Test
    public void kMeansPutsTheRowsOfEachGroupTogether() throws Exception {
        // Fifteen points in three groups of five: group a lies around (1, 2), group b around (8,
        // 8), and group c around (1, 9).
        double[][] xy = {{1, 2}, {1.2, 1.8}, {0.8, 2.2}, {1.1, 2.1}, {0.9, 1.9},
                         {8, 8}, {8.2, 7.9}, {7.8, 8.1}, {8.1, 8.2}, {7.9, 7.8},
                         {1, 9}, {1.2, 9.1}, {0.9, 8.8}, {1.1, 9.2}, {0.8, 9}};
        StringBuilder csv = new StringBuilder("g,x,y\n");
        for (int i = 0; i < xy.length; i++)
            csv.append("abc".charAt(i / 5)).append(',').append(xy[i][0]).append(',').append(xy[i][1]).append('\n');
        XTProps props = new XTProps();
        props.set(ClusterEngineNode.DISPLAY_COLUMNS_ATTRIBUTE_TAG, "x", "continuous");
        props.set(ClusterEngineNode.DISPLAY_COLUMNS_ATTRIBUTE_TAG, "y", "continuous");
        props.set(ClusterEngineNode.NUM_CLUSTERS_ATTRIBUTE_TAG, "3");
        props.set(ClusterEngineNode.INITIALIZING_CENTER_ATTRIBUTE_TAG, ClusterEngineNode.SAMPLING_FROM_ENTIRE_SET_ATTRIBUTE_TAG);
        props.set(ClusterEngineNode.SCALE_ATTRIBUTE_TAG, ClusterEngineNode.ST_DEV_SCALE_ATTRIBUTE_TAG);
        props.set("randomSeed", "enterSeed");
        // A fixed seed makes the sampled starting centres, and so the cluster numbers, the same on
        // every run.
        props.set("randomSeedValue", "7");
        props.set(new String[] {"newColumns", "clusterMembership"}, "true");
        props.set(new String[] {"newColumns", "distanceToCenter"}, "true");
        props.set(new String[] {"copyInputColumns", "clusterColumns"}, "true");
        props.set(new String[] {"copyInputColumns", "clusterOther"}, "true");
        props.set(ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG, "true");

        List<String[]> rows = new ExpressionNetworkRunner(m_tmp.getRoot()).run(csv.toString(), ClusterEngineNode.class.getName(), props);

        // The cluster columns x and y and the other column g are copied through, and the
        // membership and distance columns are appended after them.
        assertEquals("[g, x, y, PREDICT.membership, PREDICT.distance]", Arrays.toString(rows.get(0)));
        Map<String, String> clusterOfGroup = new HashMap<String, String>();
        for (int i = 1; i < rows.size(); i++) {
            String before = clusterOfGroup.put(rows.get(i)[0], rows.get(i)[3]);
            if (before != null)
                assertEquals("row " + i, before, rows.get(i)[3]);
        }
        assertEquals(3, new HashSet<String>(clusterOfGroup.values()).size());
        // distance of row 1 to the mean of group a, in units of each column's standard deviation
        double[] x = new double[15], y = new double[15];
        for (int i = 0; i < 15; i++) {
            x[i] = xy[i][0];
            y[i] = xy[i][1];
        }
        double sx = new StandardDeviation().evaluate(x), sy = new StandardDeviation().evaluate(y);
        // Group a's mean is (1.0, 2.0), the average of x = 1, 1.2, 0.8, 1.1, 0.9 and of y = 2,
        // 1.8, 2.2, 2.1, 1.9; row 1 lies exactly on it, so its distance is 0, and row 2 is 0.2
        // from the mean in each column, each offset divided by that column's standard deviation
        // over all 15 rows.
        double dist = Math.hypot((1 - 1.0) / sx, (2 - 2.0) / sy);
        double dist2 = Math.hypot((1.2 - 1.0) / sx, (1.8 - 2.0) / sy);
        assertEquals(dist, Double.parseDouble(rows.get(1)[4]), 1e-5);
        assertEquals(dist2, Double.parseDouble(rows.get(2)[4]), 1e-5);
        // the node keeps the model (for its view and Predict): group a's cluster is centred on its mean
        XMLTree model = XMLTree.readFromFile(new File(m_tmp.getRoot(), "2-model.ncf").getPath());
        NodeList clusters = model.getXML().getElementsByTagName("Cluster");
        assertEquals(3, clusters.getLength());
        // Membership numbers start at 1, so membership - 1 picks the matching Cluster element in
        // document order.
        Element a = (Element) clusters.item(Integer.parseInt(rows.get(1)[3]) - 1);
        assertEquals("5", a.getAttribute("size"));
        // The centre is stored as space-separated coordinates in the data's own units, not the
        // scaled ones, so group a's centre reads 1.0 and 2.0.
        String[] center = a.getTextContent().trim().split(" ");
        assertEquals(1.0, Double.parseDouble(center[0]), 1e-9);
        assertEquals(2.0, Double.parseDouble(center[1]), 1e-9);
    }

    /** The chart's bin counts take each row once when the last block is short. */
    @Test
    public void kMeansChartCountsEachRowOnce() throws Exception {
        StringBuilder csv = new StringBuilder("x\n");
        for (int i = 0; i < 10; i++)
            csv.append(i < 5 ? 1 + i * 0.1 : 8 + i * 0.1).append('\n');
        XTProps props = new XTProps();
        props.set(ClusterEngineNode.DISPLAY_COLUMNS_ATTRIBUTE_TAG, "x", "continuous");
        props.set(ClusterEngineNode.NUM_CLUSTERS_ATTRIBUTE_TAG, "2");
        props.set("randomSeed", "enterSeed");
        props.set("randomSeedValue", "7");
        props.set(new String[] {"newColumns", "clusterMembership"}, "true");
        props.set(new String[] {"copyInputColumns", "clusterColumns"}, "true");
        props.set(ClusterEngineNode.CHART_DISPLAY_ATTRIBUTE_TAG, "true");
        // With blocks of 4 rows, the 10 rows arrive as 4, 4 and 2, so the last block is short.
        props.set("rowsToChunk", "4");

        new ExpressionNetworkRunner(m_tmp.getRoot()).run(csv.toString(), ClusterEngineNode.class.getName(), props);

        XTProps counts = XTProps.readXTPropsFromFile(new File(m_tmp.getRoot(), "2-" + ClusterEngineNode.BIN_COUNT_CACHE + ".ncf").getPath());
        double total = 0;
        // Sums the Count of every bin of every cluster under x; a total of 10 means no row was
        // skipped or counted twice, and a missing Count adds 0.
        for (Object cluster : counts.getSubProperties(new String[] {"x", "PREDICT.membership"})) {
            String[] bins = {"x", "PREDICT.membership", (String) cluster, "Stats", "Bins"};
            for (Object bin : counts.getSubProperties(bins))
                total += counts.getDouble(new String[] {"x", "PREDICT.membership", (String) cluster, "Stats", "Bins", (String) bin, "Count"}, 0);
        }
        assertEquals(10, total, 0);
    }

    /**
     * The scores' variances are the eigenvalues of the correlation matrix; 90% of the variance
     * keeps the fewest components that reach it.
     */
    @Test
    public void principalComponentScoresHaveTheEigenvaluesAsVariances() throws Exception {
        // Ten rows of three columns in which x and y move together, so fewer than three components
        // can reach 90% of the variance.
        double[][] data = {{2.5, 2.4, 1.2}, {0.5, 0.7, 3.1}, {2.2, 2.9, 0.4}, {1.9, 2.2, 2.8}, {3.1, 3.0, 1.7},
                           {2.3, 2.7, 0.9}, {2.0, 1.6, 2.2}, {1.0, 1.1, 0.3}, {1.5, 1.6, 2.6}, {1.1, 0.9, 1.4}};
        StringBuilder csv = new StringBuilder("x,y,z\n");
        for (double[] r : data)
            csv.append(r[0]).append(',').append(r[1]).append(',').append(r[2]).append('\n');
        XTProps props = new XTProps();
        for (String v : new String[] {"x", "y", "z"})
            props.set(PredictEngineNode.FEATURE_VARIABLES_ATTRIBUTE_TAG, v, "continuous");
        // An empty weight column leaves the rows unweighted.
        props.set("weightedColumn", "");
        props.set(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, "true");
        props.set(PrincipalComponentEngineNode.PERCENT_VARIATION_EXPLAINED_ATTRIBUTE_TAG, "90");

        List<String[]> rows = new ExpressionNetworkRunner(m_tmp.getRoot()).run(csv.toString(), PrincipalComponentEngineNode.class.getName(), props);

        // Eigenvalues of the Pearson correlation matrix, sorted ascending so that eigen[2] is the
        // largest; because the diagonal is all ones, their total is 3.
        double[] eigen = new EigenDecomposition(new PearsonsCorrelation().computeCorrelationMatrix(data)).getRealEigenvalues();
        Arrays.sort(eigen);
        double total = eigen[0] + eigen[1] + eigen[2];
        int kept = eigen[2] / total >= 0.9 ? 1 : (eigen[2] + eigen[1]) / total >= 0.9 ? 2 : 3;
        assertNotEquals(3, kept);
        String[] header = rows.get(0);
        // The output holds only the component scores, one column for each component kept.
        assertEquals(kept, header.length);
        for (int c = 0; c < kept; c++) {
            assertEquals("Component" + (c + 1), header[c]);
            double[] scores = new double[data.length];
            for (int i = 0; i < data.length; i++)
                scores[i] = Double.parseDouble(rows.get(i + 1)[c]);
            // Component c + 1 is expected to have the (c + 1)th largest eigenvalue as its sample
            // variance.
            assertEquals(eigen[2 - c], new Variance().evaluate(scores), 1e-5);
        }
    }
}
