/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoViewListener, told of view events.
 */
package com.nwoods.jgo;

import java.util.EventListener;

public interface JGoViewListener extends EventListener
{
    void viewChanged(JGoViewEvent e);
}
