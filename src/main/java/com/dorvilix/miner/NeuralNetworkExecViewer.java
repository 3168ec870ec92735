/*
 * Connects a running neural-network training job to its NeuralNetViewer window. The constructor
 * creates and shows the viewer. The public methods forward per-epoch progress hashtables, label
 * refreshes, final weights XML, node and worksheet identity, and model properties to it. Training
 * options (weight file names, jitter flag, weights request and terminate option) are simply stored
 * and read back through getters. Forwarding of progress, labels and weights catches and prints any
 * exception.
 */
package com.dorvilix.miner;

import java.util.Hashtable;

import javax.swing.JTextArea;

public class NeuralNetworkExecViewer extends ExecViewer {

    private NeuralNetViewer m_frame;
    private JTextArea m_textArea = null;

    private String m_saveWeightsFile = null;
    private String m_retrieveWeightsFile = null;
    private String m_bestWeightsFile = null;
    private boolean m_jitter = false;
    private boolean m_weightArrayRequested = true;
    private int m_terminateOption = 0;

    /**
     * Keys of the hashtables passed to appendData. NeuralNetGraphPanel reads the epoch, dev,
     * validatedev and bestEpoch entries as numeric strings.
     */
    public static String EPOCH_TAG = "epoch";
    public static String DEV_TAG = "dev";
    public static String DELTADEV_TAG = "deltadev";
    public static String VALIDATEDEV_TAG = "validatedev";
    public static String BEST_WEIGHTS_EPOCH_NUM_TAG = "bestEpoch";
    public static String ACCURACY_TAG = "accuracy";
    public static String XTPROPS_TAG = "xtprops";
    public static String NODENAME_TAG = "nodename";
    public static String NODEID_TAG = "nodeID";
    public static String METADATA_TAG = "metadata";
    public static String FITTEDMODEL_TAG = "fittedModel";
    public static String CURRENT_WEIGHTS_TAG = "currentWeights";
    public static String SEARCH_COMPLETE_TAG = "searchComplete";
    public static String IS_REGRESSION_TAG = "isRegression";

  /**
   * Values accepted by setTerminateOption; 0 means training is not ended by the viewer.
   */
  public static final int NNET_NO_TERMINATE = 0;
  public static final int NNET_TERMINATE_WITH_BEST = 1;
  public static final int NNET_TERMINATE_WITH_LAST = 2;
  public static final int NNET_TERMINATE_WITH_SAVED = 3;


  /**
  * Create a neural net exec viewer with an empty title.
  */
  public NeuralNetworkExecViewer()
  {
    // The viewer starts with an empty title; setNodeName sets it later.
    m_frame = new NeuralNetViewer(this, "", true);
    m_frame.showGraph();
  }

	/**
	 * Shared by every instance and built lazily on the first show call.
	 */
	private static Hashtable EMPTY_DATA = null;

 	/**
    *  show:  activates dialog box for this viewer of training process
 	 */
	public void show()
	{
		// An all-zero record with epoch "0", so the graph panel reads zero points and starts from
		// an empty state.
		if (EMPTY_DATA == null) {
			EMPTY_DATA = new Hashtable();
			EMPTY_DATA.put(DEV_TAG, "0");
			EMPTY_DATA.put(VALIDATEDEV_TAG, "0");
			EMPTY_DATA.put(BEST_WEIGHTS_EPOCH_NUM_TAG, "0");
			EMPTY_DATA.put(EPOCH_TAG, "0");
			EMPTY_DATA.put(SEARCH_COMPLETE_TAG, new Boolean(false));
		}

		// Sent before the dialog is initialized, so the graph is reset before it is shown.
		appendData(EMPTY_DATA);

		// activate the dialog
		m_frame.initializeDialog();
		m_frame.showGraph();
	}

  /**
    * Command to close the exec viewer; nothing is done here.
  */

  public void	closeExecViewer()
  {
  }


