package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class AggregateEngineNode extends EngineNode
{

   // --- Main execution methods ---
   public boolean hasCNKProc()
   {
      return false;
   }

   public boolean hasDataCacheProc()
   {
      return true;
   }

   // executeDataCacheProc
   public boolean executeDataCacheProc() throws Exception
   {
      XTMetaData outputMetaData = new XTMetaData();        // output meta-data

      // Get input data
      XTMetaData inputMetaData = getInputMetaData(0);

      // Get the node properties
      XTProps props = getNodeProperties();

      // get the input and output DataCache File Names
      String inputFilename = getInputDataCacheFileName(0);
      String outputFilename = getOutputDataCacheFileName(0);

      // get the max rows per block
      int rowChunkSize = getMaxRowsPerBlock();

      // missing values are sorted to the top
      boolean nanAtTop = true;

      // sort required indicates that the input data needs to be sorted first 
      boolean sortRequired = props.getBoolean(SORT_ATTRIBUTE_TAG, true);

      // aggregate the rows
      boolean success = aggregateRows(inputMetaData, outputMetaData, props, this,
                                      inputFilename, outputFilename, rowChunkSize,
                                      nanAtTop, sortRequired, true);

      // Send the output 
      setOutputMetaData(0, outputMetaData);

      return (success);
   }

   /**
    * Output layout: one column per aggregate name, then one per summary name, in property order.
    * Returns false if sorting fails or progress reporting asks to stop; throws when a named column
    * is absent.
    */
   public boolean aggregateRows(XTMetaData inputMetaData, XTMetaData outputMetaData, 
                                XTProps props,
                                EngineNode engineNode,
      String inputFilename, String outputFilename, 
      int rowChunkSize,
      boolean nanAtTop, boolean sortRequired, boolean alphabetical) throws Exception
   {


      // names of columns used to aggregate
      Vector aggregateColumnNames = getAggregateColumnNames(props);

      // names of columns used to summary
      Vector summaryOutputColumnNames = getSummaryColumnNames(props);


      int numAggregates = aggregateColumnNames.size();

      int numSummaries = summaryOutputColumnNames.size();

      int aggregateColumns[] = new int[numAggregates];
      ColumnSummary[] columnSummary = new ColumnSummary[numSummaries];


      // loop through and create columns for aggregate columns to output
      for(int i = 0; i < numAggregates; i++)
      {
    	  String colName = (String) aggregateColumnNames.get(i);
         
    	  // A negative ordinal means the name is absent; stopping here keeps copyColumn from using
    	  // an invalid index.
    	  aggregateColumns[i] = inputMetaData.nameToOrdinal(colName);
         if(aggregateColumns[i] < 0) 
         {
            throw new RuntimeException("Aggregate Column (" + colName+ ") not found in input.");
         }

         // add meta-data
         addAggregateColumnMetaData(outputMetaData, inputMetaData, colName, true); // add levels to aggregate columns
      }

      // loop through and create columns for summary columns to output
      for(int i = 0; i < numSummaries; i++)
      {
    	  String summaryColumnName = (String) summaryOutputColumnNames.get(i);

         ColumnSummary summaryObject = getSummaryObject(inputMetaData,
                                                        props, summaryColumnName);
         columnSummary[i] = summaryObject;
         // Set by setColumnInfo from nameToOrdinal on the configured input name; negative means
         // that input column is absent.
         if(columnSummary[i].m_inputColNum < 0) 
         {
            throw new RuntimeException("Summary Input Column (" + summaryObject.getInputColumnName() + ") not found in input.");
         }

         // add meta-data
         addSummaryColumnMetaData(outputMetaData, inputMetaData, summaryColumnName, summaryObject, true);// add levels to summary columns 
      }

      /////////////////////////////////////////////////
      // sort
      /////////////////////////////////////////////////

      File unsortedFile = new File(inputFilename);
      File sortedFile = null;
      // With sorting on, the sorted copy goes to a workspace temp file that is deleted at the end;
      // without it the input file is read as is and must never be deleted.
      if(sortRequired) 
      {
         sortedFile = engineNode.createWorkspaceTempFile("aggregate", "tmp");
         // Covers early returns and exceptions, where the explicit delete further down is not
         // reached.
         sortedFile.deleteOnExit();
      }
      else
      {
         // don't sort, use what was created
         sortedFile = unsortedFile;
      }

      String[] sortColumnOrder = new String[numAggregates];
      boolean[] sortAscending = new boolean[numAggregates];
      boolean[] sortNAatTop = new boolean[numAggregates];

      // Every key column sorts ascending, with missing values placed by nanAtTop, so equal keys
      // end up adjacent for the grouping loop.
      for(int i = 0; i < numAggregates;i++)
      {
         sortColumnOrder[i] = (String) aggregateColumnNames.get(i);
         sortAscending[i] = true;
         sortNAatTop[i] = nanAtTop;
      }

      // sort the input by the aggregate columns
      if(sortRequired)
      {
         boolean success = SortAndShuffle.sort(unsortedFile, 
                                               sortedFile, inputMetaData,
                                               engineNode, rowChunkSize,
                                               sortColumnOrder, sortAscending,
                                               sortNAatTop, alphabetical, true);

         // reset the progress indicator
         // so that the next section can figure out how many rows will be read
         // sort has already read them
         engineNode.resetProgressIndicator();
         if(!success)
            return false;
      }


      FileInputStream sortedStream = new FileInputStream(sortedFile);
      BufferedInputStream sortedBuffer = new BufferedInputStream(sortedStream);
      DataInputStream sortedInputStream = new DataInputStream(sortedBuffer);

      FileOutputStream outputStream = new FileOutputStream(outputFilename);
      BufferedOutputStream outputBuffer = new BufferedOutputStream(outputStream);
      DataOutputStream outputDataStream = new DataOutputStream(outputBuffer);

      DataCacheRowBuf lastRowBuf = new DataCacheRowBuf(inputMetaData);
      DataCacheRowBuf newRowBuf = lastRowBuf.copy();
      DataCacheRowBuf outputRowBuf = new DataCacheRowBuf(outputMetaData);
 
      long rowCount = inputMetaData.getNumRows();
      long curRow = 0;
      long outputRowCount = 0;


      // read a row from the sorted input
      newRowBuf.readRow(sortedInputStream);

      // copy the row buf so that it is the same
      lastRowBuf.copyAllColumns(newRowBuf);

      // save old text and change text
      String origText = (String) EngineMessageHandler.sendMessageToApp("getStatusText", new Object[0]);
      String statusText = origText + ": Aggregating rows...";
      EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { statusText });

      // Single pass over input sorted by the aggregate columns: a group ends when the key columns
      // change, so each group must be contiguous. Unsorted input with sortRequired false yields
      // one output row per run of equal keys, not per distinct key.
      for(  ; ; ) 
      {
         // is the new row BUFFER the same as the current row?
         if(!newRowBuf.isSame(lastRowBuf, aggregateColumns))
         {
            // the rows are different, output the last row
            // and summarize the new row

            // copy the aggregate columns to the output
            for(int i = 0; i < numAggregates;i++)
            {
               outputRowBuf.copyColumn(i, aggregateColumns[i], lastRowBuf);
            }

            // write the summary
            for(int i = 0; i < numSummaries; i++)
            {
               columnSummary[i].writeSummary(outputRowBuf, numAggregates + i);
               // Reset must follow writeSummary and precede updateSummary with the new row, so the
               // row that starts a group is counted in that group only.
               columnSummary[i].reset(); // start new summary
            }

            // output the summarized/aggregated row
            outputRowBuf.writeRow(outputDataStream);

            // copy the new row to the now current last row
            lastRowBuf.copyAllColumns(newRowBuf);
            outputRowCount++;
         }

         // update the summary with the latest (possibly new current)
         // rows's values for the values we care about
         for(int i = 0; i < numSummaries; i++)
         {
            columnSummary[i].updateSummary(newRowBuf);
         }


         // read a new row from the input
         if(curRow >= rowCount -1 )
         {
            // this is the last row, create the output for the last group
            break;
         }
         newRowBuf.readRow(sortedInputStream);

         // update the progress bar
         int tempPercentDone = (int)(100 *(((double) curRow)/((double) rowCount)));
         // A false return means the engine was stopped; the method returns false and leaves the
         // streams open and the temp file in place.
         if(!engineNode.updateProgressIndicator(tempPercentDone)) 
         {
            // kill the engine
            return false;
         }

         curRow++;



      } // for

      // copy the aggregate columns to the output
      for(int i = 0; i < numAggregates;i++)
      {
         outputRowBuf.copyColumn(i, aggregateColumns[i], newRowBuf);
      }

      // write the summary
      for(int i = 0; i < numSummaries; i++)
      {
         columnSummary[i].writeSummary(outputRowBuf, numAggregates + i);
         columnSummary[i].reset();
      }

      // output the summarized/aggregated row
      outputRowBuf.writeRow(outputDataStream);
      outputRowCount++;



      // revert to the original status text
      EngineMessageHandler.sendMessageToApp("setStatusText", new Object[] { origText });

      // Row count is only known after the pass: one row per group, and at least one even for empty
      // input.
      outputMetaData.setNumRows(outputRowCount);

      outputDataStream.close();
      sortedInputStream.close();


      // Only the temp file is deleted; when no sort was done sortedFile is the caller's input
      // file.
      if(sortRequired) 
         sortedFile.delete();

      return true;

   
   }

   // --- Data Member Access ---

   // Tag names for XML 
   public static String AGGREGATE_COLUMNS_ATTRIBUTE_TAG = "aggregateColumns";
   public static String SUMMARY_COLUMNS_ATTRIBUTE_TAG = "summaryColumns";
   public static String SUMMARY_METHOD_ATTRIBUTE_TAG = "summaryMethod";
   public static String INPUT_NAME_ATTRIBUTE_TAG = "inputName";
   public static String SUM_METHOD_ATTRIBUTE_TAG = "sum";
   public static String COUNT_METHOD_ATTRIBUTE_TAG = "count";
   public static String MEAN_METHOD_ATTRIBUTE_TAG = "mean";
   public static String MIN_METHOD_ATTRIBUTE_TAG = "min";
   public static String MAX_METHOD_ATTRIBUTE_TAG = "max";
   public static String STD_DEV_METHOD_ATTRIBUTE_TAG = "stdDev";
   public static String VAR_METHOD_ATTRIBUTE_TAG = "var";
   public static String RANGE_METHOD_ATTRIBUTE_TAG = "range";
   public static String FIRST_METHOD_ATTRIBUTE_TAG = "first";
   public static String LAST_METHOD_ATTRIBUTE_TAG = "last";
   public static String SORT_ATTRIBUTE_TAG = "sort";



   private Vector getAggregateColumnNames(XTProps props)
   {
      Vector aggregateColumnNames = props.getSubProperties(AGGREGATE_COLUMNS_ATTRIBUTE_TAG);

      return aggregateColumnNames;
   }

   private Vector getSummaryColumnNames(XTProps props)
   {
      Vector summaryOutputColumnNames = props.getSubProperties(SUMMARY_COLUMNS_ATTRIBUTE_TAG);

      return summaryOutputColumnNames;
   }

   private void addAggregateColumnMetaData(XTMetaData outputMetaData,
                                           XTMetaData inputMetaData, 
                                           String outputName,
                                           boolean addLevels)
   {
      if(inputMetaData.isCategoricalColumn(outputName))
      {
         // Categorical
         Vector levels;
         if(!addLevels)
         {
            // no levels wanted, only an empty set of levels added
            levels = new Vector();
         }
         else
         {
            // levels wanted, add levels of the input column

            levels = inputMetaData.getCategoricalDataFieldLevels(
               outputName);
         }
         outputMetaData.appendCategoricalDataField(outputName, levels);
      } 
      else if(inputMetaData.isStringColumn(outputName))
      {
         // String
         int stringWidth = inputMetaData.getStringDataFieldWidth(
            outputName);
         outputMetaData.appendStringDataField(outputName, stringWidth);
      } 
      else
      if(inputMetaData.isDateTimeColumn(outputName))
      {
         // Date

         outputMetaData.appendDateTimeDataField(outputName);
      } 
      else
      {
         // Continuous
         outputMetaData.appendContinousDataField(outputName);
      }
   }

   // addSummaryColumnMetaData
   //   adds the appropriate column to the meta-data
   //   depending on the type of data being transformed
   private void addSummaryColumnMetaData(XTMetaData outputMetaData,
                                         XTMetaData inputMetaData, 
                                         String outputName,
                                         ColumnSummary summaryObject,
                                         boolean addLevels)
   {
      String inputName = summaryObject.getInputColumnName();

      if(summaryObject.outputIsFactor()) 
      { 
         // Categorical
         Vector levels;
         if(!addLevels)
         {
            // no levels wanted, only an empty set of levels added
            levels = new Vector();
         }
         else
         {
            // levels wanted, add levels of the input column

            levels = inputMetaData.getCategoricalDataFieldLevels(
               inputName);
         }
         outputMetaData.appendCategoricalDataField(outputName, levels);
      } 
      else
      if(summaryObject.outputIsString()) 
      { 
         // String
         int stringWidth = inputMetaData.getStringDataFieldWidth(
            inputName);
         outputMetaData.appendStringDataField(outputName, stringWidth);
      } 
      else
      if(summaryObject.outputIsDate()) 
      { 
         // Date

         outputMetaData.appendDateTimeDataField(outputName);
      } 
      else
      {
         // Continuous
         outputMetaData.appendContinousDataField(outputName);
      }
   }

   //////////////////////
   /// parse properties
   //////////////////////

   public ColumnSummary getSummaryObject(XTMetaData inputMetaData, XTProps props, String summaryColumnName)
   {


      // Builds the summary for one output column from its inputName and summaryMethod
      // sub-properties, falling back to "first" when no method is given. Any unmatched method name
      // falls through to "last".
      ColumnSummary colSum;

      String[] path = { SUMMARY_COLUMNS_ATTRIBUTE_TAG,
                        summaryColumnName,
                        ""
                        };
     
      path[2] = INPUT_NAME_ATTRIBUTE_TAG;
      String inputName = props.getValue(path);

      path[2] = SUMMARY_METHOD_ATTRIBUTE_TAG;
      String methodName = props.getValue(path, FIRST_METHOD_ATTRIBUTE_TAG);

      // get the input column type information
      String inputType = inputMetaData.getColumnType(inputName);
      int inputColNum = inputMetaData.nameToOrdinal(inputName);

      if(methodName.equals(SUM_METHOD_ATTRIBUTE_TAG))
         colSum = new SumColumnSummary();
      else if(methodName.equals(COUNT_METHOD_ATTRIBUTE_TAG))
         colSum = new CountColumnSummary();
      else if(methodName.equals(MEAN_METHOD_ATTRIBUTE_TAG))
         colSum = new MeanColumnSummary();
      else if(methodName.equals(MIN_METHOD_ATTRIBUTE_TAG))
         if(inputType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
            colSum = new DateMinColumnSummary();
         else
            colSum = new MinColumnSummary();
      else if(methodName.equals(MAX_METHOD_ATTRIBUTE_TAG))
         if(inputType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
            colSum = new DateMaxColumnSummary();
         else
            colSum = new MaxColumnSummary();
      else if(methodName.equals(STD_DEV_METHOD_ATTRIBUTE_TAG))
         colSum = new StdDevColumnSummary();
      else if(methodName.equals(VAR_METHOD_ATTRIBUTE_TAG))
         colSum = new VarColumnSummary();
      else if(methodName.equals(RANGE_METHOD_ATTRIBUTE_TAG))
         colSum = new RangeColumnSummary();
      else if(methodName.equals(FIRST_METHOD_ATTRIBUTE_TAG))
         if(inputType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
            colSum = new StringFirstColumnSummary();
         else if(inputType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
            colSum = new DateFirstColumnSummary();
         else
            colSum = new FirstColumnSummary();
      else // default to last
         if(inputType.equals(XTMetaData.STRING_TYPE_ATTRIBUTE_TAG))
            colSum = new StringLastColumnSummary();
         else if(inputType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
            colSum = new DateLastColumnSummary();
         else
            colSum = new LastColumnSummary();

      // Start from the empty state so the first update is treated as the group's first value.
      colSum.reset(); // put it into its own reset state

      // set the column information in the various columnSummary objects 
      colSum.setColumnInfo(inputName, inputType, inputColNum);

      return colSum;
   }

   // ---  calculateOutputMetaData ---
   //
   //   calculates the output meta-data from the input meta-data
   //   and the node properties, without reading any data.
   //
   public XTMetaData calculateOutputMetaData(int outputNum)
   {
      // Get the inputMetaData
      XTMetaData inputMetaData = getInputMetaData(0);

      // Get the node properties
      XTProps props = getNodeProperties();

      // names of columns used to aggregate
      Vector aggregateColumnNames = getAggregateColumnNames(props);

      // names of columns used to summary
      Vector summaryOutputColumnNames = getSummaryColumnNames(props);


      int numAggregates = aggregateColumnNames.size();

      int numSummaries = summaryOutputColumnNames.size();

      // create the new meta-data
      XTMetaData md = null;
      try {
         md = new XTMetaData();

         // loop through and create columns for aggregate columns to output
         for(int i = 0; i < numAggregates; i++)
         {
    	   String colName = (String) aggregateColumnNames.get(i);
        
           // add meta-data
    	   addAggregateColumnMetaData(md, inputMetaData, colName, false); // don't add levels to the output
         }

         // loop through and create columns for summary columns to output
         for(int i = 0; i < numSummaries; i++)
         {
            String summaryColumnName = (String) summaryOutputColumnNames.get(i);

            ColumnSummary summaryObject = getSummaryObject(inputMetaData,
                                                           props, summaryColumnName);

            // add meta-data
            addSummaryColumnMetaData(md, inputMetaData, summaryColumnName, summaryObject, false);// don't add levels to the output

         }
      } catch (Exception ex) {};

      return md;
   }

   ///////////////////////////////////////////////
   // ColumnSummary classes
   ///////////////////////////////////////////////

   protected abstract class ColumnSummary
   {
      protected String m_inputName;
      protected String m_inputType;
      protected int m_inputColNum;

      protected double value = Double.NaN;

      /**
       * Default path reads the input column as a double; string and date summaries override this
       * method to read their own type.
       */
      public void updateSummary(DataCacheRowBuf buf)
      {
         updateSummary(buf.getDouble(m_inputColNum));
      }

      public void updateSummary(double val)
      {
      }

      public void writeSummary(DataCacheRowBuf buf, int outputColNum)
      {
         // output name has already been determined
         buf.setDouble(outputColNum, getValue());
      }


      public double getValue()
      {
         return value;
      }

      public void reset()
      {
         value = Double.NaN;
      }

      public void setColumnInfo(String inputName, String inputType, 
                                int inputColNum)
      {
         m_inputName = inputName;
         m_inputType = inputType;
         m_inputColNum = inputColNum;
      }

      public String getInputColumnName()
      {
         return m_inputName;
      }

      public boolean outputIsFactor()
      {
         return false;
      }

      public boolean outputIsDate()
      {
         return false;
      }

      public boolean outputIsString()
      {
         return false;
      }

   }

   /**
    * Missing values are skipped; a group with only missing values outputs NaN, not 0.
    */
   private class SumColumnSummary extends ColumnSummary
   {
      public void updateSummary(double val)
      {
         if(Double.isNaN(val)) return;
         if(Double.isNaN(value))
         {
            value = val;
         }
         else
         {
            value+=val;
         }
      }

      public double getValue()
      {
         return value;
      }
   }

   /**
    * Counts every row in the group, missing values included, since the row buffer is never read.
    */
   private class CountColumnSummary extends ColumnSummary
   {
      public void updateSummary(DataCacheRowBuf buf)
      {
         if(Double.isNaN(value))
         {
            value = 1;

         }
         else
         {
            value+=1;
         }
      }
   }

   /**
    * Running mean without a large sum: for 2, 4, 9 it goes 2, then 2+(4-2)/2=3, then 3+(9-3)/3=5.
    */
   private class MeanColumnSummary extends ColumnSummary
   {
      private boolean firstTime = true;
      private long count;

      public void updateSummary(double val)
      {
         if(Double.isNaN(val)) return;
         if(firstTime) // for first x, mean is just x
         {
            firstTime = false;
            value = val;
            count = 1;
         }
         else
         {
            count+=1;
            double mean = value;
            double new_mean = mean +(val - mean)/count;

            value = new_mean;
         }
      }
      public void reset()
      {
         super.reset();
         firstTime = true;
         count = 0;
      }
   }

   private class MinColumnSummary extends ColumnSummary
   {
      private boolean firstTime = true;

      public void updateSummary(double val)
      {
         if(Double.isNaN(val)) return;
         if(firstTime) // for first x, min is just x
         {
            firstTime = false;
            value= val;
         }
         else
         {
            if(value > val)
            {
               value = val;
            }
         }
      }

      public void reset()
      {
         super.reset();
         firstTime = true;
      }
   }

   private class MaxColumnSummary extends ColumnSummary
   {

      private boolean firstTime = true;

      public void updateSummary(double val)
      {
         if(Double.isNaN(val)) return;
         if(firstTime) // for first x, max is just x
         {
            firstTime = false;
            value= val;
         }
         else
         {
            if(value < val)
            {
               value = val;
            }
         }
      }

      public void reset()
      {
         super.reset();
         firstTime = true;
      }
   }

   /**
    * Welford's update: value holds the sum of squared deviations and getValue divides by count-1.
    * For 2, 4, 9, value ends at 26 and the variance is 26/2=13.
    */
   private class VarColumnSummary extends ColumnSummary
   {
      private double mean;

      protected boolean firstTime = true;
      private long count;

      public void updateSummary(double val)
      {
         if(Double.isNaN(val)) return;
         if(firstTime) // for first x, mean is just x
         {
            firstTime = false;
            mean = val;
            value=0;
            // Count is reset on the first value rather than in reset, so a stale count from the
            // previous group can never be used.
            count = 0;
         }
         else
         {
            double new_mean = mean +(val - mean)/(1+count);
            double new_stdDevSum = value + (val - mean)*(val - new_mean);

            mean = new_mean;
            value = new_stdDevSum;
         }
         count += 1;
      }

      public double getValue()
      {
         if(Double.isNaN(value)) return value;
         // A single non-missing value gives variance 0, not NaN.
         if(count < 2) 
            return 0;

         return value/(count-1);
      }


      public void reset()
      {
         super.reset();
         firstTime = true;
      }
   }

   private class StdDevColumnSummary extends VarColumnSummary
   {

      public double getValue()
      {
         // No non-missing value in the group: return NaN rather than the square root of a stale or
         // zero value.
         if(firstTime == true) return Double.NaN;
         return Math.sqrt(super.getValue());
      }

   }

   /**
    * value tracks the minimum and max the maximum; the result is max minus min, for example 9-2=7
    * for 2, 4, 9.
    */
   private class RangeColumnSummary extends ColumnSummary
   {
      // value represents min

      private boolean firstTime = true;
      private double max;

      public void updateSummary(double val)
      {
         if(Double.isNaN(val)) return;
         if(firstTime) // for first x, min and max are just x
         {
            firstTime = false;
            max = val;
            value= val;
         }
         else
         {
            if(max < val)
            {
               max = val;
            }
            else if(value > val)
            {
               value = val;
            }
         }
      }

      public double getValue()
      {
         // firstTime is still true only when every value in the group was missing.
         if(firstTime) return Double.NaN;
         return max-value;
      }

      public void reset()
      {
         super.reset();
         firstTime = true;
      }
   }

   // Simply returns the first x
   // can be used to implement a summary operation
   private class FirstColumnSummary extends ColumnSummary
   {
      /**
       * Missing values are not skipped: if the group's first value is NaN, NaN is the result.
       */
      private boolean firstTime = true;

      public void updateSummary(double val)
      {
         if(firstTime) // keep only the first x
         {
            firstTime = false;
            value = val;
         }
      }

      public void reset()
      {
         super.reset();
         firstTime = true;
      }

      /**
       * Categorical and date inputs keep their type because the stored code or time passes through
       * unchanged.
       */
      public boolean outputIsFactor()
      {
         return m_inputType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
      }

      public boolean outputIsDate()
      {
         return m_inputType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
      }

   }


   // Simply returns the last x
   // can be used to implement a summary operation
   private class LastColumnSummary extends ColumnSummary
   {
      /**
       * Keeps the last value of the group, NaN included, with no missing-value skipping.
       */
      public void updateSummary(double val)
      {
         value  = val;
      }

      public boolean outputIsFactor()
      {
         return m_inputType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
      }

      public boolean outputIsDate()
      {
         return m_inputType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG);
      }
   }

   // Simply returns the last string
   // can be used to implement a summary operation
   private class StringLastColumnSummary extends ColumnSummary
   {
      /**
       * Never reset: reset clears only value, but every group updates m_str at least once before
       * it is written.
       */
      String m_str = null;
      public void updateSummary(DataCacheRowBuf buf)
      {
         m_str = buf.getString(m_inputColNum);
      }
      public void writeSummary(DataCacheRowBuf buf, int outputColNum)
      {
         buf.setString(outputColNum, m_str);
      }
      public boolean outputIsString()
      {
         return true;
      }
   }

   // Simply returns the first string
   // can be used to implement a summary operation
   private class StringFirstColumnSummary extends ColumnSummary
   {
      String m_str = null;
      private boolean firstTime = true;
      public void updateSummary(DataCacheRowBuf buf)
      {
         if(firstTime) // for first x
         {
            firstTime = false;
            m_str = buf.getString(m_inputColNum);
         }
      }
      public void writeSummary(DataCacheRowBuf buf, int outputColNum)
      {
         buf.setString(outputColNum, m_str);
      }
      public void reset()
      {
         super.reset();
         firstTime = true;
      }
      public boolean outputIsString()
      {
         return true;
      }
   }


   // Simply returns the last x
   // can be used to implement a summary operation
   private class DateLastColumnSummary extends ColumnSummary
   {
      /**
       * Not reset between groups; each group updates it at least once before it is written, so the
       * -1 start value is never written.
       */
      long m_date = -1;
      public void updateSummary(DataCacheRowBuf buf)
      {
         m_date = buf.getTimeDate(m_inputColNum);
      }

      public void writeSummary(DataCacheRowBuf buf, int outputColNum)
      {
         buf.setTimeDate(outputColNum, m_date);
      }

      public boolean outputIsDate()
      {
         return true;
      }
   }

   // Simply returns the first x
   // can be used to implement a summary operation
   private class DateFirstColumnSummary extends ColumnSummary
   {
      long m_date = -1;
      private boolean firstTime = true;
      public void updateSummary(DataCacheRowBuf buf)
      {
         if(firstTime) // for first x
         {
            firstTime = false;
            m_date  = buf.getTimeDate(m_inputColNum);
         }
      }
      public void writeSummary(DataCacheRowBuf buf, int outputColNum)
      {
         buf.setTimeDate(outputColNum, m_date);
      }
      public void reset()
      {
         super.reset();
         firstTime = true;
      }
      public boolean outputIsDate()
      {
         return true;
      }
   }

   // Simply returns the min x
   // can be used to implement a summary operation
   private class DateMinColumnSummary extends ColumnSummary
   {
      private boolean m_firstTime = true;
      long m_date = -1;

      public void updateSummary(DataCacheRowBuf buf)
      {
         long dateValue = buf.getTimeDate(m_inputColNum);
         // Missing dates are skipped, and a group of only missing dates writes the date NA value
         // through m_firstTime.
         if(CNKObj.isTimeDateNA(dateValue)) return;

         // m_firstTime makes the first non-missing date win regardless of the -1 start value.
         if(m_firstTime || (dateValue < m_date))
         {
            m_date = dateValue;
            m_firstTime = false;
         }
      }
      public void reset()
      {
         super.reset();
         m_firstTime = true;
      }
      public void writeSummary(DataCacheRowBuf buf, int outputColNum)
      {
         // no non-missing date seen: write NA
         buf.setTimeDate(outputColNum,
                         m_firstTime?(CNKObj.getTimeDateNA()):m_date);
      }

      public boolean outputIsDate()
      {
         return true;
      }
   }

   // Simply returns the max x
   // can be used to implement a summary operation
   private class DateMaxColumnSummary extends ColumnSummary
   {
      private boolean m_firstTime = true;
      long m_date = -1;
      public void updateSummary(DataCacheRowBuf buf)
      {

         long dateValue = buf.getTimeDate(m_inputColNum);
         if(CNKObj.isTimeDateNA(dateValue)) return;

         // m_firstTime makes the first non-missing date win regardless of the -1 start value.
         if(m_firstTime || (dateValue > m_date))
         {
            m_date = dateValue;
            m_firstTime = false;
         }
      }
      public void reset()
      {
         super.reset();
         m_firstTime = true;
      }
      public void writeSummary(DataCacheRowBuf buf, int outputColNum)
      {
         buf.setTimeDate(outputColNum,
                         m_firstTime?(CNKObj.getTimeDateNA()):m_date);
      }

      public boolean outputIsDate()
      {
         return true;
      }
   }


} // AggregateEngineNode
