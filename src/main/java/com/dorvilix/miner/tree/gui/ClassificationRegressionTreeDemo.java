/*
 * Lets the user pick a tree file in a file chooser, reads it into a TreeCollection and opens a
 * ClassificationTreeGUI on that collection. The input stream is closed in every case once loading
 * ends.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.MinerApp;
import com.dorvilix.miner.ModifiableViewerFrame;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JFileChooser;

public class ClassificationRegressionTreeDemo extends ModifiableViewerFrame {

    /**
     * If the sprime.home property is unset, concatenation makes the starting path begin with the
     * text null.
     */
    private static String shome = System.getProperty("sprime.home");
    private static String path = shome + "\\examples\\Trees";

    public static void main(String[] args) {
    	
    	TreeCollection treeColl = null;	
		ClassificationTreeGUI treegui = null;
    	
        MinerApp.init(false);
        
        // A temporary Frame is the dialog's parent and is disposed as soon as the dialog returns.
        Frame f = new Frame();
		
        File file = null;
        JFileChooser fc = new JFileChooser(path);
        int fcresult = fc.showOpenDialog(f);
        f.dispose();
    
        //if they tried to open the file and decided to cancel, return.
        if(fcresult == JFileChooser.CANCEL_OPTION) 
            return;
                
		file = fc.getSelectedFile();
		FileInputStream fstream = null;
		
		try {
			fstream = new FileInputStream(file);
			// The collection is built from the open stream, and the GUI is created only if that
			// step succeeds.
			treeColl = new TreeCollection(fstream);
			treegui = new ClassificationTreeGUI(treeColl);
		} catch (IOException x) {
			// Load and GUI errors are printed to standard error and not rethrown, so main simply
			// ends.
			x.printStackTrace();
		} catch (Exception x) {
			x.printStackTrace();
		} finally {
			// The stream is null here when opening the file itself failed, so only a stream that
			// was actually opened gets closed.
			try {
				if (fstream != null)
					fstream.close();
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
	}
    
}
