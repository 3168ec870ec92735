package com.dorvilix.cnkengine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import com.dorvilix.miner.XTNetwork;

/**
 * Stand-in for the tree growing of the native tree procs (CNKProcTree, CNKProcRpart): binary
 * splits chosen by the largest drop of the node impurity (sum of squares for a continuous
 * response; multinomial deviance, Gini or entropy for a categorical one), thresholds halfway
 * between neighbouring values of a continuous column, level groups of a categorical column
 * (ordered by mean or class proportion, or every grouping when a categorical response has more
 * than two classes and the node at most 12 levels). A node is split only when it has at least
 * min.size rows, each child at least min.cut rows and the drop is at least min.dev times the
 * root's impurity. Cost-complexity pruning (weakest link) and k-fold cross-validation of the
 * pruning use the risk: the weight of misclassified rows, or the sum of squares. The trees are
 * written as the IMML TreeList that TreeCollection reads.
 */
final class TreeGrower {

    static final int DEVIANCE = 0;
    static final int GINI = 1;
    static final int ENTROPY = 2;

    /** Deepest node level (the tree viewer numbers nodes 2p and 2p+1 in an int). */
    static final int MAX_DEPTH = 30;
    /** Largest number of levels whose groupings are all tried. */
    static final int MAX_EXHAUSTIVE_LEVELS = 12;

    /** One node of a grown tree. */
    static final class Node {
        int m_count;
        double m_weight;
        double[] m_classWeights;
        double m_mean;
        /** Impurity times weight by the grower's criterion (sum of squares for regression). */
        double m_impurity;
        double m_risk;
        int m_score;
        int m_splitCol = -1;
        double m_threshold;
        boolean[] m_leftLevels;
        Node m_left;
        Node m_right;

        boolean isLeaf() {
            return m_left == null;
        }

        Node copy(Node left, Node right) {
            Node n = new Node();
            n.m_count = m_count;
            n.m_weight = m_weight;
            n.m_classWeights = m_classWeights;
            n.m_mean = m_mean;
            n.m_impurity = m_impurity;
            n.m_risk = m_risk;
            n.m_score = m_score;
            if (left != null) {
                n.m_splitCol = m_splitCol;
                n.m_threshold = m_threshold;
                n.m_leftLevels = m_leftLevels;
                n.m_left = left;
                n.m_right = right;
            }
            return n;
        }

        int leaves() {
            return isLeaf() ? 1 : m_left.leaves() + m_right.leaves();
        }

        double leafRisk() {
            return isLeaf() ? m_risk : m_left.leafRisk() + m_right.leafRisk();
        }
    }

    private final TreeData m_data;
    private final int m_criterion;
    private final int m_minSize;
    private final int m_minCut;
    private final double m_minDev;
    private final int[][] m_sorted;
    private final int[] m_mult;

