package com.dorvilix.cnkjava;

/** The CNKProcSplusTransform is a single-input, single-output CNKProc that calls
 *  the S-Plus parser to parse an S-Plus transform expression.  The S-Plus transform
 *  should be vectorized, or the performance of the proc will be orders of magnitude
 *  slower than normal.  If use.complex.transform is set to T, the transform passed
 *  in should be of the form "function(data) S.expression(data)"
 */
public class CNKProcSplusTransform extends CNKProc
{

  @Override
  public void createPeerObject()
    // create the C &/or SPlus peer object associated with this proc
  {
     createCNKObject("cnksp", new String[] {"CNKProcSplusTransform", "CNKProc", "CNKObj"});
  }

  /** Create a CNKProcSplusTransform.
   */
  public CNKProcSplusTransform()
  {
    super();
  }

  /** Create a CNKProcSplusTransform.
   *  Constructor with init parameters
   */
  public CNKProcSplusTransform(CNKBuf inbuf, CNKBuf outbuf, int numRows, String transform)
  {
    this();
    setInbuf(inbuf);
    setOutbuf(outbuf);
    setNumRows(numRows);
    // The output row count is set equal to the input row count, so each block is expected to map
    // one-to-one.
    setOutputNumRows(numRows);
    setTransform(transform);
    // The simple transform form is the default here. The factory methods switch it on after
    // constructing the proc.
    setUseComplexTransform(false);
  }

  /** Set the S.expression inside the S-Plus mutate proc to be executed on each block of data.
   */
  public void setTransform(String val)
  {
    setProp("transform", val);
  }

  /** Get the S-Plus expression which will be executed on each block of data. */
  public String getTransform()
  {
    String val = getStringProp("transform", null);
    return val;
  }

  /** Set whether we should use the complex transform. */
  public void setUseComplexTransform(boolean val)
  {
    setProp("complex.transform", new Boolean(val));
  }

  /** Get whether we are using the complex transform. */
  public boolean getUseComplexTransform()
  {
    boolean val = getBooleanProp("complex.transform", null);
    return val;
  }

  /** Create a CNKProcSplusTransform which uses S functions defined internally to support
   *  reading data from an S-Plus variable into the output buffer.
   */
  public static CNKProcSplusTransform createSplusVarReader(CNKBuf outbuf,
							   int numRows,
							   String varName)
  {
    // varName is inserted between quotes without escaping, so a name that contains a quote or
    // backslash breaks the S expression. For example, "v" produces function(x)
    // cnk.sys.proc.splus.var.reader.transform(x, "v").
    String transform = "function(x) cnk.sys.proc.splus.var.reader.transform(x, \"" +
	varName + "\")";
    // A reader has no input buffer, so null is passed for inbuf.
    CNKProcSplusTransform proc = new CNKProcSplusTransform(null, outbuf,
							   numRows, transform);
    // This has to be true because the transform is written in the "function(data) ..." form that
    // the complex mode requires.
    proc.setUseComplexTransform(true);
    return proc;
  }

  /** Create a CNKProcSplusTransform which uses S functions defined internally to support
   *  writing data from the input buffer into an S-Plus variable.
   */
  public static CNKProcSplusTransform createSplusVarWriter(CNKBuf inbuf,
							   int numRows,
							   String varName)
  {
    String transform = "function(x) cnk.sys.proc.splus.var.writer.transform(x, \"" +
	varName + "\")";
    // A writer has no output buffer, so null is passed for outbuf. The varName quoting rule is the
    // same as for the reader.
    CNKProcSplusTransform proc = new CNKProcSplusTransform(inbuf, null,
							   numRows, transform);
    proc.setUseComplexTransform(true);
    return proc;
  }

  /** Set whether we should use the flexible transform which can deal with any S expression. */
  public void setUseFlexibleTransform(boolean val)
  {
    setProp("flexible.transform", new Boolean(val));
  }

  /** Get whether we are using the flexible S-Plus transform */
  public boolean getUseFlexibleTransform()
  {
    boolean val = getBooleanProp("flexible.transform", null);
    return val;
  }

  /** Set the name of the x.mutate temp variable which will be used when
  * the flexible S-Plus transform.  For variadic functions if this is unset
  * it defaults to ""args"".
  */
  public void setTransformTempVariable(String val)
  {
    setProp("transform.temp.variable", val);
  }

  /** Fetch the name of the x.mutate temp variable which will be used when
  * the flexible S-Plus transform.  For variadic functions the default value
  * of this is ""args"".
  */
  public String getTransformTempVariable()
  {
    String val = getStringProp("transform.temp.variable", null);
    return val;
  }

