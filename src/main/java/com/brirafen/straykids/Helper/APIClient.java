/*
 * Static GET helpers for the app's server API. Each one appends a path to a base from Constants
 * and passes the JSON response to the caller's handler. concertSchedules uses FRONT_SERVER, while
 * the rest use MAIN_SERVER_BASEAPI_URL. Every call reads these static fields at the moment it
 * runs, so a reassigned base takes effect on the next request.
 */
package com.brirafen.straykids.Helper;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

public class APIClient {

    /**
     * Each request runs in its own context over the client's shared one: the HTTP library keeps a
     * request's connection in its context, so requests running at once would read each other's.
     */
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // The new context takes the shared one as its parent: lookups fall back to the shared
            // values, but anything a request stores stays in its own context.
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    public static void concertSchedules(JsonHttpResponseHandler handler) {
        client.get(Constants.FRONT_SERVER + Constants.API + "concert/schedules", handler);
    }

    public static void appSettingVersion(JsonHttpResponseHandler handler) {
        // The remaining calls differ only in the path after the base, here app/setting.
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
