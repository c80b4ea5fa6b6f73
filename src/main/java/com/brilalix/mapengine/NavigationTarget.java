package com.brilalix.mapengine;

/**
 * Current navigation target, as held by AppState (setActiveTarget/getActiveTarget). Callers only
 * set it to null and test it against null.
 */
public class NavigationTarget
{
}
