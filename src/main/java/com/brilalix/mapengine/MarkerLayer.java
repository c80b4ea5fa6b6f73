package com.brilalix.mapengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.brilalix.gpsmates.AppSettings;
import com.brilalix.gpsmates.GPSMate;
import com.brilalix.locmate.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Single shared instance. Icons are keyed by file name without extension.
 */
public final class MarkerLayer {
    
    private static MarkerLayer markerLayer = new MarkerLayer();
    
    private Paint paint = new Paint();
    private Vector markers = new Vector();
    public TreeMap bitmaps;

    
    private MarkerLayer () {
        // Case-insensitive keys, so "Flag.png" and "flag.PNG" share one entry.
        if (bitmaps == null) bitmaps = new TreeMap(new CaseInsensitiveComparator());
    }
    
    /**
     * Appends to end of file a 4-int-aligned record: type -7, own offset, padded byte length, then
     * UTF-16LE text. Returns that offset relative to trackStart. It is -1 only if seeking fails;
     * later failures still return the offset.
     */
    private static int writeNameRecord(RandomAccessFile f1, int trackStart, String name) {
        int result = -1;
        
        String unicode = "";
        byte[] nameUcs2 = null, recType;            
        
        try {
            /* write name records */
            f1.seek(f1.length());
            result = (int) f1.getFilePointer() - trackStart;
    
            /* write type for name record */
            recType = TrackPoint.encodeInt(-7);
            f1.write(recType);
    
            /* write record name record pointer */
            recType = TrackPoint.encodeInt(result);
            f1.write(recType);
    
            /* convert string to UTF-16LE */
            unicode = name;
            nameUcs2 = unicode.getBytes("UTF-16LE");
    
            /* write name length including terminating zero */
            int recordLength = ((unicode.length() + 1) * 2 + 3) >> 2 << 2;
            recType = TrackPoint.encodeInt(recordLength);
            f1.write(recType);
    
            /* write unicode string */
            f1.write(nameUcs2, 0, nameUcs2.length - 0);
    
            // The zero padding supplies both terminator and alignment, e.g. "abcd" writes 8 text
            // bytes then 4 zeros.
            while (recordLength - (nameUcs2.length - 0) > 0) {
                f1.writeByte(0);
                recordLength--;
            }
            
            /* seek end of file */
            f1.seek(f1.length());
            
        } catch (IOException e) {
        }

        return result;
    }
    
    public static MarkerLayer getInstance() {
        return markerLayer;
    }

    /**
     * read and create the marker's name field from the track file
     * 
     * @param m the marker whose name is need to be read.
     * 
     * @return the name of m
     */
    public static String readName(RouteMarker m) {
        // Returns null without a source, when the file cannot be opened, when there is no name
        // pointer, or on any I/O error.
        String result = null;
        RandomAccessFile f1 = null;
        byte[] recordInfo = new byte[12]; 
        int lastPos;
        byte[] utf16;
        boolean fileOpened = true;
        
        if (m.source == null) return result;

        /* seek names record */
        if (m.source.file == null) {
            // A file opened here is closed afterwards; the shared source.file is left open.
            fileOpened = true;
            try {
                f1 = new RandomAccessFile(new File(m.source.path), "rw");
            } catch (Exception e) {}
        } else {
            fileOpened = false;
            f1 = m.source.file;
        }
        
        if (f1 != null) {
            /* synchronize access to random access file */
            synchronized(m.source.lock) {
                try {
                    /* remember file position */
                    lastPos = (int) f1.getFilePointer();
                    
                    /* seek name pointer record */
                    f1.seek(m.index + ((m.source.recordVersion <= 6 ? 8 : 9) << 2));
    
                    /* read name pointer record */
                    f1.read(recordInfo);
    
                    // A zero pointer means the marker has no name.
                    if (TrackPoint.readInt(recordInfo, 4) != 0) {
                        /* seek name structure */
                        f1.seek(m.index + TrackPoint.readInt(recordInfo, 4));
    
                        /* read name structure */
                        f1.read(recordInfo);
                        
                        /* read UCS2 string (length is >= 2) */
                        int length = TrackPoint.readInt(recordInfo, 8);
                        // Bounding by the remaining file bytes keeps a corrupt length from
                        // allocating beyond the file.
                        if (length >= 0 && length <= f1.length() - f1.getFilePointer()) {
                            utf16 = new byte[length];
                            f1.read(utf16, 0, utf16.length);
        
                            int i;
                            // Stops at the first two-byte zero. A low byte of 13 (carriage return)
                            // becomes 32 (space) so the label stays on one line.
                            for (i = 0; i + 1 < utf16.length; i += 2) {
                                if (utf16[i] == 0 && utf16[i + 1] == 0) break;
                                if (utf16[i] == 13 && utf16[i + 1] == 0) utf16[i] = 32;
                            }
                            // i is an even byte count; a trailing odd byte is ignored.
                            result = new String(utf16, 0, i, "UTF-16LE");
                        }
                    }
    
                    /* restore last file position */
                    f1.seek(lastPos);
                    if (fileOpened) f1.close();
                } catch (Exception e) {
                    ;
                }
            }
        }
        
        return result;
    }

