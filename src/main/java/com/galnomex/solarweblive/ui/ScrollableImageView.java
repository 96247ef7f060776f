package com.galnomex.solarweblive.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.state.AppState;

/**
 * A translucent panel behind the texts of a PV system page: light on the day background, dark on
 * the night one. It stays put on screen while its page scrolls, fades while day and night pages
 * share the screen, and its corners round up to the maximum radius as the progress grows.
 */
public class ScrollableImageView extends ImageView {

	private final Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int maxRadius;
	/**
	 * Both start at 1, so before any update the panel has full corner radius and full alpha.
	 */
	private float progress = 1;
	private float fade = 1;
	private boolean isNight;

	public ScrollableImageView(Context context) {
		super(context);
	}

	public ScrollableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMaxRadius(int maxRadius) {
		this.maxRadius = maxRadius;
		invalidate();
	}

	public void setProgress(float ratio) {
		this.progress = ratio;
		invalidate();
	}

	/**
	 * primaryOffset is the page's start and secondaryOffset the pager's scroll position; the panel
	 * moves against the page by their difference. With isMixed (day and night pages mixed) the
	 * alpha is fadeRatio less fadeAlphaDifference, else full.
	 */
	public void updateScroll(int primaryOffset, int secondaryOffset, boolean isNight, float fadeRatio, boolean isMixed, float fadeAlphaDifference) {
		// This moves the panel against its page by the pager's scroll past the page start. For
		// example, a page start of 1080 with scroll 1200 shifts the panel +120 px, which keeps it
		// still on screen.
		setTranslationX(secondaryOffset - primaryOffset);
		this.isNight = isNight;
		// The alpha is clamped to 0..1. For example, fadeRatio 0.7 less 0.2 gives 0.5.
		this.fade = isMixed ? Math.max(0, Math.min(1, fadeRatio - fadeAlphaDifference)) : 1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The radius is capped at half the height. For example, maxRadius 80 at progress 0.5 gives
		// 40, which becomes 30 on a 60 px tall panel.
		float radius = Math.min(maxRadius * progress, getHeight() / 2f);
		panelPaint.setColor(isNight ? AppState.getInstance().getBlackColor() : AppState.getInstance().getWhiteColor());
		// setColor also sets the alpha, so setAlpha must follow it. At full fade the alpha is 96
		// of 255.
		panelPaint.setAlpha((int) (96 * fade));
		canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, panelPaint);
	}
}
