/*
 * Process-wide static store that hands out string keys for objects, so an object can be passed by
 * key and fetched later. By default a fetch also removes the entry.
 */
package com.dorvilix.miner;

import java.util.Hashtable;

public class GlobalObjectCache {
    
    private static final GlobalObjectCache m_instance = new GlobalObjectCache();
    private static final Hashtable m_hashtable = new Hashtable();
    /**
     * Only ever incremented, so keys are not reused within a run.
     */
    private static long m_keyIndex = 0;
    
    private GlobalObjectCache() {
    }
    
    public static Object get(String key) {
        return get(key, true);
    }
    
    /**
     * An unknown key gives null. With delete true the entry is removed, so a second get for the
     * same key returns null.
     */
    public static Object get(String key, boolean delete) {
        Object result = m_hashtable.get(key);
        if (delete) {
            m_hashtable.remove(key);
        }
        return result;
    }
    
    public static String put(Object value) {
        // Keys are the decimal counter value, e.g. "0", "1"; the counter is read and advanced
        // under the class lock, so concurrent puts get distinct keys.
        String key;
        synchronized (GlobalObjectCache.class) {
            key = Long.toString(m_keyIndex);
            m_keyIndex++;
        }
        // Hashtable synchronizes each individual call, so this insert outside the key lock is
        // still a single atomic put.
        m_hashtable.put(key, value);
        return key;
    }
    
    /**
     * The cast forces the Object overload; without it the call would resolve to this same method
     * and recurse.
     */
    public static String put(boolean[] value) {
        return put((Object)value);
    }
    
    public static String put(byte[] value) {
        return put((Object)value);
    }
    
    public static String put(char[] value) {
        return put((Object)value);
    }
    
    public static String put(double[] value) {
        return put((Object)value);
    }
    
    public static String put(float[] value) {
        return put((Object)value);
    }
    
    public static String put(int[] value) {
        return put((Object)value);
    }
    
    public static String put(long[] value) {
        return put((Object)value);
    }
    
    public static String put(short[] value) {
        return put((Object)value);
    }
    
    public static String put(String[] value) {
        return put((Object)value);
    }

}
