/*
 * Builds the Axes tab for 3D charts as two side-by-side vertical columns. The left column holds
 * the aspect ratio and transformation groups, and the right column holds the rotation and tick
 * mark groups. Each control is created, given its default text, placed in its group and then
 * handed to the shared funcInfo under a key such as "yAspect" or "xRotation". funcInfo, not this
 * panel, is where the controls are gathered. The page keeps no state of its own beyond these
 * package-visible control fields.
 */
package com.dorvilix.miner.graphdlg;

import com.dorvilix.miner.ChartBuilder;
import com.dorvilix.miner.graphdlg.controls.MinerBoxFiller;
import com.dorvilix.miner.graphdlg.controls.MinerCheckBox;
import com.dorvilix.miner.graphdlg.controls.MinerComboBox;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;
import com.dorvilix.miner.graphdlg.controls.MinerGroupPanel;
import com.dorvilix.miner.graphdlg.controls.MinerTextField;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Axes3dPage is a panel that is used to define 3D axes.
 */
public class Axes3dPage extends JPanel {
	/**
	 * Rotation angles are held as text, and the constructor seeds them with "-60", "0" and "40".
	 */
	MinerTextField xRotation;
	MinerTextField yRotation;
	MinerTextField zRotation;
	MinerTextField yAspectRatio;
	MinerTextField zAspectRatio;
	MinerTextField distFactor;
	MinerTextField zoomFactor;
	MinerComboBox transformType;
	MinerCheckBox includeTicks;

	/**
	 * funcInfo must be non-null, because every control is passed to it right after being placed on
	 * the page.
	 */
	public Axes3dPage(MinerFunctionInfo funcInfo) {
		setName(ChartBuilder.getText("graph_dialog_axes_text"));

		Box axesLeftColumn = new Box(BoxLayout.Y_AXIS);
		Box axesRightColumn = new Box(BoxLayout.Y_AXIS);
		// The page lays its two columns out left to right, and each column stacks its groups top
		// to bottom.
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		add(axesLeftColumn);
		add(axesRightColumn);

		MinerGroupPanel aspectGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_aspect_ratio"));
		axesLeftColumn.add(aspectGroup);
		yAspectRatio = new MinerTextField(
				ChartBuilder.getText("graph_dialog_yx_ratio"), 'Y');
		yAspectRatio.setValue("1");
		aspectGroup.add(yAspectRatio);
		funcInfo.add(yAspectRatio, "yAspect");

		zAspectRatio = new MinerTextField(
				ChartBuilder.getText("graph_dialog_zx_ratio"), 'Z');
		zAspectRatio.setValue("1");
		aspectGroup.add(zAspectRatio);
		funcInfo.add(zAspectRatio, "zAspect");

		// transformation properties
		MinerGroupPanel transformGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_transformation"));
		axesLeftColumn.add(transformGroup);
		transformType = new MinerComboBox(
				ChartBuilder.getText("graph_dialog_transform_type"), 'T', new String[] {
						"Perspective", "Orthogonal" });
		// The default has to match one of the two listed strings exactly, and the box is then
		// marked non-editable.
		transformType.setValue("Perspective");
		transformType.setEditable(false);
		transformGroup.add(transformType);
		funcInfo.add(transformType, "transform", true);

		distFactor = new MinerTextField(
				ChartBuilder.getText("graph_dialog_distance_factor"), 'D');
		// The distance factor is the only default on this page that is not a whole number.
		distFactor.setValue("0.2");
		transformGroup.add(distFactor);
		funcInfo.add(distFactor, "distance");

		zoomFactor = new MinerTextField(
				ChartBuilder.getText("graph_dialog_zoom_factor"), 'Z');
		zoomFactor.setValue("1");
		transformGroup.add(zoomFactor);
		funcInfo.add(zoomFactor, "zoom");

		// Added after both groups, so it sits at the bottom of the left column.
		axesLeftColumn.add(new MinerBoxFiller());

		// rotation properties
		MinerGroupPanel rotationGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_rotation"));
		axesRightColumn.add(rotationGroup);

		xRotation = new MinerTextField(
				ChartBuilder.getText("graph_dialog_x_rotation"), 'X');
		xRotation.setValue("-60");
		rotationGroup.add(xRotation);
		funcInfo.add(xRotation, "xRotation");

		yRotation = new MinerTextField(
				ChartBuilder.getText("graph_dialog_y_rotation"), 'Y');
		yRotation.setValue("0");
		rotationGroup.add(yRotation);
		funcInfo.add(yRotation, "yRotation");

		zRotation = new MinerTextField(
				ChartBuilder.getText("graph_dialog_z_rotation"), 'Z');
		zRotation.setValue("40");
		rotationGroup.add(zRotation);
		funcInfo.add(zRotation, "zRotation");

		// tick marks
		MinerGroupPanel ticksGroup = new MinerGroupPanel(
				ChartBuilder.getText("graph_dialog_ticks_text"));
		axesRightColumn.add(ticksGroup);

		// No setValue call here, so the checkbox keeps whatever initial value MinerCheckBox gives
		// it.
		includeTicks = new MinerCheckBox(
				ChartBuilder.getText("graph_dialog_inc_tickMarksAndLabels"));
		ticksGroup.add(includeTicks);
		funcInfo.add(includeTicks, "includeTicks");

		axesRightColumn.add(new MinerBoxFiller());
	}
}
