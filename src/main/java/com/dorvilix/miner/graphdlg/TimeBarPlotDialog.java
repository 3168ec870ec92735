/*
 * Builds the time bar plot dialog, registered under menuTimeBarPlot, as one shared instance. It
 * builds its own Titles and Axes pages inline, so their controls are fields here, and only the
 * File page comes from a separate page class. The date column combo box is created with no
 * options, and restoreProperties fills it after the base class restore has run. isComplete checks
 * the date column and then the list of height columns.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.XTMetaData;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerWideTextField;

import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class TimeBarPlotDialog extends SplusGraphNodeDialog
{
// dialog components that need to be queried for updating properties

    MinerDataColumnListBox varList;
    MinerComboBox dateColumn;
    MinerCheckBox dataType;
    MinerColorControl plotColor;
    MinerCheckBox varyColor;
    MinerCheckBox includeLegend;
    MinerWideTextField mainTitle;
    MinerWideTextField yLabel;
    MinerComboBox yScale;
    MinerCheckBox includeGrid;
    MinerCheckBox topTicks;
    MinerCheckBox rightTicks;

    /**
     * Created on the first getInstance call; later calls return the same dialog and its controls.
     */
    private static TimeBarPlotDialog instance = null;

    protected TimeBarPlotDialog() {
    }

    public static TimeBarPlotDialog getInstance() {
        if (instance == null) {
            instance = new TimeBarPlotDialog();
        }
        return instance;
    }

    public Vector createOtherTabs() {

        Vector tabVec = new Vector();

        // Sets the function name on the function info object that each control is registered with.
        getFunctionInfo().setFunctionName("menuTimeBarPlot");

        // Model Page
        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);

        // The model page has two columns; the right one holds only a filler.
        Box modelLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box modelRightColumn = new Box(BoxLayout.Y_AXIS);
        modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.X_AXIS));
        modelPage.add(modelLeftColumn);
        modelPage.add(modelRightColumn);

        MinerGroupPanel varGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_columns_text"));
        modelLeftColumn.add(varGroup);

        // options are filled with the date/time columns in restoreProperties
        dateColumn = new MinerComboBox(ChartBuilder.getText("graph_dialog_date_column"), 'D', new String[0]);
        // Not editable, so the user can only choose from the list that restoreProperties supplies;
        // until that runs, the list is empty.
        dateColumn.setEditable(false);
        varGroup.add(dateColumn);
        getFunctionInfo().add(dateColumn, "dateColumn", true, false);

        varList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_height_columns"), 'V', getColumnListProvider());
        // <ALL> is offered ahead of the data columns, but the starting value is empty, so no
        // series is chosen at start.
        varList.setPrepend(new String[] {"<ALL>"});
        varList.setValue("");
        varGroup.add(varList);
        getFunctionInfo().add(varList, "variables", true, true);

        dataType = new MinerCheckBox(ChartBuilder.getText("graph_dialog_valuesAreCumulativeHeights"), 'C');
        // Stored as "cum" and starts at "F".
        dataType.setValue("F");
        varGroup.add(dataType);
        getFunctionInfo().add(dataType, "cum");

        modelLeftColumn.add(getSampleGroup());
        modelLeftColumn.add(new MinerBoxFiller());
        modelRightColumn.add(new MinerBoxFiller());

        // Plot Page
        JPanel optionsPage = new JPanel();
        optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
        tabVec.add(optionsPage);

        Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
        optionsPage.setLayout(new BoxLayout(optionsPage,BoxLayout.X_AXIS));
        optionsPage.add(optionsLeftColumn);
        optionsPage.add(optionsRightColumn);

        MinerGroupPanel varyStyleGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_vary_style_by_series"));
        optionsLeftColumn.add(varyStyleGroup);

        varyColor = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_color"), 'V');
        // Vary color starts at "T". The legend checkbox below gets no setValue, so it keeps the
        // control's own starting value.
        varyColor.setValue("T");
        varyStyleGroup.add(varyColor);
        getFunctionInfo().add(varyColor, "varyColor");

        includeLegend = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_legend"), 'I');
        varyStyleGroup.add(includeLegend);
        getFunctionInfo().add(includeLegend, "legend");

        optionsLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel barGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_bar_text"));
        optionsRightColumn.add(barGroup);
        plotColor = new MinerColorControl();
        plotColor.setText(ChartBuilder.getText("graph_dialog_bar_color"));
        // The bar color starts at the string "2" and is stored as "barColor".
        plotColor.setValue("2");
        barGroup.add(plotColor);
        getFunctionInfo().add(plotColor, "barColor");

        optionsRightColumn.add(new MinerBoxFiller());

        // Titles Page
        JPanel titlesPage = new JPanel();
        // Local panels are built here instead of using the TitlesPage and AxesPage classes. They
        // hold only a main title and a y-axis label, then the y scale, grid and tick mark options.
        titlesPage.setName(ChartBuilder.getText("graph_dialog_titles_text"));
        tabVec.add(titlesPage);
        titlesPage.setLayout(new BoxLayout(titlesPage,BoxLayout.Y_AXIS));

        MinerGroupPanel titleGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_titles_text"));
        titlesPage.add(titleGroup);

        mainTitle = new MinerWideTextField(ChartBuilder.getText("graph_dialog_main_title"), 'M');
        titleGroup.add(mainTitle);
        getFunctionInfo().add(mainTitle, "main", true);

        MinerGroupPanel labelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_labels_text"));
        titlesPage.add(labelGroup);

        yLabel = new MinerWideTextField(ChartBuilder.getText("graph_dialog_yaxis_label"), 'Y');
        labelGroup.add(yLabel);
        getFunctionInfo().add(yLabel, "ylab", true);

        titlesPage.add(new MinerWideBoxFiller());

        // Axes Page
        JPanel axesPage = new JPanel();
        axesPage.setName(ChartBuilder.getText("graph_dialog_axes_text"));
        tabVec.add(axesPage);

        Box axesLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box axesRightColumn = new Box(BoxLayout.Y_AXIS);
        axesPage.setLayout(new BoxLayout(axesPage,BoxLayout.X_AXIS));
        axesPage.add(axesLeftColumn);
        axesPage.add(axesRightColumn);

        MinerGroupPanel logGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_scale_text"));
        axesLeftColumn.add(logGroup);

        // The scale choices are two fixed strings, with editing off and "Linear" selected, so the
        // user picks between "Linear" and "Log 10" only.
        yScale = new MinerComboBox(ChartBuilder.getText("graph_dialog_y_scale"), 'Y', new String[] {"Linear", "Log 10"});
        yScale.setEditable(false);
        yScale.setValue("Linear");
        logGroup.add(yScale);
        getFunctionInfo().add(yScale, "yScale", true);

        MinerGroupPanel gridGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_grid_text"));
        axesLeftColumn.add(gridGroup);

        includeGrid = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_ref_grid"), 'G');
        includeGrid.setValue("T");
        gridGroup.add(includeGrid);
        // Property names with dots, such as reference.grid, top.ticks and right.ticks, are passed
        // to the function info exactly as written.
        getFunctionInfo().add(includeGrid, "reference.grid");

        axesLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel ticksGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_tick_marks"));
        axesRightColumn.add(ticksGroup);

        topTicks = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_tick_marks_onTopAxis"), 'T');
        ticksGroup.add(topTicks);
        getFunctionInfo().add(topTicks, "top.ticks");

        rightTicks = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_tick_marks_onRightAxis"), 'R');
        ticksGroup.add(rightTicks);
        getFunctionInfo().add(rightTicks, "right.ticks");

        axesRightColumn.add(new MinerBoxFiller());

        // File information
        tabVec.add(new FilePage(getFunctionInfo()));

        return tabVec;
    }

    /**
     * The date column is checked first. Because of &&, varList is passed to warnIfEmpty only when
     * the date check returned true.
     */
    public boolean isComplete() {

        boolean complete = true;

        // Date Column
        complete = complete && warnIfEmpty(dateColumn);

        // Variable list
        complete = complete && warnIfEmpty(varList);

        return complete;
    }

    /**
     * Runs the base restore first, then replaces the date column options with getColumnList's
     * result for XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG. The options are rebuilt on every call,
     * not kept from the last one.
     */
    public void restoreProperties() {

        super.restoreProperties();

        dateColumn.setOptionList(getColumnList(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG));
    }

}
