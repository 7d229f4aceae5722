/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served): the one member ASI Mobile uses.
 */
package com.google.android.gms.gcm;

/**
 * Only this constant; the Play services class also has getInstance and the messaging calls.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
