package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;


/**
 * Engine side of the database write node. It runs only on Windows and passes the node properties
 * to a file proc set up for ODBC.
 */
public class WriteDatabaseEngineNode extends WriteOtherFileEngineNode
{

    public WriteDatabaseEngineNode()
    {
        super();
    }


    // called when an engine proc is needed
    public CNKProc procCreate() throws Exception
    {
        // Checked both when the proc is created and when its properties are set, so a network
        // loaded elsewhere fails in either path.
        if(! MinerApp.isWindowsOS() )
            throw new Exception("Cannot execute node on this platform.");

        CNKProcFile proc = new CNKProcFile();
        return proc;
    }


    // called when an engine proc is to be initialized from gui dialog

    public void procSetProperties(CNKProc proc) throws Exception
    {
        XTProps props = getNodeProperties();

        procSetProperties(proc, props);
    }

    // called when an engine proc is to be initialized from saved engine props
    public void procSetProperties(CNKProc proc, XTProps props) throws Exception
    {

        if(! MinerApp.isWindowsOS() )
            throw new Exception("Cannot execute node on this platform.");

        procSetWriteDBProperties(proc,
                         props,
                        "ODBC", // access, dBase, sql server, etc.
                        true,   // set up Database name
                        false);  // no Server name used
    }

    /**
     * Fills a write proc from props. Passing false for setDatabase or setServer forces that value
     * to "", whatever is saved; subclasses can pass another fileType.
     */
    public void procSetWriteDBProperties(CNKProc proc, XTProps props, String fileType, boolean setDatabase, boolean setServer) throws Exception
    {
        CNKProcFile fProc = (CNKProcFile) proc;

        fProc.setRead(false);
        fProc.setFileType(fileType);

        setFileProcWriteCommon(fProc, props);

        // Database
        String dbConnection = props.getValue("odbcConnection", "");

        String dbUser = props.getValue("dbUser", "");
        String dbPassword = props.getValue("dbPassword", "");

        String dbDatabase = !setDatabase ? "" : props.getValue("dbDatabase", "");
        String dbServer   = !setServer   ? "" : props.getValue("dbServer"  , "");
        String dbTable   =  props.getValue("dbTable"   , "");


        // Same default rule as the dialog: if dbWriteOption is missing, dbAppend chooses append,
        // otherwise overwrite.
        String writeOptionDefault =
            props.getBoolean("dbAppend", false) ? "append" : "overwrite";
        String dbWriteOption = props.getValue("dbWriteOption", writeOptionDefault);

        // The log masks a non-empty password with asterisks and shows an empty one as empty.
        printlnDebug("writing " + fileType + ": user=" + dbUser
                                + ",password=" + (dbPassword.equals("") ? "" : "*****")
                                + ",db=" + dbDatabase
                                + ",server=" + dbServer
                                + ",table=" + dbTable
                                + ",w.opt=" + dbWriteOption);

        fProc.setDBUser(dbUser);
        fProc.setDBPassword(dbPassword);
        fProc.setDBDatabase(dbDatabase);
        fProc.setDBServer(dbServer);
        fProc.setDBConnection(dbConnection);
        fProc.setDBTable(dbTable);
        // The SQL statement is always cleared, because a write names a table instead.
        fProc.setDBSql("");
        fProc.setDBWriteOption(dbWriteOption);

    }

 /**
     * Returns what we require out of the input connected to the indexed input pin.
     * Used to determine if the network can run, and to automatically invalidate
     * and run predecessor nodes if a connected input is not valid.
     */
    public InputRequirements getInputRequirements(int inputNum)
    {
        // Requires only the minimum from any connected input, whichever input index is asked
        // about.
        return InputRequirements.getMinRequirements();
    }

}
