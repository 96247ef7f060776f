package com.galnomex.solarweblive.main;

import b.a.b.l;
import b.a.b.t;

import app.state.AppState;

import app.shared.core.display.DisplayEnums;

import com.galnomex.solarweblive.data.DataPacket;
import com.galnomex.solarweblive.data.DeviceInfo;
import com.galnomex.solarweblive.fragment.MainFragment;
import com.galnomex.solarweblive.net.SolarwebRequests;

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

    public DisplayEnums.DataChangeType toErrorType(t error){
        DisplayEnums.DataChangeType type = DisplayEnums.DataChangeType.ERROR_NO_DATA;

        if (error.b != null){
            if (error.b.a == 503)
                type = DisplayEnums.DataChangeType.ERROR_HOST_UNAVAILABLE;
        } else if (error instanceof l){
            type = DisplayEnums.DataChangeType.ERROR_NO_INTERNET_CONNECTION;
        }

        return type;
    }

    public void handleError(DataPacket data){
        String message = "handleError " + data.Error.Code;

        switch (data.Error.Code){
            case "Undefined":
                break;
            case "AppNotRegistered":
                AppState.getInstance().reset();
                AppState.getInstance().clearTokens();

                break;
            case "AccessTokenExpired":
                DeviceInfo info = AppState.getInstance().getDeviceInfo();
                SolarwebRequests.requestAuthentication(info.DeviceId, info.Description, info.AppVersion, info.OSVersion, fragment, fragment);

                break;
            default:
                AppState.getInstance().reset();
                AppState.getInstance().clearTokens();

                this.activity.showLoginScreen(true);

                break;
        }
    }

    public void attach(MainActivity activity, MainFragment fragment ){
        this.activity = activity;
        this.fragment = fragment;
    }
}
