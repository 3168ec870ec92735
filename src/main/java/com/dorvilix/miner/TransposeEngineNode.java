/*
 * Transposes a table so that each selected input column becomes an output row and each input row
 * becomes an output column, working as a chunked transform process. procSetProperties must run
 * first: it keeps the independent columns that share the first one's type, picks an optional
 * dependent string or categorical column for output names, sets the row cap, and builds output
 * metadata through calculateOutputMetaData. The first execute call only describes the output
 * buffer. Later calls work in passes of up to three input columns. Each pass reads the input chunk
 * by chunk into a buffer, writes the buffer out once the row cap is reached, and rewinds the input
 * for the next pass.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcJavaTransform;
import com.dorvilix.cnkjava.CNKProcJavaTransformExec;

import java.util.HashMap;
import java.util.Vector;

/**
 * Allows transposing (rows and columns) of original data.
 */
public class TransposeEngineNode extends EngineNode implements CNKProcJavaTransformExec
{
   /**
    * Node property capping how many input rows, and so how many output columns, are transposed.
    */
   public static String MAX_ROWS_ATTRIBUTE_TAG = "maxRows";
   /**
    * Cap that calculateOutputMetaData uses when maxRows is not set.
    */
   public static int DEFAULT_MAX_ROWS = 10000;

   @Override
   public boolean hasCNKProc()
   {
      return false;
   }

   @Override
   public boolean hasDataCacheProc()
   {
      return false;
   }

   @Override
   public boolean hasDynamicOutputs()
   {
      return true;
   }

   @Override
   public CNKProc procCreate()
   { 
      // The transform calls back into execute on this node for each chunk; the output row count of
      // 1 is replaced during the first execute call.
      CNKProcJavaTransform proc=new CNKProcJavaTransform();
      proc.setExecObject(this);
      proc.setOutputNumRows(1);
      return proc;     
   }


   /**
    * Fills the two caller-supplied vectors as index-aligned name and role lists; procSetProperties
    * and calculateOutputMetaData both read them pairwise by index.
    */
   private void getColumnsAndRoles(XTProps props, XTMetaData md, Vector columns, Vector columnRoles)
   {
      Vector localColumns = props.getSubProperties("columnRoles");
      Vector localColumnRoles = props.getSubPropertyValues("columnRoles");

      // If no properties set yet, default to all columns and their associated roles. 
      if (localColumns.size() == 0 || localColumnRoles.size() == 0)
      {
         localColumns = md.getColumnNames();
         localColumnRoles = md.getColumnRoles();
      }

      for (int i = 0; i < localColumns.size(); i++)
      {
         columns.add(localColumns.get(i));
         columnRoles.add(localColumnRoles.get(i));
      }
   }

   /**
    * Set by procSetProperties so that the next execute call only describes the output buffer.
    */
   private boolean m_firstExecution;
   /**
    * Index into m_inputColumnNums of the first column of the current pass; it advances by the pass
    * width when a pass is written out.
    */
   private int m_lastInputColumn;
   /**
    * Running count of output rows released so far.
    */
   private int m_lastOutputRow;
   /**
    * Output-column offset within the current pass where the next input chunk's rows land; reset to
    * 0 when a pass finishes.
    */
   private int m_lastOutputColumn;
   private XTMetaData m_outMD;
   private long m_totalInputRows;
   private int m_totalNumInputColumns;
   private int m_totalNumOutputColumns;
   /**
    * Input ordinals of the kept independent columns, in configured order; each one becomes one
    * output row.
    */
   private int[] m_inputColumnNums;
   /**
    * Taken from the first kept column; since all kept columns share its type, it decides whether
    * levels are gathered.
    */
   private boolean m_isCategorical;

   //only used for categorical/categorical conversion
   private Vector[] m_columnLevels; 

   //input column whose values become the names of the output columns
   private int m_columnNameColumn; 
   /**
    * Output column names gathered from the naming column during the first pass, with repeats made
    * distinct; stays null when there is no naming column.
    */
   private String[] m_columnNames;
   /**
    * Maps each name seen to how many times it has occurred so far, so that later repeats get a
    * running number.
    */
   private HashMap m_usedColumnNames;

