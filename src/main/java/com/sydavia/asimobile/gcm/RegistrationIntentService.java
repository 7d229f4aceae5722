/*
 * Fetches the push token for the configured sender id, keeps it in Config.gcm_token for other code
 * to send, then posts it with the app id from the starting intent to the registration endpoint.
 * The service is its own WebService.Listener, so the server's reply only reaches the log.
 */
package com.sydavia.asimobile.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.sydavia.asimobile.Config;
import com.sydavia.asimobile.R;
import com.sydavia.asimobile.WebService;

import org.apache.http.message.BasicNameValuePair;

/**
 * Gets the device's push token and registers it with the web service.
 */
public class RegistrationIntentService extends IntentService implements WebService.Listener {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            Config.gcm_token = instanceID.getToken(getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            WebService webService = new WebService(this, getString(R.string.sydavia_gcm_register), this,
                    WebService.HttpMethod.POST, WebService.RequestCode.GCM_Register);
            // Blocking on get() holds this worker thread until the request finishes, since an
            // IntentService stops once onHandleIntent returns.
            webService.execute(
                    new BasicNameValuePair("applicationId", intent.getStringExtra("appId")),
                    new BasicNameValuePair("deviceId", Config.gcm_token),
                    new BasicNameValuePair("deviceType", "android")
            ).get();
        } catch (Exception e) {
            // Any failure, in getting the token or in the request, is only logged and not retried
            // here.
            Log.e(TAG, "Failed to register the push token", e);
        }
    }

    @Override
    public void onData(String data, WebService.RequestCode requestCode) {
        Log.v(TAG, "Push token registered: " + data);
    }
}
