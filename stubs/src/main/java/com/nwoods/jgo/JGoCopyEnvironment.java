/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoCopyEnvironment, the map from each original
 * object to its copy during one copy operation, plus the links whose ports could not be connected
 * yet (the "delayed" ones, finished when all objects are copied).
 */
package com.nwoods.jgo;

import java.util.HashMap;
import java.util.Vector;

public class JGoCopyEnvironment extends HashMap
{
    private final Vector myDelayeds = new Vector();

    public JGoCopyEnvironment()
    {
    }

    public Vector getDelayeds()
    {
        return myDelayeds;
    }

    void addDelayed(Object obj)
    {
        if (!myDelayeds.contains(obj))
            myDelayeds.add(obj);
    }

    public void removeDelayed(Object obj)
    {
        myDelayeds.remove(obj);
    }

    /** Connects each delayed link copy to the copies of its ports, or drops it from doc. */
    void finishDelayeds(JGoDocument doc)
    {
        for (int i = 0; i < myDelayeds.size(); i++) {
            Object o = myDelayeds.get(i);
            if (!(o instanceof JGoLink))
                continue;
            JGoLink oldlink = (JGoLink) o;
            JGoLink newlink = (JGoLink) get(oldlink);
            if (newlink == null)
                continue;
            JGoPort from = (JGoPort) get(oldlink.getFromPort());
            JGoPort to = (JGoPort) get(oldlink.getToPort());
            if (from != null && to != null) {
                newlink.setFromPort(from);
                newlink.setToPort(to);
            } else if (doc != null) {
                doc.removeObject(newlink);
            }
        }
        myDelayeds.clear();
    }
}
