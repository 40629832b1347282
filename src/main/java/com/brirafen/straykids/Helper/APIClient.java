package com.brirafen.straykids.Helper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

public class APIClient {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void concertSchedules(JsonHttpResponseHandler handler) {
        client.get(Constants.FRONT_SERVER + Constants.API + "concert/schedules", handler);
    }

    public static void appSettingVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "app/setting", handler);
    }

    public static void firmwareVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "firmware/version", handler);
    }

    public static void firmwareInitializeVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "firmware/initialize", handler);
    }

    public static void mainImageVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "mainskin/version", handler);
    }

    public static void skinVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "memberskin/version", handler);
    }

    public static void posterVersion(JsonHttpResponseHandler handler) {
        client.get(Constants.MAIN_SERVER_BASEAPI_URL + "poster/version", handler);
    }
}
