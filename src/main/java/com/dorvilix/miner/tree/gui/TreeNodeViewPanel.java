/*
 * Builds a white panel that stacks a dendrogram view above a wrapping text area for node details,
 * using a GridBagLayout inside a BorderLayout. The dendrogram sits in a scroll pane with both
 * scroll bars hidden. Whenever that scroll pane is resized, the dendrogram recomputes its size,
 * has its preferred size reset from its current width and height, and is revalidated and
 * repainted. Callers push node text through setText and can read or move the vertical scroll bar
 * value even though the bar is never shown.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.tree.model.ClassificationRegressionTreeNode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TreeNodeViewPanel extends JPanel
{
	
	// layout
	private BorderLayout borderLayout1 = new BorderLayout();
	
	/** scroll pane for containing the dendogram panel */
	private JScrollPane dendroScrollPane1 = new JScrollPane();
	
	/** panel to hold the dendogram and node descriptions */
	private JPanel jPanel1 = new JPanel();
	
	/** text area to show the information about the currently highlighted node */
  private JTextArea nodedescription = new JTextArea();
  
  /** dendogram panel */
  private DendrogramPanel dendroPanel = null; 
  
  private JScrollPane jScrollPane2 = new JScrollPane();
  private GridBagLayout gridBagLayout1 = new GridBagLayout();
 
 
  /** constructor */
  public TreeNodeViewPanel(ClassificationTreeGUI treegui, ClassificationRegressionTreeNode rootnode)
  {
    // Any exception from building the components is only printed, so a failed build leaves a
    // partly assembled panel instead of failing the constructor.
    try 
    {
      jbInit(treegui, rootnode);
    }
      catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  
	private void jbInit(ClassificationTreeGUI treegui, ClassificationRegressionTreeNode root) throws Exception
  {
	  setLayout(borderLayout1);
    
	  jPanel1.setLayout(gridBagLayout1);
    jPanel1.setBackground(Color.white);
    // The dendrogram is given the scroll pane that will hold it before it is placed in that pane's
    // viewport.
    dendroPanel = new DendrogramPanel(treegui, root, dendroScrollPane1);
    dendroScrollPane1.getViewport().add(dendroPanel);
    // With both bars hidden, the user cannot scroll; only setScrollPosition moves the vertical
    // bar's model.
    dendroScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    dendroScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    dendroScrollPane1.addComponentListener(new ComponentListener()
    {
      public void componentHidden(ComponentEvent e) { }
      public void componentMoved(ComponentEvent e) { }
      public void componentShown(ComponentEvent e) { }
      
      public void componentResized(ComponentEvent e)
      {
        // The preferred size is read from getWidth and getHeight after computeSize runs, so it
        // reflects whatever size computeSize leaves.
        dendroPanel.computeSize();
        dendroPanel.setPreferredSize(new Dimension(dendroPanel.getWidth(), dendroPanel.getHeight()));
        dendroPanel.revalidate();
        dendroPanel.repaint();
      }
    });
    
      
    nodedescription.setLineWrap(true);
    nodedescription.setFont(ClassificationTreeGUI.labelFont); 
    nodedescription.setToolTipText("");
    nodedescription.setForeground(ColorBroker.getColor("nodeDetailsColor"));
    nodedescription.setBackground(Color.white);
    jScrollPane2.getViewport().setBackground(Color.white);
 
    
    // Weight 1.0 in both directions gives the dendrogram all spare space, and the internal padding
    // of 242 by 420 adds to its minimum size.
    jPanel1.add(dendroScrollPane1,
      new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 242, 420));
    // Weighty 0.0 keeps the description row at its own height plus 60 pixels of padding,
    // stretching only horizontally.
    jPanel1.add(jScrollPane2,  new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 60));
    jScrollPane2.getViewport().add(nodedescription, null);
    
    add(jPanel1,BorderLayout.CENTER);
  }
  
  
  public void setText(String text) { nodedescription.setText(text); }
  
  /** Set the scroll position for this node view panel. */
  public void setScrollPosition(int pos) 
  {
    // JScrollBar clamps the value to its current range, so an out-of-range position lands on the
    // nearest end.
    dendroScrollPane1.getVerticalScrollBar().setValue(pos);
  }
  
  /** Get the scroll position for this node view panel. */
  public int getScrollPosition() 
  {
    return dendroScrollPane1.getVerticalScrollBar().getValue();
  }
  
  
  public DendrogramPanel getDendroPanel() { return dendroPanel; }
  
}
