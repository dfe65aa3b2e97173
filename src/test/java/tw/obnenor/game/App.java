package tw.obnenor.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and reads what it shows; shared by the tests and Launch. */
final class App {

    /** The update server's port on this machine: Updater's base address points there. */
    static final int PORT;

    static {
        if (System.getProperty("updates.base") == null) {
            try (ServerSocket s = new ServerSocket(0)) {
                System.setProperty("updates.base", "http://127.0.0.1:" + s.getLocalPort());
            } catch (IOException e) { throw new IllegalStateException(e); }
        }
        PORT = Integer.parseInt(System.getProperty("updates.base").replaceAll(".*:", ""));
    }

    private App() {}

    static MainActivity launch() throws Exception { return (MainActivity) start().get(); }

    /** Starts the activity that the manifest's launcher intent names and lets the update at launch end. */
    static ActivityController<? extends Activity> start() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0);
        i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        ActivityController<? extends Activity> c =
                Robolectric.buildActivity(Class.forName(r.activityInfo.name).asSubclass(Activity.class), i).setup();
        settle(c.get());
        return c;
    }

    /** Runs the UI until the update overlay has faded out. */
    static void settle(Activity a) throws InterruptedException {
        for (int i = 0; i < 500 && overlay(a).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static ViewGroup root(Activity a) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    static WebView web(Activity a) { return (WebView) root(a).getChildAt(0); }
    static ViewGroup overlay(Activity a) { return (ViewGroup) root(a).getChildAt(1); }
    static ViewGroup panel(Activity a) { return (ViewGroup) overlay(a).getChildAt(2); }
    static String text(Activity a, int child) { return ((TextView) panel(a).getChildAt(child)).getText().toString(); }
    static String status(Activity a) { return text(a, 2); }
    static MainActivity.Bridge bridge(Activity a) { return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("ObnenorApp"); }

    /**
     * Calls the bridge as the page does, from a thread of its own, and returns the scripts that the
     * WebView evaluates after it, once count of them have come or 5 s have passed.
     */
    static List<String> page(Activity a, int count, Consumer<MainActivity.Bridge> call) throws Exception {
        ShadowWebView w = shadowOf(web(a));
        MainActivity.Bridge b = bridge(a);
        Thread t = new Thread(() -> call.accept(b));
        t.start();
        t.join();
        List<String> out = new ArrayList<>();
        String last = w.getLastEvaluatedJavascript();
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        for (long end = System.nanoTime() + 5_000_000_000L; ; Thread.sleep(5)) {
            while (!ui.isIdle()) {
                ui.runOneTask();
                if (w.getLastEvaluatedJavascript() != last) out.add(last = w.getLastEvaluatedJavascript());
            }
            if (out.size() >= count || System.nanoTime() > end) return out;
        }
    }
}
