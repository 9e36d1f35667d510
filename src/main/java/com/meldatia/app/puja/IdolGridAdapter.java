/*
 * Shows the idols through MenuGridAdapter while keeping a separate display order. order maps each
 * grid position to an index into the parallel ids, iconPaths and names arrays, so a move reorders
 * only that list and the arrays never change. getView and getItem translate a position through
 * order before the base class sees it. showIcon then receives the array index, and getItemOrder
 * reads the final order back as ids.
 */
package com.meldatia.app.puja;

import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import helpers.MenuGridAdapter;

/**
 * The idol grid: icons with their names. An icon path "#<resId>" is a built-in drawable, any
 * other is a saved file. In sort mode the idols can be moved, and the picked one is marked.
 */
class IdolGridAdapter extends MenuGridAdapter {
	final String[] ids;
	final String[] iconPaths;
	final boolean sortMode;
	// indexes into ids, iconPaths and names in the grid's current order
	final List<Integer> order = new ArrayList<>();
	/**
	 * Grid position to highlight, or -1 for none; both moveItem and the sort touch listener set
	 * it.
	 */
	int pickedPosition = -1;

	IdolGridAdapter(PujaActivity activity, String[] ids, String[] iconPaths, String[] names, int iconSize,
			int textSize, boolean sortMode) {
		super(activity, names, null, iconSize, textSize);
		this.ids = ids;
		this.iconPaths = iconPaths;
		this.sortMode = sortMode;
		for (int i = 0; i < ids.length; i++)
			order.add(i);
	}

	@Override
	public Object getItem(int position) {
		return names[order.get(position)];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base cell is built for the array index, but the highlight test uses the grid
		// position, because pickedPosition counts grid places.
		View cell = super.getView(order.get(position), convertView, parent);
		if (sortMode && position == pickedPosition) cell.setBackgroundColor(0x80ffb300);
		return cell;
	}

	@Override
	protected void showIcon(ImageView icon, int index) {
		String path = iconPaths[index];
		// The text after '#' must be a whole decimal resource id, or parseInt throws.
		if (path.startsWith("#")) icon.setImageResource(Integer.parseInt(path.substring(1)));
		else icon.setImageBitmap(BitmapFactory.decodeFile(path));
	}

	/** Moves the idol at position from to position to, and marks it as picked. */
	void moveItem(int from, int to) {
		// Example: with order [0,1,2,3], moveItem(0, 2) removes index 0, giving [1,2,3], then
		// inserts it at 2, giving [1,2,0,3].
		order.add(to, order.remove(from));
		pickedPosition = to;
		notifyDataSetChanged();
	}

	/** The ids in the grid's current order. */
	List<String> getItemOrder() {
		List<String> itemOrder = new ArrayList<>();
		// Each grid place yields its idol's id, so the list has one id per idol in display order.
		for (int i : order)
			itemOrder.add(ids[i]);
		return itemOrder;
	}
}
