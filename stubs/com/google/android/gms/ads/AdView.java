// Stand-in for Google Mobile Ads' AdView (banner): a plain text view that marks the ad place.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
        setMinWidth(adSize.widthPx(getContext()));
        setMinHeight(adSize.getHeightInPixels(getContext()));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Only shows the view. */
    public void loadAd(AdRequest request) {
        // Needs no ad size or unit id set, which the real AdView demands before loading.
        setVisibility(View.VISIBLE);
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }
}
