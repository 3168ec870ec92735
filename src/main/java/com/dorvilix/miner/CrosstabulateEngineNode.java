package com.dorvilix.miner;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

/**
 * CrosstabulateEngineNode: Class that defines the crosstabulate node
 *
 */

public class CrosstabulateEngineNode extends EngineNode
{
    /**
     * Storage column attribute tag for a crosstabulate node. 
     */
    public static String CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG = AggregateEngineNode.AGGREGATE_COLUMNS_ATTRIBUTE_TAG;
    /**
     * Attribute tag for tabular crosstabulate. 
     */
    public static String TABULAR_ATTRIBUTE_TAG = "tabular";
    /**
     * Attribute tag for visual crosstabulate. 
     */
    public static String CHART_ATTRIBUTE_TAG = "chart";
    /**
     * Attribute tag for crosstabulate table rows. 
     */
    public static String ROWS_ATTRIBUTE_TAG = "rows";
    /**
     * Attribute tag for crosstabulate table columns. 
     */
    public static String COLUMNS_ATTRIBUTE_TAG = "columns";
    /**
     * Attribute tag for crosstabulate table pages. 
     */
    public static String PAGES_ATTRIBUTE_TAG = "pages";
    /**
     * Attribute tag for crosstabulate main effect of column. 
     */
    public static String MAIN_EFFECT_ATTRIBUTE_TAG = "mainEffect";
    /**
     * Attribute tag for crosstabulate count. 
     */
    public static String COUNT_ATTRIBUTE_TAG = "Count";
    /**
     * Attribute tag for sort option. 
     */
    public static String SORT_ATTRIBUTE_TAG = "sort";
    /**
     * Name of the cached metadata. 
     */
    public static String META_DATA_CACHE = "metadata_cache";
    /**
     * Name of the cached group counts. 
     */
    public static String COUNTS_DATA_CACHE = "counts_cache";
    /**
     * Minimum percent of data to display in a table.
     */
    public static String LOWER_BOUND_PERCENT_ATTRIBUTE_TAG = "lowerBound";
    /**
     * Attribute tag for the kind of value shown in a table cell.
     */
    public static String TABLE_CELL_TYPE_ATTRIBUTE_TAG = "cellType";
    /**
     * Setting for absolute count in a cell 
     */
    public static String ABSOLUTE_COUNT_ATTRIBUTE_TAG = "absCount";
    /**
     * Setting for ROW PERCENT in a cell 
     */
    public static String ROW_PERCENT_ATTRIBUTE_TAG = "rowPercent";
    /**
     * Setting for column percent in a cell 
     */
    public static String COLUMN_PERCENT_ATTRIBUTE_TAG = "columnPercent";
    /**
     * Setting for total percent in a cell 
     */
    public static String TOTAL_PERCENT_ATTRIBUTE_TAG = "totalPercent";

    /**
     * Default value for the Tabular box in the crosstabulate dialog. 
     */
    public static final boolean TABULAR_DEFAULT = true;
    /**
     * Default value for the Chart box in the crosstabulate dialog. 
     */
    public static final boolean CHART_DEFAULT = false;

    /** Return true if node has C and K output methods.
     */
    public boolean hasCNKProc()
    {
        return false;
    }


    /*============================================================*
     *  public methods
     *============================================================*/

    /** Return true - node has a data cache procedure.
     */
    public boolean hasDataCacheProc()
    {
        return true;
    }

