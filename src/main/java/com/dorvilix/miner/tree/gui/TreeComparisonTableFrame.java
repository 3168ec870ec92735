/*
 * Builds a Swing window that lists each tree of a tree collection as one row of a four-column
 * table: a generated title, the split label of the root's first child, the root's deviance and the
 * tree's node count. The constructor stores the collection and then runs jbInit. jbInit chooses
 * the deviance column heading from the collection's regression flag and criterion, fills four
 * parallel string arrays through the helper methods, and combines them into the table model. The
 * table is shown in a scroll pane, and pressing Escape anywhere in the window disposes it.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.ModifiableViewerFrame;
import com.dorvilix.miner.tree.model.ClassificationRegressionTreeNode;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public class TreeComparisonTableFrame extends ModifiableViewerFrame {

    /**
     * Must be set before jbInit runs, because jbInit and every helper read the trees from it.
     */
    private TreeCollection treeCollection = null;
    private JPanel backgroundPanel = new JPanel();
    double maxDev = 0.0;
    int SINGLE_CHAR_PIXELS = 8;


    public TreeComparisonTableFrame(TreeCollection tc) {
        treeCollection = tc;
        // Any exception thrown while the window is being built is printed and not rethrown, so the
        // constructor still returns a frame.
        try {
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void jbInit() throws Exception {
        this.setSize(new Dimension(550, 232));
        this.setTitle("Tree Comparison");
        this.setIconImage(MinerApp.getResourceManager().getImage("minerapp.gif"));
        this.getContentPane().setLayout(new java.awt.BorderLayout());

        //set up the background panel
        backgroundPanel.setBackground( Color.white );
        backgroundPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        backgroundPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(10, 10, 10, 10);

        //create the table model
        String deviance = "";
        String crit = treeCollection.getCriterion();
        // The regression flag is checked first, so a regression collection always gets the
        // sum-of-squared-error heading whatever its criterion. Otherwise the criterion must equal
        // the entropy or gini value exactly. Any other criterion is logged, and the generic
        // deviance heading is used instead.
        if (treeCollection.isRegression()) {
            deviance = ClassificationTreeGUI.getText("treecomptableframe_gui_sumsquarederror");
        }
        else if (treeCollection.miningSchema_attribute_entropy_value.equals(crit)) {
            deviance = ClassificationTreeGUI.getText("treecomptableframe_gui_entropy");
        }
        else if (treeCollection.miningSchema_attribute_gini_value.equals(crit)) {
            deviance = ClassificationTreeGUI.getText("treecomptableframe_gui_gini");
        }
        else {
            System.out.println("Error: unsupported tree type (" + crit + ").");
            deviance = ClassificationTreeGUI.getText("treecomptableframe_gui_deviance");
        }

        String[] columnNames = {
              ClassificationTreeGUI.getText("treecomptableframe_gui_trees"),
              ClassificationTreeGUI.getText("treecomptableframe_gui_topsplit"),
              deviance,
              ClassificationTreeGUI.getText("treecomptableframe_gui_nodecount") };
        String[] treeTitles = this.createTreeTitles(treeCollection);
        String[] topSplits = this.getTopSplits(treeCollection);
        String[] devVals = this.getDevianceVals(treeCollection);
        String[] nodeCounts = this.getNodeCounts(treeCollection);

        // The row count comes from topSplits, but all four arrays are sized by getNumberTrees, so
        // their lengths match and row i always describes tree i.
        Object[][] data = new Object[topSplits.length][4];
        for (int i = 0; i < data.length; i++) {
            data[i][0] = treeTitles[i];
            data[i][1] = topSplits[i];
            data[i][2] = devVals[i];
            data[i][3] = nodeCounts[i];
        }
        TreeComparisonTableModel model = new TreeComparisonTableModel(data, columnNames);
        JTable table = new JTable(model);

        //set up scroll pane
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(BorderFactory.createLineBorder(Color.black));
        scrollPane.getViewport().setBackground(Color.white);

        //add scrollpane to the background panel
        backgroundPanel.add(scrollPane, gbc);

        //add the background panel to the contentpane
        this.getContentPane().add(backgroundPanel, "Center");
      
    // WHEN_IN_FOCUSED_WINDOW makes Escape close the frame even while the table, and not the panel,
    // holds keyboard focus.
    backgroundPanel.registerKeyboardAction(new EscapeListener(this),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);            

    }//end of jbInit()

 
  /**
   * Closes the given frame on any action it receives. Here that is only the Escape binding
   * registered in jbInit.
   */
  private class EscapeListener implements ActionListener {
      private JFrame m_frame;

      public EscapeListener(JFrame frame) {
          m_frame = frame;
      }

      public void actionPerformed(ActionEvent e) {
          m_frame.dispose();
        }
    }  
    
    private String[] createTreeTitles(TreeCollection tc) {
        int numTrees = tc.getNumberTrees();
        String[] titleArray = new String[numTrees];
        for (int i = 0; i < numTrees; i++) {
            // Titles are numbered from 1 while indexes start at 0, so index 0 gives "Tree 1" and
            // index 2 gives "Tree 3".
            titleArray[i] = "Tree " + (i + 1);
        }
        return titleArray;
    }

    private String[] getTopSplits(TreeCollection tc) {
        String split = "";
        //Grab the name of the top split from each tree
        int numTrees = tc.getNumberTrees();
        String[] splitArray = new String[numTrees];
        ClassificationRegressionTreeNode root = null;
        for (int i = 0; i < numTrees; i++) {
            // The split is reset on each pass so that a tree without a usable root cannot inherit
            // the previous tree's label.
            split = "";
            //grab the top split from the tree
            root = tc.getTree(i).getRootNode();
            // The label is read from the root's first child, not from the root itself. It stays
            // empty when the root is null or has no children, so a single-node tree shows an empty
            // cell.
            if ( (root != null) && (root.getChildCount() > 0)) {
                split = ( (ClassificationRegressionTreeNode) root.getChildAt(0)).getNodeSplit();
            }
            splitArray[i] = split;
        }
        return splitArray;
    }

    private String[] getDevianceVals(TreeCollection tc) {
        //Grab the root deviance
        int numTrees = tc.getNumberTrees();
        String[] devArray = new String[numTrees];
        for (int i = 0; i < numTrees; i++) {
            // Each value is the deviance held on the root node, turned into text by
            // MinerApp.formatDouble, so the column compares the trees at their roots only.
            devArray[i] = MinerApp.formatDouble(tc.getTree(i).getRootNode().getDeviance());
        }
        return devArray;
    }

    private String[] getNodeCounts(TreeCollection tc) {
        //Grab the node count
        int numTrees = tc.getNumberTrees();
        String[] countArray = new String[numTrees];
        for (int i = 0; i < numTrees; i++) {
            // Uses the count the tree itself reports, converted to decimal text for display.
            countArray[i] = Integer.toString(tc.getTree(i).getNodeCount());
        }
        return countArray;
    }

    /**
     * Writes the label and then every element on one line of standard output, each followed by a
     * space.
     */
    private void printArray(String[] array, String name) {
        System.out.println("Printing array " + name + ":");
        for (int i = 0; i < array.length; i++) {
            System.out.print(array[i] + " ");
        }
        System.out.println();
    }

} //end of class
