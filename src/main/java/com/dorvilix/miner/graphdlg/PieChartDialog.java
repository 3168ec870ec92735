/*
 * Builds the tab pages for the dialog whose function name is menuPiechart, and keeps dependent
 * options enabled only when the controls they depend on allow them. createOtherTabs creates a data
 * page with a value column, a tabulate switch and a conditioning list. It then creates an options
 * page with label and slice-explosion groups, followed by titles, axes, multipanel and file pages
 * that all share one function info. Three action listeners recompute enabled states; each is
 * attached to its source controls and also to the function info. isComplete checks only that a
 * value column was chosen.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class PieChartDialog extends SplusGraphNodeDialog
{
    MinerDataColumnComboBox xColumn;
    MinerDataColumnComboBox labelColumn;
    MinerDataColumnListBox conditionColumnList;
    MinerCheckBox tabulate;

    MinerCheckBox includeLegend;
    MinerCheckBox includeLabels;
    MinerCheckBox rotateLabels;
    MinerComboBox explodeMethod;
    MinerTextField explodeSliceNumbers;
      
    /**
     * Kept in a field, while the other two listeners are locals; it is attached to tabulate,
     * includeLabels, includeLegend and the function info.
     */
    ActionListener labelColumnActionListener;
    
    /**
     * Holds the one dialog handed out by getInstance; it stays null until the first call.
     */
    private static PieChartDialog instance = null;
    
    protected PieChartDialog()
    {
    }

    public static PieChartDialog getInstance()
    {
        // The first call constructs the dialog and every later call returns that same object.
        if(instance == null) {
            instance = new PieChartDialog();
        } 
        return instance;
    }

    public Vector createOtherTabs()
    {
        Vector tabVec = new Vector();
        
        getFunctionInfo().setFunctionName("menuPiechart"); 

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
        
        // tabulate
        tabulate = new MinerCheckBox(ChartBuilder.getText("graph_dialog_tabulate_values"), 'T');
        // Tabulate starts at T; while it is T, the label column listener keeps labelColumn
        // disabled.
        tabulate.setValue("T");
        varTopLeftColumn.add(tabulate);
        getFunctionInfo().add(tabulate, "tabulate");
        
        // filler
        varTopLeftColumn.add(new MinerBoxFiller(2));
  
        // data columns (middle, right)
        
        // conditionColumn list
        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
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
        
        // labels group
        MinerGroupPanel labelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_labels_text"));
        optionsLeftColumn.add(labelGroup);
                
        // include legend
        includeLegend = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_legend"), 'I');
        includeLegend.setValue("T");
        labelGroup.add(includeLegend);
        getFunctionInfo().add(includeLegend, "includeLegend");
        
        // include labels
        includeLabels = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_slice_labels"), 'L');
        includeLabels.setValue("F");
        labelGroup.add(includeLabels);
        getFunctionInfo().add(includeLabels, "includeLabels");
        
        // rotate labels
        rotateLabels = new MinerCheckBox(ChartBuilder.getText("graph_dialog_rotate_labels"), 'R');
        rotateLabels.setValue("F");
        // Disabled at start to match includeLabels starting at F; the includeLabels listener
        // changes it later.
        rotateLabels.setEnabled(false);
        labelGroup.add(rotateLabels);
        getFunctionInfo().add(rotateLabels, "rotateLabels");

        // label column
        labelColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_labels_column"), 'C', getColumnListProvider());
        labelColumn.setValue("");
        // Starts disabled to agree with the default tabulate value of T, because the listener
        // below enables it only when tabulate is F.
        labelColumn.setEnabled(false);
        labelGroup.add(labelColumn);
        getFunctionInfo().add(labelColumn, "labelColumn", true);
      
        // rotate labels enable
        ActionListener includeLabelsListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae) { 
                // Checkbox values are compared as the strings T and F, so only an exact T enables
                // rotation.
                rotateLabels.setEnabled(includeLabels.getValue().equals("T")); 
            }
        };
        includeLabels.addActionListener(includeLabelsListener);
        // The listener is also handed to the function info, so the same rule can be run from there
        // and not only by a click on includeLabels.
        getFunctionInfo().addActionListener(includeLabelsListener);
        
        // label column enable
        labelColumnActionListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae) { 
                // Enabled only when tabulate is F and at least one of labels or legend is T. For
                // example, tabulate F, legend T and labels F enables it; with tabulate T it stays
                // disabled whatever the other two hold.
                labelColumn.setEnabled( tabulate.getValue().equals("F") && ( includeLabels.getValue().equals("T") || includeLegend.getValue().equals("T") ) ); 
            }
        };
        // Any of the three inputs can change the result, so the listener is attached to each of
        // them.
        tabulate.addActionListener(labelColumnActionListener);
        includeLabels.addActionListener(labelColumnActionListener);
        includeLegend.addActionListener(labelColumnActionListener);
        getFunctionInfo().addActionListener(labelColumnActionListener);
        
        // fill
        optionsLeftColumn.add(new MinerBoxFiller());
        
        // explode slices
        MinerGroupPanel explodeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_explode_slices"));
        optionsRightColumn.add(explodeGroup);
        
        // exploding method
        explodeMethod = new MinerComboBox(ChartBuilder.getText("graph_dialog_slices_explode"), 'S', new String[] {"None", "All", "Specified" });
        explodeMethod.setValue("None");
        // Not editable, so the value stays one of the three listed strings that the listener below
        // compares against.
        explodeMethod.setEditable(false);
        explodeGroup.add(explodeMethod);
        getFunctionInfo().add(explodeMethod, "explodeMethod", true);
        
        // explode slice numbers
        explodeSliceNumbers = new MinerTextField(ChartBuilder.getText("graph_dialog_slice_numbers"), 'N');
        // Disabled at start because explodeMethod defaults to None.
        explodeSliceNumbers.setEnabled(false);
        explodeGroup.add(explodeSliceNumbers);
        getFunctionInfo().add(explodeSliceNumbers, "explodeSliceNumbers", false, true);
        
        // slice numbers only apply to the "Specified" method
        ActionListener explodeActionListener = new ActionListener() {
            public void actionPerformed( ActionEvent ae) { 
                // Only Specified enables the slice numbers; None and All both disable the field.
                boolean status = explodeMethod.getValue().equals("Specified"); 
                                explodeSliceNumbers.setEnabled(status); 
            }
         };
        explodeMethod.addActionListener(explodeActionListener);
        getFunctionInfo().addActionListener(explodeActionListener);         
        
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
        // Completeness rests only on the value column; the boolean from warnIfEmpty is returned as
        // is, so the conditioning list and the options never block completion.
        return warnIfEmpty(xColumn);
    }

}
