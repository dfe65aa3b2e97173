package tw.obnenor.game;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updates.UpdateServer;

/**
 * The README's start: the update server stand-in serves -Dupdates.folder (an empty folder by
 * default), the app starts from its launcher intent under Robolectric, and once the update at
 * launch has ended this prints what the overlay showed and the page that the WebView loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test public void start() throws Exception {
        String dir = System.getProperty("updates.folder");
        File folder = dir != null ? new File(dir) : Files.createTempDirectory("updates").toFile();
        HttpServer server = UpdateServer.start(App.PORT, folder);
        try {
            MainActivity a = App.launch();
            System.out.println("update server: " + System.getProperty("updates.base") + " serving " + folder);
            String[] names = {"title", "subtitle", "status"};
            for (int i = 0; i < names.length; i++)
                System.out.println(names[i] + ": " + App.text(a, i));
            System.out.println("overlay: " + (App.overlay(a).getVisibility() == View.GONE ? "faded out" : "showing"));
            System.out.println("WebView loaded: " + shadowOf(App.web(a)).getLastLoadedUrl());
        } finally {
            server.stop(0);
        }
    }
}
