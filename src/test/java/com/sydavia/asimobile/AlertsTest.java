/*
 * Checks the targeted-alerts screen against SydaviaWebService. The test starts the server, opens
 * the alert categories from the toolbar and picks one. It waits until the server records an
 * UpdateAlertSettings call with that category, then reopens the screen to see the choice kept. The
 * After method stops the server, so a test that doesn't start it runs without one.
 */
package com.sydavia.asimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.SydaviaWebService;

/** Targeted alerts. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    @After
    public void stopWebService() {
        AppHost.stopWebService();
    }

    @Test
    public void theChosenCategoriesReachTheWebServiceAndAreKept() throws Exception {
        AppHost.startWebService();
        MainActivity activity = AppHost.start().get();
        MenuItem alerts = AppHost.toolbar(activity).getMenu().findItem(R.id.action_targeted);

        ListView categories = showAlerts(activity, alerts);
        assertEquals(3, categories.getCount());
        assertEquals("Events", categories.getItemAtPosition(1));

        // Position 1 is the "Events" row asserted just above.
        categories.performItemClick(null, 1, 1);
        // The update goes out in the background, so the recorded calls are polled until one
        // matches. toArray copies the synchronized list in one locked step, so the loop never
        // walks it while the server thread appends.
        AppHost.waitFor(() -> {
            for (String call : SydaviaWebService.received.toArray(new String[0]))
                if (call.startsWith("UpdateAlertSettings {applicationId=asi-demo, deviceId=") && call.endsWith(", categories=Events}"))
                    return true;
            return false;
        });

        // Back leaves the alerts screen, so the next menu click builds it afresh and must read the
        // saved choice back.
        activity.onBackPressed();
        categories = showAlerts(activity, alerts);
        assertTrue(categories.isItemChecked(1));
        assertFalse(categories.isItemChecked(0));
    }

    private static ListView showAlerts(MainActivity activity, MenuItem alerts) {
        activity.onMenuItemClick(alerts);
        // Runs the pending fragment transaction, so the container's view is the new list when it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }
}
