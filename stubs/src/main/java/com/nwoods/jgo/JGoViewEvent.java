/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoViewEvent, what a view tells its listeners
 * (selection changes, clicks, new links).
 */
package com.nwoods.jgo;

import java.util.EventObject;

public class JGoViewEvent extends EventObject
{
    /**
     * Package-private here; the library's constants are public.
     */
    static final int SELECTION_GAINED = 1;
    static final int LINK_CREATED = 2;
    static final int SELECTION_LOST = 5;
    static final int SELECTION_MOVED = 6;
    static final int DOUBLE_CLICKED = 9;
    static final int CLICKED = 10;

    private final int myHint;

    JGoViewEvent(JGoView view, int hint)
    {
        super(view);
        myHint = hint;
    }

    public int getHint() { return myHint; }
}
