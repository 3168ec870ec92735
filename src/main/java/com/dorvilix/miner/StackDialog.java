/*
 * Swing options dialog for a stack node: the user picks input columns to stack into one value
 * column, and columns to repeat on every output row, and names the value column and an optional
 * group column. restoreProperties clears the three list models and refills them from the input
 * metadata and the node's XTProps. The four arrow actions then move columns between the lists and
 * keep the inStackList and inReplicateList maps in step. saveProperties validates the two names
 * and writes the lists and options back under the StackEngineNode tags. getSelectColumnsPanel
 * builds JButtons from the action fields and creates the list models, so createActions must run
 * before it, and it must run before restoreProperties.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 *
 * Options interface for setting the column names from 
 * the input meta data which is to be stacked.
 */
public class StackDialog extends NodeDialog
{

	/**
	 * Each list sits in a SortingScrollPane, whose sort() the add actions call once a batch of
	 * columns has been added.
	 */
	private SortingScrollPane availableScrollPane;
	private SortingScrollPane stackScrollPane;
	private SortingScrollPane replicateScrollPane;
	private DNDList availableList;
	private DNDListModel availableListModel;
	private DNDList stackList;
	private DNDListModel stackListModel;
	private DNDList replicateList;
	private DNDListModel replicateListModel;
	/**
	 * Keyed by column name and checked only for a null lookup, so the stored value does not
	 * matter: restore puts the name, the add action puts the ColumnInformationObject.
	 */
	private HashMap inStackList;
	private HashMap inReplicateList;
	private JCheckBox includeGroupCheckBox;
	private JTextField stackColumnTextField;
	private JTextField groupColumnTextField;
	// true when the column lists were filled from the input metadata on the last restore
	private boolean columnsRestored = false;
	
	private AbstractAction addStackAction;
	private AbstractAction removeStackAction;
	private AbstractAction addReplicateAction;
	private AbstractAction removeReplicateAction;
	
	/**
	 * Creates the single dialog lazily on the first call, and later calls return the same object,
	 * so the lists and fields outlive each opening until restoreProperties rebuilds them.
	 */
	public static StackDialog getInstance()
	{
		if(instance == null)
		{
			instance = new StackDialog();
		}
		return instance;
	}
	
	/**
	 * Private so that getInstance is the only way to get a dialog; the minimum size keeps all
	 * three lists usable when the dialog is resized.
	 */
	private StackDialog()
	{
		super();
		
		setResizable(true);
		setMinimumSize(new Dimension(400, 475));
	}

