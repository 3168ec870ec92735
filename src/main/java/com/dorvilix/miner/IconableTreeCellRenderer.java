package com.dorvilix.miner;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders icons and tool tips for the leaves of the library tree
 *
 */
public class IconableTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Only leaves change; other nodes keep the default look set by super.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, 
                                              boolean sel, boolean expanded, boolean leaf, int row,
                                              boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            
        // If using the dynamic loading feature, the tree node could be either of these type
        // DefaultMutable is root node => generic folder icon (Advanced, Plot, Modeling, Datasets)
        // DynamicUtilTree is a specific library node => to give an appropriate icon for each node                
        if (leaf) {
            Object userObj = null;  
            // DynamicUtilTreeNode is tested first because it extends DefaultMutableTreeNode.
            if (value instanceof JTree.DynamicUtilTreeNode)
                // if there's a real library node, retrieve and use the user object to determine the icon
                userObj = ((JTree.DynamicUtilTreeNode)value).getUserObject();
            else if (value instanceof DefaultMutableTreeNode)
                // if this is a root node
                userObj = ((DefaultMutableTreeNode)value).getUserObject();
            
            if (userObj == null)
                return this; // root node
            
            String iconFileName = null;
            String toolTipText = null;
            if (userObj instanceof DragAndDropTree.LibraryFolder) {
                // Don't display an icon for library top-level nodes
                setIcon( getClosedIcon() );
                setToolTipText(((DragAndDropTree.LibraryFolder)userObj).toString());
            }
            else {
                if (userObj instanceof LibraryTreeNode)
                {
                    // if this is a library element node (nodes dragged from the flowchart)
                    iconFileName = ((LibraryTreeNode) userObj).getTreeNodeIconFilename();
                    toolTipText = ((LibraryTreeNode) userObj).toString(); 
                }
                else if (userObj instanceof ActivityNodeArea)
                {
                    // if this is a flowchart node
                    ActivityNodeModel model = ((ActivityNodeArea) userObj).getNodeModel();
                    iconFileName = model.getSmallIconName();    
                    toolTipText = model.getLabelText();
                }
                else if (userObj instanceof CollapsedNodeArea)                
                {
                    // if this is a collapsed activity node
                    iconFileName = ((CollapsedNodeArea)userObj).getSmallIconName();
                    // get rid of new lines and concatenate
                    toolTipText = ((CollapsedNodeArea)userObj).toString().replaceAll("\n", "");     
                }
                // Library folders and unknown user object types keep whatever icon super set.
                if (iconFileName != null) {
                    // non-null means not folder icons (i.e. top-level node)
                    ImageIcon icon = MinerApp.getResourceManager().getIcon(iconFileName);

                    // A missing icon falls back to the unknown-node icon.
                    if (icon == null)
                        // if there isn't a icon, use unknown image
                        icon = MinerApp.getResourceManager().getIcon(ActivityNodeModel.UNKNOWN_NODE_SMALL_ICON);
                    setIcon(icon);
                }            
                if (toolTipText != null)
                    setToolTipText(toolTipText);         
            }
        }       
        
        return this;
    }
}
