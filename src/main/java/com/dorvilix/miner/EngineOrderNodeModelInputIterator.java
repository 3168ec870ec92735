package com.dorvilix.miner;

import java.util.Iterator;

/**
 * Walks the inputs of a model by index. Each step asks the engine for the input's node ID and maps
 * it to a parent model. remove does nothing.
 */
public class EngineOrderNodeModelInputIterator implements Iterator {
	private ActivityNodeModel m_model = null;
	private int m_currentInput = 0;
	private int m_totalInputs = 0;
	private Object[] args = new Object[1];
	/**
	 * Iterate over the node models, in file order (This is used for the engine)
	 * @param model the model to iterate over, puts the inputs in file order.
	 */
	public EngineOrderNodeModelInputIterator(ActivityNodeModel model) {
		m_model = model;
		m_totalInputs = m_model.getExistingNumberInputs();

		try {
			// Any failure of this call is printed and ignored, so construction always completes.
			m_model.getInputMetaData(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getInputNumber() {
		return m_currentInput;
	}

	public boolean hasNext() {
		return (m_currentInput < m_totalInputs);
	}

	public Object next() {
		Object obj = peekInputModel();
		m_currentInput++;
		return obj;
	}

	public XTMetaData peekInputMetaData() {
		try {
			Object[] args = new Object[] { new Integer(m_currentInput)};
			XTMetaData md = (XTMetaData) m_model.sendMessageToEngine("getInputMetaData", args);
			return md;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	//This may find the input model, the parent of this node.
	public ActivityNodeModel peekInputModel() {
		try {
			Object[] args = new Object[] { new Integer(m_currentInput)};
			String strNodeID = (String) m_model.sendMessageToEngine("getInputNodeID", args);

			int nodeID = Integer.parseInt(strNodeID);
			//now search through the models input list to find it's parent.
			ActivityNodeModel aModel = null;
			// Searches the parent models for the engine-reported ID. Returns null if no parent
			// matches, or when any exception occurs, including a node ID that is not a number.
			int m = 0;
			aModel = m_model.getAParentModel(m);
			while (aModel.getID() != nodeID && m < m_totalInputs) {
				aModel = m_model.getAParentModel(m++);
			}
			if (aModel.getID() != nodeID) {
				return null;
			}

			return aModel;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void remove() {}
}