	/**
	 * Every input column is added to the available list, and also to the stack and/or replicate
	 * list if the stored properties name it there. Example: columns A, B, C with stored stack [A,
	 * B] and replicate [C] give available A, B, C, stack A, B and replicate C. Restored stack
	 * columns are not type-checked here; only the add action enforces one type.
	 */
	public void restoreProperties()
	{
		XTProps props;
		XTMetaData metaData = null;
		Vector names;
		Vector types;
		Vector roles;
		int i;
		Vector propStack;
		Vector propReplicate;
		boolean keepGroup;
		String groupColumn;
		String valueColumn;
		String role;
		String type;
		String name;
		ColumnInformationObject info;
		
		super.restoreProperties();

		availableListModel.removeAllElements();
		stackListModel.removeAllElements();
		replicateListModel.removeAllElements();
		
		props = getNodeModel().getXTProps();
		// Without input metadata the lists stay empty after the clear above and the stored
		// columns are kept on save; the text fields and check box are still restored.
		try {
			metaData = getNodeModel().getInputMetaData(0);
		}
		catch(Exception e) {
			// There is no input metadata, thus this node must not be connected
			// to a input port.  Well, this shouldn't happen, but it can.
			// For example, if an exception happens in the execute method.
			AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"), MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		// saveProperties reads this flag to decide whether to drop the stored column lists before
		// writing the current ones.
		columnsRestored = (metaData != null);
		
		// Empty vectors make the loop below run zero times when there is no metadata.
		names = columnsRestored ? metaData.getColumnNames() : new Vector();
		types = columnsRestored ? metaData.getColumnTypes() : new Vector();
		roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
		// The STACK tag is read both as a list of sub-properties and as a single value, and
		// saveProperties writes it both ways too.
		propStack = props.getSubProperties(StackEngineNode.STACK_COLUMN_ATTRIBUTE_TAG);
		propReplicate = props.getSubProperties(StackEngineNode.REPLICATE_COLUMN_ATTRIBUTE_TAG);
		groupColumn = props.getValue(StackEngineNode.GROUP_COLUMN_ATTRIBUTE_TAG, "");
		valueColumn = props.getValue(StackEngineNode.STACK_COLUMN_ATTRIBUTE_TAG, "");
		keepGroup = props.getBoolean(StackEngineNode.KEEP_GROUP_ATTRIBUTE_TAG, false);
		includeGroupCheckBox.setSelected(keepGroup);
		stackColumnTextField.setText(valueColumn);
		groupColumnTextField.setText(groupColumn);
		groupColumnTextField.setEnabled(keepGroup);
		
		inStackList = new HashMap();
		inReplicateList = new HashMap();

		// Names, roles and types are read at the same index, so the three metadata vectors must
		// have equal length; the index i is passed on to each ColumnInformationObject.
		for(i=0; i<names.size(); i++)
		{
			name = (String)names.get(i);
			role = (String)roles.get(i);
			type = (String)types.get(i);
			info = new ColumnInformationObject(name, type, role, false, i);

			if(propStack.contains(name))
			{
				stackListModel.addElement(info);
				inStackList.put(name, name);
			}
			if(propReplicate.contains(name))
			{
				replicateListModel.addElement(info);
				inReplicateList.put(name, name);
			}
			availableListModel.addElement(info);
		}
	}

	/**
	 * The checks run in order and the first failure throws DialogException before any column
	 * property is changed. Group-name checks apply only when the group check box is selected, and
	 * the stack-name checks always apply.
	 */
	public void saveProperties()
	throws DialogException
	{
		Enumeration e;
		ColumnInformationObject object;
		XTProps props;
		boolean keepGroup;
		String groupCol;
		String valueCol;
		String colName;
		ColumnInformationObject GCinfo;
		ColumnInformationObject VCinfo;


		super.saveProperties();
		
		props = getNodeModel().getXTProps();
		
		keepGroup = includeGroupCheckBox.isSelected();
		groupCol = groupColumnTextField.getText();
		valueCol = stackColumnTextField.getText();
		// The probe objects carry only the typed name, with empty type and role and index 0, so
		// the uniqueness checks can look them up in the replicate model.
		GCinfo = new ColumnInformationObject(groupCol, "", "", false, 0);
		VCinfo = new ColumnInformationObject(valueCol, "", "", false, 0);
		
		if(keepGroup && replicateListModel.contains(GCinfo))
		{
			throw new DialogException(
				"The Group Column Name must be unique."  +
				"  \"" + groupCol + "\" already exists.");
		}

		// Example: with column "id" in the replicate list, a stack name of "id" fails here with
		// "\"id\" already exists."
		if(replicateListModel.contains(VCinfo))
		{
			throw new DialogException(
					"The Stack Column Name must be unique."  +
					"  \"" + valueCol + "\" already exists.");
		}
				
		if(keepGroup && groupCol.equals(""))
		{
			throw new DialogException(
				"The Group Column Name must not be empty.");
		}

		if(valueCol.equals(""))
		{
			throw new DialogException(
				"The Stack Column Name must not be empty.");
		}
		
		if(keepGroup && valueCol.equals(groupCol))
		{
			throw new DialogException("The Stack Column Name and Group Column Name must be unique.");
		}
				
		// Without metadata the models are empty, so keeping the old entries stops a save from
		// erasing columns the dialog could not show.
		if(columnsRestored)
		{
			props.removeProperty(new String[]{StackEngineNode.STACK_COLUMN_ATTRIBUTE_TAG});
			props.removeProperty(new String[]{StackEngineNode.REPLICATE_COLUMN_ATTRIBUTE_TAG});
		}
		
		object = null;
		// Each stack column becomes a sub-property named after the column with an empty value, in
		// the list's current sorted order.
		e = stackListModel.elements();
		while(e.hasMoreElements())
		{
			object = (ColumnInformationObject)e.nextElement();
			props.set(StackEngineNode.STACK_COLUMN_ATTRIBUTE_TAG, object.getText(), "");
		}
		e = null;
		
		object = null;
		e = replicateListModel.elements();
		
		while(e.hasMoreElements())
		{
			object = (ColumnInformationObject)e.nextElement();
			colName =  object.getText();

			props.set(StackEngineNode.REPLICATE_COLUMN_ATTRIBUTE_TAG, colName, "");
		}
		e = null;

		// Scalar options are written after the lists, so the value column stored under the STACK
		// tag is set again even after that tag was removed above.
		props.set(StackEngineNode.GROUP_COLUMN_ATTRIBUTE_TAG, groupCol);
		props.set(StackEngineNode.STACK_COLUMN_ATTRIBUTE_TAG, valueCol);
		props.set(StackEngineNode.KEEP_GROUP_ATTRIBUTE_TAG, keepGroup);
	}

	public void createActions()
	{
		super.createActions();
		
		// Columns are copied, not moved: they stay in the available list. Listeners are detached
		// during the loop and one contents-changed event is fired after sorting.
		addStackAction = new AbstractAction(">>")
		{
			public void actionPerformed(ActionEvent e)
			{
				Object[] values;
				
				if(availableList.isSelectionEmpty())
				{
					return;
				}

				values = availableList.getSelectedValues();
				stackListModel.removeListDataListeners();
				for(int i=0; i<values.length; i++)
				{
					String name = ((ColumnInformationObject)values[i]).getText();
					// The first column added to an empty list sets the type, and later ones must
					// match it and not be present already. Example: with an empty list and A
					// (number), B (text), C (number) selected, A and C are added and B is skipped.
					if(stackListModel.isEmpty())
					{
						stackListModel.addElement(values[i]);
						inStackList.put(name, values[i]);
					}
					else
					{
						// only columns of the same type as the first stacked column may be added
						String compareType = ((ColumnInformationObject)stackListModel.get(0)).getType();
						String type = ((ColumnInformationObject)values[i]).getType();
						if(compareType.equals(type) && (inStackList.get(name) == null))
						{
							stackListModel.addElement(values[i]);
							inStackList.put(name, values[i]);
						}
					}
				}
				stackListModel.undoRemoveListDataListeners();
				stackScrollPane.sort();
				stackListModel.listContentsChanged();
				values = null;
			}
		};
		
		// Values and indices are captured before the selection is cleared, so the loop still knows
		// which rows were chosen.
		removeStackAction = new AbstractAction("<<")
		{
			public void actionPerformed(ActionEvent e)
			{
				Object[] values;
				int[] indices;
				
				if(stackList.isSelectionEmpty())
				{
					return;
				}

				values = stackList.getSelectedValues();
				indices = stackList.getSelectedIndices();
				stackList.getSelectionModel().clearSelection();
				stackListModel.removeListDataListeners();
				for(int i=0; i<indices.length; i++)
				{
					String name = ((ColumnInformationObject)values[i]).getText();
					inStackList.remove(name);
					// Selected indices are ascending, and each removal shifts later rows down by
					// one. Example: selected rows 1 and 3 remove row 1, then row 3-1=2, which is
					// the original row 3.
					stackListModel.removeElementAt(indices[i]-i);
				}
				stackListModel.undoRemoveListDataListeners();
				stackListModel.listContentsChanged();
				indices = null;
				values = null;
			}
		};
		
		// Same as the stack add action, but any column type is accepted and the only rule is no
		// duplicate names.
		addReplicateAction = new AbstractAction(">>")
		{
			public void actionPerformed(ActionEvent e)
			{
				Object[] values;
				
				if(availableList.isSelectionEmpty())
				{
					return;
				}

				values = availableList.getSelectedValues();
				replicateListModel.removeListDataListeners();
				for(int i=0; i<values.length; i++)
				{
					String name = ((ColumnInformationObject)values[i]).getText();
					if(inReplicateList.get(name) == null)
					{
						replicateListModel.addElement(values[i]);
						inReplicateList.put(name, values[i]);
					}
				}			
				replicateListModel.undoRemoveListDataListeners();
				replicateScrollPane.sort();
				replicateListModel.listContentsChanged();
				values = null;
			}
		};
		
		// Removes rows with the same index shift as removeStackAction; the remaining order is
		// unchanged, so no re-sort is needed.
		removeReplicateAction = new AbstractAction("<<")
		{
			public void actionPerformed(ActionEvent e)
			{
				Object[] values;
				int[] indices;
				
				if(replicateList.isSelectionEmpty())
				{
					return;
				}

				values = replicateList.getSelectedValues();
				indices = replicateList.getSelectedIndices();
				replicateList.getSelectionModel().clearSelection();
				replicateListModel.removeListDataListeners();
				for(int i=0; i<indices.length; i++)
				{
					String name = ((ColumnInformationObject)values[i]).getText();
					inReplicateList.remove(name);
					replicateListModel.removeElementAt(indices[i]-i);
				}			
				replicateListModel.undoRemoveListDataListeners();
				replicateListModel.listContentsChanged();
				indices = null;
				values = null;
			}
		};
	}

	/**
	 * The column lists sit in CENTER and take any extra space, while the name options keep their
	 * preferred height in SOUTH.
	 */
	public JPanel createOptionsPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		
		panel.add(getSelectColumnsPanel(), BorderLayout.CENTER);
		panel.add(getOptionsPanel(), BorderLayout.SOUTH);
		
		return panel;
	}

