// Stand-in for Play Billing's BillingFlowParams (and its ProductDetailsParams as c_2.b_2).
package com.android.billingclient.api;

import java.util.List;

public class c_2 {

    private c_2() {
    }

    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public Builder b(List<b_2> products) {
            // Drops the list; Play Billing's builder keeps it for the flow.
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }

    public static class b_2 {
        private b_2() {
        }

        public static Builder a() {
            return new Builder();
        }

        public static class Builder {
            public Builder b(f_2 details) {
                return this;
            }

            public b_2 a() {
                return new b_2();
            }
        }
    }
}
