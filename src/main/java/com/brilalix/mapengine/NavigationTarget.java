package com.brilalix.mapengine;

/**
 * Current navigation target, as held by AppState (setActiveTarget/getActiveTarget): GPSMate.navigateTo
 * sets one, a typed position clears it, and GeoCacheView shows the cache name while one is set.
 */
public class NavigationTarget
{
}
