package com.dorvilix.miner;

/**
 * Interface that defines functions for controlling
 * help viewers. Any help viewer should implement these minimum
 * tasks.
 *
 */
public interface HelpManager
{
	/**
	 * Method showViewer
	 * Display the viewer window
	 */
	public void showViewer();

	/**
	 * Method showContents has no arguments.
	 * Display the main window of the viewer
	 * with the table of contents viewable.
	 */
	public void showContents();

	/**
	 * Method showIndex
	 * Display the main window with
	 * the keyword index viewable.
	 */
	public void showIndex();

	/**
	 * Method showSearch
	 * Display the main window with
	 * search capabilities viewable.
	 */
	public void showSearch();

	/**
	 * Method showTopic
	 * Display the main window with the given help topic
	 * viewable.
	 * @param name the help topic
	 */
	public void showTopic(String name);

	// display a pdf document
	public void showPDF( String name );

	/**
	 * Method exit: tell the encompassing application to exit
	 */
	public void exit();

}
