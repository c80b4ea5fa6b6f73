package com.brilalix.mapengine;

/** container for date and time fields */
public final class DateTimeFields {
    /** Seconds value. */
    public int second = 0;
    /** Minutes value. */
    public int minute = 0;
    /** Hour value. */
    public int hour = 0;
    /** Day of month value. */
    public int day = 1;
    /** Month of year value. */
    public int month = 1;
    /** Full year value. */
    public int year = 0;
}
