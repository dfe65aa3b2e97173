/* Stand-in for Google Play Billing (not served here): only what PlayBilling calls. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    public interface PurchaseState { int PURCHASED = 1; int PENDING = 2; }

    private final String product, token;
    private final int state;

    /**
     * The library builds a Purchase from its JSON and signature instead.
     */
    public Purchase(String product, String token, int state) { this.product = product; this.token = token; this.state = state; }

    public List<String> getProducts() { return Collections.singletonList(product); }
    public String getPurchaseToken() { return token; }
    public int getPurchaseState() { return state; }
}
