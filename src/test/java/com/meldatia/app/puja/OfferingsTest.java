/*
 * Taps each offering icon on the stage and checks the views, animations and media players it
 * starts and stops. idleFor advances the main looper's clock to reach the timed endings.
 * PujaTestBase makes every media source last 60000 ms, and the conch timing rests on that.
 */
package com.meldatia.app.puja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class OfferingsTest extends PujaTestBase {

	String message() {
		return ((TextView)activity.findViewById(R.id.message_text)).getText().toString();
	}

	@Test
	public void flowersFallTheDiyaCirclesAndLeavesOfferingsPourNaivedyaToggles() {
		launch(true);
		// The child count before any tap lets the flower be found as the first view added after
		// it.
		int stageViews = activity.stageLayout.getChildCount();
		// With no idle after this click, the message and the animation are seen as the click set
		// them.
		activity.findViewById(R.id.icon_flower).performClick();
		assertEquals("Offer flowers", message());
		View flower = activity.stageLayout.getChildAt(stageViews);
		assertTrue(flower.getAnimation() != null);

		activity.findViewById(R.id.icon_diya).performClick();
		assertEquals(1, activity.floatingViews.size());
		idleFor(5000);
		assertEquals("the diya leaves the stage", 0, activity.floatingViews.size());
		// Once the diya is gone, only the flower is left as the one added child.
		assertEquals(stageViews + 1, activity.stageLayout.getChildCount());

		activity.findViewById(R.id.icon_ghee).performClick();
		assertTrue(visible(R.id.offering_pot) && visible(R.id.offering_flow));
		// Ghee pours on its own and its pot is hidden by 3 s, while milk and water flow go on
		// until tapped again.
		idleFor(3000);
		assertFalse(visible(R.id.offering_pot));
		for (int id : new int[] { R.id.icon_milk, R.id.icon_waterflow }) {
			activity.findViewById(id).performClick();
			assertTrue(visible(R.id.offering_pot));
			activity.findViewById(id).performClick();
			assertFalse("a second tap cancels it", visible(R.id.offering_pot));
		}

		click(R.id.icon_naivedya);
		assertTrue(visible(R.id.naivedya));
		click(R.id.icon_naivedya);
		assertFalse(visible(R.id.naivedya));
	}

	@Test
	public void theBellRingsUntilPressedAgainTheConchBlowsTheMusicPlaysAndPauses() {
		launch(true);
		click(R.id.icon_bell);
		// The bell loops, so it rings until the icon is pressed a second time, which releases the
		// player.
		assertTrue(activity.bellPlayer.isLooping() && activity.bellPlayer.isPlaying());
		assertTrue(visible(R.id.bell_body));
		click(R.id.icon_bell);
		assertNull(activity.bellPlayer);
		assertFalse(visible(R.id.bell_body));

		click(R.id.icon_conch);
		assertTrue(activity.conchPlayer.isPlaying() && visible(R.id.conch_playing));
		// 61 s is past the 60 s length of every source, so the conch has finished and been
		// released.
		idleFor(61000);
		assertNull("released when done", activity.conchPlayer);
		assertFalse(visible(R.id.conch_playing));

		click(R.id.icon_music);
		MediaPlayer music = ReflectionHelpers.getField(activity, "bgmPlayer");
		assertTrue(music.isPlaying());
		click(R.id.icon_music);
		assertFalse(music.isPlaying());
	}

	@Test
	public void lampsIncenseLightAndWaterTurnOnAndOff() {
		launch(true);
		click(R.id.icon_lamp);
		assertTrue(visible(R.id.lamp_left) && visible(R.id.lamp_stand_right));
		assertTrue(((AnimationDrawable)activity.findViewById(R.id.lamp_left).getBackground()).isRunning());
		click(R.id.icon_lamp);
		assertFalse(visible(R.id.lamp_left));

		click(R.id.icon_agarbathi);
		assertTrue(visible(R.id.agarbathi_right));
		click(R.id.icon_agarbathi);
		assertFalse(visible(R.id.agarbathi_right));

		int idolWidth = activity.imageWidth;
		click(R.id.icon_light);
		assertTrue(visible(R.id.light_frame));
		// The light frame takes screenWidth / 19 off each side, by integer division: at 1080 px
		// wide that is 56 px per side, 112 in all.
		assertEquals("the idol shrinks inside the light", idolWidth - 2 * (PujaActivity.screenWidth / 19), activity.imageWidth);
		click(R.id.icon_light);
		assertFalse(visible(R.id.light_frame));
		assertEquals(idolWidth, activity.imageWidth);

		click(R.id.icon_water);
		assertTrue(visible(R.id.water) && visible(R.id.water_splash));
		idleFor(3900);
		assertTrue(visible(R.id.water));
		idleFor(200);
		// The water is still shown at 3.9 s and gone by 4.1 s.
		assertFalse("water hides itself after 4 s", visible(R.id.water));
	}
}
