// Stand-in for Google Mobile Ads' InterstitialAd: loading always succeeds; showing reports shown,
// then (posted to the main thread) dismissed.
package t1;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class a_2 {

    private g1.l_2 callback;

    a_2() {
    }

    public static void b(Context context, String adUnitId, g1.g_2 request, b_2 loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.b(new a_2()));
    }

    public void c(g1.l_2 callback) {
        this.callback = callback;
    }

    public void e(Activity activity) {
        g1.l_2 shown = callback;
        if (shown == null) return;
        shown.b();
        new Handler(Looper.getMainLooper()).post(shown::e);
    }
}
