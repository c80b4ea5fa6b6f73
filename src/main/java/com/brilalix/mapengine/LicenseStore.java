/*
 * Recovers license text from a scrambled, checksummed registration blob. readLicense first moves
 * any registration file into default shared preferences as an uppercase hex string and deletes the
 * file. It then decodes that hex, descrambles it with two fixed key tables, checks a length and
 * CRC-32 header, and parses the UTF-16 text with a Scanner. An empty string comes back whenever
 * any stage fails. The CRC lookup table is built once, on first use, into static state shared by
 * every call.
 */
package com.brilalix.mapengine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Scanner;

/**
 * License store as private preferences protected by a crc check. 
 */
public final class LicenseStore {
	private static long[] crcTable = new long[256];
	private static boolean crcReady = false;
	
	private static int[] keyA = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
					 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
	private static int[] keyB = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
					 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

	/**
	 * Table-driven CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones; the
	 * caller applies the final inversion. Bytes are read from index 8 through len + 7.
	 */
	private static long crc32(byte[] buf, int start, int len)
	{
		int b;
		long c;
		int i;
		int k;

		// prepare lookup table
		if(crcReady == false) {
			for(b = 0; b < 256; b++) {
				c = b;
				for(k = 0; k < 8; k++) {
					if(( c & 1 ) != 0) {
						c = 0xedb88320L ^ (c >> 1);
					} else {
						c = c >> 1;
					}
				}
				crcTable[b] = ( c & ( long ) 0xffff0000 | ( c & 0x0000ffff ) & 0xffffffff );
			}
			crcReady = true;
		}

		c = 0xffffffffL;

		// the data always starts at offset 8
		for(i = 8; i < len + 8 ; i++) {
			b = (int) ((c ^ buf[i]) & 0xff) ;
			c = 0xffffffff & (crcTable[b] ^ (c >> 8));
		}
		return c;
	}
	
	public static String readLicense(Activity activity) {
		// check if we have a new file
		saveLicenseFile(Environment.getExternalStorageDirectory() + "/LocMate/Registration",activity);
		// Get preferences for access to data
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		char c = 0;
        String rc = "";
        
         String hexLicense = prefs.getString("data_license", "");
         int hexLicenseStringLength = hexLicense.length();
         if( hexLicenseStringLength > 0 ) {
          	// decode string if received
        	byte[] data = new byte[100 + (hexLicenseStringLength >> 1)];
        	// Each hex pair becomes one byte, e.g. "3F" gives 3 * 16 + 15 = 63. Only uppercase
        	// letters decode, which matches the %02X output of saveLicenseFile. The 100 spare
        	// bytes give descramble room to write up to index length + 4.
        	for( int i = 0; i < hexLicenseStringLength >> 1; i++ ) {
           		c = hexLicense.charAt(i*2);
           		if( c >= 'A' )
           			c -= 'A' - 10;
           		else 
           			c = (char) (c - '0');
           		data[i] = (byte) (c * 16);
           		        		
           		c = hexLicense.charAt(i*2 + 1);
           		if( c >= 'A' )
           			c -= 'A' - 10;
           		else 
           			c = (char) (c - '0');
           		data[i] += c;
           	}
           	// descramble buffer
           	descramble(data, hexLicenseStringLength >> 1);
           	
           	// get size and crc
           	int dataStart = 0;
           	// After descrambling, a length sits at offset 0, a checksum at offset 4 and the text
           	// from offset 8. The length must fit inside the buffer before the CRC runs.
           	int dataLength = TrackPoint.readInt(data, dataStart);
           	boolean validLength = dataLength >= 0 && dataLength <= data.length - (dataStart + 8);
           	long crc = validLength ? crc32(data, dataStart + 8, dataLength) : 0;
           	crc = 0xffffffffL ^ crc;
           	int icrc = (int) crc;
           	icrc = TrackPoint.readInt(data, dataStart + 4);
           	// The stored checksum must equal the inverted CRC of the text bytes, or the result
           	// stays empty.
           	if( validLength && icrc == (int)crc ) {
				String text = "";
				 try {
		           	// read buffer as text and check for required string
				    text = new String(data, dataStart + 8, dataLength, "UTF16-LE"); 
				 }
				 catch( Exception ex ) {
				 }
				 
				if( text.contains("Product-ID") ) {
		           	// extract required values
		        	Scanner sc = new Scanner(text);
		        	// use comma as separator
		        	sc.useDelimiter("[:,}\r\n]+");
		        	// Tokens split on colons, commas, closing braces and line breaks. The first
		        	// two tokens are skipped and the third decides whether the application
		        	// matches. Tokens are then skipped through the one after License-ID, and each
		        	// remaining token is appended with a newline, but only on a match. A missing
		        	// token throws inside the try, and rc keeps what it already held.
		        	if( sc.hasNext() ) {
		        		try {
		        			// token 1 is id, token 2 is application
		        			String temp = sc.next();
		        			temp = sc.next();
		        			boolean isValidApplication = false;
		        			temp = sc.next();
		        			if( temp.endsWith("10050"))
		        				isValidApplication = true;
		        			
		        			// get license id
		        			while( sc.hasNext() ) {
		        				temp = sc.next();
		        				if( temp.equals("License-ID") == true )
		        					break;
		        			}
		        			temp = sc.next();
		        			rc = "";
		        			// get all other fields until end of string
		        			while( isValidApplication == true && sc.hasNext() ) {
		        				temp = sc.next();
		        				rc = rc + temp + "\n";
		        			}
		        		}
		        		catch( Exception ex ) {
		        		}
		           	}
		        	else
		        		rc = "";
		        	sc.close();
	           	}
           	}
        }
        return rc;
	}
	
	/**
	 * Reads the whole file, deletes it and stores its bytes as uppercase hex under data_license,
	 * replacing any earlier value. If the file is absent the open throws, and the stored
	 * preference stays unchanged.
	 */
	private static void saveLicenseFile(String directory2, Activity activity) {
		File f = new File(directory2);
		int c = (int)f.length();
		try {
			// read scrambled buffer
			RandomAccessFile openFile = new RandomAccessFile(new File(directory2), "r");
			openFile.seek(0);
			byte[] lBuffer = new byte[c];
			int rcx = openFile.read(lBuffer, 0, c);
			openFile.close();
			f.delete();
			
            SharedPreferences.Editor ed2 = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            String hexString = "";
            for( c = 0; c < rcx; c++) {
            	hexString = hexString +  String.format("%02X", lBuffer[c]);
            }
            ed2.putString("data_license", hexString);
            ed2.commit();
		}
		catch( Exception ex ) {
		}
	}
	
	/**
	 * Five passes run in order. First XOR with both tables over length + 2 bytes, then shift those
	 * bytes up by three. Next XOR with keyB over length + 5 bytes, move bytes down by five, and
	 * finally XOR with keyA over length bytes. The array must hold at least length + 5 bytes.
	 */
	private static void descramble(byte[] data, int length ) 
	{
		int i;
		for( i = 0; i < length + 2; i++ ) {
			data[i] ^= keyA[(i % keyA.length)] ^ keyB[(i % keyB.length)];
		}

		for(i = length + 1; i >= 0; i--) {
			data[i+3] = data[i];
		}

		for( i = 0; i < length + 5; i++ ) {
			data[i] ^= keyB[(i % keyB.length)];
		}
		
		for( i = 0; i < length; i++ ) {
			data[i] = data[i+5];
		}

		for( i = 0; i < length; i++ ) {
			data[i] ^= keyA[(i % keyA.length)];
		}
	}
}
