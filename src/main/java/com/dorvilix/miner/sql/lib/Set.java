/*
 * Extends the collection contract with lookup by key, and redeclares the inherited operations
 * along with equals and hashCode.
 */
package com.dorvilix.miner.sql.lib;

public interface Set extends Collection {
    public int size();

    public boolean isEmpty();

    public boolean contains(Object o);

    public Iterator iterator();

    public boolean add(Object o);

    /**
     * Keyed lookup is an operation that Collection does not declare.
     */
    public Object get(Object key);
    
    public boolean remove(Object o);

    public void clear();
    
    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj);

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode();
}
