// Stand-in for Google Mobile Ads' AdView (banner): a plain text view that marks the ad place.
package g1;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class i_2 extends TextView {

    public i_2(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setAdSize(h_2 adSize) {
        setMinWidth(adSize.widthPx(getContext()));
        setMinHeight(adSize.b(getContext()));
    }

    public void setAdUnitId(String adUnitId) {
    }

    /** Load: only shows the view. */
    public void b(g_2 request) {
        setVisibility(View.VISIBLE);
    }

    /** Destroy. */
    public void a() {
    }

    /** Pause. */
    public void c() {
    }

    /** Resume. */
    public void d() {
    }
}
