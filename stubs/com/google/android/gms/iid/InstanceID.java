/*
 * Stand-in for Google Cloud Messaging's InstanceID (play-services-iid is not served): a token for this install,
 * made once and kept in its own preferences, so that every call answers the same.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mPreferences;

    private InstanceID(Context context) {
        mPreferences = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = authorizedEntity + ":" + scope;
        if (!mPreferences.contains(key))
            mPreferences.edit().putString(key, UUID.randomUUID().toString()).commit();
        return mPreferences.getString(key, null);
    }
}
