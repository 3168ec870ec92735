/*
 * Builds the tab pages for the dialog whose function name is set to menuParallel. createOtherTabs
 * names the function in the shared function info and lays out a data page with a value column list
 * and a conditioning list. It registers both lists with that function info under keys, then
 * appends titles, multipanel and file pages built on the same function info. The returned Vector
 * holds the pages in the order they are added, starting with the data page.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ParallelPlotDialog extends SplusGraphNodeDialog
{
    MinerDataColumnListBox xColumnList;
    MinerDataColumnListBox conditionColumnList;
    
    /**
     * Holds the one dialog handed out by getInstance; it stays null until the first call.
     */
    private static ParallelPlotDialog instance = null;
    
    protected ParallelPlotDialog()
    {
    }

    public static ParallelPlotDialog getInstance()
    {
        // Lazy creation: the first call constructs the dialog and every later call returns that
        // same object, so fields such as xColumnList belong to the shared instance.
        if(instance == null) {
            instance = new ParallelPlotDialog();
        } 
        return instance;
    }

    public Vector createOtherTabs()
    {
        Vector tabVec = new Vector();
        
        // The function name is set before any control is registered, on the same function info
        // object that every page below is given.
        getFunctionInfo().setFunctionName("menuParallel"); 

        //---------------------------------------------------------------
        //--Data page---------------------------------------------------- 
        //---------------------------------------------------------------
        
        // create page
        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);
        
        // overall bottom panel
        Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
        modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS)); 
        modelPage.add(modelBottomPanel);
        
        // Data columns (outer)
        MinerGroupPanel variablesGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_columns_text"));
        modelBottomPanel.add(variablesGroup);
        
        // data columns (middle)
        Box varTopPanel = new Box(BoxLayout.X_AXIS);
        Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
        variablesGroup.add(varTopPanel);
        varTopPanel.add(varTopLeftColumn);
        varTopPanel.add(varTopRightColumn);
        
        // data columns (middle, left)

        // xcolumn list
        xColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_value_text"), 'V', getColumnListProvider());
        // The <ALL> entry is prepended before setValue runs, so the default selection is that
        // entry rather than a data column.
        xColumnList.setPrepend(new String[] {"<ALL>"});
        xColumnList.setValue("<ALL>");
        varTopLeftColumn.add(xColumnList);
        getFunctionInfo().add(xColumnList, "xColumnList", true, true);
        
        // data columns (middle, right)
        
        // conditionColumn list
        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
        // Same pattern as the value list: <NONE> is prepended first and then chosen as the
        // default.
        conditionColumnList.setPrepend(new String[] {"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);                          
                
        // sample
        modelPage.add(getSampleGroup());
        
        // filler
        modelPage.add(new MinerWideBoxFiller());
        
        // After the data page come the titles, multipanel and file pages, in that order. This
        // dialog builds no options page and no axes page.
        tabVec.add(new TitlesPage(getFunctionInfo()));
        tabVec.add(new MultipanelPage(getFunctionInfo()));
        tabVec.add(new FilePage(getFunctionInfo()));
        
        return tabVec;
    }



}
