package com.meldatia.app.puja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;

public class MainScreenTest extends PujaTestBase {

	@Test
	public void opensTheRoomWithTheSelectedIdol() {
		prefs().edit().putInt("IDOL", 4).commit();
		launch(true);
		ImageView idol = activity.findViewById(R.id.idol_image);
		assertEquals(R.drawable.idol_image_04, shadowOf(idol.getDrawable()).getCreatedFromResId());
		assertTrue(visible(R.id.demo_offer));
		assertFalse(visible(R.id.list_panel));
		assertEquals(1, prefs().getInt("RUN_COUNT", 0));

		controller.pause().stop().destroy();
		launch(false);
		assertTrue("returning users land on the idol grid", visible(R.id.list_panel));
		assertFalse(visible(R.id.demo_offer));
		assertEquals(2, prefs().getInt("RUN_COUNT", 0));
	}
}
