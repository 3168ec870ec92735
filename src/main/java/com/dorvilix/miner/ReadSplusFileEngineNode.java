/*
 * Reads one data frame from an S-PLUS chapter directory or from an SDD file, which is first
 * restored into a per-node temporary chapter. updateDataSourceInfo runs a generated S-PLUS read
 * function in test mode to learn the column metadata. When a preview is asked for, it also writes
 * the first rows to a temporary DCF file and reads them back as strings. procCreate builds the
 * real transform proc from the same function text plus an output column map. The node cache
 * entries "datasourceProps", "datasourceMD", "datasourceInfo", "datasourcePreview" and "sddInfo",
 * and the two files named from the node ID, are the state these methods share and clear.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKMemoryBuf;
import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKPipeline;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.splus.SplusBadDataException;
import com.dorvilix.splus.SplusDataResult;
import com.dorvilix.splus.util.StringUtilities;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

/*
 * Properties:
 *    "splusVarName" : a String, the S-PLUS variable name
 */

public class ReadSplusFileEngineNode extends ReadOtherFileEngineNode
{
    /**
     * Values of the "fileType" property; isSDDFile treats any other value, or no value at all, as
     * a chapter directory.
     */
    public static final String FILE_TYPE_SDD = "splusSDDFile";
    public static final String FILE_TYPE_CHAPTER = "splusChapterDirectory";
    public static final String VAR_NAME_TAG = "splusVarName";
    public static final String DEFAULT_VAR_NAME = "temp";
    /**
     * Node cache entry that remembers which SDD file was last restored into the temp directory and
     * the error it gave, so readSDDTempSource can skip repeating the restore.
     */
    public static final String SDD_INFO_CACHE_NAME = "sddInfo";
    public static final String SDD_FILE_NAME_TAG = "sddFileName";
    public static final String SDD_ERROR_TAG = "sddError";
    /**
     * Keys passed to getNodeCacheFileName to derive this node's SDD temp directory and preview DCF
     * path.
     */
    public static final String SDD_TEMP_DIR_CACHE_NAME = "sddDir";
    public static final String PREVIEW_DCF_CACHE_NAME = "previewDCF";
    
    
    /**
     * Clearing all four datasource entries stops the next updateDataSourceInfo from returning
     * early. Deleting the temp chapter and dropping "sddInfo" forces an SDD source to be restored
     * again.
     */
    @Override
    public void invalidateNodeState()
    {
        setNodeCache("datasourceMD",null);
        setNodeCache("datasourcePreview",null);
        setNodeCache("datasourceInfo",null);
        setNodeCache("datasourceProps",null);
        setNodeCache(SDD_INFO_CACHE_NAME,null);
        clearSDDTemp();
        deletePreviewDCF();
    }

    /**
     * Returns "" both when an empty error is recorded and when no info has been computed yet.
     */
    public String getError()
    {
        XTProps errProps = getNodeCacheXTProps("datasourceInfo");
        if (errProps == null) return "";
        String err = errProps.getValue("error","");
        return err;
    }

    /**
     * Repeated calls stay cheap because updateDataSourceInfo returns at once when the properties
     * match the cached ones and no preview is wanted.
     */
    public boolean testOK()
    {
        updateDataSourceInfo(getNodeProperties(),false);
        return getError().equals("");
    }