    /**
     * write the marker's name and description fields
     * to the track file
     * 
     * @param m the marker whose name is need to be read and written.
     * @param name the name of marker to be write to the track file
     * @param description the description of marker to be write to the track file
     */
    public static void writeRecords(RouteMarker m, String name, String description) {
        // Order matters: the old pointers are read once, the old records are marked deleted, then
        // new records are appended and the pointers updated. Old record bytes stay, so the file
        // only grows.
        RandomAccessFile f1 = null;
        int lastPos;
        boolean fileOpened = false;
        byte[] recordInfo = new byte[12];
        
        if (m.source.file == null) {
            fileOpened = true;
            try {
                f1 = new RandomAccessFile(new File(m.source.path), "rw");
            } catch (Exception e) {}
        } else {
            fileOpened = false;
            f1 = m.source.file;
        }

        if (f1 != null) {
            /* synchronize access to random access file */
            synchronized(m.source.lock) {
                /* write buffers to disk */
                try {
                    // Flushes pending writes before the pointer block is read back.
                    f1.getFD().sync();
                } catch (Exception e) {}

                /* seek name pointer record */
                try {
                    f1.seek(m.index + ((m.source.recordVersion <= 6 ? 8 : 9) << 2));
                } catch (Exception e1) {
                }

                try {
                    f1.read(recordInfo);

                    /* mark name as deleted by setting name pointer to 0 */
                    if (TrackPoint.readInt(recordInfo, 4) != 0) {
                        // +4 is the record's own offset field; writeInt(0) writes four zero bytes,
                        // so byte order does not matter.
                        f1.seek(m.index + TrackPoint.readInt(recordInfo, 4) + 4);
                        f1.writeInt(0);
                    }
                    
                    /* write new name record */
                    if (name == null || name.equals("")) {
                        /* set name pointer to 0 */
                        f1.seek(m.index + ((m.source.recordVersion <= 6 ? 8 : 9) << 2) + 4);
                        // A null or empty name leaves the marker with no name pointer.
                        f1.writeInt(0);
                    } else {
                        /* write name record to eof, returns it's offset */
                        lastPos = writeNameRecord(f1, m.index, name);
                        
                        /* set name pointer to it's actual location */
                        f1.seek(m.index + ((m.source.recordVersion <= 6 ? 8 : 9) << 2) + 4);
                        // Stored relative to m.index, matching how readName adds m.index.
                        f1.write(TrackPoint.encodeInt(lastPos));
                    }

                    /* mark description as deleted by setting description pointer to 0 */
                    if (TrackPoint.readInt(recordInfo, 8) != 0) {
                        f1.seek(m.index + TrackPoint.readInt(recordInfo, 8) + 4);
                        f1.writeInt(0);
                    }

                    /* write new description record */
                    if (description == null || description.equals("")) {
                        /* set description pointer to 0 */
                        f1.seek(m.index + ((m.source.recordVersion <= 6 ? 8 : 9) << 2) + 8);
                        f1.writeInt(0);
                    } else {
                        /* write description record to eof, returns it's offset */
                        lastPos = writeDescriptionRecord(f1, m.index, description);
                        
                        /* set description pointer to it's actual location */
                        f1.seek(m.index + ((m.source.recordVersion <= 6 ? 8 : 9) << 2) + 8);
                        f1.write(TrackPoint.encodeInt(lastPos));
                    }
                    
                    // Leaves the file positioned at its end.
                    f1.seek(f1.length());
                    
                    if (fileOpened) f1.close();
                } catch (Exception e) {
                    ;
                }

            }
        }
    }
    
