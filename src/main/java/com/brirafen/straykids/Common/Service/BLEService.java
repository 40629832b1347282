/*
 * Runs a bound Android service that owns one Bluetooth LE GATT connection and turns device traffic
 * into app-wide broadcasts. A client binds, takes the instance from LocalBinder, calls initialize
 * to get the adapter, then calls connect with a device address. mGattCallback tracks the link,
 * starts service discovery and hands each read or notified characteristic to broadcastUpdate.
 * broadcastUpdate renders the bytes as hex, picks an action from the second byte and packs chosen
 * bytes as decimal text into an extra. Writes go to the RX characteristic of RX_SERVICE_UUID, and
 * enableTXNotification subscribes to its TX characteristic; both need discovered services and
 * share btGatt with the callback.
 */
package com.brirafen.straykids.Common.Service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.brirafen.straykids.Connect.GattAttributes;

import java.util.List;
import java.util.UUID;

public class BLEService extends Service {
    /**
     * Filled in by initialize; connect, disconnect and the read, write and notification helpers
     * all return early while it is null, so initialize has to succeed before any of them does
     * anything.
     */
    public BluetoothAdapter btAdapter;
    /**
     * The single live GATT client; connect replaces it for a new address, and close releases it
     * and sets it to null so the next connect builds a fresh one.
     */
    private BluetoothGatt btGatt;
    private BluetoothManager btManager;
    /**
     * Address of the last device passed to connect; together with a non-null btGatt it decides
     * whether connect reuses the existing client.
     */
    private String deviceAddress;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private ICallback iCallBack;
    /**
     * Moves to STATE_CONNECTING in connect, to STATE_CONNECTED in the callback, and back to
     * STATE_DISCONNECTED on a normal disconnect or in close.
     */
    private int btDeviceConnectionState = STATE_DISCONNECTED;

    /**
     * These strings are the intent actions sent by sendBroadcast, so receivers must register for
     * exactly these values; the ones set in broadcastUpdate replace ACTION_DATA_AVAILABLE when a
     * payload's command byte matches.
     */
    public final static String ACTION_GATT_CONNECTED = "com.brirafen.straykids.ble.scan0000.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.brirafen.straykids.ble.scan0000.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.brirafen.straykids.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.brirafen.straykids.ble.scan0000.ACTION_DATA_AVAILABLE";
    public final static String ACTION_BATTERY_RESIDUAL = "com.brirafen.straykids.ble.scan0000.ACTION_BATTERY_RESIDUAL";
    public final static String ACTION_FIRMWARE_VERSION = "com.brirafen.straykids.ble.scan0000.ACTION_FIRMWARE_VERSION";
    public final static String ACTION_REQUEST_SEAT = "com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_SEAT";
    public final static String EXTRA_DATA = "com.brirafen.straykids.ble.scan0000.EXTRA_DATA";
    public final static String ACTION_CALL_STATE_RINGING = "com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_RINGING";
    public final static String ACTION_CALL_STATE_OFFHOOK = "com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_OFFHOOK";
    public final static String ACTION_CALL_STATE_IDLE = "com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_IDLE";
    public final static String ACTION_ADD_SEAT = "com.brirafen.straykids.ble.scan0000.ACTION_ADD_SEAT";
    public final static String ACTION_ADD_INTERACTIVE_DATA = "com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA";
    public final static String ACTION_ADD_INTERACTIVE_DATA_C7 = "com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C7";
    public final static String ACTION_ADD_INTERACTIVE_DATA_C5 = "com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C5";
    public final static String ACTION_REQUEST_INTERACTIVE_DATA_C6 = "com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C6";
    public final static String ACTION_REQUEST_INTERACTIVE_DATA_C8 = "com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C8";
    public final static String ACTION_ADD_INTERACTIVE_DATA_C9 = "com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C9";
    public final static String ACTION_REQUEST_INTERACTIVE_DATA_CA = "com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_CA";

    public final static String ACTION_REQUEST_INTERACTIVE_DATA = "com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA";

    public final static String ACTION_REQUEST_B7_FIRMWARE_VERSION = "com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_B7_FIRMWARE_VERSION";
    public final static String ACTION_REQUEST_AD_PIN_REG = "com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_AD_PIN_REG";

