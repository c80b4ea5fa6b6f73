/*
 * Maps between map positions and image pixels using control points. solveAffine needs at least
 * three points and two anchor entries. It reorders points so the first pair's pixel and coordinate
 * deltas share signs, and copies that pair into the anchors. It then fits a forward matrix
 * (projected coordinate to pixel) and an inverse from three points, and derives dx, dy, du, dv and
 * scale. The base toPoint and toCoord work on UTM offsets from the first anchor with rotation
 * terms and scale. planeToScreen and screenToPlane apply the fitted matrices for subclasses that
 * override projectPoint.
 */
package com.brilalix.mapengine;

import android.graphics.Point;

import java.util.Vector;

public abstract class GeoReference
{
	/**
	 * Pixel and coordinate differences between the two anchors, set by solveAffine. toPoint
	 * returns (0, 0) while du or dv is zero, and toCoord returns a zeroed position while dx or dy
	 * is zero.
	 */
	public int dx;
	public int dy;
	public int du;
	public int dv;
	/**
	 * The first anchor is the origin for toPoint and toCoord; solveAffine overwrites fields of the
	 * first two entries but never adds entries.
	 */
	public Vector<ControlPoint> anchors;
	protected double bias;
	/**
	 * Coordinate units per pixel for toPoint and toCoord; starts at 1 and is set by solveAffine.
	 */
	protected double scale;
	/**
	 * Rotation terms, theta for toPoint and phi for toCoord; they are read here but not computed
	 * in this class.
	 */
	public double sinTheta;
	public double cosTheta;
	public double sinPhi;
	public double cosPhi;
	public double originX;
	public double originY;
	/**
	 * solveAffine and reorderByQuadrant reorder these in place, and only the first three feed the
	 * fit.
	 */
	public Vector<ControlPoint> points;

	// projected coordinate -> pixel
	private double m00;
	private double m01;
	private double m10;
	private double m11;
	private double m02;
	private double m12;

	// pixel -> projected coordinate scaled by 1e8
	private double inv00;
	private double inv01;
	private double inv10;
	private double inv11;
	private double inv02;
	private double inv12;

	public GeoReference()
	{
		points = null;
		bias = 0.0D;
		scale = 1.0D;
		points = new Vector();
		anchors = new Vector();
	}

	// degrees, minutes and seconds to 1e-8 radians
	public static final int degreesMinutesToInt(float f, float f1, float f2)
	{
		// 1 degree 30 minutes gives 1745329.25 + 872664.63, truncated to 2617993.
		return (int) (f * 1.7453292519943295E06 + f1 * 29088.820866572158 + f2 * 484.8136811095359);
	}

	/**
	 * Splits on any run of characters other than digits, dots and hemisphere letters. The last
	 * part is taken as the hemisphere, so minutes are added only with three or more parts and
	 * seconds with four or more. A trailing w, W, s or S negates: "12 30 W" gives -(20943951.02 +
	 * 872664.63), truncated toward zero to -21816615. A first part that is not a number throws
	 * NumberFormatException.
	 */
	public static final int parsePart(String s)
	{
		String parts[] = s.split("[^0-9.noeswNOESW]+");
		double d1 = Double.parseDouble(parts[0]) * 1.7453292519943295E06;
		if (parts.length > 2)
			d1 += Double.parseDouble(parts[1]) * 29088.820866572158;
		if (parts.length > 3)
			d1 += Double.parseDouble(parts[2]) * 484.8136811095359;
		boolean flag = parts[parts.length - 1].endsWith("w") || parts[parts.length - 1].endsWith("W") ||
				parts[parts.length - 1].endsWith("s") || parts[parts.length - 1].endsWith("S");
		if (flag)
			d1 = -d1;
		return (int) d1;
	}

	// true if both pairs are ordered the same way on the x and on the y axis
	private static boolean isSameOrientation(Point p1, Point p2, Point p3, Point p4)
	{ return (double) (p1.x - p3.x) * (p2.x - p4.x) > 0.0 && (double) (p1.y - p3.y) * (p2.y - p4.y) > 0.0; }

