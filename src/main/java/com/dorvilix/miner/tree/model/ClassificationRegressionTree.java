/*
 * Builds an in-memory classification or regression tree from an XML tree-model element and
 * collects summary statistics along the way. createNodes takes each top-level Node element,
 * records root-level maxima, then recursively hands it to buildCRTree, which reads each node's
 * attributes and split predicate and links the resulting ClassificationRegressionTreeNode objects
 * into a tree. Predicates are parsed into a four-slot Vector array: column names, operator codes
 * as strings, split values, and a single human-readable description. The shared fields max_score,
 * min_score, max_size, max_deviance and max_risk must be set before buildCRTree runs, because
 * every node is scaled against them.
 */
package com.dorvilix.miner.tree.model;

import com.dorvilix.miner.MinerApp;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** stored data structure for classification and regression trees
 */
public class ClassificationRegressionTree {
  /**
   * Holds the root built by the most recent Node child handled in createNodes; stays null until
   * then.
   */
  private ClassificationRegressionTreeNode rootNode = null;
    private TreeCollection treeColl; //pointer back to the parent
    private boolean is_regression_tree = false; // true if isRegression, false if Classification

    /**
     * One slot per column of the collection, indexed by column index; buildCRTree adds each
     * split's deviance reduction into the slot of the column it splits on.
     */
    private double[] variableDevianceValues = null; //array of all x columns added up

    /**
     * nodeCount rises once per node built; approxDepth rises once per root and once per node that
     * has child Node elements.
     */
    private int nodeCount = 0;
    private int approxDepth = 0;
    /**
     * Regression only: the extreme scores among the Node elements below the root, used to scale
     * predictionProportion.
     */
    public double max_score = Double.NEGATIVE_INFINITY;
    public double min_score = Double.POSITIVE_INFINITY;
    /**
     * Starts at 0 and keeps the largest recordCount seen across root nodes; passed to every node
     * built afterwards.
     */
    public int max_size;      //largest record count of a root node

    /**
     * Both are taken from the root's attributes, and max_risk stays 0.0 when the root has no risk
     * attribute.
     */
    public double max_deviance;
    public double max_risk = 0.0;

    //operator codes for nodes
    public final static int EQUAL_OPERATOR_CODE = 1;
    /**
     * These codes are stored as decimal strings in slot 1 of the split arrays; compound splits put
     * "-1" there first.
     */
    public final static int NOT_EQUAL_OPERATOR_CODE = 2;
    public final static int LESS_THAN_OPERATOR_CODE = 3;
    public final static int LESS_OR_EQUAL_OPERATOR_CODE = 4;
    public final static int GREATER_THAN_OPERATOR_CODE = 5;
    public final static int GREATER_OR_EQUAL_OPERATOR_CODE = 6;

    /** constructor to create classification and regression Tree.
     */
    public ClassificationRegressionTree(TreeCollection coll, boolean isRegressionTree){
    	// coll must be non-null, since its column count sizes the deviance array.
    	is_regression_tree = isRegressionTree;
        treeColl = coll;
        variableDevianceValues = new double[treeColl.getNumberColumns()];
    }

