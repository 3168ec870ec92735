/*
 * Turns DriverManager logging to standard output on or off. It uses the PrintWriter-based
 * setLogWriter when reflection finds it, and the PrintStream-based setLogStream otherwise.
 */
package com.dorvilix.miner.sql.lib.java;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.DriverManager;

/**
 * Basic common methods: <UL><LI>
 * setLog for older and newer JVMs</LI></UL>
 *
 */
public class javaSystem {

    static private Method setLogMethod = null;
    static {
        // A failed lookup leaves setLogMethod null, and that makes setLogToSystem take the
        // setLogStream path.
        try {
            setLogMethod =
                DriverManager.class.getMethod("setLogWriter", new Class[] { PrintWriter.class });
        } catch (NoSuchMethodException e) {}
          catch (SecurityException e) {}
    }

    /** 
     * Whether to write all SQL to System.out
     */
    static public void setLogToSystem(boolean val) {
        if (setLogMethod == null) {
            // A null stream turns driver logging off.
            PrintStream newOutStream = (val ? System.out : null);
            DriverManager.setLogStream(newOutStream);
        } else {
            // A null writer turns logging off.
            PrintWriter newPrintWriter = (val ? new PrintWriter(System.out) : null);
            try {
                // setLogWriter is static, so the target is null; exceptions raised by the
                // reflective call are ignored.
                setLogMethod.invoke(null, (new Object[] {newPrintWriter}));
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {}
        }
    }
}