  /** Perform a readthru of the data, followed by a static analysis of the transform
  *  function in the active S-Plus session.  The transform is not updated in
  *  the actual proc peer.
  */
  public void doTransformTest()
  {
    setProp("do.transform.test", null);
  }

  /** If true, the variable-spec pass (and presumably computations) need to occur
  * more than once per block (e.g. for categorizing variables into equal
  * count groups).  Default value is 0.
  */
  public void setInputNeedsMultiPass(int input, boolean val)
  {
    // Settings are made per input. The input index and the flag are sent as one pair.
    setProp("req.multi.pass", new Object[] {new Integer(input), new Boolean(val)});
  }


  /** Check to see if this input needs multiple passes of the variable-spec
  *  computation or not.
  */
  public boolean getInputNeedsMultiPass(int input)
  {
    // The input index is passed as the lookup key, so each input's flag is read separately.
    boolean val = getBooleanProp("req.multi.pass", new Integer(input));
    return val;
  }


  /** If true, the transform will be passed data in  random order without regard
  *  to buffered blocks.  Default value is 0.
  */
  public void setInputNeedsRandomAccess(int input, boolean val)
  {
    setProp("req.random.access", new Object[] {new Integer(input), new Boolean(val)});
  }


  /** Check to see if this input needs random access to the data rather than
  * sequential access.
  */
  public boolean getInputNeedsRandomAccess(int input)
  {
    boolean val = getBooleanProp("req.random.access", new Integer(input));
    return val;
  }


  /** If true, the transform will be told how many rows of data there are in the
  *  input before the transform is executed.  Default value is 1.
  */
  public void setInputNeedsTotalRows(int input, boolean val)
  {
    setProp("req.total.rows", new Object[] {new Integer(input), new Boolean(val)});
  }


  /** Check to see if this input needs to know how many rows will occur in
  * its input.
  */
  public boolean getInputNeedsTotalRows(int input)
  {
    boolean val = getBooleanProp("req.total.rows", new Integer(input));
    return val;
  }


  /** If true, the transform will be told the factor levels associated with its input
  * at each block.  Default value is 0.
  */
  public void setInputNeedsFactorLevels(int input, boolean val)
  {
    setProp("req.factor.levels", new Object[] {new Integer(input), new Boolean(val)});
  }


  /** Check to see if this input needs to know the factor levels coming in.
  * For example, this is useful for finding interaction between factor variables
  * which might occur in the data.
  */
  public boolean getInputNeedsFactorLevels(int input)
  {
    boolean val = getBooleanProp("req.factor.levels", new Integer(input));
    return val;
  }


  /** If true, the transform will be told the extra metadata the user has
   *  attached to their input which might occur in the data.
   */
  public void setInputNeedsMetaData(int input, boolean val)
  {
    setProp("req.meta.data", new Object[] {new Integer(input), new Boolean(val)});
  }


  /** Check to see if this input needs transform to use the extra metadata the
   *  user has attached to their input which might occur in the data.
   */
  public boolean getInputNeedsMetaData(int input)
  {
    boolean val = getBooleanProp("req.meta.data", new Integer(input));
    return val;
  }


  /** If true, the transform will be told how many rows of data TOTAL occur
   *  for each level during the prerun pass at each row of metadata.  These
   *  counts can also be found manually by calling doTransformTest().
   */
  public void setInputNeedsLevelCounts(int input, boolean val)
  {
    setProp("req.level.counts", new Object[] {new Integer(input), new Boolean(val)});
  }


  /** Check to see if this input needs to know the row counts of each level.
  */
  public boolean getInputNeedsLevelCounts(int input)
  {
    boolean val = getBooleanProp("req.level.counts", new Integer(input));
    return val;
  }


  /** If true, the entire input data set will be brought into an
  *  S-Plus frame which is visible to the transform, along with a
  *  row.number vector to allow mapping the current data to the
  *  table's rows.  This will cause the current block of data to
  *  be inserted into the Splus frame between output chunks of
  *  data, which may not work as expected when used in conjunction
  *  with other S proc instances.
  */
  public void setInputNeedsOneBlock(int input, boolean val)
  {
    setProp("req.one.block", new Object[] {new Integer(input), new Boolean(val)});
  }


  /**
   * Returns the one-block flag for this input, as set by setInputNeedsOneBlock.
   */
  public boolean getInputNeedsOneBlock(int input)
  {
    boolean val = getBooleanProp("req.one.block", new Integer(input));
    return val;
  }


