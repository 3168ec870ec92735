/*
 * Builds the tab pages for the dialog whose function name is menuQq. It takes two required data
 * columns, a value column and a second column, plus a conditioning list. The options page has a
 * reference line switch on the left and symbol colour, style and size on the right. Each control
 * is registered with the shared function info under a key, and titles, axes, multipanel and file
 * pages follow. isComplete requires both columns to be filled.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerSymbolStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class QQPlotDialog extends SplusGraphNodeDialog
{
    MinerDataColumnComboBox xColumn;
    MinerDataColumnComboBox yColumn;
    MinerDataColumnListBox conditionColumnList;
    
    MinerSymbolStyleControl symbolStyle;
    MinerColorControl plotColor;
    MinerTextField symbolSize;
    MinerCheckBox includeLine;
    
    /**
     * Holds the one dialog handed out by getInstance; it stays null until the first call.
     */
    private static QQPlotDialog instance = null;
    
    protected QQPlotDialog()
    {
    }

    public static QQPlotDialog getInstance()
    {
        // The first call constructs the dialog and every later call returns that same object.
        if(instance == null) {
            instance = new QQPlotDialog();
        } 
        return instance;
    }

    public Vector createOtherTabs()
    {
        Vector tabVec = new Vector();
        
        getFunctionInfo().setFunctionName("menuQq"); 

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
        xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_value_text"), 'V', getColumnListProvider());
        // Starts empty; isComplete fails until it is filled.
        xColumn.setValue("");
        varTopLeftColumn.add(xColumn);
        getFunctionInfo().add(xColumn, "xColumn", true);
        
        // ycolumn list
        yColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_category_text"), 'Y', getColumnListProvider());
        // The second column also starts empty and is required by isComplete, the same as xColumn.
        yColumn.setValue("");
        varTopLeftColumn.add(yColumn);
        getFunctionInfo().add(yColumn, "yColumn", true);
                
        // filler
        varTopLeftColumn.add(new MinerBoxFiller(2));
  
        // data columns (middle, right)
        
        // conditionColumn list
        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
        // <NONE> is prepended before setValue, so the default is that entry rather than a data
        // column.
        conditionColumnList.setPrepend(new String[] {"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);                          
                
        // sample
        modelPage.add(getSampleGroup());
        
        // filler
        modelPage.add(new MinerWideBoxFiller());
        
        //---------------------------------------------------------------
        //--Options page--------------------------------------------------
        //--------------------------------------------------------------- 
        
        // page 
        JPanel optionsPage = new JPanel();
        optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
        tabVec.add(optionsPage);        
        
        // now columns
        Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);        
        optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
        optionsPage.add(optionsLeftColumn);
        optionsPage.add(optionsRightColumn);
        
        // reference line
        MinerGroupPanel referenceLineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_ref_line"));
        optionsLeftColumn.add(referenceLineGroup);
        
        // include line
        includeLine = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_ref_line"), 'I');
        // The reference line is on by default, stored as the string T.
        includeLine.setValue("T");
        referenceLineGroup.add(includeLine);
        getFunctionInfo().add(includeLine, "includeLine");
        
        // fill
        optionsLeftColumn.add(new MinerBoxFiller());
        
        // symbol group
        MinerGroupPanel symbolGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_text"));
        optionsRightColumn.add(symbolGroup);

        // symbol color
        plotColor = new MinerColorControl();
        plotColor.setText(ChartBuilder.getText("graph_dialog_symbol_color"));
        // The colour and style defaults are passed as strings, matching how every control value is
        // set here.
        plotColor.setValue("2");
        symbolGroup.add(plotColor);
        getFunctionInfo().add(plotColor, "symbolColor");
        
        // symbol style
        symbolStyle = new MinerSymbolStyleControl();
        symbolStyle.setValue("1");
        symbolStyle.setText(ChartBuilder.getText("graph_dialog_symbol_style"));
        symbolGroup.add(symbolStyle);
        getFunctionInfo().add(symbolStyle, "symbolStyle");

        // symbol size
        symbolSize = new MinerTextField(ChartBuilder.getText("graph_dialog_symbol_size"), 'Z');
        // The size default is the text 0.8, held by a text field.
        symbolSize.setValue("0.8");
        symbolGroup.add(symbolSize);        
        getFunctionInfo().add(symbolSize, "symbolSize");

        // fill
        optionsRightColumn.add(new MinerBoxFiller());
        
        // The remaining pages follow the data and options pages in this order, each built on the
        // same function info.
        tabVec.add(new TitlesPage(getFunctionInfo()));
        tabVec.add(new AxesPage(getFunctionInfo()));
        tabVec.add(new MultipanelPage(getFunctionInfo()));
        tabVec.add(new FilePage(getFunctionInfo()));        
        
        return tabVec;
    }

    public boolean isComplete()
    {
        // && short-circuits: when the xColumn check fails, warnIfEmpty is never called for
        // yColumn. True is returned only when both checks pass.
        return warnIfEmpty(xColumn) && warnIfEmpty(yColumn);
    }

}
