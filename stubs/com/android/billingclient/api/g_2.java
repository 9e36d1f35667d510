// Stand-in for Play Billing's QueryProductDetailsParams (and its Product as g_2.b_2).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class g_2 {

    private final List<b_2> products;

    private g_2(List<b_2> products) {
        this.products = products;
    }

    public static Builder a() {
        return new Builder();
    }

    List<b_2> products() {
        return products;
    }

    public static class Builder {
        private List<b_2> products = new ArrayList<>();

        public Builder b(List<b_2> products) {
            this.products = new ArrayList<>(products);
            return this;
        }

        public g_2 a() {
            // Builds with an empty list too; Play Billing's builder rejects one.
            return new g_2(products);
        }
    }

    public static class b_2 {
        private final String id;

        private b_2(String id) {
            this.id = id;
        }

        public static Builder a() {
            return new Builder();
        }

        String id() {
            return id;
        }

        public static class Builder {
            private String id;

            public Builder b(String id) {
                this.id = id;
                return this;
            }

            /** Product type ("inapp"); the stand-in has only one kind. */
            public Builder c(String type) {
                return this;
            }

            public b_2 a() {
                // A missing id or type passes here; Play Billing's builder throws.
                return new b_2(id);
            }
        }
    }
}
