/*
 * Consumes raw touches on the sort grid. A press picks the cell under the finger, and each move
 * onto another cell shifts the held idol there through IdolGridAdapter.moveItem. Every other
 * action drops the pick and restores the hint. heldPosition follows the idol as it moves, so a
 * long drag is a chain of one-place moves.
 */
package com.meldatia.app.puja;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Drags an idol to a new place in the sort grid. While an idol is held the hint shows its name;
 * a move marks the order unsaved (sortMode false, which closeList checks).
 */
class SortTouchListener implements View.OnTouchListener {
	final PujaActivity activity;
	final String hint;
	int heldPosition = AdapterView.INVALID_POSITION;

	SortTouchListener(PujaActivity activity, String hint) {
		this.activity = activity;
		this.hint = hint;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		GridView grid = (GridView)v;
		IdolGridAdapter adapter = (IdolGridAdapter)grid.getAdapter();
		// pointToPosition gives INVALID_POSITION when the finger is between or outside cells, and
		// each branch checks for it.
		int position = grid.pointToPosition((int)event.getX(), (int)event.getY());

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				heldPosition = position;
				// A press that lands between cells returns false and leaves heldPosition invalid,
				// so the moves that follow are ignored too.
				if (position == AdapterView.INVALID_POSITION) return false;
				adapter.pickedPosition = position;
				adapter.notifyDataSetChanged();
				activity.hintText.setText((String)adapter.getItem(position));
				return true;

			case MotionEvent.ACTION_MOVE:
				if (heldPosition == AdapterView.INVALID_POSITION) return false;
				// Example: held at 2 with the finger over 4, moveItem(2, 4) runs and heldPosition
				// becomes 4, so the next move starts from there.
				if (position != AdapterView.INVALID_POSITION && position != heldPosition) {
					adapter.moveItem(heldPosition, position);
					heldPosition = position;
					activity.sortMode = false;
				}
				return true;

			default:
				// Up, cancel and any other action all land here, so the highlight never outlives
				// the gesture.
				heldPosition = AdapterView.INVALID_POSITION;
				adapter.pickedPosition = -1;
				adapter.notifyDataSetChanged();
				activity.hintText.setText(hint);
				return true;
		}
	}
}
