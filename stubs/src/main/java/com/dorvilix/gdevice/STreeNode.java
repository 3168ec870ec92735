/*
 * Stand-in for the statistics engine graphics device's hit-menu tree node
 * (com.dorvilix.gdevice.STreeNode): a tree node whose user object is a label or an action.
 */
package com.dorvilix.gdevice;

import javax.swing.tree.DefaultMutableTreeNode;

public class STreeNode extends DefaultMutableTreeNode {
    public STreeNode(String text) {
        super(text);
    }
}
