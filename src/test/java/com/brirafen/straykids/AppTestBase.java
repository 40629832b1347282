/*
 * Base for Robolectric tests that run MainActivity against the server from AppHost.server, with a
 * LightStickStub as the stick. Before each test it points the app's server settings at that server
 * and resets the stub's firmware to 1.3. The helpers build on one another: startMain launches the
 * app, startWithSavedConcert adds a saved concert and accepts its dialog, and connectedApp then
 * waits for the poster and connects the stick from the side menu. mainController is static, so it
 * holds whichever activity was started last.
 */
package com.brirafen.straykids;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.brirafen.straykids.Helper.BlueToothHelper;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.Main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.AppHost;
import stubs.LightStickStub;

/** Starts the app as its launcher does, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected String server;
    /** The stick's firmware is the server's version unless a test says otherwise. */
    protected final LightStickStub stick = new LightStickStub(null, "C0:FF:EE:00:00:01");

    @Before
    public void pointAtServer() throws Exception {
        // Reset to 1.3 each time, so a test that changed the firmware does not carry it into the
        // next test.
        stick.firmwareMajor = 1;
        stick.firmwareMinor = 3;
        server = AppHost.server();
        Constants.FRONT_SERVER = server;
        // Both Constants.FRONT_SERVER and whatever SetServerUrl sets are aimed at the server,
        // through an instance that is never started.
        new MainActivity().SetServerUrl(server);
    }

    protected static GeneralHelper prefs() {
        return GeneralHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static ActivityController<MainActivity> mainController;

    protected static MainActivity startMain() {
        // setup runs create, start and resume; windowFocusChanged(true) then gives the activity
        // window focus.
        mainController = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        return mainController.get();
    }

    /** Starts the app with a saved concert at the given address and confirms it. */
    protected static MainActivity startWithSavedConcert(String address) throws Exception {
        prefs().setSelectConcertStadiumName("Saved Concert");
        prefs().setSelectConcertStadiumServerAddr(address);
        MainActivity activity = startMain();
        // 3000 ms of idling lets start-up reach the saved-concert confirm, which is then accepted
        // with its positive button.
        AppHost.idleFor(3000);
        AlertDialog confirm = AppHost.nextDialog(null);
        AppHost.click(confirm, DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    /** Starts the app on its saved concert, waits for the settings, and connects the stick from the menu. */
    protected MainActivity connectedApp() throws Exception {
        MainActivity activity = startWithSavedConcert(server);
        WebView poster = activity.findViewById(R.id.poster_webview);
        // The poster loading any URL is the sign that the settings arrived.
        AppHost.idleUntil("the settings", () -> shadowOf(poster).getLastLoadedUrl() != null);
        // The stick advertises the first name the app searches for.
        stick.name = BlueToothHelper.getInstance().getSearchNames().get(0);
        stick.bringIntoRange(activity);
        // Menu item 0 is opened before AppHost.connect runs the connection.
        menu(activity, 0);
        AppHost.connect(activity);
        return activity;
    }

    protected static void menu(MainActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.left_listview)).performItemClick(null, position, position);
        // Idling the main looper runs whatever the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text null instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
