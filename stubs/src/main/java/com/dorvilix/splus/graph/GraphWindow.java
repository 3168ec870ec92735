/*
 * Stand-in for the statistics engine client's graph window type
 * (com.dorvilix.splus.graph.GraphWindow). The program only passes it to
 * SplusCanvasHandler.addGraphWindow.
 */
package com.dorvilix.splus.graph;

import javax.swing.JFrame;

public class GraphWindow extends JFrame {
}
