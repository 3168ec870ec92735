/*
 * Builds the settings dialog for a time-series high/low plot. One shared instance lays out the
 * data, plot, titles, axes and file tabs, and registers each control with the function info under
 * the argument name it supplies. Listeners keep dependent controls enabled or disabled, both when
 * the user changes a control and when the function info notifies its action listeners. isComplete
 * requires the date, high and low columns, plus open and close for candlesticks and a volume
 * column when the volume barplot is on. restoreProperties refills the date column choices after
 * the superclass restore.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.XTMetaData;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerLineStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerListBox;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerWideTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  Dialog associated with the High Low Plot time graph node.
 */
public class TimeHighLowPlotDialog extends SplusGraphNodeDialog {
    MinerDataColumnComboBox highVar;
    MinerDataColumnComboBox lowVar;
    MinerDataColumnComboBox openVar;
    MinerDataColumnComboBox closeVar;
    MinerDataColumnComboBox volumeVar;
    /**
     * Starts with an empty option list; its choices come only from restoreProperties, which lists
     * date-time columns.
     */
    MinerComboBox dateColumn;
    MinerCheckBox plotVolume;
    MinerComboBox indicatorType;
    MinerTextField indicatorWidth;
    MinerTextField maDaysSpecified;
    MinerTextField saveAsField;
    /**
     * Choosing the "Specified Number" entry here is what enables maDaysSpecified for a custom day
     * count.
     */
    MinerListBox maNumDays;
    MinerWideTextField mainTitle;
    MinerWideTextField yLabel;
    MinerComboBox yScale;

    /**
     * These three options are disabled whenever the volume barplot is checked.
     */
    MinerCheckBox includeGrid;
    MinerCheckBox topTicks;
    MinerCheckBox rightTicks;

    MinerColorControl plotColor;
    MinerLineStyleControl lineStyle;
    MinerTextField lineWidth;

    /**
     * Created lazily by getInstance and then reused, so every caller shares one dialog and the
     * state of its controls.
     */
    private static TimeHighLowPlotDialog instance = null;

    /**
     * Construction leaves every control null; createOtherTabs must run before isComplete or
     * restoreProperties, because both dereference those controls.
     */
    protected TimeHighLowPlotDialog() {
    }

    /**
     *  Returns an instance of this dialog.
     */
    public static TimeHighLowPlotDialog getInstance() {
        if (instance == null) {
            instance = new TimeHighLowPlotDialog();
        }
        return instance;
    }

    /**
     *  Builds the component tabs for the dialog.
     */
    public Vector createOtherTabs() {
        // Tabs are shown in the order they are added: data, plot, titles, axes, then the file
        // page.
        Vector tabVec = new Vector();

        getFunctionInfo().setFunctionName("menuTimeHighLowPlot");

        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);