    /**
     * Returns the root of the last Node child of treeModel, or null when it has none; each root
     * overwrites rootNode and max_deviance.
     */
    public ClassificationRegressionTreeNode createNodes(Element treeModel){

        NodeList treeModelElements=treeModel.getChildNodes();

        for (int i=0; i < treeModelElements.getLength(); i++) {
            if ( treeModelElements.item(i).getNodeType() == Node.ELEMENT_NODE ) {
                Element modelElement = (Element)treeModelElements.item(i);
                if ( modelElement.getTagName().equals("Node") ) {
                    //create root node here
                    int recordCount = Integer.parseInt(modelElement.getAttribute("recordCount"));
                    max_size = Math.max(recordCount, max_size);
                    max_deviance = Double.parseDouble(modelElement.getAttribute ("deviance"));
                    if(modelElement.getAttribute("risk").length() != 0 ) {
                        max_risk = Double.parseDouble(modelElement.getAttribute("risk"));
                    }

                    // Scores must be scanned before buildCRTree, because node proportions are
                    // computed from min_score and max_score.
                    if (is_regression_tree)
                    {	NodeList allNodes = modelElement.getElementsByTagName("Node");
                        for (int j = 0; j<allNodes.getLength(); j++){
                            Node anode = allNodes.item(j);
                            double score = Double.parseDouble( ((Element)anode).getAttribute("score") );
                            max_score = Math.max(score, max_score);
                            min_score = Math.min(score, min_score);
                        };
                    }

                    // Counted here for the root, since buildCRTree only counts nodes that have
                    // children.
                    approxDepth++;
                    rootNode = buildCRTree(modelElement, null);
                } //if
            } //if
        } //for
        return rootNode;
    }

    /** extract a node, its splitCol, and its subNodes from the workspace Element
     *  called recursively
     */
    private ClassificationRegressionTreeNode buildCRTree( Element nodeElement, ClassificationRegressionTreeNode parentNode ){
        ClassificationRegressionTreeNode node = null;

        double yprob[]= null;

        // Counts every node, roots included, before any attribute is parsed.
        nodeCount++;

        String score = nodeElement.getAttribute("score");
        int recordCount = Integer.parseInt(nodeElement.getAttribute("recordCount"));
        String subnodesArePruned = nodeElement.getAttribute("subnodesArePruned");
        double deviance = Double.parseDouble(nodeElement.getAttribute ("deviance"));

        // entropy and gini stay NaN when their attribute is absent or unparsable, whereas risk is
        // only parsed when non-empty, so a malformed risk throws.
        double entropy = Double.NaN;
        try {
            entropy = Double.parseDouble(nodeElement.getAttribute("entropy"));
        }
        catch (Exception e) {
            // keep NaN when the attribute is missing or malformed
        }

        double gini = Double.NaN;
        try {
            gini = Double.parseDouble(nodeElement.getAttribute("gini"));
        }
        catch (Exception e) {
            // keep NaN when the attribute is missing or malformed
        }

        double risk = 0.0;
        if(nodeElement.getAttribute("risk").length() != 0){
            risk = Double.parseDouble(nodeElement.getAttribute("risk"));
        }

        String probabilities = nodeElement.getAttribute("yprob");
        double predictionProportion = 0.0;
        // The group attribute is required: Integer.parseInt throws on an empty string, and it
        // selects the displayed operator direction.
        int splitGroup = Integer.parseInt( nodeElement.getAttribute("group") );

        if (is_regression_tree)
        {	if (max_score == min_score) max_score += 0.1;
            yprob = new double[1];
            yprob[0] = Double.parseDouble( score );
            // Scores are mapped onto 0..1 with a floor of 0.1; for example min 2, max 10 and score
            // 4 give (4-2)/8 = 0.25, while score 2 gives 0 and is raised to 0.1.
            predictionProportion = Math.max
                ( (Double.parseDouble( score ) - min_score) / (max_score - min_score), 0.1 );
            score = MinerApp.formatDouble( Double.parseDouble( score ) );
        }
        else
        {	StringTokenizer st = new StringTokenizer(probabilities, " ");

            // Classification nodes read yprob as space-separated numbers, one per token, so an
            // empty attribute gives a zero-length array.
            int probSize = st.countTokens();
            yprob = new double[probSize];

                String s = "";
                for(int i=0; i<probSize; i++){
                s = st.nextToken();
                yprob[i] = Double.parseDouble(s);
            }
        }

        // A root node leaves slots 0 to 2 null and splitColIndex 0, with "root" as its
        // description.
        Vector[] split = new Vector[4];
        int splitColIndex=0;
        boolean splitColContinuous=false;
        double[] leftCatSplitVals=null;

        //check to see if Parent of node is the TreeModel
        Element parent = (Element)nodeElement.getParentNode();
        if ( parent.getTagName().equals("TreeModel") ) {
            Vector v = new Vector();
            v.addElement("root");
            split[3] = v;
        }
        else {
            // Non-root nodes take their column, operators, values and description from the
            // predicate lookup; only the first column name picks splitColIndex.
            split = handlePredicates(nodeElement, splitGroup, "");

            splitColIndex = treeColl.getColumnIndex((String)split[0].elementAt(0));
            splitColContinuous = treeColl.isColumnContinuous( splitColIndex );

            // Continuous columns keep just the first value as a number; categorical columns turn
            // every value into a level index of that column.
            leftCatSplitVals = new double[split[2].size()];
            if (splitColContinuous) {
                leftCatSplitVals[0] = Double.parseDouble((String)split[2].elementAt(0));
            } else {
                for(int i=0; i<split[2].size(); i++){
                    leftCatSplitVals[i] = treeColl.getLevelIndex(splitColIndex, (String)split[2].elementAt(i));
                }
            }
        }

        //now, we have all the attributes we need to create the node

        node = new ClassificationRegressionTreeNode (
            this,
            parentNode, splitGroup,
            split[1], (String)split[3].elementAt(0),
            splitColIndex, splitColContinuous, leftCatSplitVals,
            recordCount, max_size,
            max_deviance, max_risk,
            subnodesArePruned, deviance, gini, entropy, risk, score, yprob,
            predictionProportion );

        double sumOfChildrensDeviance = 0.0;
        int childSplitCol = -1;

        boolean hasChildren = false;
        NodeList children=nodeElement.getChildNodes();
        for (int i=0; i < children.getLength(); i++) {
            Node item = children.item(i);
            if ( item.getNodeType() == Node.ELEMENT_NODE ) {
                Element child = (Element)item;
                if ( child.getTagName().equals("Node") ) {

                    // Only the first child Node is used to find the column this node splits on, so
                    // all children are assumed to share it.
                    if( !hasChildren ){
                        hasChildren = true;
                        approxDepth++;
                        Vector[] childsplitinfo = handlePredicates( child, Integer.parseInt( nodeElement.getAttribute("group") ), "" );
                        childSplitCol = treeColl.getColumnIndex( (String)childsplitinfo[0].elementAt(0) );
                    }

                    // Child deviances are summed before recursion so this node's deviance
                    // reduction can be credited afterwards.
                    sumOfChildrensDeviance += Double.parseDouble( child.getAttribute("deviance") );
                    node.add( buildCRTree(child, node) );
                } //if
            } //if
        } //for

        // For example deviance 100 with children 60 and 25 adds 15 to the split column's slot;
        // leaves add nothing.
        if ( hasChildren ) {
            variableDevianceValues[childSplitCol] += deviance - sumOfChildrensDeviance;
        }

        return node;
    } //method