    /**
     * Same layout as writeNameRecord, but with type -8.
     */
    private static int writeDescriptionRecord(RandomAccessFile f1, int trackStart, String description) {
        int result = -1;
        
        String unicode = "";
        byte[] descriptionUcs2 = null, recType;            
        
        try {
            /* write description records */
            f1.seek(f1.length());
            result = (int) f1.getFilePointer() - trackStart;
    
            /* write type for description record */
            recType = TrackPoint.encodeInt(-8);
            f1.write(recType);
    
            /* write record description record pointer */
            recType = TrackPoint.encodeInt(result);
            f1.write(recType);
    
            /* convert string to UTF-16LE */
            unicode = description;
            descriptionUcs2 = unicode.getBytes("UTF-16LE");
    
            /* write description length including terminating zero */
            int recordLength = ((unicode.length() + 1) * 2 + 3) >> 2 << 2;
            recType = TrackPoint.encodeInt(recordLength);
            f1.write(recType);
    
            /* write unicode string */
            f1.write(descriptionUcs2, 0, descriptionUcs2.length - 0);
    
            while (recordLength - (descriptionUcs2.length - 0) > 0) {
                f1.writeByte(0);
                recordLength--;
            }
            
            /* seek end of file */
            f1.seek(f1.length());
            
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * read and create the marker's description field from the track file
     * 
     * @param m the marker whose description is need to be read.
     * 
     * @return the description of m
     */
    public static String readDescription(RouteMarker m) {
        // Mirrors readName, using the pointer at byte 8 of the pointer block.
        String result = null; 
        RandomAccessFile f1;
        byte[] recordInfo = new byte[12]; 
        int d;
        byte[] unicode;
        int u;
        boolean fileOpened;
        int lastPos;
        
        if (m.source == null) return result;

        /* seek names record */
        if (m.source.file == null) {
            fileOpened = true;
            f1 = null;
            try {
                f1 = new RandomAccessFile(new File(m.source.path), "rw");
            } catch (Exception e) {}
        } else {
            fileOpened = false;
            f1 = m.source.file;
        }
        
        if (f1 == null) return result;
        
        synchronized(m.source.lock) {
            try {
                /* remember file position */
                lastPos = (int) f1.getFilePointer();
                
                /* seek description pointer record */
                f1.seek(m.index + ((m.source.recordVersion <= 6 ? 8 : 9) << 2));

                /* read description record */
                f1.read(recordInfo);

                /* read description pointer (> 0 if a description exists) */
                if (TrackPoint.readInt(recordInfo, 8) != 0) {

                    /* seek description structure */
                    f1.seek(m.index + TrackPoint.readInt(recordInfo, 8));

                    /* read description structure */
                    f1.read(recordInfo);

                    /* get description length */
                    d = TrackPoint.readInt(recordInfo, 8);

                    /* read UCS2 string (length is >= 2) */
                    if (d >= 0 && d <= f1.length() - f1.getFilePointer()) {
                        unicode = new byte[d];
                        f1.read(unicode, 0, unicode.length);

                        /* go to end of UCS-2 zero */
                        for (u = 0; u + 1 < unicode.length; u += 2) {
                            if (unicode[u] == 0 && unicode[u + 1] == 0) break;
                            if (unicode[u] == 13 && unicode[u + 1] == 0) unicode[u] = 32; 
                        }

                        result = new String(unicode, 0, u, "UTF-16LE");
                    }
                }

                /* restore last file position */
                f1.seek(lastPos);
                if (fileOpened) f1.close();
            } catch (Exception e) {
                ;
            }

        }

        return result;
    }

    /* the loop ends when the index runs past the file list */
    void loadIcons(String directory) {
        // listFiles returning null ends the scan at once through the catch.
        File[] files = new File(directory).listFiles();
        String name = "";
        Bitmap icon;
        
        try {
            for (int i = 0; true; i++) {
                if (files[i].isFile()) {
                    if (files[i].getName().endsWith(".PNG") || files[i].getName().endsWith(".png")) {
                        name = files[i].getName();
                        // Only the last extension is removed: "a.b.png" is stored as "a.b".
                        name = name.substring(0, name.lastIndexOf("."));

                        icon = BitmapFactory.decodeFile(files[i].getAbsolutePath());
                        bitmaps.put(name, icon);
                        
                    }
                } else {
                    // The recursive call has its own catch, so a failure inside a subdirectory
                    // ends only that directory's scan.
                    loadIcons(files[i].getAbsolutePath());
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Hit box is 64 by 64 pixels around the icon centre; when boxes overlap, the last added marker
     * wins.
     */
    public final RouteMarker hitTest(Point position) {
        int i, index = -1, cx, cy;
        
        for (i = 0; i < markers.size(); i++) {
            cx = ((RouteMarker) markers.get(i)).iconRect.left + ((RouteMarker) markers.get(i)).iconRect.right;
            cx = cx >> 1;
            cy = ((RouteMarker) markers.get(i)).iconRect.top + ((RouteMarker) markers.get(i)).iconRect.bottom;
            cy = cy >> 1;
            
            if (position.x >= cx - 32 && position.x <= cx + 32) {
                if (position.y >= cy - 32 && position.y <= cy + 32) {
                    index = i;
                }
            }
        }
        
        if (index != -1) return (RouteMarker) markers.get(index); else return null;

    }

    public final void drawAll(MapViewBase view) {
        /* draw all markers */
        for (int i = 0; i < markers.size(); i++) {
            RouteMarker m = (RouteMarker) markers.get(i); 
            Point sign = new Point();
            Point center = new Point();

            /* determine quadrant between the two points */
            int dx, dy;
            dx = m.points[1].x - m.points[0].x;
            dy = m.points[1].y - m.points[0].y;
            sign.y = sign.x = 0;
            if (dx < 0 && dy < 0) {
                sign.x = 1; sign.y = 1;
            } else if (dx >= 0 && dy < 0) {
                sign.y = 1;
            } else if (dx < 0 && dy >= 0) {
                sign.x = 1;
            }
            
            int minDistance = 20; 
            
            /* get icon name */
            String icon = m.iconName;
            Point[] points = m.points;
            Rect rect = m.iconRect;
            
            minDistance = (int) (minDistance * AppSettings.aspectRatio);
            center.x = 16;
            center.y = 37;
            
            if (center.x < 0) {
                rect.left = points[1].x - sign.x * minDistance;
                rect.top = points[1].y - sign.y * minDistance;
            } else {
                rect.left = (int) (points[0].x - (center.x >> 1) * AppSettings.aspectRatio); 
                rect.top = (int) (points[0].y - (center.y >> 1) * AppSettings.aspectRatio);
                sign.x = sign.y = 0;
            }
            rect.right = rect.left + 32;
            rect.bottom = rect.top + 37; 

            /* save parameters for overlay's marker array */
            Rect iconRect = new Rect();
            Bitmap icon2;
            
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);

            // Falls back to the "unknown" bitmap stored by loadAsync.
            icon2 = (Bitmap) bitmaps.get(icon);
            if (icon2 == null) {
                 icon2 = (Bitmap) bitmaps.get("unknown");
            }

            /* determine source of icon */
            iconRect.top = 0;
            iconRect.left = 0;
            iconRect.right = icon2.getWidth();
            iconRect.bottom = icon2.getHeight();

            /* draw flag marker icon with desired dimensions */
            int tempWidth = 0;
            // Drawn at half the bitmap size times aspectRatio, bottom-centred on points[0], e.g.
            // 32x37 at 1.5 gives 24x27.
            tempWidth = (int) (icon2.getWidth() * AppSettings.aspectRatio / 2);
            rect.left = points[0].x - ((tempWidth >> 1));
            rect.right = rect.left + tempWidth;
            
            /* determine icon image in relation to the icon rect */
            tempWidth = (int) (icon2.getHeight() * AppSettings.aspectRatio / 2);
            rect.top = points[0].y - tempWidth;
            rect.bottom = rect.top + tempWidth; 

            view.canvas.drawBitmap(icon2, iconRect, rect, paint);

            /* draw name of marker */
            if (AppSettings.showMarkerLabels) {
                /* don't draw label if empty string */
                if (m.label != null && !m.label.equals("")) {
                    paint.setColor(Color.BLACK);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(12.0F * AppSettings.aspectRatio);
                    
                    // Labels are drawn only with showMarkerLabels, centred just above the icon.
                    view.canvas.drawText(m.label, m.points[0].x, m.points[0].y - tempWidth, paint);
                }
            }

        }
    }
    
    public final void addMarker(MapViewBase view, String icon, String label, DashedTrackLayer layer, int index, Point[] points) {
        // Markers whose first point lies outside the view (bounds inclusive) are dropped.
        if (points[0].x < 0 || points[0].x > view.baseWidth || points[0].y < 0 || points[0].y > view.baseHeight) return;

        RouteMarker m = new RouteMarker();
        
        /* remember both anchor points */
        m.points[0].x = points[0].x;
        m.points[0].y = points[0].y;
        m.points[1].x = points[1].x;
        m.points[1].y = points[1].y;

        /* force to redefine size of rects with label and icon */
        m.iconRect.left = -1;
        m.labelRect.left = -1;

        /* save base attributes to recreate icon and label rects on show operation */
        m.index = index;
        m.label = label;

        if (icon != null) {
            m.iconName = icon;
        } else {
            m.iconName = null;
        }
        m.label = label;
        
        /* remember the source track */
        m.source = layer;
        
        /* save marker in local store */
        markers.add(m);
    }
    
    
    /**
     * Clears all icons, then stores the fallback before the thread starts so it is present before
     * any scanned icon.
     */
    public final void loadAsync(String directory) {
        bitmaps.clear();
        Bitmap unknown = BitmapFactory.decodeResource(GPSMate.instance.getApplicationContext().getResources(), R.drawable.qm);
        bitmaps.put("unknown", unknown);
        
        new Thread(new IconLoadTask(this, directory)).start();
    }
    
    public final void clear() {
        // Bitmaps are kept; only the placed markers go.
        markers.removeAllElements();
    }
}
