/*
 * Stand-in for Google Play Billing (not served here): only what PlayBilling calls. It answers as
 * Play does for a device with no account and no money: the connection succeeds, no product has
 * details, nothing is owned. Only a test's own call may fill PLAY.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingClient {

    /** Products that have details → the purchase that their billing flow ends with (null: the user cancels). The non-null ones are owned. */
    public static final Map<String, Purchase> PLAY = new LinkedHashMap<>();

    public interface BillingResponseCode { int OK = 0; int USER_CANCELED = 1; }
    public interface ProductType { String INAPP = "inapp"; }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        public Builder setListener(PurchasesUpdatedListener l) { listener = l; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams p) { return this; }
        public Builder enableAutoServiceReconnection() { return this; }
        public BillingClient build() { return new BillingClient(listener); }
    }

    public boolean isReady() { return ready; }

    public void startConnection(BillingClientStateListener l) {
        ready = true;
        l.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products)
            if (PLAY.containsKey(p.productId)) list.add(new ProductDetails(p.productId));
        l.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), new QueryProductDetailsResult(list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase p = PLAY.get(params.productDetails.productId);
        if (p == null) listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        else listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(p));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase p : PLAY.values()) if (p != null) owned.add(p);
        l.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned);
    }
}
