package com.galnomex.solarweblive.net;

import android.os.Handler;
import android.os.Looper;

class OhmpilotFinderThread extends Thread {

	OhmpilotFinderThread(OhmpilotFinderService service) {
		this.service = service;
	}

	@Override
	public void run() {
		Looper.prepare();       //Create a new Looper
		final Handler handler = new Handler();
		handler.post(service.pollRunnable);
		Looper.loop();

	}

	private final OhmpilotFinderService service;
}
