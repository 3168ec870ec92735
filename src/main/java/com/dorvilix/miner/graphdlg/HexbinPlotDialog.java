/*
 * Builds the tabbed settings dialog for a single hexagonal-bin plot of one x column against one y
 * column, held as one lazily created shared instance. createOtherTabs sets the function name to
 * "menuHexplot", builds each tab and its controls, and registers every control with the shared
 * function info object under a string key. It returns the tab panels in display order, including
 * an axes tab. refreshSmoothEnabledStatus turns the smoothing controls on or off from the chosen
 * smooth type each time the smooth combo box or the function info fires an action event. It reads
 * fields that createOtherTabs assigns, so the tabs must be built first.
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
 * Hexagonal bin plot dialog class.
 */
public class HexbinPlotDialog extends SplusGraphNodeDialog {
    MinerDataColumnComboBox xColumn;
    MinerDataColumnComboBox yColumn;
    MinerDataColumnComboBox groupVar;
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
     * Stays null until getInstance first runs, then holds the single shared dialog.
     */
    private static HexbinPlotDialog instance=null;

    protected HexbinPlotDialog() {
        super();
    }

    /**
     * Creates the dialog on the first call only. Every caller after that gets the same object and
     * therefore the same control fields.
     */
    static public HexbinPlotDialog getInstance() {
        if(instance == null) {
            instance = new HexbinPlotDialog();
        }
        return instance;
    }

    /**
     * Returns the data, plot, fit, titles, axes, multipanel and file tabs in that order. It also
     * assigns the fields that refreshSmoothEnabledStatus depends on.
     */
    public Vector createOtherTabs () {
        Vector tabVec = new Vector();

        // The function name is set on the function info before the controls below are registered
        // with it.
        this.getFunctionInfo().setFunctionName("menuHexplot");
        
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
        
        // The x and y pickers are single-choice combo boxes that start set to an empty string, not
        // to a column name. They are registered as "xColumn" and "yColumn".
        xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_xaxis_value"), 'x', getColumnListProvider());
        xColumn.setValue("");
        varTopLeftColumn.add(xColumn);
        getFunctionInfo().add(xColumn, "xColumn", true);
        
        yColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_yaxis_value"), 'y', getColumnListProvider());
        yColumn.setValue("");
        varTopLeftColumn.add(yColumn);
        getFunctionInfo().add(yColumn, "yColumn", true);
        
        varTopLeftColumn.add(new MinerBoxFiller(2));
        
        // The conditioning list gets a "<NONE>" entry at its head and starts on it. It is
        // registered under "condColumnList", the same key the matrix dialog uses.
        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
        conditionColumnList.setPrepend(new String[]{"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);
        // The base dialog's sample group is placed under the column group.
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
        MinerGroupPanel plotTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_hexagonal_bins"));
        optionsLeftColumn.add(plotTypeGroup);
        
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
        
        // The combo box is not editable, so the regression type is always one of its two items.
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
        
        // refreshSmoothEnabledStatus matches these exact strings, so any change to the item text
        // must also be made there.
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
        
        // The span starts at "0.75" and is disabled, in line with the starting smooth type of
        // "None".
        smoothLoessSpan = new MinerTextField(ChartBuilder.getText("graph_dialog_span_text"), 'S');
        smoothLoessSpan.setValue("0.75");
        smoothLoessSpan.setEnabled(false);
        loessGroup.add(smoothLoessSpan);
        getFunctionInfo().add(smoothLoessSpan, "smoothLoessSpan");

        // The degree and family combo boxes are not editable and start disabled, on "One" and
        // "Symmetric" respectively.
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
        smoothLoessFamily.setValue("Symmetric");
        smoothLoessFamily.setEditable(false);
        smoothLoessFamily.setEnabled(false);
        loessGroup.add(smoothLoessFamily);
        getFunctionInfo().add(smoothLoessFamily, "smoothLoessFamily", true);

        /* smooth splines specs */
        MinerGroupPanel splineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_smooth_spline_specs"));
        smoothRightColumn.add(splineGroup);
        
        // The degrees of freedom start at "3" out of six choices and stay disabled until
        // "Smoothing Spline" is chosen.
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
        // Action events from the function info also trigger the refresh, so the enabled state
        // stays in line when the smooth type changes through that object. Both registrations come
        // after all five smoothing fields are assigned.
        this.getFunctionInfo().addActionListener(smoothListener);

        smoothRightColumn.add(new MinerBoxFiller());    

        // The titles, axes, multipanel and file tabs are shared page classes built on this
        // dialog's function info. The axes tab appears only in this dialog, not in the matrix one.
        tabVec.add(new TitlesPage(getFunctionInfo()));

        tabVec.add(new AxesPage(getFunctionInfo()));
        
        tabVec.add(new MultipanelPage(getFunctionInfo()));
        
        tabVec.add(new FilePage(getFunctionInfo()));

        return tabVec;
    }

    /**
     * Works from the smooth type string. "Loess" enables the point count, span, degree and family
     * and disables the degrees of freedom. "Smoothing Spline" enables only the point count and the
     * degrees of freedom. Every other value disables all five. For example, going from "Smoothing
     * Spline" back to "None" disables the point count and the degrees of freedom, and the loess
     * controls stay disabled.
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