    /** Create the data cache for this node
     * @return boolean indicating if procedure was successful.
     */
    public boolean executeDataCacheProc() throws Exception
    {
        // Delegates the grouping and counting to an aggregate node, then turns the aggregate file
        // into the counts cache.
        XTMetaData outputMetaData = new XTMetaData();
        XTMetaData inputMetaData = getInputMetaData( 0);
        XTProps props = getNodeProperties();  
        // Make aggregate node "aggregate" only categorical columns:
        // remove any other crosstabulate column from the props
        Vector aggregateColumns = props.getSubProperties( CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG);
        String[] remPath = {CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG, ""};

        // Iterates backwards while removing entries. Any non-categorical crosstab column is
        // removed from the node's own properties, so this change persists beyond this run.
        for( int i = aggregateColumns.size()-1; i >= 0; i--)
        {
            final String aggColumn = (String)aggregateColumns.get( i);
            if( !inputMetaData.isCategoricalColumn( aggColumn))
            {
                remPath[1] = aggColumn;
                props.removeProperty( remPath);
            }
        }

        String inputFilename = getInputDataCacheFileName( 0);
        int rowChunkSize = getMaxRowsPerBlock();

        // nanAtTop false, together with the sort flag, is passed on to the aggregation. The sort
        // flag defaults to true when unset, matching the dialog.
        boolean nanAtTop = false;
        boolean sortRequired = props.getBoolean( SORT_ATTRIBUTE_TAG, true);

        File inputFile = new File( getInputDataCacheFileName(0));
        File outputFile = createWorkspaceTempFile( "crosstab", "tmp");
        // deleteOnExit is a fallback. The file is also deleted explicitly at the end, on both
        // success and failure, unless an exception escapes first.
        outputFile.deleteOnExit();

        String outputFilename = outputFile.getAbsolutePath();
        // Get an agg node to do the work for us
        AggregateEngineNode agg = new AggregateEngineNode();
        boolean success = agg.aggregateRows( inputMetaData, outputMetaData,
                                             props, this,
                                             inputFilename, outputFilename,
                                             rowChunkSize, nanAtTop,
                                             sortRequired, true);
        if( success)
        {
            XTProps outputProps = createNodeCache( outputFilename,
                                                    props,
                                                    inputMetaData,
                                                    outputMetaData);
            // A null cache, meaning no valid columns, counts as failure, and the counts cache is
            // not replaced.
            success = outputProps != null;
            if( success) setNodeCache( COUNTS_DATA_CACHE, outputProps);
        }

        outputFile.delete();

        return success;
    }

    /*============================================================*
     *  protected methods
     *============================================================*/

