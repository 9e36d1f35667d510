/*
 * Checks the scripted demo by running DemoTickTask directly instead of through timers, one tick
 * per demo step, and records each step at which the message text changed. The first test follows
 * the whole first-run demo to its end. The second starts the demo from the more menu and stops it
 * with a tap on the guard.
 */
package com.meldatia.app.puja;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DemoTest extends PujaTestBase {

	@Test
	public void theFirstRunDemoPressesTheIconsByItsTableAndEndsByItself() {
		launch(true);
		click(R.id.demo_offer);
		press(BUTTON_POSITIVE);
		assertFalse(prefs().getBoolean("IS_FIRST_RUN", true));
		assertTrue(activity.demoMode && visible(R.id.demo_guard) && visible(R.id.message_text));
		assertFalse("the menus hide during the demo", visible(R.id.icon_menu) || visible(R.id.icon_more));

		TextView message = activity.findViewById(R.id.message_text);
		List<String> pressed = new ArrayList<>();
		while (activity.demoMode) {
			int step = activity.demoStep;
			// Resetting the text to - before each tick shows whether that tick wrote a message; an
			// empty message, as at step 45, still counts as a change.
			message.setText("-");
			activity.new DemoTickTask().run();
			if (!message.getText().toString().equals("-")) pressed.add(step + " " + message.getText());
		}
		// The demo ends by itself at step 196, which also ends the loop above.
		assertEquals(196, activity.demoStep);
		List<String> expected = new ArrayList<>(List.of("0 Play the music", "10 Light the lamps",
				"25 Light the incense", "35 Ring the bell", "45 ", "55 Offer ghee", "70 Offer milk",
				"85 Abhishekam with water"));
		// Flowers are pressed on every tick from 101 to 124, and the aarti on every tick from 141
		// to 147.
		for (int step = 101; step < 125; step++) expected.add(step + " Offer flowers");
		for (int step = 141; step < 148; step++) expected.add(step + " Aarti with the diya");
		expected.addAll(List.of("155 Blow the conch", "165 Offer naivedya", "175 Sprinkle water",
				"185 Welcome to the Puja Room"));
		assertEquals(expected, pressed);
		assertEquals(7, activity.floatingViews.size());
		assertTrue(visible(R.id.naivedya));
		assertEquals("the bell was stopped before naivedya", null, activity.bellPlayer);
	}

	@Test
	public void theMenuDemoEndsByATapAndGivesTheControlsBack() {
		launch(false);
		click(R.id.icon_more);
		((GridView)activity.findViewById(R.id.menu_grid)).performItemClick(null, 1, 1);
		idle();
		// Started from the menu, the demo holds back ads and shows no message text.
		assertTrue(activity.demoMode && activity.isAdSuppressed());
		assertFalse(visible(R.id.message_text));

		click(R.id.demo_guard);
		assertFalse(activity.demoMode || activity.isAdSuppressed());
		assertFalse(visible(R.id.demo_guard));
		assertTrue(visible(R.id.icon_menu) && visible(R.id.icon_more));
		int step = activity.demoStep;
		activity.new DemoTickTask().run();
		assertEquals("a late tick is dropped", step, activity.demoStep);
	}
}
