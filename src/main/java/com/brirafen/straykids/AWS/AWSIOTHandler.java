/*
 * Receives a concert's live messages over MQTT and hands each payload, as UTF-8 text, to the
 * callback on the main thread. startIoT connects and subscribes on a new background thread, while
 * disconnectMqtt may run at any time. The two share mClient and mClosed under the object's lock,
 * so a close that comes before the connection is ready still ends it, because whichever side runs
 * second does the disconnect. Messages still queued for the main thread after a close are dropped
 * rather than delivered.
 */
package com.brirafen.straykids.AWS;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brirafen.straykids.Helper.Constants;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** The concert's live messages: subscribes to Constants.IOT_TOPIC at Constants.IOT_BROKER_URL over MQTT. */
public class AWSIOTHandler {

    private final AWSIOTEventCallback mCallback;
    /**
     * Paho calls messageArrived on its own thread, so each message is posted through this
     * main-looper handler before it reaches the callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MqttClient mClient;
    /**
     * Set only by disconnectMqtt and never cleared here, so once closed this handler delivers
     * nothing more.
     */
    private boolean mClosed;

    public AWSIOTHandler(AWSIOTEventCallback callback) {
        mCallback = callback;
    }

    public void startIoT(Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A random client id per connection, because an MQTT broker drops an earlier
                    // session that uses the same id.
                    MqttClient client = new MqttClient(Constants.IOT_BROKER_URL, "lightstick-" + UUID.randomUUID(), new MemoryPersistence());
                    client.setCallback(new MqttCallback() {
                        @Override
                        public void connectionLost(Throwable cause) {
                            Log.d("AWSIOTHandler", "connection lost: " + cause);
                        }

                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            final String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked when the post runs, not when the message arrived, so
                                    // a close also drops messages already queued.
                                    if (!isClosed()) {
                                        mCallback.onEvent(text);
                                    }
                                }
                            });
                        }

                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                        }
                    });
                    MqttConnectOptions options = new MqttConnectOptions();
                    // A clean session with automatic reconnect, and QoS 1 below asks for
                    // at-least-once delivery, so the same message can arrive twice.
                    options.setCleanSession(true);
                    options.setAutomaticReconnect(true);
                    client.connect(options);
                    client.subscribe(Constants.IOT_TOPIC, 1);
                    // If disconnectMqtt already ran, it saw mClient as null and disconnected
                    // nothing, so this thread disconnects the client itself. Otherwise the stored
                    // client stays open for a later disconnectMqtt.
                    synchronized (AWSIOTHandler.this) {
                        mClient = client;
                        if (!mClosed) {
                            return;
                        }
                    }
                    client.disconnect();
                } catch (MqttException e) {
                    Log.d("AWSIOTHandler", "MQTT failed: " + e);
                }
            }
        }).start();
    }

    private synchronized boolean isClosed() {
        return mClosed;
    }

    public void disconnectMqtt() {
        final MqttClient client;
        synchronized (this) {
            mClosed = true;
            client = mClient;
        }
        // Disconnect blocks on the network, so it runs on its own thread. A client not yet stored
        // is left for startIoT to close.
        if (client != null && client.isConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        client.disconnect();
                    } catch (MqttException e) {
                        Log.d("AWSIOTHandler", "MQTT disconnect failed: " + e);
                    }
                }
            }).start();
        }
    }
}
