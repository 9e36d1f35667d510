/*
 * Backs a grid with two parallel arrays indexed by position. getCount follows names, so iconIds
 * must be at least as long whenever the default showIcon is used. getView builds a fresh cell on
 * every call and ignores convertView. It routes the image through the overridable showIcon so that
 * subclasses can load icons another way.
 */
package helpers;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Grid cells of an icon with its title below. A textSize of 0 leaves the title out.
 */
public class MenuGridAdapter extends BaseAdapter {
    protected final Context context;
    protected final String[] names;
    protected final int[] iconIds;
    protected final int iconSize;
    protected final int textSize;

    public MenuGridAdapter(Context context, String[] names, int[] iconIds, int iconSize, int textSize) {
        this.context = context;
        this.names = names;
        this.iconIds = iconIds;
        this.iconSize = iconSize;
        this.textSize = textSize;
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int position) {
        return names[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids carry no meaning beyond the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView icon = new ImageView(context);
        showIcon(icon, position);
        // The icon is an iconSize by iconSize square in pixels.
        cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        if (textSize > 0) {
            TextView title = new TextView(context);
            title.setText(names[position]);
            title.setGravity(Gravity.CENTER);
            // COMPLEX_UNIT_PX takes textSize as raw pixels rather than scaled sp, so callers must
            // pass pixel sizes.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            // light on a dark backing: readable on the dark panels and on the light dialogs alike
            title.setTextColor(Color.WHITE);
            title.setBackgroundColor(0xaa000000);
            cell.addView(title);
        }
        return cell;
    }

    /**
     * The default icon source is the drawable at the same position. A subclass that passes null
     * iconIds must override this method, as IdolGridAdapter does.
     */
    protected void showIcon(ImageView icon, int position) {
        icon.setImageResource(iconIds[position]);
    }
}
