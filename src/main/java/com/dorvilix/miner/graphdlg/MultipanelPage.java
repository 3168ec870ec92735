/*
 * Builds the MultiPanel tab of a graph dialog. The tab has a layout group (column, row and page
 * counts, panel order, strip labels) and a continuous conditioning group (panel count, overlap
 * fraction, interval type). Each control is registered, as soon as it is made, with the
 * MinerFunctionInfo passed to the constructor under its argument name, next to the owning dialog's
 * other controls. One listener keeps the panel count and overlap fields enabled except when the
 * interval type is Unique Values.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** The MultiPanel page of a dialog for specifying graph cmd arguments.
 */

public class MultipanelPage extends JPanel {
    MinerComboBox panelOrder;
    MinerComboBox condIntervalType;
    MinerTextField numCols;
    MinerTextField numRows;
    MinerTextField numPages;
    MinerTextField numPanels;
    MinerTextField overlapField;
    MinerCheckBox stripLabels;

    /**
     * Lays the page out as two side-by-side columns. funcInfo is where every control is
     * registered; MatrixPlotDialog passes its own getFunctionInfo() here.
     */
    public MultipanelPage(MinerFunctionInfo funcInfo) {
        setName(ChartBuilder.getText("graph_dialog_multipanel_text"));
        Box multiLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box multiRightColumn = new Box(BoxLayout.Y_AXIS);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        this.add(multiLeftColumn);
        this.add(multiRightColumn);

        MinerGroupPanel layoutGroup = new MinerGroupPanel(ChartBuilder.
                                               getText("graph_dialog_layout_text"));
        multiLeftColumn.add(layoutGroup);

        // The column, row and page counts are given no starting value.
        numCols = new MinerTextField(ChartBuilder.getText("graph_dialog_num_of_columns"), 'C');
        layoutGroup.add(numCols);
        funcInfo.add(numCols, "numCols");

        numRows = new MinerTextField(ChartBuilder.getText("graph_dialog_num_of_rows"), 'R');
        layoutGroup.add(numRows);
        funcInfo.add(numRows, "numRows");

        numPages = new MinerTextField(ChartBuilder.getText("graph_dialog_num_of_pages"), 'P');
        layoutGroup.add(numPages);
        funcInfo.add(numPages, "numPages");

        panelOrder = new MinerComboBox(ChartBuilder.
                     getText("graph_dialog_panel_order"), 'O', new String[] 
                     {"Graph Order", "Table Order"});
        panelOrder.setValue("Graph Order");
        panelOrder.setEditable(false);
        layoutGroup.add(panelOrder);
        // Editing is off, so the panel order is either Graph Order (the default) or Table Order.
        funcInfo.add(panelOrder, "panelOrder", true);

        stripLabels = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_strip_labels"), 'S');
        // Strip labels start checked.
        stripLabels.setValue("T");
        layoutGroup.add(stripLabels);
        funcInfo.add(stripLabels, "strip");

        // Continuous conditioning details.
        multiLeftColumn.add(new MinerBoxFiller());
        MinerGroupPanel condGroup = new MinerGroupPanel(ChartBuilder.
                                          getText("graph_dialog_cont_conditioning"));
        multiRightColumn.add(condGroup);

        numPanels = new MinerTextField(ChartBuilder.getText("graph_dialog_num_of_panels"), 'N');
        // Six panels with an overlap of 0.5 are the defaults. They apply while the interval type
        // is not Unique Values.
        numPanels.setValue("6");
        condGroup.add(numPanels);
        funcInfo.add(numPanels, "numPanels");

        overlapField = new MinerTextField(ChartBuilder.getText("graph_dialog_overlap_fraction"), 'F');
        overlapField.setValue("0.5");
        condGroup.add(overlapField);
        funcInfo.add(overlapField, "overlap");
        
        condIntervalType = new MinerComboBox(ChartBuilder.
                     getText("graph_dialog_interval_type"), 'I', new String[] 
                     {"Equal Counts", "Equal Ranges", "Unique Values"});
        condIntervalType.setValue("Equal Counts");
        condIntervalType.setEditable(false);
        condGroup.add(condIntervalType);
        funcInfo.add(condIntervalType, "condIntervalType", true);
        
        // Unique Values disables the panel count and overlap fields, while Equal Counts (the
        // default) and Equal Ranges enable them. The test is an exact string match, so any other
        // value also enables them.
        ActionListener intervalListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                boolean status = !condIntervalType.getValue().equals("Unique Values");
                numPanels.setEnabled(status);
                overlapField.setEnabled(status);
            }
        };
        condIntervalType.addActionListener(intervalListener);
        // The listener is also registered on funcInfo, so the two fields can be updated from there
        // as well as on combo box changes.
        funcInfo.addActionListener(intervalListener);
        // The filler takes up the leftover height below the conditioning group.
        multiRightColumn.add(new MinerBoxFiller());

    }
}
