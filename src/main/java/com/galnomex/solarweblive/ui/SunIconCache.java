/*
 * Holds one shared instance that draws three outline bitmaps on first request and returns the
 * cached copy after that. initPaint has to run first: it creates the stroke paint the getters draw
 * with and drops earlier bitmaps so they are redrawn. The radius only shapes a bitmap on the call
 * that creates it.
 */
package com.galnomex.solarweblive.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import com.galnomex.solarweblive.R;

public class SunIconCache {

	private static SunIconCache instance;

	public static SunIconCache getInstance() {
		if (instance == null)
			instance = new SunIconCache();

		return instance;
	}

	private Bitmap raysBitmap;
	private Bitmap circleBitmap;
	private Bitmap arcBitmap;

	private Paint paint;

	private Bitmap newBitmap(int radius) {
		// A square with side 2 radius + 2, so radius 20 gives 42 by 42 pixels.
		return Bitmap.createBitmap(2 + radius * 2, 2 + radius * 2, Bitmap.Config.ARGB_8888);
	}

	public Bitmap getArcBitmap(int radius) {

		if (this.arcBitmap == null || this.arcBitmap.isRecycled()) {
			this.arcBitmap = newBitmap(radius);
			Canvas canvas = new Canvas(arcBitmap);
			Rect bounds = canvas.getClipBounds();

			// The insets and offsets below are fractions of the radius.
			bounds.left += .1 * radius;
			bounds.top += .1 * radius;
			bounds.right -= .1 * radius;
			bounds.bottom -= .1 * radius;

			Path arcPath = new Path();

			arcPath.addArc(new RectF(bounds), 66, 228);
			// A second arc on an oval shifted right, slightly narrower and flatter, added to the
			// same path.
			arcPath.addArc(new RectF(bounds.left  + radius * .55f, bounds.top + radius * .07f,
					bounds.right + radius * .4f, bounds.bottom  - radius * .07f), 98, 164);

			canvas.drawPath(arcPath, paint);
		}
		return arcBitmap;
	}

	public void initPaint(Context context) {
		this.circleBitmap = null;
		this.raysBitmap = null;
		this.arcBitmap = null;

		paint = new Paint();

		paint.setColor(ContextCompat.getColor(context, R.color.black));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);
	}

	public Bitmap getCircleBitmap(int radius) {

		if (this.circleBitmap == null || this.circleBitmap.isRecycled()) {
			this.circleBitmap = newBitmap(radius);
			Canvas canvas = new Canvas(circleBitmap);
			Rect bounds = canvas.getClipBounds();
			canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
		}
		return circleBitmap;
	}

	public Bitmap getRaysBitmap(int radius) {

		if(this.raysBitmap == null || this.raysBitmap.isRecycled()) {
			// Rays run from 1.2 to 1.8 times the radius, and the bitmap is sized for the outer
			// end: radius 10 gives rays from 12 to 18 pixels out in a 38 by 38 bitmap.
			int maxRadius = (int)(radius * 1.8);
			int minRadius = (int)(radius * 1.2);

			this.raysBitmap = newBitmap(maxRadius);
			Canvas canvas = new Canvas(this.raysBitmap);
			Rect bounds = canvas.getClipBounds();

			int centerX = bounds.centerX();
			int centerY = bounds.centerY();

			float angle = 0;
			double deltaAngle = Math.PI / 4;

			while (angle < 2 * Math.PI) {

				// x uses sine and y uses cosine, so the ray at angle 0 points straight down from
				// the centre, and further rays follow every 45 degrees.
				int innerX = (int)(minRadius * Math.sin(angle)) + centerX;
				int innerY = (int)(minRadius * Math.cos(angle)) + centerY;

				int outerX = (int)(maxRadius * Math.sin(angle)) + centerX;
				int outerY = (int)(maxRadius * Math.cos(angle)) + centerY;

				canvas.drawLine(innerX, innerY, outerX, outerY, paint);

				angle = (float) (angle + deltaAngle);
			}
		}

		return raysBitmap;
	}
}
