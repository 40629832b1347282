/*
 * Robolectric tests of the light stick connection in MainActivity and of BLEService, its Bluetooth
 * layer. Tests connect through the base class's stick object. They then check the bottom title,
 * the first left-menu item, the control panel, the stored last device, and the exact sequence of
 * command bytes the stick received. Interactive seat data in prefs is compared with the stick's
 * three interactive arrays. A new seat file or a past concert date leads to zero writes and an
 * alert; a match leaves the stick untouched. The service tests feed raw notification frames or
 * GATT callbacks into BLEService and read back the broadcasts the application recorded.
 */
package com.brirafen.straykids.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirafen.straykids.AppTestBase;
import com.brirafen.straykids.Common.Service.BLEService;
import com.brirafen.straykids.Connect.ConnectActivity;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Stadium.StadiumActivity.ConcertAllData;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.AppHost;

public class LightStickTest extends AppTestBase {

    /**
     * Returns the bottom control bar's text, which switches between the connected and disconnected
     * strings.
     */
    private static String bottomTitle(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.main_controltitleview)).getText().toString();
    }

    @Test
    public void connectingReadsFirmwareAndInteractiveData() throws Exception {
        // Storing seat file version 3 avoids a new seat file on connect;
        // zeroWritesAfterANewSeatFileAndAfterTheDateCheck leaves it unset, and the app then stores
        // 3 itself.
        prefs().setSeatFileVersion("3");
        MainActivity activity = connectedApp();
        // 0xca is the last command in the sequence asserted below, so waiting for it waits for the
        // whole read.
        AppHost.idleUntil("the interactive data", () -> stick.commands.contains(0xca));
        // The download overlay going away marks the end of the read on the screen side.
        AppHost.idleUntil("the end of the read", () -> activity.findViewById(R.id.downloadView).getVisibility() == View.GONE);

        assertTrue(activity.isConnected && activity.isConnectedFully);
        assertEquals(activity.getString(R.string.kSTRING_CONTROL_CONNECTED), bottomTitle(activity));
        // Once connected, left-menu item 0 becomes the disconnect entry.
        assertEquals(activity.getString(R.string.kSTRING_MENU_DISCONNECT), ((ListView) activity.findViewById(R.id.left_listview)).getAdapter().getItem(0));
        assertEquals(stick.address, prefs().getLastDevice());
        assertTrue(stick.notificationsEnabled());
        // The order is exact: the firmware version command 0xb4, then the 0xc6, 0xc8 and 0xca
        // reads; any extra write would make the list longer.
        assertEquals(Arrays.asList(0xb4, 0xc6, 0xc8, 0xca), stick.commands);
    }

    @Test
    public void reconnectPromptConnectsToTheLastStickWithoutScanning() throws Exception {
        // A stored last device makes the app prompt to reconnect when the stick comes into range.
        prefs().setLastDevice(stick.address);
        prefs().setSeatFileVersion("3");
        MainActivity activity = startWithSavedConcert(server);
        // The stick's name is changed before it comes into range, and the reconnect still
        // succeeds, so it does not depend on the name.
        stick.name = "any name";
        stick.bringIntoRange(activity);
        AlertDialog prompt = AppHost.nextDialog(null);
        assertEquals(activity.getString(R.string.kSTRING_ALERT_RECONNECT), message(prompt));
        AppHost.click(prompt, DialogInterface.BUTTON_POSITIVE);
        AppHost.connect(activity);
        assertTrue(activity.isConnected);
    }

    @Test
    public void disconnectFromTheMenuAndRemoteDisconnect() throws Exception {
        prefs().setSeatFileVersion("3");
        MainActivity activity = connectedApp();
        // Entry 0 on a connected app asks before disconnecting.
        menu(activity, 0);
        AlertDialog question = AppHost.dialog();
        assertEquals(activity.getString(R.string.kSTRING_QUESTION_DISCONNECT), message(question));
        AppHost.click(question, DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.isConnected);
        // A disconnect from the menu also forgets the last device, so no reconnect prompt follows
        // later.
        assertNull(prefs().getLastDevice());
        assertEquals(activity.getString(R.string.kSTRING_CONTROL_DISCONNECTED), bottomTitle(activity));
        assertEquals(activity.getString(R.string.kSTRING_MENU_CONNECT), ((ListView) activity.findViewById(R.id.left_listview)).getAdapter().getItem(0));

        // The same entry 0 now connects, because the menu item flipped back to connect.
        menu(activity, 0);
        AppHost.connect(activity);
        activity.findViewById(R.id.control_open_button).performClick();
        assertTrue(activity.isOpenControlView);
        // A disconnect from the stick's side must also close the open control panel.
        stick.disconnect();
        // The 100 ms idle lets the disconnect callback reach the activity before the checks.
        AppHost.idleFor(100);
        assertFalse(activity.isConnected);
        assertFalse(activity.isOpenControlView);
    }

    @Test
    public void batteryAlertShowsTheSticksLevel() throws Exception {
        prefs().setSeatFileVersion("3");
        // A level of 87 should appear in the alert title as Battery 87%.
        stick.battery = 87;
        MainActivity activity = connectedApp();
        menu(activity, 1);
        // The level is in the dialog's title, not its message.
        AppHost.idleUntil("the battery alert", () -> ("Battery 87%").equals(String.valueOf(shadowOf(AppHost.dialog()).getTitle())));
    }

    @Test
    public void controlPanelCommandsReachTheStick() throws Exception {
        prefs().setSeatFileVersion("3");
        MainActivity activity = connectedApp();
        assertTrue(activity.findViewById(R.id.main_controltitleview).isShown());
        assertTrue(activity.findViewById(R.id.control_open_button).isShown());
        // The bar must already be laid out with a height, or the position check below would prove
        // nothing.
        int barHeight = activity.findViewById(R.id.control_top_layout).getHeight();
        assertTrue(barHeight > 0);
        // The closed panel sits with only its top bar in view: its y is the base layout's height
        // minus the bar's height, so for example a base of 800 px and a bar of 60 px put it at y
        // 740.
        assertEquals(activity.findViewById(R.id.base_layout).getHeight() - barHeight, activity.findViewById(R.id.control_layout).getY(), 0f);
        activity.findViewById(R.id.control_open_button).performClick();
        assertTrue(activity.isOpenControlView);
        // buttons and modes are parallel arrays: clicking buttons[i] must leave the stick in
        // modes[i].
        int[] buttons = {R.id.control_led_on_button, R.id.control_party_button, R.id.control_therapy_button,
                R.id.control_two_color_button, R.id.control_candle_button, R.id.control_rainbow_button, R.id.control_led_off_button};
        String[] modes = {"on", "party", "therapy", "two color", "candle", "rainbow", "off"};
        for (int button : buttons) {
            assertTrue(activity.findViewById(button).isShown());
        }
        assertTrue(activity.findViewById(R.id.control_color_slider).isShown());
        assertTrue(activity.findViewById(R.id.control_brightness_slider).isShown());
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // Each click's write is given 10 ms to reach the stick before its mode is checked.
            AppHost.idleFor(10);
            assertEquals(modes[i], stick.mode);
        }
        ((SeekBar) activity.findViewById(R.id.control_color_slider)).setProgress(200);
        ((SeekBar) activity.findViewById(R.id.control_brightness_slider)).setProgress(120);
        // After this direct call and one idle, the slider values 200 and 120 and the RGB triple
        // 10, 20, 30 must all be on the stick.
        activity.doRGB(10, 20, 30);
        AppHost.idleFor(10);
        assertEquals(200, stick.color);
        assertEquals(120, stick.brightness);
        assertEquals(Arrays.toString(new int[]{10, 20, 30}), Arrays.toString(stick.rgb));

        // The same button closes the panel again.
        activity.findViewById(R.id.control_open_button).performClick();
        assertFalse(activity.isOpenControlView);
    }

    @Test
    public void notConnectedAlertsOfferTheConnectScreen() throws Exception {
        MainActivity activity = startMain();
        menu(activity, 1);
        AlertDialog alert = AppHost.dialog();
        assertEquals(activity.getString(R.string.kSTRING_ALERT_FIRST_CONNECT), message(alert));
        AppHost.click(alert, DialogInterface.BUTTON_POSITIVE);
        // On an unconnected app, the alert's positive button opens ConnectActivity.
        AppHost.nextStarted(activity, ConnectActivity.class);

        // The control button on an unconnected app opens ConnectActivity instead of the panel.
        activity.findViewById(R.id.control_open_button).performClick();
        assertFalse(activity.isOpenControlView);
        AppHost.nextStarted(activity, ConnectActivity.class);
    }

    @Test
    public void differentInteractiveDataIsReported() throws Exception {
        prefs().setSeatFileVersion("3");
        // Seat version 3 skips the seat file step, so the stored seat data differs from the
        // stick's arrays and raises the different-data alert.
        prefs().setConcertAllData(new ConcertAllData("2020-01-01", "Zone A", 1, "Row 1", 1, "Seat 1", 100, "1,2,3"));
        MainActivity activity = connectedApp();
        AppHost.idleUntil("the alert", () -> AppHost.dialog() != null
                && activity.getString(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA).equals(message(AppHost.dialog())));
    }

    @Test
    public void zeroWritesAfterANewSeatFileAndAfterTheDateCheck() throws Exception {
        // Non-zero fills make the later zero writes visible.
        Arrays.fill(stick.interactive1, 5);
        Arrays.fill(stick.interactive3, 7);
        // No seat file version is stored yet, so the connect loads version 3 and writes zeros to
        // interactive blocks 1 and 3.
        MainActivity activity = connectedApp();
        AppHost.idleUntil("the new seat file alert", () -> AppHost.dialog() != null
                && activity.getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS).equals(message(AppHost.dialog())));
        assertEquals("3", prefs().getSeatFileVersion());
        // Zero arrays of 12 and 14 entries, the lengths of the stick's first and third interactive
        // arrays.
        assertEquals(Arrays.toString(new int[12]), Arrays.toString(stick.interactive1));
        assertEquals(Arrays.toString(new int[14]), Arrays.toString(stick.interactive3));
        // The stored concert date is cleared after the zero write.
        assertEquals("", prefs().getConcertDate());

        // The current dialog is kept so the wait below only accepts a newer one.
        AlertDialog previous = AppHost.dialog();
        Arrays.fill(stick.interactive2, 9);
        // A concert date 10 days in the past is what the date check acts on after the next
        // connect.
        prefs().setConcertAllData(new ConcertAllData(LocalDate.now().minusDays(10).toString(), "Zone A", 1, "Row 1", 1, "Seat 1", 100, "1,2,3"));
        // Disconnect through entry 0, confirm it, then connect again through the same entry.
        menu(activity, 0);
        AppHost.click(AppHost.dialog(), DialogInterface.BUTTON_POSITIVE);
        menu(activity, 0);
        AppHost.connect(activity);
        AppHost.idleUntil("the date check alert", () -> AppHost.dialog() != previous
                && activity.getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_SUCCESS).equals(message(AppHost.dialog())));
        // The past date leads to nine zeros written to interactive block 2 and the date cleared
        // again.
        assertEquals(Arrays.toString(new int[9]), Arrays.toString(stick.interactive2));
        assertEquals("", prefs().getConcertDate());
    }

    @Test
    public void anUpcomingSeatWhoseDataMatchKeepsTheSticksData() throws Exception {
        prefs().setSeatFileVersion("3");
        Arrays.fill(stick.interactive1, 4);
        Arrays.fill(stick.interactive2, 4);
        Arrays.fill(stick.interactive3, 4);
        // A date 90 days ahead counts as upcoming.
        String upcoming = LocalDate.now().plusDays(90).toString();
        prefs().setConcertAllData(new ConcertAllData(upcoming, "Zone A", 1, "Row 1", 1, "Seat 1", 100,
                String.join(",", Collections.nCopies(11 + 8 + 14, "4"))));
        connectedApp();
        AppHost.idleUntil("the interactive data", () -> stick.commands.contains(0xca));
        // The extra 500 ms gives any unwanted write or alert time to show up before the checks.
        AppHost.idleFor(500);
        assertFalse(AppHost.dialog().isShowing());
        // Only the four read commands reach the stick, with no write, and the upcoming date stays
        // stored.
        assertEquals(Arrays.asList(0xb4, 0xc6, 0xc8, 0xca), stick.commands);
        assertEquals(upcoming, prefs().getConcertDate());
    }

    @Test
    public void serviceParsesEachReplyIntoOneBroadcast() throws Exception {
        prefs().setSeatFileVersion("3");
        connectedApp();
        // Each row holds the frame in hex, the expected action, the extra key to read (null means
        // EXTRA_DATA), and the expected text. Frames open and close with FF; byte two is the
        // command and byte three the payload length. For example, B4 02 carries 1 and 10,
        // broadcast as 1.10. Bytes are read unsigned, so FF in the C3 payload becomes 255. The
        // unknown command D0 and a B4 frame with no length or payload both fall back to
        // ACTION_DATA_AVAILABLE with no data.
        String[][] cases = {
                {"FF B4 02 01 0A FF", BLEService.ACTION_FIRMWARE_VERSION, "BLE_FIRMWARE_VERSION", "1.10"},
                {"FF B2 01 64 FF", BLEService.ACTION_BATTERY_RESIDUAL, "BLE_BATTERY_RESIDUAL", "64"},
                {"FF C3 04 0A 00 FF 01 FF", BLEService.ACTION_REQUEST_SEAT, "BLE_REQUEST_SEAT", "10 0 255 1"},
                {"FF C6 0D 01 01 02 03 04 05 06 07 08 09 0A 0B 0C FF", BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C6, "BLE_REQUEST_INTERACTIVE_DATA", "1 1 2 3 4 5 6 7 8 9 10 11 12"},
                {"FF C8 0A 01 01 02 03 04 05 06 07 08 09 FF", BLEService.ACTION_REQUEST_INTERACTIVE_DATA_C8, "BLE_REQUEST_INTERACTIVE_DATA", "1 1 2 3 4 5 6 7 8 9"},
                {"FF C7 0A 01 00 00 00 00 00 00 00 00 00 FF", BLEService.ACTION_ADD_INTERACTIVE_DATA_C7, "BLE_ADD_INTERACTIVE_DATA", "1 0 0 0 0 0 0 0 0 0"},
                {"FF AD 04 01 02 03 04 FF", BLEService.ACTION_REQUEST_AD_PIN_REG, "BLE_REQUEST_AD_PIN_REG", "1 2 3 4"},
                {"FF D0 01 05 FF", BLEService.ACTION_DATA_AVAILABLE, null, null},
                {"FF B4 FF", BLEService.ACTION_DATA_AVAILABLE, null, null},
        };
        for (String[] c : cases) {
            String[] hex = c[0].split(" ");
            byte[] frame = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) {
                // The byte cast turns values above 0x7F, such as FF, into negative Java bytes, the
                // form the frame has as a raw byte array.
                frame[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            // Clearing first means only the broadcast for this frame is counted.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            stick.notify(frame);
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Each frame must give exactly one broadcast; c[0] labels the failing frame in the
            // assertion message.
            assertEquals(c[0], 1, sent.size());
            assertEquals(c[0], c[1], sent.get(0).getAction());
            assertEquals(c[0], c[3], c[2] == null ? sent.get(0).getStringExtra(BLEService.EXTRA_DATA) : sent.get(0).getStringExtra(c[2]));
        }
    }

    @Test
    public void connectReusesTheGattOnlyForTheSameAddress() throws Exception {
        prefs().setSeatFileVersion("3");
        MainActivity activity = connectedApp();
        BLEService service = boundService();
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Connecting again to the address already in use reuses its GATT, so that device still has
        // only one.
        assertTrue(service.connect(stick.address));
        assertEquals(1, shadowOf(adapter.getRemoteDevice(stick.address)).getBluetoothGatts().size());
        // A different address gets its own GATT rather than taking over the existing one.
        assertTrue(service.connect("C0:FF:EE:00:00:02"));
        assertEquals(1, shadowOf(adapter.getRemoteDevice("C0:FF:EE:00:00:02")).getBluetoothGatts().size());
    }

    @Test
    public void aReadWithNoValueIsBroadcastWithoutData() {
        BLEService service = boundService();
        // Without connectedApp, the test has to initialise the service itself before connecting.
        service.initialize();
        service.connect(stick.address);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(stick.address)).getBluetoothGatts().get(0);
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // A characteristic built with no value goes straight into the read callback with a success
        // status.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt,
                new BluetoothGattCharacteristic(BLEService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_READ, 0), BluetoothGatt.GATT_SUCCESS);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(BLEService.ACTION_DATA_AVAILABLE, sent.get(0).getAction());
        assertNull(sent.get(0).getStringExtra(BLEService.EXTRA_DATA));
    }

    /**
     * Binds to BLEService and returns the instance taken from its LocalBinder. The 10 ms idle lets
     * the bind callback run; without it the method would return null.
     */
    private static BLEService boundService() {
        // A one-element array lets the anonymous connection callback hand the service back to this
        // method.
        BLEService[] service = new BLEService[1];
        RuntimeEnvironment.getApplication().bindService(new Intent(RuntimeEnvironment.getApplication(), BLEService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service[0] = ((BLEService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        AppHost.idleFor(10);
        return service[0];
    }
}
