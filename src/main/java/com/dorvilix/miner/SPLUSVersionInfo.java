/*
 * Holds an application name, edition, release type and numeric version, release, build and expiry
 * fields, filled either through the setters or by the native nativeInit call, and reports whether
 * the stored version reaches a minimum threshold.
 */
package com.dorvilix.miner;

/**
 * S-PLUS Versioning API interface
 * 
 */

public class SPLUSVersionInfo  
{
	/**
	 * String fields start empty and their setters turn null into an empty string, so the string
	 * getters never return null.
	 */
	private String m_sAppName = "";
	private String m_sEdition = "";
	private String m_sReleaseType = "";
	private long m_nMajorVersion = 0;
	private long m_nMinorVersion = 0;
	private long m_nSubMinorVersion = 0;
	private long m_nReleaseNumber = 0;
	private long m_nBuildNumber = 0;
	private long m_nIsExpired = 0;
	
	/*
	 * Initializes the version information natively from the given string.
	 */
	public native boolean nativeInit(String initString);

	/*
	 * True if the version is at least 6.1.4, chaining MAJOR > MINOR > SUBMINOR
	 * numbers
	 */
	public boolean IsValid()
	{
		// Compares major, then minor, then sub-minor: 7.0.0 passes on major alone, 6.2.0 on minor,
		// 6.1.4 on sub-minor, while 6.1.3 and 5.9.9 fail.
		boolean bValid =
					   (this.getMajorVersion() > 6) ||
					   (this.getMajorVersion() == 6 && this.getMinorVersion() > 1) ||
					   (this.getMajorVersion() == 6 && this.getMinorVersion() == 1 && this.getSubMinorVersion() >= 4);

		return bValid;
	}
	
	public void setAppName(String value) 
	{
		if (value == null)
			value = "";
		
		m_sAppName = value;
	}
	
	public String getAppName() 
	{
		return m_sAppName;
	}
	
	public void setEdition(String value) 
	{
		if (value == null)
			value = "";
		
		m_sEdition = value;
	}
	
	public String getEdition() 
	{
		return m_sEdition;
	}
	
	public void setReleaseType(String value) 
	{
		if (value == null)
			value = "";
		
		m_sReleaseType = value;
	}
	
	public String getReleaseType() 
	{
		return m_sReleaseType;
	}
	
	public long getMajorVersion() 
	{
		return m_nMajorVersion;
	}
	
	public void setMajorVersion(long value) 
	{
		m_nMajorVersion = value;
	}
	
	public long getMinorVersion() 
	{
		return m_nMinorVersion;
	}
	
	public void setMinorVersion(long value) 
	{
		m_nMinorVersion = value;
	}
	
	public long getSubMinorVersion() 
	{
		return m_nSubMinorVersion;
	}
	
	public void setSubMinorVersion(long value) 
	{
		m_nSubMinorVersion = value;
	}
	
	public long getReleaseNumber() 
	{
		return m_nReleaseNumber;
	}
	
	public void setReleaseNumber(long value) 
	{
		m_nReleaseNumber = value;
	}
	
	public long getBuildNumber() 
	{
		return m_nBuildNumber;
	}
	
	public void setBuildNumber(long value) 
	{
		m_nBuildNumber = value;
	}
	
	public long getIsExpired() 
	{
		return m_nIsExpired;
	}
	
	public void setIsExpired(long value) 
	{
		// Any nonzero value is stored as 1, so getIsExpired returns only 0 or 1; for example 5 and
		// -1 both become 1.
		m_nIsExpired = value != 0 ? 1 : 0;
	}
	
}
