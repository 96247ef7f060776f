/*
 * Draws a horizon line and a ground curve. When all three cached bitmaps exist, it also draws a
 * sun with halo that moves along an elliptical arc as the current time passes day start, sunrise,
 * sunset and day end, and a rotated dial fades in near the ends of the day. draw computes the arc
 * angle and the time-per-degree scales lazily, and setTimes and size changes discard them. draw
 * reads outOfRange, which only isOutOfRange refreshes.
 */
package com.galnomex.solarweblive.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.state.AppState;

import com.galnomex.solarweblive.R;

public class SunArc extends View {

	private Bitmap sunBitmap;
	private Bitmap haloBitmap;

	private Bitmap dialBitmap;

	private int sunRadius;
	private int haloRadius;
	private int dialRadius;
	private double angle;
	private double halfArcAngle;
	private double morningScale;
	private double afternoonScale;

	private boolean reversed;

	private Paint strokePaint;
	private Paint bitmapPaint;

	/**
	 * Circles around this frame's sun and dial, cut from the clip before the ground curve is
	 * drawn.
	 */
	private Path clipOutPath;

	private long currentTime;

	private long dayStart;
	private long sunrise;
	private long dayEnd;
	private long sunset;

	private ColorMatrixColorFilter nightFilter;

	private Matrix dialMatrix;

	private boolean outOfRange;
	private int glowAlpha;

	public SunArc(Context context) {
		super(context);
		initPaints(context);
	}

