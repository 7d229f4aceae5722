/*
 * Checks the toolbar's call, e-mail and map items with the bundled config and no web service
 * running. Each item must start the expected intent or load the expected map. Each must also hand
 * one analytics event to FlurryAgent. Events are read back from Robolectric's ShadowLog under the
 * FlurryAgent tag, where each logEvent call writes "event " followed by the id.
 */
package com.sydavia.asimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.webkit.WebView;

import com.sydavia.asimobile.fragments.MapFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Call, e-mail and map, with the bundled config. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * Prefix that both the call and e-mail events must carry; each event is this id, then "::",
     * then the action.
     */
    private static final String CONTACT_GUID = "3f2a1c6e-0b7d-4e59-9a41-6c2f8d1e7b10";

    @Test
    public void callAndEmailStartTheirIntentsAndLogTheirEvents() {
        MainActivity activity = AppHost.start().get();
        Menu menu = AppHost.toolbar(activity).getMenu();

        activity.onMenuItemClick(menu.findItem(R.id.action_contact));
        // getNextStartedActivity returns the oldest unread intent, so the call and e-mail intents
        // come back in click order.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+15145550100", call.getDataString());

        activity.onMenuItemClick(menu.findItem(R.id.action_email));
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:info@sydavia.com", email.getDataString());

        // analyticsEvents keeps log order, so the call event must come before the e-mail event.
        assertEquals(Arrays.asList(CONTACT_GUID + "::call", CONTACT_GUID + "::email"), analyticsEvents());
    }

    @Test
    public void theMapShowsTheConfigsPlace() {
        MainActivity activity = AppHost.start().get();

        activity.onMenuItemClick(AppHost.toolbar(activity).getMenu().findItem(R.id.action_map));
        // Runs the fragment transaction, so the container holds MapFragment and its web view has
        // loaded a page.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(map instanceof MapFragment);
        // The test expects the map query to carry the place from the bundled config, and a
        // direction event whose id differs from the call and e-mail one.
        assertEquals("https://maps.google.com/maps?q=45.5017,-73.5673", shadowOf((WebView) map.getView()).getLastLoadedUrl());
        assertEquals(Arrays.asList("8d4b2e90-5c1f-4a7e-b3d6-2e9f0a6c4d21::direction"), analyticsEvents());
    }

    /** The events that the analytics stand-in was handed */
    private static List<String> analyticsEvents() {
        // Only messages starting with "event " are kept, with that prefix cut off. The init and
        // version lines that FlurryAgent also logs are left out.
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
            if (item.msg.startsWith("event "))
                events.add(item.msg.substring("event ".length()));
        return events;
    }
}
