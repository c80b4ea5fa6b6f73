/*
 * Draws a stored tour as a chain of arrow-shaped marks along its path, in a colour picked from a
 * fixed palette or given directly. initialize sets the defaults for both constructors and builds
 * the shared dash shape once. draw skips the work when the track's bounds lie outside the view;
 * otherwise it hands the layer to TrackPathPainter and strokes the path that comes back. Colour
 * and visibility changes that should persist go through TourFileWriter, which rewrites the tour
 * header only after reading it back succeeds.
 */
package com.brilalix.mapengine;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;

import com.brilalix.gpsmates.AppSettings;

import java.io.File;
import java.io.RandomAccessFile;

public final class DashedTrackLayer extends Overlay
{
    /**
     * Both statics are shared by every instance and are built on the first construction from the
     * AppSettings.aspectRatio value at that moment, so later changes to the ratio do not reach
     * them.
     */
    private static Path dashPath         = null;
    public  static PathEffect dashEffect = null;

    public RandomAccessFile file;
    int mode2;
    private TrackPoint origin;
    private TrackPoint points[];
    public int recordVersion;

    public int colorIndex;
    private int color;
    /**
     * 24-bit RGB values that draw splits with shifts of 16 and 8 and a low-byte mask; colorIndex
     * indexes this table, and -3 marks a colour that is not in it.
     */
    private static final int palette[] = {0xff0000, 0, 0xffff00, 0x00ff00, 0xffff, 0xff00ff, 0xff};
    private Rect extent;
    TrackPoint minPoint;
    public TrackPoint lastPoint;
    public Rect trackBounds;
    public Object lock;
    public String dateText;

    public DashedTrackLayer()
    {
        initialize(null, null);
    }

    public DashedTrackLayer(String pathName, String importName)
    {
        initialize(pathName, importName);
    }

    private void initialize(String pathName, String importName)
    {
        mode = 1;
        valid = true;
        minPoint = new TrackPoint();
        lastPoint = new TrackPoint();
        minPoint.index = -1;
        lastPoint.index = -1;
        if (pathName != null)
            label = pathName;
        if (importName != null)
            path = importName;
        description = com.android.vending.licensing.p.c();
        file = null;
        mode2 = 0;
        origin = new TrackPoint();
        points = new TrackPoint[2];
        points[0] = new TrackPoint();
        points[1] = new TrackPoint();
        recordVersion = 9;
        colorIndex = 0;
        color = palette[0];
        extent = new Rect();
        // Left and bottom start at the +300 value and right and top at -300, an inverted box with
        // no area; draw treats a left edge still at the +300 value as bounds not yet known.
        extent.left = GeoReference.degreesMinutesToInt(300.0F, 0.0F, 0.0F);
        extent.right = GeoReference.degreesMinutesToInt(-300.0F, 0.0F, 0.0F);
        extent.bottom = GeoReference.degreesMinutesToInt(300.0F, 0.0F, 0.0F);
        extent.top = GeoReference.degreesMinutesToInt(-300.0F, 0.0F, 0.0F);
        trackBounds = new Rect();
        trackBounds.left = GeoReference.degreesMinutesToInt(300.0F, 0.0F, 0.0F);
        trackBounds.right = GeoReference.degreesMinutesToInt(-300.0F, 0.0F, 0.0F);
        trackBounds.bottom = GeoReference.degreesMinutesToInt(300.0F, 0.0F, 0.0F);
        trackBounds.top = GeoReference.degreesMinutesToInt(-300.0F, 0.0F, 0.0F);
        lock = new Object();
        // The mark spans x 0 to 6 and y -2 to 2 in aspect-ratio units and points along +x; ROTATE
        // turns each copy to follow the path, and the advance of 6 places the marks end to end.
        if (dashPath == null)
        {
            dashPath = new Path();
            dashPath.moveTo(AppSettings.aspectRatio *  2, 0);
            dashPath.lineTo(0,                AppSettings.aspectRatio * -2);
            dashPath.lineTo(AppSettings.aspectRatio *  4, AppSettings.aspectRatio * -2);
            dashPath.lineTo(AppSettings.aspectRatio *  6, 0);
            dashPath.lineTo(AppSettings.aspectRatio *  4, AppSettings.aspectRatio *  2);
            dashPath.lineTo(0,                AppSettings.aspectRatio *  2);
        }
        if (dashEffect == null)
        {
            dashEffect = new PathDashPathEffect(dashPath, AppSettings.aspectRatio * 6, 0, PathDashPathEffect.Style.ROTATE);
        }
    }

