package com.dorvilix.miner;

import static org.junit.Assert.assertEquals;

import com.dorvilix.miner.tree.model.ClassificationRegressionTree;
import com.dorvilix.miner.tree.model.ClassificationRegressionTreeNode;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Grows trees through the program's batch path (Read Text File -> tree node -> Write Text File)
 * with the engine stand-in's CNKProcTree and CNKProcRpart, reads the grown model that the node
 * keeps through TreeCollection, and checks the root split, the node counts and a predicted value
 * against a computation by hand on the same rows (deviance, sum of squares and Gini by every
 * threshold and level group; for the ensemble the rows drawn with java.util.Random(42)).
 */
public class TreeEngineNodesTest {

    /** x, c (red, blue, green) predict y (no, yes) and v. */
    private static final String DATA =
        "x,c,y,v\n"
        + "3.2,red,no,11.2\n0.9,blue,yes,2.4\n5.1,red,yes,12.6\n5.5,red,no,14.4\n1.2,red,no,5.1\n"
        + "5.9,red,no,14.6\n0.5,red,no,4.3\n3.1,blue,no,6.6\n5.8,blue,yes,12.9\n5.6,blue,yes,12.1\n"
        + "6.8,green,yes,11.4\n3.6,red,no,10.7\n7.0,red,yes,16.6\n3.4,green,no,7.9\n9.8,red,yes,23.1\n"
        + "9.3,green,yes,19.4\n6.7,blue,no,14.0\n7.0,blue,no,13.4\n8.0,red,no,20.1\n6.6,red,yes,15.8\n"
        + "3.1,blue,no,6.6\n3.9,blue,no,7.1\n9.4,green,yes,19.1\n7.7,red,yes,18.6\n4.0,green,yes,6.8\n"
        + "8.8,green,no,18.0\n2.8,green,no,5.2\n2.3,red,no,6.7\n2.3,red,yes,7.9\n2.8,red,no,8.0\n";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    /** Root: x < 3.95 (deviance 41.054 drops by 7.817), 13 and 17 rows; 7 nodes. Row 2 (x 0.9)
     *  ends in the leaf x < 2.55 of 5 rows, 2 of them yes. */
    @Test
    public void classificationTreeSplitsByDeviance() throws Exception {
        XTProps props = roles("y", "v");
        props.set("newColumns", "probability", "true");
        props.set("newColumns", "classification", "true");
        List<String[]> rows = run(ClassificationTreeEngineNode.class, props);

        TreeCollection model = model();
        assertEquals(1, model.getNumberTrees());
        assertEquals(7, model.getTree(0).getNodeCount());
        assertRootSplit(model.getTree(0), 30, "x", 3.95, 13, 17);
        assertEquals(41.05390590781802, model.getTree(0).getRootNode().getDeviance(), 1e-9);
        assertEquals("0.4", cell(rows, 2, PredictEngineNode.PREDICT_PROB_COLUMN_NAME));
        assertEquals("no", cell(rows, 2, PredictEngineNode.PREDICT_CLASS_COLUMN_NAME));
    }

    /** Root: x < 4.55 (sum of squares 862.055 drops by 620.136), 14 and 16 rows; 9 nodes. Row 1
     *  (x 3.2) ends in the leaf of 5 rows with mean 8.74. */
    @Test
    public void regressionTreeSplitsBySumOfSquares() throws Exception {
        XTProps props = roles("v", "y");
        props.set("newColumns", "fittedValues", "true");
        List<String[]> rows = run(RegressionTreeEngineNode.class, props);

        TreeCollection model = model();
        assertEquals(9, model.getTree(0).getNodeCount());
        assertRootSplit(model.getTree(0), 30, "x", 4.55, 14, 16);
        assertEquals(8.74, Double.parseDouble(cell(rows, 1, PredictEngineNode.PREDICT_FIT_COLUMN_NAME)), 1e-9);
    }

    /** Three Gini trees, each on 30 rows drawn with the seed 42: roots x < 4.5 (15/15 rows),
     *  x < 3.95 (14/16), x < 3.8 (10/20). Row 1 (x 3.2, red) has yes in 0/8, 0/14 and 1/10 of
     *  the leaves it reaches: probability 0.1 / 3. */
    @Test
    public void rpartEnsembleGrowsOneTreePerDraw() throws Exception {
        XTProps props = roles("y", "v");
        props.set("newColumns", "probability", "true");
        props.set("tree.ensemble", "true");
        props.set("n.trees", "3");
        props.set("rows.per.tree", "30");
        props.set("split.entropy", "false");
        props.set("randomSeed", "enterSeed");
        props.set("randomSeedValue", "42");
        List<String[]> rows = run(ClassificationRpartEngineNode.class, props);

        TreeCollection model = model();
        assertEquals(3, model.getNumberTrees());
        assertEquals(TreeCollection.miningSchema_attribute_gini_value, model.getCriterion());
        assertRootSplit(model.getTree(0), 30, "x", 4.5, 15, 15);
        assertRootSplit(model.getTree(1), 30, "x", 3.95, 14, 16);
        assertRootSplit(model.getTree(2), 30, "x", 3.8, 10, 20);
        assertEquals(0.1 / 3, Double.parseDouble(cell(rows, 1, PredictEngineNode.PREDICT_PROB_COLUMN_NAME)), 1e-9);
    }

    /** x and c independent, the given dependent column, the other one only carried along. */
    private static XTProps roles(String dependent, String other) throws Exception {
        XTProps props = new XTProps();
        props.set("columnRoles", "x", "independent");
        props.set("columnRoles", "c", "independent");
        props.set("columnRoles", dependent, "dependent");
        props.set("columnRoles", other, "information");
        return props;
    }

    private List<String[]> run(Class node, XTProps props) throws Exception {
        return new ExpressionNetworkRunner(m_tmp.getRoot()).run(DATA, node.getName(), props);
    }

    /** The model the tree node (node 2) keeps in its worksheet folder. */
    private TreeCollection model() throws Exception {
        FileInputStream in = new FileInputStream(new File(m_tmp.getRoot(), "2-model.ncf"));
        try {
            return new TreeCollection(in);
        } finally {
            in.close();
        }
    }

    private static void assertRootSplit(ClassificationRegressionTree tree, int rows, String column,
                                        double threshold, int leftRows, int rightRows) {
        ClassificationRegressionTreeNode root = tree.getRootNode();
        ClassificationRegressionTreeNode left = (ClassificationRegressionTreeNode) root.getChildAt(0);
        ClassificationRegressionTreeNode right = (ClassificationRegressionTreeNode) root.getChildAt(1);
        assertEquals(rows, root.getNumItems());
        assertEquals(column, tree.getTreeCollection().getColumnName(left.getSplitColIndex()));
        assertEquals(ClassificationRegressionTree.LESS_THAN_OPERATOR_CODE, left.getRelationalOperator());
        assertEquals(threshold, left.getSplitVals()[0], 0);
        assertEquals(Arrays.asList(leftRows, rightRows), Arrays.asList(left.getNumItems(), right.getNumItems()));
    }

    private static String cell(List<String[]> rows, int row, String column) {
        return rows.get(row)[Arrays.asList(rows.get(0)).indexOf(column)];
    }
}
