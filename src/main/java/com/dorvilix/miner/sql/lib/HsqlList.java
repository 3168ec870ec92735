/*
 * Declares a position-based list contract: insert, append, read, replace and remove by index, plus
 * size and iteration.
 */
package com.dorvilix.miner.sql.lib;

public interface HsqlList {
    
    public void add(int index, Object element);

    public boolean add(Object o);
    
    public Object get(int index);
    
    public Object remove(int index);
    
    public Object set(int index, Object o);
    
    public boolean isEmpty();
    
    public int size();
    
    public Iterator iterator();
}