    /** Reads the aggregate results file and create a node cache containing the non zero counts for each 
     * combination defined by the selected categorical columns.
     * @param filename - name of aggregate file
     * @param dialogProps - crosstabulate node properties
     * @param inputMD - input columns to the aggregate node (input to the crosstabulate node)
     * @param outputMD - metadata for aggregate node
     * @return XTProps containing counts of all cells not zero, or null if no valid columns are selected
     */
    protected XTProps createNodeCache( final String filename,
                                       XTProps dialogProps,
                                       XTMetaData inputMD,
                                       XTMetaData outputMD) throws Exception
    {
        // The stream is closed on the normal paths only. An exception thrown before the final
        // close leaves it open.
        FileInputStream aggStream = new FileInputStream( filename);
        BufferedInputStream aggBuffer = new BufferedInputStream( aggStream);
        DataInputStream aggInputStream = new DataInputStream( aggBuffer);
        Vector crosstabColumns = dialogProps.getSubProperties( CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG);

        // remove any columns that are not categorical in the aggregate metadata
        for( int i = crosstabColumns.size()-1; i >= 0; i--)
        {
            final String ctCol = (String)crosstabColumns.get( i);
            if( !outputMD.isCategoricalColumn( ctCol))
                crosstabColumns.remove( i);
        }
        int numCrosstabColumns = crosstabColumns.size();
        if( numCrosstabColumns == 0)
        {
            printlnError( "There are no valid columns selected."); // shouldn't get here
            aggInputStream.close();
            return null;
        }

        // crosstabLevels, crosstabIndex and numCounts are computed here but not used afterwards in
        // this method. numCounts is the product of the level counts; for example, 3 and 4 levels
        // give 12. Note that "NaN" is appended to the vector returned from the metadata.
        Vector[] crosstabLevels = new Vector[numCrosstabColumns];
        int[] crosstabIndex = new int[numCrosstabColumns];
        int[] crosstabNumLevels = new int[numCrosstabColumns];

        int numCounts = 1;
        for( int i = 0; i < numCrosstabColumns; i++)
        {
            String colName = (String)crosstabColumns.get( i);
            crosstabLevels[i] = outputMD.getCategoricalDataFieldLevels( colName);
            // add NaN as the last level if this column contains NaN values
            if( inputMD.getColumnMissingCount( colName) > 0.0)
                crosstabLevels[i].add( "NaN");
            crosstabNumLevels[i] = crosstabLevels[i].size();
            numCounts *= crosstabNumLevels[i];
            crosstabIndex[i] = 0;
        }

        DataCacheRowBuf rowBuf = new DataCacheRowBuf( outputMD);
        final int rowNumColumns = rowBuf.getNumColumns();

        // these hold the indices for the group columns
        double [] currLevels = new double[numCrosstabColumns];

        // Create an XTProps object to hold the cached data.
        XTProps outputProps = new XTProps();

        // Create a path descriptor for storing values: the first column, a column/level pair
        // for each other column, then stats, bins, the level index of the first column and count
        String[] path = new String[2*numCrosstabColumns+3];
        path[0] = (String)crosstabColumns.get( 0);
        path[2*numCrosstabColumns-1] = ChartEngineNode.STATS_ATTRIBUTE_TAG;
        path[2*numCrosstabColumns] = ChartEngineNode.BINS_ATTRIBUTE_TAG;
        path[2*numCrosstabColumns+2] = ChartEngineNode.COUNT_ATTRIBUTE_TAG;

        boolean notDone = true;

        // we need at least one row in the aggregate file
        try
        {
            // The last column of each aggregate row is the count, and the leading n columns are
            // the level codes. Any read exception, including end of file, ends the loop, so
            // corrupt data is treated as an empty or finished file.
            rowBuf.readRowUnsafe( aggInputStream);

            // extract the values of the grouping columns
            for( int j = 0; j < numCrosstabColumns; j++)
                 currLevels[j] = rowBuf.getDouble( j);
        }
        catch( Exception e)
        {
            // Empty input file
            notDone = false;
        }

        while( notDone)
        {
            for( int j = 1; j < numCrosstabColumns; j++)
            {
                // one column name/level pair for each categorical column after the first
                path[2*j-1] = (String)crosstabColumns.get( j);
                // Level names are looked up in the input metadata by ordinal, so the aggregate
                // level codes must index the input column's level list.
                int colNum = inputMD.nameToOrdinal( path[2*j-1]);
                int levNum = (int)currLevels[j];
                // A NaN level code is written as "NaN" instead of being looked up. The (int) cast
                // of NaN gives 0, but that result is unused in the NaN case.
                if( Double.isNaN( currLevels[j]))
                    path[2*j] = "NaN";
                else
                {
                    path[2*j] = inputMD.getCategoricalDataFieldLevel( colNum, levNum);
                }
            }
            int levNum = (int)currLevels[0];
            path[2*numCrosstabColumns+1] = Integer.toString( levNum);
            if( Double.isNaN( currLevels[0]))
                path[2*numCrosstabColumns+1] = "NaN";

            double count = rowBuf.getDouble( rowNumColumns-1);

            // Only call set if there are some frequencies for this combination
            if( count != 0.0)
                outputProps.set( path, Double.toString( count));
            try
            {
                rowBuf.readRowUnsafe( aggInputStream);
                // extract the values of the grouping columns
                for( int j = 0; j < numCrosstabColumns; j++)
                     currLevels[j] = rowBuf.getDouble( j);
            }
            catch( Exception e)
            {
                // No more rows in aggregate file
                notDone = false;
            }
        }

        // close the aggregate file
        aggInputStream.close();

        return outputProps;
    }


