package com.dorvilix.miner;

import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/** 
 * Action class for MinerApp. It also tracks ALL of the MinerApp actions 
 * so that their enablement can be kept uptodate.
 * <br>
 * Default implementation of <code>updateEnabled()</code> is
 * <code>canAct()</code>.
 */
public abstract class AppAction extends AbstractAction {
    /**
     * Every AppAction ever constructed, never removed, so each one stays reachable for the life of
     * the application.
     */
    private static Vector m_actionList = new Vector();
    public WorksheetView getView() {return (MinerApp.getCurrentView());}
    public AppAction(String name) {
        super(name);
        init();
    }
    public AppAction(String name, Icon icon) {
        super(name, icon);
        init();
    }
    /**
     * Registers each new action so that updateAllActions can refresh its enabled state.
     */
    private final void init() {
        m_actionList.add(this);
    }
    public String toString() {
        return ((String) getValue(Action.NAME));
    }
    /** Default to same enablement as current view.
     * @see updateEnabled
     */
    public boolean canAct() {return (getView() != null);}
    /**
     * Subclasses override canAct to add conditions; this keeps the enabled state in step with
     * canAct.
     */
    public void updateEnabled() {setEnabled(canAct());}
    /**
     * Call after anything that changes the current view or what the actions depend on.
     */
    public static void updateAllActions() {
        for (int i = 0; i < m_actionList.size(); i++) {
            AppAction act = (AppAction) m_actionList.elementAt(i);
            act.updateEnabled();
        }
    }
    /**
     * Returns the live list itself, so changes through it affect every caller.
     */
    public static Vector allActions() {return (m_actionList);}

}
