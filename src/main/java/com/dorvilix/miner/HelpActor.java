/*
 * Builds one JavaHelp help set and broker, held in static fields, and lets callers merge more help
 * sets into it, remove them, and show or hide the help window. A constructor must run first to
 * record the host and link path and to create the table of added sets, and createJavaHelp must run
 * before the other static methods, which all use mainHS or mainHB. With a host set, help sets are
 * loaded over HTTP from that host under the link path; without one they come from local files or
 * the class loader. helpsetTable maps each added name to its HelpSet so removeHelpSet can find it.
 */
package com.dorvilix.miner;

import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;

public class HelpActor
{	
	static HelpSet mainHS=null;
	static HelpBroker mainHB;
	public static Hashtable helpsetTable;
	static String	host=null;
	static String	link="shome";
	public	HelpActor(String hostname, String helplink)
	{
		super();
		host=hostname;
		// A null helplink keeps the current static link, which starts as "shome" but keeps any
		// value set by an earlier instance.
		if (helplink!=null){
			link=helplink;
		}
		// Each construction replaces the static table, so names added before it are forgotten
		// while their sets stay merged in mainHS.
		helpsetTable=new Hashtable();
	}

	public	HelpActor(String hostname)
	{
		this(hostname,null);		
	}
	
	public	HelpActor()
	{
		this(null,null);
	}
	
	public static void createJavaHelp(String name, String topic, boolean disply)
		throws	java.lang.ExceptionInInitializerError, HelpSetException, MalformedURLException
	{
		ClassLoader cl = HelpActor.class.getClassLoader();
		if (host!=null){
			String header="http://"+host+"/"+link;
         	URL url = new URL(header+"/splus/lib/javahelp/"+name);
			mainHS = new HelpSet(null, url);
		} else {
			// Without a host the name argument is not used; the set is always the iminer.hs file
			// under the sprime.home system property.
			String urlString = "file://";
			urlString+=System.getProperty("sprime.home");	
			urlString+="/help/iminer.hs";
			URL url = new URL(urlString);
			mainHS=new HelpSet(cl,url);
		}
		// A new broker is made on each call, so any size or display state of an earlier broker is
		// not carried over.
		mainHB = new DefaultHelpBroker();
		mainHB.setHelpSet(mainHS);
		if (topic!=null)
			mainHB.setCurrentID(topic);
		mainHB.setViewDisplayed(true);
		if (disply)	
			mainHB.setDisplayed(true);
	}	

	public static void createJhelp(String name)
	    throws  HelpSetException, MalformedURLException
	{
		createJavaHelp(name,null,false);
	}

	public static void createJhelp(String name, int width, int height)
		throws  HelpSetException, MalformedURLException 
	{
	     createJavaHelp(name,null,false);
		 Dimension dm = new Dimension ();
		 dm.width=width;
	     dm.height=height;
	     mainHB.setSize(dm);
	 }

	public static void addHelpSet(String classpath, String name)
		throws  HelpSetException, MalformedURLException
	{
		if (host!=null){
			URL url;
			if(!classpath.toLowerCase().startsWith("http://")&& !classpath.toLowerCase().startsWith("file:")){
				String header="http://"+host+"/"+link+"/";
				url =new URL(header+classpath+name);
			} else {
				url=new URL(classpath+name);
			}
			HelpSet hs = new HelpSet(null,url);
			mainHS.add(hs);
			// With a host there is no duplicate check, so re-adding a name loads and merges it
			// again and replaces its table entry.
			helpsetTable.put(name,hs);
			return;
		} else {
			if (helpsetTable.get(name)!=null)
              return;
            // The existence check applies only when a classpath is given. A null classpath is
            // resolved through the class loader below.
            File hsFile = new File(classpath+name);
			if (classpath!=null && !hsFile.exists())
            {
            	System.err.println("Could not find "+classpath+name);
            	return;
            }
			URL url;
			if (classpath==null)
			{
				ClassLoader cl = HelpActor.class.getClassLoader();				
				url=HelpSet.findHelpSet(cl,name);
			}
			else
			{
				String u="file:"+classpath+name;
				url=new URL(u);
				// The directory is also appended to java.class.path with a colon separator, once
				// per added set.
				String classPaths=System.getProperty("java.class.path");
				classPaths+=":"+classpath;
				System.setProperty("java.class.path",classPaths);
			}
			if (url!=null) {			
				HelpSet hs=new HelpSet(null,url);
				mainHS.add(hs);
				helpsetTable.put(name,hs);
			}
			else
			{
				System.err.println("Could not find "+classpath+name);
			}
		}
	}
	
	public static void removeHelpSet(String hsname) 
	{
		HelpSet hs1=(HelpSet)helpsetTable.get(hsname);
		if (hs1==null) {
			if (host==null)
				System.err.println("Could not find HelpSet for "+hsname);
			return;
		} 
		// Messages for a missing or unremovable set are printed only when no host is set.
		if (!mainHS.remove(hs1) && host==null)
           System.err.println("Warning: could not remove HelpSet "+hs1);
		helpsetTable.remove(hsname);
	}
        
	public static void openJhelp() 
	{
		mainHB.setDisplayed(true);
	}
        
	public static void openJhelp( String view ) 
	{
		mainHB.setSize(mainHB.getSize());
		// View names other than TOC, Index and Search leave the current view unchanged.
		if (view != null)
		{
			// Move to the main navigator if specified
			if ( view.equals("TOC") )
			{
				mainHB.setCurrentView("TOC");
			}
			else if ( view.equals("Index") )
			{
				mainHB.setCurrentView("Index");
			}
			else if (view.equals("Search") )
			{
				mainHB.setCurrentView("Search");
			}
		}
		mainHB.setDisplayed(true);
	}
	    
	private static ThreadGroup topicThread=new ThreadGroup("sprimeTopic");

	public static void displayJhelp(String topic) 
	{
		mainHB.setSize(mainHB.getSize());
		mainHB.setDisplayed(true);
		if (topic != null)
		{mainHB.setCurrentID(topic);}
	}

	public static boolean hasFocus() { return mainHB.isDisplayed(); }
	
	public static void closeJhelp() 
	{
		mainHB.setDisplayed(false);
	}
}
