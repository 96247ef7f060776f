package com.galnomex.solarweblive.net;

import android.os.Handler;
import android.os.Looper;

class DeviceDiscoveryThread extends Thread {

	DeviceDiscoveryThread(DeviceDiscoveryService service) {
		this.service = service;
	}

	@Override
    public void run() {
        // The Handler needs this Looper. The poll loop runs as its first message, blocking the
        // queue until it returns.
        Looper.prepare();       //Create a new Looper
        final Handler handler = new Handler();
        handler.post(service.pollRunnable); 
        // the poll loop returns once the service is destroyed: the thread ends then
        handler.post(() -> Looper.myLooper().quit());
        Looper.loop();
        
    }
	
	private final DeviceDiscoveryService service;
}
