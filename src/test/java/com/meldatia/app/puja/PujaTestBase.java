/*
 * Shared Robolectric base for the app's tests: it launches PujaActivity from the package's launch
 * intent and gives helpers that run the main looper and read views, dialogs and SharedPreferences.
 * It also undoes state that outlives a test, in static caches and singletons, before and after
 * each test. waitFor covers work posted from other threads by idling the looper and sleeping in
 * turn. A local HTTP server serves a 100 px PNG for downloads, and exits catches System.exit so a
 * test can see the app try to leave while the JVM goes on. Native graphics mode makes bitmaps
 * really encode, decode and keep their size.
 */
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
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.ump.ConsentInformation;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app from its launcher entry, with the stand-ins reset, and waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PujaTestBase {
	/**
	 * Kept so tests can pause, resume or destroy the activity they launched.
	 */
	ActivityController<PujaActivity> controller;
	PujaActivity activity;
	HttpServer server;
	/**
	 * Server threads add to this list while the test thread reads it, hence the copy-on-write
	 * list.
	 */
	final List<String> requests = new CopyOnWriteArrayList<>();

	@Before
	public void resetHost() {
		// Every media source reports a length of 60000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Clears the purchases held from an earlier test, so each test starts without Pro unless
		// it calls ownPro.
		com.android.billingclient.api.a_2.clearPurchases();
		// FileProvider keeps the paths of the first application it saw, and each test has a new one
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		ConsentInformation.reset();
	}

	@After
	public void stopServer() {
		// Stops at once, without waiting for exchanges in progress.
		if (server != null) server.stop(0);
		// Glide is one per process, and each test has a new application
		com.bumptech.glide.Glide.tearDown();
	}

	/** Serves a PNG picture on 127.0.0.1 at any path; gives its address. */
	String serve() throws IOException {
		byte[] picture = png(100);
		// Port 0 lets the system pick a free port, which is read back for the address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Records "METHOD /path" so tests can wait for a given request.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// For HEAD, -1 sends no body. Otherwise the exact length of the PNG is sent.
			exchange.sendResponseHeaders(200, head ? -1 : picture.length);
			if (!head) exchange.getResponseBody().write(picture);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static byte[] png(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Whether a visible view of the activity's window shows the text (a message in a snackbar, say). */
	boolean shows(String text) {
		return shows(activity.getWindow().getDecorView(), text);
	}

	static boolean shows(View view, String text) {
		// A hidden view hides its whole subtree, so the search stops there.
		if (view.getVisibility() != View.VISIBLE) return false;
		// The text must match exactly, not just be contained.
		if (view instanceof TextView && ((TextView)view).getText().toString().equals(text)) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				if (shows(((ViewGroup)view).getChildAt(i), text)) return true;
		return false;
	}

	/** Pro bought in an earlier run: the store holds the purchase, handed in by the test. */
	static void ownPro() {
		// commit writes at once, so the next launch reads IS_PRO already set.
		prefs().edit().putBoolean("IS_PRO", true).commit();
		com.android.billingclient.api.a_2.handPurchase(
				new com.android.billingclient.api.Purchase("premium_upgrade", 1, "pro-token"));
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.meldatia.app.puja.prefs", 0);
	}

	/** Starts the launcher activity, as a returning user unless firstRun. */
	PujaActivity launch(boolean firstRun) {
		// A first run leaves IS_FIRST_RUN as it is stored. A returning run sets it to false before
		// the activity reads it.
		if (!firstRun) prefs().edit().putBoolean("IS_FIRST_RUN", false).commit();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.meldatia.app.puja");
		// setup takes the activity through create, start and resume and makes it visible.
		controller = Robolectric.buildActivity(PujaActivity.class, intent).setup();
		activity = controller.get();
		// Runs what the activity posted while starting, so tests see the settled screen.
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return false;
	}

	/** Runs the action with System.exit refused; tells whether it tried to exit. */
	@SuppressWarnings("removal")
	static boolean exits(Runnable action) {
		// An array so that the anonymous class can record the attempt.
		boolean[] exited = { false };
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission lets the test go on, including clearing the manager
			// again in the finally block.
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exited[0] = true;
				// Throwing stops the exit. The exception is swallowed just below, so the action
				// simply ends early.
				throw new SecurityException("exit refused in tests");
			}
		});
		try {
			action.run();
		} catch (SecurityException refused) {
		} finally {
			// Cleared even when the action fails, so later tests can exit normally.
			System.setSecurityManager(null);
		}
		return exited[0];
	}

	/** A picture file of one colour, as a user's gallery or camera would hold. */
	static File picture(String name, int width, int height) throws IOException {
		// Written to the cache directory, so a second call with the same name overwrites the
		// earlier file.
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
		// Up to 500 rounds of 20 ms, about ten seconds, checking the condition before each round.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked once more after the loop, so a condition met in the last round still passes.
		if (!condition.getAsBoolean()) throw new AssertionError("timed out");
	}

	boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** The latest dialog, while it shows. */
	static AlertDialog dialog() {
		AlertDialog latest = (AlertDialog)ShadowAlertDialog.getLatestDialog();
		// A dismissed dialog gives null, the same as no dialog at all.
		return latest != null && latest.isShowing() ? latest : null;
	}

	static void press(int button) {
		// Needs a dialog that is showing, because dialog() gives null otherwise.
		dialog().getButton(button).performClick();
		idle();
	}
}
