/*
 * The final "computed" node state, shared as one lazily created instance and shown with a green
 * light. A double-click opens the viewer when the global option "dblClickShowViewer" is set
 * (default false), and the dialog otherwise. Its next state is itself and its previous state is
 * Configured; it never reports a model as ready, and it counts as at least as advanced as any
 * state.
 */
package com.dorvilix.miner;

public class ActivityNodeComputed extends ActivityNodeState {
    protected static ActivityNodeComputed m_instance = null;
    protected ActivityNodeComputed()
    {
    }  // constructor
	
    public static ActivityNodeComputed instance()
    {
        if(m_instance == null)
            m_instance = new ActivityNodeComputed();
        return m_instance;

    } // instance()
	
    public void onDoubleClick(ActivityNodeModel model) {
        if(MinerApp.getGlobalOptions().getBoolean("dblClickShowViewer", false))
        	showView(model);
        else
        	showDialog(model);
    }
    public ActivityNodeState getNextState() { return this; }
    public ActivityNodeState getPrevState() { return ActivityNodeConfigured.instance(); }
    public boolean isModelReadyForThisState(ActivityNodeModel model) {
        return false;
    } // isModelReadyForThisState()

    public boolean isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeState test) {
        return true;
    } // isPresentStateAtLeastAsAdvancedAsTestState()

    public StateVisualCueImage getStateVisualCue() {
    	return initializeVisualCue("green_light.gif");
    } // getStateVisualCue()
}
