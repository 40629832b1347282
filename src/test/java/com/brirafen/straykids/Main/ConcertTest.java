/*
 * Robolectric tests of concert mode. A Paho MQTT client publishes to the app's IOT topic on the
 * broker AppHost provides, and the tests check the stub stick's mode, colour, brightness and RGB
 * along with the poster web view's last URL. page imitates the poster page by calling the bridge
 * registered as Android. concert builds the shared starting point: a connected app in concert mode
 * with the stick on. Other tests cover leaving concert mode, a dropped stick, the server's test
 * mode and entering without a connection.
 */
package com.brirafen.straykids.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.brirafen.straykids.AppTestBase;
import com.brirafen.straykids.Connect.ConnectActivity;
import com.brirafen.straykids.Helper.AndroidBridge;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.R;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.AppHost;

public class ConcertTest extends AppTestBase {

    private MqttClient publisher;

    @Before
    public void connectPublisher() throws Exception {
        AppHost.broker();
        // Client id concert-test with in-memory persistence; it connects before each test and
        // closes after it.
        publisher = new MqttClient(Constants.IOT_BROKER_URL, "concert-test", new MemoryPersistence());
        publisher.connect();
    }

    @After
    public void disconnectPublisher() throws Exception {
        publisher.disconnect();
        publisher.close();
    }

    private void publish(String message) throws Exception {
        // QoS 1 and not retained, so only subscribers present at that moment receive the message.
        publisher.publish(Constants.IOT_TOPIC, message.getBytes(), 1, false);
    }

    /** What the poster page does: calls the bridge the app added as "Android". */
    private static void page(MainActivity activity, String command) {
        WebView webView = activity.findViewById(R.id.poster_webview);
        ((AndroidBridge) shadowOf(webView).getJavascriptInterface("Android")).callFromJavaScript(command);
        // 10 ms of idling lets the work the bridge posted run.
        AppHost.idleFor(10);
    }

    private static String pageUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.poster_webview)).getLastLoadedUrl();
    }

    /** Enters concert mode and waits until the live messages arrive (the first "turn on" lights the stick). */
    private MainActivity concert() throws Exception {
        MainActivity activity = connectedApp();
        page(activity, "enter-concert");
        assertEquals("file:///android_asset/playing.html", pageUrl(activity));
        // Messages are not retained, so turn on is resent until the app's subscription picks one
        // up, for up to 50 tries.
        for (int i = 0; i < 50 && !stick.mode.equals("on"); i++) {
            publish("turn on");
            AppHost.idleFor(100);
            // The real sleep gives the MQTT client's own threads time to deliver, which looper
            // idling alone does not.
            Thread.sleep(100);
        }
        assertEquals("on", stick.mode);
        return activity;
    }

    private void send(String message, String expectedMode) throws Exception {
        publish(message);
        AppHost.idleUntil(message, () -> stick.mode.equals(expectedMode));
    }

    @Test
    public void liveMessagesDriveTheStickAndThePage() throws Exception {
        MainActivity activity = concert();
        // Each state message also reaches the page through changeState.
        assertEquals("javascript:changeState('turn on')", pageUrl(activity));
        send("party", "party");
        send("turn off", "off");
        assertEquals("javascript:changeState('turn off')", pageUrl(activity));
        // colory is expected to put the stick in therapy mode.
        send("colory", "therapy");
        publish("color:120");
        AppHost.idleUntil("the colour", () -> stick.color == 120);
        publish("bright:80");
        AppHost.idleUntil("the brightness", () -> stick.brightness == 80);
        publish("rgb::2:3");
        // A malformed rgb message goes first; the check waits only for the well-formed values to
        // reach the stick.
        publish("rgb:1:2:3");
        AppHost.idleUntil("the RGB", () -> Arrays.equals(new int[]{1, 2, 3}, stick.rgb));
        // The page shows turn on again after these messages, though the last state sent to it was
        // turn off.
        assertEquals("javascript:changeState('turn on')", pageUrl(activity));
    }

    @Test
    public void exitConcertStopsTheMessages() throws Exception {
        MainActivity activity = concert();
        page(activity, "exit-concert");
        // Leaving concert mode reloads the poster with the language query.
        assertEquals(Constants.POSTER_CURRENT_URL + "?lang=en", pageUrl(activity));
        publish("party");
        Thread.sleep(500);
        // Waiting both in real time and in looper time gives a late delivery the chance to act
        // before the check that the stick stayed on.
        AppHost.idleFor(500);
        assertEquals("on", stick.mode);
    }

    @Test
    public void messageWhileNotFullyConnectedOnlyShowsTheToast() throws Exception {
        MainActivity activity = concert();
        // With the stick dropped, a message only raises the disconnected toast, and the stick's
        // mode stays on.
        stick.disconnect();
        AppHost.idleFor(100);
        publish("party");
        AppHost.idleUntil("the toast", () -> activity.getString(R.string.kSTRING_CONTROL_DISCONNECTED).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("on", stick.mode);
    }

    @Test
    public void testConcertFollowsThePostersTestMode() throws Exception {
        MainActivity activity = connectedApp();
        page(activity, "enter-test-concert");
        // The first attempt uses the normal API base, which answers with the ended confirm;
        // accepting it returns to the poster.
        AppHost.idleUntil("the ended confirm", () -> "테스트 연동이 종료되었습니다.".equals(message(AppHost.dialog())));
        AppHost.click(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Constants.POSTER_CURRENT_URL + "?lang=en", pageUrl(activity));

        // Pointing the API base at the testmode path makes the same page call enter concert mode.
        Constants.MAIN_SERVER_BASEAPI_URL = server + "/testmode/api/";
        page(activity, "enter-test-concert");
        AppHost.idleUntil("concert mode", () -> "file:///android_asset/playing.html".equals(pageUrl(activity)));
    }

    @Test
    public void enterConcertWhileNotConnectedOpensTheConnectScreen() throws Exception {
        MainActivity activity = startWithSavedConcert(server);
        page(activity, "enter-concert");
        // Without a connected stick, the page call opens ConnectActivity.
        AppHost.nextStarted(activity, ConnectActivity.class);
    }
}
