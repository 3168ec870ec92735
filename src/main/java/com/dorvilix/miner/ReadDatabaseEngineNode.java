/*
 * Sets up a native file process that reads a table over ODBC, using the connection, user,
 * password, data source, table and SQL values stored in the node properties.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

public class
ReadDatabaseEngineNode
extends ReadOtherFileEngineNode
{
	@Override
	public
	CNKProc
	procCreate()
	throws Exception
	{
		// The node runs only on Windows; on any other platform, creating it fails with an
		// exception.
		if (!MinerApp.isWindowsOS())
		{
			throw new Exception("Cannot execute node on this platform.");
		}

		CNKProcFile proc = new CNKProcFile();
		return proc;
	}

	@Override
	public void
	procSetProperties(CNKProc cProc, XTProps props)
	{
		CNKProcFile fProc = (CNKProcFile) cProc;

		fProc.setRead(true);

		fProc.setFileType("ODBC");

		String dbConnection           = props.getValue("odbcConnection",           "");
		String dbUser                 = props.getValue("dbUser",                 "");
		String dbPassword             = props.getValue("dbPassword",             "");
		String dbDatabase             = props.getValue("dbDatabase",             "");
		String dbTable                = props.getValue("dbTable",                "");
		String dbSql                  = props.getValue("dbSql",                  "");

		// Logs the settings, with a non-empty password shown as stars.
		printlnDebug("reading ODBC: user=" + dbUser + ",password=" + (dbPassword.equals("") ? "" : "*****") + ",dsn=" + dbDatabase + ",table=" + dbTable + ",sql=" + dbSql);

		fProc.setDBUser(dbUser);
		fProc.setDBPassword(dbPassword);
		fProc.setDBDatabase(dbDatabase);
		// No server is passed on: the process always gets an empty value here.
		fProc.setDBServer("");
		fProc.setDBConnection(dbConnection);
		fProc.setDBTable(dbTable);
		fProc.setDBSql(dbSql);

		setFileProcColumns(fProc, props);
		setFileRange(fProc, props);
  	}
}
