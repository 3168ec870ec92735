package com.dorvilix.miner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GuiMessageHandler {


    /**
     * Sends a message from the GUI to the engine. The message and its result are
     * logged to the output, except for frequently sent query messages.
     */
    public static Object sendMessageToEngine( String worksheetID, String nodeID, String msg, Object[] args) {
        // These query messages are sent often, so both the call and its result are left out of the
        // output log.
        boolean hideMsg = msg != null &&
                (msg.equals("isRunning") || msg.equals("getNodeDataViewerDataArray") || msg.equals("hasNodeDataCache") ||
                        msg.equals("getInputMetaData") || msg.equals("getOutputMetaData") || msg.equals("getParseErrors"));
        if (!hideMsg) MinerApp.outputText("gui==>engine msg(" + worksheetID + "," + nodeID + "," + msg +
                "," + EngineMessageHandler.argsToString(args) + ")",MinerApp.DEBUG_MESSAGE_SEVERITY,true);
		Object val = EngineMessageHandler.dispatchMessageToEngine(worksheetID, nodeID, msg, args);
		if (!hideMsg) MinerApp.outputText("gui==>engine msg returned " + val,MinerApp.DEBUG_MESSAGE_SEVERITY,true);
        return val;
    }





	/**
	 * Invokes a public, static method in MinerApp by name.
	 * @param msg the name of a public, static method in class MinerApp
	 * @param args an object array that represents the arguments for msg. the types of the
	 * arguments must match what is expected in MinerApp.(msg).
	 * @return the value returned by MinerApp.(msg), wrapped in an Object.
	 *
	 */
	public static Object dispatchMessageToApp(String msg, Object[] args){
		try {
			Class className = MinerApp.class;
			Class[] paramTypeList = new Class[args.length];
			// Boxed wrappers are mapped to primitive classes, so the target method must declare
			// primitive parameters for these types. A wrapper-typed parameter such as Integer will
			// not be found by getMethod.
			for (int i=0; i<args.length; i++) {  // must convert to primitive types
                Class pClass =  args[i] == null ? Object.class : args[i].getClass();   // a null value only matches an Object parameter
				if (pClass.equals(Boolean.class)) pClass = boolean.class;
				else if (pClass.equals(Long.class)) pClass = long.class;
				else if (pClass.equals(Integer.class)) pClass = int.class;
				else if (pClass.equals(Double.class)) pClass = double.class;
				else if (pClass.equals(Short.class)) pClass = short.class;
				else if (pClass.equals(Float.class)) pClass = float.class;
				paramTypeList[i] = pClass;
			}
			Method method = className.getMethod(msg, paramTypeList);
			// Passing a null target only works for static methods. A null args array fails with a
			// NullPointerException, which the generic catch reports, and the method returns null.
			return method.invoke(null, args);
        } catch (NoSuchMethodException ex) {
			System.out.println("dispatchMessageToApp: undefined mt MinerApp." + msg);
			printArgClasses(args);
            ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			System.out.println("dispatchMessageToApp: exception on invoking MinerApp." + msg);
			printArgClasses(args);
			ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any failure is printed and ends up here, so callers cannot tell a failure from a method
        // that returned null.
        return null;
    }


    public static void printArgClasses(Object[] args){
	    if (args == null) return;
        for (int i=0; i<args.length; i++) {
	        String className = args[i]==null ? "null" : args[i].getClass().getName();
			System.out.println("  arg=" + i + " class=" + className);
		}
    }


    /**
     * Handles engine->gui method messages.
     * "outputText" messages are written straight to the output; all other
     * messages are logged and dispatched.
     */
    public static Object dispatchMessageToGui(String worksheetID, String nodeID, String msg, Object[] args) {
        Object obj = null;

        // special case for displaying to the output pane
        try {
            // An outputText message with fewer than three arguments, or with wrong argument types,
            // falls through to the normal logged dispatch below.
            if (msg != null && msg.equals("outputText") && args != null) {
                if (args.length >= 3) {
                    String prStr = String.valueOf(args[0]);
                    int severity = (Integer)args[1];
                    boolean addNewLine = (Boolean)args[2];
                    MinerApp.outputText(prStr,severity,addNewLine);
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MinerApp.outputText("engine==>gui msg(" + worksheetID + "," + nodeID + "," + msg +
                "," + EngineMessageHandler.argsToString(args) + ")",MinerApp.DEBUG_MESSAGE_SEVERITY,true);
        // obj is always null here.
        Object val = EngineMessageHandler.dispatchMessage(obj, msg, args);
        MinerApp.outputText("engine==>gui msg returned " + val,MinerApp.DEBUG_MESSAGE_SEVERITY,true);
        return val;
    }

            

}
