/*
 * Builds the altitude and speed profile of the selected tour as two paths scaled to a graph view.
 * The constructor reads the tour once with ready false, which only collects statistics and the
 * first and last timestamps. It then picks rounded axis ranges in the chosen unit and turns them
 * into per-pixel scales. Once ready is true, each point given to addPoint is mapped to x by
 * distance or time and to y by altitude and speed, extending primaryPath and secondaryPath.
 * lastDrawnPoint and sharedSample are static, so all instances share them.
 */
package com.brilalix.mapengine;

import android.graphics.Path;
import android.graphics.Point;
import com.brilalix.gpsmates.AppSettings;

public final class ProfileGraphRenderer extends TrackReader {
	/**
	 * Shared by all instances: lastDrawnPoint.x holds the last pixel column used in the altitude
	 * path and is reset whenever the point count is zero.
	 */
	private static Point lastDrawnPoint;
	private static TrackPoint sharedSample;
	private boolean ready;
	private TrackPoint currentSample;
	protected int stepSize;
	protected int baseValue;
	private int lastValue;
	private int[] gridPositions;
	private Point primaryPoint;
	private Point secondaryPoint;
	protected Path primaryPath;
	protected Path secondaryPath;
	private int primaryPathCount;
	private int secondaryPathCount;
	public int highestAltitude;
	public int lowestAltitude;
	public int totalAscent;
	public int totalDescent;
	public int topSpeed;
	public int maxAltitude;
	protected int axisMinAltitude;
	protected int axisMaxAltitude;
	protected int axisMinSpeed;
	protected int axisMaxSpeed;
	public double totalDistance;
	public int totalTime;
	public int pixelWidth;
	public int pixelHeight;
	protected double distancePerPixel;
	private int altitudeBase;
	private int offsetValue;
	private double altitudePerPixel;
	private double speedPerPixel;
	private int[] gridMarks;
	private Point lastHitPoint;
	private Point selectedPoint;
	private ProfileViewGraph graph;
	private int altitudeTop;
	private int speedBase;


	static {
		lastDrawnPoint = new Point();
		sharedSample = new TrackPoint();
	}

