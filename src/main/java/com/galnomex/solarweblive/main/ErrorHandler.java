/*
 * Single shared instance, created lazily, that maps Volley failures to display error types and
 * reacts to server error codes carried in a DataPacket. attach must supply the activity and
 * fragment before handleError runs. The token-expired branch passes the fragment as request
 * listeners, and the default branch calls the activity.
 */
package com.galnomex.solarweblive.main;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import app.state.AppState;

import com.galnomex.solarweblive.common.DisplayEnums;

import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.DeviceInfo;
import com.galnomex.solarweblive.fragment.MainFragment;
import com.galnomex.solarweblive.net.SolarwebRequests;

import java.net.HttpURLConnection;

public class ErrorHandler {

    private static ErrorHandler instance=null;

    private MainActivity activity;
    private MainFragment fragment;

    private ErrorHandler(){

    }

    public static ErrorHandler getInstance(){
        if (instance == null)
            instance = new ErrorHandler();

        return instance;
    }

    /**
     * If there is a response, status 503 gives host-unavailable and any other status, such as 404,
     * stays ERROR_NO_DATA. If there is no response, a NoConnectionError gives
     * no-internet-connection and anything else gives no-data.
     */
    public DisplayEnums.DataChangeType toErrorType(VolleyError error){
        DisplayEnums.DataChangeType type = DisplayEnums.DataChangeType.ERROR_NO_DATA;

        if (error.networkResponse != null){
            if (error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAVAILABLE)
                type = DisplayEnums.DataChangeType.ERROR_HOST_UNAVAILABLE;
        } else if (error instanceof NoConnectionError){
            type = DisplayEnums.DataChangeType.ERROR_NO_INTERNET_CONNECTION;
        }

        return type;
    }

    public void handleError(DataPacket data){
        // A String switch throws NullPointerException on a null code, so the packet must carry an
        // error code.
        switch (data.Error.Code){
            case "Undefined":
                // The "Undefined" code leaves state, tokens and screen untouched.
                break;
            case "AppNotRegistered":
                // Clears the state and tokens like the default branch, but does not switch to the
                // login screen.
                AppState.getInstance().reset();
                AppState.getInstance().clearTokens();

                break;
            case "AccessTokenExpired":
                DeviceInfo info = AppState.getInstance().getDeviceInfo();
                // Requests authentication again with the stored device identity, and the fragment
                // fills both trailing listener parameters.
                SolarwebRequests.requestAuthentication(info.DeviceId, info.Description, info.AppVersion, info.OSVersion, fragment, fragment);

                break;
            default:
                // Any unlisted code clears the state and tokens and then shows the login screen.
                AppState.getInstance().reset();
                AppState.getInstance().clearTokens();

                this.activity.showLoginScreen(true);

                break;
        }
    }

    /**
     * A later call replaces the stored references.
     */
    public void attach(MainActivity activity, MainFragment fragment ){
        this.activity = activity;
        this.fragment = fragment;
    }
}
