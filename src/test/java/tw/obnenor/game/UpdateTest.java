/*
 * Checks the update step at launch against a local HTTP server, UpdateServer on App.PORT, that
 * serves a temporary folder. Without a server the app reports offline and loads the bundled game.
 * With a missing or unverified manifest it refuses the update, keeps no downloaded files and still
 * loads the game. A file downloaded under files/play survives relaunches only while
 * files/play_version matches.
 */
package tw.obnenor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;

    /**
     * Stops the server so that the next test can bind App.PORT again.
     */
    @After public void stop() { if (server != null) server.stop(0); }

    /**
     * Lays out app/manifest and app/manifest.sig, each only when given, plus one game file under
     * play/title, then serves the folder root.
     */
    private void serve(String manifest, String sig) throws Exception {
        File app = new File(folder.getRoot(), "app");
        app.mkdirs();
        if (manifest != null) Files.writeString(new File(app, "manifest").toPath(), manifest);
        if (sig != null) Files.writeString(new File(app, "manifest.sig").toPath(), sig);
        Files.createDirectories(folder.getRoot().toPath().resolve("play/title"));
        Files.writeString(folder.getRoot().toPath().resolve("play/title/bg_tall.webp"), "new");
        server = UpdateServer.start(App.PORT, folder.getRoot());
    }

    private static void assertRefused(MainActivity a) {
        assertEquals("暫時無法更新，使用手機上的版本", App.status(a));
        assertEquals("https://game.example/play/", shadowOf(App.web(a)).getLastLoadedUrl());
        assertEquals(View.GONE, App.overlay(a).getVisibility());
        assertFalse(new File(a.getFilesDir(), "play").exists());
    }

    @Test public void offlineLoadsTheGameAndACheckReloadsIt() throws Exception {
        MainActivity a = App.launch();
        assertEquals("目前離線，使用手機上的版本", App.status(a));
        ShadowWebView web = shadowOf(App.web(a));
        assertEquals("https://game.example/play/", web.getLastLoadedUrl());
        assertEquals(View.GONE, App.overlay(a).getVisibility());

        App.bridge(a).checkUpdate();
        assertEquals(View.VISIBLE, App.overlay(a).getVisibility());
        App.settle(a);
        // A finished check reloads the WebView once and hides the overlay again.
        assertEquals(1, web.getReloadInvocations());
        assertEquals(View.GONE, App.overlay(a).getVisibility());
    }

    @Test public void noManifestIsRefused() throws Exception {
        serve(null, null);
        assertRefused(App.launch());
    }

    @Test public void manifestWithoutOrWithAWrongSignatureIsRefused() throws Exception {
        String files = "{\"files\": {\"title/bg_tall.webp\": \"ad3c8b5e7f2d1a09\"}}";
        serve(files, null);
        assertRefused(App.launch());
        // The first server must stop before serve binds the same port again.
        server.stop(0);
        serve(files, "MEUCIQDx1fsq7yXnCmbYpDsyv5n2qOVQ4s9PZV0XIWDjqzNd/QIgWk8JnRfvWrGJmJfQmYOGRj0Pw7n2JxG+NKpXu1bYvQ0=");
        assertRefused(App.launch());
    }

    @Test public void aNewApkVersionWipesDownloadedFiles() throws Exception {
        MainActivity a = App.launch();
        File dl = new File(a.getFilesDir(), "play/index.html");
        dl.getParentFile().mkdirs();
        Files.writeString(dl.toPath(), "<p>downloaded</p>");
        App.launch();
        assertTrue(dl.exists());

        // Writing 9 as the recorded version makes the next launch treat the APK as a new version:
        // it deletes the downloaded file and records 10 instead.
        Files.writeString(new File(a.getFilesDir(), "play_version").toPath(), "9");
        App.launch();
        assertFalse(dl.exists());
        assertEquals("10", Files.readString(new File(a.getFilesDir(), "play_version").toPath()));
    }
}
