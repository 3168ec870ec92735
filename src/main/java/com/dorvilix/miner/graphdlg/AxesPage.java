/*
 * Builds the 2D Axes tab. Aspect ratio, scale and limits groups go in a left column, and relation,
 * alternating and tick mark groups go in a right column. Each control gets a default, is placed in
 * its group and is handed to funcInfo under a key such as "xAxisScale" or "xlim". One listener
 * couples two controls: the ratio value field is enabled only while the aspect method reads
 * "Specified Value". That listener is attached both to the combo box and to funcInfo, so it also
 * runs on events funcInfo fires, not only on user changes.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * AxesPage is a panel that is used to define axes.
 */
public class AxesPage extends JPanel {
	MinerComboBox xAxisScale;
	MinerComboBox yAxisScale;
	MinerComboBox xAxisRelation;
	MinerComboBox yAxisRelation;
	MinerComboBox aspectMethod;
	MinerComboBox tickLabelOrientation;
	MinerCheckBox xAxisAlternating;
	MinerCheckBox yAxisAlternating;
	MinerTextField xLimits;
	MinerTextField yLimits;
	MinerTextField aspectValue;

	/**
	 * funcInfo must be non-null, because it receives every control and the aspect listener.
	 */
	public AxesPage(MinerFunctionInfo funcInfo) {
		setName(ChartBuilder.getText("graph_dialog_axes_text"));

		Box axesLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box axesRightColumn = new Box(BoxLayout.Y_AXIS);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(axesLeftColumn);
		add(axesRightColumn);

		// aspect ratio properties
		MinerGroupPanel aspectGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_aspect_ratio"));
		axesLeftColumn.add(aspectGroup);

		// The label key is the same one used for the group title, so the combo box and its group
		// show the same text.
		aspectMethod = new MinerComboBox(
				ChartBuilder.getText("graph_dialog_aspect_ratio"), 'A', new String[] {
						"Fill Plot Area", "Bank to 45 Degrees", "Specified Value" });
		aspectMethod.setValue("Fill Plot Area");
		aspectMethod.setEditable(false);
		aspectGroup.add(aspectMethod);
		funcInfo.add(aspectMethod, "aspectMethod", true);

		aspectValue = new MinerTextField(
				ChartBuilder.getText("graph_dialog_ratio_value"), 'V');
		aspectValue.setValue("1");
		// Starts disabled to match the "Fill Plot Area" default, and stays disabled until the
		// aspect listener sees "Specified Value".
		aspectValue.setEnabled(false);
		aspectGroup.add(aspectValue);
		funcInfo.add(aspectValue, "aspectValue");
		ActionListener aspectListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The comparison uses the exact option string from the list above. Renaming that
				// option without changing this check would stop the field from ever being enabled
				// here.
				boolean status = aspectMethod.getValue().equals("Specified Value");
				aspectValue.setEnabled(status);
			}
		};
		aspectMethod.addActionListener(aspectListener);
		// Giving funcInfo the same listener lets it re-run this check through its own events, not
		// only through the combo box.
		funcInfo.addActionListener(aspectListener);
		// end aspect ratio properties

		// scale properties
		MinerGroupPanel axisScaleGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_scale_text"));
		axesLeftColumn.add(axisScaleGroup);

		// Both axes share the same four scale options and both start at "Linear".
		xAxisScale = new MinerComboBox(ChartBuilder.getText("graph_dialog_x_scale"),
				'S', new String[] { "Linear", "Log 10", "Log 2", "Natural Log" });
		xAxisScale.setValue("Linear");
		xAxisScale.setEditable(false);
		axisScaleGroup.add(xAxisScale);
		funcInfo.add(xAxisScale, "xAxisScale", true);

		yAxisScale = new MinerComboBox(ChartBuilder.getText("graph_dialog_y_scale"),
				'C', new String[] { "Linear", "Log 10", "Log 2", "Natural Log" });
		yAxisScale.setValue("Linear");
		yAxisScale.setEditable(false);
		axisScaleGroup.add(yAxisScale);
		funcInfo.add(yAxisScale, "yAxisScale", true);
		// end scale properties

		// limit properties
		MinerGroupPanel limitsGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_limits_text"));
		axesLeftColumn.add(limitsGroup);

		// The limit fields get no default value. They are added with two flags, like the
		// conditioning lists in the chart dialogs.
		xLimits = new MinerTextField(ChartBuilder.getText("graph_dialog_x_limits"),
				'I');
		limitsGroup.add(xLimits);
		funcInfo.add(xLimits, "xlim", false, true);

		yLimits = new MinerTextField(ChartBuilder.getText("graph_dialog_y_limits"),
				'M');
		limitsGroup.add(yLimits);
		funcInfo.add(yLimits, "ylim", false, true);
		// end limit properties

		axesLeftColumn.add(new MinerBoxFiller());

		// relation properties
		MinerGroupPanel axisRelationGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_relation_text"));
		axesRightColumn.add(axisRelationGroup);

		xAxisRelation = new MinerComboBox(
				ChartBuilder.getText("graph_dialog_x_relation"), 'X', new String[] {
						"Same", "Sliced", "Free" });
		xAxisRelation.setValue("Same");
		xAxisRelation.setEditable(false);
		axisRelationGroup.add(xAxisRelation);
		funcInfo.add(xAxisRelation, "xAxisRelation", true);

		yAxisRelation = new MinerComboBox(
				ChartBuilder.getText("graph_dialog_y_relation"), 'Y', new String[] {
						"Same", "Sliced", "Free" });
		yAxisRelation.setValue("Same");
		yAxisRelation.setEditable(false);
		axisRelationGroup.add(yAxisRelation);
		funcInfo.add(yAxisRelation, "yAxisRelation", true);
		// end relation properties

		// alternating properties
		MinerGroupPanel axisAlternatingGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_alternating_text"));
		axesRightColumn.add(axisAlternatingGroup);

		xAxisAlternating = new MinerCheckBox(
				ChartBuilder.getText("graph_dialog_alternating_xaxes"), 'T');
		// Checkbox values are set as strings. The bar chart's tabulate listener tests for "F", so
		// "T" and "F" stand for the two states, and both alternating boxes start at "T".
		xAxisAlternating.setValue("T");
		axisAlternatingGroup.add(xAxisAlternating);
		funcInfo.add(xAxisAlternating, "xAxisAlternating");

		yAxisAlternating = new MinerCheckBox(
				ChartBuilder.getText("graph_dialog_alternating_yaxes"), 'R');
		yAxisAlternating.setValue("T");
		axisAlternatingGroup.add(yAxisAlternating);
		funcInfo.add(yAxisAlternating, "yAxisAlternating");
		// end alternating properties

		// tickmarks properties
		MinerGroupPanel tickMarksGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_tick_marks"));
		axesRightColumn.add(tickMarksGroup);

		tickLabelOrientation = new MinerComboBox(
				ChartBuilder.getText("graph_dialog_label_orient"), 'L', new String[] {
						"Horizontal", "Parallel", "Perpendicular" });
		// The default must match one of the three listed orientation strings exactly.
		tickLabelOrientation.setValue("Parallel");
		tickLabelOrientation.setEditable(false);
		tickMarksGroup.add(tickLabelOrientation);
		funcInfo.add(tickLabelOrientation, "tickLabelOrientation", true);
		// end tickmarks properties

		axesRightColumn.add(new MinerBoxFiller());
	}
}