    public final TrackPoint getOrigin() {
        return origin;
    }

    @Override
    public final void addView(MapController mapcontroller) {
        views[0] = mapcontroller;
    }

    @Override
    public final void draw(MapController mapcontroller, Rect bounds) {
        // Draws when the bounds are missing, still at the sentinel, or overlap the view; the
        // overlap test takes top as the larger value, so it compares top with the view's bottom.
        if (trackBounds == null || trackBounds.left == GeoReference.degreesMinutesToInt(300.0F, 0.0F, 0.0F) || ((trackBounds.right >= mapcontroller.viewBounds.left) && (trackBounds.left <= mapcontroller.viewBounds.right) && (trackBounds.top >= mapcontroller.viewBounds.bottom) && (trackBounds.bottom <= mapcontroller.viewBounds.top))) {
            TrackPathPainter trackpathpainter = new TrackPathPainter(this, mapcontroller, bounds);
            // The weight stays 3 above scale 5000, is 15000 / scale at or below it, and is capped
            // at 6, so scale 5000 gives 3, 3000 gives 5, and 1000 gives 15, cut to 6.
            int weight = 3;

            if (mapcontroller.camera.scale <= 5000)
                weight = 15000 / mapcontroller.camera.scale;
            if (weight > 6) {
                weight = 6;
            }
            Paint paint = new Paint();

            paint.setPathEffect(dashEffect);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(weight * AppSettings.aspectRatio);
            paint.setARGB(255, color >> 16, color >> 8, color & 0xff);
            mapcontroller.canvas.drawPath(trackpathpainter.path, paint);
        }
    }

    public final void setOrigin(TrackPoint origin) {
        this.origin = origin;
    }

    @Override
    public final void setVisible(boolean visible) {
        // Calls the base method directly with store false, so plain show and hide never rewrite
        // the tour header.
        super.applyVisibility(visible, true, false);
    }

    @Override
    public final void applyVisibility(boolean visible, boolean apply, boolean store) {
        super.applyVisibility(visible, apply, store);
        // The header is rewritten only when TourFileWriter.readHeader returns true for this layer;
        // otherwise the change stays in memory.
        if (store)
            if (TourFileWriter.readHeader(this, true)) {
                TourFileWriter.writeTourHeader(this);
            }
    }

    /**
     * Out-of-range indexes are ignored; unlike applyPaletteIndex, this leaves the tour file alone.
     */
    public final void setPaletteIndex(int index) {
        if (index >= 0 && index < palette.length) {
            colorIndex = index;
            color = palette[index];
        }
    }

    @Override
    public final void setLabel(String name) {
        // The new name is p.c(path) plus '/' plus the label and .TUR; path, label and the map
        // refresh change only after the rename succeeds.
        String dirPath = com.android.vending.licensing.p.c(path) + '/';
        String filePath = dirPath + name;

        filePath += ".TUR";
        if (new File(path).renameTo(new File(filePath))) {
            path = filePath;
            super.setLabel(name);
            AppState.getInstance().refreshMaps(mode);
        }
    }

    @Override
    public final boolean removeView(MapController mapcontroller) {
        views[0] = null;
        return false;
    }

    public final void applyPaletteIndex(int index) {
        if (index >= 0 && index < palette.length) {
            colorIndex = index;
            color = palette[index];
            if (TourFileWriter.readHeader(this, true))
                TourFileWriter.writeTourHeader(this);
        }
    }

    /**
     * A palette colour selects its index; any other colour is kept with colorIndex -3, so
     * setColor(0x123456) stores 0x123456 with index -3.
     */
    public final void setColor(int color) {
        int i;
        for (i = 0; i < palette.length; i++) {
            if (color == palette[i]) {
                colorIndex = i;
                this.color = color;
                break;
            }
        }
        if (i == palette.length) {
            this.color = color;
            colorIndex = -3;
        }
    }

    public final int getColor() {
        // A non-negative index takes precedence over the stored colour.
        return colorIndex >= 0 ? palette[colorIndex] : color;
    }
}
