/*
 * Orders String objects by compareToIgnoreCase and puts null before every string; a non-String
 * argument fails the cast with ClassCastException.
 */
package com.brilalix.mapengine;

import java.util.Comparator;

final class CaseInsensitiveComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        String s1 = (String)o1;
        String s2 = (String)o2;

        // Nulls sort first, and two nulls are equal.
        if(s1 == null || s2 == null) {
            return s1 == s2 ? 0 : (s1 == null ? -1 : 1);
        }

        return s1.compareToIgnoreCase(s2);
    }
}
