/*
 * Declares what a network node exposes for viewing: its id, port counts, whether it is computed,
 * metadata per input and output port, port labels and ids, a parent model per input and a grid
 * data source per port.
 */
package com.dorvilix.miner;

public interface Viewable
{
	public int getID();

	public int getNumInputLinks();

	public int getNumInputs();

	public int getNumOutputs();
	
	public boolean isComputed();
	
	public void showDataViewer(int portNum);

	public WorksheetDocument getWorksheetDocument();

	public XTMetaData getInputMetaData(int port) throws Exception;

	public XTMetaData getOutputMetaData(int outputNum) throws Exception;

	public ActivityNodeModel getAParentModel(int input);

	public String getPortToolTip(boolean isOutput, int index);

	public String getNodeID(boolean isOutput, int index);
	
	public GridDataSource getDataSource(int portNum, boolean isOutput);
}
