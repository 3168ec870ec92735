/*
 * Stand-in for com.jrefinery.ui.JRefineryUtilities of the old chart library com.jrefinery.
 * The served jcommon 0.6.4 has the same utility under the name RefineryUtilities; this class
 * only hands the one method the program calls on to it.
 */
package com.jrefinery.ui;

import java.awt.Window;

public class JRefineryUtilities {

    /**
     * Places the frame at a random position on the screen.
     */
    public static void positionFrameRandomly(Window frame) {
        RefineryUtilities.positionFrameRandomly(frame);
    }

}
