/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoGlobal, library-wide helpers.
 */
package com.nwoods.jgo;

import java.awt.Toolkit;

public class JGoGlobal
{
    private JGoGlobal()
    {
    }

    public static Toolkit getToolkit()
    {
        return Toolkit.getDefaultToolkit();
    }
}
