/*
 * Checks how start-up picks its page script and config. They come from SydaviaWebService when it
 * runs, from the bundled assets when it doesn't, and from preferences the tests write directly. A
 * broken script must fall back to the bundled one. The tests read what the app kept in default
 * preferences and in Config's static fields, and the toolbar it built from the config.
 */
package com.sydavia.asimobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.SydaviaWebService;

/** The start and its updates. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Default preferences, where the app keeps its script and config under the keys "script" and
     * "config"; the tests read and overwrite them there.
     */
    private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

    @After
    public void stopWebService() {
        AppHost.stopWebService();
    }

    @Test
    public void startsWithTheWebServicesNewerScriptAndConfig() throws Exception {
        AppHost.startWebService();
        MainActivity activity = AppHost.start().get();

        List<String> endpoints = new ArrayList<String>();
        // Each recorded call is the endpoint, a space, then its parameters, so the first word is
        // the endpoint.
        for (String call : SydaviaWebService.received)
            endpoints.add(call.split(" ")[0]);
        // Order matters: each check comes before its fetch, and the script pair comes before the
        // config pair.
        assertEquals(Arrays.asList("CheckScriptUpdate", "GetScript", "CheckForUpdate", "GetAppConfig"), endpoints);

        assertEquals("2", Config.script_version);
        assertTrue(Config.script.contains("className+=' asi-mobile'"));
        // Both server answers are kept as raw JSON text in preferences.
        assertTrue(mPreferences.getString("script", "").contains("\"version\": \"2\""));
        assertTrue(mPreferences.getString("config", "").contains("2017-06-15T14:30:00"));

        assertEquals("http://www.sydavia.com/mobile", shadowOf(AppHost.webFragment(activity).webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, AppHost.toolbar(activity).getVisibility());
        assertEquals(5, AppHost.toolbar(activity).getMenu().size());
        assertEquals("Loading for the first time, please wait...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startsFromTheBundledConfigWithoutTheWebService() {
        // No server is started here, so the app must load the bundled site and use the bundled
        // script.
        MainActivity activity = AppHost.start().get();

        assertEquals("http://www.sydavia.com", shadowOf(AppHost.webFragment(activity).webView).getLastLoadedUrl());
        assertEquals(mContext.getString(R.string.script_processHtml), Config.script);
    }

    @Test
    public void theToolbarFollowsTheConfig() throws Exception {
        // Reads the whole asset: the \A delimiter matches only at the start of input, so next()
        // returns everything.
        String bundled = new Scanner(mContext.getAssets().open("config.json"), "UTF-8").useDelimiter("\\A").next();

        // no e-mail and no alert categories: their items go
        mPreferences.edit().putString("config", bundled.replace("info@sydavia.com", "")
                .replace("\"News\", \"Events\", \"Promotions\"", "")).commit();
        // The config just written has an empty e-mail and an empty category list. The call and map
        // items must stay, and the e-mail and alert items must go. Each AppHost.start builds a new
        // activity that reads this config.
        Menu menu = AppHost.toolbar(AppHost.start().get()).getMenu();
        assertNotNull(menu.findItem(R.id.action_contact));
        assertNotNull(menu.findItem(R.id.action_map));
        assertNull(menu.findItem(R.id.action_email));
        assertNull(menu.findItem(R.id.action_targeted));

        // a cancelled app shows no toolbar
        mPreferences.edit().putString("config", bundled.replace("\"Status\": \"1\"", "\"Status\": \"3\"")).commit();
        // The rewritten config has Status 3, which must hide the whole toolbar.
        assertEquals(View.GONE, AppHost.toolbar(AppHost.start().get()).getVisibility());
    }

    @Test
    public void aBadScriptFallsBackToTheBundledOne() {
        // The JSON is cut off, so parsing fails. Config must then go back to the bundled script
        // and its version instead of taking version 3.
        Config.parseScript("{\"version\": \"3\", \"script\": ", mContext);

        assertEquals(mContext.getString(R.string.script_processHtml), Config.script);
        assertEquals(mContext.getString(R.string.script_version), Config.script_version);
    }
}
