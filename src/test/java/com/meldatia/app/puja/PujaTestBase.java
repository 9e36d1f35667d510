package com.meldatia.app.puja;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app from its launcher entry, with the stand-ins reset, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PujaTestBase {
	ActivityController<PujaActivity> controller;
	PujaActivity activity;

	@Before
	public void resetHost() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		com.android.billingclient.api.a_2.clearPurchases();
		C2.c_2.reset();
	}

	/** The store holds a purchase of Pro, handed in by the test. */
	static void ownPro() {
		com.android.billingclient.api.a_2.handPurchase(
				new com.android.billingclient.api.Purchase("premium_upgrade", 1, "pro-token"));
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

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A picture file of one colour, as a user's gallery or camera would hold. */
	static File picture(String name, int width, int height) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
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
