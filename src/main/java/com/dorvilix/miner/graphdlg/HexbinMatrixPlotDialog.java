/*
 * Builds the tabbed settings dialog for a hexagonal-bin scatterplot matrix over several value
 * columns, held as one lazily created shared instance. createOtherTabs sets the function name to
 * "menuSplom", creates each control, registers it with the shared function info object under a
 * string key, and returns the tab panels in display order. The smoothing controls share one rule
 * for when they are enabled, which refreshSmoothEnabledStatus applies whenever the smooth type or
 * the function info fires an action event. That method reads fields that only createOtherTabs
 * assigns, so it must not run before the tabs are built.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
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

/**
 * Hexagonal bin matrix plot dialog class.
 */
public class HexbinMatrixPlotDialog extends SplusGraphNodeDialog {
    MinerDataColumnComboBox groupVar;
    MinerDataColumnListBox xColumnList;
    MinerDataColumnListBox conditionColumnList;
    MinerTextField plotShape;
    MinerTextField plotXbins;
    MinerComboBox regressionType;
    MinerComboBox smoothType;
    MinerComboBox smoothLoessDegree;
    MinerComboBox smoothLoessFamily;
    MinerComboBox smoothSplineDf;
    MinerTextField smoothNumPts;
    MinerTextField smoothLoessSpan;

    /**
     * Holds the one dialog that getInstance hands out; it stays null until the first getInstance
     * call.
     */
    private static HexbinMatrixPlotDialog instance=null;

    protected HexbinMatrixPlotDialog() {
        super();
    }

    /**
     * The first call builds the dialog and every later call returns that same object, so all
     * callers share its control fields and their current values.
     */
    static public HexbinMatrixPlotDialog getInstance() {
        if(instance == null) {
            instance = new HexbinMatrixPlotDialog();
        }
        return instance;
    }

