/*
 * Runnable that calls TileMapLayer.loadTiles with the stored layer and request on whatever thread
 * runs it, and drops any exception it throws.
 */
package com.brilalix.mapengine;

final class AsyncLoader implements Runnable {
    private TileMapLayer owner;
    private MapHolder request;

    AsyncLoader(TileMapLayer owner, MapHolder request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            TileMapLayer.loadTiles(owner, request);
        }
        catch (Exception e) {
            // ignore
        }
    }
}
