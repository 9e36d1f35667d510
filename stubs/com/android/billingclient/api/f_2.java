// Stand-in for Play Billing's ProductDetails: the product id and a one-time offer with its token.
package com.android.billingclient.api;

public class f_2 {

    private final String productId;
    private final Offer offer;

    public f_2(String productId, String offerToken) {
        this.productId = productId;
        this.offer = new Offer(offerToken);
    }

    public String b() {
        return productId;
    }

    public Offer a() {
        return offer;
    }

    public static class Offer {
        private final String token;

        Offer(String token) {
            this.token = token;
        }

        public String a() {
            return token;
        }
    }
}
