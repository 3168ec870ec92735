/*
 * Stand-in for the statistics engine client's session implementation
 * (com.dorvilix.splus.SplusWinSessionImpl). The statistics engine itself is not part of this
 * build and is not rebuilt: the constructor always fails with "statistics engine is not
 * available", which the program treats as "no engine licence" (MinerApp.getSession).
 */
package com.dorvilix.splus;

import java.rmi.RemoteException;

public class SplusWinSessionImpl implements SplusSession {
    static final String NOT_AVAILABLE = "statistics engine is not available";

    /**
     * @param args command-line style arguments for starting the engine
     * @throws IllegalStateException always: there is no statistics engine to start
     */
    public SplusWinSessionImpl(String[] args) {
        throw new IllegalStateException(NOT_AVAILABLE);
    }

    public void addListener(SplusWinSessionListener listener) {
        throw new IllegalStateException(NOT_AVAILABLE);
    }

    /** Registers a native dialog window with the engine; there is no engine, so nothing to do. */
    public static void setDialogRegister(int hwnd, boolean register) {
    }

    public SplusDataResult evalDataQuery(String expr, boolean output, boolean result, boolean errors,
                                         boolean warnings, boolean echoExpr) {
        throw new IllegalStateException(NOT_AVAILABLE);
    }

    public void writeSplusIn(String text) throws RemoteException {
        throw new RemoteException(NOT_AVAILABLE);
    }

    public void sessionExit(boolean killClient) {
        throw new IllegalStateException(NOT_AVAILABLE);
    }

    public void Interrupt() {
        throw new IllegalStateException(NOT_AVAILABLE);
    }

    public void startPollOutput(SplusOutputHandler handler) {
        throw new IllegalStateException(NOT_AVAILABLE);
    }
}
