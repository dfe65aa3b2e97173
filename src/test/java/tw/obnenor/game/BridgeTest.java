/*
 * Exercises the JavaScript bridge that MainActivity gives the page: its plain getters, Play
 * purchases and restores, and the back key. Purchase results come back as onAppPurchase(productId,
 * kind, receipt, status) scripts, which App.page collects. BillingClient.PLAY decides which
 * products exist and how their billing flow ends, and it is emptied after every test.
 */
package tw.obnenor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @After public void reset() { BillingClient.PLAY.clear(); }

    /**
     * Builds the exact script text the app evaluates; an empty receipt or product id appears as an
     * empty quoted string.
     */
    private static String purchase(String pid, String kind, String receipt, String status) {
        return "window.onAppPurchase && onAppPurchase(\"" + pid + "\",\"" + kind + "\",\"" + receipt + "\",\"" + status + "\")";
    }

    @Test public void bridgeAnswersThePage() throws Exception {
        MainActivity a = App.launch();
        MainActivity.Bridge b = App.bridge(a);
        assertEquals("1.9", b.version());
        assertEquals("admob,unity", b.adNets());
        assertFalse(b.playBilling());
        assertTrue(App.web(a).getSettings().getUserAgentString().endsWith(" ObnenorApp/1.9"));
    }

    @Test public void purchasesAreReportedToThePage() throws Exception {
        MainActivity a = App.launch();
        // With PLAY empty no product has details, so the buy fails and the answer carries the
        // requested id.
        assertEquals(List.of(purchase("gems_x", "buy", "", "failed")), App.page(a, 1, b -> b.playBuy("gems_x", "acct", "hero")));

        BillingClient.PLAY.put("gems_100", null);
        // A null entry makes the billing flow report a user cancel, and that answer carries an
        // empty product id.
        assertEquals(List.of(purchase("", "buy", "", "cancelled")), App.page(a, 1, b -> b.playBuy("gems_100", "acct", "hero")));

        BillingClient.PLAY.put("gems_100", new Purchase("gems_100", "tok-1", Purchase.PurchaseState.PURCHASED));
        assertEquals(List.of(purchase("gems_100", "buy", "tok-1", "purchased")), App.page(a, 1, b -> b.playBuy("gems_100", "acct", "hero")));

        BillingClient.PLAY.put("gems_500", new Purchase("gems_500", "tok-2", Purchase.PurchaseState.PENDING));
        assertEquals(List.of(purchase("gems_500", "buy", "tok-2", "pending")), App.page(a, 1, b -> b.playBuy("gems_500", "acct", "hero")));

        // Restore reports each non-null PLAY entry in insertion order, since PLAY is a
        // LinkedHashMap, so gems_100 comes before gems_500 and the page gets two scripts.
        assertEquals(List.of(purchase("gems_100", "restore", "tok-1", "purchased"), purchase("gems_500", "restore", "tok-2", "pending")),
                App.page(a, 2, MainActivity.Bridge::playRestore));
    }

    @Test public void backKeyAsksThePageThenNeedsASecondPress() throws Exception {
        MainActivity a = App.launch();
        ShadowWebView web = shadowOf(App.web(a));
        // A check shows the update overlay; while it is up, back is not passed to the page, so no
        // script is evaluated.
        App.bridge(a).checkUpdate();
        a.onBackPressed();
        assertNull(web.getLastEvaluatedJavascript());
        App.settle(a);

        a.onBackPressed();
        assertEquals("window.appBack ? appBack() : false", web.getLastEvaluatedJavascript());
        // Answering true means the page handled back itself, so no exit toast appears.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertNull(ShadowToast.getLatestToast());

        a.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("再按一次返回鍵離開遊戲", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(a).isTaskMovedToBack());
        // A second unhandled press after the toast moves the task to the back instead of finishing
        // the activity.
        a.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertFalse(a.isFinishing());
    }
}
