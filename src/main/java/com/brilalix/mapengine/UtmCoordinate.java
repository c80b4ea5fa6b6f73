/*
 * Projects latitude and longitude to UTM easting, northing, zone and band with a series expansion,
 * and inverts UTM back to latitude and longitude by refining a footpoint latitude. The integer
 * constructor and setLatLon divide by 1.7453292519943295E6 to get degrees and then call
 * computeUtm. setUtm runs the inverse. Both paths fill the same fields the getters read. The
 * getters truncate to int, so the 0.5 added in computeUtm rounds easting and northing.
 */
package com.brilalix.mapengine;

/**
 * Converts between latitude/longitude (WGS84) coordinates and UTM coordinates.
 */
public final class UtmCoordinate
{
	private double latitude;

	private double longitude;
	private double easting;
	private double northing;
	private byte zoneNumber;
	private char bandLetter;
	private Datum datum;
	private static char[] bandLetters = { 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
			'W', 'X' };

	/**
	 * Leaves easting, northing, zone and band at their defaults, since nothing is projected until
	 * a setter runs.
	 */
	public UtmCoordinate()
	{
		latitude = 0;
		longitude = 0;
		datum = new DefaultDatum();
	}

	public UtmCoordinate(int latitude, int longitude)
	{
		this.latitude = latitude / 1.7453292519943295E6;
		this.longitude = longitude / 1.7453292519943295E6;
		datum = new DefaultDatum();
		computeUtm((byte) 100);
	}

	/**
	 * Latitudes from 72 up to 84 give 'X', and latitudes outside -80 to 84 give '*'. Any other
	 * latitude steps from 'C' in 8-degree bands, so 50 gives (130/8) = 16, which is 'U'.
	 */
	private static char latBand(double lat)
	{
		if ((lat < 84.0) && (lat >= 72.0))
		{
			return bandLetters[19];
		}
		else if ((lat >= 84.) || (lat < -80.))
		{
			return ('*');
		}
		else
		{
			double l = (lat + 80.0) / 8.0;
			return bandLetters[(int) l];
		}
	}

	/**
	 * Gives the meridian's radius of curvature, a(1−es)/(1−es·sin²φ)^1.5, with es as the squared
	 * eccentricity.
	 */
	private final static double meridianRadius(double equatorialRadius, double es, double rlat)
	{
		double dsin;
		double dl;

		dsin = Math.sin(rlat);
		dl = Math.sqrt(1.0 - dsin * dsin * es);
		return (equatorialRadius * (1.0 - es)) / (dl * (dl * dl));
	}

	/**
	 * Gives the meridian arc length from the equator as a sine series in the latitude, using
	 * series coefficients supplied by the caller.
	 */
	private final static double meridianArc(double eqr, double e2, double e4, double e6, double e8, double rlat)
	{
		double dl, result;

		dl = eqr * rlat - e2 * Math.sin(2.0 * rlat) + e4 * Math.sin(4.0 * rlat) - e6 * Math.sin(6.0 * rlat)
				+ e8 * Math.sin(8.0 * rlat);
		result = dl;
		return result;
	}

	private final static double primeVerticalRadius(double equatorialRadius, double es, double lat)
	{
		double dsin, dcos, dl;

		dsin = Math.sin(lat);
		dl = 1 - es * (dsin * dsin);

		dcos = (equatorialRadius) / (Math.sqrt(dl));

		return dcos;
	}

	private void computeUtm(byte zone)
	{
		if (longitude > 180)
		{
			longitude += -360;
		}
		else if (longitude < -180)
		{
			longitude += 360;
		}

		// The zone comes from 6-degree strips: -3 gives (int)(-0.5)+30 = 30 and 3 gives 0+31 = 31.
		// Because the cast truncates toward zero, the two signs need different offsets.
		if (longitude <= 0.0)
		{
			zoneNumber = (byte) ((int) (longitude / 6.0) + 30);
		}
		else
		{
			zoneNumber = (byte) ((int) (longitude / 6.0) + 31);
		}

		bandLetter = latBand(latitude);

		/* a zone of 100 selects the zone derived from the longitude */
		if (zone != 100)
		{
			zoneNumber = zone;
		}
		else
		{
			// Copying the derived zone back lets the central-meridian term below use it.
			zone = zoneNumber;
		}

		final double DEG_2_RAD = 0.017453292519943295;

		final double rlat = latitude * DEG_2_RAD;
		final double rlon = DEG_2_RAD * longitude;
		/* longitude relative to the central meridian of the zone */
		final double cm = rlon - (zone * 6 - 183) * DEG_2_RAD;

		final double slat = Math.sin(rlat);
		final double clat = Math.cos(rlat);
		final double tlat = slat / clat;
		final double eta2 = 0.006739496742276434 * (clat * clat);
		final double vr = primeVerticalRadius(6378137.0, 0.006694379990141316, rlat);

		// Southern latitudes get the 10,000,000 false northing, and the result is capped at
		// 9,999,999 below. The trailing 0.5 rounds under the int cast in getNorthing.
		northing = meridianArc(6.367449145823415E6, 16038.508662976265, 16.832613263150265, 0.021984404134262194,
				3.114837105572334e-05, rlat) * 0.9996 + (rlat < 0.0 ? 1.0E7 : 0.0)
				+ cm * cm * (vr * slat * clat * 0.9996 / 2.0) + cm * cm * cm * cm
				* (vr * slat * (clat * clat * clat) * 0.9996 * (5.0 - tlat * tlat + 9.0 * eta2 + 4.0 * (eta2 * eta2)) / 24.0)
				+ cm * cm * cm * cm * cm * cm + 0.5;

		// The 500,000 offset puts the central meridian at easting 500,000. Zone 31 at longitude 3
		// gives cm = 0 and an easting of 500,000.
		easting = vr * (clat * clat * clat) * (1.0 - tlat * tlat + eta2) / 6.0 * (cm * cm * cm)
				+ (vr * clat * 0.9996 * cm + 500000.0) + 0.5;

		if ((northing) >= (9.999999E6))
		{
			northing = (9.999999E6);
		}

	}

