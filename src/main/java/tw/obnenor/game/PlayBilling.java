/*
 * Wraps the Play Billing client for one-time (INAPP) products and turns every billing outcome into
 * a call on the Sink. The constructor builds the client and starts a connection at once. buy and
 * restore both go through connect, which runs their work only once the service is ready. A
 * purchase made through buy is reported later through onPurchases, apart from buy's own launch
 * check. report maps a Purchase to the product, token, status and action strings.
 */
package tw.obnenor.game;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Google Play Billing：呼叫原生結帳視窗，回報付款事件。
 * 透過 Sink 交回 (productId, purchaseToken, status, action)。
 */
final class PlayBilling {

    /**
     * Connection or flow failures send empty productId and token, so receivers cannot tie those
     * events to a specific purchase.
     */
    interface Sink {
        /** status: purchased | failed | cancelled | pending */
        void send(String productId, String purchaseToken, String status, String action);
    }

    private final Activity act;
    private final Sink sink;
    private final BillingClient client;

    PlayBilling(Activity act, Sink sink) {
        this.act = act;
        this.sink = sink;
        // onPurchases receives the results of launched flows, and pending support lets one-time
        // purchases arrive in PENDING state, which report maps to "pending".
        this.client = BillingClient.newBuilder(act)
                .setListener(this::onPurchases)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // A null callback only warms up the connection, so a setup failure here sends nothing to
        // the sink.
        connect(null);
    }

    /** 連上 Play 計費服務後執行 then；已 ready 則直接執行。 */
    private void connect(final Runnable then) {
        // When already ready, then runs synchronously on the caller's thread instead of waiting
        // for a listener callback.
        if (client.isReady()) { if (then != null) then.run(); return; }
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult r) {
                if (r.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (then != null) then.run();
                } else if (then != null) {
                    // Failure is reported only when a caller is waiting; it goes out with action
                    // "buy" even when restore started the connection.
                    sink.send("", "", "failed", "buy");
                }
            }
            // Nothing is done here, so a later connect call sees isReady false and starts a new
            // connection.
            @Override public void onBillingServiceDisconnected() { }
        });
    }

    /** 買一個一次性商品。accountId / profileId 作為 obfuscated 帳號 / 角色 ID 傳給 Play。 */
    void buy(final String productId, final String accountId, final String profileId) {
        connect(() -> {
            QueryProductDetailsParams qp = QueryProductDetailsParams.newBuilder()
                    .setProductList(Collections.singletonList(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(productId)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()))
                    .build();
            client.queryProductDetailsAsync(qp, (result, qpr) -> {
                final List<ProductDetails> list = qpr.getProductDetailsList();
                // A query error, or an ID that returns no product details, ends the purchase with
                // a "failed" event that carries the requested productId.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || list == null || list.isEmpty()) {
                    sink.send(productId, "", "failed", "buy");
                    return;
                }
                // Only the first returned product is sold; the account and profile IDs travel with
                // the purchase record.
                BillingFlowParams flow = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(Collections.singletonList(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(list.get(0)).build()))
                        .setObfuscatedAccountId(accountId)
                        .setObfuscatedProfileId(profileId)
                        .build();
                // launchBillingFlow needs the activity's UI thread, so the launch is posted there
                // from the query callback.
                act.runOnUiThread(() -> {
                    BillingResult r = client.launchBillingFlow(act, flow);
                    // Only a failed launch is reported here; a successful launch reports its
                    // result later through onPurchases.
                    if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        sink.send(productId, "", "failed", "buy");
                    }
                });
            });
        });
    }

    /** 回補：重新查詢已擁有的一次性商品並逐筆回報。 */
    void restore() {
        connect(() -> client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP).build(),
                (result, list) -> {
                    // A failed query is dropped silently, so restore sends no event at all in that
                    // case.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) return;
                    // Each owned purchase is reported with action "restore"; an empty list sends
                    // nothing.
                    for (Purchase p : list) report(p, "restore");
                }));
    }

    /**
     * An OK code with a null list falls to the else branch and is reported as "failed" with empty
     * IDs.
     */
    private void onPurchases(BillingResult result, List<Purchase> list) {
        final int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase p : list) report(p, "buy");
        } else {
            sink.send("", "",
                    code == BillingClient.BillingResponseCode.USER_CANCELED ? "cancelled" : "failed", "buy");
        }
    }

    private void report(Purchase p, String action) {
        // Only the first product ID of a purchase is reported; a purchase with no products reports
        // "".
        final String product = p.getProducts().isEmpty() ? "" : p.getProducts().get(0);
        final int st = p.getPurchaseState();
        // Any state other than PURCHASED or PENDING, such as an unspecified state, is reported as
        // "failed".
        final String status = (st == Purchase.PurchaseState.PURCHASED) ? "purchased"
                : (st == Purchase.PurchaseState.PENDING) ? "pending" : "failed";
        sink.send(product, p.getPurchaseToken(), status, action);
    }
}
