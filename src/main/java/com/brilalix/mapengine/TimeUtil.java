/*
 * Converts between local-time timestamps, counted in seconds from the start of 1980, and calendar
 * fields, and formats them. toTimestamp and toDateTime invert each other for years from 1980 on,
 * using Gregorian leap rules.
 */
package com.brilalix.mapengine;

import java.util.TimeZone;

/** group of helper routines for date and time operations */ 
public final class TimeUtil {

	/** get current time as timestamp */
	public final static int now() {
		long now = System.currentTimeMillis();
		// The zone offset is taken at each call, so daylight saving and a changed time zone count.
		now += TimeZone.getDefault().getOffset(now);
		// in milliseconds since 1970, timestamp is seconds since 1980.
		now /= 1000 ;
		// 315532800 is 3652 days of 86400 seconds: ten years from 1970 with two leap days.
		now -= 315532800;
		return (int)now;
	}

	/** convert time fields to a timestamp */
	public final static int toTimestamp(DateTimeFields t){
		// Index i holds the length of month i - 1, with index 0 set to 0, so summing indices below
		// month counts the days before it. For example, month 3 adds 0 + 31 + 28 = 59. month must
		// be 1 to 12.
		byte[] daysInMonth = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30};
		int iStamp = 0;		// timestamp
		int yearStamp = 0;	// days
		
		// convert time to seconds
		iStamp = t.second;
		iStamp += t.minute * 60;
		iStamp += t.hour * 60 * 60;
		
		// count days for each year from beginning (1980)
		for( int i = 1980; i < t.year; i++ ) {
			if((i % 4) == 0 && (i % 100) != 0 ||
			   (i % 400) == 0){
					// if leap year
					yearStamp += 366;
			}
			else {
					// if normal year
					yearStamp += 365;
			}
		}

		// convert days since beginning of this year
		for( int i = 0; i < t.month; i++ ) {
			yearStamp += daysInMonth[i];
		}
		
		// For 1980-03-01 00:00:00 this gives 59 + 1 + 0 = 60 days, or 5184000 seconds.
		if( t.month >= 3 ) {
			if((t.year % 4) == 0 && (t.year % 100) != 0 ||
			   (t.year % 400) == 0){
					// if march and we have a leap year we have to add a day
					yearStamp++;
			}
		}

		// add day
		yearStamp += (t.day - 1);
		
		// days in seconds
		yearStamp *= 24 * 60 * 60;
		
		// add days in seconds
		iStamp += yearStamp;
		return iStamp;
	}
	
	/** convert timestamp to a dateFields object */
	public final static DateTimeFields toDateTime(int t){
		DateTimeFields rc = new DateTimeFields();
		int iStamp = 0;		// timestamp
		
		iStamp = t;
		
		// get seconds
		rc.second = iStamp % 60;
		iStamp /= 60;
		// get minutes
		rc.minute = iStamp % 60;
		iStamp /= 60;
		// get hours
		rc.hour = iStamp % 24;
		iStamp /= 24;
		
		// subtract whole years since beginning (1980)
		rc.year = 1980;
		// A year is removed only while a full year still fits, so day 60 stays in 1980.
		while( true ) {
			if((rc.year % 4) == 0 && (rc.year % 100) != 0 ||
			   (rc.year % 400) == 0){
					// if leap year
					if( iStamp - 366 < 0 ) {
						break;
					}
					iStamp -= 366;
			}
			else {
				if( iStamp - 365 < 0 ) {
					break;
				}
				// if normal year
				iStamp -= 365;
			}
			rc.year++;
		}
		// iStamp is day number, find month and day
		int[] x = new int[12];
		// Entries are cumulative month-end day counts. Day 60 of leap 1980 passes 31 and 60, stops
		// at 91 (month 3) and gives day 60 - 60 + 1 = 1.
		x[0] = 31;
		x[1] = x[0] + 28;
		
		if((rc.year % 4) == 0 && (rc.year % 100) != 0 ||
		   (rc.year % 400) == 0) {
				x[1]++;
		}
		
		x[2] = x[1] + 31;
		x[3] = x[2] + 30;
		x[4] = x[3] + 31;
		x[5] = x[4] + 30;
		x[6] = x[5] + 31;
		x[7] = x[6] + 31;
		x[8] = x[7] + 30;
		x[9] = x[8] + 31;
		x[10] = x[9] + 30;
		x[11] = x[10] + 31;
			
		int i;
		for( i = 0; i < 12; i++ ) {
			if( iStamp < x[i] ) {
				break;
			}
		}
		// add one so we don't get zero
		rc.month = i + 1;
		
		if( i != 0 ) {
			rc.day = iStamp - x[i-1];
		}
		else {
			rc.day = iStamp + 0;
		}
		
		// add one so we don't get zero
		rc.day++;
		
		return rc;
	}

	/** format timestamp as a time string */
	public static String formatTime(int timestamp){ 
		DateTimeFields datetime = toDateTime(timestamp);

		// Hours are unpadded, e.g. 7:05:09.
		return String.format("%d:%02d:%02d", datetime.hour, datetime.minute, datetime.second);
	}

	/** format timestamp as a date string */
	public static String formatDate(int timestamp) {
		DateTimeFields t = toDateTime(timestamp);
		return String.format("%04d-%02d-%02d", t.year, t.month, t.day);
	}
}
