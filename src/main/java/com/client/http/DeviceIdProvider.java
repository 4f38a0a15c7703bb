/*
 * Reads the device's ANDROID_ID string from the secure settings, through the given context's
 * content resolver, on every call.
 */
package com.client.http;

import android.content.Context;
import android.provider.Settings;

/**
 * Gives this device's id (ANDROID_ID), sent as the key of the demo centre list request.
 */
public class DeviceIdProvider {

    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
