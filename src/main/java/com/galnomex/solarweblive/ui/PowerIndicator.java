package com.galnomex.solarweblive.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import app.state.AppState;

/**
 * The glow behind the pages of the main screen: a radial glow in the middle of the view whose
 * radius is the power ratio (0..1) times the largest radius MainFragment passes, white by day and
 * blue by night.
 */
public class PowerIndicator extends View {

	private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float powerRatio;
	private int maxRadius;
	private boolean isNight;

	public PowerIndicator(Context context) {
		super(context);
	}

	public PowerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The class doc gives powerRatio a range of 0..1, and maxRadius is in pixels.
	 */
	public void updateGlow(float powerRatio, int maxRadius, boolean isNight) {
		this.powerRatio = powerRatio;
		this.maxRadius = maxRadius;
		this.isNight = isNight;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// For example, a ratio of 0.5 and maxRadius 400 give a 200 px glow.
		float radius = powerRatio * maxRadius;
		// RadialGradient takes only a positive radius; no power, no glow.
		if (radius > 0) {
			// The colour comes from AppState on each draw.
			int color = isNight ? AppState.getInstance().getBlueColor() : AppState.getInstance().getWhiteColor();
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			// The shader is built again on every draw because the centre and radius can change. It
			// fades from the colour at the centre to transparent at the edge.
			glowPaint.setShader(new RadialGradient(cx, cy, radius, color, Color.TRANSPARENT, Shader.TileMode.CLAMP));
			canvas.drawCircle(cx, cy, radius, glowPaint);
		}
	}
}