	private void drawDial(Canvas canvas, Rect bounds) {

		if (dialMatrix == null)
			dialMatrix = new Matrix();
		else
			dialMatrix.reset();

		// The rotation pivot sits dialRadius below the bitmap's top, which is its middle when the
		// bitmap is square.
		dialMatrix.postTranslate(bounds.width() / 2 - dialRadius, bounds.centerY() - (dialRadius * 1.5f));
		dialMatrix.postRotate((float) angle - 90, bounds.width() / 2, bounds.centerY() - (dialRadius / 2));

		canvas.drawBitmap(dialBitmap, dialMatrix, bitmapPaint);

		// Dial radius 50 gives 60 after the first truncation, then a cut-out radius of 66.
		clipOutPath.addCircle(bounds.width() / 2, bounds.centerY() - dialRadius / 2, (int) (((int) (dialRadius * 1.2f)) * 1.1), Path.Direction.CW);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		Rect clipBounds = canvas.getClipBounds();

		// A width of 600 gives an inset of 50, so the horizon spans 50 to 550.
		int indent = clipBounds.width() / 12;

		canvas.drawLine(clipBounds.left + indent, clipBounds.bottom - 1,
				clipBounds.right - indent, clipBounds.bottom - 1, strokePaint);

		// the sun, halo and dial are only drawn once all cached bitmaps are available
		if (sunBitmap != null && !sunBitmap.isRecycled() && haloBitmap != null && !haloBitmap.isRecycled() && dialBitmap != null && !dialBitmap.isRecycled()) {

			// actual clip rect
			Rect bounds = canvas.getClipBounds();
			// clipOutPath collects circles around whatever is drawn in this pass and is cut out of
			// the clip at the end, so it is reset before each frame.
			canvas.clipRect(bounds);

			clipOutPath.reset();

			// The scales are computed from the bounds of the first draw after the times or the
			// view's size change; either change zeroes the morning scale.
			if (this.morningScale == 0.0d || this.afternoonScale == 0.0d) {
				double halfHeight = bounds.height() / 2;
				double radius = sunRadius;
				double halfSpan = (bounds.width() - (haloRadius * 2)) / 2;
				// The radius terms cancel, so this is atan(halfHeight / halfSpan). For halfHeight =
				// 100 and halfSpan = 100, halfArcAngle is 45 degrees.
				halfArcAngle = Math.toDegrees(Math.atan(radius / ((radius / halfHeight) * halfSpan)));

				// Milliseconds per degree: one hour from day start to sunrise over a 90 degree
				// morning sweep gives 40000.
				morningScale = (this.sunrise - this.dayStart) / (halfArcAngle * 2.0d);
				afternoonScale = (this.sunset - this.sunrise) / (180.0d - (halfArcAngle * 2.0d));
			}

			// outOfRange is only as fresh as the last isOutOfRange call. When it is set, or the
			// arc angle is zero, only the dial is drawn, fully opaque.
			if (this.outOfRange || this.halfArcAngle == 0) {
				this.bitmapPaint.setAlpha(255);
				this.drawDial(canvas, bounds);
			} else {

				Path path = new Path();

				long sinceSunrise = this.currentTime - this.sunrise;

				float sweepAngle;
				int dialAlpha;
				int sunAlpha;
				boolean showDial= false;

				if (this.currentTime <= this.sunrise) {
					// morning
					glowAlpha = 0;
					sweepAngle = (float) ((this.currentTime - this.dayStart) / morningScale);

					if (reversed) {
						sweepAngle *= -1;
					}

					// Quarter-wave fade over the morning sweep: at a sweep equal to halfArcAngle
					// the angle is π/4, giving sun alpha 180 and dial alpha 91.
					double fadeAngle = (float) (Math.abs(sweepAngle / (float) (halfArcAngle * 2)) * (Math.PI / 2));

					sunAlpha = (int)(255.0d * Math.sin(fadeAngle));
					dialAlpha = (int)(130.0d * Math.cos(fadeAngle));

					showDial = true;
				} else if (this.currentTime < this.sunset) {
					// afternoon
					glowAlpha = 0;
					dialAlpha = 0;

					if (sinceSunrise > 0) {
						// Continues from 2 halfArcAngle at the afternoon scale and reaches 180
						// degrees at sunset.
						sweepAngle = (float) (halfArcAngle * 2) + (float) (sinceSunrise / afternoonScale);

						if (reversed) {
							sweepAngle *= -1;
						}

						sunAlpha = 255;
					} else {
						sweepAngle = 0.0f;
						sunAlpha = 0;
					}
				} else {
					// after sunset
					glowAlpha = 0;
					// Counts back from 180 + 2 halfArcAngle using the morning scale, reaching that
					// end at day end.
					sweepAngle = ((float) (halfArcAngle * 2) + 180.0f) - (float) ((this.dayEnd - this.currentTime) / morningScale);

					if (reversed) {
						sweepAngle *= -1;
					}

					// Mirrors the morning fade by how far the sweep has passed 180, dimming the
					// sun and raising the dial.
					double fadeAngle = (float) ((Math.abs(sweepAngle) - 180.0f) / (float) (halfArcAngle * 2) * (Math.PI / 2));

					dialAlpha = (int)(130.0d * Math.sin(fadeAngle));
					sunAlpha = (int)(255.0d * Math.cos(fadeAngle));

					showDial = true;
				}

				// Half a halo above centre, but low enough that a halo at the top stays inside the
				// bounds.
				int arcTop = (bounds.centerY() - (haloRadius/2));
				if ((arcTop - haloRadius) < bounds.top) {
					arcTop = bounds.top + haloRadius;
				}

				// The bottom mirrors arcTop around bounds.bottom, which centres the oval on the
				// bottom edge: arcTop 40 and bottom 200 give 360.
				RectF oval = new RectF(bounds.left + haloRadius, arcTop, bounds.right - haloRadius, bounds.bottom + (bounds.bottom - arcTop) );

				// Angles run clockwise from the right, so the arc starts halfArcAngle below the
				// left horizontal. When reversed, it starts below the right one and the sweep is
				// negative.
				path.arcTo(oval, reversed ? (float) halfArcAngle : 180 - (float) halfArcAngle, sweepAngle);

				PathMeasure pathMeasure = new PathMeasure(path, false);

				float[] position = new float[2];

				pathMeasure.getPosTan(pathMeasure.getLength(), position, null);

				// draw dial
				if (showDial) {

					// Sine or cosine turn negative once the fade angle passes π/2.
					if(sunAlpha<0)
						sunAlpha=0;

					if(dialAlpha<0)
						dialAlpha=0;

					this.bitmapPaint.setAlpha(dialAlpha);

					if(dialAlpha>0)
						this.drawDial(canvas, bounds);
				}


				// draw sun and halo
				this.bitmapPaint.setAlpha(sunAlpha);

				if (sunAlpha > 0) {
					canvas.drawBitmap(sunBitmap, position[0] - sunRadius, position[1] - sunRadius, bitmapPaint);
					canvas.drawBitmap(haloBitmap, position[0] - haloRadius, position[1] - haloRadius, bitmapPaint);
					addCirclePath(position[0], position[1], haloRadius);
				}
			}

			// Cuts the collected circles out of the clip for the rest of this draw.
			canvas.clipPath(clipOutPath, Region.Op.DIFFERENCE);
		}

		Rect bounds = canvas.getClipBounds();

		bounds.top = bounds.top + bounds.height() / 2;
		int height = bounds.bottom - bounds.top;
		if (height > 0) {
			int width = bounds.width() * 2 / 3;
			// Radius of a circle whose chord of this width lies height below its top: 300 and 100
			// give (90000 + 40000) / 800 = 162. The circle's top touches the midline.
			int radius = (width * width + 4 * height * height) / (8 * height);
			canvas.drawCircle(bounds.left + bounds.width() / 2, bounds.top + radius, radius, strokePaint);
		}
	}

