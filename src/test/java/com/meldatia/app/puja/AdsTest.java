/*
 * Drives PujaActivity's ads, consent and Pro purchase handling through inherited launch, click,
 * press and waitFor helpers, and reads the activity's fields directly. The tests set app prefs and
 * consent values before a launch, then check the banner, the interstitial timing and the dialogs
 * that follow. The last test calls the consent and interval rules one at a time.
 */
package com.meldatia.app.puja;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.GridView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.d_2;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends PujaTestBase {
	/**
	 * 121 minutes back: stored as LAST_INTERSTITIAL_TIME, it makes the tests expect an
	 * interstitial to be due.
	 */
	static final long longAgo = System.currentTimeMillis() - 121 * 60000L;

	/**
	 * Consent values live in the default shared prefs, separate from the app's own prefs().
	 */
	static SharedPreferences consent() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * The banner counts as shown only when it exists, sits in the banner area, and that area is
	 * visible.
	 */
	boolean bannerShown() {
		return activity.bannerView != null && activity.bannerView.getParent() == activity.findViewById(R.id.adsense_banner_area)
				&& visible(R.id.adsense_banner_area);
	}

	@Test
	public void nonProStartsGatherConsentShowTheBannerSplashAndADueInterstitial() {
		// With PRELOAD_AD set and the last interstitial long ago, the first launch is expected to
		// load an interstitial without showing it.
		prefs().edit().putBoolean("PRELOAD_AD", true).putLong("LAST_INTERSTITIAL_TIME", longAgo).commit();
		launch(true);
		waitFor(() -> activity.isInterstitialFresh());
		assertTrue(bannerShown());
		assertEquals("preloaded after a slow load, not shown", 0, activity.lastShownTime);
		click(R.id.icon_menu);
		// Opening the menu right after the preload shows nothing, because the preload restarted
		// the interval.
		assertEquals("not due: the interval starts again at a preload", 0, activity.lastShownTime);
		// Moving the last time back again makes the next closeList the moment an interstitial is
		// due.
		prefs().edit().putLong("LAST_INTERSTITIAL_TIME", longAgo).commit();
		activity.closeList(null);
		assertTrue(activity.lastShownTime > 0);
		idle();
		// Once shown, the kept ad is used up and no longer counts as fresh.
		assertFalse("shown once", activity.isInterstitialFresh());

		controller.pause().stop().destroy();
		launch(true);
		// The wait ends when an interstitial shows or after 100 ms of idle; the assertion below
		// then decides which happened.
		waitFor(() -> activity.lastShownTime > 0 || idleFor(100));
		assertTrue("the splash interstitial, consent being known", activity.lastShownTime > 0);
	}

	@Test
	public void proUsersGetNoAds() {
		ownPro();
		prefs().edit().putLong("LAST_INTERSTITIAL_TIME", longAgo).commit();
		launch(true);
		idleFor(2000);
		click(R.id.icon_menu);
		// Pro users get neither an ad start nor a visible banner area, even with an interstitial
		// due and the menu opened.
		assertFalse(activity.adsStarted.get() || visible(R.id.adsense_banner_area));
		assertEquals(0, activity.lastShownTime);
	}

	void launchWithConsentWithdrawn() {
		// Vendor consents are 755 characters, all 1 but the last, with every purpose given. OWN is
		// a key of the app's own that must survive the reset.
		consent().edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_VendorConsents", "1".repeat(754) + "0")
				.putString("IABTCF_PurposeConsents", "1111").putString("OWN", "kept").commit();
		launch(true);
		waitFor(() -> dialog() != null);
		assertEquals("Support the Puja Room", shadowOf(dialog()).getTitle());
	}

	@Test
	public void withdrawnConsentOffersProExitOrTheConsentSetting() {
		launchWithConsentWithdrawn();
		assertFalse(activity.adsStarted.get() || bannerShown());
		// Negative removes the IABTCF keys but keeps OWN, and the activity restarts.
		press(BUTTON_NEGATIVE);
		assertFalse(consent().contains("IABTCF_gdprApplies") || consent().contains("IABTCF_VendorConsents"));
		assertEquals("kept", consent().getString("OWN", ""));
		assertTrue("started again", activity.isDestroyed());

		launchWithConsentWithdrawn();
		press(BUTTON_POSITIVE);
		// Positive asks for Pro; when billing ends with no purchase, the activity starts again.
		assertTrue("billing ended without a purchase: started again", activity.proPurchaseRequested && activity.isDestroyed());

		launchWithConsentWithdrawn();
		// Neutral leaves the app: exits reports it, and the activity is finishing.
		assertTrue(exits(() -> press(BUTTON_NEUTRAL)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void buyingProKeepsItAcrossStartsAndTheStoreDecides() {
		launch(true);
		waitFor(this::bannerShown);
		// Tapping remove_ads before any purchase has been handed in ends with the error message.
		activity.findViewById(R.id.remove_ads).performClick();
		waitFor(() -> shows("Something went wrong. Please try again."));

		// The same product with 2 as its second argument leads to the pending dialog; with 1,
		// further down, it grants Pro.
		Purchase pending = new Purchase("premium_upgrade", 2, "p1");
		a_2.handPurchase(pending);
		waitFor(() -> dialog() != null && shadowOf(dialog()).getTitle().equals("Purchase pending"));
		activity.f(new d_2(7), List.of());
		waitFor(() -> shows("You already own Pro."));

		Purchase pro = new Purchase("premium_upgrade", 1, "p2");
		a_2.handPurchase(pro);
		waitFor(() -> prefs().getBoolean("IS_PRO", false));
		assertTrue(pro.f());
		assertTrue("started again", activity.isDestroyed());

		// A fresh start reads IS_PRO, so no ads start and item 10 of the more menu is Website.
		launch(true);
		idleFor(2000);
		assertTrue(activity.isPro);
		assertFalse(activity.adsStarted.get() || visible(R.id.adsense_banner_area));
		click(R.id.icon_more);
		assertEquals("Website", ((GridView)activity.findViewById(R.id.menu_grid)).getAdapter().getItem(10));

		// Once the purchases are cleared, a pause and resume is enough to turn IS_PRO false, so
		// the store's answer outweighs the stored flag.
		a_2.clearPurchases();
		controller.pause().resume();
		waitFor(() -> !prefs().getBoolean("IS_PRO", true));
		assertFalse(activity.isPro);
	}

	@Test
	public void consentAndInterstitialRules() {
		launch(true);
		// hasConsentAt reads a 1-based position: in 1011, position 3 is 1, position 2 is 0, and
		// position 5 lies past the end.
		assertTrue(activity.hasConsentAt("1011", 3));
		assertFalse(activity.hasConsentAt("1011", 2));
		assertFalse(activity.hasConsentAt("1011", 5));
		// With no gdprApplies value stored, personalized ads are allowed.
		assertTrue("GDPR not applying", activity.canShowPersonalizedAds(activity));
		consent().edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_VendorConsents", "1".repeat(755))
				.putString("IABTCF_PurposeConsents", "1011").commit();
		assertTrue(activity.canShowPersonalizedAds(activity));
		// 1011 passes while 1110 fails; position 2 is 0 in the passing string, so this case turns
		// on the fourth purpose flag.
		consent().edit().putString("IABTCF_PurposeConsents", "1110").commit();
		assertFalse(activity.canShowPersonalizedAds(activity));

		assertFalse("the interval starts at the first check", activity.shouldShowInterstitial());
		prefs().edit().putLong("LAST_INTERSTITIAL_TIME", longAgo).commit();
		assertTrue(activity.shouldShowInterstitial());
		// The test-lab entry in Settings.System blocks interstitials even when they are due; it is
		// set back so later checks are not affected.
		Settings.System.putString(activity.getContentResolver(), "firebase.test.lab", "true");
		assertFalse("no ads in a test lab", activity.shouldShowInterstitial());
		Settings.System.putString(activity.getContentResolver(), "firebase.test.lab", "false");

		// With the interval just restarted, only a kept, fresh ad marked pending can make the next
		// check true.
		prefs().edit().putLong("LAST_INTERSTITIAL_TIME", System.currentTimeMillis()).commit();
		activity.loadAndShowInterstitial(0, false);
		waitFor(() -> activity.isInterstitialFresh());
		activity.interstitialPending = true;
		assertTrue("a kept ad goes before the interval", activity.shouldShowInterstitial());
		// lastLoadedTime is private, so reflection ages it to 51 minutes, one past the limit.
		ReflectionHelpers.setField(activity, "lastLoadedTime", System.currentTimeMillis() - 51 * 60000L);
		assertFalse("older than 50 minutes", activity.isInterstitialFresh());
	}
}
