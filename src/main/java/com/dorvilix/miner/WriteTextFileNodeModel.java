package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * <p>Title: Write Text File Node Model</p>
 * <p>Description: run-time model for write text file
 */
public class WriteTextFileNodeModel extends ActivityNodeModel {

    /**
     * Constructor for a node in a network read from an Element
     * @param elt The Element to create the node
     */
    public WriteTextFileNodeModel (Element elt) {
        super(elt);
   }

   /**
    * Constructor for a new node.
    * @param info The node information bean used to create a new node.
    */
   public WriteTextFileNodeModel(XTNetwork.NodeInfo info) {
        super(info);
   }

   /**
    * Show the properties dialog.
    */
   public void showPropertiesDialog(boolean modality) {
       // The shared dialog is bound to this node when it is shown.
       NodeDialog dialog = WriteTextFileDialog.getInstance();
       dialog.setModal(modality);
       dialog.show(this);
   }

   /**
    * Return true if the properties are valid.
    * @return true if a file path is set
    */
    public boolean isPropertiesValid() {
       XTProps props = getXTProps();
       // The node is valid only when a non-empty file path is set.
       return ( props.getValue("filePath", "").length() > 0 );
   }
}
