package com.dorvilix.miner;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
 * Dialog for the default properties of a library node: the palette is shown as in the
 * create-node dialog, and OK opens the properties dialog of the chosen node, whose settings
 * become the library entry's defaults (DragAndDropTree.doDefaultProperties).
 */
public class DefaultNodePropertiesDialog extends JDialog implements ActionListener
{
  private ExplorerPane m_explorer = null;

  public DefaultNodePropertiesDialog(MinerFrame mf)
  {
    super(mf, MinerApp.getText("MinerApp_action_defaultNodeProperties"), true);
    setLocationRelativeTo(mf);
    // A copy of the frame's palette, with the tree listeners of the frame's palette taken off
    // while this dialog is open.
    m_explorer = new CreateNodeDialog.DialogExplorerPane(mf.getExplorerPane());
    m_explorer.removeAllTreeListeners();
    JButton cancel = new JButton(MinerApp.getText("NodeDialog_cancel"));
    JButton ok = new JButton(MinerApp.getText("NodeDialog_ok"));
    ok.setPreferredSize(cancel.getPreferredSize());
    ok.setMnemonic(MinerApp.getText("NodeDialog_okHotkey").charAt(0));
    cancel.setMnemonic(MinerApp.getText("NodeDialog_cancelHotkey").charAt(0));
    ok.addActionListener(this);
    ActionListener cancelListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          dispose();
        }
      };
    cancel.addActionListener(cancelListener);
    cancel.registerKeyboardAction(cancelListener,
      KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
    getRootPane().setDefaultButton(ok);

    Container container = getContentPane();
    container.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridy = 0; constraints.gridx = 0;
    constraints.weightx = 1.0; constraints.weighty = 1.0;
    container.add(m_explorer, constraints);
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    GridBagConstraints bConstraints = new GridBagConstraints();
    bConstraints.insets = new Insets(10,10,10,10);
    buttonPanel.add(ok, bConstraints);
    buttonPanel.add(cancel, bConstraints);
    constraints.gridy++;
    constraints.weighty = 0.0;
    container.add(buttonPanel, constraints);
    pack();
  }

  /**
   * OK: opens the properties dialog of the node selected in the current tab.
   */
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      DragAndDropTree dndTree =
        (DragAndDropTree)((JScrollPane)m_explorer.getSelectedComponent()).
        getViewport().getComponent(0);
      dispose();
      dndTree.doDefaultProperties();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public void dispose()
  {
    m_explorer.addAllTreeListeners();
    super.dispose();
  }
}
