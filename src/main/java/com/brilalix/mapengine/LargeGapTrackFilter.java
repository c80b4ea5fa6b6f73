package com.brilalix.mapengine;

/**
 * Keeps a point only if it lies at least 2000 m from the last kept one (4000000 = 2000²) and the
 * implied speed is at most 1200 per timestamp unit.
 * At a speed of at least 0.3 km/h (precision 3), a bearing 18 degrees or more off the last kept
 * one also stands in for the distance.
 */
public final class LargeGapTrackFilter implements TrackFilter {
	private int lastBearing;
	private double distance;
	private double segmentLength;
	private TrackPoint lastPoint;

	public LargeGapTrackFilter() {
		this.lastBearing = 0;
		this.distance = 0.0D;
		this.segmentLength = 0.0D;
		this.lastPoint = new TrackPoint();

		// Timestamp -1 means no point has been kept since construction or reset.
		this.lastPoint.timestamp = -1;
	}

	@Override
	public final int fillLastPoint(TrackPoint point) {
		if (point != null) {
			point.copyFrom(this.lastPoint);
		}
		return this.lastBearing;
	}

	@Override
	public final void reset() {
		this.lastPoint.timestamp = -1;
		// The first point kept after a reset adds no distance, as after construction.
		this.segmentLength = 0.0D;
	}

	@Override
	public final boolean accept(TrackPoint point, int bearing) {
		boolean accepted = false;

		int elapsed = point.timestamp - this.lastPoint.timestamp;
		double dx = (point.longitude - this.lastPoint.longitude)
				* Math.cos(point.latitude / 100000000.0D);
		double dy = point.latitude - this.lastPoint.latitude;
		// squared distance in metres; coordinates are in 1e-8 radians
		double squared = (dx * dx + dy * dy) * 0.004068063159076900;
		if ((squared >= 4000000.0D)
				|| ((point.precision >= 3) && (Math
						.abs(this.lastBearing - bearing) >= 18))) {
			if (this.lastPoint.timestamp != -1)
				this.segmentLength = Math.sqrt(squared);
			// With a previous point present, an equal timestamp leaves the point rejected.
			if ((this.lastPoint.timestamp == -1) || (elapsed != 0))
				accepted = this.segmentLength / elapsed <= 1200.0D;
		}
		if (accepted) {
			this.lastPoint.copyFrom(point);
			this.distance = this.segmentLength;
			this.lastBearing = bearing;
		}
		return accepted;
	}

	@Override
	public final double getDistance() {
		return this.distance;
	}
}
