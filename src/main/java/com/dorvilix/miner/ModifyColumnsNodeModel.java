/*
 * Model for the Modify Columns node in the workspace. It names ModifyColumnsEngineNode as its
 * engine, declares one input and one output, and opens the shared ModifyColumnsDialog. The
 * no-argument constructor starts from buildDefaultInfo, and the other constructors hand a saved
 * XML element or node info to ActivityNodeModel.
 */
package com.dorvilix.miner;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ModifyColumnsNodeModel extends ActivityNodeModel
{
	public ModifyColumnsNodeModel()
	{
		this(ModifyColumnsNodeModel.buildDefaultInfo());
	}

	public ModifyColumnsNodeModel(Element elt)
	{
		super(elt);
	}

	public ModifyColumnsNodeModel(XTNetwork.NodeInfo elt)
	{
		super(elt);
	}

	/**
	 * Modality is set on the shared singleton at every call, so the latest caller's choice
	 * applies. The dialog is then shown bound to this model.
	 */
	public void showPropertiesDialog(boolean modality)
	{
		NodeDialog dialog = ModifyColumnsDialog.getInstance(); 
		dialog.setModal(modality);
		dialog.show(this);
	}

	/**
	 * Class names are plain strings, so renaming either class requires updating them here and in
	 * buildDefaultElement.
	 */
	private static final XTNetwork.NodeInfo buildDefaultInfo()
	{
		XTNetwork.NodeInfo info = new XTNetwork.NodeInfo();

		info.guiClass = "com.dorvilix.miner.ModifyColumnsNodeModel";
		info.engineClass = "com.dorvilix.miner.ModifyColumnsEngineNode";
		info.numInputs = 1;
		info.numOutputs = 1;
		info.labelText = "Modify Columns";
		info.defaultLabelText = "Modify Columns";
		info.smallIcon = "modify_cols_small.gif";
		info.largeIcon = "modify_cols_large.gif";
		
		return info;
	}

	/**
	 * Builds the same defaults as XML in a fresh DOM document. If the parser cannot be created,
	 * the error is printed and null is returned.
	 */
	private static final Element buildDefaultElement()
	{
		Element activityNode = null;
		Element displayInfo = null;
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			Document doc = factory.newDocumentBuilder().newDocument();
		      
			activityNode = doc.createElement( XTNetwork.ACTIVITY_NODE_NODE_TAG );
			activityNode.setAttribute( XTNetwork.GUI_CLASS_ATTRIBUTE_TAG, "com.dorvilix.miner.ModifyColumnsNodeModel" );
			activityNode.setAttribute( XTNetwork.ENGINE_CLASS_ATTRIBUTE_TAG, "com.dorvilix.miner.ModifyColumnsEngineNode" );
			activityNode.setAttribute( XTNetwork.NUM_INPUTS_ATTRIBUTE_TAG, "1" );
			activityNode.setAttribute( XTNetwork.NUM_OUTPUTS_ATTRIBUTE_TAG, "1" );
			
			displayInfo = doc.createElement( XTNetwork.DISPLAY_INFO_NODE_TAG );
			activityNode.appendChild( displayInfo );
			displayInfo.setAttribute( XTNetwork.DEFAULT_LABEL_TEXT_ATTRIBUTE_TAG, "Modify Columns" );
			displayInfo.setAttribute( XTNetwork.LABEL_TEXT_ATTRIBUTE_TAG, "Modify Columns" );
			displayInfo.setAttribute( XTNetwork.SMALL_ICON_ATTRIBUTE_TAG, "modify_cols_small.gif" );
			displayInfo.setAttribute( XTNetwork.LARGE_ICON_ATTRIBUTE_TAG, "modify_cols_large.gif" );
		}
 		catch(Exception e)
		{
			e.printStackTrace();
		}
		return activityNode;
	}
}
