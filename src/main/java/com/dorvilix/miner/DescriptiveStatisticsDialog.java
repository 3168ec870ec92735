/*
 * Lets the user sort the input's columns into three lists of column descriptors: available,
 * display and group-by. restoreProperties empties all three and refills them from the input
 * metadata, skipping string and blob columns, and places each column by the stored settings. The
 * arrow actions move the selected entries between the available list and one of the other two
 * lists. saveProperties writes the display and group-by entries back as sub-properties.
 * createOptionsPanel builds the list models that restoreProperties and the actions use, so it must
 * run before either of them.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

/**
 * Properties dialog of the descriptive statistics node: the columns to describe and the columns
 * to group by, chosen from the input's non-string columns. They are saved as the display and
 * groupby sub-properties read by ChartNodeModel / DescriptiveStatisticsNodeModel.
 */
public class DescriptiveStatisticsDialog extends NodeDialog {
	private DNDListModel availableListModel;
	private DNDListModel displayListModel;
	private DNDListModel groupbyListModel;
	private DNDList availableList;
	private DNDList displayList;
	private DNDList groupbyList;
	private SortingScrollPane availableScrollPane;
	// true when the column lists were filled from the input metadata on the last restore
	private boolean columnsRestored = false;

	private AbstractAction addDisplayAction;
	private AbstractAction removeDisplayAction;
	private AbstractAction addGroupByAction;
	private AbstractAction removeGroupByAction;

	/**
	 * A single shared instance serves every node. Its list models therefore carry the previous
	 * node's columns until restoreProperties clears them.
	 */
	private static DescriptiveStatisticsDialog instance = null;

	/**
	 * Static accessor method for the single instance of this dialog.
	 * 
	 * @return the single instance of this dialog
	 */
	public static NodeDialog getInstance() {
		if (instance == null) instance = new DescriptiveStatisticsDialog();
		return instance;
	}

	private DescriptiveStatisticsDialog() {
		setResizable(true);
		setSize(500, 400);
		setMinimumSize(new Dimension(425, 350));
	}

