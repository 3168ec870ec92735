package com.dorvilix.miner;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

//--------------------------------
// Maps worksheet IDs to engine network managers
//--------------------------------
public class EngineWorksheetManager
{
    // PUBLIC METHODS

    // get the network manager or node for a message
    // (if worksheetID is empty or nodeID is empty, return the object containing them as parts)
    public EngineNetworkManager getNetworkManager(String worksheetID)
    {
        if (worksheetID == null || worksheetID.length() == 0)
            return null;
        Object obj = m_worksheetIDToNetworkHash.get(worksheetID);
        return (EngineNetworkManager) obj;
    }
    public Object getMessageSendee(String worksheetID, String nodeID)
    {
        // An empty worksheetID addresses this manager itself; a null or unknown worksheetID still
        // yields null from the lookup.
        if (worksheetID == null || worksheetID.length() == 0)
            return this;
        EngineNetworkManager mgr = getNetworkManager(worksheetID);
        // With no nodeID the message goes to the network manager; an unknown worksheetID returns
        // null regardless of nodeID.
        if (mgr != null && nodeID != null && nodeID.length() != 0)
            return mgr.getNode(nodeID);
        return mgr;
    }

    // create an empty engine network manager and return a new worksheetID
    public String createEngineNetworkManager(String worksheetDir, String imwPath, boolean imwIsReadOnly)
	    throws Exception
    {
        String worksheetID = getNewWorksheetID(worksheetDir);
        EngineNetworkManager netMgr = new EngineNetworkManager(worksheetID, worksheetDir,
                imwPath, imwIsReadOnly);
        m_worksheetIDToNetworkHash.put(worksheetID, netMgr);
        return worksheetID;
    }

    // register a network manager under a worksheetID
    public void registerEngineNetworkManager(String worksheetID, EngineNetworkManager netMgr)
    {
        // Replaces any manager already registered under this ID without closing it.
        m_worksheetIDToNetworkHash.put(worksheetID, netMgr);
    }

    // delete a worksheetID/netMgr association
    public void closeWorksheet(String worksheetID) throws Exception
    {
        EngineNetworkManager mgr = getNetworkManager(worksheetID);
        if (mgr == null)
            return;
        // The manager is closed before its entry is removed, so if closeWorksheet throws, the
        // worksheet stays registered and can be found again.
        mgr.closeWorksheet();
        m_worksheetIDToNetworkHash.remove(worksheetID);
    }
    
    // store GUI global options in all worksheets
    public void storeGuiGlobalOptionsInAllWorksheets(XTProps guiOptions)
    {
    	// Hashtable enumeration is not a snapshot, so adding or closing worksheets during this
    	// loop can interfere with it.
    	Enumeration e = m_worksheetIDToNetworkHash.elements();
    	while (e.hasMoreElements())
    	{
    		EngineNetworkManager netMgr = (EngineNetworkManager) e.nextElement();
    		netMgr.storeGuiGlobalOptions(guiOptions);
    	}
    }
    
    // PRIVATE
    private Hashtable m_worksheetIDToNetworkHash = new Hashtable();
    private String getNewWorksheetID(String filename)
    {
        // make the worksheet ID from the filename
        String id = null;
        if (filename != null && !filename.equals(""))
        {
            File f = new File(filename);
            // Only the last path component is used, so worksheets in different directories with
            // the same file name get distinct IDs only through the suffix below.
            id = f.getName();   // leave off leading directories
        }
        if (id == null || id.length() == 0)
            id = "worksheet";
        // Duplicate IDs get a numeric suffix starting at 2, e.g. "model.imw" is taken so the next
        // becomes "model.imw2". If every suffix 2..999 is taken, the base ID is returned unchanged
        // and the later put replaces the existing manager.
        if (m_worksheetIDToNetworkHash.containsKey(id))
        {
            for (int i=2; i<1000; i++)
            {
                if (!m_worksheetIDToNetworkHash.containsKey(id + i))
                {
                    id = id + i;
                    break;
                }
            }
        }
        return id;
    }
}