	public final int getEasting()
	{
		return (int) easting;
	}

	public final UtmCoordinate setUtm(int x, byte z, int y, char b)
	{
		easting = x;
		northing = y;
		zoneNumber = z;
		bandLetter = b;
		final double DEG_2_RAD = 0.017453292519943295;
		final double RAD_2_DEG = 57.29577951308232;

		final double falseNorthing;

		/* southern hemisphere bands carry the false northing */
		if (((bandLetter <= 'M') && (bandLetter >= 'C')) || ((bandLetter <= 'm') && (bandLetter >= 'c')))
		{
			falseNorthing = 10000000;
		}
		else
		{
			falseNorthing = 0.0;
		}

		double arcDistance = northing - falseNorthing;
		arcDistance = arcDistance / (0.9996);

		// The starting guess divides the arc distance by the meridian radius at the equator.
		double rlat = arcDistance / (meridianRadius(6378137.0, 0.006694379990141316, 0.0));

		int iterator;

		/* refine the footpoint latitude */
		for (iterator = 0; iterator < 5; iterator++)
		{
			// Each pass adds the remaining arc error divided by the local meridian radius. The
			// five passes are fixed, with no convergence test.
			rlat = (arcDistance - meridianArc(6.367449145823415E6, 16038.508662976265, 16.832613263150265, 0.021984404134262194,
					3.114837105572334e-05, rlat))
					/ (meridianRadius(6378137.0, 0.006694379990141316, rlat)) + rlat;
		}

		final double mr = meridianRadius(6378137.0, 0.006694379990141316, rlat);

		final double vr = primeVerticalRadius(6378137.0, 0.006694379990141316, rlat);

		final double slat = Math.sin(rlat);
		final double clat = Math.cos(rlat);
		final double tlat = slat / clat;
		final double eta2 = clat * clat * 0.006739496742276434;
		final double de = easting - 500000.0;

		// Series terms in the easting offset de give latitude in radians. The constants are the
		// square and fourth power of the 0.9996 scale factor.
		latitude = (5.0 + 3.0 * (tlat * tlat) + eta2 - 4.0 * (eta2 * eta2) - 9.0 * (tlat * tlat) * eta2) * tlat
				/ (mr * 24.0 * (vr * vr * vr) * 0.9984009597440259) * (de * de * de * de)
				+ (rlat - tlat / (2.0 * mr * vr * 0.9992001600000001) * (de * de));

		longitude = de * (1.0 / (vr * clat * 0.9996))
				- (tlat * tlat * 2.0 + 1.0 + eta2) / (vr * (vr * vr) * 6.0 * clat * 0.9988004799360002) * (de * de * de)
				+ (zoneNumber * 6 - 183.0) * DEG_2_RAD;

		longitude *= RAD_2_DEG;
		latitude *= RAD_2_DEG;

		// The band is rebuilt from the computed latitude, so the b argument only selects the false
		// northing.
		this.bandLetter = latBand(this.latitude);
		return this;
	}

	public final UtmCoordinate setLatLon(int latMicro, int lonMicro)
	{
		return setLatLon(latMicro, lonMicro, (byte) 100);
	}

	public final UtmCoordinate setLatLon(int latMicro, int lonMicro, byte zone)
	{
		latitude = latMicro;
		latitude /= 1.7453292519943295E6;
		longitude = lonMicro;
		longitude /= 1.7453292519943295E6;
		computeUtm(zone);
		return this;
	}

	public final int getNorthing()
	{
		return (int) northing;
	}

	public final byte getZoneNumber()
	{
		return zoneNumber;
	}

	public final char getBandLetter()
	{
		return bandLetter;
	}

	/**
	 * Converts degrees back to the scaled integer the setters accept, truncating toward zero.
	 */
	public final int getLatitude()
	{
		return (int) (latitude * 1.7453292519943295E6);
	}

	public final int getLongitude()
	{
		return (int) (longitude * 1.7453292519943295E6);
	}
}
