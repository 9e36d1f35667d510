package com.meldatia.app.puja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;

public class IdolTest extends PujaTestBase {

	static MotionEvent event(int action, float x, float y, long time) {
		return MotionEvent.obtain(0, time, action, x, y, 0);
	}

	/** A finger put down at (x1, y1) and lifted at (x2, y2) ms later. */
	static void drag(View view, float x1, float y1, float x2, float y2, long ms) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, y2, 0));
		idle();
	}

	@Test
	public void choosesAnIdolFromTheGridInTheSavedOrder() {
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
		launch(true);
		View idol = activity.findViewById(R.id.idol_image);
		drag(idol, 250, 100, 50, 100, 40);
		assertEquals(1, prefs().getInt("IDOL", 0));
		drag(idol, 50, 100, 250, 100, 40);
		drag(idol, 50, 100, 250, 100, 40);
		assertEquals("wraps to the last idol", 35, PujaActivity.selectedIdol);

		drag(idol, 100, 100, 100, 100, 10);
		idleFor(500);
		assertTrue(visible(R.id.list_panel));
		activity.closeList(null);

		long t = SystemClock.uptimeMillis();
		idol.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		idleFor(1000);
		assertTrue(dialog().isShowing());
	}

	@Test
	public void flingNeedsAFastStraightLongEnoughSwipe() {
		launch(true);
		PujaActivity.IdolGestureListener swipe = activity.new IdolGestureListener();
		assertFalse(swipe.onFling(event(0, 300, 100, 0), event(1, 100, 300, 50), 1000, 0));
		assertFalse(swipe.onFling(event(0, 300, 100, 0), event(1, 201, 100, 50), 1000, 0));
		assertFalse(swipe.onFling(event(0, 300, 100, 0), event(1, 100, 100, 50), 49, 0));
		assertEquals(0, PujaActivity.selectedIdol);
		assertTrue(swipe.onFling(event(0, 300, 100, 0), event(1, 200, 299, 50), -50, 0));
		assertEquals(1, PujaActivity.selectedIdol);
		swipe.onDown(event(0, 100, 100, 0));
		assertTrue("without a first event the one of onDown stands in", swipe.onFling(null, event(1, 300, 100, 50), 60, 0));
		assertEquals(0, PujaActivity.selectedIdol);
	}

	@Test
	public void sortsByDraggingSavesAndAsksBeforeLeavingUnsaved() {
		launch(true);
		activity.imgMenuListClicked(null);
		click(R.id.list_sort);
		GridView grid = activity.findViewById(R.id.idol_grid);
		View first = grid.getChildAt(0), third = grid.getChildAt(2);
		float y = first.getTop() + first.getHeight() / 2f;
		drag(grid, first.getLeft() + 5, y, third.getLeft() + 5, y, 100);
		assertFalse("the order is unsaved", activity.sortMode);

		click(R.id.list_save);
		assertTrue(prefs().getString("SORTED_LIST", "").startsWith("1,2,0,3,"));
		assertFalse(visible(R.id.list_panel));

		activity.imgMenuListClicked(null);
		click(R.id.list_sort);
		drag(grid, first.getLeft() + 5, y, third.getLeft() + 5, y, 100);
		click(R.id.list_close);
		assertTrue("asked before leaving", visible(R.id.list_panel));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(visible(R.id.list_panel));
		assertTrue(activity.sortMode);
		assertTrue(prefs().getString("SORTED_LIST", "").startsWith("1,2,0,3,"));
	}
}
