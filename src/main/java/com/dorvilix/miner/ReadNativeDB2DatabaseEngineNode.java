/*
 * Engine side of the native DB2 read node. procCreate supplies a CNKProcFile, and
 * procSetProperties configures it for reading from the dbUser, dbPassword, dbDatabase, dbTable and
 * dbSql properties, each defaulting to empty.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * Engine node for reading from a native DB2 database.
 *
 */
public class ReadNativeDB2DatabaseEngineNode extends ReadDatabaseEngineNode
{
  public ReadNativeDB2DatabaseEngineNode()
  {
  	super();
  }
 
  public CNKProc procCreate() throws Exception
  {
    CNKProcFile proc = new CNKProcFile();

    return proc; 
  }
  
  public void procSetProperties(CNKProc proc, XTProps props)
  {
	CNKProcFile fProc = (CNKProcFile)proc;
	
	fProc.setRead(true);
	    
	fProc.setFileType("NativeDB2");
	
	String dbUser = props.getValue("dbUser", "");
	String dbPassword = props.getValue("dbPassword", "");
	String dbDatabase = props.getValue("dbDatabase", "");
	String dbTable = props.getValue("dbTable", "");
	String dbSql = props.getValue("dbSql", "");
	  
	// The password is logged only as five asterisks, or as nothing when it is empty.
	printlnDebug("reading DB2: user=" + dbUser + ",password=" + (dbPassword.equals("") ? "" : "*****") + ",dsn=" + dbDatabase + ",table=" + dbTable + ",sql=" + dbSql);
	  
	fProc.setDBUser(dbUser);
	fProc.setDBPassword(dbPassword);
	fProc.setDBDatabase(dbDatabase);
	// Server and connection are set to empty strings because no property supplies them.
	fProc.setDBServer("");
	fProc.setDBConnection("");
	fProc.setDBTable(dbTable);
	fProc.setDBSql(dbSql);
		
	setFileProcColumns(fProc, props);
	
	setFileRange(fProc, props);
	  
    return;
  }
}
