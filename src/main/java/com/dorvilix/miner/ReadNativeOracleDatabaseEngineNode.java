/*
 * Sets up a file-reading process for a native Oracle source from the node's properties. procCreate
 * makes the process, and procSetProperties then fills it.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * The NodeEngine for the ReadNativeOracleDatabase activity.
 */
public class ReadNativeOracleDatabaseEngineNode extends ReadDatabaseEngineNode {
	public CNKProc procCreate() throws Exception {
		CNKProcFile proc = new CNKProcFile();
		return proc;
	}

	public void procSetProperties(CNKProc proc, XTProps props) {
		// The cast relies on proc coming from procCreate; any other CNKProc type throws
		// ClassCastException.
		CNKProcFile fProc = (CNKProcFile) proc;
		fProc.setRead(true);
		fProc.setFileType("NativeOracle");
		String dbUser = props.getValue("dbUser", "");
		String dbPassword = props.getValue("dbPassword", "");
		String dbServer = props.getValue("dbServer", "");
		String dbTable = props.getValue("dbTable", "");
		String dbSql = props.getValue("dbSql", "");
		// Missing properties read as empty strings. The log shows the password as five asterisks
		// when it is set and as nothing when it is empty.
		printlnDebug("reading Oracle: user=" + dbUser
			     + ",password=" + (dbPassword.equals("") ? "" : "*****")
			     + ",server=" + dbServer
			     + ",table=" + dbTable
			     + ",sql=" + dbSql);
		fProc.setDBUser(dbUser);
		fProc.setDBPassword(dbPassword);
		fProc.setDBDatabase("");
		fProc.setDBServer(dbServer);
		fProc.setDBConnection("");
		fProc.setDBTable(dbTable);
		fProc.setDBSql(dbSql);
		setFileProcColumns(fProc, props);
		setFileRange(fProc, props);
	}
}
