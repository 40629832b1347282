// Stand-in for the phone: the Robolectric host that runs the start (see the class comment and the README).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirafen.straykids.Connect.ConnectActivity;
import com.brirafen.straykids.Helper.AndroidBridge;
import com.brirafen.straykids.Helper.BlueToothHelper;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Main.MainActivity;
import com.brirafen.straykids.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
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

    /** Starts mosquitto, the AWS IoT endpoint's stand-in, where Constants.IOT_BROKER_URL points, unless a broker answers there. */
    public static void broker() throws Exception {
        URI uri = URI.create(Constants.IOT_BROKER_URL);
        if (!listening(uri)) {
            Process mosquitto = new ProcessBuilder("mosquitto", "-p", String.valueOf(uri.getPort()))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(mosquitto::destroy));
            for (int i = 0; i < 100 && !listening(uri); i++) {
                Thread.sleep(50);
            }
        }
    }

    private static boolean listening(URI uri) {
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds; network answers arrive from other threads. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idleFor(10);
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

    /** The next screen the parent started of the given type (the ones before it are passed over). */
    public static Intent nextStarted(Activity parent, Class<?> type) {
        for (Intent intent; (intent = shadowOf(parent).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** The system's part when a screen started for a result finishes: after its exit transition and the parent's resume, the parent gets the result. */
    public static void returnResult(Activity parent, Activity child) {
        idleFor(500);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Opens the connect screen MainActivity started, picks the stick from the scan unless an address was given, and returns. */
    public static ConnectActivity connect(MainActivity main) throws InterruptedException {
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, nextStarted(main, ConnectActivity.class)).setup().get();
        if (connect.getIntent().getStringExtra("REQUEST_DEVICE_ADDRESS") == null) {
            ListView list = connect.findViewById(R.id.connect_listview);
            idleUntil("the stick in the scan", () -> list.getCount() > 0);
            shadowOf(list).performItemClick(0);
        }
        idleUntil("the connection", connect::isFinishing);
        returnResult(main, connect);
        return connect;
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in: " + server());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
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

        LightStickStub stick = new LightStickStub(BlueToothHelper.getInstance().getSearchNames().get(0), "C0:FF:EE:00:00:01");
        stick.battery = 76;
        stick.firmwareMajor = 1;
        stick.firmwareMinor = 3;
        stick.bringIntoRange(activity);
        System.out.println("light stick in range: " + stick.name + " " + stick.address);
        ((ListView) activity.findViewById(R.id.left_listview)).performItemClick(null, 0, 0);
        connect(activity);
        System.out.println("bottom bar: " + ((TextView) activity.findViewById(R.id.main_controltitleview)).getText()
                + (activity.findViewById(R.id.control_open_button).isShown() ? " (shown)" : " (not shown)")
                + " at y " + (int) activity.findViewById(R.id.control_layout).getY() + " of " + activity.findViewById(R.id.base_layout).getHeight());

        // concert mode, as the poster page's button calls it; live messages come through mosquitto
        broker();
        idleFor(1000);
        ((AndroidBridge) shadowOf(poster).getJavascriptInterface("Android")).callFromJavaScript("enter-concert");
        idleFor(10);
        System.out.println("poster view loads: " + shadowOf(poster).getLastLoadedUrl());
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("concert.seconds", 0);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            idleFor(50);
            Thread.sleep(50);
            String now = "light stick: " + stick.mode + ", colour " + stick.color + ", brightness " + stick.brightness
                    + ", RGB " + Arrays.toString(stick.rgb) + "; page: " + shadowOf(poster).getLastLoadedUrl();
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
        }
    }
}
