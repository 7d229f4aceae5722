/*
 * Checks the site menu end to end. Opening the main menu item must load the getMenu script into
 * the web view. The test then calls JsHandler.getMenuViaApi as that script would and waits for the
 * submenu to fill from SydaviaWebService. It checks the titles and a click-through. Last, a second
 * start with the server stopped must rebuild the same menu from the cache.
 */
package com.sydavia.asimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The site menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void stopWebService() {
        AppHost.stopWebService();
    }

    @Test
    public void theSiteMenuComesFromTheWebServiceIsKeptAndOpensPages() throws Exception {
        AppHost.startWebService();
        MainActivity activity = AppHost.start().get();
        MMAWebView webView = AppHost.webFragment(activity).webView;
        final MenuItem mainMenu = AppHost.toolbar(activity).getMenu().findItem(R.id.action_main_menu);

        // the user opens the menu: the page script asks the web service for it
        activity.onMenuItemClick(mainMenu);
        // The first click only loads the script; the submenu is still empty at this point.
        assertEquals(activity.getString(R.string.script_getMenu), shadowOf(webView).getLastLoadedUrl());
        ((JsHandler) shadowOf(webView).getJavascriptInterface("JsHandler")).getMenuViaApi();
        // The fetch runs in the background, so the main looper is pumped until items appear, for
        // 10 s at most.
        AppHost.waitFor(() -> mainMenu.getSubMenu().size() > 0);

        // hidden pages left out, sub pages flattened
        assertEquals(Arrays.asList("Home", "About us", "News"), titles(mainMenu.getSubMenu()));
        assertEquals(activity.getString(R.string.info_menu_loaded), ShadowToast.getTextOfLatestToast());

        // Index 1 is "About us", in the order asserted above.
        activity.onMenuItemClick(mainMenu.getSubMenu().getItem(1));
        assertEquals("http://www.sydavia.com/about", shadowOf(webView).getLastLoadedUrl());

        // the next start reads it back, with no web service
        AppHost.stopWebService();
        // The server is stopped now, so this start must take the menu from what the first start
        // kept, not from a request.
        MainActivity next = AppHost.start().get();
        final MenuItem nextMenu = AppHost.toolbar(next).getMenu().findItem(R.id.action_main_menu);
        AppHost.waitFor(() -> nextMenu.getSubMenu().size() > 0);
        assertEquals(Arrays.asList("Home", "About us", "News"), titles(nextMenu.getSubMenu()));
        assertTrue(AppHost.webFragment(next).hasMenuCached());
    }

    /**
     * Collects titles in menu order, so comparing lists checks both content and order.
     */
    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++)
            titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }
}
