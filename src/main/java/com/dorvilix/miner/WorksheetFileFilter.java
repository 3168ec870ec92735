/*
 * Accepts directories, so the chooser can still navigate, and files ending in ".imw".
 */
package com.dorvilix.miner;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class WorksheetFileFilter extends FileFilter {

    public static final String FILTER_DESCRIPTION = "Spotfire Miner Worksheet (*.imw)";
    public static final String FILTER_EXTENSION = ".imw";
    
    public WorksheetFileFilter() {
    }
        
    /**
     * The suffix test is case-sensitive, so "sheet.IMW" is rejected.
     */
    public boolean accept(File file) {
        return ((file.isDirectory()) || (file.getName().endsWith(FILTER_EXTENSION)));
    }
        
    /**
     * Returns the description of this filter
     */
    public String getDescription() {
            return FILTER_DESCRIPTION;
    }
}
