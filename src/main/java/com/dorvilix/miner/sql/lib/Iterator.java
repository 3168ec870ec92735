package com.dorvilix.miner.sql.lib;

/**
 * Walks the elements of this package's collections and lists; its own type, not java.util.Iterator.
 */
public interface Iterator {

    public boolean hasNext();

    /**
     * Elements come back as Object; callers cast to the element type.
     */
    public Object next();
}
