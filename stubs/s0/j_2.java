// Stand-in for Play Billing's ProductDetailsResponseListener.
package s0;

import com.android.billingclient.api.d_2;
import com.android.billingclient.api.f_2;

import java.util.List;

public interface j_2 {
    void a(d_2 result, List<f_2> details);
}