   @Override
   public void procSetProperties(CNKProc proc) throws Exception 
   {
      // Clears all per-run state so the node can be executed again from the start.
      m_firstExecution = true;
      m_outputDblRows = null;
      m_outputStrRows = null;
      m_lastOutputColumn = 0;
      m_lastOutputRow = 0;
      m_lastInputColumn = 0;
      m_columnNameColumn = -1;

      XTMetaData inMD = getInputMetaData(0);
      XTProps props = getNodeProperties();

      Vector columns = new Vector();
      Vector columnRoles = new Vector();
      getColumnsAndRoles(props, inMD, columns, columnRoles);

      /*
       * Remove columns of incorrect type
       * Remove columns assigned Independent role that are not the same type as
       *  first independent column
       * Identify column to use for column names in output
       */

      String iType = "";
      // Roles are read by i while names are read by i - minus, because removing a name shifts
      // later names left but the role vector is never shrunk.
      int size = columns.size();
      int minus = 0;

      for (int i = 0; i < size; i++) {
         int index = i - minus;
         String name = (String) (columns.get(index));
         String role = (String) columnRoles.get(i);
         String type = inMD.getColumnType(name);

         // A dependent string or categorical column becomes the naming column; when several
         // qualify, the last one wins here.
         if (!role.equals( XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) {
            if (role .equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
               if (inMD.isStringColumn(name) || inMD.isCategoricalColumn(name)) {
                  int val = inMD.nameToOrdinal(name);
                  if (val >= 0 ) m_columnNameColumn = val;
               }
            }

            //cases above exist because in all cases we either want to ignore variable or use as names.  No need to group by type of these variables, nor use for transpose
            columns.remove(index);
            minus++;
            continue;
         }

         // The first independent column fixes the type; e.g. with independent continuous, string
         // and continuous columns, the string one is dropped and two remain.
         if (iType.length() == 0) iType = type;//set iType to type of first independent variable

         if (!iType.equals(type)) {
            columns.remove(index);
            minus++;
         }
      }   

      m_totalNumInputColumns = columns.size();
      m_inputColumnNums = new int[m_totalNumInputColumns];   
      for (int i = 0; i < m_totalNumInputColumns; i++)
      {
         m_inputColumnNums[i] = inMD.nameToOrdinal((String)columns.get(i));

         if (i == 0)
         {
            m_isCategorical = inMD.isCategoricalColumn(m_inputColumnNums[i]);
         }      
      }

      // Generic names are requested because m_columnNames has not been built yet; the gathered
      // names are set on the buffer at the end of execute.
      m_outMD = calculateOutputMetaData(0, true);
      m_totalNumOutputColumns = m_outMD.getNumColumns();

      // Allocated on every run but filled with vectors only when categorical, so its entries are
      // used only under m_isCategorical.
      m_columnLevels = new Vector[m_totalNumOutputColumns];
      for (int i = 0; m_isCategorical && i < m_totalNumOutputColumns; i++)
      {
         m_columnLevels[i] = new Vector();
      }

      // Example: with 50000 input rows and no maxRows set, this gives -1, so 50000; the min with
      // the 10000-column output width then gives 10000.
      m_totalInputRows = props.getInt(MAX_ROWS_ATTRIBUTE_TAG, -1);
      if( m_totalInputRows <= 0 )
      {
         m_totalInputRows = inMD.getNumRows();
      }
      else
      {
    	  m_totalInputRows = Math.min(m_totalInputRows, inMD.getNumRows() );
      }
      m_totalInputRows = Math.min(m_totalInputRows, m_totalNumOutputColumns);

      m_columnNames = null;
   }

   static public int DEFAULT_NUM_CHUNK_OUTPUT_ROWS = 3;
   private double[][] m_outputDblRows;
   private String[][] m_outputStrRows;
   
   /**
    * Each call handles one input chunk for the current pass, placing columns from
    * m_lastInputColumn onward into the pass buffer at output offset m_lastOutputColumn, and drives
    * progress through the input positions and release counts it sets on proc.
    */
   public void execute(CNKProcJavaTransform proc)
   {
      long curInputPosition = proc.getChunkInputPosition(0);
      int totalNumInputRows = proc.getChunkInputRows(0);
      // Example: 7 kept columns give passes of 3, 3 and 1 columns; the clamp below produces the
      // final 1.
      int numChunkInputColumns = Math.min( m_totalNumInputColumns, DEFAULT_NUM_CHUNK_OUTPUT_ROWS );
      if( m_lastInputColumn + numChunkInputColumns > m_totalNumInputColumns )
      {
         numChunkInputColumns = m_totalNumInputColumns - m_lastInputColumn; 
      }
      // Rows are clamped so that the total read never passes m_totalInputRows; e.g. a cap of 250
      // with 100-row chunks reads 100, 100, then 50.
      int numChunkInputRows = (int) Math.min( totalNumInputRows, m_totalInputRows );    
      if( curInputPosition + numChunkInputRows > m_totalInputRows )
      {
         numChunkInputRows = (int) ( m_totalInputRows - curInputPosition );
      }
      // Swapping the counts is the transpose: the chunk's rows become output columns and the
      // pass's columns become output rows.
      int numChunkOutputColumns = numChunkInputRows;
      int numChunkOutputRows = numChunkInputColumns;
      // All output columns share one type, so column 0 decides between the string and double
      // buffers; with no output columns this is false.
      boolean isString = (m_totalNumOutputColumns > 0) && (m_outMD.isStringColumn(0) || m_outMD.isCategoricalColumn(0) );

      // Built once per run, on the first call after a naming column was found, and kept across
      // passes.
      if (m_columnNameColumn != -1 && m_columnNames == null)
      {
         m_columnNames = new String[m_totalNumOutputColumns];
         m_usedColumnNames=new HashMap(m_totalNumOutputColumns);
      }

      if( m_firstExecution )
      {
         // first call only describes the output buffer; no data is transposed yet
         try
         {
            EngineNetworkManager.setBufColumnDescription( proc.getOutbuf(0), m_outMD, getWorksheetPropertiesManager().getMaxCategoricalLevels() );   
            proc.setOutputNumRows(numChunkOutputRows);
            // Sizes the buffer at its deadlock minimum; exceptions here are only printed, and the
            // flag is still cleared.
            proc.getOutbuf(0).setNumRows( proc.getOutbuf(0).getMinRowsToAvoidDeadlock() );
            proc.resetDynamicOutputs();
         }
         catch( Exception e )
         {
            e.printStackTrace();
         }
         m_firstExecution = false;

         return;

      }
      
      // The buffer spans every output column for the whole pass and is allocated at the pass's
      // first chunk, sized by that pass's column count, so a short last pass gets a shorter
      // buffer.
      if( m_outputStrRows == null && m_outputDblRows == null )
      {
         if(isString)
         {
            m_outputStrRows = new String[m_totalNumOutputColumns][numChunkOutputRows];
         }
         else
         {
            m_outputDblRows = new double[m_totalNumOutputColumns][numChunkOutputRows];
         }
      }

      if(m_outputDblRows != null)//double rows are transposed in outputRows 
      {
         double[] iDblColData;
         for (int i = 0, iC =m_lastInputColumn; i < numChunkInputColumns; i++, iC++)//iterate on column number for currently iterated rows
         {
            iDblColData = proc.getChunkInputColumnData( 0 , m_inputColumnNums[iC]  );
            // Row row of the chunk lands in output column m_lastOutputColumn + row, output row i.
            for (int row = 0, oC =m_lastOutputColumn; row < numChunkInputRows; row++,oC++) m_outputDblRows[oC][i]=iDblColData[row];//transpose
            iDblColData = null;   
         }
      }
      else if (m_outputStrRows != null)
      {  
         String[] iStrColData;
         for (int i = 0, iC =m_lastInputColumn; i < numChunkInputColumns; i++, iC++)   
         {
            iStrColData = proc.getChunkInputColumnStrings( 0 , m_inputColumnNums[iC]  );
            for (int row = 0, oC =m_lastOutputColumn; row < numChunkInputRows; row++, oC++)
            {
               String tmp=iStrColData[row];

               //if we need to store levels, and current level is not included in the level vector
               if( m_isCategorical && !m_columnLevels[oC].contains(tmp) )m_columnLevels[oC].add(tmp);

               //transpose
               m_outputStrRows[oC][i]=tmp; 
            }
            iStrColData = null;   
         }
      }

      // Names are read only during the first pass, because later passes reread the same input
      // rows. Example: input names A, B, A, A become A, B, A2, A3.
      if (m_lastInputColumn == 0 && m_columnNames != null)
      {
         Integer lastVal;
         String[] iColumnNames = proc.getChunkInputColumnStrings( 0 , m_columnNameColumn  );
         for (int row = 0, oC =m_lastOutputColumn; row < numChunkInputRows; row++, oC++)
         {
            // repeated names get a running number appended
            lastVal=(Integer)m_usedColumnNames.get(iColumnNames[row]);
            String cName=iColumnNames[row];
            
            if (lastVal == null)
            {
               m_usedColumnNames.put(cName, new Integer(1));
            }
            else
            {
               m_usedColumnNames.remove(cName); 
               lastVal = new Integer(lastVal.intValue() + 1);
               m_usedColumnNames.put(cName,lastVal);
               cName=cName + lastVal.toString();
            }
            
            m_columnNames[oC] = cName;
         }
         iColumnNames = null;
      }

      // The pass ends once this chunk reaches the row cap; only then is the whole buffer copied
      // out and its rows released.
      if ( curInputPosition+numChunkInputRows >= m_totalInputRows )
      {   
         if (isString)
         {
            String[] outputStrRow = null;
            for (int i = 0; i < m_totalNumOutputColumns; i++)
            {
               outputStrRow = proc.getChunkOutputColumnStrings( 0, i );
               // The copy runs to the buffer's length, so each pass writes exactly its own row
               // count.
               for (int j=0; j<m_outputStrRows[i].length; j++) outputStrRow[j] = m_outputStrRows[i][j];
            }
            outputStrRow = null;
         }
         else
         {
            double[] outputDblRow = null;
            for (int i = 0; i < m_totalNumOutputColumns; i++)
            {
               outputDblRow = proc.getChunkOutputColumnData( 0, i );
               for (int j=0; j<m_outputDblRows[i].length; j++) outputDblRow[j] = m_outputDblRows[i][j];
            }
            outputDblRow = null;
         }

         // Releases the pass's output rows downstream, then resets the per-pass offset and buffers
         // for the next pass.
         proc.setChunkOutputReleaseRows( 0, numChunkOutputRows );
         m_lastInputColumn += numChunkInputColumns;
         m_lastOutputRow += numChunkOutputRows;
         m_lastOutputColumn = 0;
         m_outputDblRows = null;
         m_outputStrRows = null;

         // After the last pass, the gathered names and levels are attached to the output buffer
         // and all input is released; otherwise the input is rewound to 0 so the next pass rereads
         // every row for its columns.
         if( m_lastInputColumn >= m_totalNumInputColumns  )
         {
            CNKBuf oBuf = proc.getOutbuf(0);
            if( m_columnNames != null )
            {
               oBuf.setColumnNames( m_columnNames );
            }
            for( int i = 0; m_isCategorical && i < m_totalNumOutputColumns; i++ )
            {
               oBuf.setColumnLevelStrings( i, convertVectorToStringArray( m_columnLevels[i] ) );
            }
            proc.setChunkInputReleaseAll( 0 );
         }
         else
         {
            proc.setChunkNextInputPosition( 0, 0L );                               
         }         
      }
      else
      {
         // Mid-pass: the next chunk's rows land after this chunk's, the input moves forward, and
         // no output is released yet.
         m_lastOutputColumn += numChunkOutputColumns; 
         proc.setChunkNextInputPosition( 0, curInputPosition + numChunkInputRows ); 
         proc.setChunkOutputReleaseRows( 0, 0 );
      }
   }

   /**
    * Copies a Vector into a String array in the same order; every element must be a String.
    */
   private String[] convertVectorToStringArray( Vector from )
   {
      String[] to = new String[ from.size() ];
      for( int i = 0; i < to.length; i++ )
      {
         to[i] = (String) from.get( i );
      }
      return to;      
   }

   @Override
   public XTMetaData calculateOutputMetaData(int outputNum)
   {
      // Uses gathered names when present, unlike the generic names that procSetProperties
      // requests.
      return calculateOutputMetaData( outputNum, false );
   }

   /**
    * Builds metadata with one output column per input row up to the cap, and one output row per
    * independent column matching the first independent column's type.
    */
   public XTMetaData calculateOutputMetaData( int outputNum, boolean genericColumnNames )
   {   
      XTMetaData md = getInputMetaData(0);
      XTProps props = getNodeProperties();

      Vector propNames = new Vector();
      Vector propRoles = new Vector();
      getColumnsAndRoles( props, md, propNames, propRoles );

      // The default here is DEFAULT_MAX_ROWS. The execution path caps its row count at the width
      // found here, so with no cap set the two widths still agree.
      long inputRows = props.getInt( MAX_ROWS_ATTRIBUTE_TAG, DEFAULT_MAX_ROWS );
      
      // Example: 3000 input rows with no maxRows set gives min(3000, 10000) = 3000 output columns.
      inputRows = Math.min( md.getNumRows(), inputRows );
      int outputRows = 0;

      int maxWidth = 0;
      int colNameColumn=-1;
      String type = "";
      
      for (int i = 0 ; i < propNames.size(); i++) {          
         String name = (String) propNames.get(i);
         String role = (String) propRoles.get(i);

         if (role.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG)) {
            if (colNameColumn<0 && ( md.isCategoricalColumn(name) || md.isStringColumn(name) ) ) {
               colNameColumn=md.nameToOrdinal(name);
            }
            continue;
         }

         if (!role.equals( XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG)) continue;

         // Width is the widest independent string column, checked before the type filter below.
         if (md.isStringColumn(name) && maxWidth < md.getStringDataFieldWidth(name)) maxWidth = md.getStringDataFieldWidth(name);
         
         if (outputRows == 0) type = md.getColumnType(name); 

         //adding new entry to the transposed table
         if ( type.equals(md.getColumnType(name) ) ) outputRows++;
      }


      try
      {
         XTMetaData outputMD = new XTMetaData();
         outputMD.setNumRows(outputRows);

         String[] emptyLevels = new String[0];
         // Generic names are used when requested or when no names have been gathered, giving
         // Column 1, Column 2 and so on.
         boolean useUserSpecifiedNames = ( !genericColumnNames ) && ( m_columnNames != null );

         for( int i = 0; i < inputRows; i++ )
         {
            String columnName = (useUserSpecifiedNames) && (m_columnNames[i] != null) ? 
            		m_columnNames[i] : "Column " + Integer.toString( i + 1 );

            if( type.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG) )
            {
               outputMD.appendContinousDataField( columnName );        
            }
            else if (type.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
            {
               outputMD.appendDateTimeDataField( columnName );        
            }
            else if( type.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG) )
            {
               outputMD.appendCategoricalDataField( columnName, emptyLevels );  
            }
            else
            {
               // Any type other than continuous, date-time or categorical becomes a string field
               // of the width found above.
               outputMD.appendStringDataField( columnName, maxWidth );
            }
         }
         return outputMD;
      }
      catch( Exception e ) 
      {
         // On failure the error is printed and null is returned.
         e.printStackTrace();
         return null;
      }
   }
}
