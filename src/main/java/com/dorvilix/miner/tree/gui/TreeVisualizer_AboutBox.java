package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.MinerApp;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TreeVisualizer_AboutBox extends JDialog implements ActionListener
{
  
  /**
   * Despite its name this is plain white, used as the background of every panel in the dialog.
   */
  Color offwhite = Color.white;
  JPanel backgroundPanel = new JPanel();
  JPanel topPanel = new JPanel();
  JPanel emptyPanel = new JPanel();
  JPanel emptyPanel2 = new JPanel();
  JPanel emptyPanel3 = new JPanel();
  JPanel emptyPanel4 = new JPanel();
  JPanel okbuttonPanel = new JPanel();
  JPanel textPanel = new JPanel();
  JButton button1 = new JButton();
  JLabel label1 = new JLabel();
  JLabel label2 = new JLabel();
  JLabel label3 = new JLabel();
  JLabel label4 = new JLabel();
  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout borderLayout2 = new BorderLayout();
  FlowLayout flowLayout1 = new FlowLayout();
  GridLayout gridLayout1 = new GridLayout();

  /**
   * These strings are fetched from ClassificationTreeGUI when the fields initialise, before the
   * constructor body runs, so they are ready when jbInit sets the labels.
   */
  String product = ClassificationTreeGUI.getText("treevis_product_name");
  String version = ClassificationTreeGUI.getText("treevis_version");
  String copyright = ClassificationTreeGUI.getText("treevis_copyright");
  String comments = "Alex Sample";

  public TreeVisualizer_AboutBox()
  {
    super();
    // Enabling window events makes processWindowEvent receive the closing event even though no
    // WindowListener is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // Packing after jbInit sizes the dialog to the labels and padding panels already added.
    pack();
  }
  
  
  
  private void jbInit() throws Exception
  {
    String title = ClassificationTreeGUI.getText("treevis_about_tree_vis");
	  this.setTitle(title);
    this.setResizable(false);


    backgroundPanel.setBackground(offwhite);
    backgroundPanel.setLayout(borderLayout1);
    topPanel.setBackground(offwhite);
    topPanel.setLayout(borderLayout2);
    // One column of four rows holds the four labels in the order they are added below.
    gridLayout1.setRows(4);
    gridLayout1.setColumns(1);
    textPanel.setLayout(gridLayout1);
    textPanel.setBackground(offwhite);
    
    //----------------------------------------------------
    label1.setFont(MinerApp.getFont(Font.PLAIN,12));
    label1.setForeground(SystemColor.textHighlight);
    label1.setText(product);
    
    label2.setFont(MinerApp.getFont(Font.PLAIN,12));
    label2.setForeground(SystemColor.textHighlight);
    label2.setText(version);
    
    label3.setFont(MinerApp.getFont(Font.PLAIN,12));
    label3.setForeground(SystemColor.textHighlight);
    label3.setText(copyright);
    
    label4.setFont(MinerApp.getFont(Font.PLAIN,12));
    label4.setForeground(SystemColor.textHighlight);
    label4.setText(comments);
	//----------------------------------------------------

    
    textPanel.add(label1, null);
    textPanel.add(label2, null);
    textPanel.add(label3, null);
    textPanel.add(label4, null);
    topPanel.add(textPanel, BorderLayout.CENTER);
    emptyPanel.setBackground(offwhite);
    emptyPanel.setLayout(flowLayout1);
    // Each padding panel's empty border reserves 10 pixels top, 30 left, 10 bottom and 10 right
    // around the text block.
    emptyPanel.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 10));
    topPanel.add(emptyPanel, BorderLayout.WEST);
    emptyPanel2.setBackground(offwhite);
    emptyPanel2.setLayout(flowLayout1);
    emptyPanel2.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 10));
    topPanel.add(emptyPanel2, BorderLayout.EAST);
    emptyPanel3.setBackground(offwhite);
    emptyPanel3.setLayout(flowLayout1);
    emptyPanel3.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 10));
    topPanel.add(emptyPanel3, BorderLayout.SOUTH);
    emptyPanel4.setBackground(offwhite);
    emptyPanel4.setLayout(flowLayout1);
    emptyPanel4.setBorder(BorderFactory.createEmptyBorder(10, 30, 10, 10));
    topPanel.add(emptyPanel4, BorderLayout.NORTH);
    okbuttonPanel.setLayout(flowLayout1);
    okbuttonPanel.setBackground(offwhite);
    button1.setBackground(Color.lightGray);
    button1.setFocusPainted(false);
    button1.setText("OK");
    button1.addActionListener(this);
    okbuttonPanel.add(button1, null);
    backgroundPanel.add(topPanel, BorderLayout.NORTH);
    backgroundPanel.add(okbuttonPanel, BorderLayout.SOUTH);
    getContentPane().add(backgroundPanel, null);

  } 
  
  
  /* disposes the dialog when its window is being closed. */
  protected void processWindowEvent(WindowEvent e)
  {
    // A closing request disposes the dialog before the default handling runs.
    if(e.getID() == WindowEvent.WINDOW_CLOSING) cancel();
    super.processWindowEvent(e);
  }

  private void cancel()
  {
    dispose();
  }



  public void actionPerformed(ActionEvent e)
  {
    // Only the OK button has this listener, so pressing it closes the dialog the same way as the
    // window's close control.
    if (e.getSource() == button1) cancel();
  }
} // class TreeVisualizer_AboutBox