	public ProfileGraphRenderer(ProfileViewGraph profileGraph) {
		super(null);
		this.currentSample = new TrackPoint();
		this.graph = profileGraph;
		this.ready = false;
		this.baseValue = 0;
		this.lastValue = 0;
		this.offsetValue = 0;
		this.stepSize = 4;
		this.gridPositions = new int[6];
		this.gridMarks = new int[6];
		this.primaryPoint = new Point();
		this.secondaryPoint = new Point();
		this.lastHitPoint = new Point();
		this.selectedPoint = new Point();
		this.primaryPath = new Path();
		this.secondaryPath = new Path();
		this.file = AppState.getInstance().getSelectedTour();
		this.baseValue = 0;
		this.lastValue = 0;
		this.offsetValue = 0;
		this.ready = false;
		// ready stays false if reading fails, and addPoint then draws nothing. totalTime is the
		// span of valid timestamps: a first of 1000 and a last of 4600 give 3600.
		if(this.readAll()) {
			this.totalDistance = getDistance();
			this.totalTime = this.lastValue - this.baseValue;
			this.ready = true;
		}
		this.highestAltitude = this.maxElevation;
		this.lowestAltitude = this.minElevation;
		this.totalAscent = this.ascent;
		this.totalDescent = this.descent;
		this.topSpeed = this.maxSpeed;
		this.speedBase = this.minSpeed;
		// Version 7 files store these values in hundredths, so integer division leaves whole
		// units, with 12345 giving 123.
		if(version >= 7) {
			this.highestAltitude /= 100;
			this.lowestAltitude /= 100;
			this.totalAscent /= 100;
			this.totalDescent /= 100;
		}
		this.axisMinAltitude = this.lowestAltitude;
		this.axisMaxAltitude = this.highestAltitude;
		this.axisMinSpeed = this.speedBase;
		this.axisMaxSpeed = this.topSpeed;
		// A nonzero unit converts metres to feet, so 100 gives 328. For the other pair, a
		// value of 1 divides by 1.609344 and 2 divides by 1.852. The grid is then rounded in the
		// shown unit.
		if(AppSettings.unit != 0) {
			this.axisMinAltitude = (int) (this.axisMinAltitude * 100.0f / 30.48f);
			this.axisMaxAltitude = (int) (this.axisMaxAltitude * 100.0f / 30.48f);
		}
		if(AppSettings.unit == 1) {
			this.axisMinSpeed = (int) (this.axisMinSpeed * 1000.0f / 1609.344f);
			this.axisMaxSpeed = (int) (this.axisMaxSpeed * 1000.0f / 1609.344f);
		}
		else if(AppSettings.unit == 2) {
			this.axisMinSpeed = (int) (this.axisMinSpeed * 1000.0f / 1852.0f);
			this.axisMaxSpeed = (int) (this.axisMaxSpeed * 1000.0f / 1852.0f);
		}
		// CoordParser.niceRange rounds the altitude bounds and may change the step count; the
		// speed bounds are then fitted with the same IntTriple, still carrying that steps value.
		IntTriple data = new IntTriple();
		data.min = this.axisMinAltitude;
		data.max = this.axisMaxAltitude;
		data.steps = this.stepSize;
		CoordParser.niceRange(data);
		this.axisMinAltitude = data.min;
		this.axisMaxAltitude = data.max;
		this.stepSize = data.steps;
		data.min = this.axisMinSpeed;
		data.max = this.axisMaxSpeed;
		CoordParser.adjustRangeToGrid(data);
		this.axisMinSpeed = data.min;
		this.axisMaxSpeed = data.max;

		// The rounded bounds are converted back from the display unit so that the pixel scales
		// compare directly with the stored sample values.
		double altitudeRange = this.axisMaxAltitude - this.axisMinAltitude;
		double speedRange = this.axisMaxSpeed - this.axisMinSpeed;
		this.altitudeBase = this.axisMinAltitude;
		this.altitudeTop = this.axisMaxAltitude;
		this.speedBase = this.axisMinSpeed;
		if(AppSettings.unit != 0) {
			altitudeRange = (altitudeRange * 30.48f) / 100;
			this.altitudeBase *= 30.48f;
			this.altitudeBase /= 100;
			this.altitudeTop *= 30.48f;
			this.altitudeTop /= 100;
		}
		if(AppSettings.unit == 1) {
			speedRange = (speedRange * 1609.344f) / 1000;
			this.speedBase *= 1609.344f;
			this.speedBase /= 1000;
		}
		else if(AppSettings.unit == 2) {
			speedRange = (speedRange * 1852f) / 1000;
			this.speedBase *= 1852f;
			this.speedBase /= 1000;
		}
		if(this.stepSize == 0)
			this.stepSize = 1;
		// The width grows as zoomWidth falls: a 400-pixel view with zoomWidth 800 gives 800
		// pixels. 38 pixels of height are left out of the plot.
		this.pixelWidth = this.graph.getWidth() * 1600 / this.graph.zoomWidth;
		this.pixelHeight = this.graph.getHeight() - 38;
		// When AppSettings.profileTimeAxis is set, the x axis is time since baseValue instead of
		// distance.
		if(!AppSettings.profileTimeAxis)
			this.distancePerPixel = this.totalDistance / this.pixelWidth;
		else
			this.distancePerPixel = (double) this.totalTime / this.pixelWidth;
		// A zero range gives a zero scale, and addPoint then skips that curve.
		this.altitudePerPixel = altitudeRange / this.pixelHeight;
		this.speedPerPixel = speedRange / this.pixelHeight;
		// With lastHitPoint.x at -1, addPoint builds paths; selectedPoint.x at -1 means no point
		// is marked yet.
		this.lastHitPoint.x = -1;
		this.selectedPoint.x = -1;
	}

	@Override
	protected final void onRecordHeader(byte[] data, int offset) {
		this.offsetValue = TrackPoint.readInt(data, offset + 4);
		if(this.offsetValue > 0x30000000)
			this.offsetValue -= this.baseValue;
	}

	@Override
	protected final int recordSize(byte[] data, int offset) {
		return super.recordSize(data, offset);
	}

