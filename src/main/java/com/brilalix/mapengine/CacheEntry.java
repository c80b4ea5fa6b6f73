/*
 * One LruCache slot: key, cached value and its store stamp, where 0 marks an unused slot.
 */
package com.brilalix.mapengine;

public final class CacheEntry {
    public Object value;
    public int lastUsed;
    public String key;

    public CacheEntry() {
        value = null;
        lastUsed = 0;
        key = "";
    }
}
