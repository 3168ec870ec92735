/*
 * Defines the shared behaviour of an activity node's state machine, where each concrete state is a
 * singleton that links to its neighbours through getNextState and getPrevState. findMaxState picks
 * a node's state by starting at the weakest state among its inputs and stepping back until a state
 * accepts the model, falling back to the created state. Opening a node's view or properties dialog
 * shows a wait cursor on the main frame's glass pane. The class also holds a global deep-mode
 * flag.
 */
package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Cursor;
import java.io.Serializable;

import javax.swing.JOptionPane;

public abstract class ActivityNodeState implements Serializable
{
	/**
	 * The receiver is only a starting point, because changeState recomputes the highest state the
	 * model qualifies for from scratch.
	 */
	public static ActivityNodeState initiateState(ActivityNodeModel model)
	{
		ActivityNodeState state = ActivityNodeCreated.instance();

		return state.changeState(model);
	}

	public static void setComputed(ActivityNodeModel model)
	{
		ActivityNodeState state = ActivityNodeComputed.instance();

		//Do nothing if model is already computed
		if (model.getState() == state)
			return;
		else
			model.setState(state);
	}

	public void showView(ActivityNodeModel model)
	{
		// The glass pane is shown with a wait cursor to block input while the view opens, and the
		// old cursor is restored afterwards.
		Component comp = MinerApp.getMainFrame().getGlassPane();
		Cursor oldCursor = comp.getCursor();
		comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		comp.setVisible(true);
		try
		{
			model.showView(MinerApp.getMainFrame());
		}
		catch (Exception e)
		{
			String msg = MinerApp.getText("ActivityNodeState_message_errorOccuredWhileViewing")+" " +
				model.getLabelText() + ":\n\n" +
				e.toString() + "\n";
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(), msg,
				MinerApp.getText("ActivityNodeState_message_viewerError"),
				JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		catch (OutOfMemoryError err)
		{
			// Out-of-memory is caught separately because it is an Error, not an Exception, so the
			// clause above would not catch it.
			String msg = MinerApp.getText("ActivityNodeState_message_ranOutofMemory") + " " +
				model.getLabelText() + ".";
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(), msg,
                    MinerApp.getText("ActivityNodeState_message_viewerMemoryError"),
				JOptionPane.ERROR_MESSAGE);

			err.printStackTrace();
		}
		comp.setCursor(oldCursor);
		comp.setVisible(false);
	}

	public void showDialog(ActivityNodeModel model) {
		if (MinerApp.waitingOnSplus()) {
			AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(), "Cannot open dialog while evaluating an S-PLUS expression.");
		}
		else
		{
			Component comp = MinerApp.getMainFrame().getGlassPane();
			Cursor oldCursor = comp.getCursor();
			comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			comp.setVisible(true);
			
			try
			{
				model.showPropertiesDialog();
			}
			finally
			{
			
				// This runs in finally, so a failing dialog does not leave the glass pane up and
				// blocking input.
				comp.setCursor(oldCursor);
				comp.setVisible(false);
			}
		}
	}

	public abstract void onDoubleClick(ActivityNodeModel model);

	public abstract ActivityNodeState getNextState();

	public abstract ActivityNodeState getPrevState();

	public abstract boolean isModelReadyForThisState(ActivityNodeModel model);

	public abstract boolean isPresentStateAtLeastAsAdvancedAsTestState(ActivityNodeState test);

	protected void propertiesNotSame(ActivityNodeModel model) {
		// The engine holds its own copy of the network; changed properties must be sent to it again
		// (before findMaxState, which may ask the engine for the node's meta-data).
		WorksheetDocument doc = model.getWorksheetDocument();
		if (doc != null) doc.setEngineNetworkDirty();
		ActivityNodeState nextState = findMaxState(model);
		// A computed result no longer holds once properties change, so the node drops back to
		// configured instead.
		if (nextState instanceof ActivityNodeComputed) {
			model.setState(ActivityNodeConfigured.instance());
		}
		else {
        		model.setState(nextState);
		}
	}

	public ActivityNodeState changeState(ActivityNodeModel model) {
		//find maximum possible state for this model.
		ActivityNodeState nextState = findMaxState(model);
		model.setState(nextState);

		return nextState;
	}

    protected ActivityNodeState findMaxState(ActivityNodeModel model) {
        //check if the input is valid - i.e. it is either connected or has complete meta data.
        if (!model.isInputValid()) {
            return ActivityNodeCreated.instance();
        }
        else {
        	// The walk goes backwards through getPrevState from the weakest input's state. The
        	// first state whose isModelReadyForThisState accepts the model wins, and reaching the
        	// created state ends the walk.
        	ActivityNodeState maxState = model.getMinInputState();

        	while (!(maxState instanceof ActivityNodeCreated))	{
				if (maxState.isModelReadyForThisState(model)) {
					return maxState;
				}
				maxState = maxState.getPrevState();
			}
        }
		return ActivityNodeCreated.instance();
	}
	
	protected StateVisualCueImage initializeVisualCue(String filename)
	{
		return new StateVisualCueImage(BaseNodeArea.DEFAULT_POINT, BaseNodeArea.DEFAULT_SIZE, filename);
	}
	
	public abstract StateVisualCueImage getStateVisualCue();

	private static boolean m_isDeep = true;

	/**
	 * The deep mode.
	 * 
	 * @return	the deep mode.
	 */	
	public static boolean isDeepMode() { return m_isDeep; }
	
	/**
	 * Set the deep mode.
	 * 
	 * @param deep	the deep mode.
	 */	
	public static void setDeepMode(boolean deep)	{ m_isDeep = deep;}
	
}