	@SuppressWarnings("cast")
	@Override
	protected final void addPoint(TrackPoint point) {
		if(getPointCount() == 0)
			lastDrawnPoint.x = -1;
		if(this.ready) {
			if(this.distancePerPixel != 0.0d) {
				// The base addPoint runs first, so this.distance already includes this point when
				// x is computed.
				super.addPoint(point);
				this.currentSample.copyFrom(point);
				if(version >= 7) {
					this.currentSample.elevation = this.currentSample.elevation / 100;
					this.currentSample.precision &= 0xFFFF0000;
					this.currentSample.precision |= point.precision & 0x0000FFFF;
				}
				if(!AppSettings.profileTimeAxis) {
					// With 10000 m over 500 pixels, distancePerPixel is 20, so a point at 3050 m
					// lands in column 152.
					this.primaryPoint.x = this.secondaryPoint.x = (int) (this.distance / this.distancePerPixel);
					for(int x = 0; x <= 5; x++) {
						if(this.primaryPoint.x == this.gridPositions[x])
							this.gridMarks[x] = (int) this.distance;
						else
							this.gridMarks[x] = -1;
					}
				}
				else {
					// Time mode measures from baseValue, so the first timed point falls in column
					// 0.
					this.primaryPoint.x = this.secondaryPoint.x = (int) ((this.currentSample.timestamp - this.baseValue) / this.distancePerPixel);
					for(int x = 0; x <= 5; x++) {
						if(this.primaryPoint.x == this.gridPositions[x])
							this.gridMarks[x] = 1234;
						else
							this.gridMarks[x] = -1;
					}
				}
				if(this.altitudePerPixel != 0.0d) {
					this.primaryPoint.y = this.pixelHeight;
					// y counts down from the bottom: a height of 200 with an axis from 100 to 300
					// m gives 1 m per pixel, so 150 m sits at y 150.
					this.primaryPoint.y -= (int) ((this.currentSample.elevation - this.altitudeBase) / this.altitudePerPixel);
					if(this.lastHitPoint.x == -1) {
						// The tour's minPoint is marked when its easting is nonzero and its
						// easting and northing both equal this sample's.
						if((this.file.minPoint).easting != 0 && (this.file.minPoint).easting == this.currentSample.easting && (this.file.minPoint).northing == this.currentSample.northing)
							this.selectedPoint.set(this.primaryPoint.x, this.primaryPoint.y);
						// Only the first sample in each pixel column adds a vertex, so a dense
						// track gives at most one altitude vertex per column; the first vertex
						// starts the path with moveTo.
						if(this.primaryPathCount == 0 || ProfileGraphRenderer.lastDrawnPoint.x != this.primaryPoint.x) {
							if(this.primaryPathCount == 0)
								this.primaryPath.moveTo(this.primaryPoint.x, this.primaryPoint.y);
							else
								this.primaryPath.lineTo(this.primaryPoint.x, this.primaryPoint.y);
							ProfileGraphRenderer.lastDrawnPoint.x = this.primaryPoint.x;
							this.primaryPathCount++;

						}
					}
					else {
						if(Math.abs(this.lastHitPoint.x - this.primaryPoint.x) < 3
								* AppSettings.aspectRatio && this.lastHitPoint.y >= 0
								&& this.lastHitPoint.y <= this.pixelHeight) {
							this.file.minPoint.copyFrom(point);
							this.selectedPoint.set(this.primaryPoint.x, this.primaryPoint.y);
							this.lastHitPoint.x = -2;
							this.stopReading();
						}
						return;
					}
				}
				if(this.speedPerPixel != 0.0d) {
					if(!AppSettings.profileTimeAxis)
						this.secondaryPoint.x = (int) (this.distance / this.distancePerPixel);
					else
						this.secondaryPoint.x = (int) ((point.timestamp - this.baseValue) / this.distancePerPixel);
					this.secondaryPoint.y = this.pixelHeight;
					// Speed is the low 16 bits of precision, offset by speedBase in the same units
					// as the samples.
					this.secondaryPoint.y -= (int) (((this.currentSample.precision & 0x0000FFFF) - this.speedBase) / this.speedPerPixel);
					if(this.secondaryPathCount == 0)
						this.secondaryPath.moveTo(this.secondaryPoint.x, this.secondaryPoint.y);
					else
						this.secondaryPath.lineTo(this.secondaryPoint.x, this.secondaryPoint.y);
					this.secondaryPathCount++;
				}
				// lastValue keeps moving to the latest valid timestamp while drawing as well.
				if(version >= 7 && this.currentSample.timestamp != -1 && !this.isWaypoint(point))
					this.lastValue = this.currentSample.timestamp;
				ProfileGraphRenderer.sharedSample.copyFrom(point);
			}
		}
		else {
			super.addPoint(point);
			// baseValue becomes the first valid timestamp, and lastValue ends as the last one.
			// Timestamps of -1 and waypoints are ignored.
			if(this.baseValue == 0 && point.timestamp != -1 && !this.isWaypoint(point))
				this.baseValue = point.timestamp;
			if(version >= 7 && point.timestamp != -1 && !this.isWaypoint(point))
				this.lastValue = point.timestamp;
		}
	}

}
