/*
 * Draws the own-position symbol on a given Canvas in one static call. The Paint and the pointer
 * Path are made on the first call and reused on every later one, so calls share and overwrite the
 * same objects, and calls running at the same time would disturb each other. Ring radius, stroke
 * width and pointer length all scale from size. Drawing runs in a fixed order: black outline,
 * coloured ring, filled pointer, then the centre dot.
 */
package com.android.vending.licensing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

/**
 * Paints the own position on the map: a ring around the position with a pointer on its rim
 * showing the direction of travel.
 */
public final class n
{
	/**
	 * Made on the first call and reused afterwards; each call sets colour, style and width again
	 * before it draws, so no setting carries over between calls.
	 */
	private static Paint paint = null;
	private static Path pointer = null;

	/**
	 * size is the ring's diameter in pixels. angle is the direction in degrees counter-clockwise
	 * from east, i.e. 90 - heading, so 90 points up and 0 to the right. color is the ARGB colour
	 * of ring and pointer, which get a black outline.
	 */
	public static void a(Canvas canvas, Point position, int size, int angle, int color)
	{
		// Paint and Path are created together, so a non-null paint also means pointer exists.
		if (paint == null)
		{
			paint = new Paint();
			paint.setAntiAlias(true);
			pointer = new Path();
		}
		// Stroke is a twentieth of the diameter but at least 2 px: size 60 gives 3 px, while size
		// 30 gives 1.5 px, which is raised to 2.
		float radius = size / 2.0F;
		float stroke = size / 20.0F;
		if (stroke < 2.0F)
			stroke = 2.0F;

		// pointer: a triangle whose base sits on the ring, 30 degrees wide, and whose tip reaches
		// a quarter of the diameter beyond it. Screen y grows downward, hence -sin.
		double a = Math.toRadians(angle);
		double half = Math.toRadians(15);
		// Distance of the tip from the centre, e.g. size 40 gives 20 + 10 = 30 px.
		float tip = radius + size / 4.0F;
		// Clears the triangle of the previous call, since the same Path object is reused.
		pointer.reset();
		pointer.moveTo(position.x + (float) (Math.cos(a) * tip), position.y - (float) (Math.sin(a) * tip));
		pointer.lineTo(position.x + (float) (Math.cos(a + half) * radius), position.y - (float) (Math.sin(a + half) * radius));
		pointer.lineTo(position.x + (float) (Math.cos(a - half) * radius), position.y - (float) (Math.sin(a - half) * radius));
		pointer.close();

		// black outline first, then the coloured ring and pointer on top of it
		paint.setColor(0xFF000000);
		paint.setStyle(Paint.Style.STROKE);
		// The outline is 2 px wider than the coloured stroke drawn over it, which leaves a 1 px
		// black rim on each side.
		paint.setStrokeWidth(stroke + 2.0F);
		canvas.drawCircle(position.x, position.y, radius, paint);
		canvas.drawPath(pointer, paint);

		paint.setColor(color);
		paint.setStrokeWidth(stroke);
		canvas.drawCircle(position.x, position.y, radius, paint);
		// FILL from here on, so the pointer and the centre dot drawn next come out solid in the
		// ring colour.
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(pointer, paint);

		// centre dot on the position itself
		canvas.drawCircle(position.x, position.y, stroke, paint);
	}
}
