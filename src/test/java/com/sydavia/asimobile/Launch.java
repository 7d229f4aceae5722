package com.sydavia.asimobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here, not a test: MainActivity under Robolectric, the app's host, against the web service that
 * strings.xml names (start the stand-in first). Prints what the screen holds and saves target/screenshot.png.
 * Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * It only prints and saves; nothing is asserted.
     */
    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.start().get();

        System.out.println("Web view: " + shadowOf(AppHost.webFragment(activity).webView).getLastLoadedUrl());
        ActionMenuView toolbar = AppHost.toolbar(activity);
        Menu menu = toolbar.getMenu();
        // Adds "(hidden)" whenever the toolbar is not VISIBLE.
        System.out.print("Toolbar" + (toolbar.getVisibility() == View.VISIBLE ? ":" : " (hidden):"));
        for (int i = 0; i < menu.size(); i++)
            System.out.print(" [" + menu.getItem(i).getTitle() + "]");
        System.out.println();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        View screen = activity.getWindow().getDecorView();
        // The decor view already has its laid-out size. NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target/ must exist or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
