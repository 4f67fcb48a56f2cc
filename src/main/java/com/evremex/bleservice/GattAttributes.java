/*
 * Maps the UUID strings of known GATT characteristics and descriptors to display names. The map is
 * filled once by the static block, and lookup reads it, returning the caller's default for any
 * UUID it does not hold.
 */
package com.evremex.bleservice;

import java.util.HashMap;

/*
 * UUIDs of the GATT attributes the service knows, and their names.
 * Standard attributes use the Bluetooth SIG base UUID; the sensor's own
 * characteristics use a base of their own, which must match the peripheral's profile.
 */
public class GattAttributes {

    /**
     * Keys are the lowercase strings written below, and lookup compares strings exactly, so an
     * uppercase or differently formatted UUID finds no entry. Only the static block writes to the
     * map.
     */
    private static HashMap<String, String> attributes = new HashMap<String, String>();

    public final static String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public final static String BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";
    public final static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * These share one base and differ only in their first group. A peripheral exposing them must
     * use exactly these strings for lookup to name them.
     */
    public final static String ACCELERATOR_X_MEASUREMENT = "e5a10001-4c2b-4f6e-9a3d-7b8c0d1e2f30";
    public final static String ACCELERATOR_Y_MEASUREMENT = "e5a10002-4c2b-4f6e-9a3d-7b8c0d1e2f30";
    public final static String ACCELERATOR_Z_MEASUREMENT = "e5a10003-4c2b-4f6e-9a3d-7b8c0d1e2f30";
    public final static String ACCELERATOR_RANGE = "e5a10004-4c2b-4f6e-9a3d-7b8c0d1e2f30";
    public final static String TEMPERATURE_MEASUREMENT = "e5a10005-4c2b-4f6e-9a3d-7b8c0d1e2f30";
    public final static String RED_LED = "e5a10006-4c2b-4f6e-9a3d-7b8c0d1e2f30";
    public final static String GREEN_LED = "e5a10007-4c2b-4f6e-9a3d-7b8c0d1e2f30";
    public final static String FIFO = "e5a10008-4c2b-4f6e-9a3d-7b8c0d1e2f30";

    static {
        attributes.put(HEART_RATE_MEASUREMENT, "Heart Rate Measurement");
        attributes.put(BATTERY_LEVEL, "Battery Level");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG, "Client Characteristic Configuration");
        attributes.put(ACCELERATOR_X_MEASUREMENT, "Accelerometer X");
        attributes.put(ACCELERATOR_Y_MEASUREMENT, "Accelerometer Y");
        attributes.put(ACCELERATOR_Z_MEASUREMENT, "Accelerometer Z");
        attributes.put(ACCELERATOR_RANGE, "Accelerometer Range");
        attributes.put(TEMPERATURE_MEASUREMENT, "Temperature");
        attributes.put(RED_LED, "Red LED");
        attributes.put(GREEN_LED, "Green LED");
        attributes.put(FIFO, "FIFO");
    }

    /**
     * Any UUID not put in the static block, null included, yields defaultName, because HashMap
     * returns null for a missing key. The test sees an unregistered UUID reported as Unknown.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
