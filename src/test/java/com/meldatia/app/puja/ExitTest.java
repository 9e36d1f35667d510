/*
 * Drives the back key, the exit dialog and the rating prompt of PujaActivity, and reads the
 * results from preferences, started intents and the exit attempts that exits catches. Each test
 * sets preferences before calling launch, because the activity reads them as it starts.
 * backToTheHouseAd ages the launch by ten seconds so that a back press shows the exit dialog. The
 * second test shows why this is needed: a back press right after launch exits at once.
 */
package com.meldatia.app.puja;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.google.android.ump.ConsentInformation;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import helpers.HouseAdLoader;

public class ExitTest extends PujaTestBase {

	AlertDialog backToTheHouseAd() {
		// Moving launchTime back 10000 ms makes the launch count as at least ten seconds old, so
		// back offers the dialog instead of exiting.
		activity.launchTime -= 10000;
		activity.onBackPressed();
		idle();
		return dialog();
	}

	@Test
	public void backWalksTheBrowserThenOverlaysThenOffersTheHouseAd() throws Exception {
		String base = serve();
		// The image URL points at the local server, and the target URL is only compared with the
		// intent that clicking the banner starts.
		prefs().edit().putString(HouseAdLoader.imageUrlKey, base + "/house.png")
				.putString(HouseAdLoader.targetUrlKey, "https://puja.example/house").commit();
		launch(false);
		// Waits until the activity has fetched the 100 px PNG, so the dialog's banner already
		// holds that bitmap when its width is checked.
		waitFor(() -> requests.contains("GET /house.png"));
		ReflectionHelpers.callInstanceMethod(activity, "showSearchResults");
		// While the WebView can go back, back stays inside it and the browser panel stays open.
		// Once it can't, the next press closes the panel.
		shadowOf((android.webkit.WebView)activity.findViewById(R.id.browser_web)).setCanGoBack(true);
		activity.onBackPressed();
		assertTrue(visible(R.id.browser_panel));
		shadowOf((android.webkit.WebView)activity.findViewById(R.id.browser_web)).setCanGoBack(false);
		activity.onBackPressed();
		assertFalse(visible(R.id.browser_panel));
		// launch(false) starts as a returning user, who lands on the idol grid, so a third back
		// press closes that grid.
		activity.onBackPressed();
		assertFalse("then the idol grid", visible(R.id.list_panel));

		AlertDialog ad = backToTheHouseAd();
		ImageView banner = ad.findViewById(R.id.exit_ad_banner);
		assertEquals(100, ((BitmapDrawable)banner.getDrawable()).getBitmap().getWidth());
		// Closing the dialog only dismisses it, and the app keeps running.
		ad.findViewById(R.id.exit_ad_close).performClick();
		assertFalse(ad.isShowing() || activity.isFinishing());

		ad = backToTheHouseAd();
		ImageView picture = ad.findViewById(R.id.exit_ad_banner);
		// Clicking the banner opens its target URL and exits, and the exit is marked with
		// IS_BACK_KEY_EXIT_USER.
		assertTrue(exits(picture::performClick));
		assertEquals(Uri.parse("https://puja.example/house"), shadowOf(activity).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());
		assertTrue("marked as leaving by the back key", prefs().getBoolean("IS_BACK_KEY_EXIT_USER", false));
	}

	@Test
	public void proUsersJustLeaveOthersGetTheBundledBannerWithoutAHouseOne() {
		// With Pro owned, back exits with no dialog at all.
		ownPro();
		launch(true);
		activity.launchTime -= 10000;
		assertTrue(exits(activity::onBackPressed));
		assertNull(dialog());

		// Clears both the purchase and the IS_PRO flag, so the next launches run as a user without
		// Pro.
		com.android.billingclient.api.a_2.clearPurchases();
		prefs().edit().putBoolean("IS_PRO", false).commit();
		launch(true);
		assertTrue("not in the first 10 s", exits(activity::onBackPressed));
		launch(true);
		AlertDialog ad = backToTheHouseAd();
		// No house ad URLs are stored in this test, so the banner comes from the bundled drawable.
		assertEquals(R.drawable.exit_ad_banner,
				shadowOf(((ImageView)ad.findViewById(R.id.exit_ad_banner)).getDrawable()).getCreatedFromResId());
		assertTrue(exits(ad.findViewById(R.id.exit_ad_exit)::performClick));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void theRatingPromptAsksAfterEnoughUseAndCanBePostponedOrTaken() {
		// Each launch adds one to RUN_COUNT, so this launch runs as the tenth. Because
		// RATE_FIRST_TIME is now, it falls short of two hours of use.
		prefs().edit().putInt("RUN_COUNT", 9).putLong("RATE_FIRST_TIME", System.currentTimeMillis()).commit();
		launch(false);
		assertNull("not before two hours of use", dialog());
		// 121 minutes back is just past the two hours, so the next launch asks.
		prefs().edit().putLong("RATE_FIRST_TIME", System.currentTimeMillis() - 121 * 60000L).commit();
		ConsentInformation.reset();
		launch(false);
		assertEquals("Enjoying the Puja Room?", shadowOf(dialog()).getTitle());
		// Neutral postpones the prompt to run 14, stored in RATE_NEXT_RUN.
		press(BUTTON_NEUTRAL);
		assertEquals(14, prefs().getInt("RATE_NEXT_RUN", 0));
		ConsentInformation.reset();
		launch(false);
		assertNull(dialog());
		// 13 plus the launch's one reaches the postponed run 14, so the prompt shows again.
		prefs().edit().putInt("RUN_COUNT", 13).commit();
		ConsentInformation.reset();
		launch(false);
		// Positive opens the app's store page and sets RATE_DONE.
		press(BUTTON_POSITIVE);
		assertEquals("https://play.google.com/store/apps/details?id=com.meldatia.app.puja",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(prefs().getBoolean("RATE_DONE", false));
	}
}