	/**
	 * Returns false only with fewer than three points, otherwise true whether or not a pair
	 * matched. Pairs are tested in the order (0, 1), (2, 1), (0, 2). A match on (2, 1) swaps the
	 * first and third points, turning [A, B, C] into [C, B, A]; a match on (0, 2) moves the third
	 * to the front, giving [C, A, B].
	 */
	private boolean reorderAnchors()
	{
		boolean reordered = true;

		Point[] _p = { new Point(),new Point() };
		Point[] _u = { new Point(),new Point() };

		if(points.size() < 3)
		{
			reordered = false;
		}
		else
		{
			_p[0].x = points.get(0).tileX;
			_p[0].y = points.get(0).tileY;
			_u[0].x = points.get(0).lonMicro;
			_u[0].y = points.get(0).latMicro;

			_p[1].x = points.get(1).tileX;
			_p[1].y = points.get(1).tileY;
			_u[1].x = points.get(1).lonMicro;
			_u[1].y = points.get(1).latMicro;

			if(!isSameOrientation(_p[0], _u[0], _p[1], _u[1]))
			{
				_p[0].x = points.get(2).tileX;
				_p[0].y = points.get(2).tileY;
				_u[0].x = points.get(2).lonMicro;
				_u[0].y = points.get(2).latMicro;

				if(isSameOrientation(_p[0], _u[0], _p[1], _u[1]))
				{
					try
					{
						ControlPoint tmpCP = points.remove(0);
						points.add(2,tmpCP);
						tmpCP = points.remove(0);
						points.add(1,tmpCP);
					}
					catch (IndexOutOfBoundsException ex)
					{
					}
				}
				else
				{
					_p[0].x = points.get(0).tileX;
					_p[0].y = points.get(0).tileY;
					_u[0].x = points.get(0).lonMicro;
					_u[0].y = points.get(0).latMicro;

					_p[1].x = points.get(2).tileX;
					_p[1].y = points.get(2).tileY;
					_u[1].x = points.get(2).lonMicro;
					_u[1].y = points.get(2).latMicro;

					if (isSameOrientation(_p[0], _u[0], _p[1], _u[1]))
					{
						try
						{
							ControlPoint tmpCP = points.remove(2);
							points.add(0, tmpCP);
						}
						catch (IndexOutOfBoundsException ex)
						{
						}
					}
				}
			}
		}
		return reordered;
	}

	/**
	 * Returns the single scale for any index.
	 */
	double scaleAt(int i)
	{
		return scale;
	}

	public Point toPoint(TrackPoint pos)
	{
		return toPoint(pos, false);
	}

	public Point toPoint(TrackPoint pos, boolean flag)
	{
		Point point = new Point(0, 0);
		// du and dv stay zero until solveAffine sets them, so an unsolved reference maps every
		// position to (0, 0).
		if (du == 0 || dv == 0)
			return point;
		if (scale == 0.0D)
		{
			return point;
		} else
		{
			UtmCoordinate u = new UtmCoordinate();
			// pos doubles as a UTM cache of easting, northing, zoneNumber and bandLetter. The cache
			// is recomputed in the anchor zone unless easting is set and either a coordinate is zero
			// or the cached zone matches. pos is changed in place.
			if (!(pos.easting != 0 && (pos.longitude == 0 || pos.latitude == 0 || pos.zoneNumber == anchors
					.get(0).zone)))
			{
				u.setLatLon(pos.latitude, pos.longitude, (byte) anchors.get(
						0).zone);
				pos.easting = u.getEasting();
				pos.northing = u.getNorthing();
				pos.zoneNumber = (short) u.getZoneNumber();
				pos.bandLetter = (short) u.getBandLetter();
			}
			// Bands up to 'M' are southern; subtracting 1e7 makes northing continuous across the
			// equator. The cached northing in pos stays as it is.
			int northing = pos.northing;
			if (pos.bandLetter <= 77 && pos.bandLetter > 0)
				northing = (int) (northing - 1E7);
			double d1 = pos.easting - (anchors.get(0).lonMicro & 0xffffff);
			double d2 = northing - anchors.get(0).latMicro;
			// Rotates the offset from the first anchor by theta, then divides by scale. With theta
			// 0 and scale 2, an easting 1000 units past the anchor lands 500 pixels right of the
			// anchor's tileX.
			double rx = d1 * cosTheta - d2 * sinTheta;
			double ry = d1 * sinTheta + d2 * cosTheta;
			rx = 1.0D * rx / scale;
			ry = 1.0D * ry / scale;
			point.x = (int) rx + anchors.get(0).tileX;
			point.y = anchors.get(0).tileY + (int) ry;
			return point;
		}
	}

