/*
 * Modal dialog in which the user picks a source node, a target node and a port on each, then
 * learns through the public success flag whether that pair passed JGoPort.validLink. Two radio
 * buttons swap both node combo boxes between the fromANMs/toANMs lists and the fromPMMLs/toPMMLs
 * lists. Choosing a node runs cbAction, which refills that side's port combo. getFromPort and
 * getToPort later turn the node and port choice back into a JGoPort. The caller builds the dialog,
 * shows it, and after it is disposed reads success and the getters.
 */
package com.dorvilix.miner;

import com.nwoods.jgo.JGoPort;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

public class CreateLinkDialog extends JDialog 
{
  /**
   * The node combo items are cast to ActivityNodeArea by the renderer, the getters and cbAction.
   * Each radio button installs a new model holding one of the two vector pairs.
   */
  private JComboBox m_fromANM = null;
  private JComboBox m_fromPort = null;
  private JComboBox m_toANM = null;
  private JComboBox m_toPort = null;
  private JRadioButton m_modelLink = null;
  /**
   * Starts false and becomes true only when OK passes validation. Cancel and Escape set it back to
   * false.
   */
  public boolean success = false;
  private Vector m_fromANMs = null;
  private Vector m_toANMs = null;
  private Vector m_fromPMMLs = null;
  private Vector m_toPMMLs = null;
  /**
   * This is the only item a port combo holds in model-link mode. The getters never parse it,
   * because in that mode they ask the node for its model link port instead.
   */
  private static String MODEL_PORT_STRING = MinerApp.getText("CreateLinkDialog_modelPort");