	/**
	 * All three lists are emptied first, so no column from an earlier node or an earlier restore
	 * stays in them.
	 */
	public void restoreProperties() {
		super.restoreProperties();
		availableListModel.removeAllElements();
		displayListModel.removeAllElements();
		groupbyListModel.removeAllElements();

		XTProps props = getNodeModel().getXTProps();
		XTMetaData metaData = null;
		try {
			// If the metadata cannot be read, an error is shown and metaData stays null. The
			// dialog still opens, but with empty lists.
			metaData = getNodeModel().getInputMetaData(0);
		} catch (Exception e) {
			AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
					MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		// Without metadata the lists stay empty and the stored columns are kept on save.
		columnsRestored = (metaData != null);

		// These vectors are parallel: entry i of each one describes the same input column.
		Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
		Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
		Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
		Vector propGroupby = props.getSubProperties(ChartEngineNode.GROUPBY_ATTRIBUTE_TAG);
		Vector propDisplay = props.getSubProperties(ChartEngineNode.DISPLAY_ATTRIBUTE_TAG);

		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			String type = (String) types.get(i);
			// String and blob columns have no statistics.
			if (type.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG) || type.equals(XTMetaData.BLOB_TYPE_ATTRIBUTE_TAG))
				continue;
			// i is the column's position in the full metadata, so it counts the skipped string and
			// blob columns too.
			ColumnInformationObject info = new ColumnInformationObject(name, type, (String) roles.get(i), false, i);
			// Group-by is checked first, so a column stored under both tags lands only in the
			// group-by list. For example, stored group-by {region} and display {region, sales}
			// give region in group-by, sales in display and the rest in available.
			if (propGroupby.contains(name)) groupbyListModel.addElement(info);
			else if (propDisplay.contains(name)) displayListModel.addElement(info);
			else availableListModel.addElement(info);
		}
		// Only the available list is sorted here. The display and group-by lists keep the order in
		// which they were filled.
		availableScrollPane.sort();
	}

	public void saveProperties() throws DialogException {
		super.saveProperties();
		XTProps props = getNodeModel().getXTProps();
		// After a failed restore the lists are empty. The stored columns are then left as they
		// were, and the loops below add nothing.
		if (columnsRestored) {
			props.removeProperty(new String[] { ChartEngineNode.GROUPBY_ATTRIBUTE_TAG });
			props.removeProperty(new String[] { ChartEngineNode.DISPLAY_ATTRIBUTE_TAG });
		}
		Enumeration e = displayListModel.elements();
		while (e.hasMoreElements())
			props.set(ChartEngineNode.DISPLAY_ATTRIBUTE_TAG, ((ColumnInformationObject) e.nextElement()).getText(), "");
		e = groupbyListModel.elements();
		while (e.hasMoreElements())
			props.set(ChartEngineNode.GROUPBY_ATTRIBUTE_TAG, ((ColumnInformationObject) e.nextElement()).getText(), "");
	}

	/**
	 * Moves the selected items of one list to the end of another.
	 */
	private void moveSelected(DNDList from, DNDListModel fromModel, DNDListModel toModel) {
		// Values and indices are read before the selection is cleared, because clearing would
		// empty both.
		Object[] objects = from.getSelectedValues();
		int[] indices = from.getSelectedIndices();
		from.getSelectionModel().clearSelection();
		// The entries are removed while the model's listeners are detached, and one
		// contents-changed notice follows afterwards.
		fromModel.removeListDataListeners();
		fromModel.removeElementsAt(indices);
		fromModel.undoRemoveListDataListeners();
		fromModel.listContentsChanged();
		// Moved entries go to the end of the target list in selection order, and that order is the
		// order saveProperties writes.
		toModel.addElements(objects);
	}

	public void createActions() {
		super.createActions();
		addDisplayAction = new AbstractAction(">>") {
			public void actionPerformed(ActionEvent e) {
				moveSelected(availableList, availableListModel, displayListModel);
			}
		};
		removeDisplayAction = new AbstractAction("<<") {
			public void actionPerformed(ActionEvent e) {
				moveSelected(displayList, displayListModel, availableListModel);
				// Only entries returned to the available list are re-sorted. Entries added to
				// display or group-by stay where they were appended.
				availableScrollPane.sort();
			}
		};
		addGroupByAction = new AbstractAction(">>") {
			public void actionPerformed(ActionEvent e) {
				moveSelected(availableList, availableListModel, groupbyListModel);
			}
		};
		removeGroupByAction = new AbstractAction("<<") {
			public void actionPerformed(ActionEvent e) {
				moveSelected(groupbyList, groupbyListModel, availableListModel);
				availableScrollPane.sort();
			}
		};
	}

	public JPanel createOptionsPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(MinerApp.getText("ChartDialog_selectColumns")),
				BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		// These models must exist before restoreProperties or any move action runs.
		availableListModel = new DNDListModel();
		availableList = createList(availableListModel);
		availableScrollPane = new SortingScrollPane(availableList);
		displayListModel = new DNDListModel();
		displayList = createList(displayListModel);
		groupbyListModel = new DNDListModel();
		groupbyList = createList(groupbyListModel);

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridy = 0;
		panel.add(new JLabel(MinerApp.getText("ChartDialog_availableColumns")), c);
		c.gridx = 2;
		panel.add(new JLabel(MinerApp.getText("ChartDialog_display")), c);
		c.gridy = 2;
		panel.add(new JLabel(MinerApp.getText("ChartDialog_groupby")), c);

		c.gridx = 0;
		c.gridy = 1;
		// The available list spans rows 1 to 3. Display sits at row 1 and group-by at row 3, with
		// the group-by label between them at row 2.
		c.gridheight = 3;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 0.5;
		c.weighty = 1.0;
		panel.add(availableScrollPane, c);
		c.gridx = 2;
		c.gridheight = 1;
		panel.add(new SortingScrollPane(displayList), c);
		c.gridy = 3;
		panel.add(new SortingScrollPane(groupbyList), c);

		// The button columns have zero weight and no fill, so resizing the dialog only enlarges
		// the lists.
		c.gridx = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 10, 0, 10);
		c.gridy = 1;
		panel.add(createButtons(addDisplayAction, removeDisplayAction), c);
		c.gridy = 3;
		panel.add(createButtons(addGroupByAction, removeGroupByAction), c);
		return panel;
	}

	private DNDList createList(DNDListModel model) {
		DNDList list = new DNDList(model);
		list.setCellRenderer(new ColumnInformationRenderer());
		// Multiple-interval selection lets one click move several columns.
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		return list;
	}

	private JPanel createButtons(AbstractAction add, AbstractAction remove) {
		JPanel buttons = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		// gridy is left at its RELATIVE default, so the second button is placed below the first,
		// with a 5-pixel gap under each.
		c.insets = new Insets(0, 0, 5, 0);
		buttons.add(new JButton(add), c);
		buttons.add(new JButton(remove), c);
		return buttons;
	}
}
