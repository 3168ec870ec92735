/*
 * Node model for the missing-values activity: it opens the shared properties dialog and checks
 * whether the stored properties are complete enough to run.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class MissingValuesNodeModel
	extends ActivityNodeModel
{

	public MissingValuesNodeModel( Element elt )
	{
		super(elt);

	}

	public MissingValuesNodeModel( XTNetwork.NodeInfo elt )
	{
		super(elt);
	}


	public void showPropertiesDialog(boolean modality)
	{
		NodeDialog dialog = MissingValuesDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}

	public boolean isPropertiesValid()
	{
		// Valid when the columns list is non-empty and every name in it exists in the input.
		// Otherwise, legacy outgoingColumns names must exist, and then any non-empty method
		// suffices except replaceWithConstant, which needs both numeric and categorical constants.
		boolean valid = false;
		XTProps props = getXTProps();
		String method = props.getValue("method");
		try {
			if (isInputValid()) {
				XTMetaData md = getInputMetaData(0);
				Vector columns = props.getSubProperties( "columns" );
				if (columns.size() == 0)
					columns = props.getSubProperties( "outgoingColumns" );
				else
				{
					valid = true;
				}

				for (int i = columns.size() - 1; i >= 0; i--)
				{
					if (md.nameToOrdinal ((String)columns.get(i)) == -1)
					{
						return false;
					}
				}
			}
		} catch (Exception e) {
			// fall through to the method check
		}
		if (valid)
			return true;
		
		if (method.length() > 0)
		{
			if (method.equals("replaceWithConstant"))
			{
				if (props.getValue("numericConstant").length() > 0 && props.getValue("categoricalConstant").length() > 0)
				{
					valid = true;
				}
			}	
			else
				valid = true;	
		}
		return valid;
	}
}
