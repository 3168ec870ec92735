package com.dorvilix.miner.dndtree;

/**
 * The plain NodeInfo user object made by DefaultNodeFactory: a title, shown in the tree, and
 * string contents.
 */

public class DefaultNodeInfo implements NodeInfo
{
	protected String m_title;
	protected String m_contents;

	public DefaultNodeInfo (String title)
	{
		// A node made with a title only starts with empty contents rather than null.
		this (title, "");
	}

	public DefaultNodeInfo (String title, String contents)
	{
		m_title = title;
		m_contents = contents;
	}

	public String getTitle ()
	{
		return m_title;
	}

	public void setTitle (String title)
	{
		m_title = title;
	}

	public String getContents ()
	{
		return m_contents;
	}

	/** The contents are the managed data. */
	public Object getContentsModel ()
	{
		return m_contents;
	}

	/** The tree shows the title. */
	public String toString ()
	{
		return m_title;
	}
}
