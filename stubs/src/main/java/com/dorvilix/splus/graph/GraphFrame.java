/*
 * Stand-in for the statistics engine client's graph frame statics
 * (com.dorvilix.splus.graph.GraphFrame; not the program's com.dorvilix.miner.graph.GraphFrame).
 * Graph colours are the engine's legacy-graphics setting; the statistics engine is not part of
 * this build, so legacy graphics mode is off.
 */
package com.dorvilix.splus.graph;

public class GraphFrame {
    private GraphFrame() {
    }

    public static boolean isLegacyGraphicsMode() {
        return false;
    }

    public static String getColorSetErrorMsg() {
        return "Graph colors can be set only in legacy graphics mode of the statistics engine,\n"
            + "and the statistics engine is not available.";
    }

    public static String getColorSetErrorTitle() {
        return "Set Graph Colors";
    }
}
