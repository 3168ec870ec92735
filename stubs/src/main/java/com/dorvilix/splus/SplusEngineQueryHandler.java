/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SplusEngineQueryHandler:
 * how graph and dialog code sends engine queries through the application (implemented by MinerApp).
 */
package com.dorvilix.splus;

public interface SplusEngineQueryHandler {
    SplusDataResult processDataQuery(String cmd);

    SplusDataResult processDataQuery(String cmd, int timeout);

    void processDialogCommand(String cmd);

    void writeEngineOutput(String data, boolean prompt);
}
