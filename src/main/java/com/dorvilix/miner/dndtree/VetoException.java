package com.dorvilix.miner.dndtree;

/**
 * The VetoException indicates that a configured callback
 * in the TreeStructureModifyHandler has rejected an action.
 */

public class VetoException extends Exception
{
	public VetoException ()
	{
		super ();
	}

	/**
	 * The text becomes the exception message that callers can show for the rejected action.
	 */
	public VetoException (String text)
	{
		super (text);
	}
}
