/*
 * Builds the option tabs of a density graph dialog: one value column, optional conditioning
 * columns, density estimation settings and line appearance, each control registered with the
 * shared function info under a fixed key. getInstance hands out one lazily created dialog, and
 * createOtherTabs returns the Data, Options, Titles, Axes, Panels and Files tabs in that order. A
 * listener on the width method combo enables the width value field only for the "Specified Value"
 * choice. isComplete requires only the value column.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.SplusGraphNodeDialog;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerColorControl;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListBox;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerLineStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Dialog for the Density Plot.
 * 
 */
public class DensityPlotDialog extends SplusGraphNodeDialog {

	// UI Components
	MinerDataColumnComboBox xColumn;

	MinerDataColumnListBox conditionColumnList;

	MinerComboBox windowType;

	MinerComboBox widthMethod;

	MinerTextField windowNum;

	MinerTextField widthValue;

	MinerTextField windowFrom;

	MinerTextField windowTo;

	MinerTextField windowCut;

	MinerLineStyleControl lineStyle;

	MinerColorControl plotColor;

	MinerTextField lineWidth;

	/**
	 * Holds the single dialog built by getInstance; it stays null until the first call.
	 */
	private static DensityPlotDialog instance = null;

	protected DensityPlotDialog() {
		super();
	}

	/**
	 * Get the Singleton instance of the DensityPlotDialog.
	 * 
	 * @return DensityPlotDialog
	 */
	public static DensityPlotDialog getInstance() {
		// Creates the dialog on the first call and returns that same object on every later call.
		if (instance == null) {
			instance = new DensityPlotDialog();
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

		getFunctionInfo().setFunctionName("menuDensityplot");

		// Create the "Data" Tab
		// -----------------------------------------
		JPanel modelPage = new JPanel();
		modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
		tabVec.add(modelPage);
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

		// Value column
		// ----------------------------------------------
		xColumn = new MinerDataColumnComboBox(ChartBuilder
				.getText("graph_dialog_value_text"), 'V',
				getColumnListProvider());
		// The value column is held in xColumn and registered under the key xColumn. It starts
		// empty, which isComplete rejects until a column is picked.
		xColumn.setValue("");
		varTopLeftColumn.add(xColumn);
		getFunctionInfo().add(xColumn, "xColumn", true);

		//	    Spacer
		// ------------------------------------------------
		varTopLeftColumn.add(new MinerBoxFiller(2));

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
		// The Options page puts the density estimation group in the left column and the line group
		// in the right column.
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		optionsPage.add(optionsLeftColumn);
		optionsPage.add(optionsRightColumn);

		// Density Estimation Group
		// --------------------------------
		MinerGroupPanel windowGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_density_est"));
		optionsLeftColumn.add(windowGroup);

		// Window Type ComboBox
		// --------------------------------
		windowType = new MinerComboBox(ChartBuilder
				.getText("graph_dialog_window_type"), 'W',
				new String[] { "Cosine", "Gaussian", "Rectangular",
						"Triangular" });
		// The default must be one of the four listed names; with editing turned off the user can
		// only pick from that list.
		windowType.setValue("Gaussian");
		windowType.setEditable(false);
		windowGroup.add(windowType);
		getFunctionInfo().add(windowType, "type", true);

		// N Value
		// --------------------------------
		windowNum = new MinerTextField(ChartBuilder
				.getText("graph_dialog_num_points"), 'N');
		// The number of points defaults to 50 and is registered under the key n.
		windowNum.setValue("50");
		windowGroup.add(windowNum);
		getFunctionInfo().add(windowNum, "n");

		// width
		// --------------------------------
		widthMethod = new MinerComboBox(ChartBuilder
				.getText("graph_dialog_width_method"), 'I', new String[] {
				"Hist Bin", "Normal Ref", "Biased CV", "Unbiased CV",
				"Est Deriv", "Specified Value" });
		// The combo is not editable, so its value is always one of the six listed labels. It
		// starts at "Hist Bin", which keeps the width value field below disabled.
		widthMethod.setValue("Hist Bin");
		widthMethod.setEditable(false);
		windowGroup.add(widthMethod);
		getFunctionInfo().add(widthMethod, "widthMethod", true);

		// Width Value
		// --------------------------------
		widthValue = new MinerTextField(ChartBuilder
				.getText("graph_dialog_width_value"), 'D');
		// The width value has no default and starts disabled to match the initial "Hist Bin"
		// method.
		widthValue.setEnabled(false);
		windowGroup.add(widthValue);
		getFunctionInfo().add(widthValue, "widthValue");

		// Create Action Listener that updates width
		// options
		// based on whether the "width" combobox is
		// "Specified Value"
		ActionListener widthListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The test is an exact string match against the last combo label, so renaming that
				// label in the array would leave the width field permanently disabled. For
				// example, choosing "Normal Ref" disables the field and choosing "Specified Value"
				// enables it.
				boolean status = widthMethod.getValue().equals(
						"Specified Value");
				widthValue.setEnabled(status);
			}
		};
		// Attached to the combo so a new choice updates the field at once, and also registered
		// with the function info.
		widthMethod.addActionListener(widthListener);
		getFunctionInfo().addActionListener(widthListener);

