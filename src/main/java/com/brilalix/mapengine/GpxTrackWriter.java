/*
 * Exports a track as a GPX file by running the inherited record reader over the same data twice.
 * The constructor writes the XML header and document name. It then sets mode 1 and calls readAll,
 * so the recordSize override turns marker records into wpt elements. After flushing, it sets mode
 * 0 and calls readAll again, so addPoint writes trkpt elements inside one trk/trkseg before the
 * closing tags. Both passes append to one StringBuilder, which is written out as UTF-8 once it
 * reaches 0xF00 characters and at each phase boundary. previousTrackPoint carries the last point
 * read, and each waypoint takes its position and time from it.
 */
package com.brilalix.mapengine;

import android.widget.Toast;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The constructor writes the whole GPX file by reading the track twice. Mode 1 emits wpt entries
 * from recordSize, then mode 0 emits trkpt entries from addPoint. Any exception ends writing and
 * shows the error.
 */
public final class GpxTrackWriter extends TrackReader{
	/**
	 * Opened by the constructor and closed when the document is complete or when any exception
	 * ends the export.
	 */
	private FileOutputStream gpxOutput;

	/**
	 * Shared by the constructor and both hooks, so text appended in a pass stays queued until the
	 * next threshold flush or phase-boundary write.
	 */
	private StringBuilder xmlBuffer;
	
	/**
	 * Updated by addPoint in both modes. In the waypoint pass the base reader calls recordSize
	 * right after addPoint for the same record, so the copy holds that record's coordinates.
	 */
	private TrackPoint previousTrackPoint;
	private TrackPoint waypoint;
	/**
	 * recordSize writes output only when this is 1, and addPoint only when it is 0.
	 */
	private int mode;//0-трэк,1-маркеры
	/**
	 * Reset to zero before each pass.
	 */
	private int pointIndex;
	
	
	
