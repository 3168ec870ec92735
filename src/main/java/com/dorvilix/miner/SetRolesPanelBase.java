/*
 * A Swing panel base that lets the user split a node's input columns into an available list and an
 * independent list, and build interaction terms from the independent entries. The constructor runs
 * createActions. The add and remove actions move entries between the two DNDListModel instances,
 * and the interactions action appends new ModelTerm entries to the independent model.
 * addAvailableScrollPane and addIndependentScrollPane create those models and their lists, so both
 * must run before restoreProperties, saveProperties or any action. restoreProperties fills the
 * models from the input metadata and the stored columnRoles, interactions and modelSpecials
 * properties, and saveProperties writes them back. The columnsRestored flag links the two.
 */
package com.dorvilix.miner;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import com.dorvilix.miner.NodeDialog.ColumnInformationObject;
import com.dorvilix.miner.NodeDialog.ColumnInformationRenderer;
import com.dorvilix.miner.NodeDialog.DNDList;
import com.dorvilix.miner.NodeDialog.DNDListModel;
import com.dorvilix.miner.NodeDialog.ModelTerm;
import com.dorvilix.miner.NodeDialog.SortingScrollPane;

public class SetRolesPanelBase extends JPanel
{
    public SetRolesPanelBase(boolean _private_allowInteractions)
    {
        allowInteractions = _private_allowInteractions;
        // The vector has to exist before the call below adds the default excluded type to it.
        excludedColumnTypes = new Vector();
        /* Obtain a list of default excluded column types */
        setExcludedColumnType(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG);
        // Builds the three actions that addIndependentScrollPane later wraps in buttons, so it has
        // to run before the layout methods.
        createActions();
    }

    /**
     * Columns whose type is in this vector are left out of both lists by restoreProperties. Adding
     * a type twice stores it twice, which the contains check there treats the same as once.
     */
    public void setExcludedColumnType(String str)
    { 
        excludedColumnTypes.add(str); 
    }

    public void restoreProperties(ActivityNodeModel nodeModel)
    {
        // Clearing first keeps a repeated restore from duplicating entries.
        this.independentListModel.removeAllElements();
        this.availableListModel.removeAllElements();

        final XTProps props = nodeModel.getXTProps();

        XTMetaData metaData = null;
        
        // On an exception the user sees an error dialog and restore goes on with a null metaData,
        // which leaves both lists empty.
        try {
            /* Obtain the metadata from the first input port of the node */
            metaData = nodeModel.getInputMetaData(0);
        } catch (Exception x) {
            AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
                    MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
            x.printStackTrace();
        }
        // Without metadata the lists stay empty and the stored roles are kept on save.
        columnsRestored = (metaData != null);

        // Substituting empty vectors when there is no metadata makes the column loop below run
        // zero times.
        Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
        Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
        Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();    

        /* We are interested in properties "columnRoles" */
        Vector propNames = props.getSubProperties(COLUMN_ROLES_ATTRIBUTE_TAG);
        // propNames and propRoles are read as parallel vectors, so the role of propNames.get(i) is
        // propRoles.get(i).
        Vector propRoles = props.getSubPropertyValues(COLUMN_ROLES_ATTRIBUTE_TAG);

        int size = names.size();

        // this information object is for lists in a dialog
        ColumnInformationObject info;
        int index;

        String name;
        String role;
        String type;

        // independent variables, to be sorted according to the order in propNames
        Vector indepIndex = new Vector();
        Vector indepObj = new Vector();

        boolean enabledAutoButton = false;

        // Each column not of an excluded type becomes a ModelTerm that keeps its column index i.
        // Columns stored with the independent role are held back with their position in propNames,
        // so they can be sorted into saved order. Every other column goes straight to the
        // available list.
        for (int i = 0; i < size; i++) {
            name = (String)names.get(i);
            role = (String)roles.get(i);
            type = (String)types.get(i);

            if (!excludedColumnTypes.contains (type)) {
                // The auto-fill button becomes enabled if at least one listed column carries a
                // non-empty metadata role other than the information role.
                enabledAutoButton = enabledAutoButton | (role.length() != 0 &&
                        !role.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG));
                info = new ModelTerm(name, type, role, i);

                // indexOf returns the first match, so a name stored twice uses its first stored
                // role.
                index = propNames.indexOf(name);
                // Is this role given in roles properties?
                if (index != -1) {
                    String propRole = (String)propRoles.get(index);
                    if (propRole.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) {
                        indepIndex.addElement(new Integer(index));
                        indepObj.addElement(info);
                    } else {
                        availableListModel.addElement(info);
                    }
                } else availableListModel.addElement (info);
            }
        }
        
