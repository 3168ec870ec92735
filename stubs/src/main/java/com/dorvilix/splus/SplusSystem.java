/*
 * Stand-in for the statistics engine client's static registry com.dorvilix.splus.SplusSystem,
 * which links the program and the engine UI: current working directory, default frame,
 * handlers, main menu bar and tool bar. Plain static holders.
 */
package com.dorvilix.splus;

import java.awt.Frame;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

public class SplusSystem {
    private static File s_cwd = new File(System.getProperty("user.dir"));
    private static Frame s_defaultFrame;
    private static SplusEngineQueryHandler s_engineQueryHandler;
    private static SplusServerFileHandler s_serverFileHandler;
    private static SplusCanvasHandler s_canvasHandler;
    private static SplusHelpQueryHandler s_helpQueryHandler;
    private static JMenuBar s_mainMenuBar;
    private static JToolBar s_mainToolBar;
    private static ActionListener s_mainActionListener;

    private SplusSystem() {
    }

    public static File getCwd() {
        return s_cwd;
    }

    public static void setCwd(File cwd) {
        s_cwd = cwd;
    }

    public static Frame getDefaultFrame() {
        return s_defaultFrame;
    }

    public static void setDefaultFrame(Frame frame) {
        s_defaultFrame = frame;
    }

    public static SplusEngineQueryHandler getEngineQueryHandler() {
        return s_engineQueryHandler;
    }

    public static void setEngineQueryHandler(SplusEngineQueryHandler handler) {
        s_engineQueryHandler = handler;
    }

    public static SplusServerFileHandler getServerFileHandler() {
        return s_serverFileHandler;
    }

    public static void setServerFileHandler(SplusServerFileHandler handler) {
        s_serverFileHandler = handler;
    }

    public static SplusCanvasHandler getCanvasHandler() {
        return s_canvasHandler;
    }

    public static void setCanvasHandler(SplusCanvasHandler handler) {
        s_canvasHandler = handler;
    }

    public static SplusHelpQueryHandler getHelpQueryHandler() {
        return s_helpQueryHandler;
    }

    public static void setHelpQueryHandler(SplusHelpQueryHandler handler) {
        s_helpQueryHandler = handler;
    }

    public static JMenuBar getMainMenuBar() {
        return s_mainMenuBar;
    }

    public static void setMainMenuBar(JMenuBar menuBar) {
        s_mainMenuBar = menuBar;
    }

    public static void setMainToolBar(JToolBar toolBar) {
        s_mainToolBar = toolBar;
    }

    /** The engine UI's action listener; none is registered without the engine. */
    public static ActionListener getMainActionListener() {
        return s_mainActionListener;
    }
}
