package com.meldatia.app.puja;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app from its launcher entry, with the stand-ins reset, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class PujaTestBase {
	ActivityController<PujaActivity> controller;
	PujaActivity activity;

	@Before
	public void resetHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		com.android.billingclient.api.a_2.clearPurchases();
		C2.c_2.reset();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.meldatia.app.puja.prefs", 0);
	}

	/** Starts the launcher activity, as a returning user unless firstRun. */
	PujaActivity launch(boolean firstRun) {
		if (!firstRun) prefs().edit().putBoolean("IS_FIRST_RUN", false).commit();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.meldatia.app.puja");
		controller = Robolectric.buildActivity(PujaActivity.class, intent).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (other threads may post to it). */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}
}
