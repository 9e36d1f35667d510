// Stand-in for Google Mobile Ads' MobileAds: initialising always succeeds, reported on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {

    private MobileAds() {
    }

    public static void a(Context context, m1.c_2 listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(new m1.b_2()));
    }
}
