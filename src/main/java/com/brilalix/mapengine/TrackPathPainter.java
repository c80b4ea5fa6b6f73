/*
 * Reads a whole tour file through TrackReader and turns its points into one android Path in screen
 * coordinates, projected by the MapController. checkSegmentHeader picks blocks by comparing their
 * bounds with the view. addPoint extends the path and starts new subpaths on break flags. When
 * tour markers are shown, recordSize places MarkerLayer markers for name records. All of this runs
 * inside the constructor's readAll call, so path is complete once construction returns.
 */
package com.brilalix.mapengine;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.brilalix.gpsmates.AppSettings;

public final class TrackPathPainter extends TrackReader {

	TrackPathPainter(DashedTrackLayer tour, MapController projection, Rect rect) {
		super(tour);

		tourData = tour;
		this.projection = projection;
		path = new Path();
		points = new Point[2];
		points[0] = new Point();
		points[1] = new Point();
		segmentCoords = new float[4];
		segmentStart = false;
		pendingBreak = false;
		// Starts at 3 and grows as scale falls below 5000, capped at 6: scale 5000 gives 3, 2500
		// gives 6, and 1000 gives 15, which is cut to 6.
		simplifyStep = 3;
		if (this.projection.camera.scale <= 5000)
			simplifyStep = simplifyStep * 5000 / this.projection.camera.scale;
		if (simplifyStep > 6)
			simplifyStep = 6;
		// Must come last, because the reader callbacks use projection, path and points.
		readAll();
	}

	public Path path;

	private DashedTrackLayer tourData;
	private MapController projection;
	private Point points[];
	private float segmentCoords[];
	private boolean pendingBreak;
	private int simplifyStep;
	private boolean segmentStart;
	/**
	 * Visibility of the previous block; it is static, so every painter shares it.
	 */
	private static int lastVisibility = RESULT_SKIP;

	@Override
	protected final int checkSegmentHeader(BoundsRecord hdr) {
		int result = 0;
		if (hdr.bounds.right >= projection.viewBounds.left && hdr.bounds.top <= projection.viewBounds.right
				&& hdr.bounds.bottom >= projection.viewBounds.bottom && hdr.bounds.left <= projection.viewBounds.top)
			result = RESULT_OK;
		// The first hidden block after a visible one still returns RESULT_OK, and the first
		// visible block after a hidden one returns RESULT_SKIP. lastVisibility always keeps the
		// raw result.
		if (lastVisibility == RESULT_OK && result == 0) {
			lastVisibility = result;
			result = RESULT_OK;
		} else if (lastVisibility == 0 && result == RESULT_OK) {
			lastVisibility = result;
			result = RESULT_SKIP;
		} else
			lastVisibility = result;

		return result;
	}

	@Override
	protected final int skipPayload(byte[] buffer, int recordOffset, int available) {

		return super.skipPayload(buffer, recordOffset, available);
	}