    /** Reads the aggregate results file and create a node cache containing the counts for each 
     * combination defined by the selected categorical columns.
     * @param filename - name of aggregate file
     * @param dialogProps - crosstabulate node properties
     * @param inputMD - input columns to the aggregate node (input to the crosstabulate node)
     * @param outputMD - metadata for aggregate node
     * @return XTProps containing counts of all cells, or null if no valid columns are selected
     */
    protected XTProps createBDLNodeCache( final String filename,
                                          XTProps dialogProps,
                                          XTMetaData inputMD,
                                          XTMetaData outputMD) throws Exception
    {
        FileInputStream aggStream = new FileInputStream( filename);
        BufferedInputStream aggBuffer = new BufferedInputStream( aggStream);
        DataInputStream aggInputStream = new DataInputStream( aggBuffer);
        Vector crosstabColumns = dialogProps.getSubProperties( CROSSTABULATE_COLUMNS_ATTRIBUTE_TAG);

        // remove any columns that are not categorical in the aggregate metadata
        for( int i = crosstabColumns.size()-1; i >= 0; i--)
        {
            final String ctCol = (String)crosstabColumns.get( i);
            if( !outputMD.isCategoricalColumn( ctCol))
                crosstabColumns.remove( i);
        }
        int numCrosstabColumns = crosstabColumns.size();
        if( numCrosstabColumns == 0)
        {
            printlnError( "There are no valid columns selected."); // shouldn't get here
            aggInputStream.close();
            return null;
        }

        // As in createNodeCache, the level vectors and numCounts are computed and then left
        // unused, and "NaN" is appended to the metadata's vector.
        Vector[] crosstabLevels = new Vector[numCrosstabColumns];
        int[] crosstabIndex = new int[numCrosstabColumns];
        int[] crosstabNumLevels = new int[numCrosstabColumns];

        int numCounts = 1;
        for( int i = 0; i < numCrosstabColumns; i++)
        {
            String colName = (String)crosstabColumns.get( i);
            crosstabLevels[i] = outputMD.getCategoricalDataFieldLevels( colName);
            // add NaN as the last level if this column contains NaN values
            if( inputMD.getColumnMissingCount( colName) > 0.0)
                crosstabLevels[i].add( "NaN");
            crosstabNumLevels[i] = crosstabLevels[i].size();
            numCounts *= crosstabNumLevels[i];
            crosstabIndex[i] = 0;
        }

        DataCacheRowBuf rowBuf = new DataCacheRowBuf( outputMD);
        final int rowNumColumns = rowBuf.getNumColumns();

        // these hold the indices for the group columns
        double [] currLevels = new double[numCrosstabColumns];

        // Create an XTProps object to hold the cached data.
        // Zero counts are stored as well.
        XTProps outputProps = new XTProps();

        // Create a path descriptor for storing values
        String[] path = new String[2*numCrosstabColumns];

        boolean notDone = true;

        // we need at least one row in the aggregate file
        try
        {
            rowBuf.readRowUnsafe( aggInputStream);

            // extract the values of the grouping columns
            for( int j = 0; j < numCrosstabColumns; j++)
                 currLevels[j] = rowBuf.getDouble( j);
        }
        catch( Exception e)
        {
            // Empty input file
            notDone = false;
        }

        while( notDone)
        {
            for( int j = 0; j < numCrosstabColumns; j++)
            {
                // one column name/level pair for each categorical column
                path[2*j] = (String)crosstabColumns.get( j);
                int colNum = inputMD.nameToOrdinal( path[2*j]);
                int levNum = (int)currLevels[j];
                if( Double.isNaN( currLevels[j]))
                    path[2*j+1] = "NaN";
                else
                {
                    path[2*j+1] = inputMD.getCategoricalDataFieldLevel( colNum, levNum);
                }
            }

            double count = rowBuf.getDouble( rowNumColumns-1);

            // A repeated level combination overwrites the earlier value instead of adding to it.
            outputProps.set( path, Double.toString( count));
            try
            {
                rowBuf.readRowUnsafe( aggInputStream);
                // extract the values of the grouping columns
                for( int j = 0; j < numCrosstabColumns; j++)
                     currLevels[j] = rowBuf.getDouble( j);
            }
            catch( Exception e)
            {
                // No more rows in aggregate file
                notDone = false;
            }
        }

        // close the aggregate file
        aggInputStream.close();

        return outputProps;
    }
}
