/*
 * Declares a minimal collection contract of size, membership, iteration, add, remove and clear,
 * redeclaring hashCode from Object.
 */
package com.dorvilix.miner.sql.lib;

public interface Collection {

    public int size();

    public boolean isEmpty();

    public boolean contains(Object o);

    /**
     * Iterator is this package's own type, not java.util's.
     */
    public Iterator iterator();

    public boolean add(Object o);

    public boolean remove(Object o);

    public void clear();
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode();


}
