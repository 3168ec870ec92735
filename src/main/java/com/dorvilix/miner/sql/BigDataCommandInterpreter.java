package com.dorvilix.miner.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import com.dorvilix.miner.BDLList;
import com.dorvilix.miner.XTMetaData;

/**
 * Interprets an SQL statement over big data tables known only by their metadata, and answers the
 * metadata of its result, so the host learns the output schema of a SELECT before any rows move.
 * Parsing and name resolution are done by HSQLDB (org.hsqldb:hsqldb): each named table becomes an
 * empty table of a private in-memory database, and the statement is prepared against it.
 */
public class BigDataCommandInterpreter
{
   /** Returned when a statement cannot be interpreted or gives no result set. */
   public static final BDLList noResult = new BDLList(0);

   /**
    * Numbers each call's database, so no two calls share tables. It is changed only through the
    * synchronized nextDbNumber.
    */
   private static int m_dbCount = 0;

   public BigDataCommandInterpreter()
   {
   }

   /**
    * Prepares the statement against the tables named in the map (name to XTMetaData) and returns
    * the result's metadata as translated by BDLList.translateFromXTMetaData. A column taken
    * straight from a table keeps its type, role and string width; categorical columns start with
    * no levels and statistics are unknown, as for any node output before it runs. A statement
    * without a result set gives noResult; a malformed one throws.
    */
   public Object execute(String sql, Hashtable nameToXTMetaData) throws Exception
   {
      // A fresh in-memory HSQLDB database for each call. shutdown=true closes it when its last
      // connection closes, so con.close() below discards all its tables.
      String url = "jdbc:hsqldb:mem:bdci" + nextDbNumber() + ";shutdown=true";
      Connection con = DriverManager.getConnection(url, "SA", "");
      try
      {
         // stored table name -> metadata name, and per table stored column name -> ordinal
         HashMap tableNames = new HashMap();
         HashMap columnOrdinals = new HashMap();
         Statement st = con.createStatement();
         try
         {
            // First pass: reserve the table names already in their stored upper-case form. In the
            // second pass, a name whose upper case clashes with one of these stays as given. For
            // example, with SALES and Sales, Sales is stored as "Sales" and must be quoted.
            for (Enumeration e = nameToXTMetaData.keys(); e.hasMoreElements();)
            {
               String name = (String) e.nextElement();
               if (name.equals(storedName(name, new HashMap())))
                  tableNames.put(name, name);
            }
            Enumeration names = nameToXTMetaData.keys();
            while (names.hasMoreElements())
            {
               String name = (String) names.nextElement();
               XTMetaData md = (XTMetaData) nameToXTMetaData.get(name);
               String tableName = storedName(name, tableNames);
               // Maps the stored name back to its key in nameToXTMetaData. resultMetaData uses
               // this to find the input metadata of a result column.
               tableNames.put(tableName, name);
               HashMap ordinals = new HashMap();
               columnOrdinals.put(tableName, ordinals);
               // Creates a table with md's columns and no rows. If a CREATE fails, the exception
               // leaves execute, with the statement and connection closed by the finally blocks.
               st.execute(createTableSQL(tableName, md, ordinals));
            }
         }
         finally
         {
            st.close();
         }

         // Only prepared, never executed: HSQLDB resolves names and types against the empty
         // tables. Bad syntax or unknown names throw here.
         PreparedStatement ps = con.prepareStatement(sql);
         try
         {
            ResultSetMetaData rsmd = ps.getMetaData();
            // JDBC gives null metadata for a statement without a result set, such as an INSERT.
            if (rsmd == null)
               return noResult;
            return BDLList.translateFromXTMetaData(resultMetaData(rsmd,
                  nameToXTMetaData, tableNames, columnOrdinals));
         }
         finally
         {
            ps.close();
         }
      }
      finally
      {
         con.close();
      }
   }

   private static synchronized int nextDbNumber()
   {
      return ++m_dbCount;
   }

   /**
    * A plain name is stored upper case, so the statement may write it unquoted in any case; other
    * names, and names that would clash upper case, are stored as given and must be quoted.
    */
   private static String storedName(String name, java.util.Map taken)
   {
      String upper = name.toUpperCase();
      // Plain means a letter followed by letters, digits or underscores. "age" becomes AGE unless
      // taken holds AGE; "my col" stays as it is.
      if (name.matches("[A-Za-z][A-Za-z0-9_]*") && !taken.containsKey(upper))
         return upper;
      return name;
   }

   private static String quote(String name)
   {
      // Doubles embedded double quotes, so a"b becomes "a""b".
      return "\"" + name.replace("\"", "\"\"") + "\"";
   }

