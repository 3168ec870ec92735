/*
 * The "configured" node state, shared as one lazily created instance and shown with a yellow
 * light; a double-click always opens the node's dialog. Its next state is itself and its previous
 * state is Linked. It ranks as at least as advanced as any test state except a Computed one, for
 * which the check returns false.
 */
package com.dorvilix.miner;

public class ActivityNodeConfigured extends ActivityNodeState {
    protected static ActivityNodeConfigured m_instance = null;
    protected ActivityNodeConfigured()
    {
    }  // constructor

    // Singleton pattern - enforce single instance
    public static ActivityNodeConfigured instance()
    {
        if(m_instance == null)
            m_instance = new ActivityNodeConfigured();
        return m_instance;
    } // instance()

    public void onDoubleClick(ActivityNodeModel model) {
        showDialog(model);
    }
  
    public ActivityNodeState getNextState() { return this; }
    public ActivityNodeState getPrevState() { return ActivityNodeLinked.instance(); }

    /*
     *  The model is ready for this state when its properties are valid.
     */
    public boolean isModelReadyForThisState(ActivityNodeModel model) {
        return model.isPropertiesValid();
    } // isModelReadyForThisState()

    public boolean isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeState test) {
        if(test instanceof ActivityNodeComputed) {
            return false;
        }
        // else
        return true;
    } // isPresentStateAtLeastAsAdvancedAsTestState()

    public StateVisualCueImage getStateVisualCue() {
        return initializeVisualCue("yellow_light.gif");
    } // getStateVisualCue()
}