    /**
     * Reads the first CompoundPredicate, or failing that the first SimplePredicate, among the
     * child elements of the given element's parent; returns null when neither exists.
     */
    private Vector[] handlePredicates(Element node, int splitGroup, String compoundOp){

        Element parent = (Element)node.getParentNode();
        Element[] compoundPredArray = getChildrenOfType(parent, "CompoundPredicate");
        Element[] simplePredArray = null;
        Element predicate = null;

        if(compoundPredArray == null){
            simplePredArray = getChildrenOfType(parent, "SimplePredicate");

            if(simplePredArray == null){
                return null;
            }

            predicate = simplePredArray[0];
            return handleSimplePredicate(predicate, splitGroup, "");
        }

        //predicate is a compound predicate
        Element compoundPred = compoundPredArray[0];
        String compoundOperator = compoundPred.getAttribute("booleanOperator");

        Vector[] splitInfo = new Vector[4];
        for(int q=0; q<splitInfo.length; q++){
            splitInfo[q] = new Vector();
        }

        // fill out the operator info
        splitInfo[1].addElement("-1");

        // Group 2 marks the negated side, so the whole compound description gets a "NOT " prefix
        // while its members are parsed with group 1 and keep their own operators.
        if(splitGroup==2){ splitInfo[3].addElement("NOT "); }

        NodeList PredNodeList = compoundPred.getChildNodes();
        // Each member's description gets " op " appended, where op is the booleanOperator
        // attribute, so "a=1" and "b<2" joined with "and" read "a=1 and b<2".
        String addOn = " " + compoundOperator + " ";  //space comes from end of first predicate, and each additional predicate

        for(int i=0; i<PredNodeList.getLength(); i++){
            Node predNode = PredNodeList.item(i);

            if(predNode.getNodeType() == Node.ELEMENT_NODE){
                predicate = (Element)predNode;

                // The separator is dropped only when the member is the last child node of the
                // compound.
                if(i==PredNodeList.getLength()-1){ addOn = ""; }

                if(predicate.getTagName().equals("SimplePredicate")){
                    splitInfo = mergeArrays(splitInfo, handleSimplePredicate(predicate, 1, addOn) );
                }
                else if(predicate.getTagName().equals("CompoundPredicate")){
                    splitInfo = mergeArrays(splitInfo, handlePredicates(predicate, 1, addOn) );
                }
            }
        }

        // The caller's own separator is added after the compound's description so nested compounds
        // chain like simple predicates.
        String description = (String)splitInfo[3].elementAt(0);
        description += compoundOp;
        splitInfo[3].setElementAt(description, 0);

        return splitInfo;
    }

