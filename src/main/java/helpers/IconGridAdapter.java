/*
 * Reuses MenuGridAdapter with a textSize of 0, so cells get no titles, and adds padding after the
 * base class has set the image.
 */
package helpers;

import android.content.Context;
import android.widget.ImageView;

/**
 * Grid cells of an icon alone, padded on every side.
 */
public class IconGridAdapter extends MenuGridAdapter {
    private final int padding;

    public IconGridAdapter(Context context, int[] iconIds, int size, int padding) {
        // The names array is only sized to the icons so that getCount matches; its entries stay
        // null and are never shown as titles.
        super(context, new String[iconIds.length], iconIds, size, 0);
        this.padding = padding;
    }

    @Override
    protected void showIcon(ImageView icon, int position) {
        super.showIcon(icon, position);
        icon.setPadding(padding, padding, padding, padding);
    }
}
