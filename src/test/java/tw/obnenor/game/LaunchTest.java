/*
 * Starts the app from its launcher intent and checks the views it builds. The root holds the
 * WebView and an update overlay with an image 90 pixels wide and a panel showing title, subtitle,
 * offline status and a progress bar. NATIVE graphics mode is set so the bitmap's real width can be
 * read.
 */
package tw.obnenor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    @Test public void launchShowsTheOverlayOverTheGame() throws Exception {
        ActivityController<? extends Activity> c = App.start();
        Activity a = c.get();
        assertEquals(2, App.root(a).getChildCount());
        assertEquals(90, ((BitmapDrawable) ((ImageView) App.overlay(a).getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertEquals("博德戰記", App.text(a, 0));
        assertEquals("四方王座", App.text(a, 1));
        assertEquals("目前離線，使用手機上的版本", App.status(a));
        assertTrue(App.panel(a).getChildAt(3) instanceof ProgressBar);
        assertEquals(View.GONE, App.overlay(a).getVisibility());
        ShadowWebView web = shadowOf(App.web(a));
        assertEquals("https://game.example/play/", web.getLastLoadedUrl());
        assertTrue(web.wasOnResumeCalled());
        // Driving the controller through pause, stop and destroy shows that the activity passes
        // its lifecycle on to the WebView.
        c.pause().stop().destroy();
        assertTrue(web.wasOnPauseCalled());
        assertTrue(web.wasDestroyCalled());
    }
}
