/*
 * Runs the game as a web page inside a full-screen WebView and brings its locally stored files up
 * to date before showing it. onCreate builds the WebView with an update screen layered over it,
 * then runUpdate has Updater apply changes on the single io thread, loads PLAY and fades the
 * overlay out. Requests under PLAY are answered from Updater's local files when it has them,
 * otherwise from the network. Page scripts reach native features (update check, purchases,
 * rewarded ads, Google sign-in) through Bridge, and each result comes back by calling a window
 * function such as onAppAd, onAppGoogle or onAppPurchase, only if the page defines it.
 */
package tw.obnenor.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 博德戰記 Android 版殼層：WebView + 自家 OTA。
 *
 * 每次開 App 先檢查更新，之後再載入 WebView。
 */
public class MainActivity extends Activity {
  /**
   * Prefix that both the start-up load and request interception key on; because of the trailing
   * slash, a local file path is whatever follows it, e.g. "index.html".
   */
  private static final String PLAY = "https://game.example/play/";
  private static final String TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917";
  private static final String UNITY_GAME = "YOUR_UNITY_GAME_ID";
  private static final String UNITY_REWARDED = "Rewarded_Android";

  /**
   * Page shown when a main-frame load fails; its button navigates back to PLAY, which passes
   * through interception again, so locally stored files can still load.
   */
  private static final String OFFLINE =
    "<html><body style='background:#1a120b;color:#f3d58f;font-family:sans-serif;display:flex;flex-direction:column;"
      + "align-items:center;justify-content:center;height:100vh;margin:0;text-align:center'>"
      + "<h2>連不上伺服器</h2><p style='color:#cbb89a'>請檢查網路，或稍後再試</p>"
      + "<button style='font-size:18px;padding:10px 28px;border-radius:10px;border:1px solid #e3b65c;"
      + "background:#2a2118;color:#f3d58f' onclick=\"location.href='" + PLAY + "'\">重新連線</button>"
      + "</body></html>";

  private WebView web;
  private FrameLayout updateView;
  private TextView status;
  private ProgressBar bar;
  private Updater updater;
  /**
   * Single worker thread shared by update runs and sign-in result delivery, so these jobs run one
   * at a time in submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Set and cleared in runUpdate so a second update cannot start while one is running.
   */
  private volatile boolean updating;
  private PlayBilling billing; // 未啟用 Billing 時為 null
  /**
   * Time of the last back press that showed the exit toast; it starts at zero, so the first press
   * never exits.
   */
  private long backAt;
  /**
   * True from the start of an ad request until its result is reported, so a request made meanwhile
   * is answered "failed" at once.
   */
  private boolean adShowing;

