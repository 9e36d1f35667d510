// Stand-in for Google Mobile Ads' AdSize, adaptive banner only: keeps the width in dp, height in dp
// is width / 6.4 rounded, clamped to 50..90.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    private final int widthDp;
    private final int heightDp;

    private AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int height = Math.round(widthDp / 6.4f);
        return new AdSize(widthDp, Math.max(50, Math.min(90, height)));
    }

    /** Width in pixels for the context's display density. */
    int widthPx(Context context) {
        return Math.round(widthDp * context.getResources().getDisplayMetrics().density);
    }

    /** Height in pixels for the context's display density. */
    public int getHeightInPixels(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(heightDp * density);
    }
}
