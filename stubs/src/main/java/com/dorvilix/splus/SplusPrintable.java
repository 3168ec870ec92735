/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SplusPrintable:
 * printable text panes (implemented by TextFrame and TextOutputScrollPane).
 */
package com.dorvilix.splus;

import java.awt.print.Printable;

public interface SplusPrintable extends Printable {
    int getNumberOfPages();
}
