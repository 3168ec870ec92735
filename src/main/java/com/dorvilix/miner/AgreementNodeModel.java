/*
 * Node model built from an XML element or network node info, whose properties dialog does nothing.
 */
package com.dorvilix.miner;

import org.w3c.dom.Element;

public class AgreementNodeModel extends ActivityNodeModel {
	public AgreementNodeModel(Element elt) {
		super(elt);
	}
	public AgreementNodeModel(XTNetwork.NodeInfo element) {
		super(element);
	}
	public void showPropertiesDialog(boolean modality) {
	}
}
