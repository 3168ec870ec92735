package com.dorvilix.miner.comments;

/**
 * The base invalid xml comment exception.
 * Any errors related to comments should be targeted to this class unless
 * otherwise necessary.
 * 
 */
public class InvalidXMLCommentException
extends Exception
{
	public InvalidXMLCommentException(){super();}
	
	public InvalidXMLCommentException(String message)
	{
		// Every message gets the same prefix, so callers can see the source of the error in the
		// text alone.
		super("Invalid XML Comment: " + message);
	}
	
	public InvalidXMLCommentException(String message, Exception internalException)
	{
		// Only the inner exception's toString is kept; it is not set as the cause, so its stack
		// trace is lost.
		super("Invalid XML Comment: " + message + "\n" + internalException.toString());
	}
	
	public InvalidXMLCommentException(Exception internalException)
	{
		super("Invalid XML Comment: " + internalException.toString());
	}
}
