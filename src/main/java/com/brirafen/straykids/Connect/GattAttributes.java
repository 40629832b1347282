/*
 * Holds the 128-bit form of one GATT characteristic UUID.
 */
package com.brirafen.straykids.Connect;

public class GattAttributes {
    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
}
