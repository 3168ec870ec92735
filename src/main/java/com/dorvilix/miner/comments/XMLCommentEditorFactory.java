package com.dorvilix.miner.comments;

import java.io.File;

public class XMLCommentEditorFactory
{
	/**
	 * Attribute variable set <code>int</code> used to select a particular implementation of
	 * 	<code>XMLCommentEditor</code> via the comments factory method 'createXMLCommentEditor(int)'.
	 */
	public static int SIMPLE_XML_COMMENT_EDITOR = 1;
	
	/**
	 * Default constructor of the factory which requires the user to supply a single
	 * 	copy of the XSL stylesheet to be used for the delivery life-cycle of this 
	 * 	object.
	 * @param xSLStylesheet File input XSL stylesheet to be used to format this 
	 * 	factory's <code>XMLCommentEditor</code> objects' DOM as HTML.
	 */
	public XMLCommentEditorFactory(File xSLStylesheet)
	{
		this.xSLStylesheet = xSLStylesheet;
	}
	
	/**
	 * Attribute holder for the 	XSL stylesheet to be used in the life-cycle of this
	 * 	factory and the products created by it.
	 */	
	private File xSLStylesheet = null;
	
	
	/**
		 * Factory method for the creation of different implementations of <code>XMLCommentEditor</code>.
	 * @param editorType int. Selects the desired <code>XMLCommentEditor</code> as defined by the interface
	 * 	and instantiates it. The <code>XMLCommentEditor</code> will be used to edit and maintain a stream
	 * 	of <code>Element</code> that can be rendered to HTML via XSL.
	 */
	public XMLCommentEditor createXMLCommentEditor(int editorType) throws UnsupportedCommentEditorTypeException
	{
		XMLCommentEditor tempCommentEditor = null;
		if(editorType == SIMPLE_XML_COMMENT_EDITOR)
		{
			try
			{
				// Editors are always created as "Anonymous Guest" and not as the author; callers
				// change these afterwards with the setters.
				tempCommentEditor = new SimpleXMLCommentEditor(this.xSLStylesheet, "Anonymous Guest", false);
			}		
			catch(Exception e)
			{
				// A construction failure is only printed, so this method can return null and
				// callers have to check for it.
				e.printStackTrace();
			}

			return tempCommentEditor;
		}
		else
		{
			// Any type other than SIMPLE_XML_COMMENT_EDITOR throws, and because this is an
			// unchecked exception callers are not made to handle it.
			throw new UnsupportedCommentEditorTypeException();			
		}
	}
}