  /** Parse a transform which produces columns of type double by calling
  *  it on the passed array of data, enforcing a row count check and
  *  pulling the data out into a return array.
  */
  public boolean spyEvalToDoubles(CNKProc proc, double[] data, int inputRows)
  {
    // The proc, the caller's array and the row count are all sent as the query key. The result
    // array is filled through that argument, and the boolean reports success.
    boolean val = getBooleanProp("spy.eval.to.doubles",
				 new Object[] {proc, data, new Integer(inputRows)});
    return val;
  }


  /** Parse a transform which produces columns of type logical by calling
  *  it on the passed array of data, enforcing a row count check and
  *  pulling the data out into a return array.
  */
  public boolean spyEvalToLogicals(CNKProc proc, byte[] data, int inputRows)
  {
    boolean val = getBooleanProp("spy.eval.to.logicals",
				 new Object[] {proc, data, new Integer(inputRows)});
    return val;
  }

  /** Parse a transform which produces columns of type string by calling
  *  it on the passed array of data, enforcing a row count check and
  *  pulling the data out into a return array.
  */
  public boolean spyEvalToStrings(CNKProc proc, String[] data, int inputRows)
  {
    boolean val = getBooleanProp("spy.eval.to.strings",
				 new Object[] {proc, data, new Integer(inputRows)});
    return val;
  }

  /** Parse a transform which produces columns of type date or time by
  * calling it on the passed array of data, enforcing a row count
  * check and pulling the data out into a return array.
  */
  public boolean spyEvalToDateTimes(CNKProc proc, long[] data, int inputRows)
  {
    boolean val = getBooleanProp("spy.eval.to.date.times",
				 new Object[] {proc, data, new Integer(inputRows)});
    return val;
  }


  /** Performs a call to parse on the passed string, and returns output
  *  indicating the results of the parse call.
  */
  public boolean doesSplusExpressionParse(String str)
  {
    // The string itself is the query key, and the result is whether it parsed.
    boolean val = getBooleanProp("does.splus.expression.parse", str);
    return val;
  }


  /** True for instances which are performing a static parse.
  */
  public boolean getDynamicOutputs()
  {
    boolean val = getBooleanProp("dynamic.outputs", null);
    return val;
  }

  /** Set/reset the dynamicOutputs flag.  This flag can only be set in the dry run pass,
  *  so unset it to run the proc.
  *
  *  Examples for
  * dynamicOutputs=F
  * and dynamicOutputs=T
  * are given in comments below.
  */
  public void setDynamicOutputs(boolean val)
  {
    // This must be set back to false after the dry run, before the proc is actually run.
    setProp("dynamic.outputs", new Boolean(val));
  }

  /**
  In this case, the S expression being parsed would be of the form

  "function(<vars>)
   {
     other.expressions;
     result = <expression> returning a list or data.frame
     result
   }"

  At the end of the parse, the parse output object will be of
  type data.frame, with each column named, and its type set
  to the splus parsed results information.

  In this case, the S expression being parsed would be of the
  form:

  "function(<vars>) <expression>"

  At the end of the parse, the output object will be examined
  and a mode retrieved from it. Attached to the single output
  element that results will be the name of

  the expression as given in the transform string, so if we
  parse result=abc+efg in function(abc, efg), the new variable
  will be called result.

  However if the value returned is a list() or data.frame, the names
  of the elements in that list will override whatever result
  was requested.

  To parse an expression where the output type is data.frame
  and the proc will be used to create all output columns, the
  user can specify an expression of the form

  function(abc, efg)
  {
     result = transformation
     if(is.data.frame(result))
       result
     else
     {
        result.df = data.frame(NULL, row.names==1)
        result.df[[\"result\"]] = result
        result.df
     }
  }

  to ensure an output of type data.frame. Any data frame data
  types that are not double, logical or character will result
  in an error message, thus it is up to the user to convert
  these data types to character if such transformation is necessary.

  */

  /** Indicate whether a given input should be treated as a column of
   * type partition role, count., or mean.  If not explicitly set,
   * it acts as the default role.  It can be set multiple times in which
   * case the output VFI of the variable role will list the maximum
   * number of columns for that role, and pad other columns of the
   * variable using that role appropriately.
   */
  public void setInputColumnRole(int inputNum, int colNum, String val)
  {
    // The role is keyed by both input and column. Setting the same column again sends another role
    // rather than replacing the first in Java.
    setProp("input.column.role", new Object[] {new Integer(inputNum),
						 new Integer(colNum), val});
  }


