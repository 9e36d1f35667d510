// Stand-in for Play Billing's BillingResult: just the response code (0 ok, 1 user cancelled,
// 7 item already owned).
package com.android.billingclient.api;

public class d_2 {

    private final int code;

    public d_2(int code) {
        this.code = code;
    }

    public int b() {
        return code;
    }
}
