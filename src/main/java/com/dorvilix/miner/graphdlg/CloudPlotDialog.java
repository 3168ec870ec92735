/*
 * Builds the option tabs of a graph dialog that collects X, Y and Z data columns, optional
 * conditioning columns and symbol settings, and registers each control with the shared function
 * info under a fixed key. getInstance hands out one lazily created dialog. createOtherTabs lays
 * out the Data and Options panels, then appends Titles, Axes, Panels and Files pages built on the
 * same function info, and returns the tabs in that order. isComplete accepts the dialog only when
 * all three axis columns are filled.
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
 * Dialog for the Cloud Plot.
 * 
 */
public class CloudPlotDialog extends SplusGraphNodeDialog {

	// UI Components
	MinerDataColumnComboBox xColumn;

	MinerDataColumnComboBox yColumn;

	MinerDataColumnComboBox zColumn;

	MinerDataColumnListBox conditionColumnList;

	MinerSymbolStyleControl symbolStyle;

	MinerColorControl plotColor;

	MinerTextField symbolSize;

	/**
	 * Holds the single dialog built by getInstance; it stays null until the first call.
	 */
	private static CloudPlotDialog instance = null;

	protected CloudPlotDialog() {
		super();
	}

	/**
	 * Get the Singleton instance of the CloudPlotDialog.
	 * 
	 * @return CloudPlotDialog
	 */
	public static CloudPlotDialog getInstance() {
		// Creates the dialog on the first call and returns that same object on every later call,
		// so the control fields filled in by createOtherTabs are shared by all callers.
		if (instance == null) {
			instance = new CloudPlotDialog();
		}
		return instance;
	}

	/**
	 * Derived classes should create all the other tabs in this method.
	 */
	public Vector createOtherTabs() {
		// Tabs are collected in the order they are added: Data, Options, Titles, Axes, Panels,
		// Files.
		Vector tabVec = new Vector();

		// Sets the function name on the function info that every control below is registered with.
		getFunctionInfo().setFunctionName("menuCloud");

		// Create the "Data" Tab
		// -----------------------------------------
		JPanel modelPage = new JPanel();
		modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
		tabVec.add(modelPage);
		// The Data page stacks its parts vertically: first the row holding the column group, then
		// the sampling group, then a wide filler.
		Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
		modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS));
		modelPage.add(modelBottomPanel);

		// Columns Group
		// --------------------------------
		MinerGroupPanel variablesGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_columns_text"));
		modelBottomPanel.add(variablesGroup);
		Box varTopPanel = new Box(BoxLayout.X_AXIS);
		Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);
		variablesGroup.add(varTopPanel);
		varTopPanel.add(varTopLeftColumn);
		varTopPanel.add(varTopRightColumn);

		// X-Axis column
		// ----------------------------------------------
		xColumn = new MinerDataColumnComboBox(ChartBuilder
				.getText("graph_dialog_xaxis_value"), 'x',
				getColumnListProvider());
		// Each axis combo starts empty, which is the state isComplete rejects until a column is
		// picked.
		xColumn.setValue("");
		varTopLeftColumn.add(xColumn);
		// Registered under the key xColumn; each control below gets its own key in the same way.
		getFunctionInfo().add(xColumn, "xColumn", true);

		// Y-Axis column
		// ----------------------------------------------
		yColumn = new MinerDataColumnComboBox(ChartBuilder
				.getText("graph_dialog_yaxis_value"), 'y',
				getColumnListProvider());
		yColumn.setValue("");
		varTopLeftColumn.add(yColumn);
		getFunctionInfo().add(yColumn, "yColumn", true);

		// Z-Axis column
		// ----------------------------------------------
		zColumn = new MinerDataColumnComboBox(ChartBuilder
				.getText("graph_dialog_zaxis_value"), 'z',
				getColumnListProvider());
		zColumn.setValue("");
		varTopLeftColumn.add(zColumn);
		getFunctionInfo().add(zColumn, "zColumn", true);

		// Conditions List
		// ----------------------------------------------
		conditionColumnList = new MinerDataColumnListBox(ChartBuilder
				.getText("graph_dialog_conditioning"), 'C',
				getColumnListProvider());
		// The <NONE> entry is added ahead of the column choices and then selected, so the
		// conditioning list starts with no real column chosen.
		conditionColumnList.setPrepend(new String[] { "<NONE>" }); // prepend
		// a
		// None
		// item
		conditionColumnList.setValue("<NONE>");
		varTopRightColumn.add(conditionColumnList);
		getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);

		// Sampling Group
		// --------------------------------
		modelPage.add(getSampleGroup());

		// Filler Space
		// -----------------
		modelPage.add(new MinerWideBoxFiller());

		// Create the "Options" Tab
		// -----------------------------------------
		JPanel optionsPage = new JPanel();
		optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
		tabVec.add(optionsPage);
		Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);
		// The Options page puts its two columns side by side; the left holds the symbol group and
		// a filler, and the right holds only a filler.
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		optionsPage.add(optionsLeftColumn);
		optionsPage.add(optionsRightColumn);

		// Symbol Group
		// --------------------------------
		MinerGroupPanel symbolGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_symbol_text"));
		optionsLeftColumn.add(symbolGroup);
		// Symbol Color
		// --------------------------------
		plotColor = new MinerColorControl();
		plotColor.setText(ChartBuilder.getText("graph_dialog_symbol_color"));
		// Symbol defaults are set as strings (color 2, style 3, size 1) and registered as
		// symbolColor, symbolStyle and symbolSize.
		plotColor.setValue("2");
		symbolGroup.add(plotColor);
		getFunctionInfo().add(plotColor, "symbolColor");
		// Symbol Style
		// --------------------------------
		symbolStyle = new MinerSymbolStyleControl();
		symbolStyle.setValue("3");
		symbolStyle.setText(ChartBuilder.getText("graph_dialog_symbol_style"));
		symbolGroup.add(symbolStyle);
		getFunctionInfo().add(symbolStyle, "symbolStyle");
		// Symbol Size
		// -------------------------------
		symbolSize = new MinerTextField(ChartBuilder
				.getText("graph_dialog_symbol_size"), 'Z');
		symbolSize.setValue("1");
		symbolGroup.add(symbolSize);
		getFunctionInfo().add(symbolSize, "symbolSize");

		// Spacing
		// -------------------------------
		optionsLeftColumn.add(new MinerBoxFiller());
		optionsRightColumn.add(new MinerBoxFiller());

		// Titles Tab
		tabVec.add(new TitlesPage(getFunctionInfo(), true));

		// Axes Tab
		tabVec.add(new Axes3dPage(getFunctionInfo()));

		// Panels Tab
		tabVec.add(new MultipanelPage(getFunctionInfo()));

		// Files Tab
		tabVec.add(new FilePage(getFunctionInfo()));

		// This dialog passes an extra true to TitlesPage and uses Axes3dPage, whereas the contour
		// and density dialogs pass only the function info to TitlesPage and use AxesPage.
		return tabVec;
	}

	/**
	 * Checks that the X, Y and Z columns are set, warning if one is empty.
	 */
	public boolean isComplete() {
		// The && chain stops at the first warnIfEmpty that returns false, so later columns are not
		// checked on that call; the result is true only when all three pass.
		return (warnIfEmpty(xColumn) && warnIfEmpty(yColumn) && warnIfEmpty(zColumn));
	}

}
