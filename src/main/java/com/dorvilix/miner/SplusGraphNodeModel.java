/*
 * Node model for graph nodes driven by S-PLUS dialogs; the dialog class name is stored in its
 * properties under DIALOG_CLASS_TAG. initializeNodeModel seeds output and sampling defaults, and
 * isInputValid and isPropertiesValid decide whether the node can run. showPropertiesDialog looks
 * up the dialog by the stored class name and sets its buttons up for either a normal launch or a
 * table-view launch. Without an S-PLUS license, properties are never valid, an error message is
 * shown instead of the dialog, and setState keeps the node from moving past the linked state.
 */
package com.dorvilix.miner;

import javax.swing.JOptionPane;

import org.w3c.dom.Element;

public class SplusGraphNodeModel extends SplusScriptNodeModel
{
	public static final String DIALOG_CLASS_TAG = "dialogClass";
	
	public SplusGraphNodeModel(Element elt)
	{
		super(elt);
	}

    public SplusGraphNodeModel(XTNetwork.NodeInfo elt)
    {
        super(elt);
    }
    
    public void initializeNodeModel()
    {
        XTProps props = getXTProps();
        props.set("showOutputDuringRun", false);
        props.set("storeOutputForView", true);
        
        //Determine whether the current node requires sampling
        boolean mustSample = false;
        for (int i = 0; i < SplusGraphEngineNode.NODES_REQUIRE_SAMPLING.length; i++)
        {
            if (props.getValue(DIALOG_CLASS_TAG).endsWith(SplusGraphEngineNode.NODES_REQUIRE_SAMPLING[i]))
            {
                mustSample = true;
                break;
            }            
        }
        
        // Each existing value is written back unchanged, so saved settings survive, while a new
        // node gets sampling turned on with a sample size of "10000".
        props.set("doSample", props.getBoolean("doSample", true));
        props.set("sampleSize", props.getValue("sampleSize", Long.toString(10000)));
    }
    
    public boolean isInputValid()
    {
        if ( m_inputs == null )
        {
            return false;
        }

        int total = getNumInputs();
        int actual = m_inputs.size();
        
        // A total of -1 accepts any number of inputs as long as at least one is linked. Otherwise
        // the counts must match exactly: 2 expected with 1 linked gives false, and -1 expected
        // with 0 linked also gives false.
        if (total == -1 && actual > 0)
        {
            return true;
        }
        return (actual == total);
    }
    
    public boolean isPropertiesValid()
    {
        if(!MinerApp.isSplusLicensed())
        {
            return false;
        }
        
        boolean ok = true;
        XTProps props = getXTProps();
        //If this check gets broadened to other S-Plus Miner
        //Dialogs this field should not be hardcoded it should be an accessor to 
        //an instance variable in the dialog.
        String dialogClass = props.getValue("dialogClass");
        // The last element is replaced with a control name before each lookup, so one array serves
        // every control checked below.
        String[] propPath = {"minerFunctionInfo", "controlList", ""};
        
        if(dialogClass.endsWith("ScatterPlotDialog"))//May be qualified with S package id
        {
            propPath[2] = "xColumn";
            // An empty default makes a missing axis count the same as a blank one, so a scatter
            // plot fails only when both x and y are absent or blank.
            boolean hasX = (props.getValue(propPath, "").trim().length() > 0);
            propPath[2] = "yColumn";
            boolean hasY = (props.getValue(propPath, "").trim().length() > 0);
            
            ok = hasX || hasY;
        }
        else if(dialogClass.endsWith("TimeHighLowPlotDialog"))//May be qualified with S package id
        {
            // Date, high and low are required by default. The Candlestick style adds open and
            // close, and a plotVolume value of "T" adds volume.
            String[] colNames = {"dateColumn", "high", "low", "open", "close", "volume"};
            //Assume date, high, and low are always required
            boolean[] colRequired = {true, true, true, false, false, false};
            propPath[2] = "style";
            boolean isCandlestick = props.getValue(propPath, "").equals("Candlestick");
            if(isCandlestick)
            {
                colRequired[3] = true;//open
                colRequired[4] = true;//close
            }
            propPath[2] = "plotVolume";
            if(props.getValue(propPath, "").equals("T"))
            {
                colRequired[5] = true;//volume
            }
            String propValue = null;
            for(int i=0; ok && i<colNames.length; i++)
            {
                if(colRequired[i])
                {
                    propPath[2] = colNames[i];
                    // With a null default, a required control missing from the properties passes;
                    // only a control that is present but blank or whitespace fails.
                    propValue = props.getValue(propPath, null);
                    if(propValue != null && propValue.trim().length() == 0)
                    {
                        ok = false;
                    }
                }
            }
        }
        else//Use 'blind' check if needed
        {
            String[] propsToCheck = {"xColumn", "yColumn", "zColumn", "variables", "dateColumn"};
            String propValue = null;
            // The loop stops at the first blank control because ok is part of the condition.
            // Controls the dialog does not define read as null and are skipped.
            for(int i=0; ok && i<propsToCheck.length; i++)
            {
                propPath[2] = propsToCheck[i];
                propValue = props.getValue(propPath, null);
                if(propValue != null && propValue.trim().length() == 0)
                {
                    ok = false;
                }
            }
        }
        
        return ok;
    }
    
    public void showPropertiesDialog(boolean modality)
    {
        showPropertiesDialog(modality, false);
    }
    
    public void showPropertiesDialog(boolean modality, boolean launchedFromTableView)
    {
        if (MinerApp.isSplusLicensed() == true)
        {
            SplusGraphNodeDialog dlg = SplusGraphNodeDialog.getInstance(this.getXTProps().getValue(DIALOG_CLASS_TAG));

            // A table-view launch hides OK, renames Cancel to Close and makes Apply the Enter
            // default. It also queues this node so that the dialog deletes it when OK or Cancel
            // closes it.
            if (launchedFromTableView)
            {
                //Show the 'Add' button when running
                //the dialog in the context of Data/Table View
                dlg.getAddButton().setVisible(true);
                dlg.getOKButton().setVisible(false);
                dlg.getCancelButton().setText(MinerApp.getText("NodeDialog_close"));
                dlg.setDeleteOnClose(this);
                dlg.getRootPane().setDefaultButton(dlg.getApplyButton());
            }
           else 
           {
               // Both branches set every button the other one changes, so neither launch depends
               // on how the dialog was configured the last time it was shown.
               dlg.getAddButton().setVisible(false);
               dlg.getOKButton().setVisible(true);
               dlg.getCancelButton().setText(MinerApp.getText("NodeDialog_cancel"));
               dlg.getRootPane().setDefaultButton(dlg.getOKButton());
           }
          
           dlg.setModal(modality);
           dlg.show(this);
        }
        else
        {
            AcceleratorOptionPane.showOKDialog(MinerApp.getMainFrame(),
                "S-PLUS is not available.  Cannot display Properties dialog.",
                "S-PLUS Not Available", JOptionPane.ERROR_MESSAGE);
        }        
    }
    
    protected void setState(ActivityNodeState state)
    {
        // Without a license, any state except created is replaced by linked, so an unlicensed node
        // never advances beyond linking.
        if(!MinerApp.isSplusLicensed() &&
                !state.equals(ActivityNodeCreated.instance()))
        {
            state = ActivityNodeLinked.instance();
        }
        super.setState(state);
    }
}