    public final static String ACTION_SMS_RECEIVED = "com.brirafen.straykids.ble.scan0000.ACTION_SMS_RECEIVED";

    public static UUID TEST_UUID_S = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static UUID TEST_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /**
     * RX_CHAR_UUID is the characteristic writeRXCharacteristic writes to; TX_CHAR_UUID is the one
     * enableTXNotification subscribes to and readCharacteristic() reads. Both are looked up under
     * RX_SERVICE_UUID.
     */
    public static final UUID RX_SERVICE_UUID = UUID.fromString("87011111-ffcc-2222-0000-000000008888");
    public static final UUID RX_CHAR_UUID = UUID.fromString("000092a4-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_CHAR_UUID = UUID.fromString("000092a5-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds the same UUID string as CCCD; setCharacteristicNotification uses this one,
     * enableTXNotification uses CCCD.
     */
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Built from a string in GattAttributes; broadcastUpdate compares each incoming characteristic
     * against it to choose heart-rate parsing over the hex command parsing.
     */
    public final static UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(GattAttributes.HEART_RATE_MEASUREMENT);


    /**
     * Receives connection, discovery, read, notify and write events for btGatt and turns them into
     * broadcasts through broadcastUpdate and into messages for the registered ICallback.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {       //연결

                // Set before broadcasting, so any receiver reacting to ACTION_GATT_CONNECTED
                // already sees the connected state.
                btDeviceConnectionState = STATE_CONNECTED;

                broadcastUpdate(ACTION_GATT_CONNECTED);

                Log.d("mymy", "Connected to GATT Server.");

                // Service discovery starts as a side effect of building this log message; removing
                // or moving the log line would stop discovery, and onServicesDiscovered would
                // never fire. It calls discoverServices on the btGatt field, not on the gatt
                // argument.
                Log.d("mymy", "Attempting to start service discovery:" + btGatt.discoverServices());

                if (iCallBack != null)
                    iCallBack.sendData("연결되었습니다.");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {         //연결 해제

                Log.d("mymy", "Disconnected from GATT Server.");

                // A disconnect with status 133 is treated as a retry case: gatt.connect() is
                // called again and the state, broadcast and callback are left untouched, so
                // listeners see no disconnect for it.
                if (status == 133) {
                    Log.d("mymy", "onConnectionStateChange 133 error reconnect");
                    gatt.connect();
                } else {
                    btDeviceConnectionState = STATE_DISCONNECTED;

                    broadcastUpdate(ACTION_GATT_DISCONNECTED);

                    if (iCallBack != null) {
                        iCallBack.sendData("연결이 끊겼습니다.");
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // ACTION_GATT_SERVICES_DISCOVERED is sent only on success; a failed discovery is
            // logged and nothing is broadcast, so receivers waiting for it get no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("mymy", "gatt service discovered");
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.d("mymy", "gatt service discovered fail : " + status);
            }
        }

        @Override

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic
                                                 characteristic,
                                         int status) {

            Log.d("mymy", "onCharacteristicRead");
            Log.d("mymy","onCharacteristicRead, uuid : " + characteristic.getUuid().toString());

            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                Log.d("youyou", "Read string data : " + data.toString());
            } else {
                Log.d("youyou", "수신 데이터 없음");
            }

            // Builds a lowercase hex dump for logging only; masking with 0xff turns a negative
            // byte into its unsigned value, so 0xB4 prints as "b4" and not a sign-extended value.
            final StringBuilder stringBuilder = new StringBuilder();
            if (data != null)
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02x", byteChar & 0xff));
            Log.d("youyou", "Read data : " + stringBuilder);

            // Only a successful read is broadcast; failed reads are logged above and then dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d("mymy", "onCharacteristicChanged");
            Log.d("mymy","onCharacteristicChanged, uuid : " + characteristic.getUuid().toString());

            final byte[] data = characteristic.getValue();

            if (data != null && data.length > 0) {
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                stringBuilder.append(data);
                Log.d("youyou", "string data : " + stringBuilder);
            } else {
                Log.d("youyou", "수신 데이터 없음");
            }

            // Notifications carry no status, so every change is passed on, even one with an empty
            // value; broadcastUpdate then skips the parsing and sends bare ACTION_DATA_AVAILABLE.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            Log.d("youyou", "onCharacteristicWrite()");

            // A failed write status is thrown as an AssertionError and caught at once, which only
            // routes it to the error log; the superclass method runs only on success. No broadcast
            // is made either way.
            try {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    throw new AssertionError("Error on char write");
                }

                super.onCharacteristicWrite(gatt, characteristic, status);
            } catch (AssertionError e) {
                Log.d("youyou", "onCharacteristicWrite() error");
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends an intent that carries only the action, used for connection and discovery events and
     * for DEVICE_DOES_NOT_SUPPORT_UART.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);

        sendBroadcast(intent);
    }

    /**
     * Starts with the given action and may switch it: heart-rate data gets a decimal extra, and
     * other payloads get their action and extra from the command byte. If nothing matches, the
     * intent still goes out with the original action and no extra.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);


        // This is special handling for the Heart Rate Measurement profile. Data
        // parsing is carried out as per profile specifications.
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // Bit 0 of the flags byte picks the width of the value that follows at offset 1: with
            // flags 0x01 a 16-bit value is read, with 0x00 an 8-bit one.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format = -1;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
                Log.d("mymy", "Heart rate format UINT16.");
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
                Log.d("mymy", "Heart rate format UINT8.");
            }
            final int heartRate = characteristic.getIntValue(format, 1);
            Log.d("mymy", String.format("Received heart rate: %d", heartRate));
            intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
        } else {
            Log.d("여긴 : ", "ㄴㄴㄴ");
            // For all other profiles, writes the data formatted in HEX.
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {


                final StringBuilder stringBuilder = new StringBuilder(data.length);

                // With "%02X " each byte becomes two uppercase hex digits and a space, and a
                // negative byte is formatted as unsigned. Bytes 0x01 0xB4 0x00 give "01 B4 00 ",
                // so split(" ") yields one token per byte, and every token is valid hex for the
                // parseInt calls below.
                for(byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));

                Log.d("문자열 : ", stringBuilder.toString());

                String string = new String(stringBuilder);

                String strArray[] = string.split(" ");


                // strArray[1], the second byte, selects the message. Each length check guarantees
                // that the highest index read exists: "> 4" means at least five bytes, so index 4
                // is there. Payloads that are too short fall through with no extra.
                if(strArray.length > 4 && strArray[1].equalsIgnoreCase("b4")){
                    Log.d("test", "get a firmware version: "+strArray);
                    intent.setAction(ACTION_FIRMWARE_VERSION);
                    // Only the second hex digit of bytes 3 and 4 is used. For the tokens "03" and
                    // "05" the extra is "3.5"; a token such as "1A" contributes just "A", that is
                    // 10.
                    intent.putExtra("BLE_FIRMWARE_VERSION", Integer.parseInt(String.valueOf(strArray[3].charAt(1)).trim(),16)+"."+Integer.parseInt(String.valueOf(strArray[4].charAt(1)),16));


                }else if(strArray.length > 3 && strArray[1].equalsIgnoreCase("b2")){
                    intent.setAction(ACTION_BATTERY_RESIDUAL);
                    // The battery byte is passed on as its raw two-digit hex token, for example
                    // "5A", not converted to decimal like the other branches.
                    intent.putExtra("BLE_BATTERY_RESIDUAL",strArray[3]);

                }else if(strArray.length > 6 && strArray[1].equalsIgnoreCase("c3")){
                    Log.d("test", "get a seat: "+strArray);
                    StringBuffer sb = new StringBuffer();
                    sb.append("get a seat: ");
                    for(int i=0;i<strArray.length;i++)sb.append(" "+strArray[i]);
                    Log.d("test",sb.toString());
                    intent.setAction(ACTION_REQUEST_SEAT);
                    // Bytes 3 to 6 are converted from hex to decimal and joined with spaces: "0A
                    // 00 FF 01" becomes "10 0 255 1". Byte 2 is skipped here and in every branch
                    // below.
                    intent.putExtra("BLE_REQUEST_SEAT", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+Integer.parseInt(String.valueOf(strArray[6]),16));

                }else if(strArray.length > 15 && strArray[1].equalsIgnoreCase("c5")){
                    Log.d("test", "interactive data add result: "+strArray);
                    intent.setAction(ACTION_ADD_INTERACTIVE_DATA_C5);
                    // Thirteen values, bytes 3 to 15, in decimal. This extra key is also used by
                    // the C7 and C9 branches, so receivers must tell them apart by the action.
                    intent.putExtra("BLE_ADD_INTERACTIVE_DATA", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+ Integer.parseInt(String.valueOf(strArray[6]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[7]),16) + " "+ Integer.parseInt(String.valueOf(strArray[8]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[9]),16)+
                            " "+ Integer.parseInt(String.valueOf(strArray[10]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[11]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[12]),16)+
                            " "+ Integer.parseInt(String.valueOf(strArray[13]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[14]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[15]),16));

                }else if(strArray.length > 15 && strArray[1].equalsIgnoreCase("c6")){
                    Log.d("test", "interactive data request result : "+strArray);
                    intent.setAction(ACTION_REQUEST_INTERACTIVE_DATA_C6);
                    // Same layout as C5, bytes 3 to 15, but sent under the request action and the
                    // BLE_REQUEST_INTERACTIVE_DATA key, which the C8 and CA branches share.
                    intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+ Integer.parseInt(String.valueOf(strArray[6]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[7]),16) + " "+ Integer.parseInt(String.valueOf(strArray[8]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[9]),16)+
                            " "+ Integer.parseInt(String.valueOf(strArray[10]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[11]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[12]),16)+
                            " "+ Integer.parseInt(String.valueOf(strArray[13]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[14]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[15]),16));

                }else if(strArray.length > 12 && strArray[1].equalsIgnoreCase("c7")){
                    Log.d("test", "interactive data add result: "+strArray);
                    intent.setAction(ACTION_ADD_INTERACTIVE_DATA_C7);
                    // Ten values, bytes 3 to 12; the "> 12" check keeps index 12 in range.
                    intent.putExtra("BLE_ADD_INTERACTIVE_DATA", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+Integer.parseInt(String.valueOf(strArray[6]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[7]),16) + " "+ Integer.parseInt(String.valueOf(strArray[8]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[9]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[10]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[11]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[12]),16));

                }else if(strArray.length > 12 && strArray[1].equalsIgnoreCase("c8")){
                    Log.d("test", "interactive data add result: "+strArray);
                    intent.setAction(ACTION_REQUEST_INTERACTIVE_DATA_C8);
                    // Ten values, bytes 3 to 12, under the request action and key.
                    intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+Integer.parseInt(String.valueOf(strArray[6]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[7]),16) + " "+ Integer.parseInt(String.valueOf(strArray[8]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[9]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[10]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[11]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[12]),16));

                }else if(strArray.length > 17 && strArray[1].equalsIgnoreCase("c9")){
                    Log.d("test", "interactive data add result: "+strArray);
                    intent.setAction(ACTION_ADD_INTERACTIVE_DATA_C9);
                    // Fifteen values, bytes 3 to 17, so the payload needs at least 18 bytes.
                    intent.putExtra("BLE_ADD_INTERACTIVE_DATA", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+Integer.parseInt(String.valueOf(strArray[6]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[7]),16) + " "+ Integer.parseInt(String.valueOf(strArray[8]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[9]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[10]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[11]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[12]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[13]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[14]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[15]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[16]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[17]),16));



                }else if(strArray.length > 17 && strArray[1].equalsIgnoreCase("ca")){
                    Log.d("test", "interactive data add result: "+strArray);
                    intent.setAction(ACTION_REQUEST_INTERACTIVE_DATA_CA);
                    // Fifteen values, bytes 3 to 17, under the request action and key.
                    intent.putExtra("BLE_REQUEST_INTERACTIVE_DATA", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+Integer.parseInt(String.valueOf(strArray[6]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[7]),16) + " "+ Integer.parseInt(String.valueOf(strArray[8]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[9]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[10]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[11]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[12]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[13]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[14]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[15]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[16]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[17]),16));

                }else if(strArray.length > 11 && strArray[1].equalsIgnoreCase("b7")){
                    intent.setAction(ACTION_REQUEST_B7_FIRMWARE_VERSION);
                    // Nine values, bytes 3 to 11, so at least 12 bytes are needed.
                    intent.putExtra("BLE_REQUEST_B7_FIRMWARE_VERSION", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+Integer.parseInt(String.valueOf(strArray[6]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[7]),16) + " "+ Integer.parseInt(String.valueOf(strArray[8]),16)+ " "+
                            Integer.parseInt(String.valueOf(strArray[9]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[10]),16)+ " "+ Integer.parseInt(String.valueOf(strArray[11]),16));

                }else if(strArray.length > 6 && strArray[1].equalsIgnoreCase("ad")){
                    intent.setAction(ACTION_REQUEST_AD_PIN_REG);
                    // Four values, bytes 3 to 6, the same layout as the C3 branch.
                    intent.putExtra("BLE_REQUEST_AD_PIN_REG", Integer.parseInt(String.valueOf(strArray[3]),16)+" "+Integer.parseInt(String.valueOf(strArray[4]),16)+" "+
                            Integer.parseInt(String.valueOf(strArray[5]),16)+" "+Integer.parseInt(String.valueOf(strArray[6]),16));

                }
            }
        }
        // Always sent, parsed or not, so receivers of ACTION_DATA_AVAILABLE also get unparsed
        // payloads and heart-rate values.
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same LocalBinder to every client, so all binders share one service instance
        // and one GATT connection.
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {

        /**
         * Hands in-process clients the service object itself, so they can call connect, the write
         * methods and registerCallback directly.
         */
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding tears the connection down through close, which also broadcasts
        // ACTION_GATT_DISCONNECTED and notifies the callback.
        close();

        return super.onUnbind(intent);
    }

