/*
 * Exercises idol choice: the grid, swipes and taps on the idol image, the bare fling rules of
 * IdolGestureListener, and sorting the grid by dragging. Touches go in through
 * activity.dispatchTouchEvent at window coordinates, so the activity's own gesture handling gets
 * them as it would a finger. Results are read from the IDOL and SORTED_LIST preferences and from
 * the static PujaActivity.selectedIdol.
 */
package com.meldatia.app.puja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

public class IdolTest extends PujaTestBase {

	/**
	 * The down time of 0 doesn't matter, because these events are handed straight to onFling,
	 * which the test judges only by positions and velocities.
	 */
	static MotionEvent event(int action, float x, float y, long time) {
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	/** One touch event at (x, y) of the view, sent through the activity's window. */
	void touch(View view, long down, long time, int action, float x, float y) {
		int[] at = new int[2];
		// The activity's window works in window coordinates, so the view-relative point is shifted
		// by the view's position in the window.
		view.getLocationInWindow(at);
		activity.dispatchTouchEvent(MotionEvent.obtain(down, time, action, at[0] + x, at[1] + y, 0));
	}

	/** A finger put down at (x1, y1) of the view and lifted at (x2, y2) ms later. */
	void drag(View view, float x1, float y1, float x2, float y2, long ms) {
		long t = SystemClock.uptimeMillis();
		// Every event shares the down time t, so together they form one gesture. With ms = 40, the
		// midpoint move comes at t + 20 and the end at t + 40.
		touch(view, t, t, MotionEvent.ACTION_DOWN, x1, y1);
		touch(view, t, t + ms / 2, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(view, t, t + ms, MotionEvent.ACTION_MOVE, x2, y2);
		touch(view, t, t + ms, MotionEvent.ACTION_UP, x2, y2);
		// Runs the work the gesture posted before the caller checks its effect.
		idle();
	}

	/** A tap at the middle of the view, through the activity's window. */
	void tap(View view) {
		// A tap is a drag of zero distance that lasts 10 ms.
		drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f, 10);
	}

	@Test
	public void choosesAnIdolFromTheGridInTheSavedOrder() {
		// With "7,2" saved, the grid still holds all 36 idols but starts with 7 (Kali) and then 2,
		// so clicking position 1 chooses idol 2.
		prefs().edit().putString("SORTED_LIST", "7,2").commit();
		launch(true);
		click(R.id.icon_menu);
		GridView grid = activity.findViewById(R.id.idol_grid);
		assertEquals(36, grid.getAdapter().getCount());
		assertEquals("Kali", grid.getAdapter().getItem(0));
		grid.performItemClick(null, 1, 1);
		idle();
		assertEquals(2, prefs().getInt("IDOL", 0));
		assertFalse(visible(R.id.list_panel));
	}

	@Test
	public void swipesToTheNextAndPreviousIdolTapOpensTheGridLongPressTheChooser() {
		prefs().edit().putString("SORTED_LIST", "7,2").putInt("IDOL", 7).commit();
		launch(true);
		View idol = activity.findViewById(R.id.idol_image);
		float x = idol.getWidth() / 2f, y = idol.getHeight() / 2f;
		// A 150 px swipe to the left in 40 ms moves to the next idol of the saved order, 7 to 2. A
		// swipe to the right goes back.
		drag(idol, x, y, x - 150, y, 40);
		assertEquals("the next idol of the saved order", 2, prefs().getInt("IDOL", 0));
		drag(idol, x, y, x + 150, y, 40);
		assertEquals(7, prefs().getInt("IDOL", 0));
		// Swiping right from 7, the first of the order, wraps to the last entry, 35.
		drag(idol, x, y, x + 150, y, 40);
		assertEquals("wraps to the last idol", 35, PujaActivity.selectedIdol);
		assertNull(dialog());

		tap(idol);
		// Half a second of looper time passes before the check that the tap opened the grid and no
		// chooser.
		idleFor(500);
		assertTrue(visible(R.id.list_panel));
		assertNull("no chooser", dialog());
		activity.closeList(null);

		long t = SystemClock.uptimeMillis();
		// A finger held down for a second without lifting is a long press, and it opens the
		// chooser dialog.
		touch(idol, t, t, MotionEvent.ACTION_DOWN, x, y);
		idleFor(1000);
		assertTrue(dialog().isShowing());
	}

	@Test
	public void flingNeedsAFastStraightLongEnoughSwipe() {
		launch(true);
		PujaActivity.IdolGestureListener swipe = activity.new IdolGestureListener();
		// These cases mark the limits: 200 px of vertical drift fails while 199 passes, 99 px of
		// horizontal travel fails while 100 passes, and a speed of 49 fails while -50 passes, so
		// only the size of the speed counts.
		assertFalse(swipe.onFling(event(0, 300, 100, 0), event(1, 100, 300, 50), 1000, 0));
		assertFalse(swipe.onFling(event(0, 300, 100, 0), event(1, 201, 100, 50), 1000, 0));
		assertFalse(swipe.onFling(event(0, 300, 100, 0), event(1, 100, 100, 50), 49, 0));
		assertEquals(0, PujaActivity.selectedIdol);
		// A swipe to the left (dx -100) goes to the next idol, 0 to 1.
		assertTrue(swipe.onFling(event(0, 300, 100, 0), event(1, 200, 299, 50), -50, 0));
		assertEquals(1, PujaActivity.selectedIdol);
		swipe.onDown(event(0, 100, 100, 0));
		// With a null first event, the start is taken from the earlier onDown at (100, 100), so dx
		// is +200, a swipe to the right back to idol 0.
		assertTrue("without a first event the one of onDown stands in", swipe.onFling(null, event(1, 300, 100, 50), 60, 0));
		assertEquals(0, PujaActivity.selectedIdol);
	}

	@Test
	public void sortsByDraggingSavesAndAsksBeforeLeavingUnsaved() {
		launch(true);
		tap(activity.findViewById(R.id.title_text));
		assertTrue("the grid opens in sight", visible(R.id.list_panel));
		// Opening the grid leaves every other panel hidden.
		for (int panel : new int[] { R.id.menu_panel, R.id.help_panel, R.id.info_panel, R.id.browser_panel })
			assertFalse(visible(panel));
		click(R.id.list_sort);
		GridView grid = activity.findViewById(R.id.idol_grid);
		View first = grid.getChildAt(0), third = grid.getChildAt(2);
		float y = first.getTop() + first.getHeight() / 2f;
		// Drags the first cell onto the third, which moves idol 0 to the third place.
		drag(grid, first.getLeft() + 5, y, third.getLeft() + 5, y, 100);
		// sortMode reads false while a dragged order waits to be saved, and it is true again once
		// the order is discarded.
		assertFalse("the order is unsaved", activity.sortMode);

		click(R.id.list_save);
		// Moving idol 0 to the third place gives 1,2,0,3,… and the rest stay in their places.
		assertTrue(prefs().getString("SORTED_LIST", "").startsWith("1,2,0,3,"));
		assertFalse(visible(R.id.list_panel));

		tap(activity.findViewById(R.id.title_text));
		click(R.id.list_sort);
		drag(grid, first.getLeft() + 5, y, third.getLeft() + 5, y, 100);
		click(R.id.list_close);
		assertTrue("asked before leaving", visible(R.id.list_panel));
		// Neutral on the question leaves without saving, so the order saved earlier stays.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(visible(R.id.list_panel));
		assertTrue(activity.sortMode);
		assertTrue(prefs().getString("SORTED_LIST", "").startsWith("1,2,0,3,"));
	}
}
