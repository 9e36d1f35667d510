/*
 * Exercises the in-app picture browser on Robolectric's WebView shadow, which records loads,
 * reloads and back calls and returns a hit-test result set by the test. openBrowser reaches the
 * panel through the idol long-press menu, nav taps the navigation grid by position, and address
 * fills and presses the address dialog. taken waits for a fetched picture to reach the crop
 * dialog, while serve and requests come from the base class.
 */
package com.meldatia.app.puja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class BrowserTest extends PujaTestBase {
	WebView web;

	void openBrowser() {
		// A long press with no event opens the menu dialog, and its item 1 opens the browser.
		activity.new IdolGestureListener().onLongPress(null);
		((GridView)shadowOf(dialog()).getView()).performItemClick(null, 1, 1);
		idle();
		web = activity.findViewById(R.id.browser_web);
	}

	void nav(int position) {
		((GridView)activity.findViewById(R.id.nav_grid)).performItemClick(null, position, position);
		idle();
	}

	/** Types into the address or search dialog, then presses one of its buttons. */
	void address(String text, int button) {
		AlertDialog dialog = dialog();
		if (text != null) ((EditText)dialog.findViewById(R.id.address_text)).setText(text);
		dialog.findViewById(button).performClick();
		idle();
	}

	String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	boolean hit(int type, String extra) {
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		// handleImageHit is private, so it is called by reflection; its boolean says whether the
		// hit took the picture straight away.
		return ReflectionHelpers.callInstanceMethod(activity, "handleImageHit",
				ClassParameter.from(HitTestResult.class, null));
	}

	boolean cropShown() {
		return dialog() != null && dialog().findViewById(R.id.crop_view) != null && dialog().isShowing();
	}

	/** Waits until the picture (fetched from the path, unless null) is shown for cropping. */
	void taken(String path) {
		// A null path skips the request check, for pictures that need no download, such as a data
		// link.
		if (path != null) waitFor(() -> requests.contains("GET " + path));
		waitFor(this::cropShown);
		// Dismissing the crop dialog makes cropShown false again before the next hit.
		dialog().dismiss();
	}

	@Test
	public void theSearchBrowserNavigatesRefreshesAndTakesATappedImage() throws Exception {
		String base = serve();
		launch(true);
		openBrowser();
		assertTrue(visible(R.id.browser_panel));
		// This opening search has a + between the first two words, unlike the all-%20 search from
		// nav(3) below; nav(1) returns to this exact address.
		assertEquals("https://www.bing.com/images/search?q=hindu+god%20Ganesha", loaded());

		WebViewClient client = shadowOf(web).getWebViewClient();
		SwipeRefreshLayout refresh = activity.findViewById(R.id.browser_refresh);
		// Page start and finish, called on the client directly, turn the pull-to-refresh spinner
		// on and off.
		client.onPageStarted(web, loaded(), null);
		assertTrue(refresh.isRefreshing());
		client.onPageFinished(web, loaded());
		assertFalse(refresh.isRefreshing());
		waitFor(() -> shows("Tap a picture to take it"));
		// mListener is the layout's private refresh listener. Calling it acts as a pull, and with
		// nav(4) that makes two reloads.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
		nav(4);
		assertEquals(2, shadowOf(web).getReloadInvocations());

		nav(2);
		address("my puja", R.id.address_go);
		assertEquals("http://mypuja.com", loaded());
		activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "puja"));
		nav(2);
		address("https://x./", R.id.address_clear);
		address(null, R.id.address_paste);
		address(null, R.id.address_go);
		assertEquals("http://puja.com", loaded());
		nav(3);
		address(null, R.id.address_go);
		assertEquals("https://www.bing.com/images/search?q=hindu%20god%20Ganesha", loaded());
		nav(1);
		assertEquals("https://www.bing.com/images/search?q=hindu+god%20Ganesha", loaded());
		// With history to return to, nav(0) goes back; with none, as at the end, it closes the
		// panel.
		shadowOf(web).setCanGoBack(true);
		nav(0);
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(HitTestResult.IMAGE_TYPE, base + "/idol.png"));
		long t = SystemClock.uptimeMillis();
		// A 50 ms tap over an image hit hides the panel and downloads the picture for cropping.
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		idleFor(400);
		assertFalse(visible(R.id.browser_panel));
		waitFor(this::cropShown);
		assertEquals("GET /idol.png", requests.get(0));

		openBrowser();
		shadowOf(web).setCanGoBack(false);
		nav(0);
		assertFalse(visible(R.id.browser_panel));
	}

	@Test
	public void imageHitsTakeTheRealAddressAndCheckUnknownLinks() throws Exception {
		String base = serve();
		launch(true);
		openBrowser();
		// The search result link carries the real address in rurl, and the fetch goes to that
		// address.
		assertTrue(hit(HitTestResult.UNKNOWN_TYPE, "https://www.bing.com/images/search?rurl=" + base + "/real.png"));
		taken("/real.png");
		// With an ftp address in rurl, the hit is not taken.
		assertFalse(hit(HitTestResult.UNKNOWN_TYPE, "https://www.bing.com/images/search?rurl=ftp://x/a.png"));
		assertTrue(hit(HitTestResult.UNKNOWN_TYPE, "https://external-content.duckduckgo.com/iu/?u=" + base + "/ddg.png"));
		taken("/ddg.png");
		// A link ending in an image extension is taken directly, uppercase .JPG included; /page
		// has no such ending and returns false.
		assertTrue(hit(HitTestResult.UNKNOWN_TYPE, base + "/photo.JPG"));
		taken("/photo.JPG");
		assertFalse(hit(HitTestResult.UNKNOWN_TYPE, base + "/page"));
		// A data link is decoded without a fetch path while a progress dialog shows.
		assertTrue(hit(HitTestResult.UNKNOWN_TYPE, "data:image/png;base64," + Base64.encodeToString(png(100), Base64.NO_WRAP)));
		assertTrue(dialog() instanceof ProgressDialog);
		taken(null);

		// show.php is not taken at once but checked in the background, and its GET follows
		// straight after its HEAD.
		assertFalse("checked in the background", hit(HitTestResult.UNKNOWN_TYPE, base + "/show.php"));
		taken("/show.php");
		assertEquals("HEAD /show.php", requests.get(requests.indexOf("GET /show.php") - 1));
		// /page got no request of either kind, unlike show.php.
		assertFalse(requests.contains("GET /page") || requests.contains("HEAD /page"));

		// cacheBitmapForCrop refuses a picture 47 px high, one under the 48 px minimum, and
		// reports the failure.
		assertFalse("a picture under 48 px is refused", ReflectionHelpers.callInstanceMethod(activity,
				"cacheBitmapForCrop", ClassParameter.from(Bitmap.class, Bitmap.createBitmap(100, 47, Bitmap.Config.RGB_565))));
		waitFor(() -> shows("Could not save the picture"));
	}
}
