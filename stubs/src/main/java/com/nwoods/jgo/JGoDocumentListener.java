/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoDocumentListener, told of every document
 * change (views repaint and keep their selection in step).
 */
package com.nwoods.jgo;

import java.util.EventListener;

public interface JGoDocumentListener extends EventListener
{
    void documentChanged(JGoDocumentEvent e);
}
