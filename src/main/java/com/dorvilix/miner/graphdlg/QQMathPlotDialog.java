/*
 * Builds the tab pages for the dialog whose function name is menuQqmath. The data page holds one
 * value column and a conditioning list. The options page holds a distribution chooser, a reference
 * line switch and symbol settings on the left. On the right is a distribution parameter group
 * constructed from that chooser. Every control is registered with the shared function info under a
 * key, with the parameter group doing its own registration. Titles, axes, multipanel and file
 * pages follow, and isComplete requires a value column.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerDistributionComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDistributionParameterGroup;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerSymbolStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class QQMathPlotDialog extends SplusGraphNodeDialog
{
    MinerDataColumnComboBox xColumn;
    MinerDataColumnListBox conditionColumnList;
    
    MinerDistributionComboBox distType;
    MinerDistributionParameterGroup distParamGroup;
    
    MinerSymbolStyleControl symbolStyle;
    MinerColorControl plotColor;
    MinerTextField symbolSize;
    MinerCheckBox includeLine;
    
    /**
     * Holds the one dialog handed out by getInstance; it stays null until the first call.
     */
    private static QQMathPlotDialog instance = null;
    
    protected QQMathPlotDialog()
    {
    }

    public static QQMathPlotDialog getInstance()
    {
        // The first call constructs the dialog and every later call returns that same object, so
        // its control fields are shared by all callers.
        if(instance == null) {
            instance = new QQMathPlotDialog();
        } 
        return instance;
    }

    public Vector createOtherTabs()
    {
        Vector tabVec = new Vector();
        
        getFunctionInfo().setFunctionName("menuQqmath"); 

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
        // Starts empty, so isComplete fails until a value column is chosen.
        xColumn.setValue("");
        varTopLeftColumn.add(xColumn);
        getFunctionInfo().add(xColumn, "xColumn", true);
        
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
        
        // statistic group 
        MinerGroupPanel statGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_statistic_text"));
        optionsLeftColumn.add(statGroup);
        
        // distribution type
        distType = new MinerDistributionComboBox();
        statGroup.add(distType);
        getFunctionInfo().add(distType, "distribution", true);
        distType.setText(ChartBuilder.getText("graph_dialog_qqmath_distribution") + ":");
        
        // reference line
        MinerGroupPanel referenceLineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_ref_line"));
        optionsLeftColumn.add(referenceLineGroup);
        
        // include line
        includeLine = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_ref_line"), 'I');
        // The reference line is on by default, stored as the string T like the other checkboxes.
        includeLine.setValue("T");
        referenceLineGroup.add(includeLine);
        getFunctionInfo().add(includeLine, "includeLine");
        
        // symbol group
        MinerGroupPanel symbolGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_text"));
        optionsLeftColumn.add(symbolGroup);

        // symbol color
        plotColor = new MinerColorControl();
        plotColor.setText(ChartBuilder.getText("graph_dialog_symbol_color"));
        // The colour default is passed as a string, as the style and size defaults below are too.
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
        // The size default is the text 0.8, since the control is a text field rather than a
        // numeric one.
        symbolSize.setValue("0.8");
        symbolGroup.add(symbolSize);        
        getFunctionInfo().add(symbolSize, "symbolSize");

        // fill
        optionsLeftColumn.add(new MinerBoxFiller());
        
        // distribution parameters
        distParamGroup = new MinerDistributionParameterGroup(distType);
        // Fifteen default strings are supplied: the first six alternate 0 and 1, and the last nine
        // are empty.
        distParamGroup.setValues(new String[] {"0", "1", "0", "1", "0", "1", "", "", "", "", "", "", "", "", ""});
        optionsRightColumn.add(distParamGroup);
        // The group registers its own controls with the function info, instead of this dialog
        // adding each one with a key.
        distParamGroup.registerControls(getFunctionInfo());    
        // The titled etched border is set directly on the group, where the other groups on this
        // page get their title from MinerGroupPanel.
        distParamGroup.setBorder(new TitledBorder(new EtchedBorder(), ChartBuilder.getText("graph_dialog_qqmath_d_parameters")));        
        
        tabVec.add(new TitlesPage(getFunctionInfo()));
        tabVec.add(new AxesPage(getFunctionInfo()));
        tabVec.add(new MultipanelPage(getFunctionInfo()));
        tabVec.add(new FilePage(getFunctionInfo()));        
        
        return tabVec;
    }

    public boolean isComplete()
    {
        // Only the value column is checked; the distribution, its parameters and the symbol
        // settings never block completion.
        return warnIfEmpty(xColumn);
    }

}
