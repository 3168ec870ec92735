/*
 * Builds the surface plot dialog, registered under the function name menuWireframe, as one shared
 * instance. createOtherTabs adds a Data page with x, y and z column pickers and a conditioning
 * list, and a Plot page with interpolation, contour level and fill options. It then appends Titles
 * (built with an extra true flag), 3-D Axes, Multipanel and File pages. Two action listeners keep
 * dependent controls in line with their checkboxes: the grid sizes follow interpolation and the
 * color key follows fills. isComplete requires all three axis columns.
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

/**
* Surface plot dialog.
*/
public class SurfacePlotDialog extends SplusGraphNodeDialog
{
// dialog components that need to be queried for updating properties

    MinerDataColumnComboBox xColumn;
    MinerDataColumnComboBox yColumn;
    MinerDataColumnComboBox zColumn;
    MinerDataColumnListBox conditionColumnList;
    MinerTextField numCuts;

    MinerCheckBox useInterpolate;
    MinerCheckBox includeFill;
    MinerCheckBox includeColorkey;
    MinerTextField xGridSize;
    MinerTextField yGridSize;

    /**
     * Created on the first getInstance call and returned unchanged by every later call.
     */
    private static SurfacePlotDialog instance = null;

    protected SurfacePlotDialog() {
    }

    public static SurfacePlotDialog getInstance() {
        if (instance == null) {
            instance = new SurfacePlotDialog();
        }
        return instance;
    }

    public Vector createOtherTabs() {
        Vector tabVec = new Vector();

        // Sets the function name on the function info object that each control below is registered
        // with.
        getFunctionInfo().setFunctionName("menuWireframe");

        // Model Page
        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);

        Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
        modelPage.setLayout(new BoxLayout(modelPage,BoxLayout.Y_AXIS));
        modelPage.add(modelBottomPanel);

        MinerGroupPanel variablesGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_columns_text"));
        modelBottomPanel.add(variablesGroup);

        Box varTopPanel = new Box(BoxLayout.X_AXIS);
        Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
        variablesGroup.add(varTopPanel);
        varTopPanel.add(varTopLeftColumn);
        varTopPanel.add(varTopRightColumn);

        // The x, y and z pickers all start empty, and isComplete checks each of them.
        xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_xaxis_value"), 'x', getColumnListProvider());
        xColumn.setValue("");
        varTopLeftColumn.add(xColumn);
        getFunctionInfo().add(xColumn, "xColumn", true);

        yColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_yaxis_value"), 'y', getColumnListProvider());
        yColumn.setValue("");
        varTopLeftColumn.add(yColumn);
        getFunctionInfo().add(yColumn, "yColumn", true);

        zColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_zaxis_value"), 'z', getColumnListProvider());
        zColumn.setValue("");
        varTopLeftColumn.add(zColumn);
        getFunctionInfo().add(zColumn, "zColumn", true);

        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
        // <NONE> is prepended as a choice ahead of the data columns and selected at start, meaning
        // no conditioning column.
        conditionColumnList.setPrepend(new String[] {"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);

        modelPage.add(getSampleGroup());

        modelPage.add(new MinerWideBoxFiller());

        // Plot Page
        JPanel optionsPage = new JPanel();
        optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
        tabVec.add(optionsPage);

        Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
        optionsPage.setLayout(new BoxLayout(optionsPage,BoxLayout.X_AXIS));
        optionsPage.add(optionsLeftColumn);
        optionsPage.add(optionsRightColumn);

        MinerGroupPanel interpolateGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_interpolate_text"));
        optionsLeftColumn.add(interpolateGroup);

        useInterpolate = new MinerCheckBox(ChartBuilder.getText("graph_dialog_interpolate_to_grid"));
        // Checkbox values are the strings "T" and "F", as the listeners below read them.
        // Interpolation starts at "T", which matches the listener enabling both grid size fields.
        useInterpolate.setValue("T");
        interpolateGroup.add(useInterpolate);
        getFunctionInfo().add(useInterpolate, "interpolate");

        xGridSize = new MinerTextField(ChartBuilder.getText("graph_dialog_xgrid_size"), 'X');
        xGridSize.setValue("40");
        interpolateGroup.add(xGridSize);
        getFunctionInfo().add(xGridSize, "xGridSize");

        yGridSize = new MinerTextField(ChartBuilder.getText("graph_dialog_ygrid_size"), 'Y');
        yGridSize.setValue("40");
        interpolateGroup.add(yGridSize);
        getFunctionInfo().add(yGridSize, "yGridSize");

        // Derives the enabled state from the checkbox value instead of flipping it, so running it
        // any number of times from any source leaves the fields matching the box. For example, a
        // value of "F" disables both grid size fields.
        ActionListener interpListener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    boolean status = useInterpolate.getValue().equals("T");
                    xGridSize.setEnabled(status);
                    yGridSize.setEnabled(status);
                }};

        useInterpolate.addActionListener(interpListener);
        // Registered a second time on the function info object, so actions it dispatches also
        // refresh the grid fields and not only clicks on the checkbox.
        getFunctionInfo().addActionListener(interpListener);

        MinerGroupPanel levelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_contour_levels"));
        optionsLeftColumn.add(levelGroup);
        numCuts = new MinerTextField(ChartBuilder.getText("graph_dialog_num_of_levels"), 'N');
        // The number of contour levels starts at "70" and is stored under the property name
        // "cuts".
        numCuts.setValue("70");
        levelGroup.add(numCuts);
        getFunctionInfo().add(numCuts, "cuts");

        optionsLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel fillGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_fills_text"));
        optionsRightColumn.add(fillGroup);
        includeFill = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_fills"), 'F');
        includeFill.setValue("F");
        fillGroup.add(includeFill);
        // Stored under the property name "drape", not under a name matching the field.
        getFunctionInfo().add(includeFill, "drape");

        includeColorkey = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_color_key"), 'K');
        includeColorkey.setValue("F");
        // Disabled at start because fills start at "F"; the fill listener enables it only while
        // fills are "T".
        includeColorkey.setEnabled(false);
        fillGroup.add(includeColorkey);
        getFunctionInfo().add(includeColorkey, "colorkey");

        // The enabled state is recomputed on every event, but the value is copied only when the
        // event's action command matches the fill checkbox's own. Clicking fills on therefore sets
        // the key to "T" and clicking it off sets it to "F", while events from the function info
        // leave the user's key choice alone.
        ActionListener fillListener = new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    includeColorkey.setEnabled(includeFill.getValue().equals("T"));
                    if (ae.getActionCommand().equals(includeFill.getActionCommand())) {
                        includeColorkey.setValue(includeFill.getValue());
                    }
                }};

        includeFill.addActionListener(fillListener);
        getFunctionInfo().addActionListener(fillListener);

        optionsRightColumn.add(new MinerBoxFiller());

        // Titles Page
        tabVec.add(new TitlesPage(getFunctionInfo(), true));

        // Axes Page
        tabVec.add(new Axes3dPage(getFunctionInfo()));

        // Multipanel Page
        tabVec.add(new MultipanelPage(getFunctionInfo()));

        // File information
        tabVec.add(new FilePage(getFunctionInfo()));

        return tabVec;
    }

    public boolean isComplete() {
        // Because && short-circuits, checking stops at the first column for which warnIfEmpty
        // returns false; with x and z both unset, only xColumn is passed.
        return warnIfEmpty(xColumn) && warnIfEmpty(yColumn) && warnIfEmpty(zColumn);
    }
}
