/*
 * Contract for a link implementation: setup, open and save actions, and status checks.
 */
package com.dorvilix.miner;

public interface CollabraSpaceLinkInterface
{
	public void init();
	public void openAction();
	public void saveAction();
	public boolean isConnected();
	public boolean isInstalled();
}
