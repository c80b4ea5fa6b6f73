/*
 * Draws a bitmap decoded from the file at path as a map layer and frames it on screen. The bitmap
 * is decoded once, when the first view attaches, and tmpRect then holds its extent. On each frame,
 * draw maps the screen rect into the pixel space of transform and clamps it to the view and image
 * extents. It stores the clip origin in offsetX and offsetY, and drawBitmap maps that clip back to
 * screen space. drawBorder outlines the extent in a colour that shows the layer state and writes
 * label at its lower left.
 */
package com.brilalix.mapengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.FileInputStream;

/**
 * Draws the bitmap read from the file at path over the map, placed through transform, and
 * outlines its extent with a coloured border and a label.
 */
public class BitmapOverlay extends MapOverlay
{
	/**
	 * Shared by drawBorder for the outline strokes and the label; colour and style are set again
	 * before each use.
	 */
	private Paint paint = new Paint();

	/**
	 * Origin of the visible clip inside the bitmap; draw writes these just before drawBitmap reads
	 * them.
	 */
	protected int offsetX;
	protected int offsetY;

	/**
	 * The extent starts empty and is filled only when a bitmap decodes in addView.
	 */
	public BitmapOverlay()
	{
		tmpRect.left = 0;
		tmpRect.right = 0;
		tmpRect.top = 0;
		tmpRect.bottom = 0;
		mode = 0;
	}

	@Override
	public void addView(MapController m)
	{
		// Only the first attachment reads and decodes the file; later views just take a slot.
		if (isAttached())
			super.addView(m);
		else
		{
			super.addView(m);
			try (FileInputStream stream = new FileInputStream(path))
			{
				// Decoding happens only when the first view attaches. Read and decode errors are
				// ignored, and a null tag leaves tmpRect at zero.
				tag = BitmapFactory.decodeStream(stream);
			} catch (Exception e)
			{
			}

			if (tag != null)
			{
				// The extent spans the whole view with top = viewHeight and bottom = 0, so top is
				// the larger value, matching the clamps in draw.
				tmpRect.left = 0;
				tmpRect.bottom = 0;
				tmpRect.right = viewWidth;
				tmpRect.top = viewHeight;
			}
		}
	}

	@Override
	public void draw(MapController mapView, Rect rect)
	{
		drawBorder(mapView);

		if (isActive() && getVisible() && valid)
		{
			// A slot of Integer.MIN_VALUE ends the draw before any bitmap work.
			int slot = getSlot(mapView.camera.scale);
			if (slot == Integer.MIN_VALUE)
				return;

			Rect r = toTileRect(mapView, rect);

			if (getVisible())
			{
				if (!isAttached())
					return;

				// A clip wholly outside 0..viewWidth by 0..viewHeight draws nothing. With
				// viewWidth 1000, viewHeight 800 and r of left -50, right 600, bottom 100, top
				// 900, r passes and is clamped to left 0 and top 800, giving offsetX 0 and offsetY
				// 0.
				if (r.left >= viewWidth || r.right < 0 || r.bottom >= viewHeight || r.top < 0)
				{
					return;
				}
				else
				{
					if (r.left < 0)
						r.left = 0;
					if (r.right > viewWidth)
						r.right = viewWidth;
					if (r.bottom < 0)
						r.bottom = 0;
					if (r.top > viewHeight)
						r.top = viewHeight;

					// Clamp to the view first, then to the image bounds in tmpRect.
					if(r.left < tmpRect.left)
						r.left = tmpRect.left;
					if(r.right > tmpRect.right)
						r.right = tmpRect.right;
					if(r.bottom < tmpRect.bottom)
						r.bottom = tmpRect.bottom;
					if(r.top > tmpRect.top)
						r.top = tmpRect.top;

					// Bitmap rows grow downward, so offsetY counts from tmpRect.top. A top of
					// 1000 and an r.top of 800 give an offsetY of 200.
					offsetX = r.left - tmpRect.left;
					offsetY = tmpRect.top - r.top;

					if (tag != null)
					{
						drawBitmap(mapView, r);
					}
				}
			}
			else
			{
				return;
			}
			drawBorder(mapView);
		}
	}