	/**
	 * Returns (100, 100) for any input, so with this version all three projected points in
	 * solveAffine are equal and the fit is refused; MercatorReference overrides it.
	 */
	protected FloatPoint projectPoint(FloatPoint ptIn)
	{
		FloatPoint out = new FloatPoint();
		out.x = 100;
		out.y = 100;
		return out;
	}

	public TrackPoint toCoord(Point point)
	{
		return toCoord(point, false);
	}

	/**
	 * Inverse of toPoint: scales the pixel offset from the first anchor, rotates it by phi and
	 * adds the anchor's easting and northing.
	 */
	public TrackPoint toCoord(Point point, boolean flag)
	{
		TrackPoint pos = new TrackPoint();
		pos.longitude = 0;
		pos.latitude = 0;
		pos.easting = 0;
		pos.northing = 0;
		if (dx == 0 || dy == 0)
			return pos;
		double d1 = point.x - anchors.get(0).tileX;
		double d2 = point.y - anchors.get(0).tileY;
		d1 *= scale;
		d2 *= scale;
		pos.easting = (int) (d1 * cosPhi - d2 * sinPhi);
		pos.easting += (anchors.get(0).lonMicro & 0xffffff);
		pos.northing = (int) (d1 * sinPhi + d2 * cosPhi);
		pos.northing += anchors.get(0).latMicro;
		pos.zoneNumber = (short) anchors.get(0).zone;
		// A negative northing moves into the southern range, so -50000 becomes 9950000 with band
		// 77. UtmCoordinate then sets the actual band letter, and band 78 marks the north.
		if (pos.northing < 0)
		{
			pos.northing += 10000000;
			pos.bandLetter = 77;
		}
		else
			pos.bandLetter = 78;
		UtmCoordinate u = new UtmCoordinate();
		u.setUtm(pos.easting, (byte) pos.zoneNumber, pos.northing,	(char) pos.bandLetter);
		pos.bandLetter = (short) u.getBandLetter();
		pos.longitude = u.getLongitude();
		pos.latitude = u.getLatitude();
		return pos;
	}

	protected final void adjustScale(double d1)
	{
		if(points.get(0).lonMicro <= 0 || !(d1 < degreesMinutesToInt(0.0F, 0.0F, 0.0F)))
		{
			points.get(0);
		}
	}

