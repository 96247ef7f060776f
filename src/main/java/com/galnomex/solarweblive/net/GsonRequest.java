/*
 * A Volley request that decodes the response body into a given class with Gson and passes it to a
 * listener. It is a GET without params and a POST carrying the params as its form body otherwise.
 * Decoding happens in parseNetworkResponse on Volley's worker thread, and deliverResponse hands
 * the object over unless the request was cancelled.
 */
package com.galnomex.solarweblive.net;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Map;

public class GsonRequest<T> extends Request<T> {
    private final Gson gson;
    private final Class<T> responseClass;
    private final Response.Listener<T> responseListener;
    private final Map<String, String> params;

    public GsonRequest(Class<T> responseClass, String url, Response.Listener<T> responseListener,
                       Response.ErrorListener errorListener) {
        this(responseClass, url, responseListener, errorListener, new Gson(), null);
    }

    /**
     * With params, the request is a POST that sends them as its form body, out of the URL.
     */
    public GsonRequest(Class<T> responseClass, String url, Response.Listener<T> responseListener,
                       Response.ErrorListener errorListener, Gson gson, Map<String, String> params) {
        super(params == null ? Method.GET : Method.POST, url, errorListener);
        // Set 5 second timeout
        this.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        this.responseListener = responseListener;
        this.responseClass = responseClass;
        this.gson = gson;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // null for GET requests, in which case Volley sends no body.
        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Uses the charset from the Content-Type header, or Volley's default when none is
            // given; the cache entry follows the response's caching headers.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            T parsed = gson.fromJson(json, responseClass);
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // A cancelled request, or one made without a listener, drops the parsed object silently.
        if(!isCanceled() && responseListener != null) {
            responseListener.onResponse(response);
        }
    }
}