	/**
	 * Takes the screen rect's corners to map positions, then to pixel coordinates of transform;
	 * r.top comes from rect.top and r.bottom from rect.bottom.
	 */
	final Rect toTileRect(MapController mapView, Rect rect)
	{
		Rect r = new Rect();
		Point p1 = new Point();
		Point p2 = new Point();

		p1.x = rect.left;
		p1.y = rect.top;
		p2.x = rect.right;
		p2.y = rect.bottom;
		TrackPoint p3 = mapView.pointToPosition(p1);
		TrackPoint p4 = mapView.pointToPosition(p2);
		p1 = transform.toPoint(p3);
		p2 = transform.toPoint(p4);
		r.left = p1.x;
		r.top = p1.y;
		r.right = p2.x;
		r.bottom = p2.y;
		return r;
	}

	@Override
	public boolean removeView(MapController m)
	{
		return super.removeView(m);
	}

	/**
	 * Inverse of toTileRect: pixel corners go through transform.toCoord to positions, then to
	 * screen points.
	 */
	final Rect toScreenRect(MapController mapView, Rect rect)
	{
		Point point = new Point();
		Point point1 = new Point();
		Rect r = new Rect();
		point.x = rect.left;
		point.y = rect.top;
		point1.x = rect.right;
		point1.y = rect.bottom;
		TrackPoint pos1 = transform.toCoord(point);
		TrackPoint pos2 = transform.toCoord(point1);
		point = mapView.screenToMapPoint(pos1);
		point1 = mapView.screenToMapPoint(pos2);
		r.left = point.x;
		r.top = point.y;
		r.right = point1.x;
		r.bottom = point1.y;
		return r;
	}

	void drawBorder(MapController m)
	{
		UtmCoordinate u = new UtmCoordinate();
		TrackPoint pos = new TrackPoint();
		// The camera centre is converted to UTM in the zone of the first anchor, so
		// transform.anchors needs at least one entry.
		u.setLatLon(m.camera.centerLatitude, m.camera.centerLongitude, (byte) transform.anchors
				.get(0).zone);
		pos.longitude = m.camera.centerLongitude;
		pos.latitude = m.camera.centerLatitude;
		pos.easting = u.getEasting();
		pos.northing = u.getNorthing();
		pos.zoneNumber = (short) u.getZoneNumber();
		pos.bandLetter = (short) u.getBandLetter();
		transform.toPoint(pos);
		Point point1;
		Point point2;
		int color = !valid ? Color.RED : !getVisible() ? Color.YELLOW
				: this == m.getActiveLayer() ? 0xff00a000 : Color.BLACK;

		// Opposite corners of the extent in pixel space are taken to screen space through
		// transform and the map view.
		point1 = new Point(0, viewHeight);
		point2 = new Point(viewWidth, 0);

		Rect textRect = new Rect();

		point1 = m.screenToMapPoint(transform.toCoord(point1));
		point2 = m.screenToMapPoint(transform.toCoord(point2));

		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		m.canvas.drawRect(
				point1.x, point1.y, point2.x, point2.y, paint);

		m.canvas.drawRect(
				point1.x + 1 + 1, point1.y - 1 - 1, point2.x - 1 - 1,
				point2.y + 1 + 1, paint);

		// Only left and bottom place the label: 4 pixels in from the leftmost corner, baseline 1
		// pixel above the largest outline y.
		textRect.left = Math.min(point1.x, point2.x) + 2 + 2;
		textRect.bottom = Math.max(point1.y, point2.y) - 2 + 1;
		textRect.right = Math.max(point1.x, point2.x) - 2 - 2;
		textRect.top = textRect.bottom - 20;

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(18.0F);
		m.canvas.drawText(label, textRect.left, textRect.bottom, paint);
	}

	/**
	 * Source r2 is the clip in bitmap pixels, starting at offsetX, offsetY with the clip's width
	 * and height (r.top - r.bottom). Destination r1 is that clip on screen, so Canvas scales it to
	 * fit. With r of left 0, right 600, bottom 100, top 800 and both offsets 0, r2 is 0, 0, 600,
	 * 700.
	 */
	protected void drawBitmap(MapController mapView, Rect r)
	{
		Rect r1 = toScreenRect(mapView, r);
		Paint p1 = new Paint();
		Rect r2 = new Rect(r);
		r2.left = offsetX;
		r2.top = offsetY;
		r2.right = r2.left + (r.right - r.left);
		r2.bottom = r2.top + (r.top - r.bottom);
		mapView.canvas.drawBitmap(((Bitmap) tag), r2, r1, p1);
	}
}
