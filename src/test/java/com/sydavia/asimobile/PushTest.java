/*
 * Covers push: registration through RegistrationIntentService, the Play services check at start,
 * and alerts through AlertListenerService. An alert may reach either a running activity or a cold
 * start. assertPopupAndClickThrough checks three things: the popup shows the message,
 * SydaviaWebService gets a LogOpenedGCM call with the broadcast id, and the pendingNotification
 * preference reads false. Tests that need the server start it themselves, and the After method
 * stops it.
 */
package com.sydavia.asimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.sydavia.asimobile.gcm.AlertListenerService;
import com.sydavia.asimobile.gcm.RegistrationIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import webservice.SydaviaWebService;

/** Push registration and push alerts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Robolectric's application context, made afresh for each test; it is used to build intents
     * and to reach default preferences.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void stopWebService() {
        AppHost.stopWebService();
    }

    @Test
    public void theRegistrationServiceRegistersThePushToken() throws Exception {
        AppHost.startWebService();
        Intent intent = new Intent(mContext, RegistrationIntentService.class).putExtra("appId", "asi-demo");
        // handleIntent runs onHandleIntent on the test thread, so the assertions below read the
        // results as soon as it returns.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).handleIntent();

        // The server must record a RegisterDevice call with the same token that Config.gcm_token
        // now holds.
        assertNotNull(Config.gcm_token);
        assertTrue(SydaviaWebService.received.contains(
                "RegisterDevice {applicationId=asi-demo, deviceId=" + Config.gcm_token + ", deviceType=android}"));
    }

    @Test
    public void withoutPlayServicesItsDialogShowsAndNothingRegisters() {
        MainActivity activity = AppHost.start().get();

        // The test expects start to show a dialog naming Google Play services and never to start
        // RegistrationIntentService.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services"));
        // Drains every service the activity started, checking that none of them is the
        // registration service.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null; )
            assertFalse(started.getComponent().getClassName().equals(RegistrationIntentService.class.getName()));
    }

    @Test
    public void aPushAlertsNotificationOpensThePopup() throws Exception {
        AppHost.startWebService();
        ActivityController<MainActivity> controller = AppHost.start();

        // The extras give the message text and a broadcast id; the click-through must later report
        // that id.
        Intent push = new Intent(mContext, AlertListenerService.class).putExtra("message", "Sale today").putExtra("broadcastId", "42");
        // startCommand hands the intent's extras to onMessageReceived, which must post a
        // notification carrying the message.
        Robolectric.buildService(AlertListenerService.class, push).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sale today", shadowOf(notification).getContentText());

        // The notification's saved content intent is delivered to the running activity as a new
        // intent, as a tap on it would do.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        assertPopupAndClickThrough("Sale today");
    }

    @Test
    public void aColdStartFromTheNotificationShowsThePopup() throws Exception {
        AppHost.startWebService();
        // Marks a notification as pending before any activity exists; after the popup it must read
        // false.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("pendingNotification", true).commit();

        // A cold start: the alert's extras arrive in the launching intent, not through a new
        // intent to a running activity.
        Intent open = new Intent(mContext, MainActivity.class).putExtra("gcm_message", "Doors open at 9").putExtra("broadcastId", "42");
        Robolectric.buildActivity(MainActivity.class, open).setup();
        assertPopupAndClickThrough("Doors open at 9");
    }

    private void assertPopupAndClickThrough(String message) {
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) popup.findViewById(android.R.id.message)).getText().toString());
        // LogOpenedGCM goes out in the background, so the looper is pumped until it appears.
        // received.toString joins every recorded call into one string.
        AppHost.waitFor(() -> SydaviaWebService.received.toString().contains("LogOpenedGCM {deviceId="));
        assertTrue(SydaviaWebService.received.toString().contains(", broadcastId=42}"));
        // The default is true, so only an explicit false passes; a removed key would fail this
        // check.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("pendingNotification", true));
    }
}
