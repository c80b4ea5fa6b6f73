/*
 * Turns incoming text messages whose body begins with "GPS-Mate:" into POI markers. Several
 * Scanners split the body: a name comes from its fourth token, a time from the second
 * parenthesised group, and latitude, longitude and elevation from the fourth group. The point is
 * appended to a .TUR tour file named after the message in AppSettings.poiDir. A marker record
 * pointing into that file is written, and the body is shown as toasts. Any field that fails to
 * parse keeps its default.
 */
package com.brilalix.gpsmates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.widget.Toast;

import com.brilalix.mapengine.DateTimeFields;
import com.brilalix.mapengine.MarkerLayer;
import com.brilalix.mapengine.RouteMarker;
import com.brilalix.mapengine.TimeUtil;
import com.brilalix.mapengine.TourFileWriter;
import com.brilalix.mapengine.TrackPoint;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;

public class SmsReceiver extends BroadcastReceiver {
	private static int messageCount = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			// pdus holds one raw byte array per message part. Each part is decoded and checked on
			// its own.
			Object[] pdus = (Object[]) bundle.get("pdus");
			SmsMessage[] msgs = new SmsMessage[pdus.length];
			String str = "";
			for (int i = 0; i < msgs.length; i++) {
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				str += "SMS from "
						+ msgs[i].getOriginatingAddress();
				str += " :";
				str += msgs[i].getMessageBody().toString();
				str += "\n";
				// parse the SMS message to check if this a Locationbroadcast
				// message
				if (msgs[i].getMessageBody().toString().startsWith("GPS-Mate:")) {
					String body = msgs[i].getMessageBody().toString();
					// create an appropriate POI name
					Scanner s1 = new Scanner(body);
					// Splitting on spaces and colons makes the fourth token the name. For
					// "GPS-Mate: Pos from Home (...)" the tokens are GPS-Mate, Pos, from and Home.
					// With fewer tokens, the exception leaves tourName empty.
					s1.useDelimiter("[ :]+");

					TrackPoint newPoint = new TrackPoint();
					DateTimeFields time = new DateTimeFields();
					
					String smsTimeString = "";
					String smsPositionString = "";
					
					String tourName = "";

					if (s1.hasNext()) {
						try {
							s1.next();
							s1.next();
							s1.next();
							tourName = s1.next();
						} catch (Exception e) {
						}
					}
					s1.close();

					Scanner s2 = new Scanner(body);
					// Splitting on parentheses makes the second token the time and the fourth the
					// position, and the text outside the brackets is dropped. If tokens run out,
					// the string keeps the last token read, or stays empty.
					s2.useDelimiter("[()]+");					

					if (s2.hasNext()) {
						try {
							smsTimeString = s2.next();							
							smsTimeString = s2.next();							
						} catch (Exception e) {
						}
						try {
							smsPositionString = s2.next();							
							smsPositionString = s2.next();							
						} catch (Exception e) {
						}
					}
					s2.close();

					Scanner s3 = new Scanner(smsTimeString);
					// Fields are read in the order hour, minute, second, day, month and year. A
					// failed nextInt leaves that field as DateTimeFields set it. Scanner does not
					// advance past a mismatch, so the fields after it fail too.
					s3.useDelimiter("[ :/]+");

					if (s3.hasNext()) {
						try {
							time.hour = s3.nextInt();
						} catch (Exception e) {
						}
						try {
							time.minute = s3.nextInt();
						} catch (Exception e) {
						}
						try {
							time.second = s3.nextInt();
						} catch (Exception e) {
						}
						try {
							time.day = s3.nextInt();
						} catch (Exception e) {
						}
						try {
							time.month = s3.nextInt();
						} catch (Exception e) {
						}
						try {
							time.year = s3.nextInt();
						} catch (Exception e) {
						}
						// The time is appended to the name, so "Home" at 12:30 becomes "Home
						// (12h30)". Reports with a different hour or minute therefore go to
						// different files.
						tourName += String.format(" (%dh%02d)", time.hour,
								time.minute);						
						newPoint.timestamp = TimeUtil.toTimestamp(time);
						
					}
					s3.close();
					
					Scanner s5 = new Scanner(smsPositionString);
					// The English locale makes nextDouble read a dot as the decimal mark. The
					// delimiters drop spaces, commas, the letters N, S, O, E and W, and the m
					// unit.
					s5.useLocale(Locale.ENGLISH);
					s5.useDelimiter("[ ,NSOEWm]+");
					
					// For "48.1 N, 11.5 E, 520 m" the reads are 48.1, 11.5 and 520. This gives a
					// latitude of about 83950337, a longitude of about 20071286 and an elevation
					// of 52000.
					if (s5.hasNext()) {
						// degrees to units of 1e-8 radians
						try {
							newPoint.latitude = (int) (s5.nextDouble() * 1.7453292519943295E06);
						} catch (Exception e) {
						}
						try {
							newPoint.longitude = (int) (s5.nextDouble() * 1.7453292519943295E06);
						} catch (Exception e) {
						}
						try {
							newPoint.elevation = s5.nextInt() * 100;
						} catch (Exception e) {
						}
						// An S or s anywhere in the position text makes the latitude negative, and
						// a W or w makes the longitude negative.
						if ((smsPositionString.contains("S")) || (smsPositionString.contains("s")))
							newPoint.latitude=-newPoint.latitude;
						if ((smsPositionString.contains("W")) || (smsPositionString.contains("w")))
							newPoint.longitude=-newPoint.longitude;
					}
					s5.close();
					
					// Only names whose file resolves inside the POI directory are written;
					// otherwise the loop moves on to the next message part.
					if (!isInPoiDir(tourName))
						continue;
					
					// The name is recorded only when a GPSMate instance exists; the file writing
					// below runs either way.
					if (GPSMate.instance != null)
						GPSMate.instance.lastSmsName = tourName;
					// add a marker
					TourFileWriter tourWriter = new TourFileWriter(AppSettings.poiDir
							+ tourName + ".TUR", 2, (byte) 0);					
					tourWriter.reopenFile();
					tourWriter.appendPoint(true, 0, newPoint);
					TourFileWriter.writeTourName(tourWriter.getTour(), "android");
					// make a marker
					RouteMarker marker = new RouteMarker();
					marker.index = -1;
					try {
						marker.index = (int) tourWriter.getTour().file.length();
					} catch (Exception e) {
					}
					// The index starts as the length of the tour's file, or -1 if that length
					// cannot be read. It is then moved back by 16 + 4×8 + 32 = 80 when
					// recordVersion is 6 or lower, and by 16 + 4×9 + 32 = 84 otherwise.
					marker.index -= 16 + (4 * (tourWriter.getTour().recordVersion <= 6 ? 8 : 9))
							+ (4 * 8);
					marker.source = tourWriter.getTour();
					marker.iconName = "android";
					MarkerLayer.writeRecords(marker, tourName, body);						
					tourWriter.endTour();
					
					// Up to two toasts can appear: a short one through GPSMate when an instance
					// exists, and a long one built from the receiver's context.
					if (GPSMate.instance != null) {						
						GPSMate.instance.showMessage(body, Toast.LENGTH_SHORT);
					}					
					messageCount++;					
					if (context != null) {
						Toast toast = Toast.makeText(context, msgs[i].getMessageBody().toString(),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Returns true only when the canonical path of poiDir + name + ".TUR" starts with the
	 * canonical folder that files in poiDir land in. That folder is the parent of poiDir + "x". A
	 * name such as "../x" resolves outside the folder and yields false. An IOException also yields
	 * false.
	 */
	private static boolean isInPoiDir(String name) {
		try {
			File base = new File(AppSettings.poiDir + "x").getCanonicalFile().getParentFile();
			File target = new File(AppSettings.poiDir + name + ".TUR").getCanonicalFile();
			if (base == null)
				return false;
			String prefix = base.getPath();
			// The trailing separator keeps a sibling folder such as POI2 from matching a base
			// named POI.
			if (!prefix.endsWith(File.separator))
				prefix += File.separator;
			return target.getPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
