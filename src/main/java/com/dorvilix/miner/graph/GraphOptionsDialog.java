/*
 * A modal dialog that edits global graph settings: what a new plot does with tabs, and how
 * canvases react to the mouse. The constructor reads the current static values from
 * CanvasTabbedPane and SCanvasPaneController into the controls. ButtonListener writes them back
 * only on OK, Cancel drops the changes, and Help opens the topic named by the dialog title.
 * Because the settings are static, they affect all graph frames, not just the owner frame.
 */
package com.dorvilix.miner.graph;

import com.dorvilix.controls.SplusDialog;
import com.dorvilix.gdevice.SCanvasPaneController;
import com.dorvilix.miner.MinerApp;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class GraphOptionsDialog extends JDialog
{

/* members */
   JButton okButton, cancelButton, helpButton;
   ButtonListener buttonListener;
   JPanel buttonPanel; // button choices for the dialog
   JPanel colorSchemePanel;
   ButtonGroup grpNewGraph;
   JComboBox colorScheme;

   /**
    * These controls are created by field initializers before the constructor body runs, so the
    * constructor only lays them out and fills in their current values.
    */
   JCheckBox m_cbDisplayMouse = new JCheckBox(MinerApp.getText("graph_frame_displayMousePosition"));
   JCheckBox m_cbDisplayActive = new JCheckBox(MinerApp.getText("graph_frame_enableActiveRegions"));
   JTextField  m_tfMouseFractionDigits = new JTextField(3);

   /**
    * These labels are also the radio buttons' action commands, and ButtonListener matches the
    * selection against these same strings, so the three texts must stay distinct.
    */
   private static final String NEW_TAB_IN_EXPRESSION = MinerApp.getText("graph_frame_deleteThenAddNewPages");
   private static final String NEW_TAB               = MinerApp.getText("graph_frame_new_page");
   private static final String EXISTING_TAB          = MinerApp.getText("graph_frame_reuse_page");

/* constructor */
   public GraphOptionsDialog ()
   {
      // With no owner given, the main application frame owns the dialog.
      this(MinerApp.getMainFrame());
   } // GraphOptionsDialog constructor

/* constructor */
   public GraphOptionsDialog (Frame frame)
   {
      super(frame, "Graph Options", true);

      // Any exception while building the dialog is printed to standard output instead of being
      // thrown, so the constructor always returns.
      try
      {
         JPanel box = makeTitleBox(null);

         JPanel panelGraphReaction = makeTitleBox(MinerApp.getText("graph_frame_new_plot_action"));

         grpNewGraph = new ButtonGroup();

         // Each radio starts selected only if its constant equals the current reaction; a value
         // matching none of the three leaves all of them unselected.
         int currentClearReaction = CanvasTabbedPane.getClearReaction();

         JRadioButton radio = new JRadioButton(NEW_TAB_IN_EXPRESSION, currentClearReaction == CanvasTabbedPane.TAB_IN_EXPRESSION_ON_NEW_GRAPH);
         radio.setActionCommand(NEW_TAB_IN_EXPRESSION);
         radio.setToolTipText("Delete any existing pages, and then add a new page with each plot");
         grpNewGraph.add(radio);
         panelGraphReaction.add(radio);

         radio = new JRadioButton(NEW_TAB, currentClearReaction == CanvasTabbedPane.TAB_ON_NEW_GRAPH);
         radio.setActionCommand(NEW_TAB);
         radio.setToolTipText("Add a new page with each plot");
         grpNewGraph.add(radio);
         panelGraphReaction.add(radio);

         radio = new JRadioButton(EXISTING_TAB, currentClearReaction == CanvasTabbedPane.CLEAR_ON_NEW_GRAPH);
         radio.setActionCommand(EXISTING_TAB);
         radio.setToolTipText("Reuse the current page with each plot");
         grpNewGraph.add(radio);
         panelGraphReaction.add(radio);

         buttonPanel = new JPanel();
         buttonListener = new ButtonListener();

         okButton = new JButton(MinerApp.getText("graph_frame_ok"));
         okButton.addActionListener(buttonListener);

         cancelButton = new JButton(MinerApp.getText("graph_frame_cancel"));
         cancelButton.addActionListener(buttonListener);

         helpButton = new JButton(MinerApp.getText("graph_frame_help"));
         helpButton.addActionListener(buttonListener);

         buttonPanel.add(okButton);
         buttonPanel.add(cancelButton);
         buttonPanel.add(Box.createHorizontalGlue());
         buttonPanel.add(helpButton);

         // Enter presses OK.
         getRootPane().setDefaultButton(okButton);

         JPanel mousePanel = makeTitleBox(MinerApp.getText("graph_frame_mouse_actions"));

         mousePanel.add(makeLeftFlowPanel(m_cbDisplayActive));
         mousePanel.add(makeLeftFlowPanel(m_cbDisplayMouse));
         mousePanel.add(makeLeftFlowPanel(new JLabel(MinerApp.getText("graph_frame_mousePositionDigits")), m_tfMouseFractionDigits));

         m_cbDisplayMouse.setSelected(SCanvasPaneController.getShowMouseLocation());
         m_cbDisplayActive.setSelected(SCanvasPaneController.getShowActiveRegions());
         m_tfMouseFractionDigits.setText(Integer.toString(SCanvasPaneController.getLocatorFractionDigits()));

         box.add(panelGraphReaction);
         box.add(Box.createVerticalStrut(5));
         box.add(mousePanel);
         box.setAlignmentX(Component.LEFT_ALIGNMENT);

         getContentPane().add(box, BorderLayout.CENTER);
         getContentPane().add(buttonPanel, BorderLayout.SOUTH);

         pack();

         SplusDialog.centerComponent(this, MinerApp.getMainFrame());
      }
      catch (Exception ex)
      {
         ex.printStackTrace(System.out);
      }
   } // constructor


/* help function to return a box panel */
   static JPanel makeTitleBox (String title)
   {
      // A null title gives a plain panel with no border. Left alignment lines up the nested boxes
      // inside the outer Y_AXIS BoxLayout.
      JPanel panel = new JPanel();

      if ( title != null )
         panel.setBorder(BorderFactory.createTitledBorder(title));

      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      panel.setAlignmentX(Component.LEFT_ALIGNMENT);

      return panel;
   } // makeTitleBox

   static JPanel makeLeftFlowPanel (JComponent comp)
   {
      // Zero gaps and left alignment keep each row flush with the panel's left edge.
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

      panel.add(comp);

      return panel;
   }

   static JPanel makeLeftFlowPanel (JComponent comp1, JComponent comp2)
   {
      // The second component follows the first on the same row, for example the digits label
      // followed by its text field.
      JPanel panel = makeLeftFlowPanel(comp1);

      panel.add(comp2);

      return panel;
   }

   String getSelectedColorSchemeName ()
   {
      return (String)colorScheme.getSelectedItem();
   }

/* this applies the selected options when OK is pressed */
   class ButtonListener implements ActionListener // for listening to the buttons
   {
      public void actionPerformed (ActionEvent ae)
      {
         // The listener is registered only on the three buttons, so the source is always a
         // JButton.
         JButton buttonPressed = (JButton)ae.getSource();

         if (buttonPressed == okButton)
         {
            // The selected command is mapped back to its constant; any command other than the
            // first two falls through to CLEAR_ON_NEW_GRAPH.
            String strNewGraph = grpNewGraph.getSelection().getActionCommand();
            if (strNewGraph.equals(NEW_TAB_IN_EXPRESSION))
               CanvasTabbedPane.setClearReaction(CanvasTabbedPane.TAB_IN_EXPRESSION_ON_NEW_GRAPH);
            else if (strNewGraph.equals(NEW_TAB))
               CanvasTabbedPane.setClearReaction(CanvasTabbedPane.TAB_ON_NEW_GRAPH);
            else // selected EXISTING_TAB
               CanvasTabbedPane.setClearReaction(CanvasTabbedPane.CLEAR_ON_NEW_GRAPH);


            SCanvasPaneController.setShowMouseLocation(m_cbDisplayMouse.isSelected());
            SCanvasPaneController.setShowActiveRegions(m_cbDisplayActive.isSelected());
            // parseInt throws on text such as "abc" or an empty field; the exception is swallowed,
            // so the previous digit count stays unchanged.
            try { SCanvasPaneController.setLocatorFractionDigits(Integer.parseInt(m_tfMouseFractionDigits.getText())); } catch (Exception e) {}

            dispose();
         } // end of ok Button selected
         else if (buttonPressed == cancelButton)
         {
            dispose();
         }
         else if (buttonPressed == helpButton)
         {
            // The help topic is the dialog title, "Graph Options".
            MinerApp.getHelpManager().showTopic(GraphOptionsDialog.this.getTitle());
         }
      } // end of button Listener's action performed method
   } // ButtonListener
}
