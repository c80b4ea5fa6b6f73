/*
 * Fits a rotation and scale between tile positions and UTM metres from the first two points. Both
 * points are projected into one UTM zone and copied into the first two anchors. Their differences
 * give a scale and an angle, whose sines and cosines are stored in the inherited fields. The
 * result is true only when the points differ on all four axes.
 */
package com.brilalix.mapengine;

public final class AffineCalibration extends GeoReference
{

	@Override
	protected final boolean solveAffine()
	{
		boolean result = false;

		UtmCoordinate utm1 = new UtmCoordinate(points.get(0).latMicro, points.get(0).lonMicro);
		UtmCoordinate utm2 = new UtmCoordinate(points.get(1).latMicro, points.get(1).lonMicro);

		// Points more than one zone apart are rejected; the method returns false and leaves the
		// anchors untouched.
		if (Math.abs(utm1.getZoneNumber() - utm2.getZoneNumber()) < 2)
		{
			anchors.get(0).tileX = points.get(0).tileX;
			anchors.get(0).tileY = points.get(0).tileY;
			anchors.get(0).lonMicro = utm1.getEasting();
			anchors.get(0).zone = (char) utm1.getZoneNumber();
			anchors.get(0).latMicro = utm1.getNorthing();
			// Bands up to 'M' lose the 10,000,000 false northing, so both hemispheres share one
			// continuous northing axis.
			if (utm1.getBandLetter() <= 'M') anchors.get(0).latMicro -= 10000000;

			// Re-projects the second point in the first point's zone, so both eastings are
			// measured from the same central meridian.
			utm2.setLatLon(points.get(1).latMicro, points.get(1).lonMicro, utm1.getZoneNumber());
			anchors.get(1).tileX = points.get(1).tileX;
			anchors.get(1).tileY = points.get(1).tileY;
			anchors.get(1).lonMicro = utm2.getEasting();
			anchors.get(1).zone = (char) utm2.getZoneNumber();
			anchors.get(1).latMicro = utm2.getNorthing();
			if (utm2.getBandLetter() <= 'M') anchors.get(1).latMicro -= 10000000;

			dx = anchors.get(0).tileX - anchors.get(1).tileX;
			dy = anchors.get(0).tileY - anchors.get(1).tileY;
			du = (anchors.get(0).lonMicro - anchors.get(1).lonMicro);
			dv = (anchors.get(0).latMicro - anchors.get(1).latMicro);

			result = (dx != 0) && (dy != 0) && (du != 0) && (dv != 0);

			// Scale is UTM distance over tile distance: tile delta (3,4) and UTM delta (30,40)
			// give sqrt(2500/25) = 10, and coincident tiles leave it at 0.
			scale = (double) dx * (double) dx + (double) dy * (double) dy;
			if (scale != 0) scale = ((double) du * (double) du + (double) dv * (double) dv) / scale;
			scale = Math.sqrt(scale);

			int ix = du;
			int iy = dv;
			double targetAngle, sourceAngle;

			bias = 0;

			if (dx != 0)
			{
				if (ix != 0)
				{
					targetAngle = iy;
					targetAngle /= (double) ix;
					targetAngle = Math.atan(targetAngle);
					sourceAngle = dy;
					sourceAngle /= (double) dx;
					sourceAngle = Math.atan(sourceAngle);
					// The bias is the angle between the two lines, and it stays 0 when either
					// slope's denominator is zero.
					bias = targetAngle - sourceAngle;
				}
			}

			sinTheta = Math.sin(-bias);
			cosTheta = Math.cos(-bias);
			sinPhi = Math.sin(+bias);
			cosPhi = Math.cos(+bias);

		}

		return result;
	}

}