	/**
	 * The first two points are copied into the anchors before any check, so a false return can
	 * still leave the anchors changed. Returns false when reorderAnchors fails, when two of the
	 * three points share a projected or pixel x or y, or when the anchors share a pixel or
	 * coordinate value on an axis.
	 */
	protected boolean solveAffine()
	{
		if(!reorderAnchors())
			return false;

		anchors.get(0).tileX = points.get(0).tileX;
		anchors.get(0).tileY = points.get(0).tileY;
		anchors.get(0).lonMicro = points.get(0).lonMicro;
		anchors.get(0).latMicro = points.get(0).latMicro;

		anchors.get(1).tileX = points.get(1).tileX;
		anchors.get(1).tileY = points.get(1).tileY;
		anchors.get(1).lonMicro = points.get(1).lonMicro;
		anchors.get(1).latMicro = points.get(1).latMicro;

		FloatPoint fra[] = { new FloatPoint(), new FloatPoint(),new FloatPoint() }; // projected coordinates
		FloatPoint frb[] = { new FloatPoint(), new FloatPoint(),new FloatPoint() }; // pixel coordinates

		fra[0].x = (float) (points.get(0).lonMicro);
		fra[0].y = (float) (points.get(0).latMicro);
		fra[0] = projectPoint(fra[0]);

		fra[1].x = (float) (points.get(1).lonMicro);
		fra[1].y = (float) (points.get(1).latMicro);
		fra[1] = projectPoint(fra[1]);

		fra[2].x = (float) (points.get(2).lonMicro);
		fra[2].y = (float) (points.get(2).latMicro);
		fra[2] = projectPoint(fra[2]);

		frb[0].x = points.get(0).tileX;
		frb[0].y = points.get(0).tileY;

		frb[1].x = points.get(1).tileX;
		frb[1].y = points.get(1).tileY;

		frb[2].x = points.get(2).tileX;
		frb[2].y = points.get(2).tileY;

		boolean qualityProjection = true;

		// A repeated x or y between any two points would zero a denominator in the elimination
		// below, so any repeat stops the fit.
		for (int i = 0; i < 2; i++)
		{
			for (int j = i + 1; j < 3; j++)
			{
				if(fra[i].x == fra[j].x)
					qualityProjection = false;
				if(fra[i].y == fra[j].y)
					qualityProjection = false;
				if(frb[i].x == frb[j].x)
					qualityProjection = false;
				if(frb[i].y == frb[j].y)
					qualityProjection = false;
			}
		}

		if (qualityProjection)
		{
			// Solves pixelX = m00 * X + m01 * Y + m02 by elimination over the three point pairs,
			// then pixelY with m10, m11, m12 the same way.
			this.m01 = (frb[2].x - frb[1].x)/(fra[2].y - fra[1].y - (fra[2].x - fra[1].x) * (fra[1].y - fra[0].y)/( fra[1].x - fra[0].x));
			this.m01 -= (frb[1].x - frb[0].x)/((fra[1].x - fra[0].x) * (fra[2].y - fra[1].y)/(fra[2].x - fra[1].x) - (fra[1].y - fra[0].y));
			this.m00 = (frb[1].x - frb[0].x - m01 * (fra[1].y - fra[0].y))/(fra[1].x - fra[0].x);
			this.m02 = (frb[0].x - m00 * (fra[0].x) - m01 * (fra[0].y));

			this.m11 = (frb[2].y - frb[1].y)/((fra[2].y - fra[1].y) - (fra[2].x - fra[1].x) * (fra[1].y - fra[0].y) / (fra[1].x - fra[0].x));
			this.m11 -= (frb[1].y - frb[0].y) / ((fra[1].x - fra[0].x) * (fra[2].y - fra[1].y) / (fra[2].x - fra[1].x) - (fra[1].y - fra[0].y));
        	this.m10 = (frb[1].y - frb[0].y - m11 * (fra[1].y - fra[0].y)) / (fra[1].x - fra[0].x);
        	this.m12 = (frb[0].y - m10 * (fra[0].x) - m11 * (fra[0].y));

            // The inverse is fitted on values scaled by 1e8; screenToPlane divides that factor
            // back out.
            fra[0].x *= 100000000F;
            fra[0].y *= 100000000F;
            fra[1].x *= 100000000F;
            fra[1].y *= 100000000F;
            fra[2].x *= 100000000F;
            fra[2].y *= 100000000F;

			inv01 = (fra[2].x - fra[1].x)/((frb[2].y - frb[1].y) - (frb[2].x - frb[1].x) * (frb[1].y - frb[0].y) / (frb[1].x - frb[0].x));
			inv01 -= (fra[1].x - fra[0].x)/((frb[1].x - frb[0].x) * (frb[2].y - frb[1].y) / (frb[2].x - frb[1].x) - (frb[1].y - frb[0].y));
        	inv00 = (fra[1].x - fra[0].x - inv01 * (frb[1].y - frb[0].y)) / (frb[1].x - frb[0].x);
			inv02 = (fra[0].x - inv00 * (frb[0].x) - inv01 * (frb[0].y));

			inv11 = (fra[2].y - fra[1].y)/((frb[2].y - frb[1].y) - (frb[2].x - frb[1].x) * (frb[1].y - frb[0].y) / (frb[1].x - frb[0].x));
			inv11 -= (fra[1].y - fra[0].y) / ((frb[1].x - frb[0].x) * (frb[2].y - frb[1].y) / (frb[2].x - frb[1].x) - (frb[1].y - frb[0].y));
        	inv10 = (fra[1].y - fra[0].y - inv11 * (frb[1].y - frb[0].y)) / (frb[1].x - frb[0].x);
        	inv12 = (fra[0].y - inv10 * (frb[0].x) - inv11 * (frb[0].y));
		}

		if(!qualityProjection)
			return false;

		dx = anchors.get(0).tileX - anchors.get(1).tileX;
		dy = anchors.get(0).tileY - anchors.get(1).tileY;

		du = anchors.get(0).lonMicro - anchors.get(1).lonMicro;
		dv = anchors.get(0).latMicro - anchors.get(1).latMicro;

		boolean allReferencePointPresent = dx != 0 && dy != 0 && du != 0 && dv != 0;

		// dv 1000 and dy -50 give 1000 * 0.06378137 / -50 = -1.2756274. scale is set even when the
		// function then returns false.
		scale = dv;
		scale *= 0.06378137D;
		if (dy != 0)
			scale /= dy;
		bias = 0.0D;

		return allReferencePointPresent;
	}

