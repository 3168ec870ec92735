package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Implementation of a <code>NodeModel</code> for the join node.
 *
 */

public class JoinNodeModel extends ActivityNodeModel {

  /**
   * Constructs a <code>JoinNodeModel</code> using an XML DOM element.
   * @param elt the DOM element to use for initialization.
   */
  public JoinNodeModel(Element elt) {
    super(elt);
  }

  /**
   * Constructs a simple model with a description.
   * @param elt the description
   */
  public JoinNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }    

  /**
   * Checks that, for a key join, every input has join keys that exist
   * in its metadata.
   * @return true if the properties are valid.
   */
  public boolean isPropertiesValid() {
    // Only key joins need checking; any other join type is always valid.
    XTProps props = getXTProps();
    boolean keyJoin = JoinEngineNode.useKeys(props);
    if (!keyJoin)
      return true;

    // Stays false unless at least one key is found, so no checked inputs means invalid.
    boolean valid = false;

    try {
      if (isInputValid()) {

	EngineOrderNodeModelInputIterator iterator =
	  new EngineOrderNodeModelInputIterator(this);

	Vector keys[] = JoinEngineNode.getMultiColumnKeys(props, getExistingNumberInputs());

	while (iterator.hasNext()) {
	  XTMetaData md = iterator.peekInputMetaData();
	  int input = iterator.getInputNumber();
	  // An input with no metadata, or no key list for its number, makes the whole node invalid.
	  if (md != null && input < keys.length) {
	    Vector inputKeys = keys[input];
	    if (inputKeys.size() == 0)
	      return false;
	    for (int i=0; i<inputKeys.size(); i++) {
	      String key = (String)inputKeys.get(i);
	      // Every key must name a column in the input's metadata; a single unknown key fails the
	      // check.
	      if (md.nameToOrdinal(key) == -1)
		return false;
	      valid = true;
	    }
	  }
	  else
	    return false;
	  iterator.next();
	}

      }

      return valid;
    }
    catch (Exception e) {
      // Any exception while checking gives the result found so far rather than propagating.
      return valid;
    }
    
  }

  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = JoinDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);
  }
}
