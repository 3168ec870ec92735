package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * The NodeEngine for the ReadNativeSybaseDatabase activity.
 */
public class ReadNativeSybaseDatabaseEngineNode extends ReadDatabaseEngineNode {
	public CNKProc procCreate() throws Exception {
		CNKProcFile proc = new CNKProcFile();
		return proc;
	}

	/**
	 * Missing properties default to empty strings, and the connection string is always cleared.
	 */
	public void procSetProperties(CNKProc proc, XTProps props) {
		CNKProcFile fProc = (CNKProcFile) proc;
		fProc.setRead(true);
		fProc.setFileType("NativeSybase");
		String dbUser = props.getValue("dbUser", "");
		String dbPassword = props.getValue("dbPassword", "");
		String dbDatabase = props.getValue("dbDatabase", "");
		String dbServer = props.getValue("dbServer", "");
		String dbTable = props.getValue("dbTable", "");
		String dbSql = props.getValue("dbSql", "");
		// The password is logged only as asterisks, or as nothing when it is empty.
		printlnDebug("reading Sybase: user=" + dbUser
			     + ",password=" + (dbPassword.equals("") ? "" : "*****")
			     + ",server=" + dbServer
			     + ",dsn=" + dbDatabase
			     + ",table=" + dbTable
			     + ",sql=" + dbSql);
		fProc.setDBUser(dbUser);
		fProc.setDBPassword(dbPassword);
		fProc.setDBDatabase(dbDatabase);
		fProc.setDBServer(dbServer);
		fProc.setDBConnection("");
		fProc.setDBTable(dbTable);
		fProc.setDBSql(dbSql);
		setFileProcColumns(fProc, props);
		setFileRange(fProc, props);
	}

	// On interactive Solaris the base class calls below are run in the main
	// thread through these helpers.

	public void doSuperUpdateDataSourceInfo(XTProps currentProps, boolean getPreview) {
		super.updateDataSourceInfo(currentProps, getPreview);
	}

	/**
	 * Only on interactive Solaris is the base call moved to the main thread; everywhere else it
	 * runs on the caller's thread.
	 */
	public void updateDataSourceInfo(XTProps currentProps,boolean getPreview) {
		// Only on interactive Solaris
		if (MinerApp.isSolarisOS() && MinerApp.isInteractive()) {
			// Initialize properties objects
			final ReadNativeSybaseDatabaseEngineNode thisObj = this;
			final XTProps thisCurrentProps = currentProps;
			final boolean thisGetPreview = getPreview;
			// Create a runnable that calls the common method
			MinerApp.runInMainThread(new Runnable() {
				public void run() {
					// This goes through the public helper because an anonymous class cannot call
					// super on the outer object directly.
					thisObj.doSuperUpdateDataSourceInfo(thisCurrentProps,thisGetPreview);
				}
			});
		} else {
			// Run the common method
			super.updateDataSourceInfo(currentProps,getPreview);
		}
	}

	public XTProps doSuperGetAllTableNames(XTProps currentProps, int maxTableNames) {
		return super.getAllTableNames(currentProps, maxTableNames);
	}

	// Holds the table names computed by the runnable in the main thread
	private XTProps m_savedTableNames = null;

	/**
	 * The result is handed back through a field, so this relies on runInMainThread finishing the
	 * runnable before it returns. If it does not, the result read below is null.
	 */
	public XTProps getAllTableNames(XTProps currentProps, int maxTableNames) {
		// Only on interactive Solaris
		if (MinerApp.isSolarisOS() && MinerApp.isInteractive()) {
			// Initialize properties objects
			final ReadNativeSybaseDatabaseEngineNode thisObj = this;
			final XTProps thisCurrentProps = currentProps;
			final int thisMaxTableNames = maxTableNames;
			// The field is cleared first so that a stale result from an earlier call is never
			// returned.
			m_savedTableNames = null;
			// Create a runnable that calls the common method
			MinerApp.runInMainThread(new Runnable() {
				public void run() {
					thisObj.m_savedTableNames = thisObj.doSuperGetAllTableNames(thisCurrentProps,
							     thisMaxTableNames);
				}
			});
			// Retrieve the results from the instance variable
			XTProps tableNames = m_savedTableNames;
			// Clear the instance variable
			m_savedTableNames = null;
			// The field was cleared before returning so that it does not keep the table names
			// alive between calls.
			return tableNames;
		} else {
			// Run the common method
			return super.getAllTableNames(currentProps,maxTableNames);
		}
	}
}
