package com.dorvilix.miner;

public class UnknownNodeModel extends ActivityNodeModel {

	public UnknownNodeModel() {
		super();
	}

	protected UnknownNodeModel(XTNetwork.NodeInfo ni) {
		this();
		setNodeModelContents(ni);
		initializeNodeModel();
 }

	//**********************************************************************
	// Implementation
	//**********************************************************************
	// falls back to a generic help topic when the node has no label
	public void showHelp() {
		String topic = getDefaultLabel();
		// A null or empty label falls back to the "Unknown" help topic.
		if ((topic == null) || (topic.equals(""))) {
			topic = "Unknown";
		}

		MinerApp.getHelpManager().showTopic(topic);
	}

	/**
	 * This stays null until setBadClassMessage is called, and then the dialog shows the text
	 * "null".
	 */
	private String m_msg = null;

	public void setBadClassMessage ( String msg ) {
		m_msg = msg;
 	}

	// no properties can be shown; report why instead
	public void showPropertiesDialog(boolean modality) {
    	AcceleratorOptionPane.showOKDialog(
        		MinerApp.getMainFrame(),
        		"Can't display properties: " + m_msg
        );
	}
 	
}
