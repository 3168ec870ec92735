/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoCopyMap, the usual copy environment.
 */
package com.nwoods.jgo;

public class JGoCopyMap extends JGoCopyEnvironment
{
    public JGoCopyMap()
    {
    }
}
