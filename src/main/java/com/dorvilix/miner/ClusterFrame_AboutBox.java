/*
 * Shows a fixed-size about dialog with four lines of text stacked in one column, framed by padding
 * panels, above an OK button. The dialog listens to its own button and enables window events in
 * its constructor, so the OK button and the window's close control both end in the same dispose
 * call. Three texts come from ChartBuilder.getText lookups, and the last line is a fixed string.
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

public class ClusterFrame_AboutBox extends JDialog implements ActionListener
{
    /**
     * Background colour shared by every panel; despite the field name it is plain white.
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
     * Field initializers run before the constructor body, so these three texts are looked up
     * before jbInit places them.
     */
    String product = ChartBuilder.getText("clusterFrame_visualizer_name");
    String version = ChartBuilder.getText("clusterFrame_visualizer_version");
    String copyright = ChartBuilder.getText("clusterFrame_visualizer_copyright");
    /**
     * Fixed text for the fourth label, not looked up like the other three.
     */
    String comments = "Jordan Ellis";

    public ClusterFrame_AboutBox() 
    {
        // Enabling window events lets processWindowEvent see WINDOW_CLOSING even though no
        // WindowListener is added.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try 
        {
            jbInit();
        }
        catch (Exception e) 
        {
            // A failure during layout is only printed. pack still runs and sizes the dialog to
            // whatever was added.
            e.printStackTrace();
        }
        pack();
    }

    /**
     * Component initialization.
     */
    private void jbInit() throws Exception  
    {
		String title = ChartBuilder.getText("clusterFrame_about_box_title");
		setTitle(title);
        setResizable(false);
        backgroundPanel.setBackground(offwhite);
        backgroundPanel.setLayout(borderLayout1);
        topPanel.setBackground(offwhite);
        topPanel.setLayout(borderLayout2);
        // Four rows by one column gives each label its own row, in the order the labels are added.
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
        // Each padding panel gets an empty border of 10 pixels top, 30 left, 10 bottom and 10
        // right, and the four panels fill the border slots around the text panel.
        emptyPanel.setBorder(BorderFactory.createEmptyBorder(10,30,10,10));
        topPanel.add(emptyPanel, BorderLayout.WEST);
        emptyPanel2.setBackground(offwhite);
        emptyPanel2.setLayout(flowLayout1);
        emptyPanel2.setBorder(BorderFactory.createEmptyBorder(10,30,10,10));
        topPanel.add(emptyPanel2, BorderLayout.EAST);
        emptyPanel3.setBackground(offwhite);
        emptyPanel3.setLayout(flowLayout1);
        emptyPanel3.setBorder(BorderFactory.createEmptyBorder(10,30,10,10));
        topPanel.add(emptyPanel3, BorderLayout.SOUTH);
        emptyPanel4.setBackground(offwhite);
        emptyPanel4.setLayout(flowLayout1);
        emptyPanel4.setBorder(BorderFactory.createEmptyBorder(10,30,10,10));
        topPanel.add(emptyPanel4,BorderLayout.NORTH);
        
        okbuttonPanel.setLayout(flowLayout1);
        okbuttonPanel.setBackground(offwhite);
        button1.setBackground(Color.lightGray);
        button1.setFocusPainted(false);
        button1.setText("OK");
        // The dialog itself handles the click, which is why actionPerformed filters on the event
        // source.
        button1.addActionListener(this);
        okbuttonPanel.add(button1, null);
        backgroundPanel.add(topPanel, BorderLayout.NORTH);
        backgroundPanel.add(okbuttonPanel, BorderLayout.SOUTH);
        getContentPane().add(backgroundPanel, null);
    }

    /**
     * Override processWindowEvent.
     */
    protected void processWindowEvent(WindowEvent e) 
    {
        // Closing disposes first, then passes the event to the superclass so its default close
        // handling and any listeners still run.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) 
        {
            cancel();
        }
        super.processWindowEvent(e);
    }

    /**
     * Close the dialog.
     */
    private void cancel() 
    {
        dispose();
    }

    /**
     * Close the dialog on a button event.
     */
    public void actionPerformed(ActionEvent e) 
    {
        // Only the OK button is wired to this listener here, and the source check keeps any other
        // action event from closing the dialog.
        if (e.getSource() == button1) 
        {
            cancel();
        }
    }   
}//class ClusterFrame_AboutBox
