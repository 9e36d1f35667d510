// Stand-in for Play Billing's BillingClient: connects at once, answers product queries for the ids
// asked, holds no purchase unless a test hands one over (handPurchase), and a billing flow ends
// without a purchase. All callbacks are posted to the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

    private static final List<Purchase> heldPurchases = new ArrayList<>();
    private static final List<a_2> clients = new ArrayList<>();

    private final s0.l_2 updatesListener;

    private a_2(s0.l_2 updatesListener) {
        this.updatesListener = updatesListener;
    }

    public static Builder c(Context context) {
        return new Builder();
    }

    public static class Builder {
        private s0.l_2 listener;

        public Builder d(s0.l_2 listener) {
            this.listener = listener;
            return this;
        }

        public Builder b() {
            return this;
        }

        public a_2 a() {
            // Builds even with no listener set, while Play Billing's builder throws then.
            a_2 client = new a_2(listener);
            clients.add(client);
            return client;
        }
    }

    /** Test hook: holds the purchase and reports it (code 0) to every client built so far. */
    public static void handPurchase(Purchase purchase) {
        heldPurchases.removeIf(p -> p.d().equals(purchase.d()));
        heldPurchases.add(purchase);
        for (a_2 client : clients) {
            client.reportUpdate(new d_2(0), List.of(purchase));
        }
    }

    /** Test hook: forgets the held purchases and the clients built so far. */
    public static void clearPurchases() {
        heldPurchases.clear();
        clients.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private void reportUpdate(d_2 result, List<Purchase> purchases) {
        if (updatesListener == null) return;
        post(() -> updatesListener.f(result, new ArrayList<>(purchases)));
    }

    /** Connects; always code 0. */
    public void f(s0.h_2 listener) {
        post(() -> listener.a(new d_2(0)));
    }

    /** Product details query: one details object per product id asked. */
    public void d(g_2 params, s0.j_2 listener) {
        List<f_2> details = new ArrayList<>();
        // Any id gets details, even one the store lacks; Play Billing leaves unknown ids out.
        for (g_2.b_2 product : params.products()) {
            details.add(new f_2(product.id(), "offer-token-" + product.id()));
        }
        post(() -> listener.a(new d_2(0), details));
    }

    /** Purchases query: the purchases held (none unless a test handed one over). */
    public void e(s0.m_2 params, s0.k_2 listener) {
        // Ignores params: every held purchase comes back, whatever product type was asked.
        List<Purchase> purchases = new ArrayList<>(heldPurchases);
        post(() -> listener.a(new d_2(0), purchases));
    }

    /** Launches the flow (code 0); the user then cancels it (code 1, no purchase). */
    public d_2 b(Activity activity, c_2 params) {
        reportUpdate(new d_2(1), new ArrayList<>());
        return new d_2(0);
    }

    /** Acknowledges the held purchase with the token; answers code 0. */
    public void a(s0.a_2 params, s0.b_2 listener) {
        for (Purchase p : heldPurchases) {
            if (p.d().equals(params.token())) p.markAcknowledged();
        }
        if (listener != null) post(() -> listener.a(new d_2(0)));
    }
}
