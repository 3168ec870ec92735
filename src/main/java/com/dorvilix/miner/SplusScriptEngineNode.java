/*
 * Runs a user-supplied S-PLUS script as a worksheet node. The node's properties are assembled into
 * an S-PLUS transform function, and a test run on zero-row buffers finds the input requirements
 * and output metadata. A real run then executes that function through a CNK transform proc. Test
 * results are cached in node caches keyed by a snapshot of the properties, so getters such as
 * calculateOutputMetaData and getInputRequirements re-test only when properties or port counts
 * change. Around each engine execution the proc calls back into this node, which swaps in local
 * text and canvas handlers to capture output; procExtractResults stores that output in node caches
 * and releases the handlers.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKBackingFileBuf;
import com.dorvilix.cnkjava.CNKBuf;
import com.dorvilix.cnkjava.CNKMemoryBuf;
import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcCallback;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.gdevice.XML;
import com.dorvilix.miner.graph.CanvasTabbedPane;
import com.dorvilix.miner.graph.GraphFrame;
import com.dorvilix.splus.SplusCanvasHandler;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.graph.GraphWindow;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Vector;

public class SplusScriptEngineNode
  extends EngineNode
  implements CNKProcCallback
{
  /**
   * Node cache names: reqs holds the tested input requirements, props the property snapshot that
   * was last tested, and outmd plus an output number the tested metadata for that output.
   */
  public static final String TEST_INPUT_REQUIREMENTS_CACHE_NAME = "reqs";
  public static final String TEST_PROPS_CACHE_NAME              = "props";
  public static final String TEST_OUTPUT_META_DATA_CACHE_NAME   = "outmd";
  public static final String TEXT_OUTPUT_CACHE_NAME             = "textOutput";
  public static final String GRAPH_OUTPUT_CACHE_NAME            = "graphOutput";    // graphOutput0, graphOutput1, etc.
  /**
   * Property tags read from the node properties; the paired constants give the values used when a
   * tag is absent.
   */
  public static final String FUNCTION_ATTRIBUTE_TAG          = "function";
  public static final String TEXT_OUTPUT_ATTRIBUTE_TAG       = "asciiTextOutput";
  public static final String GRAPH_OUTPUT_ATTRIBUTE_TAG      = "spjGraphOutput";
  public static final String SHOW_RESULTS_DURING_RUN_TAG     = "showOutputDuringRun";
  public static final boolean SHOW_RESULTS_DURING_RUN_DEFAULT = false;
  public static final String STORE_RESULTS_FOR_VIEW_TAG      = "storeOutputForView";
  public static final boolean STORE_RESULTS_FOR_VIEW_DEFAULT  = true;
  public static final String SHOW_PARAMETERS_TABLE_ATTRIBUTE_TAG = "showParametersTable";
  public static final boolean SHOW_PARAMETERS_TABLE_DEFAULT      = false;
  public static final String INCLUDE_TEST_TAG                 = "includeTestPhase";
  public static final boolean INCLUDE_TEST_DEFAULT            = true;
  public static final String ONE_BLOCK_ATTRIBUTE_TAG          = "oneBlock";
  public static final boolean ONE_BLOCK_DEFAULT               = true;
  public static final String DO_SAMPLE_ATTRIBUTE_TAG          = "doSample";
  public static final boolean DO_SAMPLE_DEFAULT               = false;
  public static final String DYNAMIC_OUTPUTS_ATTRIBUTE_TAG    = "dynamicOutputs";
  public static final boolean DYNAMIC_OUTPUTS_DEFAULT         = true;
  public static final String COPY_INPUT_COLUMNS_ATTRIBUTE_TAG   = "copyInputCols";
  public static final boolean COPY_INPUT_COLUMNS_DEFAULT        = false;
  public static final String NEW_COLUMNS_ATTRIBUTE_TAG          = "newColumns";
  public static final boolean NEW_COLUMNS_DEFAULT               = false;
  public static final String SAMPLE_SIZE_ATTRIBUTE_TAG       = "sampleSize";
  public static final long SAMPLE_SIZE_DEFAULT              = 10000L;
  public static final String SCRIPT_ARGUMENTS_ATTRIBUTE_TAG = "scriptArguments";
  public static final String SCRIPT_ARGUMENTS_EXPRESSION_ATTRIBUTE_TAG = "scriptArgumentsExpression";
  public static final String VAR_FRAME_NUM_TAG               = "varFrameNum";
  public static final String BIGDATA_SCRIPT_TAG              = "bigdataScript";

  /**
   * Capture handlers are created lazily in executeBefore. They are released in executeAfter on an
   * engine error, or otherwise in procExtractResults, and are null between runs.
   */
  private LocalCanvasHandler m_localCanvasHandler;
  private LocalOutputHandler  m_localOutputHandler;
  /**
   * Copied from node properties in procSetProperties and handed to the handlers when they are
   * created; showing is forced off when the app is not interactive.
   */
  private boolean                  m_showResultsDuringRun;
  private boolean                  m_storeResultsForView;

  // Proc whose output column roles are applied in
  // procModifyDynamicOutputsMetaData().

  private CNKProcSplusTransform m_modifyDynamicOutputsMetaDataProc = null;

  /**
   * A CNK proc is used exactly when no data cache proc is needed, so each run takes one of the two
   * paths.
   */
  public boolean hasCNKProc()
  {
    return !hasDataCacheProc();
  }

  /**
   * Sampling or big data mode routes execution through executeDataCacheProc instead of procCreate.
   */
  public boolean hasDataCacheProc()
  {
    return isSampleRequired() || isBigdataScript();
  }

  /**
   * Runs or reuses the cached test first, and refuses to build a proc when the test recorded no
   * input requirements. The proc is remembered so that metadata for dynamic outputs can later take
   * column roles from it.
   */
  public CNKProc procCreate() throws Exception
  {
    if (!testOK())
    {
      throw new Exception("can't execute script : error during test");
    }

    CNKProcSplusTransform proc = getInitTransformProc();

    // Receive the before/after execution callbacks.

    proc.setCallback(this);
    m_modifyDynamicOutputsMetaDataProc = proc;
    return proc;
  }

  /**
   * Creates a proc through the network manager and, only when creation succeeded, sets the string
   * width and the per-block buffer cap. The cap is max MB per block times 1,000,000 bytes and is
   * used only when it fits in an int: 200 MB gives 200,000,000, while 3000 MB gives 3,000,000,000,
   * which exceeds 2,147,483,647, so the cap stays at -1.
   */
  private CNKProcSplusTransform getInitTransformProc() throws Exception
  {
    CNKProcSplusTransform proc = getNetworkManager().createSplusProc();

    if (isBigdataScript())
    {
      proc.setMangleColumnNames(false);
    }

    if (proc.getCreateOK())
    {
      proc.setDefaultStringBytes(getWorksheetPropertiesManager().getDefaultStringSize());

      int maxDynamicBufBytes = -1;
      long estimatedMaxBufBytes = getWorksheetPropertiesManager().getMaxMBPerBlock() * 1000000L;

      if (estimatedMaxBufBytes > 0L && estimatedMaxBufBytes <= 2147483647L)
      {
        maxDynamicBufBytes = (int)estimatedMaxBufBytes;
      }

      proc.setMaxDynamicBufBytes(maxDynamicBufBytes);
    }

    return proc;
  }

  /**
   * Dispatches the proc's engine callback: the info code chooses executeBefore or executeAfter,
   * and other codes and non-transform procs are ignored. executeAfter uses the handlers that
   * executeBefore created, so the proc must report 0 before it reports 1.
   */
  public void doCallback(CNKProc proc)
  {
    if (proc == null || !(proc instanceof CNKProcSplusTransform))
    {
      return;
    }
    CNKProcSplusTransform sproc = (CNKProcSplusTransform)proc;
    int info = sproc.getCallbackInfo();

    // 0: before S-PLUS execution, 1: after S-PLUS execution
    if (info == 0)
    {
      executeBefore(sproc);
    }
    else if (info == 1)
    {
      executeAfter(sproc);
    }
  }

  /**
   * Configures the proc for a real run from node properties and the cached test: transform text,
   * temp variable name, frame number, dynamic-outputs flag, input roles and input requirements.
   * Input statistics and level counts are sent only for inputs whose requirement flags ask for
   * them. Those flags are set from the test cache just above, so setInputRequirementsFromTest must
   * come before the loop.
   */
  public void procSetProperties(CNKProc proc)
  {
    String transformFn = getTransformFunction();
    String tempVar     = getTransformTempVariable();

    CNKProcSplusTransform xform = (CNKProcSplusTransform)proc;
    xform.setUseFlexibleTransform(true);
    xform.setTransform(transformFn);
    xform.setTransformTempVariable(tempVar);
    // The frame number is 0 when the property is absent.
    xform.setVarFrameNum(getNodeProperties().getInt(VAR_FRAME_NUM_TAG, 0));
    xform.setDynamicOutputs(getDynamicOutputs());
    setInputRoles(xform);
    setInputRequirementsFromTest(xform);

    for (int inputNum=0; inputNum<getNumInputs(); inputNum++)
    {
      if (xform.getInputNeedsMetaData(inputNum))
      {
        setInputMetaData(xform, inputNum);
      }
      if (xform.getInputNeedsLevelCounts(inputNum))
      {
        setInputLevelCounts(xform, inputNum);
      }
    }

    // These flags must be set here because executeBefore reads them when it first creates the
    // capture handlers.
    m_showResultsDuringRun = getNodeProperties().getBoolean(SHOW_RESULTS_DURING_RUN_TAG, SHOW_RESULTS_DURING_RUN_DEFAULT);
    m_storeResultsForView  = getNodeProperties().getBoolean(STORE_RESULTS_FOR_VIEW_TAG, STORE_RESULTS_FOR_VIEW_DEFAULT);
    // Outside interactive use nothing is shown during the run, though output can still be stored
    // for viewing.
    if (!MinerApp.isInteractive())
    {
      m_showResultsDuringRun = false;
    }
  }

  /**
   * Applies column roles to metadata for a dynamic output, using the proc saved by procCreate or
   * by an execute method; does nothing when either the metadata or that proc is null.
   */
  public void procModifyDynamicOutputsMetaData(CNKProc proc, int outputNum, XTMetaData md)
  {
    if (md != null)
    {
      if (m_modifyDynamicOutputsMetaDataProc != null) // We have the proc that created the meta data
      {
        setOutputMetaDataRoles(md, m_modifyDynamicOutputsMetaDataProc, outputNum);
      }
    }
  }

  /**
   * Drops cached run output: the text cache and every graph cache, whose names are graphOutput
   * followed by an index, for example graphOutput0 and graphOutput12.
   */
  private void clearResultsCaches()
  {
    setNodeCache(TEXT_OUTPUT_CACHE_NAME, null);
    // The loop works over an array copy of the names taken before any cache is cleared.
    Object[] cacheNames = getNodeCacheNames().toArray();

    for (int i=0; i<cacheNames.length; i++)
    {
      if (((String)cacheNames[i]).startsWith(GRAPH_OUTPUT_CACHE_NAME))
      {
        setNodeCache((String)cacheNames[i], null);
      }
    }
  }

  private String getTransformFunction()
  {
    String body = getTransformFunctionBody();
    return body;
  }

  // Wraps the body so that S-PLUS errors are returned as list(error=...)

  public String getSafeTransformFunction(String body)
  {
    // On first entry .restart.first is T, so the flag is cleared and the body, wrapped as inner
    // function fn, is called with IM; a result of class missing becomes an empty list. If the body
    // raises an error, restart re-enters the function with the flag now F. The else branch then
    // builds the message text, strips the trailing traceback hint and returns it as the error
    // element.
    String fn = "function(IM,.restart.first=T) {\n" +

                "  restart(.restart.first, skip.error.handler = T)\n" +
                "  if (.restart.first) {\n" +
                "    .restart.first <- F\n" +
                "    fn <- function(IM) {\n" +
                body + "\n" +
                "}" + "\n" +
                "    val <- fn(IM)" + "\n" +
                "    if (is(val,'missing')) val <- list()"    + "\n" +
                "    val"    + "\n" +
                "  } else {"    + "\n" +
                "    err.msg <- paste('S-PLUS Error:', get.message(even.if.used = T))"+ "\n" +
                "    err.msg <- substituteString('\\nUse traceback.*','',err.msg)"+ "\n" +
                "    list(error=as.character(err.msg))" + "\n" +
                "  }" + "\n" +
                "}" + "\n";

    return fn;
  }

  /**
   * Builds the script in a fixed order: optional test reply, node id and label, script arguments,
   * device setup, then the user code, and wraps the whole with getSafeTransformFunction. When the
   * node does not handle the test phase itself, the generated test reply comes first, so a test
   * call returns before any user code runs.
   */
  public String getTransformFunctionBody()
  {
    int numInputs  = getNumInputs();
    int numOutputs = getNumOutputs();
    XTProps props = getNodeProperties();
    String userExpr = props.getValue(FUNCTION_ATTRIBUTE_TAG);

    // Big data scripts wrap the user function
    if (isBigdataScript())
    {
      // The user code is passed as user.fn to the big data runner along with the port counts, for
      // example num.inputs=2, num.outputs=1.
      userExpr = "\n"
               +  "bd.internal.miner.execute.bigdata.script(IM=IM, num.inputs=" + numInputs + ", num.outputs=" + numOutputs + ", user.fn=function(IM) {\n"
               + userExpr + "\n"
               + "}\n"
               +")\n";
    }

    String testStr = "";
    // With includeTestPhase on, the user code must answer the test call itself and no reply is
    // generated here.
    boolean scriptDoesTest = props.getBoolean(INCLUDE_TEST_TAG, INCLUDE_TEST_DEFAULT);
    if (!scriptDoesTest)
    {
      boolean oneBlock   = props.getBoolean(ONE_BLOCK_ATTRIBUTE_TAG, ONE_BLOCK_DEFAULT);
      boolean dynamicOutputs = props.getBoolean(DYNAMIC_OUTPUTS_ATTRIBUTE_TAG, DYNAMIC_OUTPUTS_DEFAULT);
      boolean copyInputCols  = props.getBoolean(COPY_INPUT_COLUMNS_ATTRIBUTE_TAG, COPY_INPUT_COLUMNS_DEFAULT);
      boolean newCols    = props.getBoolean(NEW_COLUMNS_ATTRIBUTE_TAG, NEW_COLUMNS_DEFAULT);
      Vector newColNames = props.getSubProperties(NEW_COLUMNS_ATTRIBUTE_TAG);
      int numNewCols = newColNames.size();
      // A newColumns flag with no listed columns counts as off.
      if (numNewCols == 0)
      {
        newCols = false;
      }

      // After this step at least one of copyInputCols, newCols or dynamicOutputs holds, so the
      // branches below always describe some output.
      if (!copyInputCols && !newCols)
      {
        dynamicOutputs = true;  // if nothing is defined, then dyn. outputs is assumed
      }

      // The reply list is returned only when IM$test is true. With two inputs, one block and
      // dynamic outputs, the middle reads in1.requirements='one.block',
      // in2.requirements='one.block', dynamic.outputs=T, .
      String testStrStart = "if(IM$test) {return(list(";
      String testStrEnd   = "))}\n";
      String testStrMid   = "";
      if (oneBlock)
      {
        // The counter is bumped before use, so names run from in1 to inN, matching the one-based
        // IM element names.
        for (int i=0; i<numInputs; )
        {
          i++;
          testStrMid += "in" + i + ".requirements='one.block', ";
        }
      }
      if (dynamicOutputs)
      {
        testStrMid += "dynamic.outputs=T, ";
      }
      else
      {

        // Big data scripts still declare dynamic outputs even when static column descriptions
        // follow.
        if (isBigdataScript())
        {
          testStrMid += "dynamic.outputs=T, ";
        }

        // Pass-through case: each output mirrors the same-numbered input and its column roles, or
        // is NULL when that input has no columns.
        if (copyInputCols && !newCols)
        {
          for (int i=0; i<numInputs; )
          {
            i++;
            testStrMid += "out" + i + "= " +
                          "if (ncol(IM$in" + i + ") > 0) { IM$in" + i + "} else { NULL }, " +
                          "out" + i + ".column.roles=IM$in" + i + ".column.roles, ";
          }
        }
        else
        {
          // Builds a data frame template with one column per declared new column; the type
          // defaults to string and the role to information when not given.
          String newColDataStr = "data.frame(";
          String newColRolesStr = "c(";
          String curName = "";
          String curType = "";
          String curRole = "";
          for (int i=0; i<numNewCols; i++)
          {
            curName = (String)newColNames.elementAt(i);
            curType = props.getValue(new String[] { NEW_COLUMNS_ATTRIBUTE_TAG, curName, XTMetaData.TYPE_ATTRIBUTE_TAG }, XTMetaData.STRING_TYPE_ATTRIBUTE_TAG);
            curRole = props.getValue(new String[] { NEW_COLUMNS_ATTRIBUTE_TAG, curName, XTMetaData.ROLE_ATTRIBUTE_TAG }, XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG);
            if (curType.equals(XTMetaData.CONTINUOUS_TYPE_ATTRIBUTE_TAG))
            {
              // Each template column has max(1, nrow(IM$in1)) rows, so it is always sized from
              // input 1 and never has fewer than one row. It holds zeros for continuous, factor
              // level A for categorical, julian 0 for date-time, and empty strings for any other
              // type.
              newColDataStr += "'" + curName + "'=rep(0, max(1, nrow(IM$in1))), ";
            }
            else if (curType.equals(XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG))
            {
              newColDataStr += "'" + curName + "'=factor(rep('A', max(1, nrow(IM$in1)))), ";
            }
            else if (curType.equals(XTMetaData.DATE_TIME_TYPE_ATTRIBUTE_TAG))
            {
              newColDataStr += "'" + curName + "'=timeDate(julian=rep(0, max(1, nrow(IM$in1)))), ";
            }
            else
            {
              newColDataStr += "'" + curName + "'=rep('', max(1, nrow(IM$in1))), ";
            }
            newColRolesStr += "'" + curRole + "', ";
          }
          newColDataStr += "stringsAsFactors=F)";
          newColRolesStr += ")";

          // New columns only: every output gets the same template and the same role vector.
          if (!copyInputCols && newCols)
          {
            for (int i=0; i<numInputs; )
            {
              i++;
              testStrMid += "out" + i + "=" + newColDataStr + ", out" + i + ".column.roles=" + newColRolesStr + ", ";
            }
          }
          else
          {
            // Copy plus new columns: each output appends the template to its input, or holds the
            // template alone when that input has no columns, and the role vectors are joined in
            // the same order.
            for (int i=0; i<numInputs; )
            {
              i++;
              testStrMid += "out" + i + "= if(ncol(IM$in" + i + ") > 0) { data.frame(IM$in" + i + "," + newColDataStr + ") } else { data.frame(" + newColDataStr + ") }, out" + i + ".column.roles=c(IM$in" + i + ".column.roles, " + newColRolesStr + "), ";
            }
          }
        }
      }
      testStr = testStrStart + testStrMid + testStrEnd;
    }

    // The node ID and name are spliced inside single quotes, with quotes and backslashes escaped.
    String nodeInfoStr = "IM$id <- '" + escapeSplusString(getNodeID()) + "'; IM$label <- '" + escapeSplusString(getNodeName()) + "'\n";

    String argStr = "";
    // A non-empty arguments expression is spliced in unquoted and takes priority over the
    // name/value list.
    String argExpression = props.getValue(SCRIPT_ARGUMENTS_EXPRESSION_ATTRIBUTE_TAG, null);
    if (argExpression != null && argExpression.length() > 0)
    {
      argStr = "IM$args <- " + argExpression + "\n";
    }
    else
    {
      // Otherwise each named argument becomes a quoted pair inside c(...): names a and b with
      // values 1 and x give 'a' = '1', 'b' = 'x', so every value reaches the script as a string.
      Vector argNames = props.getSubProperties(SCRIPT_ARGUMENTS_ATTRIBUTE_TAG);
      if (argNames.size() > 0)
      {
        StringBuffer argStrBuf = new StringBuffer();
        Vector argValues = props.getSubPropertyValues(SCRIPT_ARGUMENTS_ATTRIBUTE_TAG);
        argStrBuf.append("IM$args <- c(");
        for (int i=0; i<argNames.size(); i++)
        {
          argStrBuf.append("'");
          argStrBuf.append(escapeSplusString(argNames.elementAt(i)));
          argStrBuf.append("' = '");
          argStrBuf.append(escapeSplusString(argValues.elementAt(i)));
          argStrBuf.append("', ");
        }
        argStrBuf.append(")\n");
        argStr = argStrBuf.toString();
      }
    }

    String completeBody = testStr + nodeInfoStr + argStr + getInitDeviceString() + userExpr;
    String fn = getSafeTransformFunction(completeBody);
    return fn;
  }

  /**
   * Prefixes each backslash and single quote with a backslash so the value can sit inside single
   * quotes in S-PLUS code: it's becomes it\'s and a\b becomes a\\b. A null value becomes the text
   * null through String.valueOf.
   */
  private static String escapeSplusString(Object value)
  {
    String s = String.valueOf(value);
    StringBuffer buf = new StringBuffer();
    for (int i=0; i<s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' || c == '\'')
      {
        buf.append('\\');
      }
      buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Emitted just before the user code; the device switch happens only on a real call where
   * IM$in1.pos is present and equals 1.
   */
  public String getInitDeviceString()
  {
    return "if (!IM$test && !is.null(IM$in1.pos) && IM$in1.pos==1) dev.set(1)\n";
  }

  /**
   * Appends one metadata field per buffer column, in column order. The buffer type maps as
   * follows: factor to categorical with no levels, string with its byte width, blob with its class
   * name, timeDate to date-time, and anything else to continuous.
   */
  public static void setMetaDataFromBuf(XTMetaData md, CNKBuf buf)
  {
    int numColumns = buf.getNumColumns();
    for (int i=0; i<numColumns; i++)
    {
      String colName = buf.getColumnName(i);
      String colType = buf.getColumnType(i);
      if (colType.equals("factor"))
      {
        // Need to add factor levels
        md.appendCategoricalDataField(colName, new String[0]);
      }
      else if (colType.equals("string"))
      {
        int stringWidth = buf.getColumnStringBytes(i);
        md.appendStringDataField(colName, stringWidth);
      }
      else if (colType.equals("blob"))
      {
        String blobClassName = buf.getColumnBlobClassName(i);
        md.appendBlobDataField(colName, blobClassName);
      }
      else if (colType.equals("timeDate"))
      {
        md.appendDateTimeDataField(colName);
      }
      else
      {
        md.appendContinousDataField(colName);
      }
    }
  }

  /**
   * Derived from the node id and name, so it changes when the node is renamed.
   */
  public String getTransformTempVariable()
  {
    return getTempSplusVar(this);
  }

  /**
   * Characters kept as they are in temp variable names; any other character turns into a dot.
   */
  private static String m_alphaNumChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

  /**
   * Builds an S-PLUS-safe name from id.name. Each run of characters outside letters and digits
   * becomes one dot, a trailing dot is dropped, and the result is cut to 50 characters. For id n12
   * and name My Node! the text n12.My Node! becomes n12.My.Node.
   */
  public static String getTempSplusVar(EngineNode node)
  {
    String nodeName = node.getNodeID() + "." + node.getNodeName();
    String newName  = "";
    int nchars     = nodeName.length();
    boolean lastIsDot = false;

    for (int i=0; i<nchars; i++)
    {
      char c = nodeName.charAt(i);
      if (m_alphaNumChars.indexOf(c) < 0)
      {
        if (!lastIsDot)
        {
          newName += ".";
        }
        lastIsDot = true;
      }
      else
      {
        newName += c;
        lastIsDot = false;
      }
    }

    if (newName.endsWith("."))
    {
      newName = newName.substring(0, newName.length() - 1);
    }

    if (newName.length() > 50)
    {
      newName = newName.substring(0, 50);
    }

    return newName;
  }

  private String getOutMDCacheName(int outputNum)
  {
    return TEST_OUTPUT_META_DATA_CACHE_NAME + Integer.toString(outputNum);
  }

  /**
   * Clears every test-derived cache and all run output so that the next query re-tests;
   * updateTestInfo calls it before each new test.
   */
  public void invalidateNodeState()
  {
    setNodeCache(TEST_PROPS_CACHE_NAME, null);
    setNodeCache(TEST_INPUT_REQUIREMENTS_CACHE_NAME, null);
    clearResultsCaches();
    for (int i=0; i<getNumOutputs(); i++)
    {
      setNodeCache(getOutMDCacheName(i), null);
    }
  }

  /**
   * Succeeds only when the latest test stored input requirements, which it does only if the test
   * proc ran without errors.
   */
  private boolean testOK()
  {
    updateTestInfo();
    return getNodeCache(TEST_INPUT_REQUIREMENTS_CACHE_NAME) != null;
  }

  /**
   * Runs the script in test mode when node properties or port counts differ from the snapshot last
   * tested. It caches the input requirements, the dynamic-outputs flag and the metadata for each
   * output. The snapshot is stored at the end or when proc creation fails; an unconnected input or
   * an exception leaves it null, so the next call tests again.
   */
  private void updateTestInfo()
  {
    try
    {
      // Without a license and outside BDL no test runs, and the null snapshot makes callers fall
      // back to empty metadata and default requirements.
      if (!getNetworkManager().isSplusLicensed() && !MinerApp.isInBDL())
      {
        setNodeCache(TEST_PROPS_CACHE_NAME, null);
        return;
      }

      XTProps mdProps = getNodeCacheXTProps(TEST_PROPS_CACHE_NAME);
      // Port counts are added to the copy so that rewiring to a different number of inputs or
      // outputs also forces a re-test.
      XTProps currentProps = (XTProps)getNodeProperties().copy();
      currentProps.set("splus.script.node.inputs",  getNumInputs());
      currentProps.set("splus.script.node.outputs", getNumOutputs());

      // No need to re-test if the user hasn't changed anything.

      if (mdProps != null && mdProps.equals(currentProps))
      {
        return;
      }

      invalidateNodeState();

      for (int i=0; i<getNumInputs(); i++)
      {
        // A test needs metadata from every input, so with one input unconnected the caches stay
        // cleared.
        if (!hasInputNode(i))
        {
          printlnError(getNodeName() + ": unconnected input -- can't test script");
          return;
        }
      }

      String transformFn = getTransformFunction();
      String tempVar     = getTransformTempVariable();

      CNKProcSplusTransform proc = getInitTransformProc();
      if (!proc.getCreateOK())
      {
        String err = proc.getCreateError();
        printlnError(getNodeName() + ": error testing function: " + err);
        // A creation failure still stores the snapshot, so the same properties are not tested
        // again until they change.
        setNodeCache(TEST_INPUT_REQUIREMENTS_CACHE_NAME, null);
        setNodeCache(TEST_PROPS_CACHE_NAME, currentProps);
        return;
      }

      // Test setup mirrors procSetProperties but sets no requirements, statistics or level counts,
      // since those are what the test finds out.
      proc.setNumRows(10);
      proc.setUseFlexibleTransform(true);
      proc.setTransform(transformFn);
      proc.setTransformTempVariable(tempVar);
      proc.setVarFrameNum(currentProps.getInt(VAR_FRAME_NUM_TAG, 0));
      setInputRoles(proc);

      Vector inbufs  = new Vector();
      Vector outbufs = new Vector();

      for (int i=0; i<getNumInputs(); i++)
      {
        // Input buffers carry the input column descriptions but no rows, with categorical levels
        // capped by the worksheet setting.
        CNKBuf buf = new CNKMemoryBuf();
        buf.setNumRows(0);
        XTMetaData inMD = getInputMetaData(i);
        int maxLevels = getWorksheetPropertiesManager().getMaxCategoricalLevels();
        EngineNetworkManager.setBufColumnDescription(buf, inMD, maxLevels);
        inbufs.add(buf);
        proc.setInbuf(i, buf);
        buf.init();
      }

      for (int i=0; i<getNumOutputs(); i++)
      {
        // Output buffers start with no columns; the test fills in their column descriptions, which
        // become the cached output metadata.
        CNKBuf buf = new CNKMemoryBuf();
        buf.setNumRows(0);
        buf.setNumColumns(0);
        outbufs.add(buf);
        proc.setOutbuf(i, buf);
        buf.init();
      }

      proc.init();
      proc.doTransformTest();

      // Messages with severity 4 go to the error log and all others go to the debug log.
      for (int i=0; i<proc.getNumMessages(); i++)
      {
        String msg = proc.getMessage(i);
        int severity = proc.getMessageSeverity(i);
        if (severity == 4)
        {
          printlnError(getNodeName() + ": error testing function: " + msg);
        }
        else
        {
          printlnDebug(getNodeName() + ": msg testing function: " + msg);
        }
      }

      boolean procHasErrors = proc.hasError();
      printlnDebug("splus script test -- " + (procHasErrors ? "errors" : "ok"));

      // An error leaves no requirements, which makes testOK fail and procCreate refuse to run.
      if (procHasErrors)
      {
        setNodeCache(TEST_INPUT_REQUIREMENTS_CACHE_NAME, null);
      }
      else
      {
        // Flags are stored per input under input.requirements.<input>.<flag>, for example
        // input.requirements.0.one.block; getInputRequirements and setInputRequirementsFromTest
        // read the same paths.
        XTProps inputReqs = new XTProps();
        for (int i=0; i<getNumInputs(); i++)
        {
          String[] path= new String[3];
          path[0] = "input.requirements";
          path[1] = Integer.toString(i);
          path[2] = "dummy";

          path[2] = "multi.pass";
          inputReqs.set(path, proc.getInputNeedsMultiPass(i));
          path[2] = "random.access";
          inputReqs.set(path, proc.getInputNeedsRandomAccess(i));
          path[2] = "total.rows";
          inputReqs.set(path, proc.getInputNeedsTotalRows(i));
          path[2] = "factor.levels";
          inputReqs.set(path, proc.getInputNeedsFactorLevels(i));
          path[2] = "meta.data";
          inputReqs.set(path, proc.getInputNeedsMetaData(i));
          path[2] = "level.counts";
          inputReqs.set(path, proc.getInputNeedsLevelCounts(i));
          path[2] = "one.block";
          inputReqs.set(path, proc.getInputNeedsOneBlock(i));
        }
        inputReqs.set("dynamic.outputs",  proc.getDynamicOutputs());
        setNodeCache(TEST_INPUT_REQUIREMENTS_CACHE_NAME, inputReqs);
      }

      // Metadata is cached for every output even on error, as an empty object, so
      // calculateOutputMetaData finds a value for each output.
      for (int i=0; i<getNumOutputs(); i++)
      {
        CNKBuf outbuf = (CNKBuf)outbufs.get(i);
        XTMetaData md = new XTMetaData();
        if (!procHasErrors)
        {
          setMetaDataFromBuf(md, outbuf);
          setOutputMetaDataRoles(md, proc, i);
        }
        setNodeCache(getOutMDCacheName(i), md);
      }

      // Native objects for the buffers and the proc are released explicitly once their results
      // have been copied out.
      for (int i=0; i<inbufs.size(); i++)
      {
        CNKBuf buf = (CNKBuf)inbufs.get(i);
        buf.destroyCNKObj();
      }

      for (int i=0; i<outbufs.size(); i++)
      {
        CNKBuf buf = (CNKBuf)outbufs.get(i);
        buf.destroyCNKObj();
      }

      proc.destroyCNKObj();

      // Remember which properties were tested.
      setNodeCache(TEST_PROPS_CACHE_NAME, currentProps);

    }
    catch (Exception ex)
    {
      // Any failure clears the snapshot so the test is retried on the next query.
      ex.printStackTrace();
      setNodeCache(TEST_PROPS_CACHE_NAME, null);
    }
  }

  /**
   * Returns the cached test metadata for the output, or an empty XTMetaData when no snapshot
   * exists after the test update.
   */
  public XTMetaData calculateOutputMetaData(int outputNum)
  {
    updateTestInfo();
    if (getNodeCacheXTProps(TEST_PROPS_CACHE_NAME) == null)
    {
      try
      {
        return new XTMetaData();
      }
      catch (Exception ex) { /* shouldn't ever happen */ }
    }
    // After a proc creation failure the snapshot exists but no output metadata was cached, so this
    // can be null.
    XTMetaData md = getNodeCacheXTMetaData(getOutMDCacheName(outputNum));
    return md;
  }

  /**
   * Reads the flags saved by the test; each missing flag defaults to true except one.block, which
   * defaults to false. With no snapshot or no requirements, the default requirements are returned.
   * One-block is folded into random access and level counts into metadata, so a script that needs
   * only one.block still reports random access.
   */
  public InputRequirements getInputRequirements(int inputNum)
  {
    updateTestInfo();

    if (getNodeCacheXTProps(TEST_PROPS_CACHE_NAME) == null)
    {
      return InputRequirements.getDefaultRequirements();
    }
    XTProps inputReqs = getNodeCacheXTProps(TEST_INPUT_REQUIREMENTS_CACHE_NAME);
    if (inputReqs == null)
    {
      return InputRequirements.getDefaultRequirements();
    }

    String[] path= new String[3];
    path[0] = "input.requirements";
    path[1] = Integer.toString(inputNum);
    path[2] = "dummy";

    path[2] = "multi.pass";
    boolean needsMultiPass = inputReqs.getBoolean(path, true);
    path[2] = "random.access";
    boolean needsRandomAccess = inputReqs.getBoolean(path, true);
    path[2] = "total.rows";
    boolean needsTotalRows = inputReqs.getBoolean(path, true);
    path[2] = "factor.levels";
    boolean needsFactorLevels = inputReqs.getBoolean(path, true);
    path[2] = "meta.data";
    boolean needsMetaData = inputReqs.getBoolean(path, true);
    path[2] = "level.counts";
    boolean needsLevelCounts = inputReqs.getBoolean(path, true);
    path[2] = "one.block";
    boolean needsOneBlock = inputReqs.getBoolean(path, false);

    boolean needsRandomAccessOrOneBlock = needsRandomAccess || needsOneBlock;
    boolean needsMetaDataOrLevelCounts = needsMetaData || needsLevelCounts;

    return new InputRequirements(needsMultiPass,
                                 needsRandomAccessOrOneBlock,
                                 needsFactorLevels,
                                 needsTotalRows,
                                 needsMetaDataOrLevelCounts,
                                 false);
  }

  public boolean hasDynamicOutputs()
  {
    return getDynamicOutputs();
  }

  /**
   * Dynamic outputs are reported only from a successful test; without cached requirements the
   * answer is false.
   */
  private boolean getDynamicOutputs()
  {
    updateTestInfo();
    XTProps inputReqs = getNodeCacheXTProps(TEST_INPUT_REQUIREMENTS_CACHE_NAME);
    if (inputReqs == null)
    {
      return false;
    }
    return inputReqs.getBoolean("dynamic.outputs", false);
  }

  /**
   * For each output column, a script-supplied role is used when one exists at that index and is
   * information, dependent, independent or prediction; any other role there stays information.
   * Columns past the script's role count copy the role of the same-named column in input 0, or
   * stay information. With two script roles and a third column named age, columns 0 and 1 use the
   * script and column 2 looks up age in input 0.
   */
  private void setOutputMetaDataRoles(XTMetaData md, CNKProcSplusTransform proc, int outputNum)
  {
    XTMetaData inputMD = (getNumInputs() < 1 ? null : getInputMetaData(0));
    int numColumns = md.getNumColumns();
    int numProcRoles = proc.getOutputColumnRoleCount(outputNum);
    for (int colNum=0; colNum<numColumns; colNum++)
    {
      String outputRole = XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG;  // default is information
      if (colNum < numProcRoles)
      {
        // role supplied by the script
        String userRole = proc.getOutputColumnRole(outputNum, colNum);
        if (userRole != null)
        {
          if (userRole.equals(XTMetaData.INFORMATION_ROLE_ATTRIBUTE_TAG) ||
              userRole.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG) ||
              userRole.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG) ||
              userRole.equals(XTMetaData.PREDICTION_ROLE_ATTRIBUTE_TAG))
          {
            outputRole = userRole;
          }
        }
      }
      else if (inputMD != null)
      {
        // No new roles from script, so get them from the input that matches
        // this column name.
        int matchingInputColumn = inputMD.nameToOrdinal(md.ordinalToName(colNum));
        if (matchingInputColumn >= 0)
        {
          outputRole = inputMD.getColumnRole(matchingInputColumn);
        }
      }

      md.setDataFieldRole(colNum, outputRole);
    }
  }

  /**
   * Sends every column role of every input to the proc, indexed by input and column.
   */
  private void setInputRoles(CNKProcSplusTransform proc)
  {
    // Put the input column roles into the transform proc
    for (int inputNum=0; inputNum<getNumInputs(); inputNum++)
    {
      XTMetaData md = getInputMetaData(inputNum);
      Vector roles = md.getColumnRoles();
      for (int i=roles.size()-1; i>=0; i--)
      {
        String role = (String)roles.get(i);
        proc.setInputColumnRole(inputNum, i, role);
      }
    }
  }

  /**
   * Copies the test's per-input flags onto the proc, using the same paths and defaults as
   * getInputRequirements but without merging any flags. The proc is left untouched when the test
   * produced no requirements.
   */
  private void setInputRequirementsFromTest(CNKProcSplusTransform proc)
  {
    updateTestInfo();
    XTProps inputReqs = getNodeCacheXTProps(TEST_INPUT_REQUIREMENTS_CACHE_NAME);

    if (inputReqs == null)
    {
      return;
    }

    for (int inputNum=0; inputNum<getNumInputs(); inputNum++)
    {
      String[] path= new String[3];
      path[0] = "input.requirements";
      path[1] = Integer.toString(inputNum);
      path[2] = "dummy";

      path[2] = "multi.pass";
      boolean needsMultiPass = inputReqs.getBoolean(path, true);
      path[2] = "random.access";
      boolean needsRandomAccess = inputReqs.getBoolean(path, true);
      path[2] = "total.rows";
      boolean needsTotalRows = inputReqs.getBoolean(path, true);
      path[2] = "factor.levels";
      boolean needsFactorLevels = inputReqs.getBoolean(path, true);
      path[2] = "meta.data";
      boolean needsMetaData = inputReqs.getBoolean(path, true);
      path[2] = "level.counts";
      boolean needsLevelCounts = inputReqs.getBoolean(path, true);
      path[2] = "one.block";
      boolean needsOneBlock = inputReqs.getBoolean(path, false);

      proc.setInputNeedsMultiPass(      inputNum, needsMultiPass);
      proc.setInputNeedsRandomAccess(   inputNum, needsRandomAccess);
      proc.setInputNeedsTotalRows(      inputNum, needsTotalRows);
      proc.setInputNeedsFactorLevels(   inputNum, needsFactorLevels);
      proc.setInputNeedsMetaData(       inputNum, needsMetaData);
      proc.setInputNeedsLevelCounts(    inputNum, needsLevelCounts);
      proc.setInputNeedsOneBlock(       inputNum, needsOneBlock);
    }
  }

  /**
   * Passes the missing count, min, max, mean and standard deviation of each input column to the
   * proc.
   */
  private void setInputMetaData(CNKProcSplusTransform proc, int inputNum)
  {
    XTMetaData inputMD = getInputMetaData(inputNum);
    int numColumns = inputMD.getNumColumns();
    for (int colNum=numColumns-1; colNum>=0; colNum--)
    {
      proc.setInputColumnCountMissing (inputNum, colNum, (long)inputMD.getColumnMissingCount     (colNum));
      proc.setInputColumnMin          (inputNum, colNum, inputMD.getColumnMin                   (colNum));
      proc.setInputColumnMax          (inputNum, colNum, inputMD.getColumnMax                   (colNum));
      proc.setInputColumnMean         (inputNum, colNum, inputMD.getColumnMean                  (colNum));
      proc.setInputColumnStdev        (inputNum, colNum, inputMD.getColumnStandardDeviation     (colNum));
    }
  }

  /**
   * For each categorical column, the level counts are sent from the input metadata.
   * setInputColumnLevelCount takes no column argument, so it is called only right after
   * prepareInputColumnLevelCount for that column.
   */
  private void setInputLevelCounts(CNKProcSplusTransform proc, int inputNum)
  {
    XTMetaData inputMD = getInputMetaData(inputNum);
    int numColumns = inputMD.getNumColumns();
    for (int colNum=numColumns-1; colNum>=0; colNum--)
    {
      if (inputMD.isCategoricalColumn(colNum))
      {
        proc.prepareInputColumnLevelCount(inputNum, colNum);
        String colName = inputMD.ordinalToName(colNum);
        Vector levelNames = inputMD.getCategoricalDataFieldLevels(colName);

        int numLevels = levelNames.size();
        for (int levelNum=numLevels-1; levelNum>=0; levelNum--)
        {
          String levelName = (String)levelNames.get(levelNum);

          long levelCount   = 0L;
          String levelCountString = inputMD.getLevelCount(colName, levelName);

          try
          {
            // A level count that is missing or not a number is sent as 0.
            levelCount   = Long.parseLong(levelCountString);
          }
          catch (Exception ex) { /* keep count of 0 */ }

          proc.setInputColumnLevelCount(levelNum, levelCount);
        }
      }
    }
  }

  // S-PLUS engine callback methods that temporarilly grab the S-PLUS "graphics" output
  // and text output.  This data is used when storeOutputForView is true and also
  // if showOutputDuringRun is true.

  public void executeBefore(CNKProcSplusTransform proc)
  {
    // Handlers are created once per run with the flags from procSetProperties and reused if this
    // is called again before they are released; both then take over text and graphics output.
    if (m_localOutputHandler == null)
    {
      m_localOutputHandler = new LocalOutputHandler(m_showResultsDuringRun, m_storeResultsForView);
    }
    if (m_localCanvasHandler == null)
    {
      m_localCanvasHandler = new LocalCanvasHandler(m_showResultsDuringRun, m_storeResultsForView);
    }
    m_localOutputHandler.useCustomHandler();
    m_localCanvasHandler.useCustomHandler();
  }

  /**
   * Restores the default handlers after every execution. On an engine error the captured text is
   * printed, both handlers are released and the cached output is cleared; on success they are kept
   * for procExtractResults.
   */
  public void executeAfter(CNKProcSplusTransform proc)
  {
    m_localOutputHandler.useDefaultHandler();
    m_localCanvasHandler.useDefaultHandler();

    // delete graphs if engine error
    if (proc.hasError())
    {
      String outputText = m_localOutputHandler.getText();
      if (outputText != null)
      {
        printInformation(outputText);
      }
      m_localOutputHandler.cleanup();
      m_localCanvasHandler.cleanup();
      m_localOutputHandler = null;
      m_localCanvasHandler = null;
      clearResultsCaches();
    }
  }

  /**
   * Sampling applies only when the node skips the test phase, runs as one block and has sampling
   * turned on; all three must hold.
   */
  public boolean isSampleRequired()
  {
    XTProps props = getNodeProperties();
    boolean doSample = !props.getBoolean(INCLUDE_TEST_TAG, INCLUDE_TEST_DEFAULT) &&
                       props.getBoolean(ONE_BLOCK_ATTRIBUTE_TAG, ONE_BLOCK_DEFAULT) &&
                       props.getBoolean(DO_SAMPLE_ATTRIBUTE_TAG, DO_SAMPLE_DEFAULT);
    return doSample;
  }

  /**
   * A size that cannot be parsed falls back to 10000, and a negative size becomes 0.
   */
  public long getSampleSize()
  {
    XTProps props = getNodeProperties();
    String sampleSizeText = props.getValue(SAMPLE_SIZE_ATTRIBUTE_TAG, Long.toString(SAMPLE_SIZE_DEFAULT));
    long sampleSize = SAMPLE_SIZE_DEFAULT;
    try
    {
      sampleSize = Long.parseLong(sampleSizeText);
    }
    catch (Exception ex) { /* keep default */ }
    if (sampleSize < 0)
    {
      sampleSize = 0;
    }
    return sampleSize;
  }

  public boolean isBigdataScript()
  {
    XTProps props = getNodeProperties();
    boolean bigdataScript = props.getBoolean(BIGDATA_SCRIPT_TAG, false);
    return bigdataScript;
  }

  /**
   * Entry point for the data cache path; like procCreate it requires a successful test first.
   */
  public boolean executeDataCacheProc() throws Exception
  {
    if (!testOK())
    {
      throw new Exception("can't execute script : error during test");
    }
    if (isBigdataScript())
    {
      return executeBigdataScript();
    }
    else
    {
      return executeSamplingScript();
    }
  }

  protected boolean isDataCacheProcOutputMetaDataComplete(int outputNum)
  {
    return true;
  }

  //
  // Script Cache Class for currently running big data scripts (populated in executeBigdataScript())
  //
  public static class BigdataScriptCache
  {
    public XTMetaData m_metaData    = null;    // for input cache this is the Input Metadata for output cache this is the output metadata when set
    /**
     * Per-port file names in the worksheet directory, taken from the network manager for this node
     * and port.
     */
    public String m_dcfFilename     = null;
    public String m_mdfFilename     = null;
    public String	m_dbfFilename     = null;
    public String	m_dirName         = null;
  }

  /**
   * Static and shared by all instances: filled at the start of executeBigdataScript and set back
   * to null when it completes normally, so they describe only the run in progress.
   */
  public static BigdataScriptCache[] g_bigdataScriptInputs = null;
  public static BigdataScriptCache[] g_bigdataScriptOutputs = null;


  /**
   * Runs the big data script with empty backing buffer arrays, so inputs and outputs are described
   * only by the cached file names. After the run, each output's metadata is read from its metadata
   * file and set on that output.
   */
  private boolean executeBigdataScript() throws Exception
  {
    int numInputs = getNumInputs();
    int numOutputs = getNumOutputs();


    g_bigdataScriptInputs = new BigdataScriptCache[numInputs];
    for (int i=0; i<numInputs; i++)
    {
      g_bigdataScriptInputs[i] = new BigdataScriptCache();
      g_bigdataScriptInputs[i].m_metaData    = getInputMetaData(i);
      g_bigdataScriptInputs[i].m_dirName = getNetworkManager().getWorksheetDirPath();
      g_bigdataScriptInputs[i].m_dcfFilename = getNetworkManager().getInputDataCacheFileName(getNodeID(), i);
      g_bigdataScriptInputs[i].m_mdfFilename = getNetworkManager().getInputMetaDataFileName(getNodeID(), i);
      g_bigdataScriptInputs[i].m_dbfFilename = getNetworkManager().getInputDataBlobFileName(getNodeID(), i);
    }

    g_bigdataScriptOutputs = new BigdataScriptCache[numOutputs];
    for (int i=0; i<numOutputs; i++)
    {
      g_bigdataScriptOutputs[i] = new BigdataScriptCache();
      g_bigdataScriptOutputs[i].m_dirName = getNetworkManager().getWorksheetDirPath();
      g_bigdataScriptOutputs[i].m_dcfFilename = getNetworkManager().getOutputDataCacheFileName(getNodeID(), i);
      g_bigdataScriptOutputs[i].m_mdfFilename = getNetworkManager().getOutputMetaDataFileName(getNodeID(), i);
      g_bigdataScriptOutputs[i].m_dbfFilename = getNetworkManager().getOutputDataBlobFileName(getNodeID(), i);
    }

    CNKProcSplusTransform proc = getInitTransformProc();

    procSetProperties(proc);

    // Receive the before/after execution callbacks.

    proc.setCallback(this);
    m_modifyDynamicOutputsMetaDataProc = proc;

    boolean ok = getNetworkManager().executeCNKProcBase(getNodeID(), proc, new CNKBackingFileBuf[0], new CNKBackingFileBuf[0], 10, false);

    // copy the output metadata from the temp file to the output
    for (int i=0; i<numOutputs; i++)
    {
      // The read happens for every output whatever the run returned in ok.
      XTMetaData md = XTMetaData.readXTMetaDataFromFile(g_bigdataScriptOutputs[i].m_mdfFilename);
      setOutputMetaData(i, md);
    }

    proc.setCallback(null);
    procDelete(proc);

    g_bigdataScriptInputs = null;
    g_bigdataScriptOutputs = null;

    return ok;
  }

  /**
   * Inputs with at most getSampleSize rows are used as they are, and larger ones are sampled into
   * a temp file. With the default size of 10000, a 25000-row input is sampled and an 8000-row
   * input is passed through. Temp files are removed after the proc runs.
   */
  private boolean executeSamplingScript() throws Exception
  {
    Random random = getRandomGenerator();

    // sample data if needed
    long desiredRows = getSampleSize();
    int numInputs = getNumInputs();
    String[] sampledInputFilename = new String[numInputs];
    boolean[] sampledInputFilenameDelete = new boolean[numInputs];
    XTMetaData[] sampledInputMetaData = new XTMetaData[numInputs];
    for (int i=0; i<numInputs; i++)
    {
      XTMetaData inputMD = getInputMetaData(i);
      String origInputFilename = getInputDataCacheFileName(i);
      long inputRows = inputMD.getNumRows();
      if (inputRows <= desiredRows)
      {
        sampledInputFilename[i] = origInputFilename;
        sampledInputFilenameDelete[i] = false;
        sampledInputMetaData[i] = inputMD;
      }
      else
      {
        File tFile = createWorkspaceTempFile("sample", "tmp");
        sampledInputFilename[i] = tFile.getAbsolutePath();
        sampledInputFilenameDelete[i] = true;
        // The temp file is also removed at JVM exit if the delete below is not reached.
        tFile.deleteOnExit();
        long taken = sample(origInputFilename, inputMD, sampledInputFilename[i], desiredRows, random);
        sampledInputMetaData[i] = (XTMetaData)inputMD.copy();
        // The copy keeps the column descriptions but reports only the rows actually written.
        sampledInputMetaData[i].setNumRows(taken);
      }
    }

    // create and execute proc

    CNKProcSplusTransform proc = getInitTransformProc();

    procSetProperties(proc);

    // Receive the before/after execution callbacks.

    proc.setCallback(this);
    m_modifyDynamicOutputsMetaDataProc = proc;

    // The proc reads the sampled or original files together with their matching metadata.
    boolean ok = getNetworkManager().executeCNKProc(getNodeID(), proc, sampledInputFilename, sampledInputMetaData);

    proc.setCallback(null);
    procDelete(proc);

    // delete temp files
    for (int i=0; i<numInputs; i++)
    {
      if (sampledInputFilenameDelete[i])
      {
        new File(sampledInputFilename[i]).delete();
      }
    }
    return ok;
  }

  /**
   * Copies a random subset of fixed-width rows in one pass and keeps them in file order. Row i is
   * kept with probability (rowCount - taken) / (totalRowCount - i): for 5 rows with 2 wanted, the
   * first row is kept with chance 2/5. Once the rows left equal the rows still needed, every
   * remaining row is kept. Returns the number written; on an I/O error it returns the count
   * reached so far.
   */
  private long sample(String inputFilename, XTMetaData inputMD, String outputFilename, long numRows, Random random)
  {
    long totalRowCount = inputMD.getNumRows();
    long rowCount = Math.min(totalRowCount, numRows);
    long taken = 0;
    // When the input has no more rows than requested, every row is copied without drawing random
    // numbers.
    boolean noSampling = totalRowCount == rowCount;
    try
    {
      FileInputStream dataStream = new FileInputStream(inputFilename);
      BufferedInputStream dataBuffer = new BufferedInputStream(dataStream);
      DataInputStream dataInputStream = new DataInputStream(dataBuffer);

      DataCacheRowBuf inputBuf = new DataCacheRowBuf(inputMD);
      // Rows are read as raw byte blocks whose width comes from the metadata layout.
      int bytesPerRow = inputBuf.getBytesPerRow();
      FileOutputStream outDataStream = new FileOutputStream(outputFilename);
      BufferedOutputStream outDataBuffer = new BufferedOutputStream(outDataStream);
      DataOutputStream outDataInputStream = new DataOutputStream(outDataBuffer);
      byte[] rowData = new byte[bytesPerRow];

      // sample using on-the-fly knuth method
      for (long i=0; i<totalRowCount; i++)
      {
        dataInputStream.readFully(rowData, 0, bytesPerRow);
        if (noSampling || (random.nextDouble() * (totalRowCount - i)) < (rowCount - taken))
        {
          outDataInputStream.write(rowData, 0, bytesPerRow);
          taken++;
          if (taken >= rowCount)
          {
            break;
          }
        }
      }

      dataInputStream.close();
      outDataInputStream.close();
    }
    catch (FileNotFoundException fnf)
    {
      fnf.printStackTrace();
    }
    catch (IOException io)
    {
      io.printStackTrace();
    }
    return taken;
  }

  /**
   * Counts the run and detaches the callback. When storeOutputForView is on, it saves the captured
   * text under textOutput and each non-null graph pane under graphOutput plus its index. Handlers
   * are released and nulled in every case, so the next run creates fresh ones.
   */
  public void procExtractResults(CNKProc proc)
  {
    EngineNetworkManager.m_statSplusNodes++;
    proc.setCallback(null);

    if (m_storeResultsForView)
    {
      // text
      try
      {
        XTProps textCache = new XTProps();
        if (m_localOutputHandler != null)
        {
          // With no handler the text cache is still written, just without text.
          textCache.set(TEXT_OUTPUT_ATTRIBUTE_TAG, m_localOutputHandler.getText());
        }
        setNodeCache(TEXT_OUTPUT_CACHE_NAME, textCache);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      try
      {
        if (m_localCanvasHandler != null)
        {
          XTProps graphCache = new XTProps();
          String[] tabPaneInfo = m_localCanvasHandler.getTabbedPanesAsText();
          if (tabPaneInfo != null)
          {
            for (int i=0; i<tabPaneInfo.length; i++)
            {
              if (tabPaneInfo[i] != null)
              {
                graphCache.set(GRAPH_OUTPUT_ATTRIBUTE_TAG, tabPaneInfo[i]);
                setNodeCache(GRAPH_OUTPUT_CACHE_NAME + i, graphCache);
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    if (m_localOutputHandler != null)
    {
      m_localOutputHandler.cleanup();
    }
    if (m_localCanvasHandler != null)
    {
      m_localCanvasHandler.cleanup();
    }
    m_localOutputHandler = null;
    m_localCanvasHandler = null;
  }

  //  Inner Classes

  private class LocalOutputHandler
  {
    /**
     * The file is <nodeId>-rawTextOutput.txt in the worksheet directory, created only when output
     * is stored for viewing.
     */
    private String m_textOutputFilename;
    private File   m_textOutputFile;
    private FileOutputStream m_textOutputStream;
    /**
     * Output handler of the main frame; null when there is no main frame, which makes both switch
     * methods do nothing.
     */
    private MinerOutputHandler m_minerOutputHandler;
    private boolean            m_localShowDuringRun;
    private boolean            m_localStoreForView;

    public LocalOutputHandler(boolean showDuringRun, boolean storeForView)
    {
      m_minerOutputHandler = (MinerApp.getMainFrame() == null
                           ? null : MinerApp.getMainFrame().getOutputHandler());
      m_localShowDuringRun = showDuringRun;
      m_localStoreForView = storeForView;
      if (m_localStoreForView)
      {
        m_textOutputFile = new File(getNetworkManager().getWorksheetDirPath(), getNodeID() + "-rawTextOutput.txt");
        m_textOutputFile.deleteOnExit();
        m_textOutputFilename = m_textOutputFile.getAbsolutePath();
        try
        {
          m_textOutputStream = new FileOutputStream(m_textOutputFile);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    /**
     * Sets whether engine text reaches the output pane and, when storing, routes it to the capture
     * file stream.
     */
    public void useCustomHandler()
    {
      if (m_minerOutputHandler != null)
      {
        m_minerOutputHandler.setWriteToOutputPane(m_localShowDuringRun);
        if (m_localStoreForView)
        {
          m_minerOutputHandler.setOutputStream(m_textOutputStream);
        }
      }
    }

    /**
     * Drops the capture stream and turns pane output back on, whatever flags were used during the
     * run.
     */
    public void useDefaultHandler()
    {
      if (m_minerOutputHandler != null)
      {
        m_minerOutputHandler.setOutputStream(null);
        m_minerOutputHandler.setWriteToOutputPane(true);
      }
    }

    /**
     * Closes the capture stream so everything written is on disk, then reads the whole file into a
     * string. Returns null when nothing was captured or storing was off.
     */
    public String getText()
    {
      String result = null;
      if (m_textOutputStream != null)
      {
        try
        {
          m_textOutputStream.flush();
          m_textOutputStream.close();
          m_textOutputStream = null;
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      if (m_textOutputFile != null && m_textOutputFile.exists() && m_textOutputFile.length() > 0)
      {
        long len = m_textOutputFile.length();
        // The length is capped at Integer.MAX_VALUE because a Java array cannot be larger.
        if (len > Integer.MAX_VALUE)
        {
          printlnWarning("Text output has " + len + " bytes.  Truncating to " + Integer.MAX_VALUE + " bytes.");
          len = Integer.MAX_VALUE;
        }
        byte[] buf = new byte[(int)len];

        try
        {
          FileInputStream stream = new FileInputStream(m_textOutputFile);
          stream.read(buf);
          stream.close();
          result = new String(buf);
        }
        catch (Exception e)
        {
          printlnError("Error reading text output:  " + e.getMessage());
        }
      }
      return result;
    }

    /**
     * Deletes the capture file; the stream itself is closed only by getText.
     */
    public void cleanup()
    {
      try
      {
        if (m_textOutputFile != null)
        {
          m_textOutputFile.delete();
        }
        m_textOutputFile = null;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private class LocalCanvasHandler
    implements SplusCanvasHandler
  {
    /**
     * One entry per canvas the engine opened during the run: either the pane of a visible window
     * or a hidden pane.
     */
    private Vector m_tabPaneVec;
    /**
     * Handler restored after the run: the system's current handler in BDL mode, otherwise the main
     * frame.
     */
    private SplusCanvasHandler m_origCanvasHandler;
    private boolean            m_localShowDuringRun;
    private boolean            m_localStoreForView;

    public LocalCanvasHandler(boolean showDuringRun, boolean storeForView)
    {
      m_origCanvasHandler = (MinerApp.isInBDL()
                            ? SplusSystem.getCanvasHandler()
                            : MinerApp.getMainFrame());
      m_tabPaneVec = new Vector();
      m_localShowDuringRun = showDuringRun;
      m_localStoreForView = storeForView;
    }

    /**
     * Makes this object receive new canvases from the engine until useDefaultHandler is called.
     */
    public void useCustomHandler()
    {
      SplusSystem.setCanvasHandler(this);
    }

    public void useDefaultHandler()
    {
      SplusSystem.setCanvasHandler(m_origCanvasHandler);
    }

    /**
     * Called for each new engine canvas. When showing during the run, it opens a graph window and
     * keeps that window's pane; otherwise the canvas goes into a new hidden tabbed pane.
     */
    public void showNewCanvas(SCanvas canvas)
    {
      if (m_localShowDuringRun)
      {
        MinerFrame mf = MinerApp.getMainFrame();
        GraphFrame gf = new GraphFrame(canvas,
                                       MinerFrame.getNextSplusGraphTitle(),
                                       mf.getAppIcon(),
                                       mf.getNextWindowLocation());
        m_tabPaneVec.add(gf.getCanvasTabbedPane());
      }
      else
      {
        CanvasTabbedPane tabPane = new CanvasTabbedPane();
        CanvasTabbedPane.setClearReaction(1);
        tabPane.setActiveCanvas(canvas);
        tabPane.addCanvasTab(canvas);
        m_tabPaneVec.add(tabPane);
      }
    }

    public SCanvas getActiveCanvas()
    {
      throw new RuntimeException("Method not implemented.");
    }

    public SCanvas getCurrentDeviceCanvas()
    {
      throw new RuntimeException("Method not implemented.");
    }

    public void addGraphWindow(GraphWindow window)
    {
      throw new RuntimeException("Method not implemented.");
    }

    /**
     * Serializes each pane's canvases as UTF-8 XML through a temp file named
     * <nodeId>-rawGraphOutput<i>.txt and reads it back, giving one string per pane and null for
     * empty panes. Returns null when storing is off or no pane has any tab, so procExtractResults
     * then stores no graphs.
     */
    public String[] getTabbedPanesAsText()
    {
      String[] result = null;

      if (!m_localStoreForView)
      {
        return null;
      }

      boolean noGraphs = true;
      int numTabPanes = m_tabPaneVec.size();

      if (numTabPanes > 0)
      {
        for (int i=0; i<numTabPanes; i++)
        {
          if (((CanvasTabbedPane)m_tabPaneVec.get(i)).getTabCount() > 0)
          {
            noGraphs = false;
          }
        }
      }

      if (noGraphs)
      {
        return null;
      }

      CanvasTabbedPane curTabPane = null;
      File outputFile = null;
      PrintWriter outputStream = null;
      FileInputStream inStream = null;
      result = new String[numTabPanes];

      for (int i=0; i<numTabPanes; i++)
      {
        outputFile = new File(getNetworkManager().getWorksheetDirPath(), getNodeID() + "-rawGraphOutput" + i + ".txt");
        outputFile.deleteOnExit();

        curTabPane = (CanvasTabbedPane)m_tabPaneVec.get(i);

        if (curTabPane.getTabCount() == 0)
        {
          result[i] = null;
        }
        else
        {
          try
          {
            outputStream = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8"));
            XML.writeCanvasVector(outputStream, curTabPane.getAllCanvases());
            outputStream.flush();
            outputStream.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }

          long len = outputFile.length();

          if (len > Integer.MAX_VALUE)
          {
            MinerApp.outputText("Graph description longer than " + Integer.MAX_VALUE + " bytes.  Cannot recover graph description.", 3, true);
            result[i] = null;
          }
          byte[] buf = new byte[(int)len];

          try
          {
            inStream = new FileInputStream(outputFile);
            inStream.read(buf);
            inStream.close();
            result[i] = new String(buf, "UTF-8");
          }
          catch (Exception e)
          {
            printlnError("Error reading graph output:  " + e.getMessage());
          }

          // The temp file is deleted after each pane has been read.
          outputFile.delete();
        }
      }

      return result;
    }

    /**
     * Only hidden panes are torn down here; windows shown during the run stay open. For each pane
     * bound to a device number above 0, the canvases are unlinked and a dev.off for that device is
     * sent through the engine query handler, when one exists.
     */
    public void cleanup()
    {
      if (!m_localShowDuringRun && m_tabPaneVec != null)
      {
        int numTabPanes = m_tabPaneVec.size();
        CanvasTabbedPane curTabPane = null;
        for (int i=0; i<numTabPanes; i++)
        {
          curTabPane = (CanvasTabbedPane)m_tabPaneVec.get(i);
          int deviceNumber = curTabPane.getDeviceNumber();
          if (deviceNumber > 0)
          {
            curTabPane.unlinkCanvases();
            // The braces make the command return an empty vector of mode missing after closing the
            // device.
            String devOffCmd = "{dev.off(" + deviceNumber + ");vector(\"missing\",0)}\n";
            if (SplusSystem.getEngineQueryHandler() != null)
            {
              SplusSystem.getEngineQueryHandler().processDataQuery(devOffCmd, 5);
            }
          }
          curTabPane.removeAllTabs();
          curTabPane = null;
        }
        m_tabPaneVec.removeAllElements();
      }
    }
  }
}