	@Override
	protected final int recordSize(byte[] buffer, int recordOffset) {
		int index = 0;
		int size;
		int skip = 0;

		int tag = TrackPoint.readInt(buffer, recordOffset) & 0x1fffffff;

		Point p[] = new Point[3];

		for (int i = 0; i < p.length; i++) {
			p[i] = new Point();
		}

		// Names and markers are handled only when the reader's last point index is -1; otherwise
		// the size comes straight from TrackReader.
		if (file.lastPoint.index != -1)
			return super.recordSize(buffer, recordOffset);

		p[2].y = p[2].x = 0;

		// index counts the ints ahead of the name text. writeName's tag 0xC0000FFF has both high
		// bits set, giving 3, so the name starts at (3 + 1) * 4 = 16 bytes, after the tag and
		// three zeros.
		if ((TrackPoint.readInt(buffer, recordOffset) & 0x40000000) != 0)
			index++;
		index++;// default
		if ((TrackPoint.readInt(buffer, recordOffset) & 0x80000000) != 0)
			index++;

		p[0] = points[1];

		// dy is old y minus new y. The marker anchor p[1] sits 10 pixels off the last point:
		// moving from (0,0) to (5,-5) gives dx 5, dy 5, anchor (15,5) and p[2] (0,0). p[2].x and
		// p[2].y flag a negative dx and dy.
		int dx = points[1].x - points[0].x;
		int dy = points[0].y - points[1].y;

		if (dx >= 0 && dy >= 0) {
			p[1].x = points[1].x + 10;
			p[1].y = points[1].y + 10;
		} else if (dx < 0 && dy >= 0) {
			p[1].x = points[1].x - 10;
			p[1].y = points[1].y + 10;
			p[2].x = 1;
		} else if (dx < 0 && dy < 0) {
			p[1].x = points[1].x - 10;
			p[1].y = points[1].y - 10;
			p[2].x = 1;
			p[2].y = 1;
		} else {
			p[1].x = points[1].x + 10;
			p[1].y = points[1].y - 10;
			p[2].y = 1;
		}

		String name = null;
		if (version >= 6 && (TrackPoint.readInt(buffer, recordOffset) & 0x80000000) != 0 && AppSettings.showTourMarkers) {
			RouteMarker rm = new RouteMarker();
			rm.source = file;
			rm.index = fileOffset;

			name = MarkerLayer.readName(rm);
		}

		// The mask 0x1fffffff drops the flag bits of 0xC0000FFF, leaving 0xfff; the text ends at
		// its first zero byte or after 32 bytes.
		if (tag == 0xfff && AppSettings.showTourMarkers) {
			while (buffer[recordOffset + (index + 1) * 4 + skip] != 0) {
				skip++;
				if (skip >= 32)
					break;
			}
			String str = new String(buffer, recordOffset + (index + 1) * 4, skip);
			MarkerLayer.getInstance().addMarker(projection, str, name, tourData, fileOffset, p);
		}
		size = super.recordSize(buffer, recordOffset);

		return size;
	}

	@Override
	protected final int skipChunk(byte[] buffer, int recordOffset, int available) {

		// Chunk skipping goes to the base class's skipPayload.
		return super.skipPayload(buffer, recordOffset, available);
	}

	@Override
	protected final void addPoint(TrackPoint p) {
		// points[0] becomes the previous screen point unless a break is pending; a segment start
		// overrides that.
		if (pendingBreak == false)
			points[0] = points[1];
		if (segmentStart)
			points[0] = points[1];

		points[1] = projection.toScreenPoint(p);

		if (segmentStart && pendingBreak) {
			points[0] = points[1];

			path.moveTo(points[1].x, points[1].y);
		}

		pendingBreak = false;
		if (pointCount == 0) {
			points[0] = points[1];
			path.moveTo(points[1].x, points[1].y);

		}
		// Index -9 carries no flags; otherwise 0x08000000 starts a new subpath at this point.
		if (p.index != -9 && (p.index & 0x08000000) != 0) {
			points[0] = points[1];
			path.moveTo(points[1].x, points[1].y);
			segmentStart = true;
		}

		// The condition reduces to index -9, or neither 0x08000000 nor 0x04000000 set; only then
		// is a line drawn, even to the same pixel.
		if (((points[0].x != points[1].x || points[0].y != points[1].y) || p.index == -9
				|| (p.index & 0xc000000) == 0) && (p.index == -9 || (p.index & 0xc000000) == 0)) {

			segmentCoords[0] = points[0].x;
			segmentCoords[1] = points[0].y;
			segmentCoords[2] = points[1].x;
			segmentCoords[3] = points[1].y;

			path.lineTo(points[1].x, points[1].y);

			segmentStart = false;
			pendingBreak = false;
		}
		// 0x04000000 marks a break before the next point; if segmentStart is also set, that point
		// begins a new subpath.
		if (p.index != -9 && (p.index & 0x4000000) != 0)
			pendingBreak = true;

		pointCount++;
	}

}
