package com.dorvilix.miner.dndtree;

/**
 * Identifies the drag-and-drop source of a transfer. Each Instrumenter has one and hands it to
 * NodeFactory.createTransferable, so a factory can tell which tree a transfer comes from.
 */

public class DndId
{
}
