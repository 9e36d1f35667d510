// Stand-in for Play Billing's PurchasesResponseListener.
package s0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface k_2 {
    void a(d_2 result, List<Purchase> purchases);
}
