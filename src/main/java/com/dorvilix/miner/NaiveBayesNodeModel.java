/*
 * Holds the settings of a naive Bayes classification node, checks that its column roles fit the
 * input, and turns its fitted counts into an HTML report. showView reads the property block of the
 * fitted model and passes it to getView. getView calls createHTMLTable once per independent
 * column. Each call appends a cross-tabulation of counts to one shared body buffer and, when any
 * count is positive, adds a link to a second buffer that becomes the page's index.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Contains properties and the fitted model for a naive Bayes node.
 *
 */
public class NaiveBayesNodeModel extends PredictableNodeModel
{
	/**
	 * Initializes internal properties to default values.
	 */
	public void initializeNodeModel()
	{
		// Each setting keeps any value it already has and takes the literal default only when
		// unset, so calling this again does not overwrite what the user chose.
		XTProps prop = getXTProps();
		prop.set(new String[]{"copyInputColumns", "independent"}, prop.getValue(new String[]{"copyInputColumns", "independent"}, "false"));
		prop.set(new String[]{"copyInputColumns", "dependent"}, prop.getValue(new String[]{"copyInputColumns", "dependent"}, "true"));
		prop.set(new String[]{"copyInputColumns", "other"}, prop.getValue(new String[]{"copyInputColumns", "other"}, "false"));
		prop.set(new String[]{"newColumns", "probability"}, prop.getValue(new String[]{"newColumns", "probability"}, "true"));
		prop.set(new String[]{"newColumns", "classification"}, prop.getValue(new String[]{"newColumns", "classification"}, "true"));
		prop.set(new String[]{"newColumns", "agreement"}, prop.getValue(new String[]{"newColumns", "agreement"}, "false"));
	}

	/**
	 * Checks all of the properties needed for this node to run successfully.
	 *
	 * @return boolean value
	 */
	public boolean isPropertiesValid()
	{
		XTProps prop = getXTProps();
		// These are the role values assigned in the column-roles property; the names of its
		// sub-properties, read below, are column names.
		Vector v = prop.getSubPropertyValues(NaiveBayesEngineNode.COLUMN_ROLES_ATTRIBUTE_TAG);
		try
		{
			if (this.isInputValid())
			{
				XTMetaData md = getInputMetaData(0);
				// A role assigned to a column that no longer exists in the input makes the node
				// invalid at once, whatever the other roles are; exceptions here are swallowed so
				// the role check below still runs.
				Vector wv = prop.getSubProperties(NaiveBayesEngineNode.COLUMN_ROLES_ATTRIBUTE_TAG);
				for (int i = wv.size() - 1; i >= 0; i--)
					if (md.nameToOrdinal((String) wv.get(i)) == -1)
						return false;
			}
		}
		catch (Exception e)
		{
		}
		// Valid when at least one explicit role assignment is dependent and at least one is
		// independent.
		boolean isValid = ((v.indexOf(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG) != -1) && (v.indexOf(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG) != -1));
		if (isValid)
			return true;
		else
		{
			// check for categorical columns with both a dependent and an independent role
			try
			{
				// Fallback when the explicit assignments lack a pair: the roles recorded in the
				// input metadata are used, looking only at categorical columns, and true is
				// returned as soon as both kinds are seen; no input, no such pair, or any
				// exception gives false.
				if (this.isInputValid())
				{
					XTMetaData md = this.getInputMetaData(0);
					int numColumns = md.getNumColumns();
					String role;
					boolean depCheck = false;
					boolean indepCheck = false;
					for (int i = 0; i < numColumns; i++)
					{
						if (md.isCategoricalColumn(i))
						{
							role = md.getColumnRole(i);
							if (!depCheck && role.equals(XTMetaData.DEPENDENT_ROLE_ATTRIBUTE_TAG))
								depCheck = true;
							if (!indepCheck && role.equals(XTMetaData.INDEPENDENT_ROLE_ATTRIBUTE_TAG))
								indepCheck = true;
							if (indepCheck && depCheck)
								return true;
						}
					}
				}
				return false;
			}
			catch (Exception e)
			{
				return false;
			}
		}


	}

	/**
	 * Displays a dialog so that the user can set internal properties.
	 */
	public void showPropertiesDialog(boolean modality)
	{
		// The dialog comes from getInstance rather than being constructed, and is bound to this
		// node through show.
		NodeDialog props = NaiveBayesDialog.getInstance();
		props.setModal(modality);
		props.show(this);
	}

	public String getModelOutputType()
	{
		return "classification";
	}

	public String getModelAlgorithm()
	{
		return "naiveBayes";
	}

	public void showView(java.awt.Frame frame)
	{
		XTMetaData metaData = null;
		XMLTree fullCache = null;
		XTProps dataCache = null, dialogProps = null;
		try
		{
			dialogProps = getXTProps();
			metaData = getInputMetaData(0);
			fullCache = getFittedModel();
			// The report data is the first property element found in the fitted model's XML. Any
			// failure while collecting input metadata or the fitted model prints the trace and
			// returns, so no window opens.
			dataCache = new XTProps((Element) fullCache.getXML().getElementsByTagName(XTProps.XT_PROPERTY_NODE_TAG).item(0));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}

		String htmlString = NaiveBayesNodeModel.getView(dataCache, metaData, getLabelText());
		new HtmlFrame(htmlString);
	}

