/*
 * Shows a fixed-size about dialog with four stacked lines of text on a white background and an OK
 * button below them. Three of the lines are looked up through LiftChartBuilder.getText, and the
 * fourth is a fixed string. The constructor builds the layout in jbInit and then packs it. Both
 * the OK button and the window's close control dispose of the dialog through cancel.
 */
package com.dorvilix.miner;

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

public class LiftChartFrame_AboutBox extends JDialog implements ActionListener {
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
   * These initializers run before the constructor body, so the first getText call loads the
   * resource bundle before jbInit uses it for the title.
   */
  String product = LiftChartBuilder.getText("liftChartFrame_frame_title");
  String version = LiftChartBuilder.getText("liftChartFrame_visualizer_version");
  String copyright = LiftChartBuilder.getText("liftChartFrame_visualizer_copyright");
  String comments = "Alex Sample";

  /**
   * Window events are enabled explicitly so processWindowEvent receives them even though no window
   * listener is registered.
   */
  public LiftChartFrame_AboutBox() {
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // If jbInit throws, the trace is printed and the dialog is still packed with whatever
    // components were added before the failure.
    try  {
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // pack sizes the dialog to its components' preferred sizes, and setResizable(false) in jbInit
    // keeps it at that size.
    pack();
  }
  //Component initialization
  private void jbInit() throws Exception  {
    String aboutTitle = LiftChartBuilder.getText("liftChartFrame_about_box_title");
    setTitle(aboutTitle);
    setResizable(false);
    backgroundPanel.setBackground(offwhite);
    backgroundPanel.setLayout(borderLayout1);
    topPanel.setBackground(offwhite);
    topPanel.setLayout(borderLayout2);
    // One row per label, so the labels appear top to bottom in the order they are added to
    // textPanel.
    gridLayout1.setRows(4);
    gridLayout1.setColumns(1);
    textPanel.setLayout(gridLayout1);
    textPanel.setBackground(offwhite);
    label1.setFont(MinerApp.getFont(Font.PLAIN, 12));
    label1.setForeground(SystemColor.textHighlight);
    label1.setText(product);
    label2.setFont(MinerApp.getFont(Font.PLAIN, 12));
    label2.setForeground(SystemColor.textHighlight);
    label2.setText(version);
    label3.setFont(MinerApp.getFont(Font.PLAIN, 12));
    label3.setForeground(SystemColor.textHighlight);
    label3.setText(copyright);
    label4.setFont(MinerApp.getFont(Font.PLAIN, 12));
    label4.setForeground(SystemColor.textHighlight);
    label4.setText(comments);
    textPanel.add(label1, null);
    textPanel.add(label2, null);
    textPanel.add(label3, null);
    textPanel.add(label4, null);
    topPanel.add(textPanel, BorderLayout.CENTER);
    emptyPanel.setBackground(offwhite);
    emptyPanel.setLayout(flowLayout1);
    // Each spacer panel pads by 10 pixels top, 30 left, 10 bottom and 10 right, surrounding
    // textPanel on all four sides of topPanel.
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
    // The content pane's BorderLayout treats a null constraint as CENTER.
    getContentPane().add(backgroundPanel, null);
  }
  //Overridden so the dialog is closed when the window is closed
  @Override
  protected void processWindowEvent(WindowEvent e)  {
    // Only WINDOW_CLOSING disposes here; the super call still passes every event on to the default
    // handling.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)  {
      cancel();
    }
    super.processWindowEvent(e);
  }
  //Close the dialog
  private void cancel() {
    dispose();
  }
  //Close the dialog on a button event
  public void actionPerformed(ActionEvent e) {
    // Only button1 has this dialog as its listener, so the identity check just guards against
    // other sources.
    if (e.getSource() == button1)  {
      cancel();
    }
  }
}
