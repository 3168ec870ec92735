package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.tree.model.ClassificationRegressionTreeNode;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.Component;
import java.awt.MediaTracker;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer for classification and regression tree nodes.
 **/

public class CRTreeRenderer extends DefaultTreeCellRenderer {  
  
	private ImageIcon imageTileIcon;
    private MediaTracker _tracker;
    private TreeCollection treeColl = null;
        
    /**
     * Creates a CRTreeRenderer.
     * 
     * @param tc Tree collection for information related to the created tree.
     */
    public CRTreeRenderer(TreeCollection tc) {
        super();
        imageTileIcon = new ImageIcon();
        treeColl = tc;
        _tracker = new MediaTracker(this); 
    }
    
    /**
     * Sets the value of the current <code>tree</code> cell to 
     * <code>value</code>.
     * 
     * @param tree Tree to render.
     * @param CRNode Node to render.
     * @param sel Whether the cell is selected.
     * @param expanded Whether the display tree node is expanded.
     * @param leaf Whether the display tree node is a leaf.
     * @param row Row to render.
     * @param hasFocus Whether a cell has focus.
     * @return A component for showing the node.
     */
    
   
    public Component getTreeCellRendererComponent(
                                    JTree tree,
                                    Object CRNode,
                                    boolean sel,
                                    boolean expanded,
                                    boolean leaf,
                                    int row,
                                    boolean hasFocus) {
        // The superclass sets text and a default icon, so the score icon and tooltip must be
        // applied after this call.
        super.getTreeCellRendererComponent(
                        tree, CRNode, sel,
                        expanded, leaf, row,
                        hasFocus);
        // Colors are read from ColorBroker on every render, so changes there show on the next
        // repaint.
        setBackgroundSelectionColor(ColorBroker.getColor("treeBackgroundSelectionColor"));
        setTextSelectionColor(ColorBroker.getColor("treeSelectionColor"));
        setBorderSelectionColor(ColorBroker.getColor("treeSelectionColor"));
        
        ClassificationRegressionTreeIcon treeIcon = null;
        
        // A new icon per cell. The score image is always shown and the size image only if the
        // collection enables it. The score ratio stays 0 and the diversity ratio -1, and it is not
        // a legend.
        treeIcon = new ClassificationRegressionTreeIcon(treeColl,
                                                        getProb(CRNode),
                                                        0.0,
                                                        getRecordRatio(CRNode),
                                                        -1.0,
                                                        treeColl.getDisplaySizeGraphic(),
                                                        true,
                                                        false,
                                                        false,
                                                        isRegression(CRNode));
     
        
        setIcon(treeIcon);
        setToolTipText(getToolTipText(CRNode));
        return this;
    }  
    
    
    /**
     * If the <code>value</code> node is present return its tool tip string,
     * otherwise return an empty string.
     * @param value A node in the tree rendered by this.
     * @return This Node's tool tip string.
     */
    protected String getToolTipText(Object value) {
        // Any non-null value that isn't a ClassificationRegressionTreeNode throws
        // ClassCastException here; null yields an empty tooltip.
        ClassificationRegressionTreeNode node = ((ClassificationRegressionTreeNode)value);
        if (node == null) { return ""; }
        return node.getToolTipString();
    }
       
    /**
     * Returns whether the <code>value</code> node is a regression node;
     * true if there is no node.
     * @param value A node in the tree rendered by this.
     * @return True if this node is regression.
     */
    protected boolean isRegression(Object value) {
        ClassificationRegressionTreeNode node = ((ClassificationRegressionTreeNode)value);
        // A null node counts as regression, so getProb's one-element zero array draws as an empty
        // regression bar.
        if (node == null) {return true;}
        return node.isRegression();
    }
    
    /**
     * Returns the record ratio for the node.
     * 
     * @param value Node for which the record ratio is searched.
     * @return The record ratio of the input node.
     */
    protected double getRecordRatio(Object value) {
        ClassificationRegressionTreeNode node = ((ClassificationRegressionTreeNode)value);
        // -1.0 marks a missing node; the icon clamps its size bar to at least 2 pixels.
        if (node == null) {return -1.0;}
        
        return node.getRecordRatio();
    }
    
    /**
     * Returns the diversity ratio for a node.
     * 
     * @param value Node for which the diversity ratio is desired.
     * @return The diversity ratio for the parameter node.
     */
    protected double getDiversityRatio(Object value) {
        ClassificationRegressionTreeNode node = ((ClassificationRegressionTreeNode)value);
        if (node == null) return -1.0;
        
        return node.getDiversityRatio();
    }
    
    
    /**  
     * Get the probability vector at this node    
     * @param value A node in the tree rendered by this.
     * @return The probability vector at this node.
     */
    protected double[] getProb(Object value) {
        ClassificationRegressionTreeNode node = ((ClassificationRegressionTreeNode)value);
        // One-element array so the icon's prob[0] read stays in bounds.
        if (node == null) {return new double[1];}
        // Regression icons read only index 0; classification icons draw every class probability.
        if (node.isRegression()){
        	return node.getPredictionProportion();
        }
        else return node.getYvalProb();
    }
    
}