    /**
     * Appends array2's first three vectors onto array1's in place and concatenates the two
     * descriptions into one element of array1's last vector.
     */
    private Vector[] mergeArrays(Vector[] array1, Vector[] array2){
        // Returns null when either array is not four slots or either description vector already
        // holds more than one entry.
        if( (array1.length != array2.length) || (array2.length != 4) ){ return null; }
        if( (array1[array1.length-1].size() > 1) || (array2[array2.length-1].size() > 1) ){ return null; }

        for(int i=0; i<array1.length-1; i++){
            for(int j=0; j<array2[i].size(); j++){
                array1[i].addElement( array2[i].elementAt(j) );
            }
        }

        String description1 = "";
        String description2 = "";

        if( array1[array1.length-1].size() > 0 ){ description1 = (String)array1[array1.length-1].elementAt(0); }
        if( array2[array2.length-1].size() > 0 ){ description2 = (String)array2[array2.length-1].elementAt(0); }

        description1 += description2;
        array1[array1.length-1].removeAllElements();
        array1[array1.length-1].addElement(description1);

        return array1;
    }

    /**
     * Produces a four-slot split array with one column name, one operator code, one value and one
     * description such as "age<30" built from field, symbol, value and the caller's separator.
     */
    private Vector[] handleSimplePredicate(Element predicate, int splitGroup, String compoundOp){

        Vector colVector = new Vector();
        Vector opVector = new Vector();
        Vector levelVector = new Vector();

        String fieldColumn = predicate.getAttribute("field");
        String valueLevel = predicate.getAttribute("value");

        colVector.add( fieldColumn );
        levelVector.add( valueLevel );

        StringBuffer descBuffer = new StringBuffer(fieldColumn);

        String opString = predicate.getAttribute("operator");
        String op_symbol = "";
        int opCode = 0;

        if("equal".equals(opString)){
            opCode = EQUAL_OPERATOR_CODE;
            // Group 1 shows the operator as written; any other group shows its complement, so
            // lessThan on group 2 displays ">=".
            if(splitGroup == 1){
                op_symbol = "=";
            }
            else{
                op_symbol = "!=";
            }
        }
        else if("notEqual".equals(opString)){
            opCode = NOT_EQUAL_OPERATOR_CODE;
            if(splitGroup == 1){
                op_symbol = "!=";
            }
            else{
                op_symbol = "=";
            }
        }
        else if("lessThan".equals(opString)){
            opCode = LESS_THAN_OPERATOR_CODE;
            if(splitGroup == 1){
                op_symbol = "<";
            }
            else{
                op_symbol = ">=";
            }
        }
        else if("lessOrEqual".equals(opString)){
            opCode = LESS_OR_EQUAL_OPERATOR_CODE;
            if(splitGroup == 1){
                op_symbol = "<=";
            }
            else{
                op_symbol = ">";
            }
        }
        else if("greaterThan".equals(opString)){
            opCode = GREATER_THAN_OPERATOR_CODE;
            if(splitGroup == 1){
                op_symbol = ">";
            }
            else{
                op_symbol = "<=";
            }
        }
        else if("greaterOrEqual".equals(opString)){
            opCode = GREATER_OR_EQUAL_OPERATOR_CODE;
            if(splitGroup == 1){
                op_symbol = ">=";
            }
            else{
                op_symbol = "<";
            }
        }

        // An unrecognised operator leaves code 0 and an empty symbol, so the description is just
        // field and value.
        opVector.add( Integer.toString(opCode) );
        descBuffer.append(op_symbol);

        Vector[] splitInfo = new Vector[4];
        splitInfo[0] = colVector;
        splitInfo[1] = opVector;
        splitInfo[2] = levelVector;

        // Continuous values are re-stored in Double.toString form, so "30" becomes "30.0", and
        // shown through MinerApp.formatDouble; categorical values are kept as written.
        if( treeColl.isColumnContinuous( treeColl.getColumnIndex(fieldColumn) ) ){
            double d = Double.parseDouble(valueLevel);
            levelVector.setElementAt(Double.toString(d), 0);
            descBuffer.append( MinerApp.formatDouble(d) );
        }
        else{
            descBuffer.append(valueLevel);
        }

        descBuffer.append(compoundOp);

        Vector descriptionVector = new Vector();
        descriptionVector.add( descBuffer.toString() );

        splitInfo[3] = descriptionVector;

        return splitInfo;
    }

