/*
 * Builds the tab pages of a histogram dialog, shared through a single lazily created instance.
 * createOtherTabs sets the function name, then builds a Data page for the value column,
 * conditioning columns and sample group. It also builds a Plot page for bar height, binning, bar
 * colour and border, and then appends four standard pages. Every input control is registered under
 * a key with the same function info object that the standard pages receive. A listener keeps the
 * bin count field enabled only for the "Specified Number" method. isComplete checks that the value
 * column is filled.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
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

public class HistogramDialog extends SplusGraphNodeDialog {

    MinerDataColumnComboBox xColumn;
    MinerDataColumnListBox conditionColumnList;

    MinerComboBox heightType;
    MinerComboBox binMethod;
    MinerTextField binNumber;

    MinerColorControl plotColor;
    MinerCheckBox includeBorder;

    /**
     * Shared instance, set on the first getInstance call and returned unchanged on every later
     * call.
     */
    private static HistogramDialog instance = null;

    /**
     * Protected, so code outside the package and subclasses gets the dialog through getInstance
     * rather than building new copies.
     */
    protected HistogramDialog() {
        super();
    }

    public static HistogramDialog getInstance() {
        if (instance == null) {
            instance = new HistogramDialog();
        }
        return instance;
    }

    /**
     * Returns the pages in this order: Data, Plot, Titles, Axes, Multipanel and File. It also
     * assigns the control fields that isComplete and the bin listener read, so those fields stay
     * null until this method has run.
     */
    public Vector createOtherTabs() {

        Vector tabVec = new Vector();
        
        // Named on the shared function info before any control is registered with it below.
        getFunctionInfo().setFunctionName("menuHistogram");
        
        // Add Data page
        JPanel modelPage = new JPanel();
        modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
        tabVec.add(modelPage);

        // The page stacks its children vertically, with this row first, then the sample group,
        // then a wide filler.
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

        xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_value_text"), 'V', this.getColumnListProvider());
        // Starts blank so that isComplete's warnIfEmpty check applies until a column is chosen.
        xColumn.setValue(""); //$NON-NLS-1$
        varTopLeftColumn.add(xColumn);
        getFunctionInfo().add(xColumn, "xColumn", true); //$NON-NLS-1$

        varTopLeftColumn.add(new MinerBoxFiller(2));

        conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', this.getColumnListProvider());
        // "<NONE>" is put ahead of the data columns and selected, so the list opens with that
        // entry rather than a real column.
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

        MinerGroupPanel heightGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_bar_height"));
        optionsLeftColumn.add(heightGroup);
        // Not editable, so the value stays one of the two listed strings; it defaults to
        // "Percent".
        heightType = new MinerComboBox(ChartBuilder.getText("graph_dialog_type_text"), 'T', new String[] { "Count","Percent"}); //$NON-NLS-1$ //$NON-NLS-2$
        heightType.setEditable(false);
        heightType.setValue("Percent"); //$NON-NLS-1$
        heightGroup.add(heightType);
        getFunctionInfo().add(heightType, "type", true); //$NON-NLS-1$
        
        MinerGroupPanel binGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_binning_text"));
        optionsLeftColumn.add(binGroup);
        binMethod = new MinerComboBox(ChartBuilder.getText("graph_dialog_method_text"), 'M', new String[] { "Freedman-Diaconis", "Scott", "Sturges", "Specified Number" }); //$NON-NLS-1$ //$NON-NLS-2$
        binMethod.setEditable(false);
        // The default "Sturges" is not "Specified Number", which matches binNumber starting
        // disabled below.
        binMethod.setValue("Sturges"); //$NON-NLS-1$
        binGroup.add(binMethod);
        getFunctionInfo().add(binMethod, "binMethod", true); //$NON-NLS-1$
        binNumber = new MinerTextField(ChartBuilder.getText("graph_dialog_num_of_bins"), 'N');
        // Kept in step with the default method by hand, since the listener only runs on later
        // action events.
        binNumber.setEnabled(false);
        binGroup.add(binNumber);
        getFunctionInfo().add(binNumber, "binNumber"); //$NON-NLS-1$

        // Enables the count field only on an exact match, for example choosing "Scott" disables it
        // and "Specified Number" enables it. The listener is registered on the combo box and on
        // the function info as well.
        ActionListener binListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                //actionPerformed method required for ActionListener
                boolean status = binMethod.getValue().equals("Specified Number");
                binNumber.setEnabled(status);
            }
        };
        binMethod.addActionListener(binListener);
        getFunctionInfo().addActionListener(binListener);
        
        optionsLeftColumn.add(new MinerBoxFiller());

        MinerGroupPanel barGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_bar_text"));
        optionsRightColumn.add(barGroup);
        plotColor = new MinerColorControl();
        plotColor.setText(ChartBuilder.getText("graph_dialog_bar_color")); //$NON-NLS-1$
        // The colour is held as a string value, like the other controls.
        plotColor.setValue("2"); //$NON-NLS-1$
        barGroup.add(plotColor);
        getFunctionInfo().add(plotColor, "barColor"); //$NON-NLS-1$
        includeBorder = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_border"), 'I');
        // Check boxes use "T" and "F" strings, and the border starts on.
        includeBorder.setValue("T");
        barGroup.add(includeBorder);
        getFunctionInfo().add(includeBorder, "border"); //$NON-NLS-1$

        optionsRightColumn.add(new MinerBoxFiller());

        // Add standard pages
        tabVec.add(new TitlesPage(getFunctionInfo()));
        tabVec.add(new AxesPage(getFunctionInfo()));
        tabVec.add(new MultipanelPage(getFunctionInfo()));
        tabVec.add(new FilePage(getFunctionInfo()));
        
        return tabVec;
    }

    /**
     * Only the value column is required; conditioning, binning and bar settings all have defaults.
     */
    public boolean isComplete() {
        return warnIfEmpty(xColumn);
    }

}
