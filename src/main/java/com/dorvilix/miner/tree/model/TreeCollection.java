package com.dorvilix.miner.tree.model;

import com.dorvilix.miner.XMLTree;
import com.dorvilix.miner.XTMetaData;
import com.dorvilix.miner.tree.gui.ClassificationTreeGUI;

import java.io.FileInputStream;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The classification or regression trees of one tree model, read from its model XML.
 *
 *  The model XML is an IMML document holding the data dictionary the model was fitted on
 *  (XTMetaData, whose column roles mark the dependent and the independent columns) and a
 *  TreeList element (attributes modelType = "classification" or "regression" and modelName),
 *  with an optional MiningSchema child (attribute splitCriterion = "Gini" or "Entropy") and one
 *  TreeModel child per tree:
 *  <pre>
 *  &lt;IMML&gt;
 *    &lt;XTMetaData&gt;&lt;ColumnDefinitions&gt;&lt;ColumnInfo name="y" type="categorical" role="dependent"&gt;...
 *    &lt;TreeList modelType="classification"&gt;
 *      &lt;MiningSchema splitCriterion="Gini"/&gt;
 *      &lt;TreeModel&gt;
 *        &lt;Node group="0" score="a" recordCount="10" deviance="13.4" yprob="0.6 0.4"&gt;
 *          &lt;SimplePredicate field="x" operator="lessThan" value="2.5"/&gt;
 *          &lt;Node group="1" .../&gt;
 *          &lt;Node group="2" .../&gt;
 *  </pre>
 *  A Node holds the split of its children as a SimplePredicate or CompoundPredicate; the child
 *  of group 1 satisfies it, the child of group 2 does not (see ClassificationRegressionTree).
 *
 *  Columns are numbered with the dependent column first (index 0), then the independent columns
 *  in the order of the data dictionary.
 */
public class TreeCollection {
    public static final String miningSchema_attribute_gini_value = "Gini";
    public static final String miningSchema_attribute_entropy_value = "Entropy";

    private static final String TREE_LIST_NODE_TAG = "TreeList";
    private static final String TREE_MODEL_NODE_TAG = "TreeModel";
    private static final String MINING_SCHEMA_NODE_TAG = "MiningSchema";
    private static final String MODEL_TYPE_ATTRIBUTE_TAG = "modelType";
    private static final String MODEL_NAME_ATTRIBUTE_TAG = "modelName";
    private static final String SPLIT_CRITERION_ATTRIBUTE_TAG = "splitCriterion";

    private XMLTree xmlTree = null;
    private XTMetaData inputMetaData = null;
    /**
     * Stays 0, and docID stays null, for a model read from a file.
     */
    private int nodeID = 0;
    private String docID = null;
    private ClassificationTreeGUI parentFrame = null;

    private boolean is_regression = false;
    private String modelName = "";
    private String criterion = "";

    private String[] columnNames = null;
    private boolean[] columnContinuous = null;
    private Vector[] columnLevels = null; // level names of each categorical column
    private int dependentVarIndex = 0;

    /**
     * Kept in the order of the TreeModel elements; getTree(i) indexes this order.
     */
    private Vector trees = new Vector(); // of ClassificationRegressionTree

    // what the tree viewers show on each node
    private boolean displaySplit = true;
    /**
     * All flags except displaySplit start off.
     */
    private boolean displayScore = false;
    private boolean displaySize = false;
    private boolean displayRisk = false;
    private boolean displayDeviance = false;
    private boolean displayProbs = false;
    private boolean displaySizeGraphic = false;
    private boolean showProportions = false;

    /** Reads the trees of a model.
     *  @param model the model XML
     *  @param metaData the input data of the node showing the model, or null
     *  @param nodeID id of that node
     *  @param docID id of its worksheet
     */
    public TreeCollection(XMLTree model, XTMetaData metaData, int nodeID, String docID) throws Exception {
        this.xmlTree = model;
        this.inputMetaData = metaData;
        this.nodeID = nodeID;
        this.docID = docID;
        readModel();
    }

    /** Reads the trees of a model saved in a file.
     */
    public TreeCollection(FileInputStream ins) throws Exception {
        // A model read from a file has no input data, so its XML must hold its own XTMetaData or
        // reading fails.
        this(XMLTree.readFromFile(ins), null, 0, null);
    }

