/*
 * Builds the settings dialog for an xy plot as a set of tab pages. createOtherTabs sets the
 * function name to "menuXyplot", lays out the Data, Plot and Fit pages, and appends the shared
 * Titles, Axes, Multipanel and File pages. Each input control is registered with getFunctionInfo()
 * under an argument name. Two listeners keep dependent controls in step: a non-blank group column
 * enables the vary-style checkboxes, and the chosen smooth type selects which smoothing parameter
 * fields are enabled through a static table. The dialog is used as a single lazily created
 * instance from getInstance.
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
import com.dorvilix.miner.graphdlg.controls.MinerLineStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerSymbolStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class ScatterPlotDialog extends SplusGraphNodeDialog {
	
	MinerDataColumnComboBox xColumn;
	MinerDataColumnComboBox yColumn;
	MinerDataColumnComboBox groupVar;
	MinerDataColumnListBox conditionColumnList;
	MinerComboBox plotType;
	MinerComboBox sortType;
	MinerComboBox regressionType;
	MinerComboBox smoothType;
	MinerComboBox smoothLoessDegree;
	MinerComboBox smoothLoessFamily;
	MinerComboBox smoothSplineDf;
	MinerComboBox smoothKernelType;
	MinerTextField smoothLoessSpan;
	MinerTextField smoothNumPts;
	MinerTextField smoothSuperSpan;
	MinerTextField smoothKernelBandwidth;
	MinerTextField smoothFunctionName;
	MinerTextField smoothOtherArguments;
	MinerCheckBox varySymbolStyle;
	MinerCheckBox varyLineStyle;
	MinerCheckBox varyColor;
	MinerCheckBox includeLegend;
	MinerLineStyleControl lineStyle;
	MinerSymbolStyleControl symbolStyle;
	MinerColorControl plotColor;
	MinerTextField symbolSize;
	MinerTextField lineWidth;
	
	/**
	 * Shared by every instance because it is static; it stays empty until the first
	 * createOtherTabs call fills it. It then maps each smooth type label to its row of enable
	 * flags, so later calls reuse the same entries.
	 */
	static HashMap smoothEnableMap = new HashMap();
	/**
	 * Position matters: label i is paired with row i of smoothEnableArray. The labels also serve
	 * as the combo box choices, so the value read back in refreshSmoothEnabledStatus matches a map
	 * key exactly.
	 */
	static final String[] smoothTypeList = 
		{"None", "Kernel", "Loess", "Smoothing Spline", "Supersmoother", "User"};
	
	/**
	 * One row per smooth type, in smoothTypeList order, with ten flags in the order
	 * refreshSmoothEnabledStatus applies them: output points, loess span, loess degree, loess
	 * family, supersmoother span, spline df, kernel bandwidth, kernel type, function name, other
	 * arguments. For example, row 2 ("Loess") enables output points, span, degree, family and
	 * other arguments. Row 0 ("None") disables all ten fields.
	 */
	static final boolean[][] smoothEnableArray = {
		{ false, false, false, false, false, false, false, false, false, false},
		{ true, false, false, false, false, false, true, true, false, true},
		{ true, true, true, true, false, false, false, false, false, true},
		{ true, false, false, false, false, true, false, false, false, true},
		{ true, false, false, false, true, false, false, false, false, true},
		{ false, false, false, false, false, false, false, false, true, true},
	};
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static ScatterPlotDialog instance = null;
	
	/**
	 * Protected so that code outside the package and its subclasses obtains the dialog through
	 * getInstance rather than building new copies.
	 */
	protected ScatterPlotDialog() {
		super();
	}
	
	public static ScatterPlotDialog getInstance() {
		if (instance == null) {
			instance = new ScatterPlotDialog();
		}

		return instance;
	}

	/**
	 * Returns the pages in tab order: Data, Plot, Fit, Titles, Axes and Multipanel, then File.
	 * Each call builds new controls and reassigns all the component fields, so the listeners and
	 * refreshSmoothEnabledStatus act on the controls from the most recent call.
	 */
	public Vector createOtherTabs() {
		
		Vector tabVec = new Vector();
		
		// The function name is set before any control is registered, so every registration below
		// belongs to this function.
		getFunctionInfo().setFunctionName("menuXyplot");
		
		JPanel modelPage = new JPanel();
		modelPage.setName(ChartBuilder.getText("graph_dialog_data_text"));
		tabVec.add(modelPage);

		Box modelBottomPanel = new Box(BoxLayout.X_AXIS);
		modelPage.setLayout(new BoxLayout(modelPage, BoxLayout.Y_AXIS));
		modelPage.add(modelBottomPanel);

		MinerGroupPanel variablesGroup =
			new MinerGroupPanel(ChartBuilder.getText("graph_dialog_columns_text"));
		modelBottomPanel.add(variablesGroup);
		Box varTopPanel = new Box(BoxLayout.X_AXIS);
		Box varTopLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box varTopRightColumn = new Box(BoxLayout.Y_AXIS);

		variablesGroup.add(varTopPanel);
		varTopPanel.add(varTopLeftColumn);
		varTopPanel.add(varTopRightColumn);
		
		xColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_xaxis_value"), 'x', getColumnListProvider());
		// The empty string is the starting value, so no x column is selected until the user picks
		// one.
		xColumn.setValue("");
		varTopLeftColumn.add(xColumn);
		getFunctionInfo().add(xColumn, "xColumn", true);
		
		yColumn = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_yaxis_value"), 'y', getColumnListProvider());
		yColumn.setValue("");
		varTopLeftColumn.add(yColumn);
		getFunctionInfo().add(yColumn, "yColumn", true);
		
		varTopLeftColumn.add(new MinerBoxFiller(2));
		
		conditionColumnList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_conditioning"), 'C', getColumnListProvider());
		// "<NONE>" is placed ahead of the real column names so the list can show that no
		// conditioning is chosen. The next line then selects it as the initial value.
		conditionColumnList.setPrepend(new String[] {"<NONE>"});
		conditionColumnList.setValue("<NONE>");
		varTopRightColumn.add(conditionColumnList);
		getFunctionInfo().add(conditionColumnList, "condColumnList", true, true);
		
		/**
		 * Sample Group
		 */
		modelPage.add(getSampleGroup());
		modelPage.add(new MinerWideBoxFiller());
		
		/**
		 * Plot Page
		 */
		JPanel optionsPage = new JPanel();
		optionsPage.setName(ChartBuilder.getText("graph_dialog_plot_text"));
		tabVec.add(optionsPage);
		
		Box optionsLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box optionsRightColumn = new Box(BoxLayout.Y_AXIS);

		optionsPage.setLayout(new BoxLayout(optionsPage, BoxLayout.X_AXIS));
		
		optionsPage.add(optionsLeftColumn);
		optionsPage.add(optionsRightColumn);
		
		/**
		 * Plot Type Group
		 */
		MinerGroupPanel plotTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_plot_type"));
		optionsLeftColumn.add(plotTypeGroup);
		
		plotType = new MinerComboBox(ChartBuilder.getText("graph_dialog_type_text"), 'T',
				new String[] {
				"Points", "Lines", "Both Points & Lines", "Overlaid Points & Lines", "Stairstep Lines", "Vertical Lines",
		});

		plotType.setValue("Points");
		plotType.setEditable(false);
		plotTypeGroup.add(plotType);
		getFunctionInfo().add(plotType, "type", true);
		
		sortType = new MinerComboBox(ChartBuilder.getText("graph_dialog_presort_data"), 'P',
				new String[] {"None", "Sort on X", "Sort on Y"});
		
		sortType.setValue("None");
		sortType.setEditable(false);
		plotTypeGroup.add(sortType);
		getFunctionInfo().add(sortType, "sortType", true);
		
		/**
		 * Vary style by group Group
		 */
		MinerGroupPanel varyStyleGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_vary_style_by_group"));

		optionsLeftColumn.add(varyStyleGroup);
		
		groupVar = new MinerDataColumnComboBox(ChartBuilder.getText("graph_dialog_group_column"), 
				'G', getColumnListProvider());
		// A blank entry is prepended so the grouping column can stay unset. groupListener reads a
		// blank value as "no grouping".
		groupVar.setPrepend(new String[] {""});
		groupVar.setValue("");
		varyStyleGroup.add(groupVar);
		getFunctionInfo().add(groupVar, "groups", true);
		
		varyColor = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_color"), 'V');
		// Starts checked but disabled; it takes effect only once a group column is chosen.
		varyColor.setValue("T");
		varyColor.setEnabled(false);
		varyStyleGroup.add(varyColor);
		getFunctionInfo().add(varyColor, "varyColor");
		
		varySymbolStyle = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_symbol_style"), 'A');
		varySymbolStyle.setEnabled(false);
		varyStyleGroup.add(varySymbolStyle);
		getFunctionInfo().add(varySymbolStyle, "varySymbolStyle");
		
		varyLineStyle = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_line_style"), 'R');
		varyLineStyle.setEnabled(false);
		varyStyleGroup.add(varyLineStyle);
		getFunctionInfo().add(varyLineStyle, "varyLineStyle");
		
		includeLegend = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_legend"), 'I');
		includeLegend.setEnabled(false);
		varyStyleGroup.add(includeLegend);
		getFunctionInfo().add(includeLegend, "legend");
		
		// The enabled state is derived from whether the group value is blank after trimming. For
		// example, "" or "  " gives status false and disables all four checkboxes, while any
		// column name enables them.
		ActionListener groupListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				boolean status = !groupVar.getValue().trim().equals("");
				varySymbolStyle.setEnabled(status);
				varyLineStyle.setEnabled(status);
				varyColor.setEnabled(status);
				includeLegend.setEnabled(status);
			}
		};

		groupVar.addActionListener(groupListener);
		// The listener is also registered on getFunctionInfo(), so events dispatched there rerun
		// the same check. Without this, the checkboxes would be enabled only when the combo box
		// itself fires.
		getFunctionInfo().addActionListener(groupListener);
		optionsLeftColumn.add(new MinerBoxFiller());
		
		/*
		 * Right Column Components
		 */
		MinerGroupPanel colorGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_line_color"));
		optionsRightColumn.add(colorGroup);
		
		plotColor = new MinerColorControl();
		plotColor.setValue("2");
		plotColor.setText(ChartBuilder.getText("graph_dialog_color_text"));
		colorGroup.add(plotColor);
		getFunctionInfo().add(plotColor, "plotColor");
		
		MinerGroupPanel symbolGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_text"));
		optionsRightColumn.add(symbolGroup);
		
		symbolStyle = new MinerSymbolStyleControl();
		symbolStyle.setValue("1");
		symbolStyle.setText(ChartBuilder.getText("graph_dialog_symbol_style"));
		symbolGroup.add(symbolStyle);
		getFunctionInfo().add(symbolStyle, "symbolStyle");
		
		symbolSize = new MinerTextField(ChartBuilder.getText("graph_dialog_symbol_size"), 'Z');
		symbolSize.setValue("0.8");
		symbolGroup.add(symbolSize);
		getFunctionInfo().add(symbolSize, "symbolSize");
		
		MinerGroupPanel lineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_line_text"));
		optionsRightColumn.add(lineGroup);
		
		lineStyle = new MinerLineStyleControl();
		lineStyle.setValue("1");
		lineStyle.setText(ChartBuilder.getText("graph_dialog_line_style"));
		lineGroup.add(lineStyle);
		getFunctionInfo().add(lineStyle, "lineStyle");
		
		lineWidth = new MinerTextField(ChartBuilder.getText("graph_dialog_line_width"), 'W');
		lineWidth.setValue("1");
		lineGroup.add(lineWidth);
		getFunctionInfo().add(lineWidth, "lineWidth");
		
		optionsRightColumn.add(new MinerBoxFiller());
		
		/**
		 * Smooth Page
		 */
		JPanel smoothPage = new JPanel();
		smoothPage.setName(ChartBuilder.getText("graph_dialog_fit_text"));
		tabVec.add(smoothPage);
		
		Box smoothLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box smoothRightColumn = new Box(BoxLayout.Y_AXIS);

		smoothPage.setLayout(new BoxLayout(smoothPage, BoxLayout.X_AXIS));
		smoothPage.add(smoothLeftColumn);
		smoothPage.add(smoothRightColumn);
		
		MinerGroupPanel regressionTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_regression_text"));
		smoothLeftColumn.add(regressionTypeGroup);
		
		regressionType = new MinerComboBox(ChartBuilder.getText("graph_dialog_regression_type"), 'R',
				new String[] {"None", "Least Squares", "Robust"});
		regressionType.setValue("None");
		regressionType.setEditable(false);
		regressionTypeGroup.add(regressionType);
		// The regression choice is a fixed list set to non-editable, so only one of the three
		// labels can be sent.
		getFunctionInfo().add(regressionType, "regressionType", true);
		
		MinerGroupPanel smoothTypeGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_smooth_text"));
		smoothLeftColumn.add(smoothTypeGroup);
		
		smoothType = new MinerComboBox(ChartBuilder.getText("graph_dialog_smooth_type"), 'S',
				smoothTypeList);
		smoothType.setValue("None");
		smoothType.setEditable(false);
		smoothTypeGroup.add(smoothType);
		getFunctionInfo().add(smoothType, "smoothType", true);
		
		// Disabled at first to match the "None" row of smoothEnableArray, which the smooth type
		// starts on. The other smoothing fields below start disabled for the same reason.
		smoothNumPts = new MinerTextField(ChartBuilder.getText("graph_dialog_num_output_points"), 'P');
		smoothNumPts.setEnabled(false);
		smoothTypeGroup.add(smoothNumPts);
		getFunctionInfo().add(smoothNumPts, "smoothNumPts", true);
		
		MinerGroupPanel kernelGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_kernel_specs"));
		smoothLeftColumn.add(kernelGroup);

		smoothKernelBandwidth = new MinerTextField(ChartBuilder.getText("graph_dialog_kernel_bandwidth"), 'B');
		smoothKernelBandwidth.setEnabled(false);
		kernelGroup.add(smoothKernelBandwidth);
		getFunctionInfo().add(smoothKernelBandwidth, "smoothKernelBandwidth");
		
		smoothKernelType = new MinerComboBox(ChartBuilder.getText("graph_dialog_kernel_type"), 'K',
				new String[] {"Box", "Triangle", "Parzen", "Normal"
				});

		// "Normal" is preselected while the control is still disabled, so the kernel type already
		// has a value when the "Kernel" smooth type enables it.
		smoothKernelType.setValue("Normal");
		smoothKernelType.setEditable(false);
		smoothKernelType.setEnabled(false);
		kernelGroup.add(smoothKernelType);
		getFunctionInfo().add(smoothKernelType, "smoothKernelType", true);
		
		MinerGroupPanel loessGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_loess_specs"));
		smoothLeftColumn.add(loessGroup);
		
		smoothLoessSpan = new MinerTextField(ChartBuilder.getText("graph_dialog_span_text"), 'S');
		// The loess span starts at 0.75, while the supersmoother span and kernel bandwidth start
		// with no value.
		smoothLoessSpan.setValue("0.75");
		smoothLoessSpan.setEnabled(false);
		loessGroup.add(smoothLoessSpan);
		getFunctionInfo().add(smoothLoessSpan, "smoothLoessSpan");
		
		smoothLoessDegree = new MinerComboBox(ChartBuilder.getText("graph_dialog_degree_text"), 'D',
				new String[] {"One", "Two"});
		
		smoothLoessDegree.setValue("One");
		smoothLoessDegree.setEditable(false);
		smoothLoessDegree.setEnabled(false);
		loessGroup.add(smoothLoessDegree);
		getFunctionInfo().add(smoothLoessDegree, "smoothLoessDegree", true);
		
		smoothLoessFamily = new MinerComboBox(ChartBuilder.getText("graph_dialog_family_text"), 'F',
				new String[] {"Gaussian", "Symmetric"});
		
		smoothLoessFamily.setValue("Symmetric");
		smoothLoessFamily.setEditable(false);
		smoothLoessFamily.setEnabled(false);
		loessGroup.add(smoothLoessFamily);
		getFunctionInfo().add(smoothLoessFamily, "smoothLoessFamily", true);
		
		smoothLeftColumn.add(new MinerBoxFiller());

		/*
		 * Right Column Components
		 */
		MinerGroupPanel splineGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_smooth_spline_specs"));
		smoothRightColumn.add(splineGroup);
		
		smoothSplineDf = new MinerComboBox(
				ChartBuilder.getText("graph_dialog_degree_freedom"), 'D',
				new String[] {"Crossvalidate", "2", "3", "4", "6", "10"});
		
		// "3" is one of the listed choices, so it can be preselected even though the field stays
		// disabled until "Smoothing Spline" is chosen.
		smoothSplineDf.setValue("3");
		smoothSplineDf.setEnabled(false);
		splineGroup.add(smoothSplineDf);
		getFunctionInfo().add(smoothSplineDf, "smoothSplineDf", true);

		MinerGroupPanel superGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_supersmoother_specs"));
		smoothRightColumn.add(superGroup);
		
		smoothSuperSpan = new MinerTextField(ChartBuilder.getText("graph_dialog_span_text"), 'S');
		smoothSuperSpan.setEnabled(false);
		superGroup.add(smoothSuperSpan);
		getFunctionInfo().add(smoothSuperSpan, "smoothSuperSpan");
		
		MinerGroupPanel userSmoothGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_userdefined_smooth"));
		smoothRightColumn.add(userSmoothGroup);
		
		smoothFunctionName = new MinerTextField(ChartBuilder.getText("graph_dialog_function_name"), 'F');
		smoothFunctionName.setEnabled(false);
		userSmoothGroup.add(smoothFunctionName);
		getFunctionInfo().add(smoothFunctionName, "smoothFunctionName", true);
		
		MinerGroupPanel smoothOtherGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_other_text"));
		smoothRightColumn.add(smoothOtherGroup);
		
		smoothOtherArguments = new MinerTextField(ChartBuilder.getText("graph_dialog_other_args"), 'O');
		smoothOtherArguments.setEnabled(false);
		smoothOtherGroup.add(smoothOtherArguments);
		getFunctionInfo().add(smoothOtherArguments, "smoothOtherArguments", false,
				true);
		
		/*
		 * Smooth Type enable control
		 */
		if (smoothEnableMap.isEmpty()) {
			for (int i =0; i< smoothTypeList.length; i++) {
				smoothEnableMap.put(smoothTypeList[i], smoothEnableArray[i]);
			}
		}
		
		// Every change of smooth type reapplies the enable table. The fields are therefore always
		// enabled from the current selection rather than switched one by one.
		ActionListener smoothListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				refreshSmoothEnabledStatus();
			}
		};
		
		smoothType.addActionListener(smoothListener);
		// As with groupListener, this is also attached to getFunctionInfo(), so its events refresh
		// the smoothing fields as well.
		getFunctionInfo().addActionListener(smoothListener);

		smoothRightColumn.add(new MinerBoxFiller());
		
		/**
		 * Titles Page
		 */
		tabVec.add(new TitlesPage(getFunctionInfo()));

		/**
		 * Axes Page
		 */
		tabVec.add(new AxesPage(getFunctionInfo()));
		
		/**
		 * Multipanel Page
		 */
		tabVec.add(new MultipanelPage(getFunctionInfo()));
		
		/**
		 * File Page
		 */
		tabVec.add(new FilePage(getFunctionInfo()));

		// The Vector order is the order of the tabs.
		return tabVec;
	}
	
	/**
	 * The refresh is called directly after setValue, so the enabled fields match the new type
	 * without relying on setValue firing an action event. createOtherTabs must have run first;
	 * before that smoothType is null and this throws a NullPointerException.
	 */
	public void setSmoothType(String typeValue) {
		smoothType.setValue(typeValue);
		refreshSmoothEnabledStatus();
	}
	
	/**
	 * Looks up the current smooth type in smoothEnableMap and applies the ten flags of its row. A
	 * value with no entry, including any lookup before the map is filled, leaves every field as it
	 * was. For example, "Kernel" (row 1) enables output points, kernel bandwidth, kernel type and
	 * other arguments, and disables the other six fields.
	 */
	private void refreshSmoothEnabledStatus() {
		String typeValue = smoothType.getValue();
		if (smoothEnableMap.containsKey(typeValue)) {
			boolean[] status = (boolean[]) smoothEnableMap.get(typeValue);
			
			// The index-to-field order here defines the column meaning of every row in
			// smoothEnableArray. Changing one without the other would enable the wrong fields.
			smoothNumPts.setEnabled(status[0]);
			smoothLoessSpan.setEnabled(status[1]);
			smoothLoessDegree.setEnabled(status[2]);
			smoothLoessFamily.setEnabled(status[3]);
			smoothSuperSpan.setEnabled(status[4]);
			smoothSplineDf.setEnabled(status[5]);
			smoothKernelBandwidth.setEnabled(status[6]);
			smoothKernelType.setEnabled(status[7]);
			smoothFunctionName.setEnabled(status[8]);
			smoothOtherArguments.setEnabled(status[9]);
		}
	}

}
