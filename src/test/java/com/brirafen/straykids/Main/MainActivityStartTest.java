/*
 * Robolectric tests of MainActivity's start-up: choosing a concert from the schedule list,
 * confirming a saved one, downloading settings and skin images, and what happens when those
 * requests fail or come back empty. Tests aim the app at the base class's server, and the path
 * prefixes /down, /empty and /noversion select a failing, empty or version-less answer. The
 * Constants fields are set before the activity starts. Each test idles the looper for fixed times
 * or until a named condition holds. It then checks dialogs, stored prefs, WebView URLs and files
 * in the app's files directory.
 */
package com.brirafen.straykids.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brirafen.straykids.AppTestBase;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Permission.PermissionGuideActivity;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import stubs.AppHost;

public class MainActivityStartTest extends AppTestBase {

    @Test
    public void startOffersTheScheduleListAndUsesTheChosenConcert() throws Exception {
        MainActivity activity = startMain();
        // The splash screen is the first activity started.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The 3 s idle lets start-up run until the schedule choice dialog appears.
        AppHost.idleFor(3000);
        AlertDialog choice = AppHost.nextDialog(null);
        // Item 1 of the schedule list is the Tokyo Dome entry chosen below.
        assertEquals("Tokyo Dome 2027-06-12", shadowOf(choice).getItems()[1]);
        AppHost.click(choice, DialogInterface.BUTTON_POSITIVE);
        // A stadium selection list follows the first choice; its item 1 is picked.
        choice = AppHost.nextDialog(choice);
        assertEquals(activity.getString(R.string.kSTRING_STADIUM_SELECT), shadowOf(choice).getTitle());
        shadowOf(choice).clickOnItem(1);
        AppHost.click(choice, DialogInterface.BUTTON_POSITIVE);
        // The final confirmation is titled with the chosen concert's name.
        AlertDialog confirm = AppHost.nextDialog(choice);
        assertEquals("Tokyo Dome 2027-06-12", shadowOf(confirm).getTitle());
        AppHost.click(confirm, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Tokyo Dome 2027-06-12", prefs().getSelectConcertStadiumName());
        assertEquals(server, prefs().getSelectConcertStadiumServerAddr());
        // The API base becomes the chosen server address with /api/ appended.
        assertEquals(server + "/api/", Constants.MAIN_SERVER_BASEAPI_URL);
        WebView poster = activity.findViewById(R.id.poster_webview);
        // A poster URL being loaded marks that the settings for the concert were fetched and
        // applied.
        AppHost.idleUntil("the settings", () -> shadowOf(poster).getLastLoadedUrl() != null);
    }

    @Test
    public void savedConcertIsConfirmedAndItsSettingsAreStored() throws Exception {
        // A stored name and address skip the list and lead straight to a confirmation titled with
        // the saved name.
        prefs().setSelectConcertStadiumName("Saved Concert");
        prefs().setSelectConcertStadiumServerAddr(server);
        MainActivity activity = startMain();
        AppHost.idleFor(3000);
        AlertDialog confirm = AppHost.nextDialog(null);
        assertEquals("Saved Concert", shadowOf(confirm).getTitle());
        assertEquals(activity.getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM), message(confirm));
        AppHost.click(confirm, DialogInterface.BUTTON_POSITIVE);

        WebView poster = activity.findViewById(R.id.poster_webview);
        AppHost.idleUntil("the settings", () -> shadowOf(poster).getLastLoadedUrl() != null);
        assertEquals(server + "/poster/current.html?lang=en", shadowOf(poster).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.control_top_layout).getVisibility());
        // The settings supply the firmware server version 1.3 and the permission guide URL, both
        // stored in prefs.
        assertEquals("1.3", prefs().getFirmwareServerVersion());
        assertEquals(server + "/pages/permission_guide.html", prefs().getPermissionGuideUrl());
        ShadowActivity.IntentForResult guide = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionGuideActivity.class.getName(), guide.intent.getComponent().getClassName());
        // The guide is started for a result with request code 12.
        assertEquals(12, guide.requestCode);
    }

    @Test
    public void agreedPermissionGuideIsNotShownAgain() throws Exception {
        // The guide page's URL is read from prefs.
        prefs().setPermissionGuideUrl(server + "/pages/permission_guide.html");
        PermissionGuideActivity guide = Robolectric.buildActivity(PermissionGuideActivity.class).setup().get();
        assertEquals(server + "/pages/permission_guide.html",
                shadowOf((WebView) guide.findViewById(R.id.permission_webview)).getLastLoadedUrl());
        // Agreeing finishes the guide, and the start below must then not open it again.
        guide.findViewById(R.id.permission_agree_button).performClick();
        assertTrue(guide.isFinishing());

        MainActivity activity = startWithSavedConcert(server);
        WebView poster = activity.findViewById(R.id.poster_webview);
        AppHost.idleUntil("the settings", () -> shadowOf(poster).getLastLoadedUrl() != null);
        // Every started intent is drained, and none may be the permission guide.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(PermissionGuideActivity.class.getName()));
        }
    }

    @Test
    public void mainLookShowsTheDownloadedImageAndKeepsTheSkinMeta() throws Exception {
        MainActivity activity = startMain();
        ImageView mainImage = activity.findViewById(R.id.imageView);
        // The image view only gets a drawable after the download, so the files checked next exist
        // by then.
        AppHost.idleUntil("the main image", () -> mainImage.getDrawable() != null);
        assertTrue(new File(activity.getFilesDir(), "main_profile.png").isFile());
        assertTrue(new File(activity.getFilesDir(), "main_background.png").isFile());
        AppHost.idleUntil("the skin meta", () -> new File(activity.getFilesDir(), "skin_version.json").isFile());

        // refreshSkin loads the saved background image into the background view.
        activity.refreshSkin();
        ImageView background = activity.findViewById(R.id.main_bg_imageview);
        AppHost.idleUntil("the background", () -> background.getDrawable() != null);
    }

    @Test
    public void youtubeButtonOpensTheStoredUrl() {
        prefs().setYoutubeUrl("https://www.youtube.com/watch?v=abc");
        MainActivity activity = startMain();
        // The splash intent is discarded so the next started intent is the YouTube one.
        shadowOf(activity).getNextStartedActivity();
        activity.findViewById(R.id.main_youtube_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.youtube.com/watch?v=abc", intent.getDataString());
    }

    @Test
    public void scheduleListFailureAlertsAndCarriesOn() throws Exception {
        // A front server under /down makes the schedule list request fail.
        Constants.FRONT_SERVER = server + "/down";
        MainActivity activity = startMain();
        AppHost.idleFor(3000);
        AlertDialog alert = AppHost.nextDialog(null);
        assertEquals(activity.getString(R.string.kSTRING_ALERT_FAILED_NETWORK), message(alert));
        // After the failure nothing is selected, and the app carries on with the network alert.
        assertNull(prefs().getSelectConcertStadiumName());
    }

    @Test
    public void emptyScheduleListFallsBackToTheFrontServer() throws Exception {
        // An empty list makes the app fall back to the front server itself, with an empty concert
        // name.
        Constants.FRONT_SERVER = server + "/empty";
        startMain();
        AppHost.idleFor(3000);
        AppHost.idleUntil("the fallback", () -> (server + "/empty").equals(prefs().getSelectConcertStadiumServerAddr()));
        assertEquals("", prefs().getSelectConcertStadiumName());
        assertEquals(server + "/empty/api/", Constants.MAIN_SERVER_BASEAPI_URL);
    }

    @Test
    public void settingsFailureReportsTheFailedDownload() throws Exception {
        MainActivity activity = startWithSavedConcert(server + "/down");
        // The download overlay is visible while the settings are fetched.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloadView).getVisibility());
        // The connect-first alert shows first; 2 s later the download-failed alert has replaced
        // it.
        AppHost.idleUntil("the failure", () -> activity.getString(R.string.kSTRING_ALERT_FIRST_CONNECT).equals(message(AppHost.dialog())));
        AppHost.idleFor(2000);
        assertEquals(activity.getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), message(AppHost.dialog()));
        assertEquals(View.GONE, activity.findViewById(R.id.downloadView).getVisibility());
        // A failed download writes no current.json.
        assertFalse(new File(activity.getFilesDir(), "current.json").exists());
    }

    @Test
    public void settingsWithoutAFirmwareVersionReleaseTheScreen() throws Exception {
        // Settings without a firmware version must still release the download overlay.
        MainActivity activity = startWithSavedConcert(server + "/noversion");
        AppHost.idleFor(2000);
        AppHost.idleUntil("the overlay to go", () -> activity.findViewById(R.id.downloadView).getVisibility() == View.GONE);
    }
}
