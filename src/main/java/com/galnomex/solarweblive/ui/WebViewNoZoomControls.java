/*
 * Enables the WebView's built-in pinch zoom from every constructor while hiding the on-screen zoom
 * buttons.
 */
package com.galnomex.solarweblive.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class WebViewNoZoomControls extends WebView {

	public WebViewNoZoomControls(Context context) {
		super(context);

		configureZoom();
	}

	public WebViewNoZoomControls(Context context, AttributeSet attrs) {
		super(context, attrs);

		configureZoom();
	}

	public WebViewNoZoomControls(Context context, AttributeSet attrs,
								 int defStyle) {
		super(context, attrs, defStyle);

		configureZoom();
	}

	private void configureZoom(){
		// Built-in zoom must be on for setDisplayZoomControls(false) to have any buttons to hide.
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
	}
}
