package com.dorvilix.miner;

import org.w3c.dom.Element;

/**
 * ActivityNodeModel for S-PLUS Split node.
 */
public class SplusSplitNodeModel extends ActivityNodeModel
{
  /**
   * Construct from element.
   * @param elt the element.
   */
  public SplusSplitNodeModel(Element elt) { super(elt); }

  /**
   * Construct from information.
   * @param elt the information
   */
  public SplusSplitNodeModel(XTNetwork.NodeInfo elt) { super(elt); }

  /**
   * Show the S-PLUS Split properties dialog for this node.
   * @param modality true if dialog should be modal.
   */
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = SplusSplitDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);
  }

  /**
   * Validate properties -- require the test expression to be nonempty.
   * @return <code>true</code> if properties are valid.
   */
  public boolean isPropertiesValid() {
    XTProps props = getXTProps();
    // Reads the same key as TEST_EXPRESSION_ATTRIBUTE_TAG; unlike the script node, the input count
    // is not checked.
    return (props.getValue("testExpression").length() > 0);
  }
}
