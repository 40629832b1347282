package com.brirafen.straykids.AWS;

import android.content.Context;

public class AWSIOTHandler {

    private final AWSIOTEventCallback mCallback;

    public AWSIOTHandler(AWSIOTEventCallback callback) {
        mCallback = callback;
    }

    public void startIoT(Context context) {
    }

    public void disconnectMqtt() {
    }
}
