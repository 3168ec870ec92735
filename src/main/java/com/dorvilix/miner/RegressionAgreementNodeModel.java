package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Client side of the regression agreement node. It reads the engine's node cache and shows the
 * error values as HTML or returns them as properties.
 */
public class RegressionAgreementNodeModel extends ActivityNodeModel {
	  /**
	   * Constructor using a properties element.
	   * @param   elt   the properties element for this node
	   **/
	public RegressionAgreementNodeModel(Element elt) {
		super(elt);
	}

	  /**
	   * Constructor using a NodeInfo element.
	   * @param   info  the NodeInfo for this node
	   **/
	public RegressionAgreementNodeModel(XTNetwork.NodeInfo info) {
		super(info);
	}
	  /**
	   *  Show the properties dialog for this node.
	   **/
	public void showPropertiesDialog(boolean modality) {
		NodeDialog dialog = ModelEvaluationDialog.getInstance();
		dialog.setModal(modality);
		dialog.show(this);
	}
	/**
	 * Display the complete summary for this node.
	 * @param frame the current parent frame.
	 */
	public void showView(Frame frame) {
		String[] path;
		XTProps xt;
		
		try {
			Object response =
				sendMessageToEngine(
					"getNodeCache",
					new Object[] { RegressionAgreementEngineNode.REGRESSION_AGREEMENT_CACHE });
			// If the cache cannot be fetched, the view is not shown.
			xt = new XTProps((XMLTree) response);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		Vector inputs = xt.getFirstLevelProperties();
		int numInputs = inputs.size();
		XTMetaData md;
		StringBuffer html = new StringBuffer();
		path = new String[] { "", ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG };
		for (int i = 0; i < numInputs; i++) {
			path[0] = (String)inputs.get(i);
			try {
				// An input whose metadata cannot be read is left out of the view.
				md = getInputMetaData(i);
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			// Inputs stored with an empty value by the engine have no results and get no table.
			if (xt.getSubProperties(path[0]).size() == 0) {
				continue;
			}
			// The fallback title uses the zero-based input index.
			String inputName = xt.getValue(path, "Input #" + Integer.toString(i));
			// Keys without the input prefix are parsed as numeric node IDs. Integer.parseInt
			// throws on any other text.
			if (path[0].startsWith(ClassificationAssessmentEngineNode.INPUT_PREFIX_TAG) == false)
			{
				// This input was not a NoData and was from a regular predecessor, so get the name from
				// its node area and not the name in the XTProps.
				BaseNodeArea area = this.getDocument().findFlatNodeByID(Integer.parseInt(path[0]));
				if (area == null) {
					continue;
				}
				// The current label is shown, so a renamed predecessor appears under its new name.
				inputName = ((ActivityNodeArea)area).getNodeModel().getLabelText();
			}
			createHTMLTable(path[0], inputName, xt, html);
		}
		String title = getLabelText();
		StringBuffer output = new StringBuffer();
		output.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n");
		output.append("<HTML>\n");
		output.append(HtmlFrame.getHtmlHead(title + " Summary"));
		output.append("<BODY>\n<P><H1 class=\"title\">" + title + " Summary</H1>\n</P><BR>");
		output.append(html.toString());
		output.append("\n</BODY>\n</HTML>\n");
		new HtmlFrame(output.toString());
	}
	/**
	 * Construct the String representation of a list of all the summary values.
	 * @param inputID a String representation of the input ID to be summarized.
	 * @param inputName a String representation of the name of this input node.
	 * @param props the XTProps object with the summary values.
	 * @param buffer the StringBuffer where the String will be constructed.
	 */
	private void createHTMLTable(String inputID, String inputName, XTProps props, StringBuffer buffer) {
		String[] path = new String[2];
        path[0] = inputID;
        
		buffer.append("\t<table width=\"85%\" align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
		buffer.append("\t\t<tr>");
		buffer.append("\t\t\t<td class=\"tableBG\">");
		buffer.append("\t\t\t\t\t<p><b><font size=\"4\" class=\"tableHead\">Input Node - " + inputName + "</font></b></p>");
		
		buffer.append("\t\t\t\t\t\t<table width=\"100%\" border=\"0\" class=\"content\" cellspacing=\"1\">");
		buffer.append("\t\t\t\t\t\t\t<tbody>");
		buffer.append("\t\t<TR class=\"whiteBG\">\n");
		buffer.append("\t\t\t<TD><CENTER><B>Mean Squared Error</B></CENTER></TD>\n");
		buffer.append("\t\t\t<TD><CENTER>");
		path[1] = RegressionAgreementEngineNode.MEAN_SQUARED_ERROR;
        // A missing value reads as NaN and is passed to the formatter as is.
        buffer.append(MinerApp.formatDouble(props.getDouble(path, Double.NaN)));		
		buffer.append("</CENTER></TD>\n");
		buffer.append("\t\t</TR>\n");
		buffer.append("\t\t<TR class=\"greyBG\">\n");
		buffer.append("\t\t\t<TD><CENTER><B>Mean Absolute Error</B></CENTER></TD>\n");
		buffer.append("\t\t\t<TD><CENTER>");
		path[1] = RegressionAgreementEngineNode.MEAN_ABSOLUTE_ERROR;
        buffer.append(MinerApp.formatDouble(props.getDouble(path, Double.NaN)));		
		buffer.append("</CENTER></TD>\n");
		buffer.append("\t\t</TR>\n");
		buffer.append("\t\t<TR class=\"whiteBG\">\n");
		buffer.append("\t\t\t<TD><CENTER><B>Relative Squared Error</B></CENTER></TD>\n");
		buffer.append("\t\t\t<TD><CENTER>");
		path[1] = RegressionAgreementEngineNode.RELATIVE_SQUARED_ERROR;
        buffer.append(MinerApp.formatDouble(props.getDouble(path, Double.NaN)));		
		buffer.append("</CENTER></TD>\n");
		buffer.append("\t\t</TR>\n");
		buffer.append("\t\t\t\t\t\t\t</tbody>");
		buffer.append("\t\t\t\t\t\t</table>");
		buffer.append("\t\t\t</td>");
		buffer.append("\t\t</tr>");
		buffer.append("\t</table>");
		buffer.append("<BR><BR><BR><BR>\n");		

	}

	/**
	 * Construct an XTProps list of all the summary values, keyed by input.
	 * @param nodeCache An XTProps object representing the summary values.
	 */
	public static XTProps getBDLOutput (XTProps nodeCache) {
	 	try {
			Vector inputs = nodeCache.getFirstLevelProperties();
			XTProps outputProps = new XTProps();
			int numInputs = inputs.size();
			String[] titlePath = new String[] {"", ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG};
			for (int i = 0; i < numInputs; i++) {
				titlePath[0] = (String)inputs.get(i);
				// Inputs without results (e.g. 'no data' hooked to the node) have no sub properties.
				if (nodeCache.getSubProperties(titlePath[0]).size() == 0) {
					continue;
				}
				// The name is one-based and counts skipped inputs too. For example, the third
				// input is "Input3" even if the second had no results.
				String inputName = "Input" + Integer.toString(i + 1);
				createBDLHTMLTableList(titlePath[0], inputName, nodeCache, outputProps);
			}
			return outputProps;
	 	} catch (Exception e) {
	 		e.printStackTrace();
	 		// Any failure returns null, not partial output.
	 		return null;
	 	}
	}
	
	private static void createBDLHTMLTableList(String inputID, String inputName, XTProps props, XTProps outputProps) {
		// Output is keyed by the display name and a readable label, not by the cache's internal
		// keys.
		String[] errorPath = {inputName, ""};
        String[] path = new String[2];
        path[0] = inputID;
        
        errorPath[1] = "Mean Squared Error";
		path [1] = RegressionAgreementEngineNode.MEAN_SQUARED_ERROR;
		// Missing cache values are written as the text "NaN".
		outputProps.set(errorPath, Double.toString (props.getDouble (path, Double.NaN)));		
		
		errorPath[1] = "Mean Absolute Error";
		path[1] = RegressionAgreementEngineNode.MEAN_ABSOLUTE_ERROR;
		outputProps.set(errorPath, Double.toString(props.getDouble(path, Double.NaN)));		
		
		errorPath[1] = "Relative Squared Error";
		path[1] = RegressionAgreementEngineNode.RELATIVE_SQUARED_ERROR;
		outputProps.set(errorPath, Double.toString(props.getDouble(path, Double.NaN)));		

	}



}
