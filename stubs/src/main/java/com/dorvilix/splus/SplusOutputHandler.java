/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SplusOutputHandler:
 * receives engine text output (implemented by MinerOutputHandler and TextOutputScrollPane; the
 * latter declares RemoteException, so the interface method does too).
 */
package com.dorvilix.splus;

import java.rmi.RemoteException;

public interface SplusOutputHandler {
    void write(String text, boolean isPrompt) throws RemoteException;
}
