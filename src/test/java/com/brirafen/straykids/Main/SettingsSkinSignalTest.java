/*
 * Robolectric tests for the settings screen, the skin picker, and the call and text signals sent
 * to a connected stick. The settings and skin screens are built from the intents MainActivity
 * started, so they read the prefs the main screen stored. The signal test sends phone-state and
 * SMS broadcasts through the application and reads the last signal the stick received. That signal
 * may only change while the push switch is on.
 */
package com.brirafen.straykids.Main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.brirafen.straykids.AppTestBase;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Settings.SettingsActivity;
import com.brirafen.straykids.Skin.SkinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import stubs.AppHost;

public class SettingsSkinSignalTest extends AppTestBase {

    /**
     * After sending, 100 ms of idling lets the receivers run and the stick write complete.
     */
    private static void systemBroadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        AppHost.idleFor(100);
    }

    /**
     * Builds the system phone-state broadcast carrying the given call state.
     */
    private static Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void settingsShowTheStoredPages() throws Exception {
        MainActivity activity = startWithSavedConcert(server);
        // The pages are only known once the settings stored a privacy URL, so the test waits for
        // that.
        AppHost.idleUntil("the settings", () -> !prefs().getPrivacyUrl().isEmpty());
        menu(activity, 5);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, AppHost.nextStarted(activity, SettingsActivity.class)).setup().get();
        assertEquals("App version: 1.0.0", ((TextView) settings.findViewById(R.id.settings_versionview)).getText().toString());
        WebView page = settings.findViewById(R.id.settings_webview);
        settings.findViewById(R.id.settings_privacy_button).performClick();
        assertEquals(server + "/pages/privacy.html", shadowOf(page).getLastLoadedUrl());
        settings.findViewById(R.id.settings_opensource_button).performClick();
        assertEquals(server + "/pages/open_source.html", shadowOf(page).getLastLoadedUrl());
        settings.findViewById(R.id.settings_store_button).performClick();
        // The store button opens the app's market link.
        assertEquals("market://details?id=com.brirafen.straykids", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void pickedSkinBecomesTheBackground() throws Exception {
        MainActivity activity = startWithSavedConcert(server);
        // The skin list needs the skin meta file, so the test waits for it first.
        AppHost.idleUntil("the skin meta", () -> new File(activity.getFilesDir(), "skin_version.json").isFile());
        activity.openSkinActivity();
        SkinActivity skin = Robolectric.buildActivity(SkinActivity.class, AppHost.nextStarted(activity, SkinActivity.class)).setup().get();
        // The skin screen's list is the first child of the content view.
        ListView skins = (ListView) ((android.view.ViewGroup) skin.findViewById(android.R.id.content)).getChildAt(0);
        // Clicking list position 1 stores skin index 0.
        shadowOf(skins).performItemClick(1);
        AppHost.idleUntil("the skin", skin::isFinishing);
        assertEquals(0, prefs().getCurrentSkinIdx());

        // Pausing and resuming makes the main screen reload the background from the chosen skin.
        mainController.pause().resume();
        ImageView background = activity.findViewById(R.id.main_bg_imageview);
        // the member's background is 40 pixels wide, the main one 48
        AppHost.idleUntil("the member's background", () -> background.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() == 40);
    }

    @Test
    public void callsAndTextsReachTheStickOnlyWithTheSwitchOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        MainActivity activity = connectedApp();
        Switch push = activity.findViewById(R.id.main_push_switch);
        // With both permissions granted, turning the switch on does not stop to ask for them.
        push.setChecked(true);

        systemBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals("call", stick.signal);
        systemBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertEquals("call ended", stick.signal);
        // SMS_RECEIVED is sent by its action string.
        systemBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        assertEquals("text", stick.signal);

        push.setChecked(false);
        // With the switch off, a new ring leaves the last signal at text.
        systemBroadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals("text", stick.signal);
    }

    @Test
    public void switchAsksForThePermissionsFirst() {
        MainActivity activity = startMain();
        ((Switch) activity.findViewById(R.id.main_push_switch)).setChecked(true);
        // Without the permissions, turning the switch on requests both with request code 11.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(11, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