    /**
     * The manager is looked up once and cached, but the adapter is fetched again on every call.
     * Returns false when either is missing, and in that case btAdapter blocks every connection
     * method.
     */
    public boolean initialize() {
        if (btManager == null) {
            btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (btManager == null) {
                Log.d("mymy", "Unable to initialize BTManager");
                return false;

            }
        }

        btAdapter = btManager.getAdapter();
        if (btAdapter == null) {
            Log.d("mymy", "Unable to obtain a BTAdapter");
            return false;

        }
        return true;
    }

    /**
     * A single listener that receives short status text on connect and disconnect;
     * registerCallback replaces any earlier one, and passing null turns the messages off.
     */
    public interface ICallback {
        public void sendData(String strData);
    }

    public void registerCallback(ICallback cb) {
        iCallBack = cb;
        Log.d("mymy", "BLEService, registerCallback ~~");
    }

    /**
     * Returns true once a connection attempt is started, not when the link is up; the outcome
     * arrives later in onConnectionStateChange. getRemoteDevice is given the address unchanged, so
     * the address must be a valid Bluetooth address string.
     */
    public boolean connect(final String address) {
        if (btAdapter == null || address == null) {
            Log.d("mymy", "BLEService, connect, BTAdapter or BTAddress has a problem.");
            return false;
        }

        // An existing gatt object is reused only for the same address. A different address closes
        // it and creates a new connection through connectGatt below.
        if (deviceAddress != null && address.equals(deviceAddress) && btGatt != null) {
            // Reconnecting an existing client keeps its callback and discovered state; a false
            // result leaves deviceAddress and the state as they were.
            if (btGatt.connect()) {
                btDeviceConnectionState = STATE_CONNECTING;
                Log.d("mymy", "BLEService, Gatt connection success");
                return true;
            } else {
                Log.d("mymy", "BLEService, Gatt connection fail");
                return false;
            }
        }
        Log.d("mymy", "BLEService, connect, Other problem.");

        final BluetoothDevice device = btAdapter.getRemoteDevice(address);

        if (device == null) {
            Log.d("mymy", "Device not found. device == null");
            return false;

        }

        // The previous client is closed before a new one is made, so at most one GATT client is
        // held even when switching devices.
        if (btGatt != null)
            btGatt.close();
        // autoConnect is false, so a direct connection is attempted now, and TRANSPORT_LE forces
        // the LE transport for devices that also support classic Bluetooth.
        btGatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        Log.d("mymy", "btGatt22 = " + btGatt);

        deviceAddress = address;
        btDeviceConnectionState = STATE_CONNECTING;

        return true;

    }

