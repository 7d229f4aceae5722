/*
 * Exercises MainActivity's web view through Robolectric shadows: back-button handling for popups,
 * history and exit, page errors and links to other apps, and the audio notification tied to audio
 * focus. Each test starts the app through AppHost without starting SydaviaWebService. It drives
 * the web view by calling its client callbacks directly, as the platform would.
 */
package com.sydavia.asimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** Browsing and background audio. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

    @Test
    public void backClosesThePopupThenGoesBackThenOffersToExit() {
        MainActivity activity = AppHost.start().get();
        MMAWebView webView = AppHost.webFragment(activity).webView;

        // a page opens a window
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        // The transport goes in the message's obj, the way the platform passes a new window to
        // onCreateWindow. The test then expects the app to have added exactly one view to
        // popupContainer.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message);
        ViewGroup popupContainer = (ViewGroup) activity.findViewById(R.id.popupContainer);
        assertEquals(1, popupContainer.getChildCount());

        // With a popup open, back must close it first and leave the page history alone.
        activity.onBackPressed();
        assertEquals(0, popupContainer.getChildCount());

        // two pages visited
        shadowOf(webView).pushEntryToHistory("http://www.sydavia.com/");
        // With two entries in the shadow's history the web view can go back, so back must call
        // goBack once instead of offering to exit.
        shadowOf(webView).pushEntryToHistory("http://www.sydavia.com/news");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // After that step no earlier page is left. The first back here only shows the toast and
        // leaves the activity running; the second back finishes it.
        activity.onBackPressed();
        assertEquals("Press back again to exit...", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageErrorsAndLinksOfOtherApps() {
        MainActivity activity = AppHost.start().get();
        MMAWebView webView = AppHost.webFragment(activity).webView;
        View error = activity.findViewById(R.id.error_webpage);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error view must show, then hide again as soon
        // as any page starts loading.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.sydavia.com/gone");
        assertEquals(View.VISIBLE, error.getVisibility());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://www.sydavia.com/", null);
        assertEquals(View.GONE, error.getVisibility());

        // a link that no app here opens: offer the market
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "whatsapp://send?text=hi");
        // No activity handles the link's scheme, so the app shows this dialog. Its positive button
        // must open a market search whose query is that scheme.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_bad_intent_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets anything the click posted run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://search?q=whatsapp&c=apps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theAudioNotificationShowsWhileAudioPlaysInTheBackground() {
        ActivityController<MainActivity> controller = AppHost.start();
        MainActivity activity = controller.get();
        // The listener is the last one the app registered for audio focus. Calling it directly
        // stands for another player taking or returning the focus.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        AudioManager.OnAudioFocusChangeListener audioFocus =
                shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        // a page plays audio: it takes the focus from the web view
        audioFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // With focus lost, pausing must raise notification 0, and resuming must remove it.
        controller.pause();
        assertEquals("Playing audio...", shadowOf(notifications.getNotification(0)).getContentTitle());
        controller.resume();
        assertNull(notifications.getNotification(0));

        // the audio stops
        controller.pause();
        // Pausing while focus is still lost, then regaining focus, must leave no notification.
        audioFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNull(notifications.getNotification(0));

        // swiped away from the recent apps
        audioFocus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A resume followed by a pause brings the notification back. The activity must also have
        // started OnClearFromRecentService, read here as the oldest unread started service.
        controller.resume().pause();
        assertNotNull(notifications.getNotification(0));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(OnClearFromRecentService.class.getName(), started.getComponent().getClassName());
        // onTaskRemoved is called by hand, as the system calls it when the task is swiped away; it
        // must cancel notification 0.
        Robolectric.buildService(OnClearFromRecentService.class, started).create().get().onTaskRemoved(null);
        assertNull(notifications.getNotification(0));
    }
}
