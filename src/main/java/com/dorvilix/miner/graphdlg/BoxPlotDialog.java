/*
 * Defines the box plot dialog as a lazily created singleton that builds six tabs under the
 * function name "menuBwplot". The Data page takes a value column, a category column and
 * conditioning columns. The Plot page sets the box width ratio and a symbol's color, style and
 * size. The last four tabs reuse the shared Titles, Axes, Multipanel and File pages, all writing
 * into the same function info object. isComplete checks only the value column.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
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
 * A dialog for defining a box plot.
 */
public class BoxPlotDialog extends SplusGraphNodeDialog {
	MinerDataColumnComboBox xColumn;
	MinerDataColumnComboBox yColumn;
	MinerDataColumnListBox conditionColumnList;
	MinerTextField ratioField;
	MinerSymbolStyleControl symbolStyle;
	MinerColorControl plotColor;
	MinerTextField symbolSize;

	/**
	 * The single shared instance, created on the first getInstance call and reused after that.
	 */
	private static BoxPlotDialog instance = null;

	protected BoxPlotDialog() {
		super();
	}

	public static BoxPlotDialog getInstance() {
		// The first call builds the dialog, and every later call returns that same object.
		if (instance == null) {
			instance = new BoxPlotDialog();
		}
		return instance;
	}

	/**
	 * The order of the tabVec.add calls fixes the tab order: Data, Plot, Titles, Axes, Multipanel,
	 * File.
	 */
	public Vector createOtherTabs() {
		Vector tabVec = new Vector();
		// Named first, so funcInfo carries the function name before any control is handed to it.
		getFunctionInfo().setFunctionName("menuBwplot");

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

		xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_value_text"),
				'V', getColumnListProvider());
		xColumn.setValue("");
		varTopLeftColumn.add(xColumn);

		getFunctionInfo().add(xColumn, "xColumn", true);

		// Labelled as the category column but stored under the key "yColumn". It starts empty and
		// isComplete does not check it.
		yColumn = new MinerDataColumnComboBox(
				ChartBuilder.getText("graph_dialog_category_text"), 'Y',
				getColumnListProvider());
		yColumn.setValue("");
		varTopLeftColumn.add(yColumn);

		getFunctionInfo().add(yColumn, "yColumn", true);

		varTopLeftColumn.add(new MinerBoxFiller(2));

		conditionColumnList = new MinerDataColumnListBox(
				ChartBuilder.getText("graph_dialog_conditioning"), 'C',
				getColumnListProvider());
		// "<NONE>" heads the column choices and is the starting selection, so no conditioning
		// column is chosen until the user picks one.
		conditionColumnList.setPrepend(new String[] { "<NONE>" });
		conditionColumnList.setValue("<NONE>");
		varTopRightColumn.add(conditionColumnList);

		getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);

		// The sample group comes from the parent dialog and sits below the column group on the
		// Data page.
		modelPage.add(getSampleGroup());

		modelPage.add(new MinerWideBoxFiller());

		// page 2 ---------------------------------------------------------------------
		JPanel optionsPage = new JPanel();
		optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
		tabVec.add(optionsPage);
		Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		optionsPage.add(optionsLeftColumn);
		optionsPage.add(optionsRightColumn);

		MinerGroupPanel boxRatioGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_box_width"));
		optionsLeftColumn.add(boxRatioGroup);
		ratioField = new MinerTextField(
				ChartBuilder.getText("graph_dialog_box_ratio"), 'R');
		ratioField.setValue("1");
		boxRatioGroup.add(ratioField);
		// The key "box.ratio" contains a dot, unlike the other keys here, and it is passed to
		// funcInfo exactly as written.
		getFunctionInfo().add(ratioField, "box.ratio");

		optionsLeftColumn.add(new MinerBoxFiller());

		MinerGroupPanel symbolGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_symbol_text"));
		optionsRightColumn.add(symbolGroup);

		plotColor = new MinerColorControl();
		plotColor.setText(ChartBuilder.getText("graph_dialog_symbol_color"));
		// Color and symbol style defaults are given as numeric strings, "1" and "16", rather than
		// as typed values.
		plotColor.setValue("1");
		symbolGroup.add(plotColor);
		getFunctionInfo().add(plotColor, "symbolColor");

		symbolStyle = new MinerSymbolStyleControl();
		symbolStyle.setValue("16");
		symbolStyle.setText(ChartBuilder.getText("graph_dialog_symbol_style"));
		symbolGroup.add(symbolStyle);
		getFunctionInfo().add(symbolStyle, "symbolStyle");

		symbolSize = new MinerTextField(
				ChartBuilder.getText("graph_dialog_symbol_size"), 'Z');
		symbolSize.setValue("1");
		symbolGroup.add(symbolSize);
		getFunctionInfo().add(symbolSize, "symbolSize");

		// Added after the symbol group, so it sits at the bottom of the right column.
		optionsRightColumn.add(new MinerBoxFiller());

		// page 3 ---------------------------------------------------------------------
		tabVec.add(new TitlesPage(getFunctionInfo()));

		// page 4 ---------------------------------------------------------------------
		tabVec.add(new AxesPage(getFunctionInfo()));

		// page 5 ---------------------------------------------------------------------
		tabVec.add(new MultipanelPage(getFunctionInfo()));

		// page 6 ---------------------------------------------------------------------
		tabVec.add(new FilePage(getFunctionInfo()));

		return tabVec;
	}

	public boolean isComplete() {
		// Only xColumn is passed to warnIfEmpty, so an empty category column does not by itself
		// change the result.
		return warnIfEmpty(xColumn);
	}

}
