package com.welnemex.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Locale;

public class VariableUtil {
    /**
     * Null until setupKeys has run, so getRealmKey gives null before then.
     */
    private static byte[] realmKey;

    /**
     * An instrument's serial: its Bluetooth address without the colons, in upper case, e.g.
     * "C4:4F:33:0A:12:7B" gives "C44F330A127B". It needs no connection and never changes.
     */
    public static String parseSerial(BluetoothDevice device) {
        // Locale.US keeps the upper-casing the same whatever the device's language.
        return device.getAddress().replace(":", "").toUpperCase(Locale.US);
    }

    /**
     * Loads the key of the encrypted stores, made once per install from 64 random bytes and kept
     * in the app's private preferences, so the stores stay readable across launches.
     */
    public static synchronized void setupKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.welnemex.keys", Context.MODE_PRIVATE);
        // A missing entry means no key was made yet in this install's preferences.
        String stored = prefs.getString("realm", null);
        if (stored == null) {
            byte[] key = new byte[64];
            new SecureRandom().nextBytes(key);
            stored = Base64.encodeToString(key, Base64.NO_WRAP);
            // commit() writes before returning, so the key is on disk before anything can be
            // encrypted with it.
            prefs.edit().putString("realm", stored).commit();
        }
        realmKey = Base64.decode(stored, Base64.NO_WRAP);
    }

    /**
     * The 64-byte key setupKeys loaded.
     */
    public static byte[] getRealmKey() {
        return realmKey;
    }
}