   private static String createTableSQL(String tableName, XTMetaData md,
         HashMap ordinals)
   {
      StringBuffer buf = new StringBuffer("CREATE TABLE ");
      buf.append(quote(tableName)).append(" (");
      // A null md is treated as having no columns.
      int numColumns = (md == null) ? 0 : md.getNumColumns();
      // Same two passes as for table names: column names already in stored form are reserved
      // first. In the end, ordinals maps each stored column name to its ordinal in md.
      for (int col = 0; col < numColumns; ++col)
      {
         String name = md.ordinalToName(col);
         if (name.equals(storedName(name, new HashMap())))
            ordinals.put(name, Integer.valueOf(col));
      }
      for (int col = 0; col < numColumns; ++col)
      {
         String colName = storedName(md.ordinalToName(col), ordinals);
         ordinals.put(colName, Integer.valueOf(col));
         if (col > 0)
            buf.append(", ");
         buf.append(quote(colName)).append(' ').append(sqlType(md, col));
      }
      buf.append(')');
      return buf.toString();
   }

   /**
    * Only type and width matter here, as the table never holds rows.
    */
   private static String sqlType(XTMetaData md, int col)
   {
      if (md.isCategoricalColumn(col))
      {
         // As wide as the longest level, at least 1: the levels "lo" and "high" give VARCHAR(4).
         int width = 1;
         Vector levels = md.getCategoricalDataFieldLevels(md.ordinalToName(col));
         for (int i = 0; levels != null && i < levels.size(); ++i)
            width = Math.max(width, String.valueOf(levels.get(i)).length());
         return "VARCHAR(" + width + ")";
      }
      if (md.isStringColumn(col))
         return "VARCHAR(" + Math.max(1, md.getStringDataFieldWidth(col) - 1) + ")";
      if (md.isDateTimeColumn(col))
         return "TIMESTAMP";
      if (md.isBlobColumn(col))
         return "BLOB";
      // Any other column, continuous ones included, becomes DOUBLE.
      return "DOUBLE";
   }

   /**
    * Builds the output metadata in result column order. JDBC counts columns from 1.
    */
   private static XTMetaData resultMetaData(ResultSetMetaData rsmd,
         Hashtable nameToXTMetaData, HashMap tableNames, HashMap columnOrdinals)
         throws Exception
   {
      XTMetaData md = new XTMetaData();
      for (int i = 1; i <= rsmd.getColumnCount(); ++i)
      {
         String label = rsmd.getColumnLabel(i);
         String tableName = rsmd.getTableName(i);
         String columnName = rsmd.getColumnName(i);

         XTMetaData inputMD = null;
         Integer ordinal = null;
         // When a result column comes straight from one of the tables, its source table and column
         // lead back to the input metadata. Otherwise the type switch below decides.
         if (tableName != null && tableNames.containsKey(tableName))
         {
            inputMD = (XTMetaData) nameToXTMetaData.get(tableNames.get(tableName));
            ordinal = (Integer) ((HashMap) columnOrdinals.get(tableName))
                  .get(columnName);
         }

         if (inputMD != null && ordinal != null)
         {
            int col = ordinal.intValue();
            // Without an alias, the metadata's own spelling comes back, undoing the upper-casing
            // (stored AGE reads as age again). An alias is kept as HSQLDB reports it.
            String name = label.equals(columnName) ? inputMD.ordinalToName(col)
                  : label;
            // Levels are unknown before the node runs, so a categorical column starts with none.
            if (inputMD.isCategoricalColumn(col))
               md.appendCategoricalDataField(name, new String[0]);
            else if (inputMD.isStringColumn(col))
               md.appendStringDataField(name, inputMD.getStringDataFieldWidth(col));
            else if (inputMD.isDateTimeColumn(col))
               md.appendDateTimeDataField(name);
            else if (inputMD.isBlobColumn(col))
               md.appendBlobDataField(name, inputMD.getBlobDataFieldClassName(col));
            else
               md.appendContinousDataField(name);
            String role = inputMD.getColumnRole(col);
            // A column with an empty role gets the information role.
            md.setDataFieldRole(name, "".equals(role)
                  ? XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG : role);
         }
         else
         {
            switch (rsmd.getColumnType(i))
            {
               case Types.CHAR:
               case Types.VARCHAR:
               case Types.LONGVARCHAR:
               case Types.CLOB:
                  // Precision plus one mirrors the minus one in sqlType, so VARCHAR(10) gives
                  // width 11.
                  md.appendStringDataField(label, rsmd.getPrecision(i) + 1);
                  break;
               case Types.DATE:
               case Types.TIME:
               case Types.TIMESTAMP:
               case Types.TIME_WITH_TIMEZONE:
               case Types.TIMESTAMP_WITH_TIMEZONE:
                  md.appendDateTimeDataField(label);
                  break;
               case Types.BLOB:
               case Types.BINARY:
               case Types.VARBINARY:
               case Types.LONGVARBINARY:
               case Types.JAVA_OBJECT:
               case Types.OTHER:
                  // Binary and object results become blobs with no class name given.
                  md.appendBlobDataField(label, "");
                  break;
               default:
                  // Numeric and any unlisted SQL types become continuous.
                  md.appendContinousDataField(label);
            }
            md.setDataFieldRole(label, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG);
         }
      }
      return md;
   }
}
