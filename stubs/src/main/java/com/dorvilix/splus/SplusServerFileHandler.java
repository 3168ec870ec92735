/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SplusServerFileHandler:
 * file access "on the engine's server" (implemented by MinerApp with plain local files).
 */
package com.dorvilix.splus;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

public interface SplusServerFileHandler {
    FileSystemView getServerFileSystemView();

    FileInputStream getServerFileInputStream(String name) throws FileNotFoundException;

    FileOutputStream getServerFileOutputStream(String name) throws FileNotFoundException, IOException;
}