    /**
     * Two passes over the children: one to count matching tags and size the array, one to fill it
     * in document order.
     */
    private Element[] getChildrenOfType(Element node, String type){
        NodeList nlist = node.getChildNodes();
        Element e = null;
        Node n = null;
        Element[] elementArray = null;

        int count = 0;

        for(int i=0; i<nlist.getLength(); i++){
            n = nlist.item(i);
            if( n.getNodeType() == Node.ELEMENT_NODE){
                e = (Element)n;
                if( e.getTagName().equals(type) ){
                    count++;
                }
            }
        }

        // Returns null, not an empty array, when no child has the tag, which callers test for.
        if(count == 0){ return null; }

        elementArray = new Element[count];
        count = 0;

        for(int i=0; i<nlist.getLength(); i++){
            n = nlist.item(i);
            if( n.getNodeType() == Node.ELEMENT_NODE){
                e = (Element)n;
                if( e.getTagName().equals(type) ){
                    elementArray[count] = e;
                    count++;
                }
            }
        }

        return elementArray;
    }


    public ClassificationRegressionTreeNode getRootNode(){ return rootNode; }

    public TreeCollection getTreeCollection(){ return treeColl; }

    public boolean isRegression(){ return is_regression_tree; }

    /**
     * Changing the flag does not rebuild existing nodes; it only affects later createNodes calls.
     */
    public void setRegressionTree(boolean flag)  { is_regression_tree = flag; }

    /** array of columns added up: the deviance reduction of the splits on each column.
     */
    public double[] getVariableDevianceValues(){
        // Returns the live array, so changes made through it alter this tree's totals.
        return variableDevianceValues;
    }

    /**
     * Counts every node built by all createNodes calls on this instance, since it is never reset.
     */
    public int getNodeCount(){ return nodeCount; }
}
