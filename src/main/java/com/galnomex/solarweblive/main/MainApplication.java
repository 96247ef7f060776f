/*
 * Initializes the request queue, the sun icon paint and the app state once at process start,
 * before any activity is created.
 */
package com.galnomex.solarweblive.main;

import android.app.Application;

import app.state.AppState;

import com.galnomex.solarweblive.net.SolarwebRequests;
import com.galnomex.solarweblive.ui.SunIconCache;

public class MainApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		SolarwebRequests.initQueue(this);
		SunIconCache.getInstance().initPaint(this);
		AppState.getInstance().init(this);
	}
}