	private void initPaints(Context context) {

		strokePaint = new Paint();
		strokePaint.setColor(ContextCompat.getColor(context, R.color.black));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAntiAlias(true);

		bitmapPaint = new Paint();
		bitmapPaint.setAlpha(255);
		glowAlpha = 0;

		clipOutPath = new Path();

		nightFilter = new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				-1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
				0.0f, -1.0f, 0.0f, 1.0f, 1.0f,
				0.0f, 0.0f, -1.0f, 1.0f, 1.0f,
				0.0f, 0.0f, 0.0f, 1.0f, 0.0f }));

		// A missing or recycled bitmap leaves its radius 0, and draw then skips the sun, halo and
		// dial.
		this.sunBitmap = AppState.getInstance().getSunBitmap();
		if (sunBitmap != null && !sunBitmap.isRecycled()){
			this.sunRadius = sunBitmap.getWidth() / 2;
		}

		this.haloBitmap = AppState.getInstance().getHaloBitmap();
		if (haloBitmap != null && !haloBitmap.isRecycled()) {
			this.haloRadius = haloBitmap.getWidth() / 2;
		}

		this.dialBitmap = AppState.getInstance().getDialBitmap();
		if (dialBitmap != null && !dialBitmap.isRecycled()) {
			this.dialRadius = dialBitmap.getWidth() / 2;
		}
	}

	public SunArc(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints(context);
	}

	public SunArc(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints(context);
	}

	private void addCirclePath(float x, float y, int radius) {
		clipOutPath.addCircle(x, y, (int) (radius * 1.1), Path.Direction.CW);
	}

	public void setAngle(double angle) {
		this.angle = angle;
		// The sign mirrors the arc and negates each sweep, and the value also rotates the dial.
		this.reversed = angle < 0.0d;
	}

	public void setCurrentTime(long virtualTime) {
		currentTime = virtualTime;
		this.invalidate();
	}

	public void setTimes(long dayStart, long sunrise, long dayEnd, long sunset) {
		this.dayStart = dayStart;
		this.sunrise = sunrise;
		this.dayEnd = dayEnd;
		this.sunset = sunset;
		// Zeroing one scale is enough, since draw recomputes both when either is zero.
		this.morningScale = 0.0d;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.morningScale = 0.0d;
	}

	public boolean isOutOfRange(){
		this.outOfRange = (this.currentTime < this.dayStart || this.currentTime > this.dayEnd);
		return this.outOfRange;
	}

	public void resetColorFilter(){
		this.bitmapPaint.setColorFilter(null);
		this.strokePaint.setColorFilter(null);

		invalidate();
	}

	public void applyColorFilter(){
		// Both paints get the fixed colour matrix from initPaints, and invalidate repaints with
		// it.
		this.bitmapPaint.setColorFilter(nightFilter);
		this.strokePaint.setColorFilter(nightFilter);

		invalidate();
	}
}
