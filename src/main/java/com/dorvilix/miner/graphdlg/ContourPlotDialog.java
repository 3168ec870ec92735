/*
 * Builds the option tabs of a contour graph dialog: X, Y and Z columns, optional conditioning
 * columns, interpolation grid, contour levels, fills and line labels, each registered with the
 * shared function info under a fixed key. getInstance hands out one lazily created dialog, and
 * createOtherTabs returns the Data, Options, Titles, Axes, Panels and Files tabs in that order.
 * Three action listeners keep dependent controls in step with the checkbox they hang on. Each
 * listener is attached both to its checkbox and to the function info, and each recomputes enabled
 * state from the current values. isComplete requires all three axis columns.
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
 * Dialog for the Contour Plot.
 * 
 */
public class ContourPlotDialog extends SplusGraphNodeDialog {

	// UI Components
	MinerDataColumnComboBox xColumn;

	MinerDataColumnComboBox yColumn;

	MinerDataColumnComboBox zColumn;

	MinerDataColumnListBox conditionColumnList;

	MinerTextField xGridSize;

	MinerTextField yGridSize;

	MinerTextField numCuts;

	MinerCheckBox useInterpolate;

	MinerCheckBox usePretty;

	MinerCheckBox includeContour;

	MinerCheckBox includeLabels;

	MinerCheckBox includeFill;

	MinerCheckBox includeColorkey;

	/**
	 * Holds the single dialog built by getInstance; it stays null until the first call.
	 */
	private static ContourPlotDialog instance = null;

	protected ContourPlotDialog() {
		super();
	}

	/**
	 * Get the Singleton instance of the ContourPlotDialog.
	 * 
	 * @return ContourPlotDialog
	 */
	public static ContourPlotDialog getInstance() {
		// Creates the dialog on the first call and returns that same object on every later call.
		if (instance == null) {
			instance = new ContourPlotDialog();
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

		getFunctionInfo().setFunctionName("menuContourplot");

		// Create the "Data" Tab
		// -----------------------------------------
		JPanel modelPage = new JPanel();
		modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
		tabVec.add(modelPage);
		// The Data page stacks the column group row, then the sampling group, then a wide filler
		// vertically.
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
		// The Options page puts two columns side by side: interpolation and contour levels on the
		// left, fills and contour lines on the right.
		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		optionsPage.add(optionsLeftColumn);
		optionsPage.add(optionsRightColumn);

		// Interpolation Group
		// --------------------------------
		MinerGroupPanel interpolateGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_interpolate_text"));
		optionsLeftColumn.add(interpolateGroup);

		// Interpolate Checkbox
		// --------------------------------
		useInterpolate = new MinerCheckBox(ChartBuilder
				.getText("graph_dialog_interpolate_to_grid"));
		// Interpolation starts checked, so the grid size fields below start enabled, which matches
		// what interpListener would compute for "T".
		useInterpolate.setValue("T");
		interpolateGroup.add(useInterpolate);
		getFunctionInfo().add(useInterpolate, "interpolate");

		// X Grid Size
		// --------------------------------
		xGridSize = new MinerTextField(ChartBuilder
				.getText("graph_dialog_xgrid_size"), 'X');
		// Both grid sizes default to the string 40 and are registered as xGridSize and yGridSize.
		xGridSize.setValue("40");
		interpolateGroup.add(xGridSize);
		getFunctionInfo().add(xGridSize, "xGridSize");

		// Y Grid Size
		// --------------------------------
		yGridSize = new MinerTextField(ChartBuilder
				.getText("graph_dialog_ygrid_size"), 'Y');
		yGridSize.setValue("40");
		interpolateGroup.add(yGridSize);
		getFunctionInfo().add(yGridSize, "yGridSize");

		// Create Action Listener that updates interpolation
		// options
		// based on whether the "Interpolate" checkbox is
		// checked
		ActionListener interpListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Checkbox values are compared as the strings "T" and "F"; the grid fields are
				// enabled only when the value is exactly "T".
				boolean status = useInterpolate.getValue().equals("T");
				xGridSize.setEnabled(status);
				yGridSize.setEnabled(status);
			}
		};
		// Attached to the checkbox so toggling it updates the grid fields at once, and also
		// registered with the function info.
		useInterpolate.addActionListener(interpListener);
		getFunctionInfo().addActionListener(interpListener);

		// Contour Levels Group
		// --------------------------------
		MinerGroupPanel levelGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_contour_levels"));
		optionsLeftColumn.add(levelGroup);

		// Cuts
		// -------------------------------
		numCuts = new MinerTextField(ChartBuilder
				.getText("graph_dialog_num_of_cuts"), 'N');
		// The contour level count defaults to 7 and is registered under the key cuts.
		numCuts.setValue("7");
		levelGroup.add(numCuts);
		getFunctionInfo().add(numCuts, "cuts");

