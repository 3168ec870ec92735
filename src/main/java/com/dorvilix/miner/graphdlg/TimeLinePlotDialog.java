/*
 * Builds the tab pages of a singleton time-line plot dialog and binds each control to a named
 * argument of the dialog's function info, so the chosen settings can be read back under those
 * names. createOtherTabs creates every control, presets its default and returns the pages in
 * display order: data, plot, titles, axes, then a file page built on the same function info. The
 * date-column choices start empty and are filled only in restoreProperties, so that method relies
 * on createOtherTabs having run first. isComplete requires both a date column and series columns
 * to be chosen.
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
import com.dorvilix.miner.graphdlg.controls.MinerLineStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerSymbolStyleControl;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;
import com.dorvilix.miner.graphdlg.controls.MinerWideBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerWideTextField;

import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class TimeLinePlotDialog extends SplusGraphNodeDialog
{
	/**
	 * These control fields are assigned only in createOtherTabs and stay null until it runs.
	 */
	MinerDataColumnListBox varList;
	MinerComboBox          plotType;
	MinerComboBox          dateColumn;
	
	MinerCheckBox          varySymbolStyle;
	MinerCheckBox          varyLineStyle;
	MinerCheckBox          varyColor;
	MinerCheckBox          includeLegend;
	
	MinerLineStyleControl		lineStyle;
	MinerSymbolStyleControl		symbolStyle;
	MinerColorControl			plotColor;
	MinerTextField              symbolSize;
	MinerTextField              lineWidth;
	
	MinerWideTextField			mainTitle;
	MinerWideTextField			yLabel;	
	
	MinerComboBox           yScale;
	
	MinerCheckBox			includeGrid;
	MinerCheckBox			topTicks;
	MinerCheckBox			rightTicks;
	
	/**
	 * Shared dialog created on the first getInstance call and returned by every later call.
	 */
	private static TimeLinePlotDialog instance         = null;
	protected TimeLinePlotDialog()
	{

	}	
	public static TimeLinePlotDialog getInstance()
	{
		// The dialog is created only on the first call, so every caller works with the same
		// object.
		if (instance == null)
			instance = new TimeLinePlotDialog();

		return instance;
	}
	/**
	 * Returns the tabs in display order and reassigns every control field as it goes, registering
	 * each control with the function info; the function name is set before any control is added.
	 */
	public Vector createOtherTabs()
	{
		Vector tabVec = new Vector();
		
		getFunctionInfo().setFunctionName("menuTimeLinePlot");
		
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
		
		// Starts with no choices and is not editable, so nothing can be picked until
		// restoreProperties fills it with the date-time columns.
		dateColumn = new MinerComboBox(ChartBuilder.getText("graph_dialog_date_column"), 'D', new String[]{});
		dateColumn.setEditable(false);
		varGroup.add(dateColumn);
		getFunctionInfo().add(dateColumn, "dateColumn", true, false);
		
		varList = new MinerDataColumnListBox(ChartBuilder.getText("graph_dialog_series_columns"), 'S', getColumnListProvider());
		// The <ALL> entry is listed ahead of the columns from the column-list provider, and the
		// empty starting value leaves no series selected.
		varList.setPrepend(new String[]{"<ALL>"});
		varList.setValue("");
		varGroup.add(varList);
		getFunctionInfo().add(varList, "variables", true, true);

		// The sample group is supplied by the inherited getSampleGroup and sits under the column
		// choices in the left column.
		modelLeftColumn.add(getSampleGroup());
		modelLeftColumn.add(new MinerBoxFiller());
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
		
		// The combo is made non-editable below, so the user picks one of these six labels; Lines
		// is preset.
		plotType = new MinerComboBox(ChartBuilder.getText("graph_dialog_type_text"),
				'T', new String[] {"Points", "Lines", "Both Points & Lines", "Overlaid Points & Lines", "Stairstep Lines", "Vertical Lines"});
		plotType.setValue("Lines");
		plotType.setEditable(false);
		plotTypeGroup.add(plotType);
		getFunctionInfo().add(plotType, "type", true);
		
		MinerGroupPanel varyStyleGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_vary_style_by_series"));
		optionsLeftColumn.add(varyStyleGroup);
		// Only color varies by series by default: varyColor is preset to T, while the
		// symbol-style, line-style and legend boxes keep their unset state.
		varyColor = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_color"), 'V');
		varyColor.setValue("T");
		varyStyleGroup.add(varyColor);
		getFunctionInfo().add(varyColor, "varyColor");

		varySymbolStyle = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_symbol_style"), 'A');
		varyStyleGroup.add(varySymbolStyle);
		getFunctionInfo().add(varySymbolStyle, "varySymbolStyle");
		
		varyLineStyle = new MinerCheckBox(ChartBuilder.getText("graph_dialog_vary_line_style"), 'R');
		varyStyleGroup.add(varyLineStyle);
		getFunctionInfo().add(varyLineStyle, "varyLineStyle");

		includeLegend = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_legend"), 'I');
		varyStyleGroup.add(includeLegend);
		getFunctionInfo().add(includeLegend, "legend");

		optionsLeftColumn.add(new MinerBoxFiller());

		MinerGroupPanel colorGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_symbol_line_color"));
		optionsRightColumn.add(colorGroup);

		// Color and symbol style are preset with code strings, while symbol size and line width
		// take numeric text such as 0.8 and 1.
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
		lineGroup.add(lineStyle);
		getFunctionInfo().add(lineStyle, "lineStyle");
		
		lineWidth = new MinerTextField(ChartBuilder.getText("graph_dialog_line_width"), 'W');
		lineWidth.setValue("1");
		// This label belongs to lineStyle, not lineWidth, even though it is set among the width
		// steps.
		lineStyle.setText(ChartBuilder.getText("graph_dialog_line_style"));
		lineGroup.add(lineWidth);
		getFunctionInfo().add(lineWidth, "lineWidth");
		
		optionsRightColumn.add(new MinerBoxFiller());

		JPanel titlesPage = new JPanel();
		titlesPage.setName(ChartBuilder.getText("graph_dialog_titles_text"));
		tabVec.add(titlesPage);
		titlesPage.setLayout(new BoxLayout(titlesPage, BoxLayout.Y_AXIS));

		MinerGroupPanel titleGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_titles_text"));
		titlesPage.add(titleGroup);
		
		// This page has only a main title and a y label, unlike TitlesPage, which also offers a
		// subtitle and an x label; the argument names main and ylab match the ones TitlesPage
		// uses.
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

		// Y is also the mnemonic of the y-label field, which sits on the titles tab rather than
		// this one.
		yScale = new MinerComboBox(ChartBuilder.getText("graph_dialog_y_scale"),
				'Y', new String[]{"Linear", "Log 10"});
		yScale.setEditable(false);
		yScale.setValue("Linear");
		logGroup.add(yScale);
		getFunctionInfo().add(yScale, "yScale", true);

		MinerGroupPanel gridGroup = new MinerGroupPanel(ChartBuilder.getText("graph_dialog_grid_text"));
		axesLeftColumn.add(gridGroup);
				
		// The reference grid is on by default, while both tick-mark boxes below start unset.
		includeGrid = new MinerCheckBox(ChartBuilder.getText("graph_dialog_inc_ref_grid"), 'G');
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

		// The file page is built around the same function info object as the other tabs.
		tabVec.add(new FilePage(getFunctionInfo()));

		return tabVec;
	}	

	public boolean isComplete()
	{
		// Because && short-circuits, the series list is not checked when the date-column check
		// fails.
		return warnIfEmpty(dateColumn) && warnIfEmpty(varList);
	}
	public void restoreProperties()
	{
		// Base properties are restored first. The date combo then gets the columns tagged with the
		// date-time attribute, which needs dateColumn to have been built by createOtherTabs, or
		// this line throws NullPointerException.
		super.restoreProperties();
		dateColumn.setOptionList(getColumnList(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG));
	}
}
