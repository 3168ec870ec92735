package com.dorvilix.miner;

public class ActivityNodeLinked extends ActivityNodeState
{
    protected static ActivityNodeLinked m_instance = null;
    protected ActivityNodeLinked() { }
	
	/**
	 * Making each state singleton 
	 **/
    public static ActivityNodeLinked instance() {
		return m_instance = (m_instance == null) ? new ActivityNodeLinked() : m_instance;
    }

    /**
     * The activity is in linked state if either all inputs present or if
     * all inputs have enough meta data. Everything that can be configured
     * is configurable in this state.
     **/
    public void onDoubleClick(ActivityNodeModel model) {
	// Linked is the first state in which the properties dialog opens.
	showDialog(model);
    }

    public ActivityNodeState getNextState() {
        return ActivityNodeConfigured.instance();
    }

    public ActivityNodeState getPrevState() {
        // findMaxState steps down through this link when a model is not ready for Linked.
        return  ActivityNodeCreated.instance();
    }

    /**
     * Linked needs only valid input, which findMaxState has already checked before it walks down
     * to here.
     */
    public boolean isModelReadyForThisState(ActivityNodeModel model) {
        return model.isInputValid();
    }
	
    public boolean isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeState test) {
        // Linked counts as at least as advanced as itself and Created, and as nothing higher.
        return (test instanceof ActivityNodeCreated) ||
		(test instanceof ActivityNodeLinked);
    }
    
	public StateVisualCueImage getStateVisualCue() {
		return initializeVisualCue("red_light.gif");
	}
}