	/**
	 * Lays out a grid: the available list spans five columns on the left, the arrow buttons stand
	 * in column 5, and the stack and replicate lists are stacked in column 6. The stack buttons
	 * sit at rows 1–2 beside the stack list and the replicate buttons at rows 7–8 beside the
	 * replicate list. One renderer is shared by all three lists.
	 */
	private JPanel getSelectColumnsPanel()
	{
		JPanel selectColumnsPanel;
		GridBagConstraints c;
		ColumnInformationRenderer renderer;
		JButton addStackButton;
		JButton removeStackButton;
		JButton addReplicateButton;
		JButton removeReplicateButton;
		JLabel availableLabel;
		JLabel stackLabel;
		JLabel replicateLabel;
		
		selectColumnsPanel = new JPanel(new GridBagLayout());

		selectColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(
			MinerApp.getText("StackDialog_selectColumns")),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		c = new GridBagConstraints();

		availableLabel = new JLabel(MinerApp.getText("StackDialog_availableColumns"));
		availableLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));		
		
		availableListModel =  new DNDListModel();
		availableList = new DNDList(availableListModel);
		renderer = new ColumnInformationRenderer();
		availableList.setCellRenderer(renderer);
		availableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		availableScrollPane = new SortingScrollPane(availableList);
		availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		c.gridheight = 1;
		c.gridwidth = 5;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = c.BOTH;
		c.anchor = c.WEST;
		selectColumnsPanel.add(availableLabel, c);

		// Non-zero weights let this list grow when the resizable dialog is enlarged, while the
		// labels keep zero weight.
		c.gridy = 1;
		c.gridheight = 17;
		c.weightx = 1;
		c.weighty = 1;
		selectColumnsPanel.add(availableScrollPane, c);
		
		addStackButton = new JButton(addStackAction);
		removeStackButton = new JButton(removeStackAction);
		addReplicateButton = new JButton(addReplicateAction);
		removeReplicateButton = new JButton(removeReplicateAction);
		
		// Zero weight and fill NONE keep the buttons at their preferred size, and the horizontal
		// insets keep them apart from the lists.
		c.gridx = 5;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(3, 10, 3, 10);
		c.fill = c.NONE;
		selectColumnsPanel.add(addStackButton, c);

		c.gridy = 2;
		selectColumnsPanel.add(removeStackButton, c);

		c.gridy = 7;
		selectColumnsPanel.add(addReplicateButton, c);

		c.gridy = 8;
		selectColumnsPanel.add(removeReplicateButton, c);
		
		stackLabel = new JLabel(MinerApp.getText("StackDialog_stackColumns"));
		stackLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

		stackListModel = new DNDListModel();
		stackList = new DNDList(stackListModel);
		stackList.setCellRenderer(renderer);
		stackScrollPane = new SortingScrollPane(stackList);
		stackScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		replicateLabel = new JLabel(MinerApp.getText("StackDialog_replicateColumns"));
		replicateLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));

		replicateListModel = new DNDListModel();
		replicateList = new DNDList(replicateListModel);
		replicateList.setCellRenderer(renderer);
		replicateScrollPane = new SortingScrollPane(replicateList);
		replicateScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		
		c.gridx = 6;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 5;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(0, 0, 0, 0);
		c.anchor = c.WEST;
		c.fill = c.BOTH;
		selectColumnsPanel.add(stackLabel, c);
		
		// Rows 1–4 for the stack list and 7–10 for the replicate list leave row 5 empty and put
		// the replicate label at row 6, between the two lists.
		c.gridy = 1;
		c.gridheight = 4;
		c.weightx = 1;
		c.weighty = 1;
		selectColumnsPanel.add(stackScrollPane, c);

		c.gridy = 6;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;	
		selectColumnsPanel.add(replicateLabel, c);

		c.gridy = 7;
		c.gridheight = 4;
		c.weightx = 1;
		c.weighty = 1;		
		selectColumnsPanel.add(replicateScrollPane, c);
		
		return selectColumnsPanel;
	}
	
	/**
	 * Each mnemonic is the first character of a localized text, so those texts must not be empty
	 * or charAt(0) throws.
	 */
	private JPanel getOptionsPanel()
	{
		JPanel optionsPanel;
		JLabel stackColumnLabel;
		JLabel groupColumnLabel;
		GridBagConstraints c;

		optionsPanel = new JPanel(new GridBagLayout());
		optionsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(
			MinerApp.getText("StackDialog_options")),
			BorderFactory.createEmptyBorder(5, 5, 5, 5)));
			
		includeGroupCheckBox =
			new JCheckBox(MinerApp.getText("StackDialog_includeGroupColumn"));
		includeGroupCheckBox.setMnemonic(MinerApp.getText("StackDialog_includeGroupHotkey").charAt(0));
		
		stackColumnLabel = new JLabel(MinerApp.getText("StackDialog_stackColumnName"));
		stackColumnTextField = new JTextField(10);
		stackColumnLabel.setDisplayedMnemonic(MinerApp.getText("StackDialog_stackColumnHotkey").charAt(0));
		stackColumnLabel.setLabelFor(stackColumnTextField);
		
		groupColumnLabel = new JLabel(MinerApp.getText("StackDialog_groupColumnName"));
		groupColumnTextField = new JTextField(10);
		groupColumnLabel.setDisplayedMnemonic(MinerApp.getText("StackDialog_groupColumnHotkey").charAt(0));
		groupColumnLabel.setLabelFor(groupColumnTextField);

		// Keeps the group name field enabled only while the check box is selected, matching the
		// state restoreProperties sets from the stored flag.
		includeGroupCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				groupColumnTextField.setEnabled(includeGroupCheckBox.isSelected());
			}
		});

		c = new GridBagConstraints();

		c.anchor = c.NORTHWEST;
		optionsPanel.add(stackColumnLabel, c);

		c.gridx = 1;
		c.weightx = 1;
		c.insets = new Insets(0, 15, 0, 0);
		optionsPanel.add(stackColumnTextField, c);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		c.insets = new Insets(0, 0, 0, 0);
		optionsPanel.add(includeGroupCheckBox, c);
		
		c.gridy = 2;
		c.insets = new Insets(0, 15, 5, 0);
		optionsPanel.add(groupColumnLabel, c);
		
		c.gridx = 1;
		c.weightx = 1;
		c.weighty = 1;
		optionsPanel.add(groupColumnTextField, c);

		return optionsPanel;
	}


	/**
	 * Holder for the single dialog that getInstance creates and returns.
	 */
	private static StackDialog instance = null;
}
