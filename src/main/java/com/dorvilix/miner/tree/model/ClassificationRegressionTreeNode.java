/*
 * Represents one node of a classification or regression tree as a Swing tree node, holding its
 * split test, size and impurity figures and class probabilities. The constructor copies these
 * values, numbers the node from its parent's position, checks the operator list, colours the node
 * by its most probable class and builds its path rule from the parent's rule. A parent must
 * therefore be constructed before its children. getChildWinner sends a data row down to one of the
 * first two children through evaluateSplit, and toString builds the displayed label from the
 * display flags of the shared TreeCollection.
 */
package com.dorvilix.miner.tree.model;

import com.dorvilix.miner.GuiMessageHandler;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.tree.gui.ColorBroker;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class ClassificationRegressionTreeNode extends DefaultMutableTreeNode {
    private String node_split;
    private int node_splitColIndex = -1; // index of split variable in data (-1 for root)
    private boolean isSplitColContinuous = true; // flags whether split col is categorical, (false if categorical)
    private double[] node_splitVals; // continuous = value, categorical = list of allowed values
    /**
     * Codes understood by evaluateSplit are 1 (==), 3 (<), 4 (<=), 5 (>) and 6 (>=); it stays 0
     * when no operator list is given.
     */
    private int relationalOperator = 0; // operator code used to evaluate the split
    private int splitGroup = -1; // 1 = left, 2 = right

    private int node_size;
    private double node_record_ratio;
    private double node_deviation;
    private double node_gini;
    private double node_entropy;
    private double node_risk;
    private String node_score;

    private double[] node_yval_prob;
    private String node_rule = ""; // "PATH: element1, element2, element3,....."

    private String subnodesArePruned;

    private int max_size = 0;
    private double[] predictionProportion = null;
    private double max_deviance = 0;
    private double max_risk = 0;
    /**
     * Dendrogram coordinates are only stored here and are set from outside through the setters.
     */
    private int dend_x_val = 0;
    private int dend_y_val = 0;
    /**
     * Not computed in this class; it holds whatever setDiversityDifference last received.
     */
    private double diversityDifference = 0;
    private Color myColor = null;

    private ClassificationRegressionTree crtree = null;
    private TreeCollection treeColl = null;

    /**
     * Heap-style numbering: the root is 1, a left child (group 1) gets 2p and a right child (group
     * 2) gets 2p+1, so the right child of the root's left child is 2*2+1 = 5.
     */
    private int m_preOrderPosition = 0;

    /**
     * Both shared formats are used only by doubleToFormatedString.
     */
    private static DecimalFormat percentFormat = new DecimalFormat("0.00");
    private static DecimalFormat ScientificFormat = new DecimalFormat("0.0");

    public ClassificationRegressionTreeNode(ClassificationRegressionTree tree, ClassificationRegressionTreeNode parent, 
                                            int split_group, Vector splitOperators, String split, int splitColIndex, boolean splitColContinuous, 
                                            double[] leftCatSplitVals, int size, int maxSize, double maxDeviance, double maxRisk, String subnodesPruned, 
                                            double deviation, double gini, double entropy, double risk, String score, double[] yval_prob, double predProp) {
        super();
        this.crtree = tree;
        // The tree must be non-null, because the display settings read in toString come from its
        // collection.
        this.treeColl = tree.getTreeCollection();
        this.node_split = split;

        // The exact, case-sensitive split text "root" keeps the defaults: index -1, continuous,
        // and null split values.
        if (!"root".equals(split)) {
            this.node_splitColIndex = splitColIndex;
            this.isSplitColContinuous = splitColContinuous;
            this.node_splitVals = leftCatSplitVals;
        }

        this.splitGroup = split_group;
        if (parent == null) {
            m_preOrderPosition = 1;
        } else {
            if (splitGroup == 1) {
                m_preOrderPosition = 2 * (parent.m_preOrderPosition);
            } else if (splitGroup == 2) {
                m_preOrderPosition = (2 * (parent.m_preOrderPosition)) + 1;
            }
        }

        // The vector holds numeric strings. With several entries, the first must be -1, the rest
        // must each be 1, and their count must equal the number of split values, so
        // leftCatSplitVals must then be non-null. Breaking a rule only sends an error message, and
        // construction goes on. For example, ["-1","1","1"] with two values gives operator 1,
        // while a single entry ["3"] gives less-than.
        if (splitOperators != null) {
            if (splitOperators.size() > 1) {
                if (Integer.parseInt((String) splitOperators.elementAt(0)) != -1 || 
                    splitOperators.size() - 1 != leftCatSplitVals.length) {
                    Object[] args = { "Error in tree creation: unidentified CompoundPredicate operator" };
                    GuiMessageHandler.sendMessageToEngine(this.getTree().getTreeCollection().getDocID(), Integer.toString(this.getTree().getTreeCollection().getNodeID()), "printError", args);
                }                    

                for (int i = 1; i < splitOperators.size(); i++) {
                    if (Integer.parseInt((String) splitOperators.elementAt(i)) != 1) {
                        Object[] args = { "Error in tree creation: unidentified CompoundPredicate operator" };
                        GuiMessageHandler.sendMessageToEngine(this.getTree().getTreeCollection().getDocID(), Integer.toString(this.getTree().getTreeCollection().getNodeID()), "printError", args);
                    }                    
                }                    
                relationalOperator = Integer.parseInt((String) splitOperators.elementAt(1));
            } else {
                relationalOperator = Integer.parseInt((String) splitOperators.elementAt(0));
            }
        }

        this.node_size = size;
        this.max_size = maxSize;
        this.max_deviance = maxDeviance;
        this.max_risk = maxRisk;
        this.subnodesArePruned = subnodesPruned;
        // Double division, so 25 of 100 gives 0.25; a max_size of 0 yields NaN or Infinity instead
        // of throwing.
        this.node_record_ratio = (double) node_size / (double) max_size;

        this.node_deviation = deviation;
        this.node_gini = gini;
        this.node_entropy = entropy;
        this.node_risk = risk;
        this.node_score = score;

        // Copies the probabilities so that later changes to the caller's array do not reach this
        // node.
        this.node_yval_prob = new double[yval_prob.length];
        int max_index = 0;
        // The strict comparison from 0.0 keeps the earliest index on ties and falls back to index
        // 0 when no entry is positive; for example [0.2, 0.5, 0.5] gives index 1.
        double max_value = 0.0;
        for (int i = 0; i < yval_prob.length; i++) {
            this.node_yval_prob[i] = yval_prob[i];
            if (max_value < yval_prob[i]) {
                max_value = yval_prob[i];
                max_index = i;
            }
        }

        this.predictionProportion = new double[1];
        this.predictionProportion[0] = predProp;

        // A regression node has one entry, so its colour always comes from index 0.
        this.myColor = ColorBroker.getScoreColor(max_index);

        // Runs last because setRule reads node_split, which is assigned above.
        setRule(parent);
    }

    /**
     * Needs at least two children and a columnIndices array mapping tree column positions to
     * positions in data. It returns null when the row's value, or its mapped category level, is
     * NaN.
     */
    public ClassificationRegressionTreeNode getChildWinner (double[] data, int[] columnIndices, CategoricalLevelMapper categoricalLevelMapper) {
        ClassificationRegressionTreeNode child1 = (ClassificationRegressionTreeNode) getChildAt(0);
        ClassificationRegressionTreeNode child2 = (ClassificationRegressionTreeNode) getChildAt(1);

        // Swaps only when neither child sits in its expected group, e.g. groups (2,1); afterwards
        // child1's split test decides the route.
        if (child1.getSplitGroup() != 1 && child2.getSplitGroup() != 2) {
            ClassificationRegressionTreeNode temp = child1;
            child1 = child2;
            child2 = temp;
        }

        int splitColInTree = child1.getSplitColIndex();
        int splitColInData = columnIndices[splitColInTree];

        double[] splitVals = child1.getSplitVals();
        if (child1.splitColContinuous()) {
            if (Double.isNaN(data[splitColInData])) {
                return null;
            }
            // For example, with operator 3, split value 5.0 and a data value of 4.2, the test 4.2
            // < 5.0 holds and the left child is returned; otherwise the right one.
            if (evaluateSplit(data[splitColInData], splitVals[0], child1.getRelationalOperator())) {
                return child1;
            } else {
                return child2;
            }
        } else {
            // Compares the mapped data level with each allowed level, passing the tree level
            // first. Any match picks the left child, and no match picks the right. Empty split
            // values go right without any mapping.
            for (int i = 0; i < splitVals.length; i++) {
                double mappedDatalevel = categoricalLevelMapper.mapBufLevelToModelLevel(splitColInData, data[splitColInData]);    
                if (Double.isNaN(mappedDatalevel)) {
                    return null;
                }

                double treeLevel = splitVals[i];
                if (evaluateSplit(treeLevel, mappedDatalevel, child1.getRelationalOperator())) {
                    return child1;
                } 
            }
            return child2;
        }
    }

    /**
     * Returns value1 op value2. Any other code, including 2, sends an error message and yields
     * false, which routes a row to the right child.
     */
    private boolean evaluateSplit(double value1, double value2, int relOpCode) {
        switch (relOpCode) {
        case 1:
            return value1 == value2;
        case 3:
            return value1 < value2;
        case 4:
            return value1 <= value2;
        case 5:
            return value1 > value2;
        case 6:
            return value1 >= value2;
        default:
            Object[] args = { "Error in tree creation: unidentified SimplePredicate operator" };
            GuiMessageHandler.sendMessageToEngine(this.getTree().getTreeCollection().getDocID(), Integer.toString(this.getTree().getTreeCollection().getNodeID()), "printError", args);
            return false;
        }
    }

    private ClassificationRegressionTree getTree() {
        return crtree;
    }

    @Override
    public String toString() {
        // Starts with a space and appends each enabled field, in this fixed order, with
        // double-space separators.
        String node_string = " ";
        if (treeColl.getDisplaySplit()){
            node_string += node_split + "  ";
        }
        if (treeColl.getDisplayScore()) {
            node_string += " " + node_score + "  ";
        }
        if (treeColl.getDisplaySize()) {
            node_string += " " + node_size + "  ";
        }
        if (treeColl.getDisplayRisk()) {
            // Regression risk is formatted as a decimal, while classification risk is truncated
            // toward zero by the int cast.
            if (this.isRegression()) {
                node_string += " " + MinerApp.formatDouble(node_risk) + "  ";
            } else {
                node_string += " " + (int) node_risk + "  ";
            }
        }
        if (treeColl.getDisplayDeviance())  {
            // The deviance flag shows Gini or entropy, not node_deviation. Any criterion other
            // than the exact string "Gini" shows entropy.
            if (treeColl.getCriterion().equals("Gini")) {
                node_string += " " + MinerApp.formatDouble(node_gini) + "  ";
            } else {
                node_string += " " + MinerApp.formatDouble(node_entropy) + "  ";
            }
        }
        if (treeColl.getDisplayProbs()) {
            node_string += " [ ";
            for (int i = 0; i < node_yval_prob.length; i++) {
                String d = MinerApp.formatDouble(node_yval_prob[i]);
                node_string += d + "  "; 
            }
            node_string += "]";
        }

        return node_string;
    }

    public int getRelationalOperator() {
        return relationalOperator;
    }

    public int getPreOrderPosition() {
        return m_preOrderPosition;
    }

    /**
     * A continuous split shows only its first value, and a node with null split values ends right
     * after "leftsplit=".
     */
    public String getToolTipString() {
        String s = "colIndex=" + node_splitColIndex + ", cont=" + isSplitColContinuous + ", leftsplit=";
        if (node_splitVals != null) {
            s += "[ ";
            if (isSplitColContinuous) {
                s += MinerApp.formatDouble(node_splitVals[0])  + " ";
            } else {
                for (int i = 0; i < node_splitVals.length; i++) {
                    s += node_splitVals[i] + " ";
                }
            }
            s += "]";
        }                        
        return s;
    }

    private String getNodeStatus() {
        String leaf = "";
        // isLeaf comes from DefaultMutableTreeNode and is true when the node has no children.
        if (isLeaf())
            leaf = " NODE: LEAF";
        else
            leaf = " NODE: NON-TERMINAL";

        return leaf;
    }

    /**
     * The node's deviance goes through doubleToFormatedString, but the maximum deviance is printed
     * unformatted.
     */
    private String getNodeDetails() {
        String s = " Number items:               " + node_size + "  (" + max_size + ")" + " \n" + 
            " Deviance:                      " + doubleToFormatedString(node_deviation) + "  (" + max_deviance + ")" + " \n" + 
            " Score:                            " + node_score;
        return s;
    }

    private String getNodeProbs() {
        String probs = " Probabilities:                 ";
        for (int i = 0; i < node_yval_prob.length; i++) {
            probs += node_yval_prob[i] + " ";
        }
        // trim drops the trailing separator, and the leading space is added back for alignment.
        return " " + probs.trim();
    }

    private String getNodeLocation()  {
        String level = " Node depth:                    " + this.getLevel() + "\n"; 
        // The value shown is getDepth(), the distance to the deepest descendant leaf (0 for a
        // leaf).
        String depth = " Number sub-nodes:         " + this.getDepth();

        return level + depth;
    }

    public int getSplitColIndex() {
        return node_splitColIndex;
    }

    public boolean splitColContinuous() {
        return isSplitColContinuous;
    }

    public double[] getSplitVals() {
        return node_splitVals;
    }

    public boolean isRegression() {
        // A single value per node marks a regression tree, whose one entry is the predicted value
        // read by getRegressionValue.
        return node_yval_prob.length == 1 ? true : false;
    }

    public double getRegressionValue () {
        return node_yval_prob[0];
    }

    public double[] getYvalProb() {
        return node_yval_prob;
    }

    public double[] getPredictionProportion() {
        return predictionProportion;
    } 

    /**
     * Returns the score string given at construction, not the probability array.
     */
    public String getYvalProbStr() {
        return node_score;
    }

    public double getRecordRatio() {
        return node_record_ratio;
    }

    public double getDiversityRatio() {
        // The result is NaN or Infinity when max_deviance is 0.
        return node_deviation/max_deviance;
    }

    public double getDeviance() {
        return node_deviation;
    }

    public double getRisk() {
        return node_risk;
    }

    public double getDiversityDifference() {
        return diversityDifference;
    }

    public void setDiversityDifference(double d) {
        diversityDifference = d;
    }

    /**
     * The root's rule stays empty. A child of the root gets "PATH:  x<5", and that child's own
     * child "y>2" gets "PATH:  x<5, y>2", so the parent's rule must already be set.
     */
    public void setRule(ClassificationRegressionTreeNode parent) {
        if (parent == null)
            return;

        if (parent.getRule().length() == 0) {
            node_rule = "PATH:  " + node_split;
        } else {
            node_rule = parent.getRule() + ", " + node_split;
        }
    }

    public String getRule() {
        return node_rule;
    }

    public int getNumItems() {
        return node_size;
    }

    public void setDendXVal(int val) {
        dend_x_val = val;
    }

    public void setDendYVal(int val) {
        dend_y_val = val;
    }

    public int getDendXVal() {
        return dend_x_val;
    }

    public int getDendYVal() {
        return dend_y_val;
    }

    public int getSplitGroup() {
        return splitGroup;
    }

    public String getNodeSplit() {
        return node_split;
    }

    public Color getColor() {
        return myColor;
    }

    public void setColor(Color color) {
        myColor = color;
    }

    /**
     * Magnitudes strictly between 0.2 and 1000 get two decimals (12.3456 becomes "12.35"); all
     * others get one decimal without an exponent (1500.27 becomes "1500.3", 0.04 becomes "0.0").
     */
    public static String doubleToFormatedString(double number) {
        if (Math.abs(number) < 1000 && Math.abs(number) > 0.2) {
            return percentFormat.format(number);
        } else {
            return ScientificFormat.format(number);
        }
    }
}