    /**
     * Called from the billing listener, which passes (productId, token, status, action); onCreate
     * reorders them so the page gets (product, action, token, status). JSONObject.quote turns each
     * value into an escaped, quoted string literal that can be embedded in the script.
     */
    private void sendPurchase(String pid, String kind, String receipt, String status) {
      runOnUiThread(() -> web.evaluateJavascript(
        "window.onAppPurchase && onAppPurchase(" + JSONObject.quote(pid) + "," + JSONObject.quote(kind) + ","
          + JSONObject.quote(receipt) + "," + JSONObject.quote(status) + ")", null));
    }
  // 檔案選擇
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Request code that links the chooser started in onShowFileChooser to its result in
   * onActivityResult.
   */
  private static final int PICK_FILE = 7;

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Updater must exist before makeUpdateView runs, because that method reads the background
    // image through it.
    updater = new Updater(this);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);

    web = makeWebView();
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // 更新畫面疊在最上面（全螢幕）
    updateView = makeUpdateView();
    root.addView(updateView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // 挖孔/瀏海機型：把內容推到安全區內，畫面才不被挖孔切到
    if (Build.VERSION.SDK_INT >= 30) {
      root.setOnApplyWindowInsetsListener((v, ins) -> {
        Insets c = ins.getInsetsIgnoringVisibility(WindowInsets.Type.displayCutout());
        v.setPadding(c.left, c.top, c.right, c.bottom);
        // Returning CONSUMED stops the insets from reaching the WebView and the overlay, so the
        // cutout padding is applied only once, on the root.
        return WindowInsets.CONSUMED;
      });
    }
    setContentView(root);
    // Hides the system bars right away; onWindowFocusChanged applies this again later.
    immersive();
    billing = new PlayBilling(this, (productId, token, status, action) -> sendPurchase(productId, action, token, status));
    // Ads initialization runs on its own thread so its start-up work stays off the UI thread; the
    // empty listener ignores completion.
    new Thread(() -> MobileAds.initialize(this, s -> {})).start();
    UnityAds.initialize(getApplicationContext(), UNITY_GAME, false, null);

    // Comes last because runUpdate uses updateView, status and web, which must already exist.
    runUpdate(true);
  }

  // ---- 更新/載入畫面：疊在 WebView 上方、全螢幕（背景 + 底部文字）----
  private FrameLayout makeUpdateView() {
    FrameLayout v = new FrameLayout(this);
    ImageView bg = new ImageView(this);
    bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
    // A null stream, a read error or a failed decode all leave the image view empty over the black
    // root; try-with-resources closes the stream.
    try (InputStream is = updater.open("title/bg_tall.webp")) {
      if (is != null) {
        Bitmap b = BitmapFactory.decodeStream(is);
        if (b != null) bg.setImageBitmap(b);
      }
    } catch (Exception ignored) {}
    v.addView(bg, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // 底部壓暗漸層，讓白字清楚
    View dim = new View(this);
    // Three stops running from clear at the top to mostly opaque black (0xCC alpha) at the bottom,
    // behind the text panel.
    dim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{ 0x00000000, 0x22000000, 0xCC000000 }));
    v.addView(dim, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER_HORIZONTAL);
    // Bottom padding lifts the text and bar off the screen edge; dp converts these sizes to
    // pixels.
    panel.setPadding(dp(28), 0, dp(28), dp(64));

    TextView title = new TextView(this);
    title.setText("博德戰記");
    title.setTextColor(0xFFF3D58F);
    title.setTextSize(34f);
    title.setShadowLayer(8f, 0, 2f, 0xFF000000);
    title.setLetterSpacing(0.3f);
    panel.addView(title);

    TextView sub = new TextView(this);
    sub.setText("四方王座");
    sub.setTextColor(0xFFD9B66A);
    sub.setTextSize(16f);
    sub.setShadowLayer(6f, 0, 2f, 0xFF000000);
    sub.setLetterSpacing(0.6f);
    sub.setGravity(Gravity.CENTER_HORIZONTAL);
    panel.addView(sub);

    status = new TextView(this);
    status.setText("檢查更新中…");
    status.setTextColor(0xFFF6E7C8);
    status.setTextSize(15f);
    status.setPadding(0, dp(14), 0, dp(10));
    status.setShadowLayer(6f, 0, 1f, 0xFF000000);
    panel.addView(status);

    bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    // Starts indeterminate because the total is unknown until Updater reports progress.
    bar.setIndeterminate(true);
    panel.addView(bar, new LinearLayout.LayoutParams(dp(260), dp(8)));

    v.addView(panel, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    // 攔截觸控，更新中不讓操作到下面的 WebView
    v.setClickable(true);
    return v;
  }

  // ---- 啟動/手動檢查更新（背景下載，淡出更新畫面後顯示遊戲）----
  private void runUpdate(boolean firstLaunch) {
    // Returns silently when an update is already running, e.g. if the page calls checkUpdate
    // twice.
    if (updating) return;
    updating = true;
    // Resets alpha because an earlier fade left the overlay at 0 and GONE.
    updateView.setAlpha(1f);
    updateView.setVisibility(View.VISIBLE);
    status.setText("檢查更新中…");
    bar.setIndeterminate(true);

    io.execute(() -> {
      // Updater.update blocks the io thread; its progress callback is moved to the UI thread
      // before touching views.
      Updater.Result r = updater.update((done, total) -> runOnUiThread(() -> {
        // Skips a zero total to avoid dividing by zero; the bar then stays indeterminate.
        if (total == 0) return;
        bar.setIndeterminate(false);
        // Integer percentage: done 3 of total 8 gives 300 / 8 = 37.
        bar.setProgress(done * 100 / total);
        status.setText("下載更新 " + (done * 100 / total) + "%");
      }));
      runOnUiThread(() -> {
        updating = false;
        // An error does not stop the game from loading; it only changes the message, with
        // "offline" shown differently from other errors.
        if (r.error != null) {
          status.setText("offline".equals(r.error) ? "目前離線，使用手機上的版本" : "暫時無法更新，使用手機上的版本");
        } else {
          status.setText(r.changed > 0 ? "更新完成" : "已是最新版本");
        }
        // 載入遊戲後淡出更新畫面
        if (firstLaunch) {
          web.loadUrl(PLAY);
        } else {
          web.reload();
        }
        // Fades out after 600 ms on first launch or 300 ms otherwise, over 350 ms, then goes GONE
        // so it stops catching touches and back presses reach the page.
        updateView.animate()
            .alpha(0f)
            .setStartDelay(firstLaunch ? 600 : 300)
            .setDuration(350)
            .withEndAction(() -> updateView.setVisibility(View.GONE))
            .start();
      });
    });
  }

  // ---- WebView ----
  private WebView makeWebView() {
    WebView w = new WebView(this);
    WebSettings s = w.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);          // localStorage/IndexedDB
    s.setDatabaseEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false); // 自動放音樂
    // Local game files are served through shouldInterceptRequest, not through file: URLs.
    s.setAllowFileAccess(false);
    // Lets the page detect the app and its version, e.g. "... ObnenorApp/1.9".
    s.setUserAgentString(s.getUserAgentString() + " ObnenorApp/" + BuildConfig.VERSION_NAME);
    // Remote inspection of the page follows the build's DEBUG flag.
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
    // Bridge methods become callable from page script under this name; WebView calls them on a
    // background thread, which is why methods that touch views post to the UI thread.
    w.addJavascriptInterface(new Bridge(), "ObnenorApp");

    w.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        String url = req.getUrl().toString();
        if (!"GET".equals(req.getMethod()) || !url.startsWith(PLAY)) return null;
        String rel = url.substring(PLAY.length());
        int q = rel.indexOf('?');     if (q >= 0) rel = rel.substring(0, q);
        int hash = rel.indexOf('#');  if (hash >= 0) rel = rel.substring(0, hash);
        if (rel.isEmpty()) rel = "index.html";            // 根目錄
        InputStream is = updater.open(rel);
        if (is == null) return null;                      // 本機沒有 → 交給 WebView 自行載入
        String mime = mime(rel);
        // Charset is set only for text-like types: "text/css", "application/javascript" and
        // "application/json" get utf-8, and images get null.
        String charset = (mime.startsWith("text/") || mime.contains("javascript")
            || mime.contains("json")) ? "utf-8" : null;
        Map<String, String> h = new HashMap<>();
        // Tells WebView not to reuse a cached copy of a locally served file without checking
        // again.
        h.put("Cache-Control", "no-cache");
        return new WebResourceResponse(mime, charset, 200, "OK", h, is);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        String base = u.getScheme() + "://" + u.getHost();
        if (BuildConfig.SERVER.equals(base)) return false;  // 同站一律在 App 內開
        // Failures such as having no app for the link are swallowed; returning true still stops
        // the WebView from navigating.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // Failed sub-resources are ignored; only a failed page load replaces the content with
        // OFFLINE.
        if (req.isForMainFrame()) view.loadDataWithBaseURL(null, OFFLINE, "text/html", "utf-8", null);
      }
    });
    w.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // A chooser that is still waiting gets null first, so each callback WebView handed over
        // receives a value.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = cb;
        try {
          startActivityForResult(params.createIntent(), PICK_FILE);
          return true;
        } catch (Exception e) {
          // If no activity can take the chooser intent, the callback is cleared and false tells
          // WebView that no chooser was shown.
          fileCallback = null;
          return false;
        }
      }
    });
    return w;
  }

  // ---- JS bridge：版本查詢 / 手動檢查更新 / Play 內購 / 廣告 / 登入 ----
  final class Bridge {
    @JavascriptInterface public String version() { return BuildConfig.VERSION_NAME; }
    /**
     * Passes false so runUpdate reloads the current page instead of loading PLAY.
     */
    @JavascriptInterface public void checkUpdate() { runOnUiThread(() -> runUpdate(false)); }

      /** Play Billing 旗標：目前關閉。 */
      @JavascriptInterface public boolean playBilling() { return false; }
      /** Play 內購（billing 為 null 時不動作）。 */
      @JavascriptInterface public void playBuy(final String pid, final String accountId, final String profileId) {
        if (billing != null) billing.buy(pid, accountId, profileId);
      }
      /** 復原購買（billing 為 null 時不動作）。 */
      @JavascriptInterface public void playRestore() {
        if (billing != null) billing.restore();
      }

      /** 播激勵廣告：adUnit 為 "unity" 直接走 Unity，否則走 AdMob（載入失敗改走 Unity）。結果連同 nonce 回傳 JS。 */
      @JavascriptInterface public void showRewardedAd(final String adUnit, final String uid, final String nonce) {
        // Ads are started from the UI thread.
        runOnUiThread(() -> {
          if ("unity".equals(adUnit)) {
            // The Unity branch checks and sets adShowing here because playUnity itself does
            // neither, unlike playRewarded.
            if (adShowing) { adResult(nonce, "failed"); return; }
            adShowing = true;
            playUnity(nonce);
            return;
          }
          playRewarded(adUnit, uid, nonce);
        });
      }

      /** 支援的廣告網（逗號分隔 "admob,unity"）供前端挑網。 */
      @JavascriptInterface public String adNets() { return "admob,unity"; }

      /** Google 登入（Credential Manager GetSignInWithGoogle）。 */
      @JavascriptInterface public void googleSignIn(final String serverClientId) {
        runOnUiThread(() -> signInWithGoogle(serverClientId));
      }
  }

  // ---- Google 登入：Credential Manager → GoogleIdTokenCredential.createFrom(data).getIdToken() → 回 JS ----
  private void signInWithGoogle(String serverClientId) {
    GetSignInWithGoogleOption opt = new GetSignInWithGoogleOption.Builder(serverClientId).build();
    GetCredentialRequest req = new GetCredentialRequest.Builder().addCredentialOption(opt).build();
    CredentialManager cm = CredentialManager.create(this);
    // The sign-in result arrives on the io executor, so it can wait behind a running update;
    // googleResult moves it to the UI thread.
    cm.getCredentialAsync(this, req, null, io,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override public void onResult(GetCredentialResponse resp) {
            Credential c = resp.getCredential();
            try {
              // Accepts only a custom credential of the Google ID-token type; any other
              // credential, or an exception from createFrom, falls through to "failed".
              if (c instanceof CustomCredential
                  && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(c.getType())) {
                String tok = GoogleIdTokenCredential.createFrom(c.getData()).getIdToken();
                googleResult(tok, null); return;
              }
            } catch (Exception ignored) {}
            googleResult(null, "failed");
          }
          @Override public void onError(GetCredentialException e) {
            // Cancellation is reported as "cancelled"; other errors as "failed:" followed by the
            // exception's simple class name.
            googleResult(null, e instanceof GetCredentialCancellationException ? "cancelled"
                : "failed:" + e.getClass().getSimpleName());
          }
        });
  }

  private void googleResult(String tok, String err) {
    runOnUiThread(() -> {
      // Hides the system bars again, since the sign-in sheet can bring them back, before the
      // result goes to the page.
      immersive();
      // Exactly one of token or error is non-null; the missing one is passed as JavaScript null.
      web.evaluateJavascript("window.onAppGoogle && onAppGoogle("
          + (tok == null ? "null" : JSONObject.quote(tok)) + "," + (err == null ? "null" : JSONObject.quote(err)) + ")", null);
    });
  }

  private void playRewarded(String unit, String uid, final String nonce) {
    if (adShowing) { adResult(nonce, "failed"); return; }
    adShowing = true;
    RewardedAd.load(this, unit, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
      @Override public void onAdLoaded(RewardedAd ad) {
        // The user id and the nonce go to server-side verification, so the server can match a
        // reward to this request.
        ad.setServerSideVerificationOptions(new ServerSideVerificationOptions.Builder()
          .setUserId(uid).setCustomData(nonce).build());
        // A one-element array lets the reward lambda set a flag that the dismiss callback reads
        // later.
        final boolean[] earned = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
          @Override public void onAdDismissedFullScreenContent() {
            adShowing = false;
            immersive();
            // Reports "earned" only if the reward callback fired before the ad was dismissed.
            adResult(nonce, earned[0] ? "earned" : "closed");
          }
          @Override public void onAdFailedToShowFullScreenContent(AdError e) {
            adShowing = false;
            adResult(nonce, "failed");
          }
        });
        ad.show(MainActivity.this, rewardItem -> earned[0] = true);
      }
      // adShowing stays true here; playUnity clears it and reports its own result.
      @Override public void onAdFailedToLoad(LoadAdError e) {
        // AdMob 無廣告 → 自動改走 Unity
        playUnity(nonce);
      }
    });
  }

  // Unity Ads（前端指定或 AdMob 載入失敗時使用）
  private void playUnity(final String nonce) {
    // With Unity not initialized, the request ends at once with "failed".
    if (!UnityAds.isInitialized()) { adShowing = false; adResult(nonce, "failed"); return; }
    UnityAds.load(UNITY_REWARDED, new IUnityAdsLoadListener() {
      @Override public void onUnityAdsAdLoaded(String p) {
        UnityAds.show(MainActivity.this, p, new UnityAdsShowOptions(), new IUnityAdsShowListener() {
          @Override public void onUnityAdsShowFailure(String p, UnityAds.UnityAdsShowError e, String m) {
            adShowing = false;
            immersive();
            adResult(nonce, "failed");
          }
          @Override public void onUnityAdsShowStart(String p) {}
          @Override public void onUnityAdsShowClick(String p) {}
          @Override public void onUnityAdsShowComplete(String p, UnityAds.UnityAdsShowCompletionState s) {
            adShowing = false;
            immersive();
            // Only COMPLETED counts, reported as "earned_unity" to keep it apart from AdMob's
            // "earned"; a skipped ad is "closed".
            adResult(nonce, (s == UnityAds.UnityAdsShowCompletionState.COMPLETED) ? "earned_unity" : "closed");
          }
        });
      }
      @Override public void onUnityAdsFailedToLoad(String p, UnityAds.UnityAdsLoadError e, String m) {
        adShowing = false;
        adResult(nonce, "failed");
      }
    });
  }

  // 廣告結果回 JS（onAppAd 兌現）
  private void adResult(String nonce, String status) {
    // Status is one of "earned", "earned_unity", "closed" or "failed"; the nonce from the page is
    // echoed back so the page can match the result to its request.
    runOnUiThread(() -> web.evaluateJavascript(
      "window.onAppAd && onAppAd(" + JSONObject.quote(nonce) + "," + JSONObject.quote(status) + ")", null));
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // parseResult gives null when the picker was cancelled, and the callback is cleared so it is
    // answered once.
    if (code == PICK_FILE && fileCallback != null) {
      fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      fileCallback = null;
    }
  }

  @Override public void onBackPressed() {
    // Back presses are ignored while the update overlay is visible.
    if (updateView.getVisibility() == View.VISIBLE) return;
    // 先讓 JS 處理 App 內返回；沒處理才雙擊離開
    web.evaluateJavascript("window.appBack ? appBack() : false", r -> {
      if ("true".equals(r)) return;
      long now = System.currentTimeMillis();
      // Two presses within 2000 ms send the task to the background rather than finishing it: press
      // at 0 shows the toast, 1500 ms later leaves, and 2500 ms later shows the toast again.
      if (now - backAt < 2000) {
        moveTaskToBack(true);
      } else {
        backAt = now;
        Toast.makeText(this, "再按一次返回鍵離開遊戲", Toast.LENGTH_SHORT).show();
      }
    });
  }

  // ---- 沉浸式全螢幕 ----
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Re-applied whenever the window regains focus, e.g. after a dialog or an ad closes.
    if (hasFocus) immersive();
  }

  @Override protected void onResume() { super.onResume(); web.onResume(); }
  @Override protected void onPause() { web.onPause(); super.onPause(); }
  /**
   * shutdownNow interrupts a running update before the WebView is destroyed.
   */
  @Override protected void onDestroy() { io.shutdownNow(); web.destroy(); super.onDestroy(); }

  private void immersive() {
    // API 30 and later use WindowInsetsController, where a swipe shows the bars only briefly;
    // older versions use the legacy immersive-sticky flags.
    if (Build.VERSION.SDK_INT >= 30) {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
        c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    } else {
      getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  private int dp(int v) {
    // Rounds to whole pixels: 28 at density 2.75 gives 77.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private static String mime(String p) {
    // Lower-cased so "BG.PNG" matches; any other extension falls back to application/octet-stream.
    String e = p.toLowerCase();
    if (e.endsWith(".html")) return "text/html";
    if (e.endsWith(".js")) return "application/javascript";
    if (e.endsWith(".css")) return "text/css";
    if (e.endsWith(".json") || e.endsWith(".webmanifest")) return "application/json";
    if (e.endsWith(".webp")) return "image/webp";
    if (e.endsWith(".png")) return "image/png";
    if (e.endsWith(".jpg") || e.endsWith(".jpeg")) return "image/jpeg";
    if (e.endsWith(".svg")) return "image/svg+xml";
    if (e.endsWith(".glb")) return "model/gltf-binary";
    if (e.endsWith(".mp3")) return "audio/mpeg";
    if (e.endsWith(".ogg")) return "audio/ogg";
    if (e.endsWith(".woff2")) return "font/woff2";
    return "application/octet-stream";
  }
}
