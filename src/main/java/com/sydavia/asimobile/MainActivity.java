/*
 * Runs the app's startup chain and then hosts its screens. onCreate sends a script-version check,
 * and onData routes each WebService reply by its RequestCode: script check, optional script
 * download, config check, optional config download, then startApp, which builds the bottom menu
 * and loads the WebFragment. Menu clicks either navigate web pages, open dial or mail intents, or
 * swap in map and targeted-alert fragments through switchFragment. Back presses unwind in order:
 * web popup, web history, pushed fragments, then a two-press exit.
 */
package com.sydavia.asimobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ActionMenuView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.sydavia.asimobile.fragments.MapFragment;
import com.sydavia.asimobile.fragments.WebFragment;
import com.sydavia.asimobile.fragments.targetedalert.TargetedAlertFragment;
import com.sydavia.asimobile.gcm.RegistrationIntentService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends AppCompatActivity implements ActionMenuView.OnMenuItemClickListener, WebService.Listener {
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play Services error dialog so its result can be told apart from
     * other activity results.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Toast mExitToast;
    /**
     * Uptime in milliseconds until which a second back press exits; zero before the first press,
     * so that first press always shows the toast.
     */
    private long mExitToastEndsAt;
    private MapFragment mMapFragment;
    private TargetedAlertFragment mTargetedAlertFragment;
    private WebFragment mWebFragment;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

        //only portrait?
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // read settings
        Config.init(this);

        // check for script update
        WebService webService = new WebService(this, getString(R.string.sydavia_check_script_update), this,
                WebService.HttpMethod.JSON, WebService.RequestCode.CheckScriptUpdate);

        // First request of the startup chain; its reply arrives in onData as CheckScriptUpdate.
        // Config.init above must run first because the parameters read Config.appId and
        // Config.script_version.
        webService.execute(
                new BasicNameValuePair("applicationId", Config.appId),
                new BasicNameValuePair("deviceType", "android"),
                new BasicNameValuePair("version", Config.script_version)
        );

        // Check device for Play Services APK
        if (checkPlayServices()) {
            // Push registration starts only when checkPlayServices reports success; otherwise that
            // method has already shown a dialog or finished the activity.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            intent.putExtra("appId", Config.appId);
            startService(intent);
        }

        // Check if came from the alert popup
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pendingNotification", false))
            showAlertPopup(getIntent());

        // Built once and reused by onBackPressed, so repeated presses re-show the same toast
        // rather than stacking new ones.
        mExitToast = Toast.makeText(this, "Press back again to exit...", Toast.LENGTH_SHORT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebFragment and its webView may not exist yet, because startApp runs only after the
        // network chain completes.
        if (mWebFragment != null && mWebFragment.webView != null)
            mWebFragment.webView.onPause();
    }

    @Override
    public void onDestroy() { // pretty much like killing the app
        // Clears the notification posted with id 0 before the activity goes away.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0); // clean notification
        super.onDestroy();
        // Ends the whole process after teardown, so static state such as Config is rebuilt from
        // scratch on the next launch.
        System.exit(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebFragment != null && mWebFragment.webView != null)
            mWebFragment.webView.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only intents carrying a gcm_message extra produce a popup; any other new intent is
        // passed straight to the superclass.
        if (intent.getStringExtra("gcm_message") != null)
            showAlertPopup(intent);

        super.onNewIntent(intent);
    }

    private void showAlertPopup(Intent intent) {

        String broadcastId = intent.getStringExtra("broadcastId");

        // Without a broadcastId, nothing is logged or shown, but the pending flag below is still
        // cleared.
        if (broadcastId != null) {

            //make a web service call to log the click through
            String url = getString(R.string.sydavia_json_log_opened_gcm);
            WebService log_click_through = new WebService(this, url, this, WebService.HttpMethod.JSON, WebService.RequestCode.LogOpenedGCM);
            log_click_through.execute(
                    new BasicNameValuePair("deviceId", Config.gcm_token),
                    new BasicNameValuePair("broadcastId", broadcastId)
            );

            String gcm_message = intent.getStringExtra("gcm_message");

            AlertDialog.Builder popup = new AlertDialog.Builder(this);
            popup.setMessage(gcm_message);
            popup.setPositiveButton("OK", null);
            popup.create().show();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // commit writes synchronously, so the flag is already false if onCreate runs again right
        // after this.
        settings.edit().putBoolean("pendingNotification", false).commit();
    }

    private void startApp() {

        // Flurry
        FlurryAgent.init(this, getString(R.string.flurry_key));
        FlurryAgent.setVersionName("android");

        // Setup menu
        ActionMenuView menu = (ActionMenuView) findViewById(R.id.actionMenuView);
        // Hides the menu entirely when the app is cancelled or the toolbar is disabled; the web
        // content still loads below.
        if (Config.app_cancelled || Config.hide_toolbar)
            menu.setVisibility(View.GONE);
        else {
            // Inflate menu
            getMenuInflater().inflate(R.menu.global, menu.getMenu());

            // Items whose Config value is null or empty are removed, so onMenuItemClick never sees
            // an action without data to act on.
            if (Config.phone == null || Config.phone.isEmpty())
                menu.getMenu().removeItem(R.id.action_contact);
            if (Config.email == null || Config.email.isEmpty())
                menu.getMenu().removeItem(R.id.action_email);
            if (Config.address == null || Config.address.isEmpty())
                menu.getMenu().removeItem(R.id.action_map);
            if (Config.targets == null || Config.targets.isEmpty())
                menu.getMenu().removeItem(R.id.action_targeted);

            // Display menu
            menu.setOnMenuItemClickListener(this);
            menu.setVisibility(View.VISIBLE);
            menu.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom));
            menu.animate();
        }

        // The WebFragment is created only here, so until startup finishes, the null checks
        // elsewhere keep lifecycle and back handling away from it.
        mWebFragment = WebFragment.newInstance(Config.url);
        switchFragment(mWebFragment, false);

        // The first_time flag is only read here; nothing in this class sets it to false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("first_time", true))
            Toast.makeText(this, "Loading for the first time, please wait...", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onData(String data, WebService.RequestCode requestCode) {

        // Each reply is tied to the request that started it through the RequestCode given to its
        // WebService. The chain runs CheckScriptUpdate, then optionally GetScript, then
        // CheckConfigUpdate, then optionally GetConfig, and ends in startApp.
        switch (requestCode) {
            case CheckConfigUpdate:
                // WebService returns an empty string on any network error. That fails this test,
                // so a failed check is treated as up to date and the app starts with the config it
                // already has.
                if (data.equals("true")) {
                    Log.v(TAG, "Fetching new config...");
                    // fetch new config
                    WebService webService = new WebService(this, getString(R.string.sydavia_json_get_app_config), this,
                            WebService.HttpMethod.JSON, WebService.RequestCode.GetConfig);

                    webService.execute(
                            new BasicNameValuePair("applicationId", Config.appId)
                    );

                } else {
                    Log.v(TAG, "Config is up to date.");
                    startApp();
                }
                break;

            case GetConfig:
                try {
                    // If parsing throws, startApp is skipped, leaving no menu and no WebFragment
                    // for this launch.
                    Config.parseConfig(data, this);
                    startApp();
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }
                break;

            case UpdateAlertSettings:
                break;

            case CheckScriptUpdate:
                // As with the config check, an empty reply from a failed request lands in the else
                // branch and moves on to the config check.
                if (data.equals("true")) {
                    Log.v(TAG, "New script version found, updating...");
                    WebService webService = new WebService(this, getString(R.string.sydavia_json_get_script), this, WebService.HttpMethod.JSON, WebService.RequestCode.GetScript);
                    webService.execute(
                            new BasicNameValuePair("applicationId", Config.appId),
                            new BasicNameValuePair("deviceType", "android")
                    );
                } else {
                    Log.v(TAG, "Script is up to date");
                    checkConfigVersion();
                }
                break;

            case GetScript:
                // Whether or not the script is downloaded, both paths continue to
                // checkConfigVersion, so the config check always follows the script step.
                Config.parseScript(data, this);
                Log.v(TAG, "Script updated");
                checkConfigVersion();
                break;

            case LogOpenedGCM:
                if (data.equals("true"))
                    Log.v(TAG, "Click through logged to the server.");
                break;
        }
    }

    private void checkConfigVersion() {

        // check if config is up to date
        WebService webService = new WebService(this, getString(R.string.sydavia_json_check_for_update), this, WebService.HttpMethod.JSON, WebService.RequestCode.CheckConfigUpdate);
        // Sends Config.date as lastUpdated; the server's "true" or other reply decides in onData
        // between downloading the config and starting at once.
        webService.execute(
                new BasicNameValuePair("applicationId", Config.appId),
                new BasicNameValuePair("lastUpdated", Config.date)
        );
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Returns false on every failure. A resolvable error shows the Play Services dialog and
        // leaves the activity open; any other error logs and finishes the activity.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        //check if a fragment has been displayed wihin the container
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);

        // Only the container fragment is looked up; the WebFragment lives in container_webview, so
        // a null here means no map or alert screen is pushed and the web view owns the back press.
        if (currentFragment == null && mWebFragment != null && mWebFragment.webView != null) {

            // A web popup is closed before page history is used, so one press closes the popup and
            // the next goes back a page.
            if(mWebFragment.webView.isShowingPopup()) {
                mWebFragment.webView.dismissPopUp();
                return;
            }

            //check if the webview has history (i.e. navigate pages)
            if (mWebFragment.webView.canGoBack()) {
                mWebFragment.webView.goBack();
                return;
            }
        }

        // nothing left to go back to: a second back within the toast's time exits
        if (currentFragment == null && SystemClock.uptimeMillis() > mExitToastEndsAt) {
            // Example: a press at uptime 10000 sets the deadline to 12000 and shows the toast; a
            // press at 11000 is not past 12000, so it falls through to super and exits.
            mExitToastEndsAt = SystemClock.uptimeMillis() + 2000;
            mExitToast.show();
            return;
        }
        // When a pushed fragment is showing, this pops the back stack entry that switchFragment
        // added.
        super.onBackPressed();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        int itemId = item.getItemId();

        // Ids from zero up to the page count are read as page indices; any other id is matched
        // against the menu resource ids below.
        if (itemId >= 0 && itemId < mWebFragment.getPageCount())
            mWebFragment.navigateToPage(itemId); // Navigate to page by index
        else {

            String flurry_code = null;
            boolean start_intent = true;
            Intent intent = new Intent();

            switch (itemId) {

                case R.id.action_main_menu:
                    start_intent = false;
                    // Requests the menu only when it isn't loaded; the loading toast and
                    // impatientUser flag are set only when there is also no cached menu to show at
                    // once.
                    if(!mWebFragment.isMenuLoaded()) {

                        if(!mWebFragment.hasMenuCached()) {
                            Toast.makeText(this, getString(R.string.info_menu_loading), Toast.LENGTH_SHORT).show();
                            mWebFragment.webView.impatientUser = true;
                        }

                        mWebFragment.webView.getMenu();
                    }
                    break;

                case R.id.action_contact:
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("tel:" + Config.phone));
                    flurry_code = getString(R.string.flurry_code_call);
                    break;

                case R.id.action_email:
                    intent.setAction(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:" + Config.email));
                    flurry_code = getString(R.string.flurry_code_email);

                    break;

                // The map and alert fragments are created once and reused on later clicks, keeping
                // the values from the first creation.
                case R.id.action_map:
                    if(mMapFragment == null)
                        mMapFragment = MapFragment.newInstance(Config.lat, Config.lon);
                    switchFragment(mMapFragment, true);
                    flurry_code = getString(R.string.flurry_code_direction);
                    start_intent = false;
                    break;

                case R.id.action_targeted:
                    if(mTargetedAlertFragment == null)
                        mTargetedAlertFragment = TargetedAlertFragment.newInstance(Config.appId, Config.targets);
                    switchFragment(mTargetedAlertFragment, true);
                    start_intent = false;
                    break;

                default:
                    // Unknown ids return false so the menu view can treat the click as not
                    // handled.
                    return false;
            }

            // The event name joins the Config.guids entry for the code with the code itself,
            // separated by "::".
            if (flurry_code != null)
                FlurryAgent.logEvent(Config.guids.get(flurry_code) + "::" + flurry_code);

            // Only the dial and mail actions leave start_intent true; the fragment and web-menu
            // actions handle the click themselves.
            if (start_intent)
                startActivity(intent);
        }

        return true;
    }

    private void switchFragment(Fragment fragment, boolean addToBackStack) {
        boolean isWebFragment = fragment instanceof WebFragment;
        try {
            // The WebFragment goes into its own container, so replacing the map or alert fragment
            // in the other container never removes the web view.
            int container_id = isWebFragment ? R.id.container_webview : R.id.container;
            // Reads a field named TAG declared directly on the fragment's own class. If it is
            // missing, the exception is caught below and no transaction runs.
            Field tagField = fragment.getClass().getDeclaredField("TAG");
            tagField.setAccessible(true);
            String tag = tagField.get(fragment).toString();

            // Skips fragments that are already on screen, so a repeated click adds no duplicate
            // transaction or back stack entry.
            if (!fragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(
                                R.anim.slide_in_right,
                                R.anim.slide_out_left,
                                R.anim.slide_in_left,
                                R.anim.slide_out_right
                        )
                        .replace(container_id, fragment, tag);

                // Map and alert screens are pushed so back returns to the web view; the
                // WebFragment is added without a back stack entry.
                if (addToBackStack)
                    transaction.addToBackStack(tag);

                transaction.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void showLoading()
    {
        // Shows or hides a spinner view in the activity layout; these two public methods are meant
        // to be called from outside this class.
        findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
    }

    public void hideLoading()
    {
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }
}
