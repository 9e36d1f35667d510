// Stand-in for Play Billing's BillingClientStateListener: setup finished, service disconnected.
package s0;

import com.android.billingclient.api.d_2;

public interface h_2 {
    void a(d_2 result);

    void b();
}
