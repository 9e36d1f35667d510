// Stand-in for Play Billing's PurchasesUpdatedListener.
package s0;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface l_2 {
    void f(d_2 result, List<Purchase> purchases);
}
