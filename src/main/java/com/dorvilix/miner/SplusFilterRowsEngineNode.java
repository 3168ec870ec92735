/*
 * Builds the S-PLUS function that filters the node's input rows and sets it on the transform proc.
 * procSetProperties reads the include flag and the expression from the node properties and embeds
 * them in the function text. calculateOutputMetaData mirrors the input columns, because filtering
 * removes rows but not columns. getParseErrors serves the dialog's parse request and turns the
 * S-PLUS parse test result into an error message.
 */
package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;
import com.dorvilix.cnkjava.CNKProcSplusTransform;
import com.dorvilix.splus.util.StringUtilities;

/**
 * This class represents the engine node for the S-PLUS Filter Rows tool. It handles
 * all of the Filter Rows specific logic.
 */
public class SplusFilterRowsEngineNode extends EngineNode
{
	public SplusFilterRowsEngineNode()
	{
		super();
	}


	public CNKProc procCreate() throws Exception
	{
		CNKProcSplusTransform proc = getNetworkManager().createSplusProc();
		return proc;
	}


	public void procSetProperties(CNKProc proc)
	{
		CNKProcSplusTransform xform = (CNKProcSplusTransform)proc;
		XTProps props = getNodeProperties();

		// The flag becomes an S-PLUS logical literal, which is spliced into the if test below.
		String includeRows = props.getBoolean(INCLUDE_ROWS_ATTRIBUTE_TAG) ? "T" : "F";
		// The expression is placed inside parse(text="...") in double quotes, so special
		// characters are escaped and newlines become spaces to keep the text on one line. rep
		// recycles a single result, so an expression that yields one TRUE keeps every row.
		String testExpression = StringUtilities.escapeSpecialCharacters(props.getValue(TEST_EXPRESSION_ATTRIBUTE_TAG, "").replace('\n', ' '));
		// S-PLUS function that evaluates the test expression on the input rows and keeps
		// (or, when excluding, drops) the rows where it is true; missing results are dropped.
		String splusExpr =			
			"function(x)" +
			"{" +
			SplusCreateColumnsEngineNode.getEvalDataExpr("evalData", "x", getNumInputs()) +
			"flag <- F;" +
			"flag <- eval(parse(text=\"" + testExpression + "\"), local=evalData);" +
            "flag <- as.logical(flag);" +
			"flag <- rep(flag,len=nrow(x$in1));" + 
			"if (!" + includeRows + ") flag <- !flag;" +	
			"flag[is.na(flag)] <- F;" +
			"return(list(out1=x$in1[flag, , drop=F]))}";
		
		// The whole function text is handed over as a complex transform, which receives and
		// returns the list of inputs and outputs.
		xform.setUseComplexTransform(true);
		xform.setTransform(splusExpr);
	}


	public InputRequirements getInputRequirements(int inputNum)
	{
		// The same minimum requirements apply to every input number.
		return InputRequirements.getMinRequirements();
	}


	public XTMetaData calculateOutputMetaData(int outputNum)
	{
		// If reading the input metadata throws, null is returned; a failure partway through the
		// loop returns the columns built so far.
		XTMetaData md = null;

		try
		{
			// Output metadata is the same as input meta data
			XTMetaData inMD = getInputMetaData(0);
			int numColumns = inMD.getNumColumns();

			md = new XTMetaData();
			for (int i = 0; i < numColumns; i++)
			{
				String colName = inMD.ordinalToName(i);
				if (inMD.isCategoricalColumn(i))
				{
					// The category levels are not copied; the column is declared with an empty
					// level list.
					md.appendCategoricalDataField(colName, new String[0]);
				}
				else if (inMD.isStringColumn(i))
				{
					md.appendStringDataField(colName, inMD.getStringDataFieldWidth(i));
				}
				else if (inMD.isDateTimeColumn(i))
				{
					md.appendDateTimeDataField(colName);
				}
				else
				{
					md.appendContinousDataField(colName);
				}
				md.setDataFieldRole(colName, inMD.getColumnRole(i));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return md;
	}


    public String getParseErrors(XTProps props)
    {
	// Without a license no parse is attempted, and this message is returned as the error text.
	if (!getNetworkManager().isSplusLicensed())
	{
	    return "S-PLUS Library not installed.  Cannot parse expression.";
	}
	
	String parseErrors = "";
	String testExpression = props.getValue(TEST_EXPRESSION_ATTRIBUTE_TAG, "");
	// A "complete" result maps to an empty string, "partial" maps to an incomplete message, and
	// any other result is returned as the error text.
	String parseResult = MinerApp.splusParseTest(testExpression);

	if (parseResult.equals("complete"))
	{
	    parseErrors = "";
	}
	else if (parseResult.equals("partial"))
	{
	    parseErrors = "Expression is incomplete.";
	}
	else
	{
	    parseErrors = parseResult;
	}

	return parseErrors;
    }
	

	/**
	 * These keys match the literal strings used by the dialog, so they must be changed together.
	 */
	public static final String INCLUDE_ROWS_ATTRIBUTE_TAG = "includeRows";
	public static final String TEST_EXPRESSION_ATTRIBUTE_TAG = "testExpression";
}
