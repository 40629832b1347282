package com.brirafen.straykids.AWS;

public interface AWSIOTEventCallback {
    /** One live message's text, on the main thread. */
    void onEvent(String message);
}
