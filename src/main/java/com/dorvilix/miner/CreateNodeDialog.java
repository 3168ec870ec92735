/*
 * Modal dialog that shows a copy of the main frame's explorer tabs. Pressing OK acts on the tree
 * in the selected tab as if its selection were double-clicked, then closes the dialog. The
 * constructor builds a DialogExplorerPane from the frame's pane and strips its tree listeners.
 * dispose adds them back, because m_newExplorer ends false. The copied trees are new
 * DragAndDropTree views over the parent's tree models, so both panes share those models, and drop
 * is disabled on the copies.
 */
package com.dorvilix.miner;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;

public class CreateNodeDialog extends JDialog implements ActionListener
{
  ExplorerPane m_explorer = null;
  boolean m_newExplorer = true;

  /**
    * Create a new node dialog with the default title
    */
  public CreateNodeDialog(MinerFrame mf)
  {
    // Delegates with a fixed English title.
    this(mf, "Create New Node", true);
  }

  public CreateNodeDialog(MinerFrame mf, String title, boolean newExplorer)
  {
    // Sets up the modal dialog
    super(mf, title, true);
    setLocationRelativeTo(mf);
    // Use a copy of the frame's explorer pane for the tabbed palette
    m_explorer = new DialogExplorerPane(mf.getExplorerPane());
    m_explorer.removeAllTreeListeners();
    m_newExplorer = false;
    JButton cancel = new JButton(MinerApp.getText("NodeDialog_cancel"));
    JButton ok = new JButton(MinerApp.getText("NodeDialog_ok"));
    ok.setPreferredSize(cancel.getPreferredSize());
    ok.setMnemonic('O');
    cancel.setMnemonic('C');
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
    Container container = getContentPane();
    container.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.gridy = 0; constraints.gridx = 0;
    // The explorer row takes all extra space, and the button row below gets weighty 0 so it keeps
    // its height.
    constraints.weightx = 1.0;constraints.weighty = 1.0;
    container.add(m_explorer, constraints);
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridBagLayout());
    GridBagConstraints bConstraints = new GridBagConstraints();
    bConstraints.insets = new Insets(10,10,10,10);
    bConstraints.anchor = GridBagConstraints.WEST;
    buttonPanel.add(ok, bConstraints);
    // Both buttons share one row, with OK anchored west and Cancel anchored east.
    bConstraints.anchor = GridBagConstraints.EAST;
    buttonPanel.add(cancel, bConstraints);
    constraints.gridy++;constraints.gridx = 0;
    constraints.weighty = 0.0;
    container.add(buttonPanel, constraints);
    // Center the packed dialog on its initial location
    pack();
    // Centres the packed dialog on the location setLocationRelativeTo chose at zero size, the same
    // way CreateLinkDialog does.
    Rectangle rect = this.getBounds();
    int newX = rect.x - rect.width / 2;
    int newY = rect.y - rect.height / 2;
    setBounds(newX, newY, rect.width, rect.height);
  }

  // Handle the ok button
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      // Each tab built by the copy constructor is a JScrollPane whose viewport child 0 is the
      // tree. If the lookup or onDoubleClick throws, the error is printed and the dialog stays
      // open, because dispose is skipped.
      DragAndDropTree dndTree =
        (DragAndDropTree)((JScrollPane)m_explorer.getSelectedComponent()).
        getViewport().getComponent(0);
      dndTree.onDoubleClick();
      dispose();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  // Override dispose
  public void dispose()
  {
    // Restores the tree listeners removed in the constructor before the window is released.
    if(! m_newExplorer)
      m_explorer.addAllTreeListeners();
    super.dispose();
  }

  public static class DialogExplorerPane extends ExplorerPane
  {
    public DialogExplorerPane()
    {
      // Builds its own tabs from the global options. It then strips the listeners and disables
      // dropping on the tree at each tab index.
      super(MinerApp.getGlobalOptions());
      removeAllTreeListeners();
      for(int i = 0; i < getTabCount(); i++)
      {
        DragAndDropTree tree =
          (DragAndDropTree)m_extensionLibraryTrees.get(i);
        tree.setDropable(false);
      }
     expandJTree();
    }

    public DialogExplorerPane(ExplorerPane parent)
    {
      super(null, false);
      // Copy the tabs and trees from the parent
      for(int i = 0; i < parent.getTabCount(); i++)
      {
        // Copy tree
        DragAndDropTree tree =
          new DragAndDropTree(parent.getTreeAtTab(i).getModel(), false);
        // The tree list is kept index-aligned with the tabs, which the drop-disabling loop below
        // relies on.
        m_extensionLibraryTrees.add(tree);
        // Add tab
        this.addTab(parent.getTitleAt(i), new JScrollPane(tree));
        tree.expandJTree();
      }
      // Shares the parent's list of library names by reference.
      m_extensionLibraryNames = parent.m_extensionLibraryNames;
      removeAllTreeListeners();
      for(int i = 0; i < getTabCount(); i++)
      {
        DragAndDropTree tree =
          (DragAndDropTree)m_extensionLibraryTrees.get(i);
        tree.setDropable(false);
      }
    }

    /**
     * Clears the current tree and tab on every change event instead of tracking the newly selected
     * tab.
     */
    public void stateChanged(ChangeEvent e)
    {
      m_currentTree = null;
      m_currentTab = -1;
    }
  }
}