  /** Prepare the engine to receive setInputColumnLevelCount calls for the
   * given column during the prerun phase of running this proc.
   */
  public void prepareInputColumnLevelCount(int inputNum, int colNum)
  {
    // This must come before the setInputColumnLevelCount calls, because those calls carry only a
    // level number and rely on this call to fix the input and column.
    setProp("prepare.input.column.level.count", new Object[] {
				new Integer(inputNum), new Integer(colNum)});
  }


  /** During a prerun, register how many rows occur for a particular
   * level of a variable across all blocks of information.
   */
  public void setInputColumnLevelCount(int levelNum, long val)
  {
    // The count is a long, so totals across all blocks can exceed the int range.
    setProp("input.column.level.count", new Object[] {new Integer(levelNum),
						       new Long(val)});
  }


  /** Min of the input column across all prerun data */
  public void setInputColumnMin(int inputNum, int colNum, double val)
  {
    setProp("input.column.min", new Object[] {new Integer(inputNum),
					       new Integer(colNum), new Double(val)});
  }


  /** Max of the input column across all prerun data */
  public void setInputColumnMax(int inputNum, int colNum, double val)
  {
    setProp("input.column.max", new Object[] {new Integer(inputNum),
					       new Integer(colNum), new Double(val)});
  }


  /** Mean of the input column across all prerun data */
  public void setInputColumnMean(int inputNum, int colNum, double val)
  {
    setProp("input.column.mean", new Object[] {new Integer(inputNum),
						 new Integer(colNum), new Double(val)});
  }


  /** Std estimate of the input column across all prerun data */
  public void setInputColumnStdev(int inputNum, int colNum, double val)
  {
    setProp("input.column.stdev", new Object[] {
				new Integer(inputNum), new Integer(colNum), new Double(val)});
  }


  /** Number of missing values found in the data */
  public void setInputColumnCountMissing(int inputNum, int colNum, long val)
  {
    setProp("input.column.count.missing", new Object[] {
				new Integer(inputNum), new Integer(colNum), new Long(val)});
  }


  /** Set defaultStringBytes, the byte size used for string columns
   *  whose size cannot be determined otherwise.
   */
  public void setDefaultStringBytes(int val)
  {
    setProp("default.string.bytes", new Integer(val));
  }


  /** Return the value of defaultStringBytes */
  public int getDefaultStringBytes()
  {
    int val = getIntProp("default.string.bytes", null);
    return val;
  }


  /** Fetch the role of a given output column. */
  public String getOutputColumnRole(int outputNum, int colNum)
  {
    // The role is looked up by the {output, column} pair.
    String val = getStringProp("output.column.role", new Object[] {
				 new Integer(outputNum), new Integer(colNum) });
    return val;
  }


  /** Fetch the number of columns output with the given role type */
  public int getOutputColumnRoleCount(int outputNum)
  {
    int val = getIntProp("output.column.role.count", new Integer(outputNum));
    return val;
  }


  /** Set whether or not this proc should use an outputColumnMap for
   * determining which columns should be copied from the input and
   * which should be output.
   */
  public void setUseOutputColumnMap(boolean val)
  {
    setProp("use.output.column.map", new Boolean(val));
  }


  /**
   * This clears the map. Call it before addOutputColumnMap so that earlier entries do not remain.
   */
  public void clearOutputColumnMap()
  {
    setProp("clear.output.column.map", null);
  }


  /**
   * Each call appends one input column to the map, so the order of calls is the order of the map.
   */
  public void addOutputColumnMap(int inCol)
  {
    setProp("add.output.column.map", new Integer(inCol));
  }


  /** Set the maximum size in bytes of dynamically sized buffers. */
  public void setMaxDynamicBufBytes(int val)
  {
    setProp("max.dynamic.buf.bytes", new Integer(val));
  }


  /** Fetch max.dynamic.buf.bytes. */
  public int getMaxDynamicBufBytes()
  {
    int val = getIntProp("max.dynamic.buf.bytes", null);
    return val;
  }


  /** Fetch the mangle column names flag (default F). */
  public boolean getMangleColumnNames()
  {
    boolean val = getBooleanProp("mangle.column.names", null);
    return val;
  }


  /** Set the mangle column names flag (default F). */
  public void setMangleColumnNames(boolean val)
  {
    setProp("mangle.column.names", new Boolean(val));
  }


  /** Set the number of frames to go up when pulling out a variable.
   */
  public void setVarFrameNum(int val)
  {
    setProp("var.frame.num", new Integer(val));
  }


  /** Fetch the frame number of the variable to pull out.
   */
  public int getVarFrameNum()
  {
    int val = getIntProp("var.frame.num", null);
    return val;
  }


}
