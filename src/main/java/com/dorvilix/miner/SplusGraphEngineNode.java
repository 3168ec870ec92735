/*
 * Produces the S-PLUS script body for the Graph tool. The body selects the needed input columns,
 * drops missing values, stores the data under a fixed name and appends the chosen graph function
 * call. When the doSample property is off, the body is wrapped to run as a big data script. The
 * instance method works on a copy of the properties, because the static builder temporarily writes
 * the data name into them.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;

import java.util.StringTokenizer;

/**
 * This class represents the engine node for the Graph tool. It handles
 * all of the Graph specific logic.
 */
public class SplusGraphEngineNode extends SplusScriptEngineNode
{
	/**
	 * The prefix returns a simple result right away when the script is called in test mode.
	 */
	private static String TEST_EXPRESSION = "if (IM$test) return(list(simple=T))\n";
 
	public SplusGraphEngineNode()
	{
		super();
	}
	
	// Tells whether this node works on sampled data; taken from the "doSample" property.
	public boolean isSampleRequired()
	{
		XTProps props = getNodeProperties();
		// When the property is unset, sampling is on, so by default the graph is not run as a big
		// data script.
		return props.getBoolean("doSample", GRAPH_DO_SAMPLE_DEFAULT);
	}
	
	public boolean isBigdataScript()
	{
		// Without sampling the graph runs as a big data script.
		return !isSampleRequired();
	}


	public String getTransformFunctionBody()
	{		
		// The copy shields the stored properties from the temporary data entry that the static
		// builder sets and clears.
		XTProps props = (XTProps)(getNodeProperties().copy());

		StringBuffer buf = new StringBuffer();
		buf.append(TEST_EXPRESSION);

		String userExpr = getTransformFunctionBody(props, getNetworkManager());
		
		// Without sampling, the user body is wrapped as the user.fn of a big data script call with
		// one input and no outputs.
		if (isBigdataScript())
		{			
			userExpr = "\nbd.internal.miner.execute.bigdata.script("
				+ "IM=IM, num.inputs=1, num.outputs=0, user.fn=function(IM) {\n" + userExpr + "\n}\n)\n";
		}
		
		buf.append(userExpr);

		String fn = getSafeTransformFunction(buf.toString());
		return(fn);
	}


	public void procSetProperties(CNKProc proc)
	{
		super.procSetProperties(proc);
		CNKProcSplusTransform xform = (CNKProcSplusTransform)proc;
		// Column names are passed through unchanged, so the graph's column references match the
		// input.
		xform.setMangleColumnNames(false);
	}
	
	public static String getTransformFunctionBody(XTProps props, EngineNetworkManager mgr)
	{
		StringBuffer buf = new StringBuffer();
		// Separate errors are raised for input with no rows and for data left with no rows after
		// missing values are dropped.
		buf.append("if (nrow(IM$in1) == 0) stop('Data contains no rows.')\n");
		// The data is assigned into frame 1 so that the generated function call can refer to it by
		// this name.
		buf.append("assign(\".splus.graph.script.data\", ");
		buf.append(getScriptDataExpression(props));
		buf.append(", frame=1, immediate=T)\n");
		buf.append("if (nrow(.splus.graph.script.data) == 0) stop('Data contains no rows after dropping rows with missing values.')\n");
		// The data control is pointed at the assigned name only while the call text is built, and
		// it is reset to null afterwards.
		props.set(new String[]{"minerFunctionInfo", "controlList", "data"}, ".splus.graph.script.data");
		buf.append(MinerFunctionInfo.getFunctionCall(props, mgr));
		props.set(new String[]{"minerFunctionInfo", "controlList", "data"}, null);
		return buf.toString();
	}
	
	private static String getScriptDataExpression(XTProps props)
	{
		StringBuffer buf = new StringBuffer();
		
		String funcName = props.getValue(new String[]{"minerFunctionInfo", "funcName"}, "");

		String curVal = "";
		String[] propPath1 = {"minerFunctionInfo", "controlList", ""};

		// Functions whose names start with menuTime keep rows with missing values; all others are
		// wrapped in na.omit.
		boolean dropMissings = !funcName.startsWith("menuTime");
		boolean allColumns = false;

		if (dropMissings)
		{
			buf.append("na.omit("); 
		}

		buf.append("IM$in1");

		// The search stops at the first list field that contains <ALL>, and then the columns are
		// not subset.
		for (int i = 0; !allColumns && i < COL_LIST_FIELDS.length; i++)
		{
			propPath1[2] = COL_LIST_FIELDS[i];
			curVal = props.getValue(propPath1, "").trim();
			if (curVal.indexOf("<ALL>") >= 0)
			{
				allColumns = true;
			}
		}

		if (!allColumns)
		{
			// Example: xColumn "a", yColumn "b" and xColumnList "c, <NONE>" give na.omit(IM$in1[ ,
			// unique(c('a', 'b', 'c')), drop=F]). unique removes columns named twice, and <NONE>
			// entries are skipped.
			buf.append("[ , unique(c(");

			for (int i = 0; i < COL_NAME_FIELDS.length; i++)
			{
				propPath1[2] = COL_NAME_FIELDS[i];
				curVal = props.getValue(propPath1, "").trim();
				if (curVal.length() > 0)
				{
					buf.append("'" + curVal + "', ");
				}
			}

			StringTokenizer tokenizer = null;
			String str = "";
			for (int i = 0; !allColumns && i < COL_LIST_FIELDS.length; i++)
			{
				propPath1[2] = COL_LIST_FIELDS[i];				
				curVal = props.getValue(propPath1, "").trim();
				if (curVal.length() > 0)
				{
					tokenizer = new StringTokenizer(curVal, ",");
					int numValues = tokenizer.countTokens();
					for (int j = 0; j < numValues; j++)
					{
						str = tokenizer.nextToken().trim();
						if (!str.equals("<NONE>"))
						{
							buf.append("'" + str + "', ");
						}
					}
				}
			}

			// Every name is appended with ", ", so the final separator is removed before the
			// bracket is closed.
			if (buf.substring(buf.length() - 2).equals(", "))
			{
				buf.delete(buf.length() - 2, buf.length());
			}
			buf.append(")), drop=F]");
		}

		if (dropMissings)
		{
			buf.append(")");
		}

		return buf.toString();
	}


	private static final String[] COL_NAME_FIELDS = {
		"xColumn", "yColumn", "zColumn", "dateColumn", "labelColumn", "groups", "high", "low", "open", "close", "volume"
	};


	private static final String[] COL_LIST_FIELDS = {
		"condColumnList", "xColumnList", "variables"
	};

	public static final String[] NODES_REQUIRE_SAMPLING = { 
		".CloudPlotDialog",
		".ParallelPlotDialog",
		".ScatterPlotDialog",
		".MatrixPlotDialog",
		".TimeBarPlotDialog",
		".TimeHighLowPlotDialog",
		".TimeLinePlotDialog"};
	
	public static final boolean GRAPH_DO_SAMPLE_DEFAULT = true;
}