    /**
     * Only asks the stack to disconnect; the client stays open, so a later connect with the same
     * address reuses it. State and broadcast updates arrive through onConnectionStateChange.
     */
    public void disconnect() {
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, disconnect, BTAdapter or Gatt has a problem.");
            return;

        }
        Log.d("mymy", "btGatt disconnect");
        btGatt.disconnect();
    }

    public void reconnect() {

    }

    /**
     * Releases the client and reports the disconnect itself, without waiting for the callback. A
     * second call returns at once because btGatt is already null, so no duplicate broadcast is
     * sent.
     */
    public void close() {
        if (btGatt == null) {
            return;

        }

        Log.d("mymy", "btGatt close");

        btGatt.close();
        btGatt = null;
        btDeviceConnectionState = STATE_DISCONNECTED;

        broadcastUpdate(ACTION_GATT_DISCONNECTED);

        if (iCallBack != null) {
            iCallBack.sendData("연결이 끊겼습니다.");
        }
    }

    /**
     * Queues a read for the given characteristic; the value arrives in onCharacteristicRead, which
     * broadcasts it only on success.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, readCharacteristic, BTAdapter or Gatt has a problem.");
            return;

        }
        btGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Log.d("mymy", "LEService, writeCharacteristic");
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, writeCharacteristic, BTAdapter or Gatt has a problem.");
            return;

        }
        // The characteristic's value has to be set by the caller beforehand; the result arrives in
        // onCharacteristicWrite.
        btGatt.writeCharacteristic(characteristic);
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (btAdapter == null || btGatt == null) {
            Log.d("mymy", "BLEService, setCharacteristicNotification, BTAdapter or Gatt has a problem.");
            return;

        }
        // Turning on notification locally only routes incoming notifications to the callback; the
        // descriptor write below is what asks the device to send them. Without that descriptor
        // only the local part happens.
        btGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Returns null when there is no client. Before discovery completes, the returned list has no
     * services in it.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (btGatt == null) return null;

        return btGatt.getServices();
    }

    public final static String DEVICE_DOES_NOT_SUPPORT_UART = "not support rxtx";
    /**
     * Needs a non-null btGatt with services already discovered, since getService finds nothing
     * before discovery; a missing service or TX characteristic is reported as
     * DEVICE_DOES_NOT_SUPPORT_UART.
     */
    public void enableTXNotification() {
        BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);
        if (RxService == null) {
            Log.d("mymy", "Rx service not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }

        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(TX_CHAR_UUID);
        if (TxChar == null) {
            Log.d("mymy", "Tx charateristic not found!");
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
            return;
        }

        btGatt.setCharacteristicNotification(TxChar,true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
        // Enabling notification on TX makes device replies arrive in onCharacteristicChanged, and
        // from there in broadcastUpdate.
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        btGatt.writeDescriptor(descriptor);

    }
    /**
     * Looks up the RX characteristic on each call and writes the given bytes to it; nothing
     * happens when there is no client. The logged status only says whether the write was queued,
     * and the result comes later in onCharacteristicWrite.
     */
    public void writeRXCharacteristic(byte[] value)
    {
        if(btGatt != null) {
            BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);
            if (RxService == null) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(RX_CHAR_UUID);
            if (RxChar == null) {
                broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
                return;
            }
            // Notification is switched on locally for RX before every write, without the
            // descriptor write used in setCharacteristicNotification.
            btGatt.setCharacteristicNotification(RxChar, true);
            RxChar.setValue(value);
            boolean status = btGatt.writeCharacteristic(RxChar);

            Log.d("mymy", "write TXchar - status=" + status);

        }
    }

    /**
     * Reads the TX characteristic, not RX, and needs a client with discovered services. The value
     * arrives asynchronously in onCharacteristicRead.
     */
    public void readCharacteristic() {
        Log.d("mymy", "readCharacteristic()");

        BluetoothGattService RxService = btGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(TX_CHAR_UUID);

        if(RxChar != null) {
            boolean result = btGatt.readCharacteristic(RxChar);
            Log.d("mymy", "readCharacteristic() = " + result);
        } else {
            Log.d("mymy", "readCharacteristic() null");
        }

        try{
            // Blocks the calling thread for 1.5 seconds after queuing the read, so calling it on
            // the main thread freezes the UI for that long.
            Thread.sleep(1500);
        }catch(InterruptedException e){
            e.printStackTrace();
        }
    }

}
