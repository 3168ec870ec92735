/*
 * Defines the bar chart dialog as a lazily created singleton. Its createOtherTabs builds six pages
 * in order: a Data page, a Plot page, then the shared Titles, Axes, Multipanel and File pages. All
 * controls, including those on the shared pages, are handed to the dialog's single function info
 * object, which is first given the function name "menuBarchart". A listener ties the label column
 * to the tabulate checkbox. isComplete decides readiness from the value column alone.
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
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * A dialog for defining a bar chart.
 */
public class BarChartDialog extends SplusGraphNodeDialog {
	MinerDataColumnComboBox xColumn;
	MinerDataColumnComboBox labelColumn;
	MinerDataColumnListBox conditionColumnList;
	MinerColorControl plotColor;
	MinerCheckBox tabulate;
	MinerCheckBox includeBorder;

	/**
	 * Holds the one instance handed out by getInstance, and is null until the first call.
	 */
	private static BarChartDialog instance = null;

	protected BarChartDialog() {
		super();
	}

	/**
	 * Creates the dialog on the first call and returns that same object on every later call.
	 */
	public static BarChartDialog getInstance() {
		if (instance == null) {
			instance = new BarChartDialog();
		}
		return instance;
	}

	public Vector createOtherTabs() {
		Vector tabVec = new Vector();
		// Set before any control is added, so the name is in place while the tabs are built.
		getFunctionInfo().setFunctionName("menuBarchart");

		JPanel modelPage = new JPanel();
		modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
		tabVec.add(modelPage);
		Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
		modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS));
		modelPage.add(modelBottomPanel);

		MinerGroupPanel variablesGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_columns_text"));
		modelBottomPanel.add(variablesGroup);

		Box varTopPanel = new Box(BoxLayout.X_AXIS);
		Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
		variablesGroup.add(varTopPanel);
		varTopPanel.add(varTopLeftColumn);
		varTopPanel.add(varTopRightColumn);

		xColumn = new MinerDataColumnComboBox(
				ChartBuilder.getText("graph_dialog_value_text"), 'V',
				getColumnListProvider());
		xColumn.setValue("");
		varTopLeftColumn.add(xColumn);

		getFunctionInfo().add(xColumn, "xColumn", true);

		tabulate = new MinerCheckBox(
				ChartBuilder.getText("graph_dialog_tabulate_values"), 'T');
		tabulate.setValue("T");
		varTopLeftColumn.add(tabulate);

		getFunctionInfo().add(tabulate, "tabulate");
		varTopLeftColumn.add(new MinerBoxFiller(2));

		conditionColumnList = new MinerDataColumnListBox(
				ChartBuilder.getText("graph_dialog_conditioning"), 'C',
				getColumnListProvider());
		// "<NONE>" is prepended to the column choices and selected by default, so the list starts
		// with no conditioning column chosen.
		conditionColumnList.setPrepend(new String[] { "<NONE>" });
		conditionColumnList.setValue("<NONE>");
		varTopRightColumn.add(conditionColumnList);

		getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);

		// getSampleGroup comes from the parent dialog, and it is placed below the column group on
		// the Data page.
		modelPage.add(getSampleGroup());

		modelPage.add(new MinerWideBoxFiller());

		JPanel optionsPage = new JPanel();
		optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
		tabVec.add(optionsPage);
		Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		optionsPage.add(optionsLeftColumn);
		optionsPage.add(optionsRightColumn);

		MinerGroupPanel labelGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_labels_text"));
		optionsLeftColumn.add(labelGroup);

		labelColumn = new MinerDataColumnComboBox(
				ChartBuilder.getText("graph_dialog_labels_column"), 'C',
				getColumnListProvider());
		labelColumn.setValue("");
		// Starts disabled because tabulate starts at "T". The listener enables it only when
		// tabulate reads "F".
		labelColumn.setEnabled(false);
		labelGroup.add(labelColumn);

		getFunctionInfo().add(labelColumn, "labelColumn", true);

		ActionListener tabulateListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				labelColumn.setEnabled(tabulate.getValue().equals("F"));
			}
		};
		tabulate.addActionListener(tabulateListener);
		// Also given to funcInfo, so the enabled state can follow tabulate through funcInfo's
		// events, not only through checkbox clicks.
		getFunctionInfo().addActionListener(tabulateListener);

		optionsLeftColumn.add(new MinerBoxFiller());

		MinerGroupPanel barGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_bar_text"));
		optionsRightColumn.add(barGroup);

		plotColor = new MinerColorControl();
		plotColor.setText(ChartBuilder.getText("graph_dialog_bar_color"));
		// The bar color default is passed as the string "2", whereas BoxPlotDialog seeds its
		// symbol color with "1".
		plotColor.setValue("2");
		barGroup.add(plotColor);
		getFunctionInfo().add(plotColor, "barColor");

		includeBorder = new MinerCheckBox(
				ChartBuilder.getText("graph_dialog_inc_border"), 'I');
		includeBorder.setValue("T");
		barGroup.add(includeBorder);
		getFunctionInfo().add(includeBorder, "border");

		optionsRightColumn.add(new MinerBoxFiller());

		// Each shared page receives the same function info, so its controls join this dialog's
		// controls under their own keys.
		tabVec.add(new TitlesPage(getFunctionInfo()));
		tabVec.add(new AxesPage(getFunctionInfo()));
		tabVec.add(new MultipanelPage(getFunctionInfo()));
		tabVec.add(new FilePage(getFunctionInfo()));

		return tabVec;
	}

	public boolean isComplete() {
		// Readiness rests only on xColumn, and the label and conditioning columns play no part in
		// the result.
		return warnIfEmpty(xColumn);
	}
}
