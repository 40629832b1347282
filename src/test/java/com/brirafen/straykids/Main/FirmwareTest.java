/*
 * Robolectric tests of the firmware flows reached from MainActivity: the menu's update entry,
 * factory initialising through QnAActivity, and UpdateActivity's failure alerts. Each test drives
 * real activities and advances the looper through AppHost until a named condition holds. It then
 * checks the started intents, the alert text and the stick's firmware fields. UpdateActivity is
 * built from the intent MainActivity started, so the extras asserted just before are the ones the
 * update screen runs with. The helpers wait for a dialog whose message matches a given string
 * resource, not for any dialog, so a dialog left from an earlier step is not taken by mistake.
 */
package com.brirafen.straykids.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.brirafen.straykids.AppTestBase;
import com.brirafen.straykids.Connect.ConnectActivity;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.QnA.QnAActivity;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Update.UpdateActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.AppHost;

public class FirmwareTest extends AppTestBase {

    /** Opens the update screen MainActivity started and waits for its closing alert. */
    private static UpdateActivity runUpdate(Intent intent, int expected) throws InterruptedException {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // update runs with the intent's extras from here on.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        // The same helper serves success and failure runs; only the expected resource id differs,
        // and the wait ends only once that exact message is showing.
        AppHost.idleUntil("the update's end", () -> AppHost.dialog() != null && update.getString(expected).equals(message(AppHost.dialog())));
        // Pressing the positive button of the closing alert is what finishes the activity, as the
        // next assertion checks.
        AppHost.click(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(update.isFinishing());
        return update;
    }

    /**
     * Idles until the current dialog's message equals the given string resource, then returns that
     * dialog so the caller can press one of its buttons.
     */
    private static AlertDialog waitForAlert(Activity activity, int text) throws InterruptedException {
        AppHost.idleUntil("the alert", () -> AppHost.dialog() != null && activity.getString(text).equals(message(AppHost.dialog())));
        return AppHost.dialog();
    }

    @Test
    public void updateFromTheMenuGivesTheStickTheNewVersion() throws Exception {
        // A minor version of 2 puts the stick below the 1.3 the server offers, so connecting
        // raises the firmware-needed alert.
        stick.firmwareMinor = 2;
        MainActivity activity = connectedApp();
        // Declining that offer leaves the update to be started from the menu instead.
        AppHost.click(waitForAlert(activity, R.string.kSTRING_ALERT_FIRMWARE_NEED), DialogInterface.BUTTON_NEGATIVE);
        // With an outdated stick, menu entry 3 disconnects and starts UpdateActivity, which the
        // next two steps wait for.
        menu(activity, 3);
        AppHost.idleUntil("the update screen", () -> !activity.isConnected);
        Intent intent = AppHost.nextStarted(activity, UpdateActivity.class);
        // The file path extra is named after the server version: 1 and 3 give lightstick_1_3.bin.
        assertEquals("lightstick_1_3.bin", intent.getStringExtra("FIRMWARE_FILE_PATH"));
        runUpdate(intent, R.string.kSTRING_FIRMWARE_DONE);
        assertEquals(1, stick.firmwareMajor);
        assertEquals(3, stick.firmwareMinor);
        // After the update the app stays disconnected and the bottom bar shows the disconnected
        // text, so the user must connect again.
        assertFalse(activity.isConnected);
        assertEquals(activity.getString(R.string.kSTRING_CONTROL_DISCONNECTED),
                ((TextView) activity.findViewById(R.id.main_controltitleview)).getText().toString());

        menu(activity, 0);
        AppHost.connect(activity);
        // The next check needs the stick's version read back, so the wait is for the full
        // connection rather than for isConnected alone.
        AppHost.idleUntil("the firmware version", () -> activity.isConnectedFully);
        menu(activity, 3);
        // The stick now reports 1.3, so the same menu entry only says the firmware is recent.
        waitForAlert(activity, R.string.kSTRING_ALERT_FIRMWARE_RECENT);
    }

    @Test
    public void firmwareAlreadyUpToDate() throws Exception {
        MainActivity activity = connectedApp();
        menu(activity, 3);
        waitForAlert(activity, R.string.kSTRING_ALERT_FIRMWARE_RECENT);
    }

    @Test
    public void factoryInitialiseFromQnA() throws Exception {
        MainActivity activity = connectedApp();
        menu(activity, 4);
        // QnAActivity is built from the intent MainActivity started, so it runs with the same
        // extras.
        QnAActivity qna = Robolectric.buildActivity(QnAActivity.class, AppHost.nextStarted(activity, QnAActivity.class)).setup().get();
        assertEquals(View.VISIBLE, qna.findViewById(R.id.qna_init_button).getVisibility());
        qna.findViewById(R.id.qna_init_button).performClick();
        AlertDialog confirm = AppHost.dialog();
        AppHost.click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Handing the QnA result back to MainActivity is what brings up the factory initialise
        // offer checked below.
        AppHost.returnResult(activity, qna);

        AlertDialog offer = AppHost.nextDialog(confirm);
        assertEquals(activity.getString(R.string.kSTRING_ALERT_FIRMWARE_INIT), message(offer));
        AppHost.click(offer, DialogInterface.BUTTON_POSITIVE);
        Intent intent = AppHost.nextStarted(activity, UpdateActivity.class);
        // The factory flag travels to UpdateActivity in the intent extras.
        assertTrue(intent.getBooleanExtra("FACTORY_FIRMWARE_INITIALIZE", false));
        runUpdate(intent, R.string.kSTRING_FIRMWARE_DONE);
        // A factory initialise ends with the same done alert but leaves the stick at minor version
        // 0.
        assertEquals(0, stick.firmwareMinor);
    }

    @Test
    public void factoryInitialiseWhileNotConnectedTellsTheConnectScreen() throws Exception {
        // This start does not connect a stick, which sends the factory request down the
        // not-connected path.
        MainActivity activity = startWithSavedConcert(server);
        menu(activity, 4);
        QnAActivity qna = Robolectric.buildActivity(QnAActivity.class, AppHost.nextStarted(activity, QnAActivity.class)).setup().get();
        qna.findViewById(R.id.qna_init_button).performClick();
        AppHost.click(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.returnResult(activity, qna);
        // Without a connection, MainActivity passes the factory flag on to ConnectActivity instead
        // of UpdateActivity.
        assertTrue(AppHost.nextStarted(activity, ConnectActivity.class).getBooleanExtra("FACTORY_FIRMWARE_INITIALIZE", false));
    }

    @Test
    public void updateFailsWhenTheDownloadOrTheStickFails() throws Exception {
        // With a last device stored, the run fails on the file path missing.bin and shows the
        // download-failed alert.
        prefs().setLastDevice(stick.address);
        runUpdate(new Intent().putExtra("FIRMWARE_FILE_NAME", "x.bin").putExtra("FIRMWARE_FILE_PATH", "missing.bin"),
                R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED);

        // With a path that downloads but no stored device, the same update fails at connecting
        // instead.
        prefs().setLastDevice(null);
        runUpdate(new Intent().putExtra("FIRMWARE_FILE_NAME", "f.bin").putExtra("FIRMWARE_FILE_PATH", "lightstick_1_3.bin"),
                R.string.kSTRING_CONNECT_FAILED);
    }

    @Test
    public void firmwareCheckNeedsTheStickAndTheServer() throws Exception {
        MainActivity idle = startMain();
        menu(idle, 3);
        // Without a connected stick, the firmware check only asks the user to connect first.
        assertEquals(idle.getString(R.string.kSTRING_ALERT_FIRST_CONNECT), message(AppHost.dialog()));

        MainActivity activity = connectedApp();
        // Pointing the API base under /down makes the version request fail.
        Constants.MAIN_SERVER_BASEAPI_URL = server + "/down/api/";
        menu(activity, 3);
        waitForAlert(activity, R.string.kSTRING_ALERT_FAILED_NETWORK);
        // A failed network check leaves the stick connected, unlike the update path, which
        // disconnects.
        assertTrue(activity.isConnected);
    }
}
