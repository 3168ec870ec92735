/*
 * Reads a Spotfire data file into a node, both for execution and for the properties dialog.
 * getTransformFunctionBody turns the node's settings into S-PLUS script text that imports rows
 * with the chosen range and sampling. updateDataSourceInfo loads an import manager class from a
 * jar under the S-PLUS home by reflection to read column metadata and, on request, a preview
 * sample. Its results go into four node caches (props, metadata, info, preview) that the
 * getDataSource accessors read after calling it and that invalidateNodeState clears.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKObj;
import com.dorvilix.cnkjava.CNKProc;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class ReadSpotfireDataEngineNode extends SplusScriptEngineNode {

  public ReadSpotfireDataEngineNode() {
    super();
  }

  public boolean isSampleRequired() {
    return false;
  }

  public boolean isBigdataScript() {
    return true;
  }

  /**
   * Builds a single bigdata script call with no inputs and one output, whose user function imports
   * the file; settings are read from the result of copy() on the node properties.
   */
  public String getTransformFunctionBody() {
    XTProps props = (XTProps) getNodeProperties().copy();

    StringBuffer buf = new StringBuffer();

     // Get the file name.
  String fileName = getNetworkManager().getAbsolutePath(props.getValue("filePath"));
  fileName = new File(fileName).getAbsolutePath();
  // double the backslashes (\ to \\) in fileName
  fileName = fileName.replace("\\", "\\\\");

  int startRow = props.getInt("startRow", 1);

  int endRow = props.getInt("endRow", -1);

  // Every-N and fraction sampling are sent as 0 and 1.0 unless their check boxes are set.
  int everyN = 0;
  if (props.getBoolean("isSampleEachN", false))
    everyN = props.getInt("sampleEachN", 0);

  double sampleFraction = 1.0;
  if (props.getBoolean("isSampleFraction", false))
   sampleFraction = props.getDouble("sampleFraction", 1.0);

  // Only the low 16 bits of the seed are kept, so a seed of 70000 is sent as 70000 - 65536 = 4464.
  long seed = getRandomSeedFromProps(props) & 0xffffL;

  buf.append("bd.internal.miner.execute.bigdata.script(IM=IM,");
  buf.append("num.inputs=0, num.outputs=1, user.fn=function(IM) {\n");

  // When IM$test is true the user function returns only a list with dynamic.outputs set, without
  // reading the file.
  buf.append("if(IM$test) {return(list(dynamic.outputs=T))}\n");
  buf.append("library(Spotfire)\n");
  buf.append("importSampleDataFromSTDF(\n");
  buf.append("file=\"" + fileName  + "\",\n");
  buf.append("type=\"STDF1\",\n");
  buf.append("startRow=" + Integer.toString(startRow)  + ",\n");
  buf.append("endRow=" + Integer.toString(endRow)  + ",\n");
  buf.append("seed=" + Long.toString(seed)  + ",\n");
  buf.append("everyN=" +  Integer.toString(everyN) + ",\n");
  buf.append("sampleFraction=" + Double.toString(sampleFraction) + ")\n");

  buf.append("\n}\n)\n");



    String fn = buf.toString();
    fn = getSafeTransformFunction(fn);
    return fn;
  }

  public void procSetProperties(CNKProc proc)
  {
    super.procSetProperties(proc);
  }

  public XTMetaData calculateOutputMetaData(int outputNum)
  {
    return super.calculateOutputMetaData(outputNum);
  }

  public long procGetEstimatedNumRows(CNKProc proc)
  {
    return super.procGetEstimatedNumRows(proc);
  }

  public void invalidateNodeState()
  {
    // Dropping all four caches, including datasourceProps, makes the next updateDataSourceInfo
    // call rebuild instead of reusing earlier results.
    setNodeCache("datasourceMD", null);
    setNodeCache("datasourceProps", null);
    setNodeCache("datasourcePreview", null);
    setNodeCache("datasourceInfo", null);
  }

  public XTProps getDataSourceInfo()
  {
    return getDataSourceInfo(getNodeProperties());
  }

  public XTProps getDataSourcePreview()
  {
    return getDataSourcePreview(getNodeProperties());
  }

  public XTMetaData getDataSourceMetaData()
  {
    return getDataSourceMetaData(getNodeProperties());
  }

  /**
   * Each accessor first brings the caches up to date for the given properties and then returns
   * what is cached, which may be null if the rebuild failed.
   */
  public XTProps getDataSourceInfo(XTProps props)
  {
    updateDataSourceInfo(props, false);
    XTProps info = getNodeCacheXTProps("datasourceInfo");
    return info;
  }

  public XTProps getDataSourcePreview(XTProps props)
  {
    // Asking for a preview always forces a full rebuild, since updateDataSourceInfo treats
    // getPreview as a change.
    updateDataSourceInfo(props, true);
    XTProps preview = getNodeCacheXTProps("datasourcePreview");
    return preview;
  }

  public XTMetaData getDataSourceMetaData(XTProps props)
  {
    updateDataSourceInfo(props, false);
    XTMetaData md = getNodeCacheXTMetaData("datasourceMD");
    return md;
  }

  private boolean hasPreviewCache()
  {
    Set cacheNames = getNodeCacheNames();
    return cacheNames.contains("datasourcePreview");
  }


  private boolean getDefaultStringColumnTypeIsCategorical(XTProps props)
  {
    // A missing setting counts as categorical.
    String defaultStringColumnType = props.getValue("defaultStringColumnType",
      XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
    return defaultStringColumnType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
  }

  /**
   * Set while updateDataSourceInfo runs so a nested call on the same thread returns at once;
   * synchronized alone would let that thread re-enter.
   */
  private boolean m_dataSourceInProgress = false;

  /**
   * Hook called after the column fields are built and before any preview is read; this version
   * leaves the metadata unchanged.
   */
  protected void modifyMetaData( XTMetaData md, XTProps props){}

  /**
   * Rebuilds only when no properties are cached, the cached ones differ, or a preview is wanted.
   * Problems with the file itself are recorded in the info "error" value rather than thrown.
   */
  public synchronized void updateDataSourceInfo(XTProps currentProps, boolean getPreview)
  {
    if(m_dataSourceInProgress)
      return;
    m_dataSourceInProgress = true;
    try
    {
    XTProps params = getNetworkManager().getWorksheetParameters();
    // Worksheet parameters, when present, are applied to currentProps before it is compared with
    // and stored as the cache key.
    if(params != null){
       currentProps.paramaterize(params.getSubProperties(new String[0]), params.getSubPropertyValues(new String[0]));
    }
    XTProps mdProps = getNodeCacheXTProps("datasourceProps");
    if(mdProps == null || !mdProps.equals(currentProps) || getPreview)
    {
      // Caches are emptied before rebuilding, so if anything below throws, the accessors see null
      // rather than results for older settings.
      setNodeCache("datasourceMD", null);
      setNodeCache("datasourcePreview", null);
      setNodeCache("datasourceInfo", null);
      setNodeCache("datasourceProps", null);
        // load the import manager from the Spotfire package jar
        String spotfirePackageJar = MinerApp.getSplusHome()+"/library/Spotfire/jars/Spotfire.jar";


        File jar = new File(spotfirePackageJar);
        // A missing jar throws, which jumps to the outer catch and leaves every cache empty.
        if (!jar.exists()) {
          throw new Exception("Spotfire package '"+spotfirePackageJar+"' could not be found.");
        }
        URL url =  jar.toURI().toURL();

        // A new class loader is made on each rebuild, and the manager is used only through static
        // methods invoked with a null target.
        URLClassLoader classLoader = new URLClassLoader(new URL[]{url});
        Class classManager = classLoader.loadClass("com.dorvilix.miner.spotfire.STDFImportManager");
        // fails early if the jar lacks this method
        classManager.getMethod("getNumberOfRows", String.class);
        Method getMetadataMethod = classManager.getMethod("getMetadata", String.class);
        // Argument order here and at the invoke below: path, start row, end row, every-N,
        // fraction, seed.
        final Method importDataMethod = classManager.getMethod("importDataSample", String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Double.TYPE, Long.TYPE);


      XTProps info = new XTProps();
      XTMetaData md = new XTMetaData();

      XTProps preview = null;

      String errorString = "";

      // check for valid file and existance of file name
      String filepath = currentProps.getValue("filePath", "");
      if(filepath != null && !filepath.equals(""))
      {
        filepath = getNetworkManager().getAbsolutePath(filepath);
        File fl = new File(filepath);
        // The checks stop at the first failure, and the message is followed by the absolute path.
        if(!fl.exists())
          errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileDoesNotExist");
        else if(fl.isDirectory())
          errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileIsDirectory");
        else if(!fl.canRead())
          errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileCannotBeRead");
        else if(fl.length() == 0)
          errorString = MinerApp.getText("ReadOtherFileEngineNode_msg_fileIsEmpty");
        if(!errorString.equals(""))
          errorString += " " + filepath;
      }
      info.set("error", errorString);
      // get columns
      int numColumns = -1;
      Vector asciiColumnNames = null;
      Vector columnTypes = null;
      if(errorString.equals("")) {
        try{
          // The manager must return an array whose element 0 holds column names and element 1
          // column types, both non-empty and of equal length; any other shape becomes an exception
          // message here.
          Object []resultMetadata = (Object [])getMetadataMethod.invoke(null, filepath);
          if(resultMetadata == null)
            throw new Exception("Invalid metadata returned from "+filepath);
          if(resultMetadata.length <2)
            throw new Exception("Invalid metadata returned from "+filepath);

          Object []colNames = (Object [])resultMetadata[0];
          if(colNames == null)
            throw new Exception("Invalid column names in metadata for "+filepath);
          int nColumns = colNames.length;
          if(nColumns <= 0)
            throw new Exception("Invalid column names in metadata for "+filepath);

          Object []colTypes = (Object [])resultMetadata[1];
          if(colTypes == null)
            throw new Exception("Invalid column types in metadata for "+filepath);
          int nColumnTypes = colTypes.length;
          if(nColumnTypes <= 0)
            throw new Exception("Invalid column types in metadata for "+filepath);
          if(nColumns != nColumnTypes)
            throw new Exception("The number of column names is not equal to the number of column types in the metadata for "+filepath);

          numColumns = nColumns;
          asciiColumnNames = new Vector();
          columnTypes = new Vector();
          for(int i=0; i<nColumns; i++)
          {
            asciiColumnNames.add(colNames[i]);
            columnTypes.add(colTypes[i]);
          }
        }catch(Exception ex){
          ex.printStackTrace();
          // Failures are appended to errorString instead of propagating, so no fields are built
          // and no preview is read.
          if(!errorString.equals(""))
            errorString += "\n";
          errorString += ex.getMessage();
        }
      }
      info.set("error", errorString);


      if(errorString.equals("") && numColumns >= 0)
      {
        boolean isDoubleType[] = new boolean[numColumns];
        boolean isTimeDateType[] = new boolean[numColumns];
        boolean defaultStringColumnTypeIsCategorical = getDefaultStringColumnTypeIsCategorical(currentProps);
        Set knownColumns = new HashSet();
        int minStringWidth = getWorksheetPropertiesManager().getDefaultStringSize();
        for(int col=0; col<numColumns; col++)
        {
          String name = (String)asciiColumnNames.get(col);
          String type = (String)columnTypes.get(col);

          // Duplicate names get the first free numeric suffix: for columns x, x, x1 the second
          // becomes x1, and the third, now clashing, becomes x11.
          if(knownColumns.contains(name))
          {
            int suffixNum = 1;
            while(knownColumns.contains(name + suffixNum))
              suffixNum++;
            name = name + suffixNum;
          }
          knownColumns.add(name);

          isDoubleType[col] = false;
          isTimeDateType[col] = false;
          // factor maps to categorical, character to categorical or to a string field of the
          // worksheet's default width, timeDate to date-time, and integer and every other type to
          // continuous; only the last group is flagged so preview values are read as floating
          // point.
          if("factor".equals(type))
          {
            md.appendCategoricalDataField(name, new String[0]);
          }else if("character".equals(type))
          {
            if(defaultStringColumnTypeIsCategorical)
              md.appendCategoricalDataField(name, new String[0]);
            else
              md.appendStringDataField(name, minStringWidth);
          }else if("timeDate".equals(type))
          {
            md.appendDateTimeDataField(name);
            isTimeDateType[col] = true;
          }else if("integer".equals(type))
          {
            md.appendContinousDataField(name);
          }else
          {
            // any other type is read as a floating point column
            md.appendContinousDataField(name);
            isDoubleType[col] = true;
          }
        }
        modifyMetaData(md, currentProps);

        if(getPreview)
        {
          preview = new XTProps();
          // Preview sampling reads fraction with a default of 50 and every-N with a default of 2,
          // but each is replaced by 1 or 0 when its check box is off.
          double sampleFraction = currentProps.getDouble("sampleFraction", 50);
          if(!currentProps.getBoolean("isSampleFraction"))
            sampleFraction = 1;
          int sampleEachN = currentProps.getInt("sampleEachN", 2);
          if(!currentProps.getBoolean("isSampleEachN"))
            sampleEachN = 0;
          int numRowsToPreview = currentProps.getInt("rowsToPreview", -1);


          int startRow = currentProps.getInt("startRow", 1);

          int endRow = currentProps.getInt("endRow", -1);

          // With zero preview rows the caches get metadata and info with a null preview, and the
          // flag is cleared here because this return skips the reset at the end.
          if(numRowsToPreview == 0)
          {
            // return meta data with no preview
            m_dataSourceInProgress = false;
            setNodeCache("datasourceProps", currentProps);
            setNodeCache("datasourceMD", md);
            setNodeCache("datasourceInfo", info);
            setNodeCache("datasourcePreview", preview);
            return;
          }
          // A positive preview count caps the row range: start 1, end -1, count 10 gives end 1 + 9
          // = 10; start 5, end 100 gives a span of 95, more than 10, so end becomes 14.
          if(numRowsToPreview > 0)
          {
            int diffRows = (endRow - startRow);
            if(diffRows < 0)
            {
              endRow = startRow + (numRowsToPreview - 1);
              diffRows = (endRow - startRow);
            }
            if(diffRows > numRowsToPreview)
                endRow = startRow + (numRowsToPreview - 1);
          }

          long seed = getRandomSeedFromProps(currentProps) & 0xffffL;

          // The result holds one array per column, each holding that column's values by row; a
          // null column array is skipped.
          Object []resultArray = (Object[])importDataMethod.invoke(null, filepath, startRow, endRow, sampleEachN, sampleFraction, seed);
          if(resultArray == null)
            throw new Exception("Invalid or missing column data for "+filepath);

          // The path array is reused for every cell, with only its row and column parts changed;
          // values land under previewRows, row, col.
          String []path = new String[]{"previewRows", "row", "col"};
          int cols = resultArray.length;
          for(int col=0; col < cols; col++)
          {
            Object []rowArray = (Object [])resultArray[col];
            if(rowArray == null)
              continue;
            int rows = rowArray.length;
            for(int row=0; row < rows; row++)
            {
              path[1] = Integer.toString(row);
              path[2] = Integer.toString(col);
              String val = "";
              Object value = rowArray[row];
              if(value != null)
              {
                if(isDoubleType[col])
                {
                  double  dVal = Double.NaN;
                  // Floating columns may arrive as Float or Double; any other class fails the
                  // cast, and the update ends in the outer catch.
                  if(value.getClass() == Float.class)
                    dVal = new Double(((Float)value).floatValue());
                  else
                    dVal = ((Double)value).doubleValue();
                  if(!CNKObj.isDoubleNA(dVal))
                    val = getNetworkManager().getWorksheetPropertiesManager().formatFreeDouble(dVal);
                }else if(isTimeDateType[col])
                {
                  // Date values use the default locale's date-time format, Long values the
                  // worksheet's formatter unless they are the time-date NA, and any other class
                  // leaves the cell empty.
                  if(value.getClass() == Date.class)
                  {
                    Date td = (Date)value;
                    val = DateFormat.getDateTimeInstance().format(td);
                  }else if(value.getClass() == Long.class)
                  {
                    long td = ((Long)value).longValue();
                    if(!CNKObj.isTimeDateNA(td))
                      val = getNetworkManager().getWorksheetPropertiesManager().getDateFormatter().convertTimeDateToString(td);
                  }
                }else
                {
                  val = value.toString();
                }
              }
              // NA strings from any branch become empty cells.
              if(CNKObj.isStringNA(val))
                val = "";
              preview.set(path, val);
            }
          }
        }
      }
      // currentProps becomes the key that the next call compares against.
      setNodeCache("datasourceProps", currentProps);
      setNodeCache("datasourceMD", md);
      setNodeCache("datasourceInfo", info);
      setNodeCache("datasourcePreview", preview);
    }
    } catch (Exception e) {
      // Any exception in the rebuild, including class loading and reflection failures, clears
      // datasourceProps so the next call tries again.
      e.printStackTrace();
      setNodeCache("datasourceProps", null);
    }
    // Reached after normal completion and after a caught exception.
    m_dataSourceInProgress = false;
  }

}
