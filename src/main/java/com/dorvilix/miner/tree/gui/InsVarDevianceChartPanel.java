/*
 * Chart panel for per-column importance values from a tree collection that adds two popup items:
 * chart properties and creating a column filter node. Choosing the filter item opens a dialog over
 * the independent column names and their importance values. It then turns the chosen names into a
 * filter node model and drops a new activity node into the worksheet view holding the tree, next
 * to the tree's own node when that is found. getMaxVal and getMinVal give the value range from 0
 * to the largest importance.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.ActivityNodeArea;
import com.dorvilix.miner.ColumnFilterTools;
import com.dorvilix.miner.FilterColumnsNodeModel;
import com.dorvilix.miner.InsBasicChartPanel;
import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.WorksheetDocument;
import com.dorvilix.miner.WorksheetView;
import com.dorvilix.miner.XTMetaData;
import com.dorvilix.miner.tree.model.TreeCollection;
import com.jrefinery.chart.JFreeChart;
import com.jrefinery.chart.NumberAxis;
import com.nwoods.jgo.JGoObject;
import com.nwoods.jgo.JGoSelection;

import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/*
 * Custom Chart Panel for the Variable Importance Chart,
 * which adds the ability to create a filter node based on
 * a given importance value.
 */
public class InsVarDevianceChartPanel extends InsBasicChartPanel {
   
   /**
    * actionPerformed compares commands against this one, and every other command, including
    * PROPERTIES, goes to the superclass.
    */
   public final static String FILTER_ACTION_COMMAND = "FILTER";
   private TreeCollection treeCollection = null;
   private JFrame parentFrame = null;
   private JMenuItem propertiesMenuItem = null;

   public InsVarDevianceChartPanel(JFrame caller, TreeCollection tc, JFreeChart chart, 
            int width, int height, 
            double minimumDrawWidth,
            double minimumDrawHeight,
            boolean useBuffer, 
            boolean properties,
            boolean save, 
            boolean print, 
            boolean zoom,
            boolean tooltips) {
      super(chart, width, height, minimumDrawWidth, minimumDrawHeight, 
            useBuffer, properties, save, print, zoom, tooltips);
      // Runs before treeCollection and parentFrame are assigned. This order works because the
      // items use those fields only when clicked, through actionPerformed.
      addMenuItems(popup);
      treeCollection = tc;
      parentFrame = caller;
   }
    
   public InsVarDevianceChartPanel(JFrame caller, TreeCollection tc, JFreeChart chart) {
      // Uses 250 for the size and the minimum draw size, with buffering and every optional feature
      // switched on.
      this(caller, tc, chart, 250, 250, 250, 250, true, true, true, true, true, true);
   }
   
   public NumberAxis getRangeAxis(){
      if (chart != null){
         // The horizontal axis serves as the range axis here and must be a NumberAxis, or the cast
         // throws ClassCastException.
         return (NumberAxis)(chart.getPlot().getHorizontalAxis());
      }
      return null;
   }

   public Frame getParentFrame(){
      return parentFrame;
   }

   private void handleLeftClick(MouseEvent e){
   }
   
   private void handleRightClick(MouseEvent e){
   }
   

   private void handleDoubleClick(){
   }
   

   private void addMenuItems(JPopupMenu popup) {
      //add properties option
      popup.addSeparator();
      propertiesMenuItem = new JMenuItem(ClassificationTreeGUI.getText("treevis_gui_filechartprops"));
      propertiesMenuItem.setActionCommand("PROPERTIES");
      // Registering this panel as listener routes both items to the overridden actionPerformed.
      propertiesMenuItem.addActionListener(this);   
      popup.add(propertiesMenuItem);
    
      //add option for creating a filter
      popup.addSeparator();
      
      JMenuItem createFilterMenuItem = new JMenuItem(ClassificationTreeGUI.getText("treevis_gui_createFilter"));
      createFilterMenuItem.setActionCommand(FILTER_ACTION_COMMAND);
      createFilterMenuItem.addActionListener(this);
      popup.add(createFilterMenuItem);
   }
    
   /*
    * Listen to menu events and respond.
    */
   public void actionPerformed(ActionEvent event) {
      String command = event.getActionCommand();
      if(command.equals(FILTER_ACTION_COMMAND)){
         //creating a filter node
         WorksheetView view = MinerApp.getViewWithID(treeCollection.getDocID());
         WorksheetDocument doc = view.getDoc();
         JGoSelection selection = view.getSelection();
      
         // When no node with that ID is found, obj is null and the new node is placed without a
         // point below.
         JGoObject obj = doc.findNodeByID(treeCollection.getNodeID());
      
         String [] colNames = ColumnFilterTools.showDefaultFilterSpecificationDialog(parentFrame,
                                                                                     treeCollection.getIndependentColNames(),
                                                                                     treeCollection.getImportanceValues(),
                                                                                     MinerApp.getText("ColumnFilterSpecificationDialog_treeFiltering_statistic"));
         XTMetaData md = treeCollection.getInputMetaData();
      
         FilterColumnsNodeModel model = ColumnFilterTools.createNodeModel(colNames, md);
         // A null model leaves the worksheet unchanged.
         if(model !=  null) {
            ActivityNodeArea newNodeArea = new ActivityNodeArea();
            newNodeArea.initialize(model);
         
            if (obj != null) {
               // The location of spot 7 on the existing node becomes the drop point for the new
               // node.
               Point iPoint = obj.getSpotLocation(7);
            
               // add the new node at that location onto the Diagram
               view.copyFromExplorerPane(newNodeArea, iPoint);
            } else {
               view.copyFromExplorerPane(newNodeArea);
            }
            // The node is appended to the document after placement and then selected through the
            // view's selection fetched above.
            view.getDoc().addObjectAtTail(newNodeArea);
            selection.selectObject(newNodeArea);
         }
      } else {
         super.actionPerformed(event);
      }
   }   

   public double getMaxVal(){
      // Starting from 0 means an empty array or all-negative values give 0, which matches
      // getMinVal, so the range starts at 0. For example, [0.2, 0.7, 0.4] gives 0.7.
      double max = 0;
      double [] array = treeCollection.getImportanceValues();
      
      for (int i = 0; i < array.length; i++) {
          if(max < array[i])
             max = array[i];
      }
      return max;
   }
   public double getMinVal(){
      return 0;
   }

}
