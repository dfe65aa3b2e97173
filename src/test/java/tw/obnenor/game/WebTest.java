/*
 * Checks the WebViewClient and WebChromeClient that MainActivity installs. Requests are built by
 * hand and passed straight to the clients, so each hook is tested without loading a page. The
 * tests cover what shouldInterceptRequest serves, which links open outside the app, the page shown
 * when the main frame fails, and how file chooser results reach the page.
 */
package tw.obnenor.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Only the URL, method and main-frame flag vary; the request is never a redirect, always has a
     * gesture and carries no headers.
     */
    private static WebResourceRequest request(String method, String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Sends a GET that is not for the main frame, as the page's own files are loaded.
     */
    private static WebResourceResponse get(WebViewClient c, MainActivity a, String url) {
        return c.shouldInterceptRequest(App.web(a), request("GET", url, false));
    }

    @Test public void gameFilesAreServedFromUpdatesElseFromTheApk() throws Exception {
        MainActivity a = App.launch();
        WebViewClient c = shadowOf(App.web(a)).getWebViewClient();
        // Nothing is downloaded yet, so the 44-byte file comes from the APK, served as image/webp
        // with no encoding; the ?v=2 query does not stop the match.
        WebResourceResponse bundled = get(c, a, "https://game.example/play/title/bg_tall.webp?v=2");
        assertEquals("image/webp", bundled.getMimeType());
        assertNull(bundled.getEncoding());
        assertEquals(44, bundled.getData().readAllBytes().length);

        File index = new File(a.getFilesDir(), "play/index.html");
        index.getParentFile().mkdirs();
        Files.writeString(index.toPath(), "<p>new</p>");
        // The bare folder, index.html with a query and fragment, and the folder with a fragment
        // all map to the downloaded play/index.html under the files directory.
        for (String url : new String[]{"https://game.example/play/", "https://game.example/play/index.html?v=3#top",
                "https://game.example/play/#top"}) {
            WebResourceResponse r = get(c, a, url);
            assertEquals("text/html", r.getMimeType());
            assertEquals("utf-8", r.getEncoding());
            assertEquals(200, r.getStatusCode());
            // no-cache has the WebView check again instead of reusing a copy from before an
            // update.
            assertEquals("no-cache", r.getResponseHeaders().get("Cache-Control"));
            assertEquals("<p>new</p>", new String(r.getData().readAllBytes()));
        }
        // null lets the WebView load the request itself: a path that climbs out of play/, a file
        // found nowhere, another host and a POST all get it.
        assertNull(get(c, a, "https://game.example/play/../secret.js"));
        assertNull(get(c, a, "https://game.example/play/missing.js"));
        assertNull(get(c, a, "https://other.example/play/index.html"));
        assertNull(c.shouldInterceptRequest(App.web(a), request("POST", "https://game.example/play/index.html", false)));
    }

    @Test public void sameSiteLinksStayInTheApp() throws Exception {
        MainActivity a = App.launch();
        WebViewClient c = shadowOf(App.web(a)).getWebViewClient();
        // false keeps a same-host link in the WebView with no activity started; another host
        // returns true and opens an ACTION_VIEW intent for that URL.
        assertFalse(c.shouldOverrideUrlLoading(App.web(a), request("GET", "https://game.example/news/1", true)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(App.web(a), request("GET", "https://other.example/x", true)));
        Intent out = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://other.example/x", out.getDataString());
    }

    @Test public void aFailedMainFrameShowsTheOfflinePage() throws Exception {
        MainActivity a = App.launch();
        ShadowWebView web = shadowOf(App.web(a));
        // A failed sub-resource leaves the page alone; only a main-frame error loads the offline
        // page, whose button sends the WebView back to the play address.
        web.getWebViewClient().onReceivedError(App.web(a), request("GET", "https://game.example/play/a.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());
        web.getWebViewClient().onReceivedError(App.web(a), request("GET", "https://game.example/play/", true), null);
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("連不上伺服器"));
        assertTrue(page.contains("<button") && page.contains("location.href='https://game.example/play/'"));
    }

    @Test public void fileChooserAnswersOnceAndANewerRequestCancelsTheOlder() throws Exception {
        MainActivity a = App.launch();
        WebChromeClient chrome = shadowOf(App.web(a)).getWebChromeClient();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Each callback records null as the string null, so a cancelled chooser still leaves an
        // entry.
        List<Object> first = new ArrayList<>(), second = new ArrayList<>();
        ValueCallback<Uri[]> cb1 = v -> first.add(v == null ? "null" : v), cb2 = v -> second.add(v == null ? "null" : v);
        assertTrue(chrome.onShowFileChooser(App.web(a), cb1, params));
        assertTrue(chrome.onShowFileChooser(App.web(a), cb2, params));
        // Opening a second chooser answers the first with null at once, so the older request is
        // not left waiting.
        assertEquals(List.of("null"), first);

        // Robolectric has no WebView provider: one that parses the chooser's result as a device's does.
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (p, m, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[]{((Intent) args[1]).getData()} : null);
        // The outer proxy answers every call with the statics proxy, which returns the result
        // intent's data for RESULT_OK and null otherwise.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class}, (p, m, args) -> statics));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://media/1");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // Two identical results were delivered, yet cb2 got only one, so each callback is answered
        // once.
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[]{picked}, (Uri[]) second.get(0));
        // Resets the static provider so that later tests do not see the proxy.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }
}