	public GpxTrackWriter(DashedTrackLayer file) {
		super(file);
		previousTrackPoint=new TrackPoint();
		waypoint=new TrackPoint();
		// With a null file nothing is opened or written; only the two point holders are created.
		if(file!=null){
			// The output name is the two helper results on file.path joined by a slash, with
			// ".GPX" appended. FileOutputStream replaces any existing file of that name.
			String gpxFileName=com.android.vending.licensing.p.c(file.path)
		+"/"+com.android.vending.licensing.p.b(file.path)+".GPX";
			try{
				gpxOutput=new FileOutputStream(gpxFileName);
				xmlBuffer=new StringBuilder(0x1000);
				xmlBuffer.setLength(0);
				xmlBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
				xmlBuffer.append("<gpx version=\"1.");
				// The same minor-version setting fills the version attribute, the namespace and
				// the schema location, so a value of 1 yields version "1.1" and a namespace path
				// ending "/1/1".
				xmlBuffer.append(AppSettings.gpxMinorVersion);
				xmlBuffer.append("\" creator=\"TrackApp http://www.track-app.example\""+
				 " xmlns=\"http://www.topografix.com/GPX/1/");
				 xmlBuffer.append(AppSettings.gpxMinorVersion);
				 xmlBuffer.append("\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""+
				 " xsi:schemaLocation=\"http://www.topografix.com/GPX/1/");
				 xmlBuffer.append(AppSettings.gpxMinorVersion);
				 xmlBuffer.append(" http://www.topografix.com/GPX/1/");
				 xmlBuffer.append(AppSettings.gpxMinorVersion);
				 xmlBuffer.append("/gpx.xsd\">\r\n");
				 gpxOutput.write(xmlBuffer.toString().getBytes("UTF-8"));
				 xmlBuffer.setLength(0);
				 xmlBuffer.append( "\t<name>");
				 xmlBuffer.append(escapeXml(String.valueOf(file.label)));
				 xmlBuffer.append("</name>\r\n");
				 gpxOutput.write(xmlBuffer.toString().getBytes("UTF-8"));
				 xmlBuffer.setLength(0);
			// During this pass addPoint writes nothing but still refreshes previousTrackPoint,
			// which the waypoint output depends on.
			mode=1;
			pointIndex=0;
			readAll();
			 // Flushes the waypoint text before the trk element starts, because GPX places wpt
			 // elements ahead of trk.
			 gpxOutput.write(xmlBuffer.toString().getBytes("UTF-8"));
			 xmlBuffer.setLength(0);
			mode=0;
			pointIndex=0;
			xmlBuffer.setLength(0);
			xmlBuffer.append("\t<trk>\r\n");
			xmlBuffer.append("\t\t<name>");
			xmlBuffer.append(escapeXml(String.valueOf(file.label)));
			xmlBuffer.append("</name>\r\n");
			xmlBuffer.append("\t\t<src>TrackApp http://www.track-app.example</src>\r\n");
			xmlBuffer.append("\t\t<trkseg>\r\n");
			gpxOutput.write(xmlBuffer.toString().getBytes("UTF-8"));
			xmlBuffer.setLength(0);
			readAll();
			xmlBuffer.append("\t\t</trkseg>\r\n");
			xmlBuffer.append("\t\t</trk>\r\n");
			xmlBuffer.append("</gpx>\r\n");
			gpxOutput.write(xmlBuffer.toString().getBytes("UTF-8"));
			gpxOutput.close();
			}catch(Exception e){
				// The nested try absorbs a second failure, for example when the stream was never
				// opened. Whatever was already written stays in the file.
				try{gpxOutput.close();}catch(Exception e2){}
				GPSMate.instance.showMessage(e.toString(), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Экранирование спецсимволов XML в тексте
	 */
	static String escapeXml(String text){
		// Null input returns null. Each of &, <, > and double quote becomes an entity, so "a<b &
		// c" gives "a&lt;b &amp; c".
		if(text==null)return null;
		StringBuilder escaped=new StringBuilder(text.length());
		for(int k=0;k<text.length();k=k+1){
			char ch=text.charAt(k);
			switch(ch){
			case '&':escaped.append("&amp;");break;
			case '<':escaped.append("&lt;");break;
			case '>':escaped.append("&gt;");break;
			case '"':escaped.append("&quot;");break;
			default:escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	@Override
	protected final void onRecordHeader(byte[] buffer, int offset) {}

	@Override
	protected final int recordSize(byte[] buffer, int offset) {
		// The low 29 bits give the record kind. The top bits are flags: 0x80000000 marks a stored
		// name and 0x40000000 a stored description.
		int tag=TrackPoint.readInt(buffer,offset)&0x1FFFFFFF;
		
		String markerDescription=null;
		String markerSymbol=null;
		if(version>=6&&mode==1){
			pointIndex=pointIndex+1;
			waypoint.copyFrom(previousTrackPoint);
		}
		// A kind-0x217 record supplies its own timestamp from 12 bytes in, replacing the one
		// copied from the previous point.
		if(tag==0x217&&mode==1){
			waypoint.timestamp=TrackPoint.readInt(buffer,offset+12);
			markerSymbol="TimeStamp";
		}
		
		if(version>=6&&mode==1){
			String markerName=null;
			
			if((TrackPoint.readInt(buffer,offset)&0x80000000)!=0){
				RouteMarker routeMarker= new RouteMarker();
				routeMarker.source=file;
				// The record's file offset lets MarkerLayer locate the stored text for this
				// marker.
				routeMarker.index=fileOffset;
				markerName=MarkerLayer.readName(routeMarker);
			}
			if((TrackPoint.readInt(buffer,offset)&0x40000000)!=0){
				RouteMarker routeMarker= new RouteMarker();
				routeMarker.source=file;
				routeMarker.index=fileOffset;
				markerDescription=MarkerLayer.readDescription(routeMarker);
			}

			// The symbol is taken from up to 32 bytes starting 16 bytes into the record and stops
			// at the first zero byte. For example, bytes 'F','l','a','g',0 give length 4. The
			// bytes are decoded with the platform default charset.
			if (tag==0x0FFF){//дополнительная информация
						 int sLength=0;
						 for(int k=0;k<32;k=k+1){
						     if((buffer[offset+16+k])!=(byte)0)sLength=sLength+1;
						     else break;
						    }
						 markerSymbol=new String(buffer,offset+16,sLength);
						 try{
							 markerSymbol=new String(buffer,offset+16,sLength);
						 }catch(Exception e){
							 
						 }
				}
			
			// A wpt is written for every marker record in this branch, even one with no name,
			// description or symbol.
			TrackPoint pt=waypoint;
			DateTimeFields dateTime=TimeUtil.toDateTime(pt.timestamp);
			//перевод координат в градусы
			double lon=pt.longitude/1.7453292519943295E06;
			double lat=pt.latitude/1.7453292519943295E06;
			xmlBuffer.append(String.format(Locale.ENGLISH,"\t<wpt lat=\"%.14f\" lon=\"%.14f\">\r\n",lat,lon));
			// The stored elevation is divided by 100, so 12345 is written as 123.45.
			xmlBuffer.append(String.format(Locale.ENGLISH,"\t\t<ele>%.2f</ele>\r\n",pt.elevation/100.0));
			xmlBuffer.append(String.format("\t\t<time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n",
					dateTime.year,dateTime.month,dateTime.day,dateTime.hour,dateTime.minute,dateTime.second));
			
			if(markerName!=null)xmlBuffer.append("\t\t<name>").append(escapeXml(markerName)).append("</name>\r\n");
			if(markerDescription!=null)xmlBuffer.append("\t\t<desc>").append(escapeXml(markerDescription)).append("</desc>\r\n");
			if(markerSymbol!=null)xmlBuffer.append("\t\t<sym>").append(escapeXml(markerSymbol)).append("</sym>\r\n");
			xmlBuffer.append("\t</wpt>\r\n");
			// 0xF00 (3840) stays below the 0x1000 initial capacity. If the write fails, the text
			// stays in the buffer for the next write.
			if(xmlBuffer.length()>=0xF00){
				try{
				gpxOutput.write(xmlBuffer.toString().getBytes("UTF-8"));
				
				
				xmlBuffer.setLength(0);
				}catch(Exception el){}
			}
			
		}
		// The record length comes from the base class, so the reader advances exactly as it would
		// without this override.
		return super.recordSize(buffer, offset);
	}

	@Override
	protected final void addPoint(TrackPoint point) {
		double lon=point.longitude/1.7453292519943295E06;
		double lat=point.latitude/1.7453292519943295E06;
		DateTimeFields dateTime=TimeUtil.toDateTime(point.timestamp);
		if(mode==0){
				pointIndex=pointIndex+1;
					xmlBuffer.append(String.format(Locale.ENGLISH,"\t\t\t<trkpt lat=\"%.14f\" lon=\"%.14f\">\r\n",lat,lon));
            xmlBuffer.append(String.format(Locale.ENGLISH,"\t\t\t\t<ele>%.2f</ele>\r\n",point.elevation/100.0));
            xmlBuffer.append(String.format("\t\t\t\t<time>%d-%02d-%02dT%02d:%02d:%02dZ</time>\r\n",
            		dateTime.year,dateTime.month,dateTime.day,dateTime.hour,dateTime.minute,dateTime.second));
            // A status of 2 or more is written as the number followed by "d", so 3 gives "3d".
            // Lower values give "none".
            if(point.status>=2)xmlBuffer.append(String.format("\t\t\t\t<fix>%dd</fix>\r\n",point.status));
            else xmlBuffer.append("\t\t\t\t<fix>none</fix>\r\n");
            xmlBuffer.append(String.format("\t\t\t\t<sat>%d</sat>\r\n",point.mode));
            xmlBuffer.append("\t\t\t\t<extensions>\r\n");
            xmlBuffer.append("\t\t\t\t\t<gpxx:TourExtension xmlns:gpxx=\"http://www.track-app.example/xmlschemas\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.track-app.example/xmlschemas http://www.track-app.example/xmlschemas/trackapp_gpxx.xsd\">\r\n");
            // precision is written as tenths, so 57 becomes "5.7".
            xmlBuffer.append(String.format("\t\t\t\t\t\t<gpxx:speed>%d.%01d</gpxx:speed>\r\n",point.precision/10,point.precision%10));
            xmlBuffer.append("\t\t\t\t\t</gpxx:TourExtension>\r\n");
            xmlBuffer.append("\t\t\t\t</extensions>\r\n");
            xmlBuffer.append("\t\t\t</trkpt>\r\n");
            if(xmlBuffer.length()>=0xF00){
    			try{
    				gpxOutput.write(xmlBuffer.toString().getBytes("UTF-8"));
    				
    				
    				xmlBuffer.setLength(0);
    				}catch(Exception el){}	
            }
		}

		// Runs in both modes so the waypoint pass can copy the latest point.
		previousTrackPoint.copyFrom(point);
	}

}
