/*
 * Builds the strip plot dialog as one shared instance. createOtherTabs returns the tabs in display
 * order: a Data page with value, category and conditioning column pickers, then a Plot page with
 * jitter and symbol options, then the Titles, Axes, Multipanel and File pages. Each input control
 * is registered on the function info object under the property name it supplies, and the function
 * name menuStripplot is set on that same object. isComplete checks only the value column, so the
 * category and conditioning choices may stay at their starting values.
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

/**
* Strip plot dialog.
*/
public class StripPlotDialog extends SplusGraphNodeDialog
{
// dialog components that need to be queried for updating properties

    MinerDataColumnComboBox xColumn;
    MinerDataColumnComboBox yColumn;
    MinerDataColumnListBox conditionColumnList;
    MinerCheckBox jitterField;
    MinerSymbolStyleControl symbolStyle;
    MinerColorControl plotColor;
    MinerTextField symbolSize;

    TitlesPage titlesPage;
    AxesPage axesPage;

    MultipanelPage multipanelPage;

    /**
     * Created on the first getInstance call; every later call returns this same dialog, so all
     * callers share its control fields and registrations.
     */
    private static StripPlotDialog instance = null;

    /**
     * Protected so that outside the package and subclasses, the dialog is obtained through
     * getInstance.
     */
    protected StripPlotDialog() {
    }

    public static StripPlotDialog getInstance() {
        if (instance == null) {
            instance = new StripPlotDialog();
        }
        return instance;
    }

    /**
     * Each call creates new controls, reassigns the fields to them and registers them again with
     * the function info. The order of adds to the Vector is the tab order: Data, Plot, Titles,
     * Axes, Multipanel, File.
     */
    public Vector createOtherTabs() {

        Vector tabVec = new Vector();

        // Sets the function name on the same function info object that every control below is
        // registered with.
        getFunctionInfo().setFunctionName("menuStripplot");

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
        xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_value_text"), 'V', getColumnListProvider());
        // Starts with no column chosen; this is the only control that isComplete passes to
        // warnIfEmpty.
        xColumn.setValue("");
        varTopLeftColumn.add(xColumn);
        getFunctionInfo().add(xColumn, "xColumn", true);

        yColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_category_text"), 'Y', getColumnListProvider());
        yColumn.setValue("");
        varTopLeftColumn.add(yColumn);
        getFunctionInfo().add(yColumn, "yColumn", true);
        varTopLeftColumn.add(new MinerBoxFiller(2));

        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());

        // <NONE> is offered ahead of the data columns and selected at start, so the dialog opens
        // with no conditioning column picked.
        conditionColumnList.setPrepend(new String[] {"<NONE>"});
        conditionColumnList.setValue("<NONE>");
        varTopRightColumn.add(conditionColumnList);
        // This registration passes a second boolean flag that the single-column pickers above do
        // not.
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

        MinerGroupPanel jitterGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_jitter_text"));
        optionsLeftColumn.add(jitterGroup);
        jitterField = new MinerCheckBox(ChartBuilder.getText("graph_dialog_jitter_symbols_vertically"), 'J');
        jitterGroup.add(jitterField);
        getFunctionInfo().add(jitterField, "jitter");

        optionsLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel symbolGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_text"));
        optionsRightColumn.add(symbolGroup);
        plotColor = new MinerColorControl();
        plotColor.setText(ChartBuilder.getText("graph_dialog_symbol_color"));
        // Symbol defaults are all given as strings: color "2", style "1" and size "0.8".
        plotColor.setValue("2");
        symbolGroup.add(plotColor);
        getFunctionInfo().add(plotColor, "symbolColor");

        symbolStyle = new MinerSymbolStyleControl();
        symbolStyle.setValue("1");
        symbolStyle.setText(ChartBuilder.getText("graph_dialog_symbol_style"));
        symbolGroup.add(symbolStyle);
        getFunctionInfo().add(symbolStyle, "symbolStyle");

        symbolSize = new MinerTextField(ChartBuilder.getText("graph_dialog_symbol_size"), 'Z');
        symbolSize.setValue("0.8");
        symbolGroup.add(symbolSize);
        getFunctionInfo().add(symbolSize, "symbolSize");

        optionsRightColumn.add(new MinerBoxFiller());

        // Titles Page
        tabVec.add(new TitlesPage(getFunctionInfo()));

        // Axes Page
        tabVec.add(new AxesPage(getFunctionInfo()));

        // Multipanel Page
        tabVec.add(new MultipanelPage(getFunctionInfo()));

        // File information
        tabVec.add(new FilePage(getFunctionInfo()));

        return tabVec;
    }

    /**
     * complete starts true, so the result is exactly what warnIfEmpty returns for the value
     * column.
     */
    public boolean isComplete() {

        boolean complete = true;

        // X Column
        complete = complete && warnIfEmpty(xColumn);

        return complete;
    }
}
