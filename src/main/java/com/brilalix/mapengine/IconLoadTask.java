/*
 * Runnable that calls owner.loadIcons(path). MarkerLayer.loadAsync runs it on a new thread, so
 * icons load off the caller's thread.
 */
package com.brilalix.mapengine;

final class IconLoadTask implements Runnable {
    
    private String path;
    private MarkerLayer owner;

    IconLoadTask(MarkerLayer owner, String path) {
        this.owner = owner;
        this.path = path;
    }
    
    @Override
    public final void run() {
        try {
            owner.loadIcons(path);
        } catch (Exception e) {
            ;
        }
    }

}
