/*
 * Sends the app's Solarweb requests through one shared Volley queue. initQueue must run first: it
 * starts a queue with a disk cache under the app's cache directory, initializes SolarWebUrls and
 * stores the queue. Until then getQueue throws IllegalStateException. Each public method takes its
 * URL from SolarWebUrls and goes through executeRequest. That method builds a Gson with the
 * adapters the response class needs, wraps it in a GsonRequest, optionally expires the cached
 * response and queues the request.
 */
package com.galnomex.solarweblive.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import app.common.base.adapters.CalendarAdapter;
import app.common.base.adapters.TimeZoneAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.galnomex.solarweblive.data.Authentication;
import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.PvSystemsInfo;
import com.galnomex.solarweblive.data.RealTimeValues;
import com.galnomex.solarweblive.data.ServiceMessages;
import com.galnomex.solarweblive.data.SolarwebLoginRD;
import com.galnomex.solarweblive.data.Week;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class SolarwebRequests {

	/**
	 * Set only by initQueue; static, so all callers share one queue and its cache.
	 */
	private static RequestQueue requestQueue;

	public static void initQueue(Context ctx) {
		BasicNetwork network = new BasicNetwork(new HurlStack());

		File httpCacheDir = new File(ctx.getCacheDir(), "volley");
		// The local shadows the field, so the field is assigned only after the queue has started
		// and SolarWebUrls is initialized.
		RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(httpCacheDir), network);

		requestQueue.start();
		SolarWebUrls.init(ctx);
		SolarwebRequests.requestQueue = requestQueue;
	}

	public static RequestQueue getQueue() {
		if (requestQueue == null) {
			throw new IllegalStateException("Not initialized");
		}

		return requestQueue;
	}


	public static void requestLogin(final Response.Listener<DataPacket> responseListener,
									final Response.ErrorListener errorListener) {
		final String url = SolarWebUrls.getInstance().getSolarwebLoginUrl();

		// Login always bypasses the cache.
		executeRequest(url, SolarwebLoginRD.class, responseListener, errorListener, true, null);
	}

	public static void requestServiceMessages(final Response.Listener<DataPacket> responseListener,
											  final Response.ErrorListener errorListener,
											  final boolean refreshAll) {

		final String url = SolarWebUrls.getInstance().getMessagesUrl();

		executeRequest(url, ServiceMessages.class, responseListener, errorListener, refreshAll, null);

	}

	/**
	 * responseClass is raw: Gson decodes into it, and the result is handed to the listener as a
	 * DataPacket.
	 */
	private static void executeRequest(final String url,
									   final Class responseClass,
									   final Response.Listener<DataPacket> responseListener,
									   final Response.ErrorListener errorListener,
									   final boolean refreshAll,
									   final Map<String, String> params) {
		final GsonBuilder gsonBuilder = new GsonBuilder();

		// PvSystemsInfo needs both TimeZone and Calendar adapters, and Authentication, Week and
		// ServiceMessages need only Calendar; the login and real-time types get no adapters.
		if (responseClass == PvSystemsInfo.class) {
			gsonBuilder.registerTypeAdapter(TimeZone.class, new TimeZoneAdapter());
			gsonBuilder.registerTypeAdapter(Calendar.class, new CalendarAdapter());
		}

		if (responseClass == Authentication.class || responseClass == Week.class || responseClass == ServiceMessages.class) {
			gsonBuilder.registerTypeAdapter(Calendar.class, new CalendarAdapter());
		}


		// Object map keys are written as JSON arrays of key-value pairs; this affects
		// serialization only.
		gsonBuilder.enableComplexMapKeySerialization();
		final Gson gson = gsonBuilder.create();

		final GsonRequest<DataPacket> request =
				new GsonRequest<DataPacket>(responseClass, url, responseListener, errorListener, gson, params);
		// Marks the cache entry under this request's key as fully expired, so Volley fetches from
		// the network instead of serving or soft-refreshing the cached copy.
		if (refreshAll) {
			getQueue().getCache().invalidate(request.getCacheKey(), true);
		}
		getQueue().add(request);
	}

	public static void requestWeek(final String pvid,
								   final String channel,
								   final int year,
								   final int month,
								   final int day,
								   final int daysBefore,
								   final Response.Listener<DataPacket> responseListener,
								   final Response.ErrorListener errorListener,
								   final boolean refreshAll) {
		final String url = SolarWebUrls.getInstance().getDayAggsUrl(
				pvid, channel, year, month, day, daysBefore);

		// The date and daysBefore go into the URL, so each distinct range is cached separately.
		executeRequest(url, Week.class, responseListener, errorListener, refreshAll, null);
	}

	public static void requestAuthentication(final String deviceId,
											 final String description,
											 final String appVersion,
											 final String osVersion,
											 final Response.Listener<DataPacket> responseListener,
											 final Response.ErrorListener errorListener) {
		final String url = SolarWebUrls.getInstance().getRefreshTokenUrl(
				deviceId, description, appVersion, osVersion);

		// Always bypasses the cache, so a token is never served from disk.
		executeRequest(url, Authentication.class, responseListener, errorListener, true, null);
	}

	public static void requestAuthenticationExtended(final String userName,
													 final String password,
													 final String deviceId,
													 final String description,
													 final String appVersion,
													 final String osVersion,
													 final Response.Listener<DataPacket> responseListener,
													 final Response.ErrorListener errorListener) {
		final String url = SolarWebUrls.getInstance().getLoginUrl(
				deviceId, description, appVersion, osVersion);
		// user name and password go in the POST body, never in the URL (logs, cache keys)
		final Map<String, String> credentials = new HashMap<String, String>();
		credentials.put("user", userName);
		credentials.put("password", password);

		executeRequest(url, Authentication.class, responseListener, errorListener, true, credentials);
	}

	public static void requestRealTimeValues(final Response.Listener<DataPacket> responseListener,
											 final Response.ErrorListener errorListener) {
		final String url = SolarWebUrls.getInstance().getRealtimeUrl();

		// Never forces a refresh; a cached reply is served when the response's cache headers
		// allow.
		executeRequest(url, RealTimeValues.class, responseListener, errorListener, false, null);
	}

	public static void requestPvSystems(final Response.Listener<DataPacket> responseListener,
										final Response.ErrorListener errorListener,
										final boolean refreshAll) {
		final String url = SolarWebUrls.getInstance().getPvSystemsUrl();

		executeRequest(url, PvSystemsInfo.class, responseListener, errorListener, refreshAll, null);
	}


}
