/*
 * Fixed-size object cache under case-insensitive string keys, sized from the screen dimensions.
 * put evicts the slot with the lowest store stamp, and empty slots carry 0, so they fill first.
 * get never touches stamps, so eviction follows store order, not reads.
 */
package com.brilalix.mapengine;

import com.brilalix.gpsmates.GPSMate;

public final class LruCache {
    /**
     * Static, so every instance loops over the count set by the newest constructor.
     */
    private static int cacheSize;
    private CacheEntry[] cacheItems;
    private int clock;

    public LruCache() {
        clock = 1;

        // initialize cache
        int sx;
        int sy;

        // For a 1080 x 1920 screen, the width gives 2160 / 256 = 8, + 2 = 10, and the height 3840
        // / 256 = 15, + 2 = 17. That is 170 tiles and 340 slots.
        sx = GPSMate.screenWidth;
        sy = GPSMate.screenHeight;

        // number of 256 pixel tiles for twice the screen size plus two extra tiles
        sx *= 2;
        sx /= 256;
        sx += 2;
        sy *= 2;
        sy /= 256;
        sy += 2;

        sx *= sy;

        // cache holds twice the number of tiles
        cacheSize = sx * 2;

        cacheItems = new CacheEntry[cacheSize];
        clock = 1;

        for(int i = 0; i < cacheSize && cacheItems != null; i++) {
            // add a new entry for normal cache
            cacheItems[i] = new CacheEntry();
            cacheItems[i].key = "";
            cacheItems[i].value = null;
            cacheItems[i].lastUsed = 0;
        }
    }

    /**
     * Linear scan in which the lowest-indexed slot whose key matches ignoring case wins, with null
     * on a miss; key must not be null.
     */
    public final Object get(String key) {
        Object bNew = null;

        // loop through list for requested entry
        for(int i = 0; i < cacheSize; i++) {
            if(key.equalsIgnoreCase(cacheItems[i].key)) {
                // found value in list, return value to client
                bNew = cacheItems[i].value;
                break;
            }
        }

        return bNew;
    }

    public final void clear() {
        for(int i = 0; i < cacheSize; i++) {
            // remove object from cache
            cacheItems[i].value = null;
            cacheItems[i].key = "";
            cacheItems[i].lastUsed = 0;
        }

        clock = 1;
    }

    /**
     * Never checks for an existing key, so storing a key again takes another slot. Stamp ties go
     * to the lowest index. With zero slots nothing is stored.
     */
    public final void put(String key, Object edata) {
        // find least recently stored entry
        int minClock = Integer.MAX_VALUE;
        int oldestEntry = 0;

        for(int i = 0; i < cacheSize; i++) {
            if(cacheItems[i].lastUsed < minClock) {
                minClock = cacheItems[i].lastUsed;
                oldestEntry = i;
            }
        }

        // replace oldest entry in cache
        if(oldestEntry < cacheSize) {
            if(cacheItems[oldestEntry].value != null) {
                // Replacement holds the evicted object's monitor, so it waits while another thread
                // is synchronized on that object.
                synchronized(cacheItems[oldestEntry].value) {
                    if(cacheItems[oldestEntry].lastUsed != 0) {
                        cacheItems[oldestEntry].lastUsed = cacheItems[oldestEntry].lastUsed;
                    }

                    // add new entry
                    cacheItems[oldestEntry].key = key;
                    cacheItems[oldestEntry].value = edata;
                    cacheItems[oldestEntry].lastUsed = clock;
                    clock++;
                }
            } else {
                // add new entry
                cacheItems[oldestEntry].key = key;
                cacheItems[oldestEntry].value = edata;
                cacheItems[oldestEntry].lastUsed = clock;
                clock++;
            }
        }
    }
}