    TreeGrower(TreeData data, int criterion, int minSize, int minCut, double minDev) {
        m_data = data;
        m_criterion = criterion;
        m_minSize = Math.max(2, minSize);
        m_minCut = Math.max(1, minCut);
        m_minDev = Math.max(0, minDev);
        m_mult = new int[data.m_numRows];
        m_sorted = new int[data.m_x.length][];
        for (int c = 1; c < data.m_x.length; c++) {
            if (data.m_categorical[c])
                continue;
            final double[] x = data.m_x[c];
            Integer[] order = new Integer[data.m_numRows];
            for (int r = 0; r < order.length; r++)
                order[r] = Integer.valueOf(r);
            Arrays.sort(order, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    return Double.compare(x[a.intValue()], x[b.intValue()]);
                }
            });
            m_sorted[c] = new int[order.length];
            for (int r = 0; r < order.length; r++)
                m_sorted[c][r] = order[r].intValue();
        }
    }

    /** Grows a tree on the given rows (a row may be given more than once). */
    Node grow(int[] rows) {
        Node root = stats(rows);
        double tolerance = 1e-10 * Math.max(root.m_impurity, Double.MIN_NORMAL);
        split(root, rows, 1, Math.max(m_minDev * root.m_impurity, tolerance));
        return root;
    }

    // ------------------------------------------------------------------ node statistics

    private Node stats(int[] rows) {
        Node n = new Node();
        n.m_count = rows.length;
        double[] y = m_data.m_x[0];
        double[] w = m_data.m_weights;
        if (m_data.isClassification()) {
            n.m_classWeights = new double[m_data.numClasses()];
            for (int r : rows) {
                n.m_classWeights[(int) y[r]] += w[r];
                n.m_weight += w[r];
            }
            int best = 0;
            for (int k = 1; k < n.m_classWeights.length; k++)
                if (n.m_classWeights[k] > n.m_classWeights[best])
                    best = k;
            n.m_score = best;
            n.m_risk = n.m_weight - n.m_classWeights[best];
            n.m_impurity = Math.max(0, impurity(n.m_classWeights, n.m_weight));
        }
        else {
            double sum = 0;
            for (int r : rows) {
                sum += w[r] * y[r];
                n.m_weight += w[r];
            }
            n.m_mean = sum / n.m_weight;
            double ss = 0;
            for (int r : rows)
                ss += w[r] * (y[r] - n.m_mean) * (y[r] - n.m_mean);
            n.m_impurity = ss;
            n.m_risk = ss;
        }
        return n;
    }

    /** Impurity times weight of class weights summing to total. */
    double impurity(double[] classWeights, double total) {
        if (!(total > 0))
            return 0;
        double val = 0;
        for (double cw : classWeights) {
            if (cw <= 0)
                continue;
            if (m_criterion == GINI)
                val += cw * cw / total;
            else
                val -= cw * Math.log(cw / total);
        }
        switch (m_criterion) {
        case GINI:    return total - val;
        case ENTROPY: return val;
        default:      return 2 * val;
        }
    }

    /** Gini index of a node's class proportions. */
    static double gini(Node n) {
        double sum = 0;
        for (double cw : n.m_classWeights)
            sum += (cw / n.m_weight) * (cw / n.m_weight);
        return 1 - sum;
    }

    /** Entropy (natural logarithm) of a node's class proportions. */
    static double entropy(Node n) {
        double sum = 0;
        for (double cw : n.m_classWeights)
            if (cw > 0)
                sum -= (cw / n.m_weight) * Math.log(cw / n.m_weight);
        return sum;
    }

    // ------------------------------------------------------------------ splitting

    private void split(Node node, int[] rows, int depth, double minDrop) {
        if (node.m_count < m_minSize || node.m_count < 2 * m_minCut || depth > MAX_DEPTH
            || node.m_impurity < minDrop)
            return;
        double bestDrop = -1;
        for (int c = 1; c < m_data.m_x.length; c++) {
            double drop = m_data.m_categorical[c] ? bestLevelSplit(node, rows, c) : bestThreshold(node, rows, c);
            if (drop > bestDrop) {
                bestDrop = drop;
                node.m_splitCol = c;
                node.m_threshold = m_candThreshold;
                node.m_leftLevels = m_candLevels;
            }
        }
        if (bestDrop < minDrop) {
            node.m_splitCol = -1;
            node.m_leftLevels = null;
            return;
        }
        int numLeft = 0;
        for (int r : rows)
            if (goesLeft(node, r))
                numLeft++;
        int[] left = new int[numLeft];
        int[] right = new int[rows.length - numLeft];
        int il = 0, ir = 0;
        for (int r : rows) {
            if (goesLeft(node, r))
                left[il++] = r;
            else
                right[ir++] = r;
        }
        node.m_left = stats(left);
        node.m_right = stats(right);
        split(node.m_left, left, depth + 1, minDrop);
        split(node.m_right, right, depth + 1, minDrop);
    }

    boolean goesLeft(Node node, int row) {
        double val = m_data.m_x[node.m_splitCol][row];
        if (m_data.m_categorical[node.m_splitCol])
            return node.m_leftLevels[(int) val];
        return val < node.m_threshold;
    }

    private double m_candThreshold;
    private boolean[] m_candLevels;

    /** The largest drop over the thresholds of a continuous column (-1 if none is allowed). */
    private double bestThreshold(Node node, int[] rows, int col) {
        for (int r : rows)
            m_mult[r]++;
        double[] x = m_data.m_x[col];
        double[] y = m_data.m_x[0];
        double[] w = m_data.m_weights;
        boolean cls = m_data.isClassification();
        double[] leftClass = cls ? new double[m_data.numClasses()] : null;
        double[] rightClass = cls ? new double[m_data.numClasses()] : null;
        double leftW = 0, leftSum = 0, total = node.m_weight, totalSum = node.m_mean * node.m_weight;
        int leftN = 0;
        double best = -1;
        int[] sorted = m_sorted[col];
        int i = 0;
        while (i < sorted.length) {
            // add every row holding the next value
            double val = x[sorted[i]];
            boolean added = false;
            while (i < sorted.length && x[sorted[i]] == val) {
                int r = sorted[i++];
                int m = m_mult[r];
                if (m == 0)
                    continue;
                added = true;
                leftN += m;
                leftW += m * w[r];
                if (cls)
                    leftClass[(int) y[r]] += m * w[r];
                else
                    leftSum += m * w[r] * y[r];
            }
            if (!added)
                continue;
            int rightN = node.m_count - leftN;
            if (rightN < m_minCut)
                break;
            if (leftN < m_minCut)
                continue;
            double next = Double.NaN;
            for (int j = i; j < sorted.length; j++)
                if (m_mult[sorted[j]] > 0) {
                    next = x[sorted[j]];
                    break;
                }
            double drop;
            if (cls) {
                for (int k = 0; k < rightClass.length; k++)
                    rightClass[k] = node.m_classWeights[k] - leftClass[k];
                drop = node.m_impurity - impurity(leftClass, leftW) - impurity(rightClass, total - leftW);
            }
            else {
                double rightW = total - leftW, rightSum = totalSum - leftSum;
                drop = leftSum * leftSum / leftW + rightSum * rightSum / rightW - totalSum * totalSum / total;
            }
            if (drop > best) {
                best = drop;
                m_candThreshold = threshold(val, next);
            }
        }
        for (int r : rows)
            m_mult[r] = 0;
        m_candLevels = null;
        return best;
    }

    /** The midpoint of two neighbouring values, as the shortest decimal that rounds to it. */
    static double threshold(double below, double above) {
        double mid = below + (above - below) / 2;
        for (int digits = 1; digits < 17; digits++) {
            double d = new BigDecimal(mid).round(new MathContext(digits)).doubleValue();
            if (d > below && d <= above && Math.abs(d - mid) <= (above - below) * 1e-9)
                return d;
        }
        return mid > below && mid <= above ? mid : above;
    }

    /** The largest drop over the level groups of a categorical column (-1 if none is allowed). */
    private double bestLevelSplit(Node node, int[] rows, int col) {
        int numLevels = m_data.m_levels[col].size();
        int numClasses = m_data.isClassification() ? m_data.numClasses() : 0;
        final int[] count = new int[numLevels];
        final double[] weight = new double[numLevels];
        final double[] sum = new double[numLevels];
        final double[][] classW = new double[numLevels][numClasses];
        double[] x = m_data.m_x[col];
        double[] y = m_data.m_x[0];
        double[] w = m_data.m_weights;
        for (int r : rows) {
            int lev = (int) x[r];
            count[lev]++;
            weight[lev] += w[r];
            if (numClasses > 0)
                classW[lev][(int) y[r]] += w[r];
            else
                sum[lev] += w[r] * y[r];
        }
        List<Integer> present = new ArrayList<Integer>();
        for (int lev = 0; lev < numLevels; lev++)
            if (count[lev] > 0)
                present.add(Integer.valueOf(lev));
        int p = present.size();
        if (p < 2)
            return -1;
        double best = -1;
        boolean[] bestLevels = null;
        if (numClasses > 2 && p <= MAX_EXHAUSTIVE_LEVELS) {
            // every grouping; the last present level always goes right
            for (int mask = 1; mask < (1 << (p - 1)); mask++) {
                boolean[] left = new boolean[numLevels];
                for (int b = 0; b < p - 1; b++)
                    if ((mask & (1 << b)) != 0)
                        left[present.get(b).intValue()] = true;
                double drop = levelDrop(node, left, count, weight, sum, classW);
                if (drop > best) {
                    best = drop;
                    bestLevels = left;
                }
            }
        }
        else {
            // levels ordered by mean response, or by the proportion of one class; groups are
            // the first levels of that order
            final int cls = numClasses == 0 ? -1 : numClasses == 2 ? 0 : node.m_score;
            Integer[] order = present.toArray(new Integer[p]);
            Arrays.sort(order, new Comparator<Integer>() {
                public int compare(Integer a, Integer b) {
                    int i = a.intValue(), j = b.intValue();
                    double ki = cls < 0 ? sum[i] / weight[i] : classW[i][cls] / weight[i];
                    double kj = cls < 0 ? sum[j] / weight[j] : classW[j][cls] / weight[j];
                    return ki != kj ? Double.compare(ki, kj) : Integer.compare(i, j);
                }
            });
            boolean[] left = new boolean[numLevels];
            for (int q = 0; q < p - 1; q++) {
                left[order[q].intValue()] = true;
                double drop = levelDrop(node, left, count, weight, sum, classW);
                if (drop > best) {
                    best = drop;
                    bestLevels = left.clone();
                }
            }
        }
        m_candLevels = bestLevels;
        return best;
    }

    private double levelDrop(Node node, boolean[] left, int[] count, double[] weight, double[] sum,
                             double[][] classW) {
        int leftN = 0;
        double leftW = 0, leftSum = 0;
        int numClasses = classW[0].length;
        double[] leftClass = new double[numClasses];
        for (int lev = 0; lev < left.length; lev++) {
            if (!left[lev])
                continue;
            leftN += count[lev];
            leftW += weight[lev];
            leftSum += sum[lev];
            for (int k = 0; k < numClasses; k++)
                leftClass[k] += classW[lev][k];
        }
        if (leftN < m_minCut || node.m_count - leftN < m_minCut)
            return -1;
        if (numClasses > 0) {
            double[] rightClass = new double[numClasses];
            for (int k = 0; k < numClasses; k++)
                rightClass[k] = node.m_classWeights[k] - leftClass[k];
            return node.m_impurity - impurity(leftClass, leftW) - impurity(rightClass, node.m_weight - leftW);
        }
        double totalSum = node.m_mean * node.m_weight, rightW = node.m_weight - leftW;
        double rightSum = totalSum - leftSum;
        return leftSum * leftSum / leftW + rightSum * rightSum / rightW - totalSum * totalSum / node.m_weight;
    }

    // ------------------------------------------------------------------ pruning

    /** The smallest subtree of t that minimizes leaf risk + alpha * leaves. */
    static Node prune(Node t, double alpha, double eps) {
        if (t.isLeaf())
            return t.copy(null, null);
        Node left = prune(t.m_left, alpha, eps);
        Node right = prune(t.m_right, alpha, eps);
        double subCost = left.leafRisk() + right.leafRisk() + alpha * (left.leaves() + right.leaves());
        if (t.m_risk + alpha <= subCost + eps)
            return t.copy(null, null);
        return t.copy(left, right);
    }

    /** The weakest-link complexity values of t, increasing, the last one pruning t to its root. */
    static List<Double> weakestLinks(Node t, double eps) {
        List<Double> alphas = new ArrayList<Double>();
        Node cur = t;
        while (!cur.isLeaf()) {
            double g = minLink(cur);
            alphas.add(Double.valueOf(g));
            cur = prune(cur, g, eps);
        }
        return alphas;
    }

    private static double minLink(Node t) {
        if (t.isLeaf())
            return Double.POSITIVE_INFINITY;
        double g = (t.m_risk - t.leafRisk()) / (t.leaves() - 1);
        return Math.min(g, Math.min(minLink(t.m_left), minLink(t.m_right)));
    }

    /** The leaf a row of the data reaches. */
    Node leaf(Node t, int row) {
        while (!t.isLeaf())
            t = goesLeft(t, row) ? t.m_left : t.m_right;
        return t;
    }

    /**
     * Chooses a subtree of tree (grown on rows and pruned at the complexity cp) by k-fold
     * cross-validation: prune 1 takes the smallest subtree within one standard error of the
     * least cross-validated risk, 2 the least, 0 keeps the tree. Adds the complexity table to
     * table, one line per subtree.
     */
    Node crossValidate(Node tree, int[] rows, double cp, int k, int pruneRule, Random rnd, List<String> table) {
        double root = tree.m_risk;
        if (tree.isLeaf() || !(root > 0))
            return tree;
        double eps = 1e-10 * Math.max(root, Double.MIN_NORMAL);
        List<Double> links = weakestLinks(tree, eps);
        int m = links.size();
        // relative complexity of each subtree: cp for the tree itself, then the weakest links
        double[] rel = new double[m + 1];
        rel[0] = Math.max(cp, 0);
        for (int i = 0; i < m; i++)
            rel[i + 1] = Math.max(links.get(i).doubleValue() / root, rel[0]);
        // folds: rows shuffled with the seed, then dealt out
        int n = rows.length;
        int[] shuffled = rows.clone();
        for (int i = n - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int tmp = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = tmp;
        }
        double[][] err = new double[m + 1][n];
        for (int f = 0; f < k; f++) {
            int numTest = 0;
            for (int i = f; i < n; i += k)
                numTest++;
            int[] train = new int[n - numTest];
            int[] test = new int[numTest];
            for (int i = 0, a = 0, b = 0; i < n; i++) {
                if (i % k == f)
                    test[b++] = shuffled[i];
                else
                    train[a++] = shuffled[i];
            }
            if (train.length == 0)
                continue;
            Node full = grow(train);
            double foldRoot = full.m_risk;
            double foldEps = 1e-10 * Math.max(foldRoot, Double.MIN_NORMAL);
            Node base = cp > 0 ? prune(full, cp * foldRoot, foldEps) : full;
            for (int i = 0; i <= m; i++) {
                double c = i < m ? Math.sqrt(rel[i] * rel[i + 1]) : rel[m];
                Node sub = prune(base, c * foldRoot, foldEps);
                for (int t = 0; t < test.length; t++) {
                    int r = test[t];
                    Node leaf = leaf(sub, r);
                    double y = m_data.m_x[0][r];
                    double w = m_data.m_weights[r];
                    int pos = t * k + f;
                    err[i][pos] = m_data.isClassification() ? (leaf.m_score == (int) y ? 0 : w)
                        : w * (y - leaf.m_mean) * (y - leaf.m_mean);
                }
            }
        }
        double[] xerror = new double[m + 1];
        double[] xstd = new double[m + 1];
        int minAt = 0;
        for (int i = 0; i <= m; i++) {
            double s = 0, s2 = 0;
            for (int j = 0; j < n; j++) {
                s += err[i][j];
                s2 += err[i][j] * err[i][j];
            }
            xerror[i] = s / root;
            xstd[i] = Math.sqrt(Math.max(0, s2 - s * s / n)) / root;
            if (xerror[i] < xerror[minAt] - 1e-12)
                minAt = i;
        }
        int chosen = 0;
        if (pruneRule == 1 || pruneRule == 2) {
            double limit = pruneRule == 1 ? xerror[minAt] + xstd[minAt] : xerror[minAt];
            for (int i = 0; i <= m; i++)
                if (xerror[i] <= limit + 1e-12)
                    chosen = i;
        }
        Node result = tree;
        for (int i = 0; i <= m; i++) {
            Node sub = i == 0 ? tree : prune(tree, rel[i] * root, eps);
            if (i == chosen)
                result = sub;
            table.add("cp " + fmt(rel[i]) + "  splits " + (sub.leaves() - 1) + "  rel.error "
                      + fmt(sub.leafRisk() / root) + "  xerror " + fmt(xerror[i]) + "  xstd "
                      + fmt(xstd[i]) + (i == chosen ? "  (chosen)" : ""));
        }
        return result;
    }

    private static String fmt(double d) {
        return String.format(java.util.Locale.ROOT, "%.5g", d);
    }

    // ------------------------------------------------------------------ model XML

    /**
     * The model file: IMML with the data dictionary and a TreeList of one TreeModel per tree.
     * criterion ("Gini", "Entropy" or null) is written as the MiningSchema's splitCriterion; with
     * a criterion, classification nodes also carry their gini and entropy.
     */
    static String toXml(TreeData data, List<Node> trees, String criterion) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IMML version=\"8.0\">\n");
        sb.append(data.m_metaDataXml).append('\n');
        sb.append("<TreeList modelType=\"").append(data.isClassification() ? "classification" : "regression")
          .append("\" modelName=\"").append(XTNetwork.convertToXML(data.m_names[0])).append("\">\n");
        if (criterion != null && data.isClassification())
            sb.append("<MiningSchema splitCriterion=\"").append(criterion).append("\"/>\n");
        for (Node t : trees) {
            sb.append("<TreeModel>");
            writeNode(sb, data, t, 0, criterion != null, 1);
            sb.append("\n</TreeModel>\n");
        }
        sb.append("</TreeList>\n</IMML>\n");
        return sb.toString();
    }

    private static void writeNode(StringBuilder sb, TreeData data, Node n, int group, boolean impurities,
                                  int depth) {
        sb.append('\n');
        for (int i = 0; i < depth; i++)
            sb.append("  ");
        sb.append("<Node group=\"").append(group).append("\" recordCount=\"").append(n.m_count)
          .append("\" deviance=\"").append(n.m_impurity).append("\" risk=\"").append(n.m_risk);
        if (data.isClassification()) {
            sb.append("\" score=\"").append(XTNetwork.convertToXML(data.m_levels[0].get(n.m_score))).append("\" yprob=\"");
            for (int k = 0; k < n.m_classWeights.length; k++)
                sb.append(k > 0 ? " " : "").append(n.m_classWeights[k] / n.m_weight);
            if (impurities)
                sb.append("\" gini=\"").append(gini(n)).append("\" entropy=\"").append(entropy(n));
        }
        else
            sb.append("\" score=\"").append(n.m_mean);
        if (n.isLeaf()) {
            sb.append("\"/>");
            return;
        }
        sb.append("\">");
        String field = XTNetwork.convertToXML(data.m_names[n.m_splitCol]);
        if (!data.m_categorical[n.m_splitCol])
            sb.append("<SimplePredicate field=\"").append(field).append("\" operator=\"lessThan\" value=\"")
              .append(n.m_threshold).append("\"/>");
        else {
            List<String> levels = new ArrayList<String>();
            for (int lev = 0; lev < n.m_leftLevels.length; lev++)
                if (n.m_leftLevels[lev])
                    levels.add(data.m_levels[n.m_splitCol].get(lev));
            if (levels.size() > 1)
                sb.append("<CompoundPredicate booleanOperator=\"or\">");
            for (String level : levels)
                sb.append("<SimplePredicate field=\"").append(field).append("\" operator=\"equal\" value=\"")
                  .append(XTNetwork.convertToXML(level)).append("\"/>");
            if (levels.size() > 1)
                sb.append("</CompoundPredicate>");
        }
        writeNode(sb, data, n.m_left, 1, impurities, depth + 1);
        writeNode(sb, data, n.m_right, 2, impurities, depth + 1);
        sb.append('\n');
        for (int i = 0; i < depth; i++)
            sb.append("  ");
        sb.append("</Node>");
    }
}
