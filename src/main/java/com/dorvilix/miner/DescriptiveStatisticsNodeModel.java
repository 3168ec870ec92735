package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class DescriptiveStatisticsNodeModel extends ChartNodeModel
{
	public DescriptiveStatisticsNodeModel(Element elt)
	{
		super(elt);
	}
	
	public DescriptiveStatisticsNodeModel(XTNetwork.NodeInfo elt)
	{
		super(elt);
	}

	public void showPropertiesDialog(boolean modality)
	{
		NodeDialog dialog = DescriptiveStatisticsDialog.getInstance();
		dialog.setModal(modality);
   		dialog.show(this);
	}

	public boolean isPropertiesValid() 
	{
        return true;
	}
	
	/**
	 * Forces descriptive statistics to be shown
	 */
	protected boolean getShowStats()
	{
		return true;
	}
	
	/**
	 * Return the columns used by the dialog. We override this method,
	 * if the displayed column list is empty, to avoid sending more than
	 * 100 numeric columns to d-s.
	 */
	protected Vector getColumns(XTProps dialogProps, XTMetaData inputMD, String name)
	{
		Vector displayCols = super.getColumns(dialogProps, inputMD, name);
		// We don't need to limit the number of fields in "Group By" combo
		if (name.equals(ChartEngineNode.GROUPBY_ATTRIBUTE_TAG)) {
			return displayCols;
		}
		try {
			// An empty list means nothing was chosen in the dialog, so every numeric input column
			// is offered, up to a cap.
			if (displayCols.size() == 0) {
				Vector allCols = inputMD.getColumnNames();
				int numCols = allCols.size();
				// Walk backwards so that removing index i does not shift the columns still to be
				// checked. This relies on the metadata's column indices matching positions in
				// allCols.
				for (int i = numCols - 1; i >= 0; i--) {
					if (inputMD.isStringColumn(i) || inputMD.isDateTimeColumn(i)) {
						allCols.remove(i);
					}
				}
				// Keep at most the first 100 numeric columns. For example, 250 numeric columns are
				// cut to columns 0 through 99.
				if (allCols.size() <= 100) {
					displayCols = allCols;
				}
				else {
					// subList is only a view of allCols, so it is copied into its own Vector.
					displayCols = new Vector(allCols.subList(0, 100));
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return displayCols;
	}

}
