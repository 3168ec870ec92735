/*
 * Builds the tab pages of a level plot dialog, shared through a single lazily created instance.
 * createOtherTabs names the function and builds a Data page with x, y and z value columns, a
 * conditioning list and the sample group. It also builds a Plot page for grid interpolation, cut
 * levels, fills and contour lines, and then appends four standard pages. Each control is
 * registered under a key with one function info object, which the standard pages also receive.
 * Three listeners tie dependent options to their parent check boxes. isComplete requires all three
 * value columns.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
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

public class LevelPlotDialog extends SplusGraphNodeDialog {

    MinerDataColumnComboBox xColumn;
    MinerDataColumnComboBox yColumn;
    MinerDataColumnComboBox zColumn;
    MinerDataColumnListBox conditionColumnList;

    MinerTextField xGridSize;
    MinerTextField yGridSize;

    MinerTextField numCuts;
    MinerCheckBox useInterpolate;
    MinerCheckBox usePretty;

    MinerCheckBox includeContour;
    MinerCheckBox includeLabels;
    MinerCheckBox includeFill;
    MinerCheckBox includeColorkey;

    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static LevelPlotDialog instance = null;

    /**
     * Protected so other callers use getInstance instead of building separate dialogs.
     */
    protected LevelPlotDialog() {
        super();
    }

    public static LevelPlotDialog getInstance() {
        if (instance == null) {
            instance = new LevelPlotDialog();
        }
        return instance;
    }

    /**
     * Returns the pages Data, Plot, Titles, Axes, Multipanel and File, in that order. The control
     * fields read by the listeners and isComplete are only assigned here, so this must run before
     * either is used.
     */
    public Vector createOtherTabs() {

        Vector tabVec = new Vector();
        
        getFunctionInfo().setFunctionName("menuLevelplot");
        
        // Add Data page
        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);

        Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
        modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS));
        modelPage.add(modelBottomPanel);

        MinerGroupPanel variablesGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_columns_text"));
        modelBottomPanel.add(variablesGroup);

        Box varTopPanel = new Box(BoxLayout.X_AXIS);
        Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
        variablesGroup.add(varTopPanel);
        varTopPanel.add(varTopLeftColumn);
        varTopPanel.add(varTopRightColumn);

        xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_xaxis_value"), 'x', this.getColumnListProvider());
        // The three value columns start blank so that each is caught by warnIfEmpty in isComplete
        // until it is chosen.
        xColumn.setValue(""); //$NON-NLS-1$
        varTopLeftColumn.add(xColumn);
        getFunctionInfo().add(xColumn, "xColumn", true); //$NON-NLS-1$

        yColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_yaxis_value"), 'y', this.getColumnListProvider());
        yColumn.setValue(""); //$NON-NLS-1$
        varTopLeftColumn.add(yColumn);
        getFunctionInfo().add(yColumn, "yColumn", true); //$NON-NLS-1$

        zColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_zaxis_value"), 'z', this.getColumnListProvider());
        zColumn.setValue(""); //$NON-NLS-1$
        varTopLeftColumn.add(zColumn);
        getFunctionInfo().add(zColumn, "zColumn", true); //$NON-NLS-1$

        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', this.getColumnListProvider());
        // "<NONE>" leads the list and is preselected, so the list opens with no data column
        // picked.
        conditionColumnList.setPrepend(new String[] {"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        getFunctionInfo().add(conditionColumnList, "condColumnList", true, true); //$NON-NLS-1$

        modelPage.add(this.getSampleGroup());

        modelPage.add(new MinerWideBoxFiller());

        // Add Plot page
        JPanel optionsPage = new JPanel();
        optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
        tabVec.add(optionsPage);

        Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
        optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
        optionsPage.add(optionsLeftColumn);
        optionsPage.add(optionsRightColumn);

        MinerGroupPanel interpolateGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_interpolate_text"));
        optionsLeftColumn.add(interpolateGroup);
        // Interpolation starts on, which matches both grid size fields being left enabled below.
        useInterpolate = new MinerCheckBox(ChartBuilder.getText("graph_dialog_interpolate_to_grid"));
        useInterpolate.setValue("T");
        interpolateGroup.add(useInterpolate);
        getFunctionInfo().add(useInterpolate, "interpolate"); //$NON-NLS-1$
        xGridSize = new MinerTextField(ChartBuilder.getText("graph_dialog_xgrid_size"), 'X');
        // Grid sizes are text values, each defaulting to "40".
        xGridSize.setValue("40"); //$NON-NLS-1$
        interpolateGroup.add(xGridSize);
        getFunctionInfo().add(xGridSize, "xGridSize"); //$NON-NLS-1$
        yGridSize = new MinerTextField(ChartBuilder.getText("graph_dialog_ygrid_size"), 'Y');
        yGridSize.setValue("40"); //$NON-NLS-1$
        interpolateGroup.add(yGridSize);
        getFunctionInfo().add(yGridSize, "yGridSize"); //$NON-NLS-1$
        
        // Both grid fields follow the interpolate box: "T" enables them and anything else disables
        // them, while their typed values are kept. The listener is registered on the check box and
        // on the function info as well.
        ActionListener interpListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //actionPerformed method required for ActionListener
                boolean status = useInterpolate.getValue().equals("T");
                xGridSize.setEnabled(status);
                yGridSize.setEnabled(status);
		    }
        };
        useInterpolate.addActionListener(interpListener);
        getFunctionInfo().addActionListener(interpListener);
        

        MinerGroupPanel levelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_levels_text"));
        optionsLeftColumn.add(levelGroup);
        numCuts = new MinerTextField(ChartBuilder.getText("graph_dialog_num_of_cuts"), 'N');
        // Default of "15" cuts, with pretty levels off.
        numCuts.setValue("15"); //$NON-NLS-1$
        levelGroup.add(numCuts);
        getFunctionInfo().add(numCuts, "cuts"); //$NON-NLS-1$
        usePretty = new MinerCheckBox(ChartBuilder.getText("graph_dialog_use_pretty_contour_levels"), 'P');
        usePretty.setValue("F");
        levelGroup.add(usePretty);
        getFunctionInfo().add(usePretty, "pretty"); //$NON-NLS-1$
        

        optionsLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel fillGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_fills_text"));
        optionsRightColumn.add(fillGroup);
        includeFill = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_fills"), 'F');
        includeFill.setValue("T");
        fillGroup.add(includeFill);
        getFunctionInfo().add(includeFill, "region"); //$NON-NLS-1$
        includeColorkey = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_color_key"), 'K');
        includeColorkey.setValue("T");
        fillGroup.add(includeColorkey);
        getFunctionInfo().add(includeColorkey, "colorkey"); //$NON-NLS-1$
        // Every call syncs the enabled state; the value is copied only when the event's action
        // command equals the fill box's command. For example, unticking fills gives "F", which
        // disables the colour key and sets it to "F". Ticking fills again restores "T" to both. An
        // event with another command changes only the enabled state.
        ActionListener fillListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //actionPerformed method required for ActionListener
                includeColorkey.setEnabled(includeFill.getValue().equals("T"));
                // Without this copy, a colour key left at "T" would stay ticked but greyed out
                // after fills are turned off.
                if(ae.getActionCommand().equals(includeFill.getActionCommand()))
                    includeColorkey.setValue(includeFill.getValue());
		    }
        };
        includeFill.addActionListener(fillListener);
        getFunctionInfo().addActionListener(fillListener);

        

        MinerGroupPanel contourGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_lines_text"));
        optionsRightColumn.add(contourGroup);
        includeContour = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_contour_lines"), 'C');
        // Contour lines start off, so the labels box is set disabled and "F" by hand to match,
        // because the listener has not run yet.
        includeContour.setValue("F");
        contourGroup.add(includeContour);
        getFunctionInfo().add(includeContour, "contour"); //$NON-NLS-1$
        includeLabels = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_contour_labels"), 'L');
        includeLabels.setValue("F");
        includeLabels.setEnabled(false);
        contourGroup.add(includeLabels);
        getFunctionInfo().add(includeLabels, "labels"); //$NON-NLS-1$
        // Mirrors the fill listener: labels are enabled only while contour is "T". They take
        // contour's value when the event carries the contour box's action command, so turning
        // contour off also clears the labels.
        ActionListener contourListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //actionPerformed method required for ActionListener
                includeLabels.setEnabled(includeContour.getValue().equals("T"));
                if(ae.getActionCommand().equals(includeContour.getActionCommand()))
                    includeLabels.setValue(includeContour.getValue());
		    }
        };
        includeContour.addActionListener(contourListener);
        getFunctionInfo().addActionListener(contourListener);


        optionsRightColumn.add(new MinerBoxFiller());

        // Add standard pages
        tabVec.add(new TitlesPage(getFunctionInfo()));
        tabVec.add(new AxesPage(getFunctionInfo()));
        tabVec.add(new MultipanelPage(getFunctionInfo()));
        tabVec.add(new FilePage(getFunctionInfo()));
        
        return tabVec;
    }

    /**
     * The && chain stops at the first column that fails, so if x is empty, warnIfEmpty is not
     * called for y or z.
     */
    public boolean isComplete() {
        return warnIfEmpty(xColumn) && warnIfEmpty(yColumn) && warnIfEmpty(zColumn);
    }

}
