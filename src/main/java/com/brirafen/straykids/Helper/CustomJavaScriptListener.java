package com.brirafen.straykids.Helper;

public interface CustomJavaScriptListener {
    /** Hands a state to the page's changeState function. */
    void callToJavaScript(String command);

    /** A command the page sent through AndroidBridge. */
    void onCallFromJavaScript(String command);
}
