/*
 * The first state of an activity node. It ranks below every other state, has no readiness check,
 * and a double-click only shows an error, because properties can't be set until the node is
 * linked.
 */
package com.dorvilix.miner;

import javax.swing.JOptionPane;

public class ActivityNodeCreated extends ActivityNodeState
{
    protected static ActivityNodeCreated m_instance = null;
    protected ActivityNodeCreated() { }
	
	/**
	 * Every state is singleton.
	 **/
    public static ActivityNodeCreated instance() {
		// Creates the single instance on the first call and returns that stored instance
		// afterwards.
		return m_instance = (m_instance == null) ? new ActivityNodeCreated() : m_instance;
    }
	
    public void onDoubleClick(ActivityNodeModel model) {
        AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
            MinerApp.getText("ActivityNodeCreated_message_nodeNeedstobeLinked"),
            MinerApp.getText("ActivityNodeCreated_message_setPropertiesError"),
            JOptionPane.ERROR_MESSAGE );
     }

    public ActivityNodeState getNextState() {
        return ActivityNodeLinked.instance();
    }

    public ActivityNodeState getPrevState() {
        return this;
    }

    public boolean isModelReadyForThisState(ActivityNodeModel model) {
        return true;
    }
	
    public boolean isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeState test) {
        return false;
    }

	public  StateVisualCueImage getStateVisualCue() {
		return initializeVisualCue("red_light.gif");
	}
}
