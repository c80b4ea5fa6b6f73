/*
 * Draws a filled heading arrow made of three shapes, a head and two fins, turned by a heading in
 * degrees and moved to a screen point. draw builds the shapes around the origin the first time it
 * is called. On every call it maps them through one matrix into reused output paths, fills each
 * one in a shade of green and outlines all three in black.
 */
package com.brilalix.mapengine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import com.brilalix.gpsmates.AppSettings;

public final class HeadingArrow {
	private static int brightGreen = 0xFF00A000;
	private static int darkGreen = 0xFF006000;
	private static int midGreen = 0xFF008000;
	/**
	 * The shapes are built once, from the length given on the first draw call, and reused after
	 * that; the transformed paths are overwritten on each call.
	 */
	private Path headPath;
	private Path leftFinPath;
	private Path rightFinPath;
	private Path transformedHeadPath;
	private Path transformedLeftPath;
	private Path transformedRightPath;
	private Paint paint;
	private Matrix matrix;

	public HeadingArrow() {
		headPath = null;
		leftFinPath = null;
		rightFinPath = null;
		transformedHeadPath = new Path();
		transformedLeftPath = new Path();
		transformedRightPath = new Path();
		paint = new Paint();
		matrix = new Matrix();
	}

	public final void draw(Canvas canvas, Point position, int length, int heading) {
		// make heading non-negative
		int offsetY = length / 2;
		// Adding 360 until the heading is non-negative and then taking the remainder by 720 leaves
		// it between 0 and 719, so -90 becomes 270.
		while(heading < 0)
			heading += 360;
		heading = heading % 720;
		if(this.headPath == null) {
			this.headPath = new Path();
			// Half the length is added to every x so the arrow sits around the origin: for length
			// 40, offsetY is 20 and the head runs through (-20, 20), (28, 0) and (0, 0).
			this.headPath.moveTo(-length + offsetY, offsetY);
			this.headPath.lineTo(length * 2 / 10 + offsetY, 0);
			this.headPath.lineTo(-length / 2 + offsetY, 0);
			this.headPath.close();
		}
		if(this.leftFinPath == null) {
			this.leftFinPath = new Path();
			this.leftFinPath.moveTo(-length + offsetY, offsetY);
			this.leftFinPath.lineTo(-length * 3 / 4 + offsetY, 0);
			this.leftFinPath.lineTo(-length + offsetY, -length / 2);
			this.leftFinPath.lineTo(-length / 2 + offsetY, 0);
			this.leftFinPath.close();
		}
		if(this.rightFinPath == null) {
			this.rightFinPath = new Path();
			this.rightFinPath.moveTo(-length + offsetY, -length / 2);
			this.rightFinPath.lineTo(-length / 2 + offsetY, 0);
			this.rightFinPath.lineTo(offsetY + length * 2 / 10, 0);
			this.rightFinPath.close();
		}
		this.matrix.reset();
		// Rotation is applied first, about the origin, and translation after it, so the arrow
		// turns in place and then moves to position; in the other order it would swing around the
		// canvas origin.
		this.matrix.preRotate(heading);
		this.matrix.postTranslate(position.x, position.y);
		// With a null canvas the shapes and matrix are still prepared, but nothing is drawn.
		if(canvas != null) {
			this.paint.setStyle(Style.FILL);
			this.headPath.transform(this.matrix, this.transformedHeadPath);
			this.leftFinPath.transform(this.matrix, this.transformedLeftPath);
			this.rightFinPath.transform(this.matrix, this.transformedRightPath);
			this.paint.setColor(brightGreen);
			canvas.drawPath(this.transformedHeadPath, this.paint);
			this.paint.setColor(darkGreen);
			canvas.drawPath(this.transformedLeftPath, this.paint);
			this.paint.setColor(midGreen);
			canvas.drawPath(this.transformedRightPath, this.paint);
			// Outlines are drawn after all fills so the black edges stay on top of the green.
			this.paint.setStyle(Style.STROKE);
			this.paint.setColor(Color.BLACK);
			this.paint.setStrokeWidth(length < 50 ? 1F : AppSettings.aspectRatio);
			canvas.drawPath(this.transformedHeadPath, this.paint);
			canvas.drawPath(this.transformedLeftPath, this.paint);
			canvas.drawPath(this.transformedRightPath, this.paint);
		}
	}

}
