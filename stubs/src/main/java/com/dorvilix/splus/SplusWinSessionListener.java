/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SplusWinSessionListener:
 * busy/idle notifications from the engine (implemented by MinerApp).
 */
package com.dorvilix.splus;

public interface SplusWinSessionListener {
    void eventOccurred(SplusWinSessionEvent event);
}