		// From
		// --------------------------------
		windowFrom = new MinerTextField(ChartBuilder
				.getText("graph_dialog_from_text"), 'F');
		// From, To and Cut get no default value; they are registered as from, to and cut.
		windowGroup.add(windowFrom);
		getFunctionInfo().add(windowFrom, "from");

		// To
		// --------------------------------
		windowTo = new MinerTextField(ChartBuilder
				.getText("graph_dialog_to_text"), 'T');
		windowGroup.add(windowTo);
		getFunctionInfo().add(windowTo, "to");

		// Cut
		// --------------------------------
		windowCut = new MinerTextField(ChartBuilder
				.getText("graph_dialog_cut_value"), 'C');
		windowGroup.add(windowCut);
		getFunctionInfo().add(windowCut, "cut");

		// Spacing
		// --------------------------------
		optionsLeftColumn.add(new MinerBoxFiller());

		// Line Group
		// -------------------------
		MinerGroupPanel lineGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_line_text"));
		optionsRightColumn.add(lineGroup);

		// Line Color
		// -------------------------
		plotColor = new MinerColorControl();
		plotColor.setText(ChartBuilder.getText("graph_dialog_line_color"));
		// Line defaults are set as strings (color 2, style 1, width 1) and registered as
		// lineColor, lineStyle and lineWidth.
		plotColor.setValue("2");
		lineGroup.add(plotColor);
		getFunctionInfo().add(plotColor, "lineColor");

		// Line Style
		// -----------------------------------------------
		lineStyle = new MinerLineStyleControl();
		lineStyle.setValue("1");
		lineStyle.setText(ChartBuilder.getText("graph_dialog_line_style"));
		lineGroup.add(lineStyle);
		getFunctionInfo().add(lineStyle, "lineStyle");

		// Line Width
		// ---------------------------
		lineWidth = new MinerTextField(ChartBuilder
				.getText("graph_dialog_line_width"), 'W');
		lineWidth.setValue("1");
		lineGroup.add(lineWidth);
		getFunctionInfo().add(lineWidth, "lineWidth");

		// Spacing
		optionsRightColumn.add(new MinerBoxFiller());

		// Titles Tab
		tabVec.add(new TitlesPage(getFunctionInfo()));

		// Axes Tab
		tabVec.add(new AxesPage(getFunctionInfo()));

		// Panels Tab
		tabVec.add(new MultipanelPage(getFunctionInfo()));

		// Files Tab
		tabVec.add(new FilePage(getFunctionInfo()));

		// This dialog uses the plain TitlesPage and AxesPage constructors, like the contour
		// dialog.
		return tabVec;
	}

	/**
	 * Checks that the value column is set, warning if it is empty.
	 */
	public boolean isComplete() {
		// Only the single value column is required here, unlike the three columns the cloud and
		// contour dialogs check.
		return warnIfEmpty(xColumn);
	}

}
