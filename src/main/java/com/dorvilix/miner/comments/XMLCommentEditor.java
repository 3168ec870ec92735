package com.dorvilix.miner.comments;

import java.awt.Frame;
import java.io.File;

import org.w3c.dom.Element;

public interface XMLCommentEditor
{
	// Define the return value constants.
	public static int CANCEL_OPTION = 1;
	public static int APPROVE_OPTION = 2;
	public static int ERROR_OPTION = 3;

	/**
	 * @return Element Reference to the internally held DOM for the comment to be viewed or edited.
	 */
	public Element getCommentElement();

	/**
	 * @return int value for completing dialog state:
	 * 	CANCEL_OPTION, APPROVE_OPTION, ERROR_OPTION
	 */
	public int showEditorDialog(Frame parent);
	
	/**
	 * @return int value for completing dialog state:
	 * 	CANCEL_OPTION, APPROVE_OPTION, ERROR_OPTION
	 */
	public int showEditorDialog(Frame parent, String title);

	/**
	 * Method used to set the source for the XSL stylesheet used to display XML as HTML.
	 * @param xSLStylesheet File Input, the file that holds the XSL for displaying 
	 * 	this XMLCommentEditor's comments
	 */
	public void setXSLStylesheet(File xSLStylesheet) throws InvalidXMLCommentException;	
	
	
	/**
	 * Method used to set the source of the XML to be edited via this GUI.
	 * @param xMLCommentElement Input, the Element referencing the root of 
	 * 	the DOM representing this comment.
	 */
	public void setCommentElement(Element xMLCommentElement) throws InvalidXMLCommentException;


	/**
	 * @return String The member variable <code>userName</code> as a <code>String</code>
	 */
	public String getUserName();
	
	/**
	 * @return String The member variable <code>componentName</code> as a <code>String</code>
	 */
	public String getComponentName();
	
	/**
	 * @return boolean The member variable <code>isAuthor</code> as a <code>boolean</code>
	 */
	public boolean isAuthor();
	
	/**
	 * @param userName
	 */
	public void setUserName(String userName);
	
	/**
	 * @param isAuthor
	 */
	public void setIsAuthor(boolean isAuthor);
	
	/**
	 * @param componentName
	 */
	public void setComponentName(String componentName);
}
