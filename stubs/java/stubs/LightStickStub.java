// Stand-in for the light stick, a device (see the class comment and the README).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brirafen.straykids.Common.Service.BLEService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the light stick (a device, not rebuilt): plays the BLE peripheral through
 * Robolectric's Bluetooth shadows. It advertises its name, offers BLEService's RX service (RX
 * characteristic to write, TX characteristic with its 0x2902 descriptor to notify), reads each frame
 * the app writes (FF, command, payload length, payload, FF), answers the requests by notification
 * once the app has enabled them, and keeps what the light commands set. Whoever runs it sets its
 * state: name, address, battery, firmware version, seat and interactive data.
 */
public class LightStickStub {

    private static final String[] MODES = {"on", "off", "party", "therapy", "two color", "candle", "rainbow"};

    public String name;
    public final String address;
    public int battery;
    public int firmwareMajor;
    public int firmwareMinor;
    /** Sector, row, seat / 100 and seat % 100, as the C1 frame writes them. */
    public final int[] seat = new int[4];
    /** The three interactive-data groups (C5/C6, C7/C8, C9/CA). */
    public final int[] interactive1 = new int[12];
    public final int[] interactive2 = new int[9];
    public final int[] interactive3 = new int[14];

    /** The command byte of each frame the app wrote, in order. */
    public final List<Integer> commands = new ArrayList<>();
    public String mode = "off";
    /** The last call or text signal: "text" (D1), "call" (D2) or "call ended" (D3). */
    public String signal = "";
    public int color;
    public int brightness;
    public final int[] rgb = new int[3];

    private ByteArrayOutputStream firmware;
    private int firmwareSize;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;

    public LightStickStub(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Turns the phone's Bluetooth on and brings the stick into range: scans find it, connections reach it. */
    public void bringIntoRange(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> handler.post(() -> attach(newGatt)));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    /** The stick ends the connection itself (switched off, or out of range). */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    public boolean notificationsEnabled() {
        return tx != null && Arrays.equals(tx.getDescriptor(BLEService.CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    private void attach(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(BLEService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BLEService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        tx = new BluetoothGattCharacteristic(BLEService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(BLEService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(tx);

        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                receive(characteristic.getValue());
            }
        });
        shadow.notifyConnection(address);
    }

    private void receive(byte[] frame) {
        if (frame == null || frame.length < 4 || (frame[0] & 0xff) != 0xff || (frame[frame.length - 1] & 0xff) != 0xff
                || (frame[2] & 0xff) != frame.length - 4) {
            return;
        }
        int command = frame[1] & 0xff;
        commands.add(command);
        int[] payload = new int[frame.length - 4];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = frame[3 + i] & 0xff;
        }
        switch (command) {
            case 0xb2: reply(command, battery); break;
            case 0xb4: reply(command, firmwareMajor, firmwareMinor); break;
            case 0xc1: System.arraycopy(payload, 0, seat, 0, seat.length); break;
            case 0xc3: reply(command, seat); break;
            case 0xc5: write(command, interactive1, payload); break;
            case 0xc7: write(command, interactive2, payload); break;
            case 0xc9: write(command, interactive3, payload); break;
            case 0xc6: replyGroup(command, interactive1); break;
            case 0xc8: replyGroup(command, interactive2); break;
            case 0xca: replyGroup(command, interactive3); break;
            case 0xe1:
                firmware = new ByteArrayOutputStream();
                firmwareSize = payload[0] << 8 | payload[1];
                break;
            case 0xe2:
                for (int b : payload) {
                    firmware.write(b);
                }
                break;
            case 0xe3: takeFirmware(payload[0]); break;
            case 0xd1: signal = "text"; break;
            case 0xd2: signal = "call"; break;
            case 0xd3: signal = "call ended"; break;
            case 0xa8: color = payload[0]; break;
            case 0xaa: brightness = payload[0]; break;
            case 0xa9: System.arraycopy(payload, 0, rgb, 0, rgb.length); break;
            default:
                if (command >= 0xa1 && command <= 0xa7) {
                    mode = MODES[command - 0xa1];
                }
        }
    }

    /**
     * A whole file (its size and byte sum as announced) replaces the firmware: its first two bytes are the new version.
     * The stick then restarts into it, which ends the connection; a file that is not whole changes nothing.
     */
    private void takeFirmware(int sum) {
        byte[] file = firmware.toByteArray();
        int actualSum = 0;
        for (byte b : file) {
            actualSum += b & 0xff;
        }
        if (file.length == firmwareSize && (actualSum & 0xff) == sum && file.length >= 2) {
            firmwareMajor = file[0];
            firmwareMinor = file[1];
            handler.post(this::disconnect);
        }
    }

    /** A write of an interactive-data group: the first payload byte is the status slot the answer fills. */
    private void write(int command, int[] group, int[] payload) {
        System.arraycopy(payload, 1, group, 0, group.length);
        replyGroup(command, group);
    }

    /** Answers with status 1 (read or written) and the group. */
    private void replyGroup(int command, int[] group) {
        int[] payload = new int[group.length + 1];
        payload[0] = 1;
        System.arraycopy(group, 0, payload, 1, group.length);
        reply(command, payload);
    }

    private void reply(int command, int... payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[3 + i] = (byte) payload[i];
        }
        frame[frame.length - 1] = (byte) 0xff;
        handler.post(() -> notify(frame));
    }

    /** Sends one notification on TX, if the app has enabled them. */
    public void notify(byte[] frame) {
        if (notificationsEnabled()) {
            tx.setValue(frame);
            app.onCharacteristicChanged(gatt, tx);
        }
    }
}