	public static String getView(XTProps dataCache, XTMetaData metaData, String title)
	{
		// get the independent columns being used for the prediction
		Vector indepColumns = dataCache.getSubProperties(NaiveBayesEngineNode.COUNTS_ATTRIBUTE_TAG);
		int numIndepColumns = indepColumns.size();

		String depColumn = dataCache.getValue(NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG);

		// The entries under the dependent-column tag serve as the table's column headings once the
		// two trailing entries are removed.
		Vector depLevels = dataCache.getSubProperties(NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG);
		int num = depLevels.size();
		if (num > 0)
		{
			// drop the two trailing entries, which are not levels
			depLevels.remove(num - 1);
			depLevels.remove(num - 2);
		}
		// A NaN column is added only when the stored count for missing dependent values is
		// positive, so tables gain that column only if the training data had such rows.
		String[] path = {NaiveBayesEngineNode.DEPENDENT_COLUMN_ATTRIBUTE_TAG, "NaN"};
		if (dataCache.getInt(path, 0) > 0)
			depLevels.add(path[1]);
		StringBuffer htmlString = new StringBuffer();
		StringBuffer linkage = new StringBuffer();
		linkage.append("<UL><FONT SIZE=4>Tables with non-zero counts: </FONT>\n");

		for (int i = 0; i < numIndepColumns; i++)
		{
			String indepColumn = (String) indepColumns.get(i);
			Vector indepLevels = metaData.getCategoricalDataFieldLevels(indepColumn);
			// Every independent table is given a trailing NaN row. createHTMLTable drops that row
			// again when no counts are stored for it.
			indepLevels.add("NaN");
			String caption = indepColumn + " and " + depColumn;
			// The loop index becomes the anchor name, so the links in the index match the tables
			// in order.
			createHTMLTable(caption, depColumn, depLevels, indepColumn, indepLevels, dataCache, i, htmlString, linkage);
		}
		// The index of linked tables is placed before the tables, which is why the two buffers are
		// filled separately and joined only here.
		StringBuffer output = new StringBuffer();
		output.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
		output.append("<HTML>\n");
		output.append(HtmlFrame.getHtmlHead(title + " Summary"));
		output.append("<BODY>\n<P><H1 class=\"title\">" + title + " Summary</H1>\n</P><BR>");
		output.append("<H2 class=\"subtitle\">Dependent Column - " + depColumn + "</H2></P>" + "<BR>");
		output.append(linkage.toString() + "</UL>");
		output.append(htmlString.toString());
		output.append("\n</BODY>\n</HTML>\n");
		return output.toString();
	}

