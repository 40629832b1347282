package com.brirafen.straykids.Helper;

public class Constants {

    // The front server answers the concert schedule list and stands for the app's server until a
    // concert's own server is chosen (MainActivity.SetServerUrl). It is a setting: the system
    // property "app.server" points it elsewhere, at this machine for runs and tests.
    public static String FRONT_SERVER = System.getProperty("app.server", "http://127.0.0.1:8917");
    public static String API = "/api/";

    public static String MAIN_SERVER = FRONT_SERVER;
    public static String MAIN_SERVER_BASEAPI_URL = MAIN_SERVER + API;
    public static String DOWNLOAD_SERVER_URL = MAIN_SERVER + "/downloads/";
    public static String FIRMWARE_SERVER_URL = DOWNLOAD_SERVER_URL + "firmware/";
    public static String MAINIMAGE_PROFILE_URL = DOWNLOAD_SERVER_URL + "mainskin/profile/";
    public static String MAINIMAGE_BACKGROUND_URL = DOWNLOAD_SERVER_URL + "mainskin/background/";
    public static String MEMBERIMAGE_PROFILE_URL = DOWNLOAD_SERVER_URL + "memberskin/profile/";
    public static String MEMBERIMAGE_BACKGROUND_URL = DOWNLOAD_SERVER_URL + "memberskin/background/";
    public static String CONCERT_SEATS_URL = MAIN_SERVER_BASEAPI_URL + "seats/search/current";
    public static String FIRMWARE_STATISTICS_URL = MAIN_SERVER_BASEAPI_URL + "user/update/firmwareStatistics";
    public static String SEAT_STATISTICS_URL = MAIN_SERVER_BASEAPI_URL + "user/update/seatStatistics";

    public static String POSTER_CURRENT_URL = FRONT_SERVER + "/poster/current.html";

    // The concert's live messages: an MQTT broker and topic, settings too ("app.iot.broker", "app.iot.topic").
    public static String IOT_BROKER_URL = System.getProperty("app.iot.broker", "tcp://127.0.0.1:1883");
    public static String IOT_TOPIC = System.getProperty("app.iot.topic", "concert/live");
}