  public CreateLinkDialog(MinerFrame mf, Vector fromANMs, Vector fromPMMLs, Vector toANMs, Vector toPMMLs)
  {
    // Sets up the modal dialog
    super(mf, MinerApp.getText("CreateLinkDialog_createNewLink"), true);
    setLocationRelativeTo(mf);
    m_fromANMs = fromANMs;
    m_fromPMMLs = fromPMMLs;
    m_toANMs = toANMs;
    m_toPMMLs = toPMMLs;
    // A link type is enabled only when both sides have at least one candidate. For example, 3
    // from-nodes and 0 to-nodes disables Normal.
    boolean normalLinkPossible = (fromANMs.size() > 0 && toANMs.size() > 0);
    boolean modelLinkPossible = (fromPMMLs.size() > 0 && toPMMLs.size() > 0);
    JRadioButton link = new JRadioButton(MinerApp.getText("CreateLinkDialog_normal"));
    link.setMnemonic(MinerApp.getText("CreateLinkDialog_normalHotkey").charAt(0));
    link.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // A fresh model replaces the whole item list, and selecting index -1 afterwards leaves
          // no node chosen after the switch.
          m_fromANM.setModel(new DefaultComboBoxModel(m_fromANMs));
          m_toANM.setModel(new DefaultComboBoxModel(m_toANMs));
          m_fromANM.setRenderer(new ModelCellRenderer());
          m_toANM.setRenderer(new ModelCellRenderer());
          m_fromANM.setSelectedIndex(-1);
          m_toANM.setSelectedIndex(-1);
        }
      });
    m_modelLink = new JRadioButton(MinerApp.getText("CreateLinkDialog_model"));
    m_modelLink.setMnemonic(MinerApp.getText("CreateLinkDialog_modelHotkey").charAt(0));
    m_modelLink.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          m_fromANM.setModel(new DefaultComboBoxModel(m_fromPMMLs));
          m_toANM.setModel(new DefaultComboBoxModel(m_toPMMLs));
          m_fromANM.setRenderer(new ModelCellRenderer());
          m_toANM.setRenderer(new ModelCellRenderer());
          m_fromANM.setSelectedIndex(-1);
          m_toANM.setSelectedIndex(-1);
        }
      });
    // Find the widest combo box size over all possible contents
    JComboBox testcb = new JComboBox(fromANMs);
    // The widest preferred size among the four candidate lists is applied to all four combos, so
    // switching link type never resizes the dialog. For example, widths 120, 180, 90 and 150 keep
    // the 180-wide size.
    Dimension dim = new Dimension(testcb.getPreferredSize());
    testcb.setModel(new DefaultComboBoxModel(m_fromPMMLs));
    Dimension tDim = new Dimension(testcb.getPreferredSize());
    if(tDim.width > dim.width)
      dim = tDim;
    testcb.setModel(new DefaultComboBoxModel(m_toANMs));
    tDim = new Dimension(testcb.getPreferredSize());
    if(tDim.width > dim.width)
      dim = tDim;
    testcb.setModel(new DefaultComboBoxModel(m_toPMMLs));
    tDim = new Dimension(testcb.getPreferredSize());
    if(tDim.width > dim.width)
      dim = tDim;
    testcb = null;
    // Create the from Activity Node Area Combo Box
    JLabel fromLabel = new JLabel(MinerApp.getText("CreateLinkDialog_fromNode"));
    m_fromANM = new JComboBox(fromANMs);
    m_fromANM.setRenderer(new ModelCellRenderer());
    fromLabel.setLabelFor(m_fromANM);
    fromLabel.setDisplayedMnemonic(MinerApp.getText("CreateLinkDialog_fromNodeHotkey").charAt(0));
    m_fromANM.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                // Refills the from-port combo for the newly selected node. The to-node combo calls
                // cbAction(false) the same way.
                cbAction(true);
              }
            });
    m_fromANM.setPreferredSize(dim);
    JLabel fromPort = new JLabel(MinerApp.getText("CreateLinkDialog_port"));
    m_fromPort = new JComboBox();
    fromPort.setLabelFor(m_fromPort);
    fromPort.setDisplayedMnemonic(MinerApp.getText("CreateLinkDialog_portHotkey").charAt(0));
    m_fromPort.setPreferredSize(dim);
    // The port combos stay disabled until cbAction sees a selected node.
    m_fromPort.setEnabled(false);
    // Create the to Activity Node Area Combo Box
    JLabel toLabel = new JLabel(MinerApp.getText("CreateLinkDialog_toNode"));
    m_toANM = new JComboBox(toANMs);
    m_toANM.setRenderer(new ModelCellRenderer());
    toLabel.setLabelFor(m_toANM);
    toLabel.setDisplayedMnemonic(MinerApp.getText("CreateLinkDialog_toNodeHotkey").charAt(0));
    m_toANM.addActionListener(new ActionListener()
            {
              public void actionPerformed(ActionEvent e)
              {
                cbAction(false);
              }
            });
    m_toANM.setPreferredSize(dim);
    JLabel toPort = new JLabel(MinerApp.getText("CreateLinkDialog_port"));
    m_toPort = new JComboBox();
    toPort.setLabelFor(m_toPort);
    // Takes the second character of the shared port hotkey text, so the two Port labels get
    // different mnemonics. The text therefore needs at least two characters.
    toPort.setDisplayedMnemonic(MinerApp.getText("CreateLinkDialog_portHotkey").charAt(1));
    m_toPort.setPreferredSize(dim);
    m_toPort.setEnabled(false);
    JButton cancel = new JButton(MinerApp.getText("NodeDialog_cancel"));
    cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
    ActionListener cancelListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          success = false;
          dispose();
        }
      };
    cancel.addActionListener(cancelListener);
    // Escape anywhere in the focused window runs the same listener as the Cancel button.
    cancel.registerKeyboardAction(cancelListener, KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
    JButton ok = new JButton(MinerApp.getText("NodeDialog_ok"));
    ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));
    ok.setPreferredSize(cancel.getPreferredSize());
    ok.addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            try {
              // This validates port links
              JGoPort fP = getFromPort();
              JGoPort tP = getToPort();
              // The getters catch their own exceptions and return null, for example when no node
              // or port is selected, so null is reported as a node that could not be found.
              if (fP == null || tP == null) {
                // Notify the user
                AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                                   MinerApp.getText("CreateLinkDialog_message_unabletoFindnode"));
              } else if (!fP.validLink(tP)) {
                // For both error cases the dialog stays open, so the user can correct the choice.
                AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                                                   MinerApp.getText("CreateLinkDialog_message_invalidLink"));
              } else {
                // This is successful
                success = true;
                // Disposing ends the modal show call, and the caller then reads success.
                dispose();
              }
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        });
    ButtonGroup bg = new ButtonGroup();
    bg.add(link);
    bg.add(m_modelLink);
    // Normal is preferred when both link types are possible. The clicks must come after both node
    // combos exist, because the radio listeners dereference them. If neither type is possible, no
    // button is selected and both are disabled.
    if(normalLinkPossible) {
      link.doClick();
    } else if(modelLinkPossible) {
      m_modelLink.doClick();
    }
    link.setEnabled(normalLinkPossible);
    m_modelLink.setEnabled(modelLinkPossible);
    // A JComboBox built from a non-empty Vector selects its first item, so this clears that
    // selection in every case, including when no radio button was clicked.
    m_fromANM.setSelectedIndex(-1);
    m_toANM.setSelectedIndex(-1);
    Container container = getContentPane(); 
    container.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    Insets unindent = new Insets(5,5,5,5);
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridy = 0; constraints.gridx = 0;
    // Add the link type selection
    JPanel linkTypePanel = new JPanel();
    linkTypePanel.setLayout(new BoxLayout(linkTypePanel, BoxLayout.X_AXIS));
    linkTypePanel.add(new JLabel(MinerApp.getText("CreateLinkDialog_linkType")));
    linkTypePanel.add(link);
    linkTypePanel.add(Box.createHorizontalStrut(5));
    linkTypePanel.add(m_modelLink);
    linkTypePanel.add(Box.createHorizontalGlue());
    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the link-type row spans every column.
    constraints.weightx = 1.0; constraints.gridwidth = 0;
    container.add(linkTypePanel, constraints);
    // Rows 1 and 2 form four columns: label, combo, label, combo. Only the last column gets
    // weightx 1.0, so extra width goes to the to-side combos.
    constraints.gridy++; constraints.gridwidth = 1; constraints.weightx = 0.0;
    constraints.insets = unindent;
    container.add(fromLabel, constraints);
    constraints.gridx++;constraints.insets = unindent;
    container.add(m_fromANM, constraints);
    constraints.gridx++;constraints.insets = unindent;
    container.add(toLabel, constraints);
    constraints.gridx++; constraints.weightx = 1.0;constraints.insets = unindent;
    container.add(m_toANM, constraints);
    constraints.gridy++; constraints.gridx = 0; constraints.weightx = 0.0;constraints.insets = unindent;
    container.add(fromPort, constraints);
    constraints.gridx++;constraints.insets = unindent;
    container.add(m_fromPort, constraints);
    constraints.gridx++;constraints.insets = unindent;
    container.add(toPort, constraints);
    constraints.gridx++; constraints.weightx = 1.0;constraints.insets = unindent;
    container.add(m_toPort, constraints);
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel,BoxLayout.X_AXIS));
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(ok);buttonPanel.add(Box.createHorizontalStrut(5));
    buttonPanel.add(cancel);
    // The button row spans the full width, and the leading glue pushes OK and Cancel to the right.
    constraints.gridy++; constraints.gridx = 0; constraints.gridwidth = 0;
    container.add(buttonPanel, constraints);
    // Center the packed dialog on its initial location
    pack();
    // setLocationRelativeTo ran while the dialog still had zero size, so its top-left corner sits
    // at the frame centre. Shifting by half the packed size centres it there. For example,
    // (400,300) with size 300x200 becomes (250,200).
    Rectangle rect = this.getBounds();
    int newX = rect.x - rect.width / 2;
    int newY = rect.y - rect.height / 2;
    setBounds(newX, newY, rect.width, rect.height);
  }

  // Return the selected From Activity Node Area
  public ActivityNodeArea getFromNode()
  {
    // Returns null when no node is selected.
    return (ActivityNodeArea)m_fromANM.getSelectedItem();
  }

  // Return the selected To Activity Node Area
  public ActivityNodeArea getToNode()
  {
    return (ActivityNodeArea)m_toANM.getSelectedItem();
  }

  /**
   * Strips line breaks from each node's toString so every node shows on a single row. For example,
   * "Node\nA" shows as "NodeA". A null value passes straight through to the default rendering.
   */
  private class ModelCellRenderer extends DefaultListCellRenderer
  {
    public Component getListCellRendererComponent(
            JList list,
            Object val,
            int row,
            boolean sel,
            boolean focus)
    {
      // Show the node name on a single line
      if(val == null)
        return super.getListCellRendererComponent(list, val, row, sel, focus);
      Object obj = ((ActivityNodeArea)val).toString().replaceAll("\n", "");
      return super.getListCellRendererComponent(list, obj, row, sel, focus);
    }
  }

  /**
   * In model mode this returns the node's model link output port. Otherwise the combo holds
   * 1-based numbers, so port 2 maps to getOutputPorts().get(1). Any failure, such as no node, no
   * port or a bad index, is printed and null is returned.
   */
  public JGoPort getFromPort() {
    BaseNodePort fromPort = null;
    try {
      if(m_modelLink.isSelected()) {
        return ((ActivityNodeArea) m_fromANM.getSelectedItem()).getModelLinkOutputPort();
      }
      int fromPortIndex = (Integer) m_fromPort.getSelectedItem();
      fromPort = (BaseNodePort) ((ActivityNodeArea) m_fromANM.getSelectedItem()).getOutputPorts().get(fromPortIndex - 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return fromPort;
  }

  /**
   * Works like getFromPort but uses input ports. The offered numbers may skip values, because
   * cbAction filters them, yet each still equals its original index plus 1. For example, choosing
   * 3 maps to getInputPorts().get(2).
   */
  public JGoPort getToPort() {
    BaseNodePort toPort = null;
    try {
      if (m_modelLink.isSelected()) {
        return ((ActivityNodeArea) m_toANM.getSelectedItem()).getModelLinkInputPort();
      }
      int toPortIndex = (Integer) m_toPort.getSelectedItem();
      toPort = (BaseNodePort) ((ActivityNodeArea) m_toANM.getSelectedItem()).getInputPorts().get(toPortIndex - 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return toPort;
  }

  /**
   * Rebuilds one side's port combo from its selected node. from=true handles the source side and
   * from=false the target side. The old items are removed first, so ports never accumulate across
   * selections.
   */
  private void cbAction(boolean from) {
    try {
      boolean model = m_modelLink.isSelected();
      if (from) {
        ActivityNodeArea area = (ActivityNodeArea) m_fromANM.getSelectedItem();
        m_fromPort.setEnabled(area != null);
        m_fromPort.removeAllItems();
        // In model mode the single model-port entry replaces the numbered list.
        if (area != null && model) {
          m_fromPort.addItem(MODEL_PORT_STRING);
          m_fromPort.setSelectedIndex(0);
          return;
        }
        if (area == null) {
          return;
        }
        // Every output port is offered. If a node has none, the combo stays empty and OK reports
        // that the node cannot be found.
        int newNumPorts = area.getOutputPorts().size();
        for (int i = 0; i < newNumPorts; i++) {
          m_fromPort.addItem(new Integer(i + 1));
        }
        if(newNumPorts > 0) {
          m_fromPort.setSelectedIndex(0);
        }
      } else {
        ActivityNodeArea area = (ActivityNodeArea) m_toANM.getSelectedItem();
        m_toPort.setEnabled(area != null);
        m_toPort.removeAllItems();
        if (area != null && model) {
          m_toPort.addItem(MODEL_PORT_STRING);
          m_toPort.setSelectedIndex(0);
          return;
        }
        if (area != null) {
          Vector inputPorts = area.getInputPorts();
          int newNumPorts = inputPorts.size();
          for (int i = 0; i < newNumPorts; i++) {
            // Only offer ports that can still accept a link
            BaseNodePort port = (BaseNodePort) inputPorts.get(i);
            // An input port is offered if it has no links yet or is not single, so a single port
            // that is already linked is left out.
            if (port.hasNoLinks() || !port.isSingle()) {
              m_toPort.addItem(new Integer(i + 1));
            }
          }
          if(m_toPort.getItemCount() > 0) {
            m_toPort.setSelectedIndex(0);
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
