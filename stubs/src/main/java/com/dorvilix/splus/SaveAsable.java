/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SaveAsable:
 * "Save As" support (implemented by TextFrame and TextOutputScrollPane).
 */
package com.dorvilix.splus;

import java.awt.Frame;
import java.io.File;

public interface SaveAsable {
    void save();

    File saveAs(Frame parent, File currentDirectory);
}