    /**
     * True exactly when the source cannot currently be read, so outputs are not fixed until the
     * test succeeds.
     */
    @Override
    public boolean hasDynamicOutputs() {
        if (testOK()) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the info entry with one that holds only the error; the caller has already cleared
     * the other entries, so "datasourceProps" stays null and the next call retests.
     */
    public void setDataSourceError(String err)
    {
        try
        {
            XTProps info = new XTProps();
            info.set("error",err);
            setNodeCache("datasourceInfo",info);
        }
        catch(Exception ex){}
    }

    /**
     * Ordered steps: return early on unchanged props, clear the caches, check the license,
     * variable name and directory, test-run the read function for metadata, optionally build a
     * preview, then cache everything. Each failure exits through setDataSourceError.
     */
    @Override
    public synchronized void updateDataSourceInfo(XTProps currentProps, boolean getPreview)
    {
        try
        {
            XTProps mdProps = getNodeCacheXTProps("datasourceProps");
            // A preview request always reruns the test, even with unchanged properties, because
            // the cached preview may be null.
            if (mdProps != null && mdProps.equals(currentProps) && !getPreview) return;

            // Clearing first means any early return leaves "datasourceProps" null, so a later call
            // with the same properties does not reuse stale results.
            setNodeCache("datasourceMD",null);
            setNodeCache("datasourcePreview",null);
            setNodeCache("datasourceInfo",null);
            setNodeCache("datasourceProps",null);

            XTProps info = new XTProps();     

            if (!MinerApp.isSplusLicensed() && !MinerApp.isInBDL())
            {
                setDataSourceError("S-PLUS Library not installed.  Cannot read data.");
                return;
            }

            String varName = getVarName(currentProps);
            if (varName.equals(""))
            {
                setDataSourceError("empty variable name");
                return;
            }
            
            XTMetaData md = new XTMetaData();
            XTProps preview = null;
            String errorString = "";

            // For SDD sources this call may restore the file into the temp chapter, which can take
            // an S-PLUS evaluation.
            String[] splusDataDirInfo = getSplusDataDirInfo(currentProps);

            // Note: splusDataDirInfo[1] is description of any problem accessing the
            // SDD/chapter
            if (!splusDataDirInfo[1].equals("")) 
            {
                setDataSourceError(splusDataDirInfo[1]);
                return;
            }

            String splusDir = splusDataDirInfo[0];

            String fnBody = getReadDataFnBody(splusDir, varName);

            printlnDebug("executing Splus file read test to get meta-data");

            // get MD from an empty set
            CNKProcSplusTransform proc = getNetworkManager().createSplusProc();

            // When the proc cannot be created, its creation error becomes the data source error.
            if (proc.getCreateOK())
            {
                proc.setDefaultStringBytes(
                               getWorksheetPropertiesManager().getDefaultStringSize());
                proc.setNumRows(10);
                // turn on flexible-transform support
                proc.setUseFlexibleTransform(true);
                proc.setTransform(fnBody);
                proc.setTransformTempVariable(SplusScriptEngineNode.getTempSplusVar(this));

                // A zero-row, zero-column memory buffer is the output target; after
                // doTransformTest, md is filled from it by setMetaDataFromBuf.
                CNKBuf buf = new CNKMemoryBuf();
                buf.setNumRows(0);
                buf.setNumColumns(0);
                proc.setOutbuf(0,buf);

                // The buffer is initialised before the proc that writes to it.
                buf.init();
                proc.init();
                proc.doTransformTest();

                if (proc.hasError())
                {
                    errorString = getCNKObjErrors(proc);
                    printlnDebug("finished Splus file read test: error: " + errorString);
                }
                else
                {
                    SplusScriptEngineNode.setMetaDataFromBuf(md,buf);
                    printlnDebug("finished Splus file read test: read " + 
                                 md.getNumColumns() + " columns");
                }

                // Both objects are destroyed on the error path and the success path alike.
                buf.destroyCNKObj();
                proc.destroyCNKObj();

                info.set("error",errorString);

                // Defaults to 10 preview rows; zero or a negative value skips the preview.
                int numRowsToPreview = currentProps.getInt("rowsToPreview",10);
                if (errorString.equals("") && (getPreview &&
                                   numRowsToPreview > 0))
                {
                    String dcfFileName = getPreviewDCFName();

                    // write preview rows to a DCF file; returns meta-data with categorical levels
                    XTMetaData mdWithLevels = writePreviewToDCF(dcfFileName,numRowsToPreview,varName,
                                                                splusDir,md);
                    // A null result means the preview failed or was interrupted; the metadata is
                    // still cached and only the preview stays null.
                    if (mdWithLevels != null)
                    {
                        preview = readDCFToXTProps(dcfFileName,mdWithLevels,numRowsToPreview);
                    }
                    // The DCF file only carries rows between the two steps, so it is removed once
                    // read.
                    deletePreviewDCF();
                }

                // These entries are set only after a complete test, so an equal property set later
                // hits the early return.
                setNodeCache("datasourceProps",currentProps);
                setNodeCache("datasourceMD",md);
                setNodeCache("datasourceInfo",info);
                setNodeCache("datasourcePreview",preview);
            }
            else
            {
                setDataSourceError(proc.getCreateError());
                return;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            // Clearing "datasourceProps" alone is enough to make the next call run the whole test
            // again.
            setNodeCache("datasourceProps",null);
        }
    }

    /**
     * Logs the configured file path and a row count. The count is taken from the SDD temp chapter,
     * not from the file path itself.
     */
    @Override
    public void procExtractResults(CNKProc proc) throws Exception 
    {
        XTProps props = getNodeProperties();
        String fileName = getNetworkManager().getAbsolutePath(props.getValue("filePath",""));
        printlnInformation(MinerApp.getText("ReadSplusFileEngineNode_msg_fileName")+fileName);

        int numberOfRows = getNumberOfRows(StringUtilities.escapeSpecialCharacters(getSDDTempDirName()));
        printlnInformation(MinerApp.getText("ReadSplusFileEngineNode_msg_numberOfRowsHandled")+numberOfRows);
    }

    /**
     * Runs the read function truncated to numRowsToPreview rows through a pipeline into a DCF
     * backing file, then copies each categorical column's levels from the buffer into a clone of
     * the metadata. Returns null on interrupt, pipeline exception or proc error.
     */
    private XTMetaData writePreviewToDCF(String dcfFileName,
                                         int numRowsToPreview,
                                         String varName,
                                         String splusDir,
                                         XTMetaData oldMD) throws Exception
    {
        // Removes any file left by an earlier failed run before the buffer writes a new one.
        deletePreviewDCF(); // just in case

        // Cloning keeps the levels off the md object that the caller caches as "datasourceMD".
        XTMetaData md = (XTMetaData)oldMD.clone();
        int numColumns = md.getNumColumns();
        int bytesPerRow = DataCacheRowBuf.getDCFBytesPerRow(md);
         
        // The rows per buffer chunk are limited by the network manager from the DCF bytes one row
        // needs.
        int maxRowsForBuf = getNetworkManager().limitRowsPerChunk(getNodeID(),bytesPerRow);

        // Passing the row count appends a truncation line, so S-PLUS returns at most that many
        // rows.
        String fnBody = getReadDataFnBody(splusDir,
                                          varName,
                                          numRowsToPreview);
        CNKProcSplusTransform proc = getNetworkManager().createSplusProc();
        proc.setDefaultStringBytes(
                                   getWorksheetPropertiesManager().getDefaultStringSize());
        proc.setNumRows(maxRowsForBuf);
        // turn on flexible-transform support
        proc.setUseFlexibleTransform(true);
        proc.setTransform(fnBody);
        proc.setTransformTempVariable(SplusScriptEngineNode.getTempSplusVar(this));
        CNKBackingFileBuf buf = new CNKBackingFileBuf();
        buf.setNumRows(maxRowsForBuf);
        buf.setNumColumns(numColumns);
        EngineNetworkManager.setBufColumnDescription(buf,md,
              getWorksheetPropertiesManager().getMaxCategoricalLevels());
        buf.setFileName(dcfFileName);
        proc.setOutbuf(0,buf);
        // The proc is added before the buffer it feeds, matching the data flow.
        CNKPipeline pip = new CNKPipeline();
        pip.add(proc);
        pip.add(buf);
        pip.init();

        boolean ok = true;
        while (pip.anyProcReady())
        {
            if (isInterruptRequested()) 
            {
                ok = false;
                break;
            }

            try
            {
                // One step per iteration, so an interrupt request is noticed between steps.
                pip.execute(1L);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                ok = false;
                break;
            }
        }

        // A proc error marks failure even when the loop ended without an exception.
        if (proc.hasError()) 
        {
            printlnDebug("errors reading preview to DCF file " + dcfFileName + ": " +
                         getCNKObjErrors(proc));
            ok = false;
        }

        // The file is closed before the levels are read and before readDCFToXTProps reopens it.
        buf.closeBackingFile();

        if (ok)
        {
            for (int col = 0; col < numColumns; col++)
            {
                if (md.isCategoricalColumn(col))
                {
                    String[] levels = buf.getColumnLevelStrings(col);
                    md.setCategoricalLevels(md.ordinalToName(col),levels);
                }
            }
        }
        // The pipeline is destroyed on both the success and failure paths before the result is
        // chosen.
        pip.destroyPipeline(true);
        if (!ok) return null;
        return md;
    }

    /**
     * Reads up to numRowsToPreview rows from the DCF file into XTProps under
     * previewRows/<row>/<col>. Row 2, column 0 lands at path {"previewRows","2","0"}. Running out
     * of rows ends the read early and keeps the rows already read. Other exceptions are printed,
     * and the partly filled preview is still returned.
     */
    private XTProps readDCFToXTProps(String dcfFileName,XTMetaData md,int numRowsToPreview)
    {
        RandomAccessFile in = null;
        XTProps preview = null;
        try
        {
            preview = new XTProps();
            // One array is reused for every cell; only the row and column indexes are overwritten.
            String[] path = new String[]{"previewRows","row","col"};
            in = new RandomAccessFile(dcfFileName,"r");
            DataCacheRowBuf rowBuf = new DataCacheRowBuf(md,true);         
            int numColumnsToPreview = md.getNumColumns();
            for (int row = 0; row < numRowsToPreview; row++)
            {
                rowBuf.readRowUnsafe(in);
                path[1] = Integer.toString(row);
                for (int col = 0; col < numColumnsToPreview; col++)
                {
                    path[2] = Integer.toString(col);
                    String val = "";
                    // The type checks run in this order: double, time-date, factor, then string.
                    // NA doubles, time-dates and level numbers all stay "".
                    if (rowBuf.isDouble(col))
                    {
                        double dVal = rowBuf.getDouble(col);
                        if (!CNKObj.isDoubleNA(dVal))
                            val = getNetworkManager().getWorksheetPropertiesManager().
                                                formatFreeDouble(dVal);
                    }
                    else if (rowBuf.isTimeDate(col))
                    {
                        long td = rowBuf.getTimeDate(col);
                        if (!CNKObj.isTimeDateNA(td))
                            val = getNetworkManager().getWorksheetPropertiesManager().
                                getDateFormatter().convertTimeDateToString(td);
                    }
                    else if (rowBuf.isFactor(col))
                    {
                        int levelNum = rowBuf.getLevelNum(col);
                        if (!CNKObj.isLevelNumNA(levelNum))
                        {
                            // Level numbers resolve through the levels that writePreviewToDCF
                            // stored in md.
                            String levelString = md.getCategoricalDataFieldLevel(col,levelNum);
                            val = levelString;
                        }
                    }
                    else
                    {
                        val = rowBuf.getString(col);
                    }
                    // Applied to every type after conversion, so a string NA, including one from a
                    // level string, also becomes "".
                    if (CNKObj.isStringNA(val)) val = "";
                    preview.set(path,val);
                }
            }
        }
        catch(EOFException eofEx)
        {
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        try
        {
            if (in != null) in.close();
        }
        catch(Exception ex) {}
        return preview;
    }

    
    /**
     * -1 means no row truncation line is added.
     */
    public String getReadDataFnBody(String splusDir,String varName)
    {
        return getReadDataFnBody(splusDir,varName,-1);
    }

    /**
     * Builds S-PLUS function source that checks the directory, the chapter, that the variable
     * exists and is not NULL, and that it is a data frame, matrix or atomic vector. Failures
     * return list(error=...). Otherwise it converts the value with strings kept as characters and
     * returns list(out1=val). With previewRows 5 it adds "val <-
     * val[seq(1,length=min(nrow(val),5)),]", keeping at most the first 5 rows. Both names are
     * escaped because they are embedded in double-quoted literals.
     */
    public String getReadDataFnBody(String splusDir,String varName,int previewRows)
    {
        String getPreviewRowsCode = "";
        if (previewRows >= 0)
            getPreviewRowsCode = "val <- val[seq(1,length=min(nrow(val)," + previewRows + "))" + ",]\n";
        String fnBody =
            "function(IM){\n" +     // in-memory flag is unused
            "v <- " + "\"" + StringUtilities.escapeSpecialCharacters(varName) + "\"\n" +
            "sdir <- " + "\"" + StringUtilities.escapeSpecialCharacters(splusDir) + "\"\n" +
            "if (!is.dir(sdir)) {return(list(error=paste(" +
            "\"directory\",sdir,\"not found\")))}\n" +
            "if (!isChapter(sdir)) {return(list(error=paste(" +
            "\"directory\",sdir,\"is not a valid S-PLUS chapter\")))}\n" +
            "if (!exists(v,where=sdir)) {return(list(error=paste(" +
            "\"variable\",v,\"not found\")))}\n" +
            "val <- get(v,where=sdir)\n" +
            "if(is.null(val)){return(list(error=paste(\"variable\",v,\"is NULL\")))}\n" +
            "if (!(is.data.frame(val)||is.matrix(val)||is.atomic(val))){" +
            "return(list(error=paste(v,\"cannot be read as a data frame\")))}\n" +
            "val <- as.data.frame(val,stringsAsFactors=F)\n"+
            getPreviewRowsCode +
            "list(out1=val)" +
            "}\n";
        return fnBody;
    }

    // omits non-error messages
    public static String getCNKObjErrors(CNKObj obj)
    {
        // Joins the severity-4 messages with newlines. With no such message the result is "",
        // which callers treat as success.
        StringBuffer buf = new StringBuffer();
        int numMessages = obj.getNumMessages();
        for (int i = 0; i < numMessages; i++)
        {
            String msg = obj.getMessage(i);
            int severity = obj.getMessageSeverity(i);
            // severity 4 is an error
            if (severity == 4)
            {
                if (buf.length() > 0) buf.append("\n");
                buf.append(msg);
            }
        }
        return buf.toString();
    }

    public String getAbsoluteFileName(XTProps props)
    {
        String fileName = 
            getNetworkManager().getAbsolutePath(props.getValue("filePath",""));
        return fileName;
    }

    // read file/SDD info
    // info[0]: get S-PLUS directory
    // info[1]: error string, possibly empty (means no error)
    // (for sdd files, info[0] is a temp dir that contains the SDD
    //  object files)
    public String[] getSplusDataDirInfo(XTProps props)
    {
        String fileName = getAbsoluteFileName(props);
        String[] ret = new String[]{fileName,""};
       
        // param checking
        if (fileName.equals(""))
        {
            ret[1] = "empty file name";
            clearSDDTemp();
            return ret;
        }

        File f = new File(fileName);
        if (!f.exists()) 
        {
            ret[1] = "file doesn't exist: " + 
                       fileName;
            clearSDDTemp();
            return ret;
        }

        if (isSDDFile(props))
        {
            if (!f.isFile())
            {
                clearSDDTemp();
                ret[1] = "file name is not a regular file: " + 
                           fileName;
            }
            else // SDD and it's a regular file
            {
                // This may reuse an earlier restore when the same file name was restored before.
                ret = readSDDTempSource(fileName);
            }
        }
        else // it's a chapter
        {
            clearSDDTemp();
            if (!f.isDirectory()) 
            {
                ret[1] = "file name is not a directory: " + 
                           fileName;
            }
        }         
        return ret;
    }

    public boolean isSDDFile(XTProps props)
    {
        // The default is the chapter type, so a missing property reads a directory.
        String type = props.getValue("fileType",FILE_TYPE_CHAPTER);
        return  type.equals(FILE_TYPE_SDD);
    }

    /**
     * Failures are printed, not thrown, so invalidation goes on even when the delete fails.
     */
    public void deletePreviewDCF()
    {
        try
        {
            String dcf = getPreviewDCFName();
            File f = new File(dcf);
            if (f.exists()) 
            {
                printlnDebug("deleting preview DCF file " + dcf);
                f.delete();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Also drops the "sddInfo" entry, so the next SDD read restores the file again instead of
     * trusting a directory that is gone.
     */
    public void clearSDDTemp()
    {
        String sddTempDirName = getSDDTempDirName();
        File f = new File(sddTempDirName);
        if (f.exists()) 
        {
            printlnDebug("deleting SDD temp directory " + sddTempDirName);
            deleteRecursively(sddTempDirName);
        }
        setNodeCache(SDD_INFO_CACHE_NAME,null);
    }

    /**
     * Children are deleted before their directory, since File.delete does not remove a non-empty
     * directory. Paths are joined with '/'.
     */
    public void deleteRecursively(String fileName)
    {
        try
        {
            File f = new File(fileName);
            if (!f.exists()) return;
            if (f.isFile()) f.delete();
            else if (f.isDirectory()) 
            {
                String[] sub = f.list();
                for (int i = 0; i < sub.length; i++)
                {
                    deleteRecursively(fileName + '/' + sub[i]);
                }
                f.delete();
            }
        }
        catch(Exception ex)
        {
            printlnDebug("error deleting: " + ex);
        }
    }

    /**
     * Windows uses createChapter; other systems run the CHAPTER script under $SHOME through shell.
     */
    public String getCreateChapterCommand(String dirName)
    {
        String escapedDirName = StringUtilities.escapeSpecialCharacters(dirName);
        if (MinerApp.isWindowsOS())
        {
            return "createChapter(\"" + escapedDirName + "\")";
        }
        return "shell(\"$SHOME/cmd/CHAPTER -d " + escapedDirName + "\", output.to.S=T)";
    }

    // read a SDD file and put it in a temp directory
    public String[] readSDDTempSource(String fileName)
    {
        try
        {
            String sddTempDirName = getSDDTempDirName();
            String[] ret = new String[]{sddTempDirName,""};
            XTProps sddInfo = getNodeCacheXTProps(SDD_INFO_CACHE_NAME);
            if (sddInfo == null)
            {
                sddInfo = new XTProps();
            }

            String sddFileName = sddInfo.getValue(SDD_FILE_NAME_TAG,"");
            String sddError = sddInfo.getValue(SDD_ERROR_TAG,"");

            // The cached error is returned as well, so a failed restore of the same name is not
            // retried until the cache is cleared.
            if (fileName.equals(sddFileName))
            {
                ret[1] = sddError;
                return ret;            
            }

            // Clearing first means objects from a previously restored SDD do not remain in the
            // temp chapter.
            clearSDDTemp();

            printlnDebug("creating SDD temp directory " + sddTempDirName + " for SDD file " + fileName);

            String createChapterCmd = getCreateChapterCommand(sddTempDirName);

            String escapedSDDFileName = StringUtilities.escapeSpecialCharacters(fileName);
            String escapedSDDTempDir = StringUtilities.escapeSpecialCharacters(sddTempDirName);

            // The braces make one expression: create the chapter, then data.restore the SDD into
            // it.
            String splusExpr =
                "{" +
                createChapterCmd + ";" +
                "data.restore(\"" + escapedSDDFileName + "\",where=\"" +
                escapedSDDTempDir + "\")}";
            // A null result means the evaluation succeeded.
            String err = splusEvalGetError(splusExpr);
            if (err != null) 
            {
                ret[1] = err;
                printlnDebug("error creating SDD temp directory: " + ret[1]);
            }
            else
                printlnDebug("finished creating SDD temp directory");
            
            // The outcome is cached even on error, with the error text stored alongside the file
            // name.
            sddInfo.set(SDD_FILE_NAME_TAG,fileName);
            sddInfo.set(SDD_ERROR_TAG,ret[1]);
            setNodeCache(SDD_INFO_CACHE_NAME,sddInfo);
            return ret;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            setNodeCache(SDD_INFO_CACHE_NAME,null);
        }
        return new String[]{"","unknown error"};
    }
    
    /**
     * Lists the objects of class data.frame or bdFrame in the given chapter; exactly one yields
     * its numRows, and any other count yields 0. An evaluation error or unreadable result also
     * yields 0. The argument must already be escaped; it is placed in single quotes.
     */
    private int getNumberOfRows(String escapedSDDTempDir)
    {
        int numberOfRows = 0;
        
        //get object that has class data.frame or bdFrame
        StringBuffer splusCmd = new StringBuffer();
        splusCmd.append("dataName = objects(where = ");
        splusCmd.append("'" + escapedSDDTempDir + "'");
        splusCmd.append(", classes = c('data.frame', 'bdFrame'));");
        splusCmd.append("if (length(dataName) == 1) return(numRows(get(dataName[1], where = ");
        //get number of rows if exactly one such object was found
        splusCmd.append("'" + escapedSDDTempDir + "'");
        splusCmd.append("))) else return (0)");
 
        SplusDataResult result = MinerApp.eval(splusCmd.toString());
        
        if(!result.hasError())
        {
            try
            {
                // The long result is narrowed to int.
                numberOfRows = (int) result.getLongData()[0];
            }
            catch (SplusBadDataException e)
            {
                printlnDebug(e.getMessage());
            }
        }
        else 
        {
            printlnDebug(result.getError());
        }
        return numberOfRows;
    }

    /**
     * Derived from the node ID, so each node has its own temp chapter.
     */
    public String getSDDTempDirName()
    {
        String filename = getNetworkManager().
                getNodeCacheFileName(getNodeID(),SDD_TEMP_DIR_CACHE_NAME);
        return filename;
    }

    public String getPreviewDCFName()
    {
        String filename = getNetworkManager().getNodeCacheFileName(
                                            getNodeID(),PREVIEW_DCF_CACHE_NAME);
        return filename;
    }

    public String getVarName(XTProps props)
    {
        String varName = props.getValue(VAR_NAME_TAG,"");
        return varName;
    }

    /**
     * If the test fails, it invalidates and retries once, then throws the recorded error. The read
     * function is built without truncation. Each output column maps to an input column from the
     * properties and the source metadata. A map of {2,0} emits input column 2, then input column
     * 0, and any negative index throws.
     */
    @Override
    public CNKProc procCreate() throws Exception 
    {
        if (!testOK()) 
        {
            invalidateNodeState();
            if (!testOK())
                throw new Exception(getError());
        }
        
        XTProps props = getNodeProperties();
        String varName = getVarName(props);
        if (varName.equals("")) throw new Exception("variable name empty");

        // note: in S-PLUS, read data is done via an S-PLUS function

        String[] splusDataDirInfo = getSplusDataDirInfo(props);

        // Note: splusDataDirInfo[1] is description of any problem accessing the
        // SDD/chapter
        if (!splusDataDirInfo[1].equals("")) throw new Exception(splusDataDirInfo[1]);

        String fnBody = getReadDataFnBody(splusDataDirInfo[0],varName);

        CNKProcSplusTransform proc = getNetworkManager().createSplusProc();
        proc.setDefaultStringBytes(getWorksheetPropertiesManager().getDefaultStringSize());
        // turn on flexible-transform support
        proc.setUseFlexibleTransform(true);
        proc.setTransform(fnBody);
        proc.setTransformTempVariable(SplusScriptEngineNode.getTempSplusVar(this));
        // set up output column map
        proc.setUseOutputColumnMap(true);
        proc.clearOutputColumnMap();
        // The column map is computed against this metadata, so a successful test must come first;
        // the checks above ensure that.
        XTMetaData fileMD = getDataSourceMetaData();
        int[] outputColumnToInputColumnMap =
            ModifyColumnsEngineNode.getOutputColumnToInputColumnArray(props,fileMD);

        for (int outCol = 0; outCol < outputColumnToInputColumnMap.length; outCol++)
        {
            int inCol = outputColumnToInputColumnMap[outCol];
            if (inCol < 0)
                throw new Exception("bad column map outCol=" + 
                                    outCol + ", inCol=" + inCol);
            proc.addOutputColumnMap(inCol);
        }
        return proc;
    }
    
    @Override
    public void procSetProperties(CNKProc proc) throws Exception 
    {
    }

    @Override
    public long procGetEstimatedNumRows(CNKProc proc) 
    {
        return -1L;
    }
    
    /**
     * For an SDD source the names come from the restored temp chapter. Any failure is reported
     * under "tableNameErrors", with "Unknown error" when the exception has no message.
     */
    @Override
    public XTProps getAllTableNames(XTProps currentProps,int maxTableNames)
    {
        XTProps tnprops = null;
        
        try
        {
            tnprops = new XTProps();

            String[] splusDataDirInfo = getSplusDataDirInfo(currentProps);
            if (!splusDataDirInfo[1].equals("")) 
                throw new Exception(splusDataDirInfo[1]);
            String fileName = splusDataDirInfo[0];
            getTableNamesFromSplusDir(tnprops,fileName,maxTableNames);
        }
        catch(Exception ex)
        {
            tnprops.set("tableNameErrors",
                        ex.getMessage() == null ?
                        "Unknown error" :
                        ex.getMessage());
        }
        return tnprops;
    }
    
    /**
     * Checks the path, asks S-PLUS whether it is a chapter, then lists the objects that inherit
     * from data.frame. The names are stored as tableNames/0, 1, and so on, with no more than
     * maxTableNames entries. With 5 frames and a limit of 3, indexes 0 to 2 are set and
     * "tableNameCount" is 3; a limit of 0 gives a count of 0.
     */
    public void getTableNamesFromSplusDir(XTProps tnprops,String fileName,
                                          int maxTableNames) throws Exception
    {
        File file = new File(fileName);
        if (fileName.equals("")) throw new Exception(
               "empty file name");
        if (!file.exists()) throw new Exception(
                                      "Non-existant file: " + fileName);
        if (!file.isDirectory()) throw new Exception(
                                      "Not a directory: " + fileName);
        
        String sdir = StringUtilities.escapeSpecialCharacters(fileName);
        String splusExpr = "isChapter(\"" + sdir + "\")";

        SplusDataResult result = MinerApp.eval(splusExpr);
        if (!result.hasError()) 
        {
            boolean[] bvals = result.getBooleanData();
            if (!bvals[0])
            {
                throw new Exception("directory " + 
                                      fileName + 
                                      " is not a valid S-PLUS chapter");
            }            
        }

        // returns the names of the data frames in the chapter
        splusExpr = "{" +
        "(function(sdir){\n" +
        "nm<-objects(where=sdir)\n" +
        "fn<-function(nm,sdir){inherits(get(nm,where=sdir),\"data.frame\",which=F)}\n" +
        "ok<-sapply(nm,fn,sdir,simplify=T)\n" +
        "nm[ok]" +
        "})(\"" + sdir + "\")" +
        "}";
        
        result = MinerApp.eval(splusExpr);
        if (result.hasError()) throw new Exception(result.getError());
        String[] allVars = result.getStringData();
        int numVars = allVars.length;

        printlnDebug("data source has " + numVars + " variable names");
        
        int propsIndex = 0;
        for (int i = 0; i < numVars; i++)
        {
            if (propsIndex >= maxTableNames) break;
            String tableName = allVars[i];
            tnprops.set("tableNames",Integer.toString(propsIndex++),tableName);
        }
        tnprops.set("tableNameCount",propsIndex);
        printlnDebug("retrieved " + propsIndex + " table names");
    }

    /**
     * Returns null on success, or error text otherwise. With a session, it evaluates directly. In
     * BDL, it wraps the expression so S-PLUS passes its error text back through setEvalError and
     * runs it as a transform proc. Without either, it returns a fixed message.
     */
    public String splusEvalGetError(String splusExpr)
    {
        if (MinerApp.getSession() != null)
        {
            SplusDataResult result = MinerApp.eval(splusExpr);
            if (result.hasError())
                return result.getError();
            return null;
        }
        else if (MinerApp.isInBDL())
        {
            // Preset so the placeholder is returned if the callback never runs.
            m_evalError =
                "unknown error string";
            // try yields '' when the expression succeeds and the error text otherwise;
            // as.character makes either a string.
            String fullExpr =
                "as.character(try({" + splusExpr + ";''}))";
            // the S-PLUS side reports the error text back through setEvalError
            fullExpr =
                "{.JavaMethod('com.dorvilix.miner.ReadSplusFileEngineNode'," + 
                "'setEvalError', '(Ljava/lang/String;)V'," + 
                fullExpr + ");NULL}";
            try
            {
                CNKProcSplusTransform proc = getNetworkManager().createSplusProc();
                proc.setTransform(fullExpr);
                // turn on flexible-transform support
                proc.setUseFlexibleTransform(true);
                String tempVar = SplusScriptEngineNode.getTempSplusVar(this);
                proc.setTransformTempVariable(tempVar);
                // Frame 0 evaluates in the global frame, so the restored objects are not tied to a
                // local frame.
                proc.setVarFrameNum(0); // global
                getNetworkManager().executeCNKProcBase(
                                        getNodeID(),
                                        proc,
                                        new CNKBackingFileBuf[]{},
                                        new CNKBackingFileBuf[]{},10,false);
            }
            catch(Exception ex)
            {
                m_evalError = 
                    "Error running S-PLUS expression: " + ex;
            }
            // An empty string from the callback counts as success.
            if (m_evalError != null && m_evalError.length() > 0)
                return m_evalError;
            return null;       
        }
        else
            return "Unable to evaluate S-PLUS expression";
    }

    /**
     * Static because S-PLUS calls back a static method by class name; the value is shared by every
     * instance.
     */
    private static String m_evalError = null;
    public static void setEvalError(String val)
    {
        m_evalError = val;
    }
}
