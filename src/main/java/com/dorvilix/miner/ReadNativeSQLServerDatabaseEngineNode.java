/*
 * Sets up a file-reading process for a native SQL Server source and refuses to run on platforms
 * other than Windows. procCreate builds the process, and procSetProperties copies user, password,
 * database, server, table and SQL from the node properties into it.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcFile;

/**
 * The NodeEngine for the ReadNativeSQLServerDatabase activity.
 */


// NOTE: We need to check if we are on a Windows OS
public class ReadNativeSQLServerDatabaseEngineNode extends ReadDatabaseEngineNode {
   public CNKProc procCreate() throws Exception {
      // This check runs before the process is created, so on any other platform no process is
      // built and the caller receives the exception.
      if (!MinerApp.isWindowsOS()) {
         throw new Exception("Cannot execute node on this platform.");
      }

      CNKProcFile proc = new CNKProcFile();
      return proc;
   }


   public void procSetProperties(CNKProc proc, XTProps props) {
      CNKProcFile fProc = (CNKProcFile)proc;
      fProc.setRead(true);
      fProc.setFileType("NativeSQLServer");
      String dbUser = props.getValue("dbUser", "");
      String dbPassword = props.getValue("dbPassword", "");
      String dbDatabase = props.getValue("dbDatabase", "");
      String dbServer = props.getValue("dbServer", "");
      String dbTable = props.getValue("dbTable", "");
      String dbSql = props.getValue("dbSql", "");
      // The database name is logged under the label dsn. The password appears as five asterisks
      // unless it is empty.
      printlnDebug("reading SQL Server: user=" + dbUser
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
}