	/**
	 * Picks three points grouped by the 3x3 grid class of their position in a width by height
	 * image and moves them, in pick order, to the front of points. The first point outside the
	 * centre cell fixes the class. Others join if their primary or secondary class matches, and
	 * the scan restarts at index 0 after each pick. It ends with three picks and returns true, or
	 * runs points.get past the end and returns false. An empty list, or all points in the centre
	 * cell, also ends in false.
	 */
	final boolean reorderByQuadrant(int width, int height)
	{
		// class of each cell of a 3x3 grid over the image, -1 for the centre cell
		int primary[] =
		{0, 2, 1, 1, -1, 0, 2, 0, 3 };
		int secondary[] =
		{0, 3, 1, 3, -1, 2, 2, 1, 3 };

		ControlPoint selected[] =
		{ null, null, null };
		int start = 0;
		int quadrant = -1;
		while (true)
		{
			try
			{
				selected[2] = null;
				selected[1] = null;
				selected[0] = null;

				for (int j = start; j < points.size(); j++)
				{
					ControlPoint first = points.get(j);
					// Cell is column + 3 * row with integer division: in a 300 by 300 image, (250,
					// 50) gives cell 2, class 1. Positions at or past width or height give a
					// column or row of 3, and an index past 8 throws and returns false.
					int cell = first.tileX * 3 / width + first.tileY * 3 / height * 3;
					if (primary[cell] != -1)
					{
						quadrant = primary[cell];
						selected[0] = first;
						break;
					}
				}

				points.get(0);
				int i = 0;
				int found = 1;
				while (found < 3)
				{
					ControlPoint candidate = points.get(i);
					int cell = candidate.tileX * 3 / width + candidate.tileY * 3 / height * 3;
					if (candidate != selected[0] && candidate != selected[1] && primary[cell] != -1
							&& (primary[cell] == quadrant || secondary[cell] == quadrant))
					{
						selected[found] = candidate;
						points.get(0);
						i = 0;
						found++;
						continue;
					}
					i++;
				}

				if (found == 3)
				{
					for (int k = 0; k < 3; k++)
					{
						points.remove(selected[k]);
						points.add(k, selected[k]);
					}
					return true;
				}
			}
			catch(IndexOutOfBoundsException ex)
			{
				return false;
			}
			start++;
		}
	}

	/**
	 * Applies the forward matrix from solveAffine, so it means something only after a successful
	 * fit.
	 */
	protected final FloatPoint planeToScreen(FloatPoint floatp)
	{
		FloatPoint out = new FloatPoint();
		out.x = 100;
		out.y = 100;

		out.x = (float)(m01 * floatp.y + m00 * floatp.x + m02);
		out.y = (float)(m10 * floatp.x + m11 * floatp.y + m12);

		return out;
	}

	/**
	 * Applies the inverse matrix, then divides by 1e8 to undo the scaling used in its fit.
	 */
	protected final FloatPoint screenToPlane(FloatPoint floatp)
	{
		FloatPoint out = new FloatPoint();

		out.x = (float)(inv01 * floatp.y + inv00 * floatp.x + inv02);
		out.y = (float)(inv10 * floatp.x + inv11 * floatp.y + inv12);
		out.x = out.x / 100000000;
		out.y = out.y / 100000000;
		return out;
	}
}
