/*
 * Stand-in for the statistics engine's Win32 window utilities
 * (com.dorvilix.controls.SplusWin32Tools). There are no native window handles here: a window
 * has handle 0 and is brought to the front through AWT.
 */
package com.dorvilix.controls;

import java.awt.Component;

import javax.swing.JDialog;

public class SplusWin32Tools {
    private SplusWin32Tools() {
    }

    /** The native window handle of the component; 0, as no native handles are used. */
    public static int getHwnd(Component component) {
        return 0;
    }

    public static void setForegroundWindow(JDialog dialog) {
        dialog.toFront();
    }
}
