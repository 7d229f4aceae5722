package com.sydavia.asimobile;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.ActionMenuView;

import com.sun.net.httpserver.HttpServer;
import com.sydavia.asimobile.fragments.WebFragment;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import webservice.SydaviaWebService;

/** Runs the app as its host does here: MainActivity under Robolectric, beside the stand-in web service. */
final class AppHost {
    /**
     * At most one server at a time, null while none runs.
     */
    private static HttpServer sWebService;

    /** Starts the stand-in web service on the port that strings.xml names, with nothing received yet. */
    static void startWebService() throws Exception {
        // The port comes from the URL in strings.xml so that app and server meet. A URL with no
        // port gives -1, which InetSocketAddress rejects.
        String url = RuntimeEnvironment.getApplication().getString(R.string.sydavia_json_webservice_url);
        // The list is static and outlives a test, so clear it first; received then holds only this
        // test's calls.
        SydaviaWebService.received.clear();
        sWebService = SydaviaWebService.start(Uri.parse(url).getPort(), Paths.get("stubs", "webservice", "data"));
    }

    static void stopWebService() {
        // The null check lets the @After methods run after tests that never started a server.
        if (sWebService != null)
            sWebService.stop(0);
        sWebService = null;
    }

    /** Starts MainActivity and waits until its start-up requests are done and it shows the web view. */
    static ActivityController<MainActivity> start() {
        // setup() takes the activity through create, start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // Both checks, since the fragment can be found before its web view is set.
        waitFor(() -> webFragment(activity) != null && webFragment(activity).webView != null);
        return controller;
    }

    static ActionMenuView toolbar(MainActivity activity) {
        return (ActionMenuView) activity.findViewById(R.id.actionMenuView);
    }

    static WebFragment webFragment(MainActivity activity) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        return (WebFragment) fragments.findFragmentByTag(WebFragment.TAG);
    }

    /** Runs the main looper until the condition holds (background requests finish meanwhile), 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        // A 10000 ms deadline with 20 ms sleeps, so about 500 rounds at most before the
        // AssertionError.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            // Runs main-thread work that finished background requests posted; the condition is
            // checked only after it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
