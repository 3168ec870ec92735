package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class UnstackNodeModel extends ActivityNodeModel
{

	/**
	 * Constructor
	 */
	public UnstackNodeModel(Element elt)
	{
		super(elt);
	}

	/**
	 * Constructor from node info
	 */
	public UnstackNodeModel(XTNetwork.NodeInfo elt)
	{
		super(elt);
	}

	/**
	 * Check to see that the input columns match the property names
	 */
	public boolean isPropertiesValid()
	{
		XTProps props = getXTProps();
		Vector groupColumns = props.getSubProperties(UnstackEngineNode.GROUP_COLUMNS_ATTRIBUTE_TAG);
		Vector keyColumns = props.getSubProperties(UnstackEngineNode.KEY_COLUMNS_ATTRIBUTE_TAG);
		String valueColumn = props.getValue(UnstackEngineNode.VALUE_COLUMN_ATTRIBUTE_TAG);

		try
		{
			if (isInputValid())
			{
				XTMetaData md = getInputMetaData(0);
				for (int i = groupColumns.size() - 1; i >= 0; --i)
				{
					if (md.nameToOrdinal((String) groupColumns.get(i)) == -1)
						return false;
				}
				for (int i = keyColumns.size() - 1; i >= 0; --i)
				{
					if (md.nameToOrdinal((String) keyColumns.get(i)) == -1)
						return false;
				}
				if (md.nameToOrdinal(valueColumn) == -1)
					return false;
			}
		}
		catch (Exception e)
		{
			// ignore
		}

		// At least one group column and one key column are required.
		return (groupColumns.size() > 0 && keyColumns.size() > 0);
	}

	/**
	 * Shows the node dialog.
	 * 
	 * @param modality
	 *            if true, the node dialog will be displayed as modal otherwise,
	 *            it's modeless.
	 */
	public void showPropertiesDialog(boolean modality)
	{
		NodeDialog dialog = UnstackDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}
}