    private void readModel() throws Exception {
        Element root = xmlTree.getXML();

        // the data dictionary the model was fitted on; the node's input data only stands in
        XTMetaData md = inputMetaData;
        NodeList mdList = root.getElementsByTagName(XTMetaData.META_DATA_NODE_TAG);
        if (mdList.getLength() > 0) {
            // Only the first XTMetaData anywhere under root, in document order, is used.
            md = new XTMetaData((Element)mdList.item(0));
        }
        if (md == null) {
            throw new Exception("Malformed tree model: " + XTMetaData.META_DATA_NODE_TAG + " tag was missing.");
        }

        // The root may itself be the TreeList; otherwise the first TreeList below it is taken.
        // item(0) gives null when there is none.
        Element treeList = root.getTagName().equals(TREE_LIST_NODE_TAG) ? root
            : (Element)root.getElementsByTagName(TREE_LIST_NODE_TAG).item(0);
        if (treeList == null) {
            throw new Exception("Malformed tree model: " + TREE_LIST_NODE_TAG + " tag was missing.");
        }

        Vector dependents = md.getDataFieldsWithRole(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG);
        if (dependents.size() == 0) {
            throw new Exception("Malformed tree model: no dependent column.");
        }
        Vector names = new Vector();
        // Only the first dependent column is used, always at index 0; any further ones are left
        // out.
        names.add(dependents.get(0));
        // Columns with neither role are left out, so getColumnIndex gives -1 for them.
        names.addAll(md.getDataFieldsWithRole(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG));

        int numColumns = names.size();
        columnNames = new String[numColumns];
        columnContinuous = new boolean[numColumns];
        columnLevels = new Vector[numColumns];
        for (int i = 0; i < numColumns; i++) {
            columnNames[i] = (String)names.get(i);
            columnContinuous[i] = !md.isCategoricalColumn(columnNames[i]);
            // Continuous columns get an empty level vector, so they count 0 levels.
            columnLevels[i] = columnContinuous[i] ? new Vector() : md.getCategoricalDataFieldLevels(columnNames[i]);
        }
        // Always 0 here. The methods below still skip columns by this index rather than by
        // position 0.
        dependentVarIndex = 0;

        String modelType = treeList.getAttribute(MODEL_TYPE_ATTRIBUTE_TAG);
        // An explicit modelType wins, and any value but "regression" means classification. A
        // missing attribute reads as empty in DOM; then a continuous dependent column makes the
        // model a regression.
        if (modelType.length() > 0) {
            is_regression = modelType.equals("regression");
        } else {
            is_regression = columnContinuous[dependentVarIndex];
        }
        // Empty when the attribute is missing; getString then leaves out the MODEL line.
        modelName = treeList.getAttribute(MODEL_NAME_ATTRIBUTE_TAG);

        // Only direct children count, and text and comment nodes are skipped. With several
        // MiningSchema elements, the last one sets the criterion.
        NodeList children = treeList.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element child = (Element)children.item(i);
            if (child.getTagName().equals(MINING_SCHEMA_NODE_TAG)) {
                criterion = child.getAttribute(SPLIT_CRITERION_ATTRIBUTE_TAG);
            } else if (child.getTagName().equals(TREE_MODEL_NODE_TAG)) {
                // is_regression must already be fixed here, as each tree is given it when created.
                ClassificationRegressionTree tree = new ClassificationRegressionTree(this, is_regression);
                tree.createNodes(child);
                trees.add(tree);
            }
        }
    }

    public int getNumberTrees() { return trees.size(); }

    public ClassificationRegressionTree getTree(int index) {
        return (ClassificationRegressionTree)trees.get(index);
    }

    public boolean isRegression() { return is_regression; }

    public String getModelName() { return modelName; }

    /** the split criterion of a classification tree, "" when the model names none */
    public String getCriterion() { return criterion; }

    public XMLTree getXMLTree() { return xmlTree; }

    public XTMetaData getInputMetaData() { return inputMetaData; }

    public int getNodeID() { return nodeID; }

    public String getDocID() { return docID; }

    public void setParentFrame(ClassificationTreeGUI frame) { parentFrame = frame; }

    // ------------------------------------------------------------------ columns

    public int getNumberColumns() { return columnNames.length; }

    public String getColumnName(int col) { return columnNames[col]; }

    /** index of the named column, -1 if the model does not use it */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columnNames.length; i++) {
            if (columnNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isColumnContinuous(int col) { return columnContinuous[col]; }

    public int getDependentVarIndex() { return dependentVarIndex; }

    public String getDependentVar() { return columnNames[dependentVarIndex]; }

    public String[] getIndependentColNames() {
        // One fewer than the number of columns, which holds because exactly one dependent column
        // is kept.
        String[] names = new String[columnNames.length - 1];
        for (int i = 0, j = 0; i < columnNames.length; i++) {
            if (i != dependentVarIndex) {
                names[j++] = columnNames[i];
            }
        }
        return names;
    }

    public int getNumberLevels(int col) { return columnLevels[col].size(); }

    public String getLevelName(int col, int level) { return (String)columnLevels[col].get(level); }

    /** index of a level of a categorical column, -1 if the column has no such level */
    public double getLevelIndex(int col, String level) { return columnLevels[col].indexOf(level); }

    /** number of levels of each column (0 for continuous columns) */
    public int[] getNumCatVarsArray() {
        int[] counts = new int[columnNames.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = columnLevels[i].size();
        }
        return counts;
    }

    // ------------------------------------------------------------------ deviance

    /** for each tree, the deviance reduction of the splits on each independent column, in
     *  column order without the dependent one (as the deviance comparison frame numbers them)
     */
    public double[][] getVarDevVals() {
        // No trees gives null, not an empty array; getImportanceValues gives an empty array in
        // that case.
        if (trees.size() == 0) {
            return null;
        }
        double[][] vals = new double[trees.size()][columnNames.length - 1];
        for (int i = 0; i < vals.length; i++) {
            double[] all = getTree(i).getVariableDevianceValues();
            // Each tree's values are indexed by column, the dependent one included, so dropping it
            // shifts the rest down by one. Columns y, x1 and x2 give the row [x1, x2].
            for (int col = 0, j = 0; col < all.length; col++) {
                if (col != dependentVarIndex) {
                    vals[i][j++] = all[col];
                }
            }
        }
        return vals;
    }

    /** the deviance reduction of each independent column summed over all trees, in the order
     *  of getIndependentColNames()
     */
    public double[] getImportanceValues() {
        String[] names = getIndependentColNames();
        double[] values = new double[names.length];
        for (int i = 0; i < names.length; i++) {
            // Looks the column up by name, because the trees index their values by full column
            // number, dependent column included.
            int col = getColumnIndex(names[i]);
            for (int t = 0; t < trees.size(); t++) {
                values[i] += getTree(t).getVariableDevianceValues()[col];
            }
        }
        return values;
    }

    /** summary of the model for the tree viewer */
    public String getString() {
        StringBuffer sb = new StringBuffer();
        if (modelName.length() > 0) {
            sb.append("MODEL:  " + modelName + "\n");
        }
        sb.append("TREE TYPE:  " + (is_regression ? "REGRESSION" : "CLASSIFICATION") + "\n");
        sb.append("DEPENDENT VARIABLE:  " + getDependentVar() + "\n");
        String[] names = getIndependentColNames();
        sb.append("INDEPENDENT VARIABLES:  ");
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? names[i] : ", " + names[i]);
        }
        sb.append("\n");
        sb.append("NUMBER TREES:  " + trees.size() + "\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------ display flags

    public boolean getDisplaySplit() { return displaySplit; }
    public void setDisplaySplit(boolean flag) { displaySplit = flag; }

    public boolean getDisplayScore() { return displayScore; }
    public void setDisplayScore(boolean flag) { displayScore = flag; }

    public boolean getDisplaySize() { return displaySize; }
    public void setDisplaySize(boolean flag) { displaySize = flag; }

    public boolean getDisplayRisk() { return displayRisk; }
    public void setDisplayRisk(boolean flag) { displayRisk = flag; }

    public boolean getDisplayDeviance() { return displayDeviance; }
    public void setDisplayDeviance(boolean flag) { displayDeviance = flag; }

    public boolean getDisplayProbs() { return displayProbs; }
    public void setDisplayProbs(boolean flag) { displayProbs = flag; }

    public boolean getDisplaySizeGraphic() { return displaySizeGraphic; }
    public void setDisplaySizeGraphic(boolean flag) { displaySizeGraphic = flag; }

    public boolean getShowProportions() { return showProportions; }
    public void setShowProportions(boolean flag) { showProportions = flag; }
}