        // Sort the indepndent role entries according to the order in propNames
        while (indepIndex.size() > 0) {
            // The start value propNames.size() is larger than any valid index, so the first real
            // index always replaces it.
            int minInd = propNames.size();
            int imin = -1;
            for (int i = 0; i < indepIndex.size(); i++) {
                int j = ((Integer)indepIndex.get(i)).intValue();
                if (j < minInd) {
                    imin = i;
                    minInd = j;
                }
            }
            if (imin < 0) {
                // should only occur if propNames inconsistent with independent props
			    indepIndex.clear();
			    while (indepObj.size() > 0) {
			        independentListModel.addElement(indepObj.remove(0));
			    }
			    break;
            }
            independentListModel.addElement(indepObj.remove(imin));
            indepIndex.remove(imin);
        }
        
        /* Now handle the interaction terms */
        Vector terms = props.getSubProperties(INTERACTIONS_ATTRIBUTE_TAG);
        // Interactions are stored in one of two layouts. The branch is chosen by whether the first
        // stored term has sub-properties of its own.
        int j, k, l, nterms = terms.size();

        if (nterms > 0) {
            String[] path = new String [2];
            path[0] = INTERACTIONS_ATTRIBUTE_TAG;
            path[1] = (String)terms.get(0);

            Vector vars = props.getSubProperties(path);
            // In this layout the sub-property name is one variable and its value is the other.
            // Both must already be plain independent entries, and each gets order 1.
            if (vars.size() == 0 ) {
                /* Older format: each interaction stored as a pair of variable names */
                vars = props.getSubPropertyValues(INTERACTIONS_ATTRIBUTE_TAG);
                int[] ord = {1, 1};
                String termName;
                String termValue;
	            for ( k = 0; k < nterms; k++) {
	                ColumnInformationObject[] objs = {null, null};
	                termName = (String)terms.get(k);
	                termValue = (String)vars.get(k);
	            
	                // The scan stops as soon as both variables are found.
	                for (l = 0; l < independentListModel.size() && (objs[0]==null || objs[1]==null); l++) {
	                    info = (ColumnInformationObject)independentListModel.get(l);
	                    if (termName.equals(info.getText())) objs[0] = info;
	                    else if (termValue.equals(info.getText())) objs[1] = info;
	                }
	                // The first pair that cannot be fully resolved ends the loop, so no later
	                // stored pairs are loaded.
	                if (objs[0] == null || objs[1] == null) break;
		            independentListModel.addElement(new ModelTerm(objs,ord));
	            }
            } else {
                /* Newer format: each interaction holds its variables and their orders */
	            Vector order = null;
	            // Here path [interactions, term] lists the term's variables as sub-property names,
	            // with their orders as decimal strings in the values.
	            for ( k = 0; k < nterms; k++) {
	                path[1] = (String)terms.get(k);
	                vars = props.getSubProperties(path);
	                order = props.getSubPropertyValues(path);
	    		    int nv = vars.size();
		            if (nv != 0) {
			            ColumnInformationObject[] objs = new ColumnInformationObject [nv];
		    	        int[] ord = new int [nv];
			            for (j = 0; j < nv; j++) {
			                ord[j] = Integer.parseInt((String)order.get(j));
			                String varName = (String)vars.get(j);
			    		    for (l = 0; l < independentListModel.size(); l++) {
				                info = (ColumnInformationObject)independentListModel.get(l);
				                if (varName.equals(info.getText())) {objs[j] = info; break;}
			    		    }
		        		    // The loop breaks if a variable is not on the independent list or its
		        		    // order is below 1. j then stays below nv, so the term at the next
		        		    // check is not added.
		        		    if (l >= independentListModel.size() || ord[j] < 1) break;				
			            }
 			            if (j >= nv) independentListModel.addElement(new ModelTerm(objs,ord));
		            }
	            }
		    }
		    /* now handle the exclude attributes */
	        Vector excludeVars = SetRolesPanelBase.getVarsWithSpecials
		        (props,EXCLUDE_ATTRIBUTE_TAG);
	        for (j = 0; j < excludeVars.size(); j++) {
		        String exVar = (String)excludeVars.get(j);
		        for (l = 0; l < independentListModel.size(); l++) {
        		    info = (ColumnInformationObject)independentListModel.getElementAt(l);
		            // Plain entries come before interaction terms in the list, so the search ends
		            // at the first interaction.
		            if (info.isInteraction()) break;
		            if (exVar.compareTo(info.getText()) == 0) {
                        independentListModel.removeElementAt(l);
	 		            availableListModel.addElement(info);
	            		break;
	    	        }
	            }
	        }
	        availableScrollPane.sort();
	    }
        // Interactions need at least two independent entries.
        if (independentListModel.getSize()>1 && allowInteractions)       
            interactionsButton.setEnabled(true);
        autoFillButton.setEnabled(enabledAutoButton);
    }

    /**
     * Collects, in stored order, the names under modelSpecials whose value equals specType. Names
     * with a null value are skipped, and an empty result is returned when nothing matches.
     */
    public static Vector getVarsWithSpecials(XTProps props,String specType)
    {
        Vector v = new Vector();
        Vector specVars = props.getSubProperties(MODEL_SPECIALS_ATTRIBUTE_TAG);
        String[] path = new String [2];
        path[0] = MODEL_SPECIALS_ATTRIBUTE_TAG;
        for (int i = 0; i < specVars.size(); i++) {
            String varName = (String)specVars.get(i);
            path[1] = varName;
            String specName = props.getValue(path);
            if (specName != null && specName.equals(specType))
                v.add(varName);
        }
        return v;
    }
    
    public void saveProperties(ActivityNodeModel nodeModel)
    {
        final XTProps props = nodeModel.getXTProps();

        props.set (PROPERTIES_SET_ATTRIBUTE_TAG, true);

        // When the columns were loaded, the old roles and interactions are cleared first, so
        // columns that were moved since the last save leave no stale entries.
        if (columnsRestored) {
            props.removeProperty(new String[]{COLUMN_ROLES_ATTRIBUTE_TAG});
            props.removeProperty(new String[]{INTERACTIONS_ATTRIBUTE_TAG});
        }

        ColumnInformationObject object  = null;
        ColumnInformationObject candidate = null;

        Enumeration availables = availableListModel.elements();
        while (availables.hasMoreElements()) {
            object = (ColumnInformationObject)availables.nextElement();
            // An empty role marks a column as available.
            props.set (COLUMN_ROLES_ATTRIBUTE_TAG, object.getText(), "");
        }
        availables = null;

        Enumeration independents = independentListModel.elements();
        while (independents.hasMoreElements()) {
            object = (ColumnInformationObject)independents.nextElement();
            if (object.isInteraction()) {
	            ColumnInformationObject[] vars =
	                ((ModelTerm)object).getTermVariables();
	    	    int[] order =
		            ((ModelTerm)object).getTermVariablesOrder();
	            /* Write out the interaction terms */
        	    String[] path = new String [3];
	    	    path[0] = INTERACTIONS_ATTRIBUTE_TAG;
    	    	path[1] = object.getText();
               	// n includes interaction terms, but the search below only accepts plain entries as
               	// a match.
               	int n = independentListModel.size();
                /* Make sure that we have all interaction variables on the independent list,
                   or we set them as "exclude" */
	    	    int j;
                for (int l=0; l<vars.length; l++) {
                    String varName = vars[l].getText();
                    for (j=0; j<n; j++) {
                        candidate = (ColumnInformationObject)independentListModel.getElementAt(j);
                        if (!candidate.isInteraction() && varName.compareTo(candidate.getText()) == 0)
                            break;
                    }
                    // The variable is not itself on the independent list. It is stored as
                    // independent and marked exclude, so the next restore can rebuild this
                    // interaction and then move the variable back to the available list.
                    if (j>=n) {
                        props.set(COLUMN_ROLES_ATTRIBUTE_TAG, varName, XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
                        props.set(MODEL_SPECIALS_ATTRIBUTE_TAG, varName, EXCLUDE_ATTRIBUTE_TAG);
                    } else { // clear the "exclude" property if necessary
                        props.set(MODEL_SPECIALS_ATTRIBUTE_TAG, varName, "");
                    }
                    path[2] = varName;
    		        // The order is saved as a decimal string, which restoreProperties reads back
    		        // with Integer.parseInt.
    		        props.set(path,Integer.toString(order[l]));
	            }
	        } else {
                props.set (COLUMN_ROLES_ATTRIBUTE_TAG, object.getText(), XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG);
	        }
        }
        independents = null;
    }
    
    /**
     * Subclasses override the no-op valueChanged. As an inner class, each instance needs an
     * enclosing panel.
     */
    public abstract class ModelSelectionListener implements ListSelectionListener {
        // called with selection changes in either the available or independent lists
        public void valueChanged(ListSelectionEvent e) {}
    }
    
    /**
     * The constructor overwrites this default.
     */
    protected boolean allowInteractions = true;
    protected Vector excludedColumnTypes;
    protected Vector availableSel;

	/**
	 * These keys are passed to MinerApp.getText for localized text. The two arrow labels below are
	 * used literally.
	 */
	protected static final String interactionsString = "SetRolesPanel_interactions";
    protected static final String actionNotSuccesfulString = "SetRolesPanel_actionNotSuccesful";
    protected static final String variablesNotSelectedString = "SetRolesPanel_variablesNotSelected";
    protected static final String dependentVariableErrorString = "SetRolesPanel_dependentVariableError";
	protected static final String variablesString = "SetRolesPanel_variables";
	protected static final String availableString = "SetRolesPanel_available";
	protected static final String independentString = "SetRolesPanel_independent";
	protected static final String displayDefaultsString = "SetRolesPanel_displayDefaults";
	protected static final String setRolesString = "SetRolesPanel_setRoles";
	protected static final String addIndependentString = ">>";
	protected static final String removeIndependentString = "<<";
	protected static final String interactionsHotkeyString = "SetRolesPanel_interactionsHotkey";

    /* XTML Tags for setting roles in metadata */
    public static final String PROPERTIES_SET_ATTRIBUTE_TAG = "propertiesSet";
    public static final String COLUMN_ROLES_ATTRIBUTE_TAG = "columnRoles";
    public static final String INTERACTIONS_ATTRIBUTE_TAG = "interactions";
    public static final String SUMMARY_COLUMNS_ATTRIBUTE_TAG = "summaryColumns";
    public static final String SUMMARY_METHOD_ATTRIBUTE_TAG = "summaryMethod";
    public static final String MODEL_SPECIALS_ATTRIBUTE_TAG = "modelSpecials";
    public static final String EXCLUDE_ATTRIBUTE_TAG = "exclude";

    /**
     * The lists, models, panes and buttons below are created by addAvailableScrollPane and
     * addIndependentScrollPane.
     */
    protected NodeDialog.DNDList availableList;
    protected NodeDialog.DNDList independentList;
    protected NodeDialog.SortingScrollPane availableScrollPane;
    protected NodeDialog.SortingScrollPane independentScrollPane;
    protected DNDListModel   availableListModel;
    protected DNDListModel   independentListModel;
    protected JButton		 interactionsButton;
    protected JButton		 autoFillButton;
    // true when the lists were filled from the input metadata on the last restore
    protected boolean columnsRestored = false;

    protected AbstractAction   addIndependentAction;
    protected AbstractAction   removeIndependentAction;
    protected AbstractAction   interactionsAction;
    /**
     * autoFillAction must be set before addIndependentScrollPane runs. If it is still null there,
     * no auto-fill button is created.
     */
    protected AbstractAction   autoFillAction=null;

    public void createActions()
    {
        //--------------------------------------------------------//
        //                      ADD AND REMOVE
        //--------------------------------------------------------//

        addIndependentAction =
            new AbstractAction(addIndependentString) 
            {
	            public void actionPerformed(ActionEvent e)
	            {
                    if (availableList.isSelectionEmpty()) return;

	                // List data listeners are detached while several entries move, then
	                // reattached, and one listContentsChanged call per list refreshes the views.
	                availableListModel.removeListDataListeners();
	                independentListModel.removeListDataListeners();

                    /* Insert after the last non-interaction term, ahead of the interaction terms */
                    ColumnInformationObject object;
                    int          j;
                    // The insertion point is found by scanning backward for the last plain entry,
                    // and j becomes its index plus one. For example, with [A, B, A*B], j ends at 2
                    // and new entries go before A*B. If there is no plain entry, j ends at -1 and
                    // entries are appended.
                    for (j = independentListModel.size()-1; j>=0; j--) {
                        object = (ColumnInformationObject)independentListModel.getElementAt(j);
                        if (!object.isInteraction()) {j++; break;}
                    }
	
	                Object[] vals = availableList.getSelectedValues();
                    for (int i = 0; i<vals.length; i++) {
                        if (j < 0) {
                            independentListModel.addElement (vals[i]);
                        } else {
                            independentListModel.add (j++,vals[i]);
                        }
	                }
                    vals = null;
	                int[] ind = availableList.getSelectedIndices();
	                availableList.getSelectionModel().clearSelection();

	                // getSelectedIndices is in ascending order, so removing from the highest index
	                // down keeps the lower indices valid.
	                for (int i = ind.length-1; i>=0; i--) {
	                    availableListModel.removeElementAt (ind[i]);
	                }
                    ind = null;
	                availableListModel.undoRemoveListDataListeners();
	                independentListModel.undoRemoveListDataListeners();

                    // don't allow interactions w/ single ind. variable
	                if (independentListModel.getSize()>1 && allowInteractions)       
	                    interactionsButton.setEnabled(true);              

                    // redraw lists
		            SetRolesPanelBase.this.repaint();
        		    availableListModel.listContentsChanged();
	                independentListModel.listContentsChanged();
	            }
            };

        removeIndependentAction =
            new AbstractAction(removeIndependentString) 
            {
	            public void actionPerformed(ActionEvent e)
	            {
                    if (independentList.isSelectionEmpty()) return;

                    Object[] vals = independentList.getSelectedValues();
                    int[] ind = independentList.getSelectedIndices();
                    independentList.getSelectionModel().clearSelection();
	            
                    independentListModel.removeListDataListeners();
                    availableListModel.removeListDataListeners();

	                boolean ctrlKeyDown = (e.getModifiers() & InputEvent.CTRL_MASK) == InputEvent.CTRL_MASK;

                    // vals and ind are parallel and ascending. Each earlier removal shifts later
                    // entries down by one, hence ind[i]-i. For example, indices [1, 3] remove
                    // position 1, then position 2. Only plain entries return to the available
                    // list; selected interaction terms are dropped.
                    for (int i = 0; i < vals.length; i++) {
	        		    independentListModel.removeElementAt(ind[i]-i);
	                    if (!((ColumnInformationObject)vals[i]).isInteraction())
	                        availableListModel.addElement (vals[i]);
	                }

                    for (int i = 0; i < vals.length; i++) {
	                    ModelTerm obj = (ModelTerm)vals[i];
	                    // Without Ctrl, every interaction term containing a removed entry is also
	                    // deleted. The scan runs downward so that deletions do not skip elements.
	                    if (!ctrlKeyDown) { // delete all interaction terms referencing obj
		                    for (int j = independentListModel.size()-1; j >=0; j--) {
		                        ModelTerm objI = (ModelTerm)independentListModel.getElementAt(j);
			                    if (objI.contains(obj)) {
			                        independentListModel.removeElementAt(j);
		                        }
		                    }
	                    }
	                }

                    independentListModel.undoRemoveListDataListeners();
                    availableListModel.undoRemoveListDataListeners();

                    SetRolesPanelBase.this.availableScrollPane.sort();

	                // The button is disabled only once the independent list is empty.
	                if (independentListModel.getSize()<1 && allowInteractions)       
	                    interactionsButton.setEnabled(false);
	

                    // redraw lists
		            SetRolesPanelBase.this.repaint();
        		    independentListModel.listContentsChanged();
	                availableListModel.listContentsChanged();
                    ind = null;
                    vals = null;
	            }
            };

        interactionsAction = 
            new AbstractAction(MinerApp.getText(interactionsString))
            {
	            public void actionPerformed(ActionEvent e)
	            {			
	                Object[] vals = independentList.getSelectedValues();
               	    if (vals.length < 1) return;

	                boolean ctrlKeyDown = (e.getModifiers() & InputEvent.CTRL_MASK) ==
			            InputEvent.CTRL_MASK;

                    Vector objs = new Vector();
                    Vector order = new Vector();

                    Integer ni;
                    int j, i;

		            // The variables of all selected terms are merged, and each variable's order is
		            // summed across terms. A repeated variable adds its order only if it is
		            // continuous; otherwise the repeat is ignored. For example, selecting X
		            // (continuous) and X*Y gives X with order 2 and Y with order 1.
		            for (i = 0; i < vals.length; i++) {
			            ModelTerm termi = (ModelTerm)vals[i];
			            ColumnInformationObject[] vars =
			                termi.getTermVariables();
    	    			int[] ord =
	    		            termi.getTermVariablesOrder();
                        for (int k = 0; k < vars.length; k++) {
	                        for (j=0; j<objs.size(); j++) {
	                            String objName = ((ColumnInformationObject)objs.get(j)).getText();
        			            if (objName.equals(vars[k].getText())) break;
			                }
        			        /* If the new element was already in the list, then possibly
	                           update the order only when the new element is continuous;
                	           if it is not, then discard the new term */
	                        if (j < objs.size()) {
			                    if (!vars[k].getType().equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) {
			                        continue;
			                    }
                        		ni = (Integer)order.get(j);
                                order.setElementAt(new Integer(ni.intValue()+ord[k]),j);
	            		    } else {
        				        objs.addElement(vars[k]);
                        		order.addElement(new Integer(ord[k]));
			                }
				        }
                    }

        			// Without Ctrl, more than 31 distinct variables aborts. This keeps each subset
        			// mask below, built with int shift 1 << j for j up to 30, a distinct positive
        			// bit.
        			if (!ctrlKeyDown && objs.size() > 31) return;

        			/* Fix the order, if necessary, when only one variable is selected */
		            if (objs.size() == 1) {
			            if (!((ColumnInformationObject)objs.get(0)).
			                    getType().equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) return;
			            int n = ((Integer)order.get(0)).intValue()+1;
			            order.setElementAt(new Integer(n),0);
		            }

                    /* Fill the array with objects selected for the new additional interaction terms */
            		ColumnInformationObject[] vars = new ColumnInformationObject [objs.size()];
		            int[] ord = new int [objs.size()];
                    for (int k = 0; k < objs.size(); k++) {
        			    vars[k] = (ColumnInformationObject)objs.get(k);
			            ord[k] = ((Integer)order.get(k)).intValue();
		            }

            		ModelTerm term = new ModelTerm(vars,ord);

            		// With one variable, or with Ctrl held, the merged term is added as a single
            		// entry without checking for duplicates.
            		if (vars.length == 1 || ctrlKeyDown) { 
	    			    independentListModel.addElement(term);
        			} else { // create all terms with two or more of the selected variables
			            int nterm, ivar, n, lll, ig, k, l, np, np2;
			            long num, denom, termi;
			            long[] table;
			            long[] table2;
			            long[] ivars;
            			boolean flag;
                        ColumnInformationObject[] subvars;
                        int [] subord;
                        int [] ord1;
                        
            			// table starts as one single-bit mask per variable, and ivars keeps those
            			// masks. Each round then extends the masks of size ig-1 in table to size
            			// ig in table2.
            			np = vars.length;
			            denom = 1; num = vars.length; 
			            n = vars.length;
			            lll = vars.length;
			            table = new long [vars.length];
                        for (j = 0; j < vars.length; j++) {
			                table[j] = 1 << j;
			            }
			            ivars = table;
            			for ( ig = 2; ig <= vars.length; ig++)  {
                            /* Calculate once again the number of terms with ig variables */
		    		        n -= 1;
			                num *= n;
			                denom *= (lll - n + 1);
			                np2 = (int)(num / denom);
			                table2 = new long [np2];
			                subvars = new ColumnInformationObject [ig];
			                subord = new int [ig];
			                ord1 = new int [ig];
            	    		nterm = 0;
			                for (j = 0; j < vars.length && nterm < np2; j++) {
				                for (k = 0; k < np; k++) {
                					/* Check the termi if it was already generated */
                					termi = ivars[j] | table[k];
	                				// Masks of equal size are subsets of each other only when they
	                				// are equal. This test therefore skips termi if it was already
	                				// generated in this round.
	                				for (l = 0; l < nterm && ((termi | table2[l]) != termi); l++);
				                    if (l < nterm) continue;
                					/* Collect the variables of the term; it must have exactly ig variables.
                					   ord1 holds the maximal order of each of them */
                					ivar = -1;
                					// The loop collects the variables whose bits are in termi.
                					// ivar ends at ig-1 only when termi has exactly ig bits, so
                					// adding a bit already in table[k] is rejected.
                					for (l = 0; l < vars.length; l++) {
                				    	if ((termi & ivars[l]) != ivars[l]) continue;
			                            if (++ivar >= ig) break;
			                            subvars[ivar] = vars[l];
                        				subord[ivar] = 1;
                        				ord1[ivar] = ord[l];
                    				}
                    				if (ivar != ig-1) continue;
                    				table2[nterm++] = termi;
                    				/* Add the new interaction term */
                                    flag = false;
                                    // This odometer steps subord through every order combination
                                    // from 1 up to each variable's merged order, adding each term
                                    // not already in the list. With ord1 [2, 1] for X and Y, it
                                    // adds X*Y, then X of order 2 times Y, and then stops because
                                    // every digit has wrapped.
                                    while (!flag) {
                                        term = new ModelTerm(subvars,subord);
                                        for (i = 0; i < independentListModel.size() &&
                                                    !term.equals((ModelTerm)independentListModel.get(i)); i++);
                                        if (i >= independentListModel.size()) {
        	   			                    independentListModel.addElement(term);
                                        }
                                        term = null;
                                        /* Create the new order of the terms */
                                        flag = true; for (l = 0; l < ig && flag; l++) {
                                            if (subord[l] + 1 <= ord1[l]) {
                                                flag = false;
                                                subord[l]++;
                                            } else {
                                                subord[l] = 1;
                                            }
                                        }
                                    }
				                }
                			}
                            table = table2;
                            np = np2;
                            subvars = null;
                            subord  = null;
                            ord1    = null;
			            }
                    }
        		}
    		};
    }

    /**
     * Creates the available model, list and sorting pane. The pane is placed at column xoffset,
     * five columns wide, at row yoffset+1 and spanning eight rows. The label takes row yoffset
     * only when the container is this panel itself.
     */
    protected void addAvailableScrollPane(Container container, ColumnInformationRenderer renderer, int xoffset, int yoffset)
    {
        final GridBagConstraints constraints = new GridBagConstraints();

        availableListModel = new DNDListModel(); 
        availableList = new DNDList(availableListModel);
	availableList.setCellRenderer(renderer);
        availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        availableScrollPane = new SortingScrollPane(availableList);
        availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
        constraints.gridx = xoffset;
        constraints.gridy = yoffset;
        constraints.gridwidth = 5;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        if (container == this) {
	        JLabel availableLabel = new JLabel (MinerApp.getText(availableString)+":");
            availableLabel.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
            container.add(availableLabel, constraints);
        }
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 8;
        constraints.weighty = 1.0;
        constraints.gridy = ++yoffset;
        container.add(availableScrollPane, constraints);
    }
 
    protected void addIndependentScrollPane(Container container, ColumnInformationRenderer renderer, int xoffset, int yoffset) 
    {
        // Uses the localized independent caption as the label.
        addIndependentScrollPane(container, renderer, xoffset, yoffset, MinerApp.getText(independentString));
    }
    /**
     * Puts << at column xoffset and >> at xoffset+2 on row yoffset+1. Auto-fill goes on row
     * yoffset+4 and interactions on yoffset+5, each three columns wide. The independent list sits
     * at column xoffset+4, with its label on row yoffset and the pane from yoffset+1 spanning six
     * rows.
     */
    protected void addIndependentScrollPane(Container container, ColumnInformationRenderer renderer, int xoffset, int yoffset, String depLabel) 
    {
        final int top = yoffset;
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = xoffset;
	    constraints.gridy = ++yoffset;
	    constraints.weightx = 0;
	    constraints.weighty = 0;
	    constraints.gridwidth = 1;
	    constraints.gridheight = 1;
	    constraints.fill = GridBagConstraints.NONE;
	    constraints.insets = new Insets(0,5,0,5);
        container.add(new JButton(removeIndependentAction), constraints);
	    constraints.gridx = xoffset + 2;
        container.add(new JButton(addIndependentAction), constraints);
	
	    yoffset += 3;

	    constraints.gridx = xoffset;
	    constraints.gridy = yoffset;
	    constraints.gridwidth = 3;
	    constraints.weighty = 1;
	    constraints.insets = new Insets(5,5,0,5);
	    constraints.fill = GridBagConstraints.HORIZONTAL; // for uniform buttons
	    constraints.anchor = GridBagConstraints.SOUTH;
	    if (allowInteractions) {
	        interactionsButton = new JButton(interactionsAction);
            interactionsButton.setMnemonic(MinerApp.getText(interactionsHotkeyString).charAt(0));
            // The action starts disabled, so interactions stay inactive until restoreProperties or
            // the add action enables the button once there are two or more independent entries.
            interactionsAction.setEnabled(false);
	    } else {
	        interactionsButton = null;
	    }
        if (autoFillAction != null) {
	        autoFillButton = new JButton(autoFillAction);
            autoFillButton.setMnemonic('a');
	        if (interactionsButton != null)
                autoFillButton.setPreferredSize(interactionsButton.getPreferredSize());
	        container.add(autoFillButton, constraints);
        } else {
	        autoFillButton = null;
	    }
	    constraints.weighty = 0;
	    if (interactionsButton != null) {
	        constraints.gridy = ++yoffset;
	        container.add(interactionsButton, constraints);
        } 

	    yoffset = top;
	    independentListModel = new DNDListModel();
        independentList = new DNDList(independentListModel);
	    independentList.setCellRenderer(renderer);
	    // Backspace runs the remove action with a synthetic event that has no modifiers. The Ctrl
	    // path is therefore never taken, and dependent interaction terms are always removed along
	    // with the entry.
	    independentList.addKeyListener (new KeyAdapter () {
	        public void keyPressed(KeyEvent e)
            {
                if ( e.getKeyCode () == KeyEvent.VK_BACK_SPACE ) {
		            if (removeIndependentAction.isEnabled())
        		        removeIndependentAction.actionPerformed (
                            new ActionEvent(SetRolesPanelBase.this,
            		                0,"Remove"));
                }
            }
	    });
        independentScrollPane = new SortingScrollPane (independentList);
        independentScrollPane.setBorder (BorderFactory.
                                    createLoweredBevelBorder ());

	    xoffset += 4;
	    constraints.gridx = xoffset;
	    constraints.gridy = yoffset;
	    constraints.weightx = 1;
	    constraints.gridwidth = 5;
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.insets = new Insets(0,0,0,0);

        if (container == this) {
            JLabel independentLabel;
            independentLabel = new JLabel(depLabel+":");
            independentLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
            constraints.fill = GridBagConstraints.NONE;
            container.add (independentLabel, constraints);
            constraints.gridy = yoffset; 
        }

	    constraints.fill = GridBagConstraints.BOTH;
	    constraints.gridy = ++yoffset;
	    constraints.weighty = 1;
	    constraints.gridheight = 6;
        container.add (independentScrollPane, constraints);
    }
}
