// Stand-in for Play Billing's Purchase: product ids, state (1 purchased, 2 pending), token and
// whether it was acknowledged. Only tests create these (see a_2.handPurchase).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final List<String> products;
    private final int state;
    private final String token;
    private boolean acknowledged;

    public Purchase(String productId, int state, String token) {
        this.products = List.of(productId);
        this.state = state;
        this.token = token;
    }

    public List<String> b() {
        return products;
    }

    public int c() {
        return state;
    }

    public String d() {
        return token;
    }

    public boolean f() {
        return acknowledged;
    }

    /**
     * Flips this object in place; a Play Billing Purchase never changes once built.
     */
    void markAcknowledged() {
        acknowledged = true;
    }
}
