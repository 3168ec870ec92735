package com.dorvilix.miner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EngineMessageHandler {

	/**
	* Send message to app.
	*
	*/

	public static Object sendMessageToApp(String msg, Object[] args) {
		// send message to app, via the gui

		Object val = GuiMessageHandler.dispatchMessageToApp(msg, args);

		return val;
	}

	/**
	* Send message to gui
	*
	*/

	public static Object sendMessageToGui(String worksheetID, String nodeID, String msg, Object[] args) {
		// send message to gui

		Object val = GuiMessageHandler.dispatchMessageToGui(worksheetID, nodeID, msg, args);

		return val;
	}

	/**
	* Dispatch message to the engine object registered for the given worksheet and node.
	*
	*/

	public static Object dispatchMessageToEngine(String worksheetID, String nodeID, String msg, Object[] args) {
		// send message to engine

		Object obj = m_worksheetMgr.getMessageSendee(worksheetID, nodeID);

		Object val = dispatchMessage(obj, msg, args);

		return val;
	}

	/**
	* Construct given string representation for arg list.
	*
	*/

	public static String argsToString(Object args[]) {
		if (args == null) {
			return "{}";
		}

		String buf = "{";

		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				buf += ",";
			}

			buf += String.valueOf(args[i]);
		}

		buf += "}";

		return buf;
	}
	/**
	 * dispatch to an object, using the object's class to look up the method.
	 * @param obj Object to dispatch message to, returns null if it is null.
	 * @param methodName The method name that will be called.
	 * @param args what additional arguments to pass to the method
	 * @return the value returned from the method, or the exception that occurred
	 */
	public static Object dispatchMessage(Object obj, String methodName, Object[] args) {
		if (obj == null) {
			return null;
		}
		return dispatchToObjectAndClass(obj, obj.getClass(), methodName, args);
	}

	public static Object dispatchClassMessage(Class cl, String methodName, Object[] args) {
		return dispatchToObjectAndClass(null, cl, methodName, args);
	}

	/**
	 * 	Forward message to given object.
	 * @param obj the object on which we are operating else Static Methods will be null.
	 * @param cl the class on which we are operating.
	 * @param methodName name of method to call
	 * @param args arguments passed to the method
	 * @return the Object returned from the method, or the exception that occurred
	 */
	private static Object dispatchToObjectAndClass(Object obj, Class cl, String methodName, Object[] args) {
		if (args == null) {
			args = new Object[0];
		}
		Object val = null;

		Throwable valException = null;
		try {
			// Parameter types come from the runtime argument classes, so a method is found only
			// when its parameters match exactly: primitives for boxed values, and Object for null
			// arguments. Character and Byte are not unboxed, and subclass arguments do not match
			// declared supertypes.
			Class[] paramTypeList = new Class[args.length];

			for (int i = 0; i < args.length; i++) {
				// wrapper types are mapped to their primitive types
				Class pClass = (args[i] == null) ? Object.class : args[i].getClass();

				if (pClass.equals(Boolean.class)) {
					pClass = boolean.class;
				} else if (pClass.equals(Long.class)) {
					pClass = long.class;
				} else if (pClass.equals(Integer.class)) {
					pClass = int.class;
				} else if (pClass.equals(Double.class)) {
					pClass = double.class;
				} else if (pClass.equals(Short.class)) {
					pClass = short.class;
				} else if (pClass.equals(Float.class)) {
					pClass = float.class;
				}
				paramTypeList[i] = pClass;
			}

			Method methodToCall = cl.getMethod(methodName, paramTypeList);

			// For static methods obj is null, and invoke ignores the receiver.
			val = methodToCall.invoke(obj, args);
		} catch (NoSuchMethodException ex) {
			System.out.println("dispatchMessage: sendee=" + obj + " undefined mt=" + methodName + ": " + ex);
			System.out.println("obj class=" + cl);

			for (int i = 0; i < args.length; i++) {
				System.out.println("arg=" + i + " class=" + ((args[i] == null) ? "null" : args[i].getClass()));
			}
			valException = ex;
		} catch (InvocationTargetException ex) {
			ex.printStackTrace(System.out);

			valException = ex.getTargetException();
		} catch (Exception ex) {
			System.out.println("dispatchMessage exception: " + ex);
			ex.printStackTrace(System.out);
			valException = ex;
		}
		// Failures are returned rather than thrown. Callers must check whether the result is a
		// Throwable; for an InvocationTargetException this is the cause thrown by the target.
		return valException == null ? val : valException;
	}

	static EngineWorksheetManager m_worksheetMgr = new EngineWorksheetManager();
}
