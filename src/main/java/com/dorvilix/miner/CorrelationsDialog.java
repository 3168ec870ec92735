/*
 * Edits the settings of a correlations node: which continuous input columns are analysed, which
 * act as targets, and whether correlations or covariances are output. createActions builds the
 * four move actions, and createOptionsPanel then builds the three lists and buttons from those
 * actions, so createActions must run first. restoreProperties needs the list models and radio
 * buttons that createOptionsPanel creates; it fills the lists from the first input's metadata and
 * the stored properties. The actions move items between lists while keeping two lookup maps in
 * step with them, and saveProperties writes the lists and the chosen option back. One shared
 * instance is reused, so each restore clears the previous node's state first.
 */
package com.dorvilix.miner;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class CorrelationsDialog extends NodeDialog
{
	/**
	 * Lists every continuous input column; adding copies items into the correlation or target list
	 * rather than moving them, so a column stays available and can sit in both lists.
	 */
	private DNDList availableList;
	private DNDListModel availableListModel;
	private SortingScrollPane availableScrollPane;
	private DNDList correlationList;
	private DNDListModel correlationListModel;
	private SortingScrollPane correlationScrollPane;
	private DNDList targetList;
	private DNDListModel targetListModel;
	private SortingScrollPane targetScrollPane;

	/**
	 * Lookup sets for the target and correlation lists, each mapping an item's text to itself; the
	 * add actions check them to skip items already listed, and restore and the remove actions keep
	 * them in step with the models.
	 */
	private HashMap inTargetList;
	private HashMap inCorrelationList;

	/**
	 * These are radio buttons placed in one ButtonGroup, so at most one of them is selected at a
	 * time.
	 */
	private JRadioButton correlationsCheckBox;
	private JRadioButton covariancesCheckBox;
	// true when the column lists were filled from the input metadata on the last restore
	private boolean columnsRestored = false;

	/**
	 * Created by createActions and handed to the buttons in createOptionsPanel; both add actions
	 * read the available list's selection.
	 */
	private AbstractAction addAction;
	private AbstractAction removeAction;
	private AbstractAction addTargetAction;
	private AbstractAction removeTargetAction;

	private static CorrelationsDialog instance = null;
	/**
	 * Returns the single shared dialog, creating it on the first call; because the object is
	 * reused, list contents remain from the last use until restoreProperties clears them.
	 */
	public static CorrelationsDialog getInstance()
	{
		if(instance == null)
			instance = new CorrelationsDialog();
		
		return instance;
	}	
	
	/**
	 * Instances come only from getInstance; the window can be resized but not below 375 by 400
	 * pixels.
	 */
	private CorrelationsDialog() {
		setResizable(true);
		setMinimumSize(new Dimension(375, 400));
	}

	/**
	 * Rebuilds all three lists from scratch, then restores the chosen columns and the output
	 * option from the node's properties.
	 */
	public void restoreProperties()
	{
		super.restoreProperties();
		
		// Clearing first matters because the shared dialog still holds the lists of the node last
		// edited.
		availableListModel.removeAllElements();
		correlationListModel.removeAllElements();
		targetListModel.removeAllElements();
		inCorrelationList = new HashMap();
		inTargetList = new HashMap();

		XTProps props = getNodeModel().getXTProps();
		XTMetaData metaData = null;
		try
		{
			// Without input metadata there is no column list to offer, so the user is told, the
			// dialog keeps its cleared lists and the stored columns are kept on save.
			metaData = getNodeModel().getInputMetaData(0);
		}
		catch (Exception e)
		{
			AcceleratorOptionPane.showOKDialog(this, MinerApp.getText("NodeDialog_cannotRestoreProperties"),
				 MinerApp.getText("NodeDialog_propertiesNotRestored"), JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
		columnsRestored = (metaData != null);
		
		// With no metadata these empty vectors make the loop below add nothing, so no stored
		// column can be found and shown.
		Vector names = columnsRestored ? metaData.getColumnNames() : new Vector();
		Vector types = columnsRestored ? metaData.getColumnTypes() : new Vector();
		Vector roles = columnsRestored ? metaData.getColumnRoles() : new Vector();
		Vector propCorrelation = props.getSubProperties(CorrelationsEngineNode.CORRELATION_COLUMNS_ATTRIBUTE_TAG);
		Vector propTarget = props.getSubProperties(CorrelationsEngineNode.TARGET_COLUMNS_ATTRIBUTE_TAG);
		int length = names.size();
 
 		// Maps a column name to its list item, only for columns shown in the available list; the
 		// two restore loops look stored names up here.
 		HashMap others = new HashMap();

		for(int i = 0; i < length; i++)
		{
			String name = (String)names.get(i);
			String role = (String)roles.get(i);
			String type = (String)types.get(i);
			
			if (type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG)) // by default only "Continuous" is included
			{
				// The item records its index i in the input metadata; columns of other types get
				// no item, so they can neither be chosen nor restored.
				ColumnInformationObject thisLine = new ColumnInformationObject(name, type, role, false, i);
				availableListModel.addElement(thisLine);
				others.put(name, thisLine);
			}			
		}

		// Stored names not among the continuous columns are skipped: with stored names a and b,
		// where b is now not continuous, only a is listed and the next save drops b.
		for(int i = 0; i < propCorrelation.size(); i++)
		{
			ColumnInformationObject thisLine = (ColumnInformationObject)others.get(propCorrelation.get(i));
			if(thisLine != null)
			{
				correlationListModel.addElement(thisLine);
				String label = thisLine.getText();
				inCorrelationList.put(label, label);
			}
		}

		// Same lookup for the targets; since both loops draw from others, the same item object may
		// appear in both lists.
		for(int i = 0; i < propTarget.size(); i++)
		{
			ColumnInformationObject thisLine = (ColumnInformationObject)others.get(propTarget.get(i))	;
			if(thisLine != null)
			{
				targetListModel.addElement(thisLine);
				String label = thisLine.getText();
				inTargetList.put(label, label);
			}
		}
		// The group keeps only one selected, so if both stored flags are true the later call wins
		// and covariances ends up selected; with neither flag stored the defaults select
		// correlations.
		correlationsCheckBox.setSelected(props.getBoolean(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, true));
		covariancesCheckBox.setSelected(props.getBoolean(CorrelationsEngineNode.COVARIANCE_ATTRIBUTE_TAG, false));
					
	}

 	/**
 	 * Writes the two column lists and both option flags to the node's properties after the base
 	 * class saves its own.
 	 */
 	public void saveProperties() throws DialogException
	{
		super.saveProperties();
		
		XTProps props = getNodeModel().getXTProps();
		// When the restore had no metadata the lists are empty, so the stored column lists are
		// left untouched and nothing is appended to them.
		if (columnsRestored)
		{
			props.removeProperty(new String[]{CorrelationsEngineNode.CORRELATION_COLUMNS_ATTRIBUTE_TAG});
			props.removeProperty(new String[]{CorrelationsEngineNode.TARGET_COLUMNS_ATTRIBUTE_TAG});
		}
		// Each listed item is stored by its text under the correlation tag with an empty value, in
		// list order.
		Enumeration e = correlationListModel.elements();
		while(e.hasMoreElements())
		{
			ColumnInformationObject thisLine = (ColumnInformationObject)e.nextElement();
			props.set(CorrelationsEngineNode.CORRELATION_COLUMNS_ATTRIBUTE_TAG, thisLine.getText(), "");
		}
		e = null;
		e = targetListModel.elements();
		while(e.hasMoreElements())
		{
			ColumnInformationObject thisLine = (ColumnInformationObject)e.nextElement();
			props.set(CorrelationsEngineNode.TARGET_COLUMNS_ATTRIBUTE_TAG, thisLine.getText(), "");
		}
		e = null;

		// Because the two buttons share a group, at most one of these flags is saved as true.
		props.set(CorrelationsEngineNode.CORRELATIONS_ATTRIBUTE_TAG, correlationsCheckBox.isSelected());
		props.set(CorrelationsEngineNode.COVARIANCE_ATTRIBUTE_TAG, covariancesCheckBox.isSelected());

	}
	/**
	 * Each action edits a list model in one batch between removeListDataListeners and
	 * undoRemoveListDataListeners, then calls listContentsChanged once.
	 */
	public void createActions()
	{
		super.createActions();
		
		addAction = new AbstractAction(">>")
		{
			public void actionPerformed(ActionEvent e)
			{
				// Copies each selected available item into the correlation list unless its text is
				// already in inCorrelationList, so repeated adds never create duplicates; the list
				// is then re-sorted.
				if(availableList.isSelectionEmpty() != true)
				{
					Object[] selected = availableList.getSelectedValues();
					correlationListModel.removeListDataListeners();
					int i;
					for(i = 0; i < selected.length; i++)
					{
						String testColumn = ((ColumnInformationObject)selected[i]).getText();
						if(inCorrelationList.get(testColumn) == null)
						{
							correlationListModel.addElement(selected[i]);
							inCorrelationList.put(testColumn, testColumn);
						}
					}
					correlationListModel.undoRemoveListDataListeners();
					correlationScrollPane.sort();
					correlationListModel.listContentsChanged();
					selected = null;
				}
			}
		};
		
		removeAction = new AbstractAction("<<")
		{
			public void actionPerformed(ActionEvent e)
			{
				if(correlationList.isSelectionEmpty() != true)
				{
					// The indices and values are captured before the selection is cleared, since
					// clearing empties what these calls return.
					int[] selected = correlationList.getSelectedIndices();
					Object[] selectedIds = correlationList.getSelectedValues();

					correlationList.getSelectionModel().clearSelection();
					correlationListModel.removeListDataListeners();
					for(int i = 0; i < selected.length; i++)
					{
						// getSelectedIndices is ascending and each removal shifts later rows up by
						// one, hence selected[i]-i: selecting rows 1, 3 and 4 removes positions 1,
						// 2 and 2.
						correlationListModel.removeElementAt(selected[i]-i);
						// selectedIds is in the same ascending order as selected, so the text
						// dropped from the map belongs to the row just removed.
						inCorrelationList.remove(((ColumnInformationObject)selectedIds[i]).getText());
					}
					correlationListModel.undoRemoveListDataListeners();
					correlationListModel.listContentsChanged();
					selected = null;
					selectedIds = null;
				}
			}
		};
		
		addTargetAction = new AbstractAction(">>")
		{
			public void actionPerformed(ActionEvent e)
			{
				// Same as the correlation add but for the target list; items stay available, so
				// one column can be both a correlation and a target column.
				if(availableList.isSelectionEmpty() != true)
				{
					Object[] selected = availableList.getSelectedValues();

					targetListModel.removeListDataListeners();
					
					int i;
					for(i = 0; i < selected.length; i++)
					{
						String testColumn = ((ColumnInformationObject)selected[i]).getText();
						if(inTargetList.get(testColumn) == null)
						{
							targetListModel.addElement(selected[i]);
							inTargetList.put(testColumn, testColumn);
						}
					}
					targetListModel.undoRemoveListDataListeners();
					targetListModel.listContentsChanged();
					targetScrollPane.sort();
					selected = null;
				}
			}
		};

		removeTargetAction = new AbstractAction("<<")
		{
			public void actionPerformed(ActionEvent e)
			{
				if(targetList.isSelectionEmpty() != true)
				{
					Object[] selectedIds = targetList.getSelectedValues();
					int[] selected = targetList.getSelectedIndices();
					targetList.getSelectionModel().clearSelection();
					targetListModel.removeListDataListeners();
					for(int i = 0; i < selected.length; i++)
					{
						// Same index shifting as the correlation remove: each earlier removal
						// moves the next selected row one position lower.
						targetListModel.removeElementAt(selected[i]-i);
						inTargetList.remove(((ColumnInformationObject)selectedIds[i]).getText());
					}
					targetListModel.undoRemoveListDataListeners();
					targetListModel.listContentsChanged();
					selectedIds = null;
					selected = null;
				}
			}
		};
	}
	
	/**
	 * Builds the column selection grid with the options beneath it; it also creates the list
	 * models and radio buttons that restoreProperties and saveProperties use, so it must run
	 * before either.
	 */
	public JPanel createOptionsPanel()
	{
		JPanel selectColumnsPanel = new JPanel(new GridBagLayout());
		
		selectColumnsPanel.setBorder(BorderFactory.createCompoundBorder(
										 BorderFactory.createTitledBorder(
											 MinerApp.getText("CorrelationsDialog_selectColumns")
										 ),
										 BorderFactory.createEmptyBorder(5,5,5,5))
									);

		GridBagConstraints c = new GridBagConstraints();

		JLabel availableLabel = new JLabel(MinerApp.getText("CorrelationsDialog_availableColumns"));
		availableLabel.setBorder(BorderFactory.createEmptyBorder(0,0,5,0));
		availableListModel = new DNDListModel();
		availableList = new DNDList(availableListModel);
		// One renderer instance is shared by all three lists.
		ColumnInformationRenderer renderer = new ColumnInformationRenderer();
		availableList.setCellRenderer(renderer);
		availableList.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		availableScrollPane = new SortingScrollPane(availableList);
		availableScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		c.gridheight = 1;
		c.gridwidth = 5;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.WEST;
		selectColumnsPanel.add(availableLabel,c);
	
		c.gridy = 1;
		// The available list spans 17 grid rows, so it sits beside both the correlation block
		// (rows 0 to 4) and the target block (rows 6 to 10) in column 6.
		c.gridheight = 17;
		c.weightx = 1;
		c.weighty = 1;
		selectColumnsPanel.add(availableScrollPane,c);

		JButton addButton = new JButton(addAction);
		JButton removeButton = new JButton(removeAction);

		JButton addTargetButton = new JButton(addTargetAction);
		JButton removeTargetButton = new JButton(removeTargetAction);

		// Column 5 holds the buttons: rows 1 and 2 beside the correlation list, rows 7 and 8
		// beside the target list; NONE keeps them at their preferred size.
		c.gridx = 5;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(3,10,3,10);
		c.fill = GridBagConstraints.NONE;
		selectColumnsPanel.add(addButton,c);
		c.gridy = 2;
		selectColumnsPanel.add(removeButton,c);

		c.gridy = 7;
		selectColumnsPanel.add(addTargetButton,c);
		c.gridy = 8;
		selectColumnsPanel.add(removeTargetButton,c);

		JLabel correlationLabel = new JLabel(MinerApp.getText("CorrelationsDialog_correlationColumns"));
		correlationLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
		correlationListModel= new DNDListModel();
		correlationList = new DNDList(correlationListModel);
		correlationList.setCellRenderer(renderer);
		correlationScrollPane = new SortingScrollPane(correlationList);
		correlationScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		JLabel targetLabel = new JLabel(MinerApp.getText("CorrelationsDialog_targetColumns"));
		targetLabel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
		targetListModel= new DNDListModel();
		targetList = new DNDList(targetListModel);
		targetList.setCellRenderer(renderer);
		targetScrollPane = new SortingScrollPane(targetList);
		targetScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		c.gridx = 6;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 5;
		c.weightx = 0;
		c.weighty = 0;
		// The constraints object is reused, so every field set for the buttons, insets included,
		// is reset before placing the right-hand lists.
		c.insets = new Insets(0,0,0,0);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		selectColumnsPanel.add(correlationLabel,c);

		c.gridy = 1;
		c.gridheight = 4;
		c.weightx = 1;
		c.weighty = 1;
		selectColumnsPanel.add(correlationScrollPane,c);
			
		c.gridy = 6;
		c.gridheight = 1;
		c.weightx = 0;
		c.weighty = 0;
		selectColumnsPanel.add(targetLabel,c);

		c.gridy = 7;
		c.gridheight = 4;
		c.weightx = 1;
		c.weighty = 1;
		selectColumnsPanel.add(targetScrollPane,c);

		JPanel checkBoxPanel = new JPanel(new GridLayout(2,1));
		checkBoxPanel.setBorder(BorderFactory.createCompoundBorder(
										 BorderFactory.createTitledBorder(
											 MinerApp.getText("CorrelationsDialog_options")
										 ),
										 BorderFactory.createEmptyBorder(5,5,5,5))
									);
		correlationsCheckBox = new JRadioButton(MinerApp.getText("CorrelationsDialog_correlations"));
		// The mnemonic is the first character of the hotkey text, so that text must not be empty.
		correlationsCheckBox.setMnemonic((MinerApp.getText("CorrelationsDialog_correlationsHotkey")).charAt(0));
		covariancesCheckBox = new JRadioButton(MinerApp.getText("CorrelationsDialog_covariances"));
		covariancesCheckBox.setMnemonic((MinerApp.getText("CorrelationsDialog_covariancesHotkey")).charAt(0));

		// Grouping makes the two output options mutually exclusive.
		ButtonGroup radioButtons = new ButtonGroup();
		radioButtons.add(correlationsCheckBox);
		radioButtons.add(covariancesCheckBox);
				
		checkBoxPanel.add(correlationsCheckBox);
		checkBoxPanel.add(covariancesCheckBox);

		JPanel optionsPanel = new JPanel(new BorderLayout());
		optionsPanel.add(selectColumnsPanel, BorderLayout.CENTER);
		optionsPanel.add(checkBoxPanel, BorderLayout.SOUTH);

		return(optionsPanel);
		
	}

}
