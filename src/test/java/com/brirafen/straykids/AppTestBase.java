package com.brirafen.straykids;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.Main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AppHost;

/** Starts the app as its launcher does, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected String server;

    @Before
    public void pointAtServer() throws Exception {
        server = AppHost.server();
        Constants.FRONT_SERVER = server;
        new MainActivity().SetServerUrl(server);
    }

    protected static GeneralHelper prefs() {
        return GeneralHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    protected static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app with a saved concert at the given address and confirms it. */
    protected static MainActivity startWithSavedConcert(String address) throws Exception {
        prefs().setSelectConcertStadiumName("Saved Concert");
        prefs().setSelectConcertStadiumServerAddr(address);
        MainActivity activity = startMain();
        AppHost.idleFor(3000);
        AlertDialog confirm = AppHost.nextDialog(null);
        AppHost.click(confirm, DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
