/*
 * Stand-in for the statistics engine client's session interface (com.dorvilix.splus.SplusSession):
 * one connection to the outside statistics engine. Only the members the program calls.
 */
package com.dorvilix.splus;

import java.rmi.RemoteException;

public interface SplusSession {
    SplusDataResult evalDataQuery(String expr, boolean output, boolean result, boolean errors,
                                  boolean warnings, boolean echoExpr);

    /** Sends typed-in text to the engine. */
    void writeSplusIn(String text) throws RemoteException;

    void sessionExit(boolean killClient);

    void Interrupt();

    /** Engine text output goes to the handler's write(String, boolean). */
    void startPollOutput(SplusOutputHandler handler);
}