		// Pretty
		// -----------------------------
		usePretty = new MinerCheckBox(ChartBuilder
				.getText("graph_dialog_use_pretty_contour_levels"), 'P');
		usePretty.setValue("T");
		levelGroup.add(usePretty);
		getFunctionInfo().add(usePretty, "pretty");

		// Spacing
		// -------------------------------
		optionsLeftColumn.add(new MinerBoxFiller());

		// Fills Group
		// --------------------------------
		MinerGroupPanel fillGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_fills_text"));
		optionsRightColumn.add(fillGroup);

		// Fill
		// --------------------------------
		includeFill = new MinerCheckBox(ChartBuilder
				.getText("graph_dialog_inc_fills"), 'F');
		// Fills start unchecked, so the color key below is set to "F" and disabled to match until
		// fillListener runs.
		includeFill.setValue("F");
		fillGroup.add(includeFill);
		getFunctionInfo().add(includeFill, "region");

		// Color Key
		// --------------------------------
		includeColorkey = new MinerCheckBox(ChartBuilder
				.getText("graph_dialog_inc_color_key"), 'K');
		includeColorkey.setValue("F");
		includeColorkey.setEnabled(false);
		fillGroup.add(includeColorkey);
		getFunctionInfo().add(includeColorkey, "colorkey");

		// Create Action Listener that updates Color Key
		// options based on whether the "Fill" checkbox is
		// checked
		ActionListener fillListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The color key is enabled only while fills are on. Its value is copied from the
				// fill box only when the event's action command equals the fill box's own. For
				// example, checking Fill enables the key and sets it to "T", and unchecking
				// disables it and sets it to "F". An event with any other command just refreshes
				// the enabled state and leaves the key's value alone.
				includeColorkey.setEnabled(includeFill.getValue().equals("T"));
				if (ae.getActionCommand().equals(includeFill.getActionCommand())) {
					includeColorkey.setValue(includeFill.getValue());
				}
			}
		};
		// Attached to the fill box and also registered with the function info, the same pattern
		// used for the other two listeners.
		includeFill.addActionListener(fillListener);
		getFunctionInfo().addActionListener(fillListener);

		// Contour Lines Group
		// --------------------------------
		MinerGroupPanel contourGroup = new MinerGroupPanel(ChartBuilder
				.getText("graph_dialog_lines_text"));
		optionsRightColumn.add(contourGroup);

		// Contour Lines
		// --------------------------------
		includeContour = new MinerCheckBox(ChartBuilder
				.getText("graph_dialog_inc_contour_lines"), 'C');
		// Contour lines and their labels both start checked, so labels start enabled, consistent
		// with contourListener.
		includeContour.setValue("T");
		contourGroup.add(includeContour);
		getFunctionInfo().add(includeContour, "contour");

		// Labels
		// --------------------------------
		includeLabels = new MinerCheckBox(ChartBuilder
				.getText("graph_dialog_inc_contour_labels"), 'L');
		includeLabels.setValue("T");
		contourGroup.add(includeLabels);
		getFunctionInfo().add(includeLabels, "labels");

		// Create Action Listener that updates Labels option
		// based on whether the "Contours" checkbox is
		// checked
		ActionListener contourListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Mirrors fillListener: labels are enabled only while contour lines are "T". When
				// the event carries the contour box's action command, labels also take its value,
				// so unchecking lines clears and disables labels together.
				includeLabels
						.setEnabled(includeContour.getValue().equals("T"));
				if (ae.getActionCommand().equals(
						includeContour.getActionCommand())) {
					includeLabels.setValue(includeContour.getValue());
				}
			}
		};
		includeContour.addActionListener(contourListener);
		getFunctionInfo().addActionListener(contourListener);

		// Spacing
		// -------------------------------
		optionsRightColumn.add(new MinerBoxFiller());

		// Titles Tab
		tabVec.add(new TitlesPage(getFunctionInfo()));

		// Axes Tab
		tabVec.add(new AxesPage(getFunctionInfo()));

		// Panels Tab
		tabVec.add(new MultipanelPage(getFunctionInfo()));

		// Files Tab
		tabVec.add(new FilePage(getFunctionInfo()));

		// Unlike the cloud dialog, this one uses the plain TitlesPage and AxesPage constructors.
		return tabVec;
	}

	/**
	 * Checks that the X, Y and Z columns are set, warning if one is empty.
	 */
	public boolean isComplete() {
		// The && chain stops at the first warnIfEmpty that returns false, so later columns are not
		// checked on that call.
		return (warnIfEmpty(xColumn) && warnIfEmpty(yColumn) && warnIfEmpty(zColumn));
	}

}