  /**
    * Passes the NN's training progress data on to the viewer frame.
  */

  public void	appendData(Hashtable data)
  {
  	// Any exception from the viewer is printed and not rethrown, so one bad record does not stop
  	// the caller.
  	try
    {
			m_frame.updateGUI(data);
 		}
    catch (Exception e)
    {
  		e.printStackTrace();
 		}
  }

  public void updateLabels() {
    try
      {
        m_frame.updateLabels();
      }
    catch (Exception e)
      {
        e.printStackTrace();
      }
  }

  //Passes the final weights XML on to the viewer frame
  public void	loadFinalWeights(String XML)
  {
  	try
    {
			m_frame.loadFinalWeights(XML);
 		}
    catch (Exception e)
    {
  		e.printStackTrace();
 		}
  }

  /**
   * Store the node name of this ExecViewer and update
   * the title of the window accordingly.
   */
  public void setNodeName(String nodeName)
  {
    m_nodeName = nodeName;
    m_frame.setViewerTitle(nodeName);
  }

  /**
    * Set the node id of this ExecViewer
  */
  public void setNodeID(String nodeID)
  {
    m_nodeID = nodeID;
    m_frame.setNodeId(nodeID);
  }

  /**
    * Set the worksheet id of this ExecViewer
  */
  public void setWorksheetID(String worksheetID)
  {
    m_worksheetID = worksheetID;
    m_frame.setWorksheetId(worksheetID);
  }

  public void setNeuralNetProps(Hashtable nodeData)
  {
    // The casts throw ClassCastException on a value of the wrong type; a missing key passes null
    // through.
    XTProps nodeProps = (XTProps)nodeData.get(XTPROPS_TAG);
    XTMetaData metadata = (XTMetaData)nodeData.get(METADATA_TAG);
    XMLTree fitted = (XMLTree) nodeData.get(FITTEDMODEL_TAG);

    // Kept in the inherited fields as well as handed to the frame.
    this.m_metadata = metadata;
    this.m_nodeProps = nodeProps;
    m_frame.setConfigData(nodeProps,metadata, fitted);
  }

  public void setIsRegression(boolean isRegression) {
      m_frame.setIsRegression( isRegression );
  }

  //Stores the terminate option; unknown values fall back to no termination
  public void setTerminateOption(int opt)
    {
      // Example: 2 is stored as given, while 7 becomes NNET_NO_TERMINATE.
      switch (opt)
        {
        case NNET_TERMINATE_WITH_BEST:
              m_terminateOption = opt;
              break;
        case NNET_TERMINATE_WITH_LAST:
              m_terminateOption = opt;
              break;
        case NNET_TERMINATE_WITH_SAVED:
              m_terminateOption = opt;
              break;
        default:
              m_terminateOption = 0;
              break;
        }
    }

  public int getTerminateOption()
    {
      return m_terminateOption ;
    }

      public boolean isWeightsRequested() {
          return m_weightArrayRequested;
      }

      public void setWeightsRequested(boolean weightsRequested) {
          this.m_weightArrayRequested = weightsRequested;
      }

      public String getSaveWeightsFile() {
          return m_saveWeightsFile;
      }

      public void setSaveWeightsFile(String file) {
          m_saveWeightsFile = file;
      }

      public String getSaveBestWeightsFile() {
          return m_bestWeightsFile;
      }

      public void setSaveBestWeightsFile(String file) {
          m_bestWeightsFile = file;
      }

      /**
       * Returns the flag set by setJitterWeightsFlag, false by default.
       */
      public boolean isJitterbWeightsRequested() {
          return m_jitter;
      }

      public String getRetrieveWeightsFile() {
          return m_retrieveWeightsFile;
      }

      public void setRetrieveWeightsFile(String file) {
          m_retrieveWeightsFile = file;
      }

      public void setJitterWeightsFlag(boolean jitter) {
          m_jitter = jitter;
      }
}//end of class NeuralNetworkExecViewer
