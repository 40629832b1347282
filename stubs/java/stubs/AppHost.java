package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Main.MainActivity;
import com.brirafen.straykids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device the app runs on: Robolectric hosts MainActivity, with its real BLEService
 * bound, against the server stand-in, and goes through the start as a user would, printing what the
 * screen shows. Run it with the README's start command. Its helpers serve the tests as well.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Starts the server stand-in where Constants.FRONT_SERVER points. */
    public static String server() throws Exception {
        return ServerStub.start(Constants.FRONT_SERVER);
    }

    /** Runs the main looper until the condition holds; network answers arrive from other threads. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a new dialog after the given one, and returns it. */
    public static AlertDialog nextDialog(Dialog previous) throws InterruptedException {
        idleUntil("a dialog", () -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null);
        return dialog();
    }

    public static String describe(AlertDialog dialog) {
        ShadowAlertDialog shadow = shadowOf(dialog);
        CharSequence[] items = dialog.getListView() == null ? null : shadow.getItems();
        return "[" + shadow.getTitle() + "] " + (shadow.getMessage() == null ? "" : shadow.getMessage())
                + (items == null ? "" : Arrays.toString(items));
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: " + server());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        System.out.println("bottom bar: " + ((TextView) activity.findViewById(R.id.main_controltitleview)).getText());

        idleFor(3000);
        AlertDialog choice = nextDialog(null);
        System.out.println("dialog: " + describe(choice));
        shadowOf(choice).clickOnItem(0);
        click(choice, DialogInterface.BUTTON_POSITIVE);
        AlertDialog confirm = nextDialog(choice);
        System.out.println("dialog: " + describe(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);

        WebView poster = activity.findViewById(R.id.poster_webview);
        idleUntil("the settings", () -> shadowOf(poster).getLastLoadedUrl() != null);
        System.out.println("poster view loads: " + shadowOf(poster).getLastLoadedUrl());
        System.out.println("started: " + shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());

        ImageView mainImage = activity.findViewById(R.id.imageView);
        idleUntil("the main image", () -> mainImage.getDrawable() != null);
        System.out.println("main image shown: " + activity.getFilesDir() + "/"
                + new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
                new java.io.File(activity.getFilesDir(), "main_version.json").toPath()))).getString("profileName"));
    }
}
