/*
 * Stand-in for the statistics engine client's session event (com.dorvilix.splus.SplusWinSessionEvent),
 * passed to SplusWinSessionListener.eventOccurred. The program switches on its type
 * (1 busy, 2 idle, 21 interactive command, 32 exit request).
 */
package com.dorvilix.splus;

public class SplusWinSessionEvent {
    private final int m_type;

    public SplusWinSessionEvent(int type) {
        m_type = type;
    }

    public int getType() {
        return m_type;
    }
}
