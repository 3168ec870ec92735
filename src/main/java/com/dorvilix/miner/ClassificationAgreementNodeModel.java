/*
 * Shows and exports classification agreement results held in the engine's node cache. For each
 * input it builds a matrix of observed against predicted class counts, the per-class and overall
 * share of agreeing rows, and recall, precision and F-measure for one positive category. showView
 * fetches the cache from the engine and resolves each input's name, dependent column and predicted
 * column; createHTMLTable then appends three HTML tables per input before the page opens in an
 * HtmlFrame. getBDLOutput walks the cache the same way with caller-supplied settings and metadata,
 * and createBDLHTMLTableList stores the same numbers as string properties. Both read counts at
 * {input, dependent column, observed level index, predicted level index}.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.text.DecimalFormat;
import java.util.Vector;

import org.w3c.dom.Element;

public class ClassificationAgreementNodeModel extends ActivityNodeModel
{
	public ClassificationAgreementNodeModel(Element elt)
	{
		super(elt);
	}

	public ClassificationAgreementNodeModel(XTNetwork.NodeInfo elt)
	{
		super(elt);
	}

	@Override
	public void showPropertiesDialog(boolean modality) 
	{
		// The dialog comes from ModelEvaluationDialog.getInstance(), and its modality is set
		// before show(this) binds it to this node.
		NodeDialog dialog = ModelEvaluationDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}

	@Override
	public void showView(Frame frame)
	{
		// props holds the dialog settings (role use, evaluation column); xt, fetched next, holds
		// the cached counts and the per-input titles.
		XTProps props = getXTProps();
		
		XTProps xt = null;
		try
		{
			// If the engine call throws, the stack trace is printed and no window opens.
			xt = (XTProps) sendMessageToEngine("getNodeCacheXTProps", 
					new Object[]{ClassificationAgreementEngineNode.CLASSIFICATION_AGREEMENT_CACHE});
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		// Both path arrays are reused across inputs: each input key overwrites slot 1 of path and
		// slot 0 of titlePath, and slot 2 of path switches between the role flag tag and the
		// evaluation column tag.
		String[] path = new String[] {
				ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG, "", ""		
					};
		String[] titlePath = new String[] {
				"", ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG
							};
		
		Vector inputs = xt.getFirstLevelProperties(); 
		int numInputs = inputs.size();
		StringBuffer html = new StringBuffer();
		for(int i=0; i<numInputs; i++)
		{
			String inputNumStr = (String)inputs.get(i);
			path[1] = inputNumStr;
			titlePath[0] = inputNumStr;
			
			// Predicted column name
			path[2] = ClassificationAssessmentEngineNode.USE_ROLE_INFO_ATTRIBUTE_TAG;
			// When role use is on (the default when unset), the predicted column is PREDICT.class;
			// otherwise it is the column named by the dialog's evaluation column setting.
			boolean useRoles = props.getBoolean(path, true);
			String predColName = "PREDICT.class";
			if(!useRoles)
			{
				path[2] = ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG;
				predColName = props.getValue(path);
			}

			// Input Name
			String inputName = xt.getValue(titlePath, "Input #" + Integer.toString(i));
			// The cached title, or Input #i with a zero-based i, is the default name. Keys without
			// the input prefix are read as node IDs, and that node's label replaces the default,
			// while an unknown ID skips the input entirely. Integer.parseInt throws an uncaught
			// NumberFormatException for a non-numeric key.
			if(!inputNumStr.startsWith(ClassificationAssessmentEngineNode.INPUT_PREFIX_TAG))
			{
				BaseNodeArea area = getDocument().findFlatNodeByID(Integer.parseInt(inputNumStr));
				if(area == null)
					continue;
				inputName = ((ActivityNodeArea)area).getNodeModel().getLabelText();
			}
			
			//////////
			// Observed class
			Vector depColumnList = xt.getSubProperties(inputNumStr);
			// The input's sub-properties may start with its title entry, followed by dependent
			// column names. The title is dropped so the first remaining entry is the dependent
			// column, and an input with none is skipped.
			if(depColumnList.size() > 0 && depColumnList.get(0).equals(titlePath[1]))
				depColumnList.remove(0);
			if(depColumnList.size() < 1)
				continue;
			
			// Dependent column name
			String depColumn = (String)depColumnList.get(0);
			XTMetaData md = null;
			// Metadata is fetched by loop position i, not by the input key, so it pairs with the
			// i-th first-level cache entry; a failure prints the trace and skips this input.
			try{md = getInputMetaData(i);}
			catch(Exception e){e.printStackTrace(); continue;}
			Vector depLevels = md.getCategoricalDataFieldLevels(depColumn);
			Vector predLevels = md.getCategoricalDataFieldLevels(predColName);
			createHTMLTable(inputNumStr, inputName, depColumn, depLevels, predLevels, xt, html, md);
		}
		
		///////////
		// HTML Page
		String title = getLabelText();
		// The per-input tables are wrapped in one HTML 4.01 page headed by this node's label and
		// shown in a new HtmlFrame.
		StringBuffer output = new StringBuffer();
		output.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
		output.append("<HTML>\n");
		output.append(HtmlFrame.getHtmlHead(title + " Summary"));
		output.append("<BODY>\n<P><H1 class=\"title\">" + title + "</H1>\n</P><BR>");
		output.append(html.toString());
		output.append("\n</BODY>\n</HTML>\n");
		new HtmlFrame(output.toString());	
	}
	
	/**
	 * Appends three tables for one input: the count matrix with totals, the agreement percentages,
	 * and the positive-category statistics. The first table fills rowTotals, agreeTotals and
	 * total, which the second reads, so the order of the sections cannot change. depLevels sets
	 * the rows and columns; predLevels only maps a level name to the predicted index used in the
	 * cache key.
	 */
	private void createHTMLTable(String inputID, String inputName, String depColumn, 
			Vector depLevels, Vector predLevels, XTProps props, StringBuffer buffer, XTMetaData md)
	{
		///////////
		// COUNTS
		buffer.append("	<table width=\"85%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
		buffer.append("		<tr>");
		buffer.append("			<td class=\"tableBG\">");
		buffer.append("					<p><b><font size=\"4\" class=\"tableHead\">Input Node - " + inputName + "</font></b></p>");
		
		buffer.append("						<table width=\"100%\" border=\"0\" class=\"content\" cellspacing=\"1\">");
		buffer.append("							<tbody>");

		// The grid is levels + 2 square, with headers in rows 0-1 and columns 0-1, so cell (i, j)
		// with i, j >= 2 is observed level i-2 against predicted level j-2. With levels yes and no
		// the loops run 4 by 4, and cell (2, 3) reads observed yes, predicted no.
		int extraCols = 2;
		int numDepLevels = depLevels.size();
		int[] colTotals = new int[numDepLevels];
		int[] rowTotals = new int[numDepLevels];
		int[] agreeTotals = new int[numDepLevels];
		int total = 0;
		String[] path = new String[4];
		path[0] = inputID;
		path[1] = depColumn;
		// Index 0 is the header style; data rows alternate 1 and 2 by row parity, so rows 2, 3 and
		// 4 get whiteBG, greyBG and whiteBG.
		String[] classStr = new String[] {"blueBG", "whiteBG", "greyBG"};
		// Loop through the rows
		for(int i=0; i<numDepLevels+extraCols; i++)
		{
			buffer.append("								<TR>\n");
			// path[2] is the observed level's index in depLevels; it stays unset during the two
			// header rows, which read no counts.
			if(i >= extraCols)
				path[2] = Integer.toString(i-2);
			String rowClass = classStr[i%2==0 ? 1 : 2];
			
			for(int j=0; j<numDepLevels+extraCols; j++)
			{
				if(j >= extraCols)
				{
					// The cache is keyed by the predicted level's position in predLevels, so the
					// observed level name for column j is looked up there; a name absent from
					// predLevels gives -1.
					int predIndex = predLevels.indexOf(depLevels.get(j - extraCols));
					path[3] = Integer.toString(predIndex);
				}
				
				// Top-left corner cells are blank. Row 0 writes Predicted across all level columns
				// plus a Totals cell spanning two rows, then breaks, so later columns of row 0 are
				// never visited.
				if(i < 2 && j < extraCols)
					buffer.append("									<TD></TD>\n");
				else if(i == 0 && j == extraCols)
				{
					buffer.append("									<TD class=\"" + classStr[0] + "\" COLSPAN=");
					buffer.append(numDepLevels);
					buffer.append("><CENTER><B><FONT SIZE=4>");
					buffer.append("Predicted");
					buffer.append("</FONT></B></CENTER></TD>\n");
					
					buffer.append("									<TD class=\"" + classStr[0] + "\" ROWSPAN=");
					buffer.append("2><CENTER><B><FONT SIZE=3>Totals</FONT></B></CENTER></TD>\n");
					break;
				}
				else if(i == 1 && j >= extraCols)
				{
					// Row 1 names each predicted level and writes no Totals cell, since row 0's
					// Totals cell spans into it.
					buffer.append("									<TD class=\"" + classStr[0] + "\"><CENTER><I><FONT SIZE=3>");
					buffer.append((String)depLevels.get(j-extraCols));
					buffer.append("</FONT></I></CENTER></TD>\n");
				}
				else if(i == 2 && j == 0)
				{
					// Observed is written once, at row 2, with a rowspan over all data rows; in
					// later data rows column 0 matches no branch, so no cell is emitted there.
					buffer.append("									<TD class=\"" + classStr[0] + "\" ROWSPAN=");
					buffer.append(numDepLevels);
					buffer.append("><CENTER><B><FONT SIZE=4>");
					buffer.append("Observed");
					buffer.append("</FONT></B></CENTER></TD>\n");
				}
				else if(i > 1 && j == 1)
				{
					buffer.append("									<TD class=\"" + classStr[0] + "\"><CENTER><I><FONT SIZE=3>");
					buffer.append(depLevels.get(i-extraCols));
					buffer.append("</FONT></I></CENTER></TD>\n");
				}
				else if(i > 1 && j >= extraCols)
				{
					// Missing counts read as 0. Rows and columns share the same offset, so i == j
					// marks the cell where the observed and predicted levels are equal, and that
					// count is added to the observed level's agreement.
					int count = (int)props.getDouble(path, 0);
					if(i == j)
						agreeTotals[i-extraCols] += count;
					rowTotals[i-2] += count;
					colTotals[j-extraCols] += count;
					
					buffer.append("									<TD align=\"right\" class=\"" + rowClass + "\">");
					buffer.append(count);
					buffer.append("</TD>\n");
					// After the last level column, the row total is written; it is complete
					// because columns are visited in order.
					if(j == (numDepLevels + extraCols - 1))
					{
						buffer.append("									<TD align=\"right\" class=\"" + rowClass + "\">");
						buffer.append(rowTotals[i-2]);
						buffer.append("</TD>\n");
					}
				}
				
				// Totals
				if(i == (numDepLevels+extraCols-1) && j == (numDepLevels+extraCols-1))
				{
					// After the last data cell, this row is closed early and a totals row is
					// opened, which the outer loop's closing TR then ends. Its style flips the
					// last row's parity so the stripes continue, and total is the sum of the
					// column totals.
					String totalClass = classStr[i%2==0 ? 2 : 1];
					buffer.append("								</TR>\n");
					buffer.append("								<TR>\n");
					
					buffer.append("									<TD class=\"" + classStr[0] + "\" COLSPAN=2>");
					buffer.append("<CENTER><B><FONT SIZE=3>" + "Totals" + "</FONT></B></CENTER></TD>\n");
					
					total = 0;
					for(int k=0; k<numDepLevels; k++)
					{
						buffer.append("									<TD align=\"right\" class=\"" + totalClass + "\">");
						buffer.append(colTotals[k]);
						buffer.append("</TD>\n");
						total += colTotals[k];
					}
					buffer.append("									<TD align=\"right\" class=\"" + totalClass + "\">");
					buffer.append(total);
					buffer.append("</TD>\n");
				}
			}
			buffer.append("								</TR>\n");
		}
		
  		buffer.append("							</tbody>");
  		buffer.append("						</table>");
  		buffer.append("			</td>");
  		buffer.append("		</tr>");
  		buffer.append("	</table>");
  		buffer.append("<BR>\n");
  	
  		
  		////////////////
  		// Percents
		DecimalFormat df = new DecimalFormat("#0.0%");
  		// The pattern #0.0% multiplies by 100 and keeps one decimal, so 0.875 prints as 87.5%.
  		// This table has three rows: Observed with an Overall cell spanning two rows, the level
  		// names, and the % Agree values.
  		buffer.append("	<table width=\"85%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
  		buffer.append("		<tr>");
  		buffer.append("			<td class=\"tableBG\">");
  		buffer.append("						<table width=\"100%\" border=\"0\" class=\"content\" cellspacing=\"1\">");
  		buffer.append("							<tbody>");
	
  		// Loop through the rows
  		int agreeTotal = 0;
  		// agreeTotal builds up across row 2's level columns, so it is complete when the last
  		// column divides it by the grand total; with 7 of 8 and 38 of 42 agreeing, the cells show
  		// 87.5%, 90.5% and 90.0% overall.
  		for(int i=0; i<3; i++)
  		{
  			buffer.append("		<TR>\n");
  			for(int j=0; j<numDepLevels+2; j++)
  			{
  				if(i == 0 && j == 1)
  				{
  					buffer.append("			<TD class=\"" + classStr[0] + "\" COLSPAN=");
  					buffer.append(numDepLevels);
  					buffer.append("><CENTER><B><FONT SIZE=4>");
  					buffer.append("Observed");
  					buffer.append("</FONT></B></CENTER></TD>\n");
  					
  					buffer.append("			<TD class=\"" + classStr[0] + "\" ROWSPAN=2");
  					buffer.append("><CENTER><B><FONT SIZE=3>");
  					buffer.append("Overall");
  					buffer.append("</FONT></B></CENTER></TD>\n");
  					break;
  				}
  				else if(i < 2 && j == 0)
  					buffer.append("			<TD></TD>\n");
  				else if(i == 1 && j < numDepLevels+1)
  				{
  					buffer.append("			<TD class=\"" + classStr[0] + "\"><CENTER><I><FONT SIZE=3>");
					buffer.append((String)depLevels.get(j-1));
					buffer.append("</FONT></I></CENTER></TD>\n");
  				}
  				else if(i == 1 && j == (numDepLevels + 1))
  				{
  					// Covered by the "Overall" cell spanning two rows
  				}
  				else if(i == 2 && j == 0)
  				{
  					buffer.append("			<TD class=\"" + classStr[0] + "\"><CENTER><B><FONT SIZE=3>");
					buffer.append("% Agree");
					buffer.append("</FONT></B></CENTER></TD>\n");
  				}
  				else if(i == 2 && j < numDepLevels + 1)
  				{
					buffer.append("			<TD align=\"right\" class=\"" + classStr[1] + "\"><I><FONT SIZE=3>");
					// Per-level agreement is the diagonal count over that observed level's row
					// total, computed in double; a row total of zero gives 0.0/0, which is NaN.
					double percent = (double)agreeTotals[j-1]/rowTotals[j-1];
					agreeTotal += agreeTotals[j-1];
					buffer.append(df.format(percent));
					buffer.append("</FONT></I></TD>\n");
  				}
  				else
  				{
					buffer.append("			<TD align=\"right\" class=\"" + classStr[1] + "\"><I><FONT SIZE=3>");
					// Reached only at row 2's last column, because row 0 breaks early and row 1's
					// last column has its own empty branch.
					double percent = (double)agreeTotal/total;
					buffer.append(df.format(percent));
					buffer.append("</FONT></I></TD>\n");
  				}
  			}
  			buffer.append("		</TR>\n");
  		}
  		buffer.append("							</tbody>");
  		buffer.append("						</table>");
  		buffer.append("			</td>");
  		buffer.append("		</tr>");
  		buffer.append("	</table>");
  		buffer.append("<BR>\n");
  		
  		
		/////////////////
		// PLevel Stats
		String pLev = props.getValue(new String[] {path[0], path[1]} );
		// The positive category name is the value stored directly under {inputID, depColumn} in
		// the cache properties.
		buffer.append("	<table width=\"85%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
		buffer.append("		<tr>");
		buffer.append("			<td class=\"tableBG\">");
		buffer.append("					<p><b><font size=\"4\" class=\"tableHead\">Positive Category - " + pLev + "</font></b></p>");
		buffer.append("						<table width=\"100%\" border=\"0\" class=\"content\" cellspacing=\"1\">");
		buffer.append("							<tbody>");
		// The predicted index is fixed to the positive category while the loop sweeps the observed
		// levels. Counts in that predicted column therefore split into true positives (observed
		// equals pLev) and false positives (any other observed level).
		path[3] = Integer.toString(predLevels.indexOf(pLev));
		double fp = 0, tp = 0;
		double recall=0d, precision=0d, fWeightSquared=0d, fMeasure=0d;
		// sp is the metadata count of rows whose dependent column holds pLev, parsed from a
		// string; a non-numeric count throws NumberFormatException here.
		double sp = Double.parseDouble(md.getLevelCount(path[1], pLev));
		for(int i=0; i<depLevels.size(); i++)
		{
			String oLev = (String)depLevels.get(i);
			path[2] = Integer.toString(depLevels.indexOf(oLev));
			if(oLev.equals(pLev))
				tp += props.getDouble(path, 0);
			else
				fp += props.getDouble(path, 0);
		}
		// Recall is tp over all observed positives and is set to 1 when there are none; precision
		// is NaN when nothing was predicted positive. With a weight of 1 the F-measure is
		// 2rp/(r+p), so tp 6, fp 2 and sp 12 give recall 0.5, precision 0.75 and F 0.6.
		recall = sp == 0 ? 1 : (tp/sp);
		precision = tp/(tp+fp);
		fWeightSquared = 1d;
		fMeasure = 
			(
					((fWeightSquared+1d)*(recall*precision))
				/
					(fWeightSquared*recall + precision)
			);
		
		// These checks run after fMeasure is computed, so a NaN precision makes fMeasure NaN too
		// and both become 0; tp 0 with fp 2 gives an F of 0/0, which is also reset to 0.
		if(Double.isNaN(precision))
			precision = 0;
		if(Double.isNaN(fMeasure))
			fMeasure = 0;
		
  		// One row of three labels is followed by one row of values, all formatted with the same
  		// percentage pattern.
  		buffer.append("		<TR>\n");
		buffer.append("			<TD class=\"" + classStr[0] + "\" ><CENTER><B><FONT SIZE=3>");
		buffer.append("Recall");
		buffer.append("</FONT></B></CENTER></TD>\n");
		
		buffer.append("			<TD class=\"" + classStr[0] + "\" ><CENTER><B><FONT SIZE=3>");
		buffer.append("Precision");
		buffer.append("</FONT></B></CENTER></TD>\n");
		
		buffer.append("			<TD class=\"" + classStr[0] + "\" ><CENTER><B><FONT SIZE=3>");
		buffer.append("F-Measure");
		buffer.append("</FONT></B></CENTER></TD>\n");
  		buffer.append("		</TR>\n");
  		
  		buffer.append("		<TR>\n");
  		buffer.append("			<TD align=\"right\" class=\"" + classStr[1] + "\"><I><FONT SIZE=3>");
		buffer.append(df.format(recall));
		buffer.append("</FONT></I></TD>\n");
		
		buffer.append("			<TD align=\"right\" class=\"" + classStr[1] + "\"><I><FONT SIZE=3>");
		buffer.append(df.format(precision));
		buffer.append("</FONT></I></TD>\n");
		
		buffer.append("			<TD align=\"right\" class=\"" + classStr[1] + "\"><I><FONT SIZE=3>");
		buffer.append(df.format(fMeasure));
		buffer.append("</FONT></I></TD>\n");
		
		buffer.append("		</TR>\n");
		
		buffer.append("							</tbody>");
  		buffer.append("						</table>");
  		buffer.append("			</td>");
  		buffer.append("		</tr>");
  		buffer.append("	</table>");
		buffer.append("<BR><BR><BR><BR>\n");
	} 
	
	/**
	 * Create XTProps from the dialog xt props, the cache xt props and
	 * the metadata for the inputs.
	 * 
	 * @param dialogProps the dialog properties
	 * @param nodeCacheProps the node cache properties
	 * @param md the metadata of each input
	 * @return the output properties, or null if they could not be created
	 */
	public static XTProps getBDLOutput(XTProps dialogProps, XTProps nodeCacheProps, XTMetaData[] md)
	{
		// Returns null only when the XTProps constructor throws; an input with no dependent column
		// is skipped and leaves no entries.
		XTProps outputProps;
		try{outputProps = new XTProps();}
		catch(Exception e) {e.printStackTrace();return null;}

		String[] path = new String[] {
				ClassificationAssessmentEngineNode.INPUTS_ATTRIBUTE_TAG, "", ""		
					};
		String[] titlePath = new String[] {
				"", ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG
							};
		
		Vector inputs = nodeCacheProps.getFirstLevelProperties(); 
		int numInputs = inputs.size();
		for(int i=0; i<numInputs; i++)
		{
			String inputNumStr = (String)inputs.get(i);
			path[1] = inputNumStr;
			titlePath[0] = inputNumStr;
			
			// Predicted column name
			path[2] = ClassificationAssessmentEngineNode.USE_ROLE_INFO_ATTRIBUTE_TAG;
			// The predicted column is chosen as in showView, but from the dialogProps argument.
			boolean useRoles = dialogProps.getBoolean(path, true);
			String predColName = "PREDICT.class";
			if(!useRoles)
			{
				path[2] = ClassificationAssessmentEngineNode.EVAL_COLUMN_ATTRIBUTE_TAG;
				predColName = dialogProps.getValue(path);
			}

			// Input Name
			String inputName = "Input" + Integer.toString(i + 1);
			
			//////////
			// Observed class
			Vector depColumnList = nodeCacheProps.getSubProperties(inputNumStr);
			// Input names here are one-based by position (Input1, Input2, and so on) and become
			// the top key of every output path. As in showView, a leading title entry is dropped
			// before the dependent column is taken.
			if(depColumnList.size() > 0 && depColumnList.get(0).equals(titlePath[1]))
				depColumnList.remove(0);
			if(depColumnList.size() < 1)
				continue;
			
			// Dependent column name
			String depColumn = (String)depColumnList.get(0);
			// md is indexed by loop position, so md[i] pairs with the i-th cache entry; an array
			// shorter than the cache's input count throws ArrayIndexOutOfBoundsException.
			Vector depLevels = md[i].getCategoricalDataFieldLevels(depColumn);
			Vector predLevels = md[i].getCategoricalDataFieldLevels(predColName);
			createBDLHTMLTableList(inputNumStr, inputName, depColumn, depLevels, predLevels, nodeCacheProps, md[i], outputProps);
		}
		return outputProps;
	} // *** getBDLOutput() ***
	
	/**
	 * Stores the numbers createHTMLTable renders as strings in outputProps: counts under
	 * {inputName, Counts, Observed, observed level, Predicted, predicted level}, agreement under
	 * {inputName, Percents, level}, and the statistics under {inputName, Statistics, name}. The
	 * loops keep createHTMLTable's grid shape, with empty header branches.
	 */
	private static void createBDLHTMLTableList(String inputID, String inputName, String depColumn, Vector depLevels, Vector predLevels, 
											XTProps props, XTMetaData md, XTProps outputProps)
	{
		///////////
		// COUNTS
		String[] tablePath =   {inputName, "Counts", "Observed", "", "Predicted", ""};
		String[] percentPath = {inputName, "Percents", ""};
		String[] statsPath =   {inputName, "Statistics", ""};
		
		int extraCols = 2;
		int numDepLevels = depLevels.size();
		int[] colTotals = new int[numDepLevels];
		int[] rowTotals = new int[numDepLevels];
		int[] agreeTotals = new int[numDepLevels];
		String[] path = new String[4];
		path[0] = inputID;
		path[1] = depColumn;
		// Loop through the rows
		for(int i=0; i<numDepLevels+extraCols; i++)
		{
			if(i >= extraCols)
				path[2] = Integer.toString(i-2);
			
			for(int j=0; j<numDepLevels+extraCols; j++)
			{
				if(j >= extraCols)
				{
					int predIndex = predLevels.indexOf(depLevels.get(j - extraCols));
					path[3] = Integer.toString(predIndex);
				}
				
				// Empty branches stand for header cells; row 0 still breaks at column 2, so the
				// header rows touch no data.
				if(i < 2 && j < extraCols) {;}
				else if(i == 0 && j == extraCols)
				{
					break;
				}
				else if(i == 1 && j >= extraCols) {;}
				else if(i == 2 && j == 0){;}
				else if(i > 1 && j == 1) { ;}
				else if(i > 1 && j >= extraCols)
				{
					int count = (int)props.getDouble(path, 0);
					if(i == j)
						agreeTotals[i-extraCols] += count;
					rowTotals[i-2] += count;
					colTotals[j-extraCols] += count;
					
					// Output paths use level names, not indexes; observed yes and predicted no
					// with count 3 set {Input1, Counts, Observed, yes, Predicted, no} to 3.
					tablePath[3] = (String)depLevels.get(i-extraCols);
					tablePath[5] = (String)depLevels.get(j-extraCols);
					outputProps.set(tablePath, Integer.toString(count));
				}
			}
		}
		
  		////////////////
  		// Percents
  		int agreeTotal = 0;
  		for(int i=0; i<3; i++)
  		{
  			for(int j=0; j<numDepLevels+2; j++)
  			{
  				if(i == 0 && j == 1) {break;}
  				else if(i < 2 && j == 0) {;}
  				else if(i == 1 && j < numDepLevels+1) {;}
  				else if(i == 1 && j == (numDepLevels + 1)) {;}
  				else if(i == 2 && j == 0) {;}
  				else if(i == 2 && j < numDepLevels + 1)
  				{
  					percentPath[2] = (String)depLevels.get(j-1);
					// Stored with Double.toString, so 7 of 8 is written as 0.875 and a zero row
					// total as NaN.
					double percent = (double)agreeTotals[j-1]/rowTotals[j-1];
					agreeTotal += agreeTotals[j-1];
					outputProps.set(percentPath, Double.toString(percent));
  				}
  				else {;}
  			}
  		}
  		
  		
		/////////////////
		// PLevel Stats
		String pLev = props.getValue(new String[] {path[0], path[1]} );
		// The computation of tp, fp, recall, precision and F-measure is the same as in
		// createHTMLTable; the results are written unformatted with Double.toString.
		path[3] = Integer.toString(predLevels.indexOf(pLev));
		double fp = 0, tp = 0;
		double recall=0d, precision=0d, fWeightSquared=0d, fMeasure=0d;
		double sp = Double.parseDouble(md.getLevelCount(path[1], pLev));
		for(int i=0; i<depLevels.size(); i++)
		{
			String oLev = (String)depLevels.get(i);
			path[2] = Integer.toString(depLevels.indexOf(oLev));
			if(oLev.equals(pLev))
				tp += props.getDouble(path, 0);
			else
				fp += props.getDouble(path, 0);
		}
		recall = sp == 0 ? 1 : (tp/sp);
		precision = tp/(tp+fp);
		fWeightSquared = 1d;
		fMeasure = 
			(
					((fWeightSquared+1d)*(recall*precision))
				/
					(fWeightSquared*recall + precision)
			);
		
		if(Double.isNaN(precision))
			precision = 0;
		if(Double.isNaN(fMeasure))
			fMeasure = 0;
		
		// Slot 2 of statsPath is overwritten with each statistic name before its value is set.
		statsPath[2] = "Recall";
		outputProps.set(statsPath, Double.toString(recall));
		statsPath[2] = "Precision";
		outputProps.set(statsPath, Double.toString(precision));
		statsPath[2] = "F-Measure";
		outputProps.set(statsPath, Double.toString(fMeasure));
	} // *** createBDLHTMLTableList()
	
} // ***** CLASS ClassificationAgreementNodeModel *****