    /**
     * Returns the data, plot, fit, titles, multipanel and file tabs in that order. It also assigns
     * the control fields that refreshSmoothEnabledStatus reads.
     */
    public Vector createOtherTabs () {
        Vector tabVec = new Vector();

        // The function name is set before any control is registered with the same function info
        // object.
        this.getFunctionInfo().setFunctionName("menuSplom");
        
        /* data page. */
        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);
        Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
        modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS));
        modelPage.add(modelBottomPanel);
        
        /* model variables. */
        MinerGroupPanel variablesGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_columns_text"));
        modelBottomPanel.add(variablesGroup);
        Box varTopPanel = new Box(BoxLayout.X_AXIS);
        Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
        variablesGroup.add(varTopPanel);
        varTopPanel.add(varTopLeftColumn);
        varTopPanel.add(varTopRightColumn);
        
        // The "<ALL>" entry is prepended to the column names and selected, so the value list
        // starts on that entry instead of an empty selection.
        xColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_value_text"), 'V', getColumnListProvider());
        xColumnList.setPrepend(new String[]{"<ALL>"});
        xColumnList.setValue("<ALL>");
        varTopLeftColumn.add(xColumnList);
        // Each control is registered under a string key such as "xColumnList"; the conditioning
        // list uses "condColumnList".
        getFunctionInfo().add(xColumnList, "xColumnList", true, true);
        
        // The conditioning list gets a "<NONE>" entry at its head and starts on it, so no
        // conditioning column is picked by default.
        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
        conditionColumnList.setPrepend(new String[]{"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);

        // The sample group comes from the base dialog and sits below the column group on the data
        // tab.
        modelPage.add(getSampleGroup());
        modelPage.add(new MinerWideBoxFiller());
       
        /* options page. */
        JPanel optionsPage = new JPanel();
        optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
        tabVec.add(optionsPage);
        Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
        optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
        optionsPage.add(optionsLeftColumn);
        optionsPage.add(optionsRightColumn);

        /* plot type section. */
        MinerGroupPanel plotTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_plot_type"));
        optionsLeftColumn.add(plotTypeGroup);
        
        // The shape and bin count are free text fields that start at "1.0" and "30" and are kept
        // as strings. Nothing here checks that they parse as numbers.
        plotShape = new MinerTextField(ChartBuilder.getText("graph_dialog_shape_text"), 'P');
        plotShape.setValue("1.0");
        plotTypeGroup.add(plotShape);
        getFunctionInfo().add(plotShape, "shape");

        plotXbins = new MinerTextField(ChartBuilder.getText("graph_dialog_x_bins"), 'X');
        plotXbins.setValue("30");
        plotTypeGroup.add(plotXbins);
        getFunctionInfo().add(plotXbins, "xbins");
        
        optionsLeftColumn.add(new MinerBoxFiller());
        
        /* fitted component section. */
        JPanel smoothPage = new JPanel();
        smoothPage.setName(ChartBuilder.getText("graph_dialog_fit_text"));
        tabVec.add(smoothPage);
        Box smoothLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box smoothRightColumn = new Box(BoxLayout.Y_AXIS);
        smoothPage.setLayout(new BoxLayout(smoothPage, BoxLayout.X_AXIS));
        smoothPage.add(smoothLeftColumn);
        smoothPage.add(smoothRightColumn);

        /* regression type section. */
        MinerGroupPanel regressionTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_regression_text"));
        smoothLeftColumn.add(regressionTypeGroup);
        
        // Because the combo box is not editable, its value can only be "None" or "Least Squares".
        regressionType = new MinerComboBox(ChartBuilder.getText("graph_dialog_regression_type"), 'R', new String[] {
            "None",
            "Least Squares"
        });
        regressionType.setValue("None");
        regressionType.setEditable(false);
        regressionTypeGroup.add(regressionType);
        getFunctionInfo().add(regressionType, "regressionType", true);

        /* smooth component section. */
        MinerGroupPanel smoothTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_smooth_text"));
        smoothLeftColumn.add(smoothTypeGroup);
        
        // refreshSmoothEnabledStatus compares these item strings exactly. Renaming "Loess" or
        // "Smoothing Spline" would leave its settings disabled for good.
        smoothType = new MinerComboBox(ChartBuilder.getText("graph_dialog_smooth_type"), 'S', new String[] {
            "None",
            "Loess",
            "Smoothing Spline"
        });
        smoothType.setValue("None");
        smoothType.setEditable(false);
        smoothTypeGroup.add(smoothType);
        getFunctionInfo().add(smoothType, "smoothType", true);
        
        // This is greyed out while smoothType is None
        smoothNumPts = new MinerTextField(ChartBuilder.getText("graph_dialog_num_output_points"), 'P');
        smoothNumPts.setEnabled(false);
        smoothTypeGroup.add(smoothNumPts);
        getFunctionInfo().add(smoothNumPts, "smoothNumPts", true);
        
        smoothLeftColumn.add(new MinerBoxFiller());

        /* loess specs */
        MinerGroupPanel loessGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_loess_specs"));
        smoothRightColumn.add(loessGroup);
        
        // The loess and spline controls start disabled, which matches the starting smooth type of
        // "None", so the enabled state is already right before any event fires.
        smoothLoessSpan = new MinerTextField(ChartBuilder.getText("graph_dialog_span_text"), 'S');
        smoothLoessSpan.setValue("0.75");
        smoothLoessSpan.setEnabled(false);
        loessGroup.add(smoothLoessSpan);
        getFunctionInfo().add(smoothLoessSpan, "smoothLoessSpan");

        smoothLoessDegree = new MinerComboBox(ChartBuilder.getText("graph_dialog_degree_text"), 'D', new String[] {
            "One",
            "Two"
        });
        smoothLoessDegree.setValue("One");
        smoothLoessDegree.setEditable(false);
        smoothLoessDegree.setEnabled(false);
        loessGroup.add(smoothLoessDegree);
        getFunctionInfo().add(smoothLoessDegree, "smoothLoessDegree", true);

        smoothLoessFamily = new MinerComboBox(ChartBuilder.getText("graph_dialog_family_text"), 'F', new String[] {
            "Gaussian",
            "Symmetric"
        });
        // The family starts on "Symmetric", the second of its two items.
        smoothLoessFamily.setValue("Symmetric");
        smoothLoessFamily.setEditable(false);
        smoothLoessFamily.setEnabled(false);
        loessGroup.add(smoothLoessFamily);
        getFunctionInfo().add(smoothLoessFamily, "smoothLoessFamily", true);

        /* smooth splines specs */
        MinerGroupPanel splineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_smooth_spline_specs"));
        smoothRightColumn.add(splineGroup);
        
        // The degrees of freedom can be "Crossvalidate" or one of five numbers, starting at "3".
        // It is enabled only for "Smoothing Spline".
        smoothSplineDf = new MinerComboBox(ChartBuilder.getText("graph_dialog_degree_freedom"), 'D', new String[] {
            "Crossvalidate",
            "2",
            "3",
            "4",
            "6",
            "10"
        });
        smoothSplineDf.setValue("3");
        smoothSplineDf.setEnabled(false);
        splineGroup.add(smoothSplineDf);
        getFunctionInfo().add(smoothSplineDf, "smoothSplineDf", true);

        // Make the smooth arguments appropriately enabled.
        ActionListener smoothListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae){
                refreshSmoothEnabledStatus();
            }
        };
        smoothType.addActionListener(smoothListener);
        // The function info's action events also trigger the refresh. This lets the enabled state
        // follow the smooth type even when its value changes through that object instead of the
        // combo box. Both registrations happen only after all five smoothing fields exist.
        this.getFunctionInfo().addActionListener(smoothListener);

        smoothRightColumn.add(new MinerBoxFiller());    

        // The titles, multipanel and file tabs are shared page classes. Each is given this
        // dialog's function info so its controls register in the same place.
        tabVec.add(new TitlesPage(getFunctionInfo()));

        tabVec.add(new MultipanelPage(getFunctionInfo()));
        
        tabVec.add(new FilePage(getFunctionInfo()));

        return tabVec;
    }

    /**
     * Sets the five smoothing controls' enabled state from the current smooth type. "Loess"
     * enables the point count, span, degree and family. "Smoothing Spline" enables the point count
     * and the degrees of freedom. Any other value, including "None", disables all five. For
     * example, switching from "Loess" to "Smoothing Spline" greys out span, degree and family and
     * enables the degrees of freedom, while the point count stays enabled.
     */
    private void refreshSmoothEnabledStatus() {
        String typeValue = smoothType.getValue();

        if (typeValue.equals("Loess")) {
            smoothNumPts.setEnabled(true);
            smoothLoessSpan.setEnabled(true);
            smoothLoessDegree.setEnabled(true);
            smoothLoessFamily.setEnabled(true);
            smoothSplineDf.setEnabled(false);
        }
        else if (typeValue.equals("Smoothing Spline")) {
            smoothNumPts.setEnabled(true);
            smoothLoessSpan.setEnabled(false);
            smoothLoessDegree.setEnabled(false);
            smoothLoessFamily.setEnabled(false);
            smoothSplineDf.setEnabled(true);
        }
        else {
            smoothNumPts.setEnabled(false);
            smoothLoessSpan.setEnabled(false);
            smoothLoessDegree.setEnabled(false);
            smoothLoessFamily.setEnabled(false);
            smoothSplineDf.setEnabled(false);
        }
    }
}
