/*
 * Unchecked exception that XMLCommentEditorFactory throws when asked for an editor type it does
 * not create.
 */
package com.dorvilix.miner.comments;

public class UnsupportedCommentEditorTypeException extends RuntimeException
{
	public UnsupportedCommentEditorTypeException()
	{
		super();
	}
	
	public UnsupportedCommentEditorTypeException(String message)
	{
		// The text gets a prefix, so "bad type" becomes "Message: bad type".
		super("Message: " + message);
	}
	
}