        Box modelLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box modelRightColumn = new Box(BoxLayout.Y_AXIS);
        modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.X_AXIS));
        modelPage.add(modelLeftColumn);
        modelPage.add(modelRightColumn);

        MinerGroupPanel varGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_columns_text"));
        modelLeftColumn.add(varGroup);

        // Not editable, so only a listed date-time column can be picked.
        dateColumn = new MinerComboBox(ChartBuilder.getText("graph_dialog_date_column"), 'D', new String[0]);
        dateColumn.setEditable(false);
        varGroup.add(dateColumn);
        getFunctionInfo().add(dateColumn, "dateColumn", true, false);

        highVar = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_high_text"), 'H', getColumnListProvider());
        // Starting empty means no column is preselected, and isComplete warns until one is chosen.
        highVar.setValue("");
        varGroup.add(highVar);
        getFunctionInfo().add(highVar, "high", true);

        lowVar = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_low_text"), 'L', getColumnListProvider());
        lowVar.setValue("");
        varGroup.add(lowVar);
        getFunctionInfo().add(lowVar, "low", true);

        openVar = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_open_text"), 'O', getColumnListProvider());
        openVar.setValue("");
        varGroup.add(openVar);
        getFunctionInfo().add(openVar, "open", true);

        closeVar = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_close_text"), 'C', getColumnListProvider());
        closeVar.setValue("");
        varGroup.add(closeVar);
        getFunctionInfo().add(closeVar, "close", true);

        modelLeftColumn.add(getSampleGroup());
        modelLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel volumeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_volume_barplot"));
        modelRightColumn.add(volumeGroup);

        plotVolume = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_barplot_of_volume"), 'I');
        volumeGroup.add(plotVolume);
        getFunctionInfo().add(plotVolume, "plotVolume");

        volumeVar = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_volume_column"), 'V', getColumnListProvider());
        volumeVar.setValue("");
        // Stays disabled until plotVolume is checked, through volumeListener.
        volumeVar.setEnabled(false);
        volumeGroup.add(volumeVar);
        getFunctionInfo().add(volumeVar, "volume", true);

        // A check box value of "T" means checked. Checking it enables volumeVar and disables
        // includeGrid, topTicks and rightTicks; unchecking reverses all four. Those three boxes
        // are created further down, so the listener depends on the method having finished before
        // any event fires it.
        ActionListener volumeListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                boolean status = plotVolume.getValue().equals("T");
                volumeVar.setEnabled(status);
                includeGrid.setEnabled(!status);
                topTicks.setEnabled(!status);
                rightTicks.setEnabled(!status);
            }
        };
        plotVolume.addActionListener(volumeListener);
        // Registering with the function info as well re-applies the same enabled state whenever
        // the function info notifies its listeners, not only when the box is clicked.
        getFunctionInfo().addActionListener(volumeListener);

        modelRightColumn.add(new MinerBoxFiller());


        JPanel optionsPage = new JPanel();
        optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
        tabVec.add(optionsPage);

        Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
        optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
        optionsPage.add(optionsLeftColumn);
        optionsPage.add(optionsRightColumn);

        MinerGroupPanel plotTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_plot_type"));
        optionsLeftColumn.add(plotTypeGroup);

        indicatorType = new MinerComboBox(ChartBuilder.getText("graph_dialog_plot_text"), 'T',
                new String[]{"Candlestick", "Line"});

        // The default "Line" leaves open and close optional; "Candlestick" makes isComplete
        // require them.
        indicatorType.setValue("Line");
        indicatorType.setEditable(false);
        plotTypeGroup.add(indicatorType);
        getFunctionInfo().add(indicatorType, "style", true);

        MinerGroupPanel maGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_moving_averages"));
        optionsLeftColumn.add(maGroup);

        maNumDays = new MinerListBox(ChartBuilder.getText("graph_dialog_days_in_average"), 'N',
                new String[]{"None", "Specified Number", "10", "20", "50", "100", "200"});
        maNumDays.setValue("None");
        maGroup.add(maNumDays);
        // The list starts on "None", which keeps maDaysSpecified disabled until another choice is
        // made.
        getFunctionInfo().add(maNumDays, "maNumList", true, true);

        maDaysSpecified = new MinerTextField(ChartBuilder.getText("graph_dialog_specified_number"), 'S');
        maDaysSpecified.setEnabled(false);
        maGroup.add(maDaysSpecified);
        getFunctionInfo().add(maDaysSpecified, "maNumOther", true, true);

        maNumDays.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Matching on the substring "Specified" singles out the "Specified Number" entry.
                // For example, "Specified Number" enables the text field, while "50" or "None"
                // disables it.
                boolean status = maNumDays.getValue().indexOf("Specified") > -1;
                maDaysSpecified.setEnabled(status);
            }
        });

        // Repeats the same check when the function info notifies its listeners, so the text
        // field's enabled state follows the list value even without a selection event.
        getFunctionInfo().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                boolean status = maNumDays.getValue().indexOf("Specified") > -1;
                maDaysSpecified.setEnabled(status);
            }
        });


        optionsLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel lineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_indicator_text"));
        optionsRightColumn.add(lineGroup);

        // Color, style and width controls for candlestick or line graphs

        plotColor = new MinerColorControl();
        plotColor.setText(ChartBuilder.getText("graph_dialog_line_color"));
        plotColor.setValue("2");
        lineGroup.add(plotColor);
        getFunctionInfo().add(plotColor, "lineColor");

        lineStyle = new MinerLineStyleControl();
        lineStyle.setValue("1");
        lineStyle.setText(ChartBuilder.getText("graph_dialog_line_style"));
        lineGroup.add(lineStyle);
        getFunctionInfo().add(lineStyle, "lineStyle");

        lineWidth = new MinerTextField(ChartBuilder.getText("graph_dialog_line_width"), 'W');
        lineWidth.setValue("1");
        lineGroup.add(lineWidth);
        getFunctionInfo().add(lineWidth, "lineWidth");

        indicatorWidth = new MinerTextField(ChartBuilder.getText("graph_dialog_boxTicks_width"), 'W');
        // Candlestick or tick width starts at 0.01; it is registered without the extra flag that
        // some other controls pass.
        indicatorWidth.setValue("0.01");
        lineGroup.add(indicatorWidth);
        getFunctionInfo().add(indicatorWidth, "indicatorWidth");

        optionsRightColumn.add(new MinerBoxFiller());

        JPanel titlesPage = new JPanel();
        titlesPage.setName(ChartBuilder.getText("graph_dialog_titles_text"));
        tabVec.add(titlesPage);
        titlesPage.setLayout(new BoxLayout(titlesPage, BoxLayout.Y_AXIS));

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

        JPanel axesPage = new JPanel();
        axesPage.setName(ChartBuilder.getText("graph_dialog_axes_text"));
        tabVec.add(axesPage);
        Box axesLeftColumn = new Box(BoxLayout.Y_AXIS);
        Box axesRightColumn = new Box(BoxLayout.Y_AXIS);
        axesPage.setLayout(new BoxLayout(axesPage, BoxLayout.X_AXIS));
        axesPage.add(axesLeftColumn);
        axesPage.add(axesRightColumn);

        MinerGroupPanel logGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_scale_text"));
        axesLeftColumn.add(logGroup);

        // Only the two listed scales can be chosen, because the box is not editable.
        yScale = new MinerComboBox(ChartBuilder.getText("graph_dialog_y_scale"), 'Y', new String[]{"Linear", "Log 10"});
        yScale.setEditable(false);
        yScale.setValue("Linear");
        logGroup.add(yScale);
        getFunctionInfo().add(yScale, "yScale", true);

        MinerGroupPanel gridGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_grid_text"));
        axesLeftColumn.add(gridGroup);

        includeGrid = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_ref_grid"), 'G');
        // The grid starts checked, while both tick options start unset.
        includeGrid.setValue("T");
        gridGroup.add(includeGrid);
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

        // The file page is given the same function info, so its settings go into the same call as
        // the controls above.
        tabVec.add(new FilePage(getFunctionInfo()));

        return tabVec;
    }

    /**
     *  Returns true if the dialog is complete.
     */
    public boolean isComplete() {
        // Evaluation short-circuits: the first empty required control triggers its warning and the
        // rest are not checked, so at most one warning appears per call.
        boolean status = warnIfEmpty(dateColumn) &&
                warnIfEmpty(highVar) && warnIfEmpty(lowVar);
        // Open and close are checked only for candlesticks. For example, with "Line" and an empty
        // open column the result stays true, but with "Candlestick" it becomes false.
        if (status && indicatorType.getValue().equals("Candlestick")) {
            status = warnIfEmpty(openVar) && warnIfEmpty(closeVar);
        }
        // The volume column is required only while the barplot box reads "T"; otherwise an empty
        // volumeVar is accepted.
        if (status && plotVolume.getValue().equals("T")) {
            status = warnIfEmpty(volumeVar);
        }
        return status;
    }

    /**
     *  Resets values when restoring the dialog.
     */
    public void restoreProperties() {
        // The superclass restore runs first, and the date option list is rebuilt afterwards, so
        // the choices match the date-time columns currently available.
        super.restoreProperties();
        dateColumn.setOptionList(getColumnList(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG));
    }
}
