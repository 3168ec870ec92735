package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the native recursive partitioning proc (peer of com.dorvilix.cnkjava.CNKProcRpart).
 * Splits by Gini or entropy (split.entropy) for a categorical dependent column, by sum of squares
 * for a continuous one, with min.size and min.cut. With n.trees 0 it grows one tree on at most
 * max.rows rows (drawn without replacement with the seed when there are more), prunes it at the
 * complexity cp (relative to the root's risk) and, with CV.k of 2 or more, cross-validates the
 * pruning in CV.k folds dealt out with the seed, keeping the subtree that prune names (0 none,
 * 1 one standard error, 2 minimum). With n.trees above 0 it grows that many trees, each on
 * max.rows rows drawn with replacement with the seed, split while the drop is at least min.dev
 * times the root's. The trees go to the file named by XMLFile, one TreeModel each.
 */
class RpartProc extends Proc {

    @Override
    void step() {
        try {
            TreeData data = TreeData.read(storedString("model.imml", null), inbuf(0));
            int n = data.m_numRows;
            if (n == 0)
                throw new Exception("no rows without missing values to grow the tree on");
            boolean entropy = storedBoolean("split.entropy", false);
            int criterion = entropy ? TreeGrower.ENTROPY : TreeGrower.GINI;
            int minSize = (int) storedLong("min.size", 10);
            int minCut = (int) storedLong("min.cut", 5);
            int numTrees = (int) storedLong("n.trees", 0);
            long maxRows = storedLong("max.rows", 0);
            Random rnd = new Random(storedLong("seed", 0));
            List<TreeGrower.Node> trees = new ArrayList<TreeGrower.Node>();
            if (numTrees > 0) {
                TreeGrower grower = new TreeGrower(data, criterion, minSize, minCut, storedDouble("min.dev", 0.01));
                int m = maxRows > 0 && maxRows < n ? (int) maxRows : n;
                for (int t = 0; t < numTrees; t++) {
                    int[] rows = new int[m];
                    for (int i = 0; i < m; i++)
                        rows[i] = rnd.nextInt(n);
                    trees.add(grower.grow(rows));
                }
            }
            else {
                TreeGrower grower = new TreeGrower(data, criterion, minSize, minCut, 0);
                int[] rows = new int[n];
                for (int r = 0; r < n; r++)
                    rows[r] = r;
                if (maxRows > 0 && maxRows < n) {
                    // a partial shuffle draws max.rows rows; they are kept in their order
                    for (int i = 0; i < maxRows; i++) {
                        int j = i + rnd.nextInt(n - i);
                        int tmp = rows[i];
                        rows[i] = rows[j];
                        rows[j] = tmp;
                    }
                    rows = Arrays.copyOf(rows, (int) maxRows);
                    Arrays.sort(rows);
                }
                TreeGrower.Node tree = grower.grow(rows);
                double cp = storedDouble("cp", 0.001);
                double eps = 1e-10 * Math.max(tree.m_risk, Double.MIN_NORMAL);
                if (cp > 0)
                    tree = TreeGrower.prune(tree, cp * tree.m_risk, eps);
                int k = (int) storedLong("CV.k", 0);
                if (k >= 2 && k <= rows.length) {
                    List<String> table = new ArrayList<String>();
                    tree = grower.crossValidate(tree, rows, cp, k, (int) storedLong("prune", 0), rnd, table);
                    for (String line : table)
                        addMessage("information", line);
                }
                trees.add(tree);
            }
            String splitCriterion = entropy ? "Entropy" : "Gini";
            TreeProc.writeModel(this, data, trees, splitCriterion);
            m_rowsDone = n;
        } catch (Exception ex) {
            addError("CNKProcRpart: " + ex.getMessage());
        }
        m_done = true;
    }
}
