/*
 * Repeatedly lets the user pick an XML tree file, parses it with XMLTree.readFromFile and prints
 * free and total heap memory before and after the parse, plus their difference. Each file's stream
 * is closed, the tree reference dropped and a garbage collection requested, so the previous tree
 * weighs less on the next reading.
 */
package com.dorvilix.xmltest;

import com.dorvilix.miner.XMLTree;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

public class MemoryTester {
	private String path = "D:\\Projects\\sprime\\examples\\Trees";
	
	private long freememory = 0;
	private long totalmemory = 0;
	
	public MemoryTester() {

		
		
		while (true) {
			Frame f = new Frame();
			f.setTitle("Open xml tree file");
			
			// Let user open an XML tree
			File file = null;
			JFileChooser fc = new JFileChooser(path);
			int fcresult = fc.showOpenDialog(f);
			f.dispose();
			// Cancelling the chooser is the only way out of the loop, which ends the constructor
			// and so main.
			if (fcresult == JFileChooser.CANCEL_OPTION) {
				break;
			}
			file = fc.getSelectedFile();
			
			FileInputStream fstream = null;
			XMLTree xt = null;
			try {
				// Open the input stream
				fstream = new FileInputStream(file);
				
				calculateMemory();
				long initialmemory = freememory;
				System.out.println("Reading XML tree. Free memory: (" + freememory + ") Total memory: (" + totalmemory + ")");
				xt = XMLTree.readFromFile(fstream);
				calculateMemory();
				System.out.println("Finished reading XML tree. Free memory: (" + freememory + ") Total memory: (" + totalmemory + ")");
				// The drop in free memory across the parse, e.g. 200000000 free before and
				// 150000000 after prints 50000000.
				System.out.println("Memory used: " + (initialmemory - freememory));
				
			} catch (IOException x) {
				x.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (fstream != null)
						fstream.close();
				} catch (Exception x) {
					x.printStackTrace();
				}
				xt = null;
				java.lang.Runtime.getRuntime().gc();
			}
		}
	}
	
	/**
	 * Stores both readings in the fields the constructor reads right after each call.
	 */
	private void calculateMemory() {
        freememory = java.lang.Runtime.getRuntime().freeMemory();
        totalmemory = java.lang.Runtime.getRuntime().totalMemory();
	}
	
	public static void main(String[] args) {
		new MemoryTester();
	}
}