	/**
	 * Writes one anchor-wrapped table. Row 0 holds the dependent column name, row 1 its levels,
	 * and each later row one independent level, whose count cells come from
	 * counts/indepColumn/indepLevel/depLevel with a default of 0. A totals row follows the last
	 * level. For example, with dependent levels yes,no and independent levels a,b,NaN with no NaN
	 * counts stored, the rows are header, levels, a, b, then totals.
	 */
	private static void createHTMLTable(String caption, String depColumn, Vector depLevels, String indepColumn, Vector indepLevels, XTProps dataCache, int linkNum, StringBuffer buffer, StringBuffer linkage)
	{
		boolean needsLink = false;

		buffer.append("<BR><BR>\n");
		buffer.append("<A NAME=\"");
		buffer.append(linkNum);

		buffer.append("\">\n");
		buffer.append("\t<table width=\"85%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
		buffer.append("\t\t<tr>");
		buffer.append("\t\t\t<td class=\"tableBG\">");
		if (!caption.equals(""))
			buffer.append("\t\t\t\t\t<p><b><font size=\"4\" class=\"tableHead\">" + caption + "</font></b></p>");
		buffer.append("\t\t\t\t\t\t<table width=\"100%\" border=\"0\" class=\"content\" cellspacing=\"1\">");
		buffer.append("\t\t\t\t\t\t\t<tbody>");

		// Two leading columns hold the independent column name and its level labels, and two
		// leading rows hold the dependent heading and its levels; indexes below subtract this
		// offset.
		int extraCols = 2;
		int numDepLevels = depLevels.size();
		int numIndepLevels = indepLevels.size();
		int[] colTotals = new int[numDepLevels];

		String[] path = new String[4];
		String[] nanPath = new String[3];
		path[0] = NaiveBayesEngineNode.COUNTS_ATTRIBUTE_TAG;
		path[1] = indepColumn;
		nanPath[0] = path[0];
		nanPath[1] = indepColumn;

		String[] classStr = {"blueBG", "whiteBG", "greyBG"};

		// print the table
		for (int i = 0; i < numIndepLevels + extraCols; i++)
		{
			buffer.append("\t\t<TR>\n");

			// path[2] and path[3] are filled in as the loops advance, so a count lookup always
			// uses the current independent and dependent level.
			if (i >= extraCols)
				path[2] = (String) indepLevels.get(i - extraCols);

			// Data rows alternate: even i gives whiteBG and odd i gives greyBG.
			String rowClass = classStr[(i % 2 == 0) ? 1 : 2];
			if (i == 0)
			{
				// If no counts exist for the trailing NaN level, lowering numIndepLevels here
				// removes the last row, because the loop bound and the rowspan below both read it
				// afterwards.
				nanPath[2] = (String) indepLevels.lastElement();
				if (!dataCache.isPathValid(nanPath))
					numIndepLevels--;
			}
			for (int j = 0; j < numDepLevels + extraCols; j++)
			{
				if (j >= extraCols)
					path[3] = (String) depLevels.get(j - extraCols);

				// The top-left corner of the two heading rows is left as blank cells.
				if (i < 2 && j < extraCols)
				{
					buffer.append("\t\t\t<TD></TD>\n");
				}
				if (i == 0 && j == extraCols)
				{
					buffer.append("\t\t\t<TD class=\"" + classStr[0] + "\" COLSPAN=");
					buffer.append(numDepLevels);
					buffer.append("><CENTER><B><FONT SIZE=4>");
					buffer.append(depColumn);
					buffer.append("</FONT></B></CENTER></TD>\n");
					// The heading spans every dependent level, so the rest of row 0 is skipped.
					break;
				}

				if (i == 1 && j >= extraCols)
				{
					buffer.append("\t\t\t<TD class=\"" + classStr[0] + "\"><CENTER><I><FONT SIZE=3>");
					buffer.append((String) depLevels.get(j - extraCols));
					buffer.append("</FONT></I></CENTER></TD>\n");
				}
				else if (i == 2 && j == 0)
				{
					// Only the first data row writes the independent column name; its rowspan
					// covers the later rows, which therefore write nothing at j == 0.
					buffer.append("\t\t\t<TD class=\"" + classStr[0] + "\" ROWSPAN=");
					buffer.append(numIndepLevels);
					buffer.append("><CENTER><B><FONT SIZE=4>");
					buffer.append(indepColumn);
					buffer.append("</FONT></B></CENTER></TD>\n");
				}
				else if (i > 1 && j == 1)
				{
					buffer.append("\t\t\t<TD class=\"" + classStr[0] + "\"><CENTER><I><FONT SIZE=3>");
					buffer.append(indepLevels.get(i - extraCols));
					buffer.append("</FONT></I></CENTER></TD>\n");
				}
				else if (i > 1 && j >= extraCols)
				{
					// Stored counts are doubles and are truncated to int; a missing path counts as
					// 0.
					int count = (int) dataCache.getDouble(path, 0);
					if (!needsLink && count > 0)
						needsLink = true;

					colTotals[j - extraCols] += count;
					buffer.append("\t\t\t<TD align=\"right\" class=\"" + rowClass + "\">");
					buffer.append(count);
					buffer.append("</TD>\n");
				}

				// After the last cell of the last data row, the row is closed and a totals row is
				// opened. The loop's closing row tag then ends the totals row.
				if (i == numIndepLevels + extraCols - 1 && j == numDepLevels + extraCols - 1)
				{
					// The totals row takes the opposite shade from the last data row, so the
					// alternation continues. For example, if the last row has i = 3 and is grey,
					// the totals row is white.
					String totalClass = classStr[(i % 2 == 0) ? 2 : 1];
					buffer.append("\t\t</TR>\n");
					buffer.append("\t\t<TR>\n");
					buffer.append("\t\t\t<TD class=\"" + classStr[0] + "\" COLSPAN=2><CENTER><B><FONT SIZE=3>");
					buffer.append("Totals</FONT></B></CENTER></TD>\n");
					int total = 0;
					for (int k = 0; k < numDepLevels; k++)
					{
						buffer.append("\t\t\t<TD align=\"right\" class=\"" + totalClass + "\">");
						buffer.append(colTotals[k]);
						buffer.append("</TD>\n");
						total += colTotals[k];
					}
					buffer.append("\t\t\t<TD></TD>\n");
				}
			}
			buffer.append("\t\t</TR>\n");
		}
		buffer.append("\t\t\t\t\t\t\t</tbody>");
		buffer.append("\t\t\t\t\t\t</table>");
		buffer.append("\t\t\t</td>");
		buffer.append("\t\t</tr>");
		buffer.append("\t</table>");
		buffer.append("</A>\n");
		// Tables whose counts are all zero are still written but get no entry in the index.
		if (needsLink)
		{
			linkage.append("<LI><A HREF=\"#");
			linkage.append(linkNum);
			linkage.append("\">");

			linkage.append(caption);
			linkage.append("</A></LI>\n");
		}
	}
}
