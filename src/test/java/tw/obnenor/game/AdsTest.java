/*
 * Checks how the bridge's showRewardedAd reports each rewarded ad back to the page. Each test
 * launches MainActivity and sets RewardedAd.FILL or UnityAds.NETWORK to pick how the networks
 * behave. It then calls the bridge from a thread of its own through App.page and compares the
 * evaluated scripts with onAppAd(nonce, status).
 */
package tw.obnenor.game;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.unity3d.ads.UnityAds;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Clears both static settings after every test, so that one test's network behaviour does not
     * carry into the next.
     */
    @After public void reset() { RewardedAd.FILL = null; UnityAds.NETWORK = null; }

    /**
     * Waits for one evaluated script or 5 s, so a missing answer shows up as an empty list rather
     * than a hang.
     */
    private static List<String> ad(MainActivity a, String adUnit, String nonce) throws Exception {
        return App.page(a, 1, b -> b.showRewardedAd(adUnit, "u42", nonce));
    }

    private static List<String> answer(String nonce, String status) {
        return List.of("window.onAppAd && onAppAd(\"" + nonce + "\",\"" + status + "\")");
    }

    @Test public void admobRewardCarriesTheVerificationAndAClosedAdIsNotEarned() throws Exception {
        MainActivity a = App.launch();
        RewardedAd.FILL = new RewardedAd("watched");
        assertEquals(answer("n1", "earned"), ad(a, "ca-app-pub-1/2", "n1"));
        assertEquals("u42", RewardedAd.FILL.getServerSideVerificationOptions().getUserId());
        assertEquals("n1", RewardedAd.FILL.getServerSideVerificationOptions().getCustomData());

        RewardedAd.FILL = new RewardedAd("closed");
        assertEquals(answer("n2", "closed"), ad(a, "ca-app-pub-1/2", "n2"));
    }

    @Test public void unityPlaysWhenAdmobHasNoAdOrWhenAsked() throws Exception {
        UnityAds.NETWORK = "completed";
        MainActivity a = App.launch();
        assertEquals(answer("n1", "earned_unity"), ad(a, "ca-app-pub-1/2", "n1"));
        UnityAds.NETWORK = "skipped";
        assertEquals(answer("n2", "closed"), ad(a, "unity", "n2"));
    }

    @Test public void oneAdAtATimeAndNoUnityBeforeItIsInitialised() throws Exception {
        MainActivity a = App.launch();
        assertEquals(answer("n1", "failed"), ad(a, "unity", "n1"));

        RewardedAd.FILL = new RewardedAd(null);
        // With count 0, page returns as soon as the UI queue is idle: an ad built with null gives
        // no answer here, and the unity request made after it still ends in failed.
        assertEquals(List.of(), App.page(a, 0, b -> b.showRewardedAd("ca-app-pub-1/2", "u42", "n2")));
        assertEquals(answer("n3", "failed"), ad(a, "unity", "n3"));
    }
}
