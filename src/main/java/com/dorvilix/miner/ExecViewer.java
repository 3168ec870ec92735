package com.dorvilix.miner;

public class ExecViewer
{
    String m_worksheetID = null;
    String m_nodeID = null;
    String m_nodeName = null;

    XTProps m_nodeProps = null;
    XTMetaData m_metadata = null;

    boolean m_isRegression = true;

    private boolean m_userStopRequested = false;
    private boolean m_userPauseRequested = false;
    private boolean m_userFailRequested = false;

    // PUBLIC METHODS
    // set the isRegression flag
    public void setIsRegression(Boolean b)
    {
        // A null argument leaves the current flag as it is.
        if (b != null)
            m_isRegression = b.booleanValue();
    }

    // set the worksheetID and nodeID
    public void setWorksheetID(String worksheetID)
    {
        m_worksheetID = worksheetID;
    }
    public void setNodeID(String nodeID)
    {
        m_nodeID = nodeID;
    }
    public void setConfigData(XTProps nodeProps, XTMetaData metadata)
    {
        m_metadata = metadata;
        m_nodeProps = nodeProps;
    }
    public void setNodeName(String nodeName)
    {
        m_nodeName = nodeName;
    }

    // initialize the exec viewer for a run
    public void initialize()
    {
        // Every run restarts with the regression flag set and all user requests cleared, whatever
        // setIsRegression set before.
        m_isRegression = true;
        m_userStopRequested = false;
        m_userPauseRequested = false;
        m_userFailRequested = false;
    }
    
    // show the exec viewer
    public void show()
    {
    }

    // close the exec viewer
    public void closeExecViewer()
    {
    }

    // send a message to the engine
    public Object sendMessageToEngineNode(String msg, Object[] args)
    {
        return sendMessageToEngineNode(m_nodeID, msg, args);
    }
    public Object sendMessageToEngineNode(String nodeID, String msg, Object[] args)
    {
        Object val = GuiMessageHandler.sendMessageToEngine(m_worksheetID, nodeID, msg, args);
        return val;
    }

    // unlink this viewer from the node
    public void unlinkExecViewer()
    {
        // Requires the worksheet and node IDs to have been set; with nulls the unlink goes by
        // those null IDs.
        MinerApp.unlinkExecViewer(m_worksheetID, m_nodeID);
    }

    // see if the user requested a stop or pause or fail
    public boolean isUserStopRequested()
    {
        return m_userStopRequested;
    }
    public boolean isUserFailRequested()
    {
        return m_userFailRequested;
    }
    public boolean isUserPauseRequested()
    {
        return m_userPauseRequested;
    }

    public void pause()
    {
        m_userPauseRequested = true;
    }
    public void finishNode()
    {
        m_userStopRequested = true;
    }
    public void finishNodeFail()
    {
        // A failure request is also a stop request, so code checking only isUserStopRequested
        // still ends the node.
        m_userStopRequested = true;
        m_userFailRequested = true;
    }
    public void continueRun()
    {
        // The pause flag is cleared before the engine is told to continue, so a query during the
        // continue already sees the run as unpaused.
        m_userPauseRequested = false;
        // The message is sent with no node ID, so it goes to the network manager, and the node to
        // continue travels in the arguments.
        sendMessageToEngineNode(null, "nodeExecContinue", new Object[] { m_nodeID });
    }
}
