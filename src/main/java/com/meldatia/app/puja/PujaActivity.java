/*
 * Runs the main worship screen: an idol picture fills a stage under a header, and tagged icon
 * views routed through iconClicked toggle sounds, frame animations and flying offerings on top of
 * it. Per-idol names, descriptions, pictures, icons and music live in SharedPreferences under keys
 * ending in the idol id, and refreshIdol rebuilds the stage from them whenever selectedIdol
 * changes by grid tap, swipe or startup. Custom pictures travel from the gallery, the camera or an
 * in-app WebView through a crop dialog into saved image files, and custom music is copied into app
 * storage. A Timer-driven demo replays icon taps on the UI thread, while back presses and overlay
 * closes feed the interstitial checks. The static prefs, screen sizes and selectedIdol are set in
 * onCreate and must be set before the other methods run.
 */
package com.meldatia.app.puja;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.meldatia.lib.panacrop.CropImageView;

import helpers.CurveAnimation;
import helpers.FloatAnimation;
import helpers.HouseAdLoader;
import helpers.IconGridAdapter;
import helpers.MenuGridAdapter;
import helpers.RatingPrompt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on BaseAdActivity for isPro, adFailed, showMessage and the interstitial helpers called
 * below; attachBannerView overrides one of its methods.
 */
public class PujaActivity extends BaseAdActivity {

	/**
	 * Records which picker to reopen once storage permission is granted;
	 * onRequestPermissionsResult switches on pendingGalleryMode, and NONE makes it reload the
	 * music and the idol instead.
	 */
	enum GalleryMode {
		NONE,
		PHOTO_GAL,
		AUDIO_GAL
	}

	/**
	 * These request codes are matched only in onActivityResult; the pickers launched in this class
	 * report through the launchers registered in onCreate.
	 */
	final int pickImageRequestCode = 500;
	final int pickImageRequestCodeAlt = 501;
	final int pickAudioRequestCode = 600;
	final int pickAudioRequestCodeAlt = 601;
	final int captureImageRequestCode = 701;
	final int captureImageRequestCodeAlt = 702;

	/**
	 * The activity itself serves as the Context for dialogs, Glide, intents and the camera URI
	 * helper.
	 */
	Context appContext = this;

	/**
	 * A null player means the sound is off: toggleBell uses bellPlayer's nullness as its on/off
	 * state, and stopBell and stopConch release the player and null the field.
	 */
	MediaPlayer conchPlayer = null;
	MediaPlayer bellPlayer = null;

	/**
	 * Set in onCreate to screenWidth * 45 / 480, e.g. 101 px on a 1080 px wide screen, and
	 * subtracted from the height that layoutIdolFrame can give the idol.
	 */
	int bottomOffset = 0;

	/**
	 * Read from IS_FIRST_RUN in onCreate and set true again when the demo offer is accepted;
	 * stopDemo recreates the whole activity when it is true.
	 */
	boolean firstRun = false;
	// when this activity started (ms)
	long launchTime = System.currentTimeMillis();
	/**
	 * exitApp passes the negation of this flag to setBackKeyExitUser.
	 */
	boolean forceExitDialog = false;
	/**
	 * Drives the demo ticks; cancelAnimationTimer cancels it and sets it to null so that
	 * startDemo2 can start a fresh timer.
	 */
	Timer animationTimer = null;
	/**
	 * densityDpi / 160, e.g. 3.0 on a 480 dpi screen; styleViews uses it for minimum sizes in
	 * pixels.
	 */
	public static float density;

	/**
	 * Gates DemoTickTask, pulseView and isAdSuppressed, so ads and icon pulses depend on it.
	 */
	boolean demoMode = false;
	/**
	 * Tick counter for the tour, starting at 0; with ticks every 400 ms, step 10 runs 4 s after
	 * step 0.
	 */
	int demoStep = 0;
	// each demo tick presses the next icon of the guided tour
	Runnable demoTickRunnable = new Runnable() {
		@Override
		public void run() {

			// Steps are matched against fixed tick numbers; the ranges press an icon on every tick
			// inside them, so steps 101 to 124 throw 24 flowers and steps 141 to 147 float 7
			// diyas.
			if (demoStep == 0) clickIconById(R.id.icon_music);
			else if (demoStep == 10) clickIconById(R.id.icon_lamp);
			else if (demoStep == 25) clickIconById(R.id.icon_agarbathi);
			else if (demoStep == 35) clickIconById(R.id.icon_bell);
			else if (demoStep == 45) clickIconById(R.id.icon_light);
			else if (demoStep == 55) clickIconById(R.id.icon_ghee);
			else if (demoStep == 70) clickIconById(R.id.icon_milk);
			else if (demoStep == 85) clickIconById(R.id.icon_waterflow);
			else if (demoStep > 100 && demoStep < 125) clickIconById(R.id.icon_flower);
			else if (demoStep > 140 && demoStep < 148) clickIconById(R.id.icon_diya);
			else if (demoStep == 155) clickIconById(R.id.icon_conch);
			else if (demoStep == 165) {
				// The bell loops once started at step 35, so it is stopped here before the food
				// offering appears.
				stopBell();
				clickIconById(R.id.icon_naivedya);
			} else if (demoStep == 175) clickIconById(R.id.icon_water);
			else if (demoStep == 185) setMessage2(getString(R.string.demo_welcome));
			else if (demoStep >= 195) clickGuardClicked(null);

			// Incremented after dispatch so the first tick runs step 0; from step 195 on every
			// tick calls clickGuardClicked, which ends the demo through stopDemo.
			demoStep++;

		}
	};

	/**
	 * Set in onCreate; the focus listener also uses it to give up focus.
	 */
	AudioManager audioManager;

	TextView helpText = null;
	/**
	 * Keeps the crop hint to the first crop dialog that this activity instance opens.
	 */
	private boolean cropHintShown = false;
	/**
	 * Set by takePhoto before the camera is launched; cropPendingCamera reads it when the
	 * TakePicture result arrives.
	 */
	Uri cameraOutputUri = null;

	/**
	 * The nav home button and showSearchResults append the idol name to this URL, encoded with a
	 * leading space, e.g. " Shiva" becomes "%20Shiva".
	 */
	final String defaultSearchUrl = "https://www.bing.com/images/search?q=hindu+god";
	/**
	 * showSearchDialog appends the typed query here after Uri.encode, so "ganesh idol" is sent as
	 * "ganesh%20idol".
	 */
	final String searchUrlPrefix = "https://www.bing.com/images/search?q=";

	/**
	 * True until the first page finishes; it is only ever cleared, so the page_ready message
	 * appears at most once per activity instance.
	 */
	private boolean pageLoadPending = true;
	private String pendingText = "";

	/**
	 * cacheBitmapForCrop rejects any bitmap narrower or shorter than this many pixels, e.g. a 40 x
	 * 300 image.
	 */
	final int minImageSize = 48;
	/**
	 * PNG output ignores the quality value, and JPEG output caps it with Math.min, so 100 becomes
	 * 95.
	 */
	final int imageQuality = 100;

	GalleryMode pendingGalleryMode = GalleryMode.NONE;
	int spareCounter = 0;

	/**
	 * Diya views added by addFloatingView; refreshIdol removes every one of them from the stage
	 * and from this list.
	 */
	ArrayList floatingViews = new ArrayList();

	/**
	 * Ring buffer of flower views thrown by spawnFlower; when a slot comes round again its old
	 * view is taken off the stage.
	 */
	ImageView[] flameImages = new ImageView[30];

	/**
	 * Next slot to fill, wrapping from 29 back to 0.
	 */
	int nextFlameIndex = 0;

	/**
	 * The pending auto-hide for the water animation, kept so toggleWater can cancel it when the
	 * water is turned off by hand.
	 */
	Runnable waterHideRunnable = null;

	/**
	 * Kept so resetAnimations can cancel the pot and flow animations that startOfferingAnimation
	 * started.
	 */
	RotateAnimation flowerRotation = null;
	ScaleAnimation flowerScale = null;

	/**
	 * Pixel size of the custom idol bitmap; refreshIdol resets both to 1 for built-in pictures, so
	 * layoutIdolFrame treats those as square.
	 */
	int bitmapWidth = 1;
	int bitmapHeight = 1;

	View rootView;

	/**
	 * closeList treats false as an unsaved sort order and asks confirmExit instead of closing the
	 * list.
	 */
	boolean sortMode = true;
	/**
	 * A fling whose vertical travel reaches 200 px is not taken as a sideways swipe.
	 */
	final int swipeMaxOffPath = 200;
	final int defaultStep = 10;
	/**
	 * Frame size computed by layoutIdolFrame after the light margins are subtracted;
	 * addFloatingView uses it to size the diya's path.
	 */
	int imageHeight = 0;
	int imageWidth = 0;
	/**
	 * Key under which onPause stores the leave time in milliseconds; onResume reads it to decide
	 * whether the screen restarts.
	 */
	String userLeftTimeKey = "USER_LEFT_TIME";

	/**
	 * Loaded from resource arrays in onCreate; the length of idolNames bounds every valid idol id
	 * in loadSortOrder.
	 */
	static String[] idolNames;
	static String[] idolDescriptions;

	/**
	 * The smaller of a sixth of the screen width and the launcher's large icon size; sizes the
	 * browser nav icons.
	 */
	private int launcherIconSize;
	/**
	 * screenHeight excludes the status bar, as computed in onCreate.
	 */
	static int screenWidth;
	static int screenHeight;

	/**
	 * Idol ids as decimal strings in display order; grid positions and swipes map to ids through
	 * getIdolIdAt and indexOfIdol.
	 */
	ArrayList sortedIdols;

	/**
	 * Opened at the top of onCreate; every static put*Pref helper needs it to be set first.
	 */
	static SharedPreferences prefs;

	/**
	 * The id, not the grid position, of the idol on the stage; saved under the key IDOL on every
	 * change.
	 */
	static int selectedIdol;

	/**
	 * Indexed by idol id: 21 individual pictures followed by 15 shared placeholder entries, so any
	 * id used must be below 36, the array length.
	 */
	static final int[] idolImageResIds = { R.drawable.idol_image_00, R.drawable.idol_image_01,
			R.drawable.idol_image_02, R.drawable.idol_image_03, R.drawable.idol_image_04,
			R.drawable.idol_image_05, R.drawable.idol_image_06, R.drawable.idol_image_07,
			R.drawable.idol_image_08, R.drawable.idol_image_09, R.drawable.idol_image_10,
			R.drawable.idol_image_11, R.drawable.idol_image_12, R.drawable.idol_image_13,
			R.drawable.idol_image_14, R.drawable.idol_image_15, R.drawable.idol_image_16,
			R.drawable.idol_image_17, R.drawable.idol_image_18, R.drawable.idol_image_19,
			R.drawable.idol_image_20, R.drawable.idol_image_free, R.drawable.idol_image_free,
			R.drawable.idol_image_free, R.drawable.idol_image_free, R.drawable.idol_image_free,
			R.drawable.idol_image_free, R.drawable.idol_image_free, R.drawable.idol_image_free,
			R.drawable.idol_image_free, R.drawable.idol_image_free, R.drawable.idol_image_free,
			R.drawable.idol_image_free, R.drawable.idol_image_free, R.drawable.idol_image_free,
			R.drawable.idol_image_free };

	/**
	 * Icons with the same layout and indexing as idolImageResIds.
	 */
	static final int[] idolIconResIds = { R.drawable.idol_icon_00, R.drawable.idol_icon_01,
			R.drawable.idol_icon_02, R.drawable.idol_icon_03, R.drawable.idol_icon_04,
			R.drawable.idol_icon_05, R.drawable.idol_icon_06, R.drawable.idol_icon_07,
			R.drawable.idol_icon_08, R.drawable.idol_icon_09, R.drawable.idol_icon_10,
			R.drawable.idol_icon_11, R.drawable.idol_icon_12, R.drawable.idol_icon_13,
			R.drawable.idol_icon_14, R.drawable.idol_icon_15, R.drawable.idol_icon_16,
			R.drawable.idol_icon_17, R.drawable.idol_icon_18, R.drawable.idol_icon_19,
			R.drawable.idol_icon_20, R.drawable.idol_icon_free, R.drawable.idol_icon_free,
			R.drawable.idol_icon_free, R.drawable.idol_icon_free, R.drawable.idol_icon_free,
			R.drawable.idol_icon_free, R.drawable.idol_icon_free, R.drawable.idol_icon_free,
			R.drawable.idol_icon_free, R.drawable.idol_icon_free, R.drawable.idol_icon_free,
			R.drawable.idol_icon_free, R.drawable.idol_icon_free, R.drawable.idol_icon_free,
			R.drawable.idol_icon_free };

	TextView headerText;
	TextView hintText;
	ActivityResultLauncher<PickVisualMediaRequest> imagePickLauncher;
	private ActivityResultLauncher<String> audioPickLauncher;
	private ActivityResultLauncher<Uri> cameraLauncher;
	/**
	 * Serves both the idol selection grid and the sort screen; showIdolGrid and showSortScreen
	 * swap its adapter and listeners.
	 */
	GridView idolGrid;
	/**
	 * The panel that holds the idol grid; its visibility tells onBackPressed whether the list is
	 * open.
	 */
	View overlayPanel;
	GestureDetector gestureDetector;
	GestureTouchListener gestureTouchListener;
	private ImageView idolImage;
	RelativeLayout stageLayout;
	private ImageView bellImage;
	private ImageView lampLeftImage;
	private ImageView lampRightImage;
	private ImageView agarbathiLeftImage;
	private ImageView agarbathiRightImage;
	private ImageView lightImage;
	private ImageView waterSplashImage;
	private ImageView waterImage;

	private RelativeLayout idolFrame;
	private ImageView scalingImage;
	private ImageView rotatingImage;
	private ImageView naivedyaImage;
	private TextView messageText;
	/**
	 * Replaced by loadBgm whenever the idol changes or its music is set or reset.
	 */
	private MediaPlayer bgmPlayer;
	private TextView extraText;
	private TextView infoText;
	private ImageView bgmImage;

	private WebView webView;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Cleared before each gallery pick or photo and set to the image handed to the crop dialog.
	 */
	private Uri pendingUri;

	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// On a lasting or transient focus loss it gives up focus and silences the bell, the
			// conch and the background music; the exception guard keeps a failed stop from
			// escaping the callback.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) try {
				audioManager.abandonAudioFocus(audioFocusListener);
				stopBell();
				stopConch();
				pauseBgm();
			} catch (Exception ex) {
			}
		}
	};

	/**
	 * Created only when isPro is false; showAdDialog falls back to the built-in banner when it is
	 * null or has no bitmap yet.
	 */
	private HouseAdLoader adLoader;

	/**
	 * Works whether or not the bell is ringing, since a null player is skipped; INVISIBLE keeps
	 * the bell's layout space, unlike GONE.
	 */
	void stopBell() {

		bellImage.clearAnimation();
		bellImage.setBackgroundResource(0);
		hideViewsInvisible(R.id.bell_swing, R.id.bell_body);
		try {
			if (bellPlayer != null) {
				bellPlayer.release();
				bellPlayer = null;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * The conch icon is hidden even when no player exists, so the playing indicator always ends up
	 * off.
	 */
	void stopConch() {
		try {
			if (conchPlayer != null) {
				conchPlayer.release();
				conchPlayer = null;
			}
		} catch (Exception ex) {
		}
		hideViews(R.id.conch_playing);

	}

	/**
	 * Layout click handler for the demo offer; IS_FIRST_RUN is cleared before the dialog, so the
	 * offer never shows again whatever the answer, and accepting sets firstRun so the demo ends in
	 * a recreate.
	 */
	public void startDemo(View view) {

		// 1st run
		putBoolPref("IS_FIRST_RUN", false);

		AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
		alert.setIcon(R.drawable.demo_icon);
		alert.setTitle(R.string.demo_title);
		alert.setMessage(R.string.demo_offer);

		alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				firstRun = true;
				startDemo2(false);
			}
		});
		alert.setNegativeButton(android.R.string.no, null);

		alert.show();

		hideViews(R.id.demo_offer);

	}

	// no ads while the guided demo runs
	boolean isAdSuppressed() {
		return demoMode;
	}

	/**
	 * Hides the top icons so the menus cannot be opened mid-tour, cancels any previous timer so
	 * two timers never drive the same ticks, and refreshIdol clears the stage before step 0.
	 */
	void startDemo2(boolean skipWelcomeMsg) {

		hideViews(R.id.icon_more, R.id.icon_menu);
		cancelAnimationTimer();
		demoStep = 0;
		demoMode = true;
		refreshIdol();
		setMessage2(getString(R.string.demo_welcome));
		showViews(R.id.demo_guard);

		// skipWelcomeMsg is true when the demo is restarted from the menu, which changes only the
		// toast and whether the message line shows.
		if (skipWelcomeMsg) {
			hideViews(R.id.message_text);
			showMessage(R.string.demo_restarted);
		} else {
			showViews(R.id.message_text);
			showMessage(R.string.demo_tap_to_stop);
		}
		// The first tick comes 5 s after start and then every 400 ms; ticks run on the timer
		// thread and reach the UI through DemoTickTask.
		animationTimer = new Timer();
		animationTimer.scheduleAtFixedRate(new DemoTickTask(), 5000L, 400L);

	}

	void cancelAnimationTimer() {
		if (animationTimer != null) try {
			animationTimer.cancel();
			animationTimer = null;
		} catch (Exception ex) {
		}
	}

	/**
	 * Resolves image sources in the help HTML: a source starting with "#" is handed to the
	 * BitmapDrawable file path constructor without the "#", any other is looked up as a drawable
	 * resource name.
	 */
	private class HtmlImageGetter implements Html.ImageGetter {
		@Override
		@SuppressWarnings("deprecation")
		public Drawable getDrawable(String source) {
			int resId;
			Drawable drawable;
			if (source.startsWith("#")) {
				drawable = new BitmapDrawable(getResources(), source.substring(1));
			} else {
				resId = getResources().getIdentifier(source, "drawable", getPackageName());
				drawable = getResources().getDrawable(resId);
			}
			// Html only draws an image span at the bounds set here, so the intrinsic size is used.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			return drawable;
		}
	}

	/**
	 * Builds the exit dialog; on a 1080 px screen the banner starts at 864 x 505 (864 * 309 / 528)
	 * and both buttons get a height of 135 while their width, passed as 0, stays unchanged.
	 */
	private void showAdDialog() {

		View adView = View.inflate(appContext, R.layout.dialog_exit_ad, null);

		ImageView bannerImageView = adView.findViewById(R.id.exit_ad_banner);
		Button btnClose = adView.findViewById(R.id.exit_ad_close);
		Button btnExit = adView.findViewById(R.id.exit_ad_exit);

		int bannerWidth = screenWidth * 8 / 10;
		int bannerHeight = bannerWidth * 309 / 528;
		attachBannerView(bannerImageView, bannerWidth, bannerHeight);

		int btnHeight = screenWidth / 8;
		attachBannerView(btnClose, 0, btnHeight);
		attachBannerView(btnExit, 0, btnHeight);

		AlertDialog dlg;
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setView(adView);

		dlg = builder.create();

		String url;
		final AlertDialog finalDlg = dlg;

		// Once shown, resizeAdImage sizes the banner again from the dialog's real width, which can
		// differ from 80 percent of the screen.
		dlg.setOnShowListener(di -> resizeAdImage(adView, bannerImageView, di));

		// A downloaded house ad and its link take priority; otherwise the bundled banner and a
		// store search link are used.
		if (adLoader != null && adLoader.getBannerBitmap() != null) {
			bannerImageView.setImageBitmap(adLoader.getBannerBitmap());
			url = adLoader.getTargetUrl();
		} else {
			bannerImageView.setImageResource(R.drawable.exit_ad_banner);
			url = "https://play.google.com/store/search?q=pub:SampleStudio";
		}

		// A banner tap opens the store and exits the app, close only dismisses, and exit dismisses
		// and exits.
		bannerImageView.setOnClickListener(v -> openStore(finalDlg, url, v));
		adView.findViewById(R.id.exit_ad_close).setOnClickListener(v -> dismissDialog(finalDlg, v));
		adView.findViewById(R.id.exit_ad_exit).setOnClickListener(v -> exitFromDialog(finalDlg, v));

		dlg.show();
	}

	private void hideBrowser() {
		hideView(R.id.browser_panel);
	}

	/**
	 * Sets up the browser's six-button toolbar; clicks are dispatched by drawable id, not by
	 * position, so the order of navIds only changes where each button sits.
	 */
	private void setupNavGrid() {
		GridView gridView = findViewById(R.id.nav_grid);
		final int[] navIds = new int[] { R.drawable.nav_back, R.drawable.nav_home, R.drawable.nav_address,
				R.drawable.nav_search, R.drawable.nav_reload, R.drawable.close };
		gridView.setNumColumns(6);
		gridView.setAdapter(new IconGridAdapter(this, navIds, launcherIconSize, launcherIconSize / 5));
		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				switch (navIds[position]) {
					case R.drawable.nav_back:
						goBackOrHide();
						break;
					case R.drawable.close:
						hideBrowser();
						break;
					case R.drawable.nav_address:
						showSearchDialog(false);
						break;
					case R.drawable.nav_home:
						String idolName = getIdolName(selectedIdol);
						// Reloads the default image search with the current idol name, the same
						// URL that showSearchResults opens.
						webView.loadUrl(defaultSearchUrl + (idolName.isEmpty() ? "" : Uri.encode(" " + idolName)));
						break;
					case R.drawable.nav_reload:
						webView.reload();
						break;
					case R.drawable.nav_search:
						showSearchDialog(true);
						break;
				}

			}
		});
	}

	/**
	 * Removes all keys in one editor and commits synchronously, so the values are gone before the
	 * next read.
	 */
	private void removePrefs(String... keys) {
		SharedPreferences.Editor edit = prefs.edit();
		for (String key : keys) {
			edit.remove(key);
		}
		edit.commit();
	}

	/**
	 * createTempFile adds random digits after the prefix, so two images in the same second still
	 * get distinct names; mkdir simply returns false when the TEMP folder already exists.
	 */
	private File createTempImageFile(boolean isPNG) throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = (isPNG ? "PNG_" : "JPEG_") + timeStamp + "_";

		File storageDir = new File(getFilesDir(), "TEMP");
		storageDir.mkdir();
		File image = File.createTempFile(imageFileName, isPNG ? ".png" : ".jpg", storageDir);
		image.deleteOnExit();
		return image;
	}

	/**
	 * On a 1080 px screen at density 3.0 this gives 11 px padding and 144 px squares (the 48 dp
	 * minimum wins over 108 px).
	 */
	private void styleViews(View... views) {

		int paddingSize = Math.max(screenWidth / 96, (int)(2 * density));
		int defaultSize = Math.max(screenWidth / 10, (int)(48 * density));

		applyLayoutToViews(defaultSize, defaultSize, 0, views);

		// Button is a TextView, so buttons keep the square width from above but get a text size of
		// half the height instead of padding.
		for (View v : views) {
			if (v instanceof TextView) applyLayout(v, 0, defaultSize, defaultSize / 2);
			else {
				applyLayout(v, defaultSize, defaultSize, 0);
				v.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
			}
		}
	}

	/**
	 * Rebuilt on every showMoreMenu call, so a change in isPro is reflected the next time the menu
	 * opens.
	 */
	private void setupIconGrid() {

		int[] menuIds = new int[] { R.string.menu_idols, R.string.menu_demo, R.string.menu_info,
				R.string.menu_picture, R.string.menu_music, R.string.menu_rename, R.string.menu_description,
				R.string.menu_help, R.string.menu_share, R.string.menu_more_apps, R.string.menu_pro,
				R.string.menu_close };

		int[] menuImages = new int[] { R.drawable.menu_idols, R.drawable.menu_demo, R.drawable.menu_info,
				R.drawable.menu_picture, R.drawable.menu_music, R.drawable.menu_rename,
				R.drawable.menu_description, R.drawable.menu_help, R.drawable.menu_share,
				R.drawable.menu_more_apps, R.drawable.menu_pro, R.drawable.close };

		MenuGridAdapter menuGridAdapter;

		final int[] ids;
		String[] names;
		GridView gridView;

		// Slot 10 is the pro upgrade item in both arrays; pro users get the website link there
		// instead.
		if (isPro) {
			// replace the pro item for pro users
			menuImages[10] = R.drawable.menu_website;
			menuIds[10] = R.string.menu_website;
		}

		names = new String[menuIds.length];

		for (int i = 0; i < menuIds.length; i++)
			names[i] = getString(menuIds[i]);

		ids = menuImages;

		menuGridAdapter = new MenuGridAdapter(this, names, ids, screenWidth / 8, screenWidth / 24);

		gridView = findViewById(R.id.menu_grid);
		gridView.setNumColumns(3);
		gridView.setAdapter(menuGridAdapter);
		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {

				// Runs before every action, and closeList inside it also runs checkAndShowAd, so
				// each menu tap passes through the ad check.
				hideAllOverlays();

				switch (ids[position]) {
					case R.drawable.menu_more_apps:
						showMoreApps();
						break;

					case R.drawable.close:
						closeMenu(null);
						break;

					case R.drawable.menu_email:
						sendSupportEmail();
						break;

					case R.drawable.menu_website:
						openLink();
						break;

					case R.drawable.menu_share:
						shareApp();
						break;

					case R.drawable.menu_pro:
						launchBillingFlow();
						break;

					case R.drawable.menu_music:
						showBgmDialog();
						break;

					case R.drawable.menu_demo:
						startDemo2(true);
						break;

					case R.drawable.menu_description:
						showDescriptionDialog();
						break;

					case R.drawable.menu_rename:
						showNameDialog();
						break;

					case R.drawable.menu_help:
						showHelp();
						break;

					case R.drawable.menu_picture:
						showImageChooser();
						break;

					case R.drawable.menu_info:
						showInfo();
						break;

					case R.drawable.menu_idols:
						showIdolMenu();
						break;
				}
			}
		});
	}

	/**
	 * Returns true only when the bitmap was written and the crop dialog requested; a transparent
	 * bitmap is stored as PNG to keep its alpha, anything else as JPEG.
	 */
	private boolean cacheBitmapForCrop(Bitmap bitmap) {
		// save it to a temp file, and show it for cropping

		try {

			if (bitmap == null || bitmap.getWidth() < minImageSize || bitmap.getHeight() < minImageSize) {
				showSaveError();
				return false;
			}

			boolean isPNG = bitmap.hasAlpha();
			File imageFile = createTempImageFile(isPNG);
			FileOutputStream out = new FileOutputStream(imageFile);
			if (isPNG) bitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, out);
			else bitmap.compress(Bitmap.CompressFormat.JPEG, Math.min(imageQuality, 95), out);

			out.flush();
			out.close();

			// The authority is the package name plus ".fileprovider" and must match the app's
			// declared FileProvider.
			pendingUri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider",
					imageFile);

			showCropDialog(pendingUri);

			return true;

		} catch (Exception ex) {
			showSaveError();
		}

		return false;
	}

	private void dismissSafely(AlertDialog dialog) {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Loads a web image through Glide and sends it to cacheBitmapForCrop; a "data:" URI makes new
	 * URL throw, so such images go to Glide as a plain Uri without headers.
	 */
	private void loadRemoteImage(Uri sourceUri) {
		GlideUrl imageUrl = null;

		try {
			String url = sourceUri.toString();
			URL sourceUrl = new URL(url);
			String host = sourceUrl.getHost();
			// send the host as referer, some sites refuse hotlinked images
			if (host != null && !host.isEmpty()) imageUrl = new GlideUrl(url,
					new LazyHeaders.Builder()
							.addHeader("Referer", sourceUrl.getHost()).build());
		} catch (Exception ex) {
		}

		showProgressDialog(getString(R.string.image_loading), getString(R.string.please_wait), 30000L);

		// The size argument is the larger of the width and three quarters of the height, e.g.
		// max(1080, 1350) = 1350 on a 1080 x 1800 screen. Both callbacks close the progress
		// dialog; only onResourceReady passes the bitmap on to be cached and cropped.
		Glide.with(appContext).asBitmap().load(imageUrl != null ? imageUrl : sourceUri)
				.override(Math.max(screenWidth, screenHeight * 3 / 4)).into(new CustomTarget<Bitmap>() {

					@Override
					public void onLoadCleared(Drawable placeholder) {
						dismissProgressDialog();
					}

					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						cacheBitmapForCrop((Bitmap)resource);
						dismissProgressDialog();
					}
				});

	}

	/**
	 * A null URL is ignored; anything else is parsed as a Uri and loaded.
	 */
	final void loadImageUrl(String imageUrl) {
		if (imageUrl != null) loadRemoteImage(Uri.parse(imageUrl));
	}

	/**
	 * Each helper commits synchronously, so the value is on disk when it returns; prefs must
	 * already be set by onCreate.
	 */
	static void putIntPref(String key, int value) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	static void putBoolPref(String key, Boolean value) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	static void putStringPref(String key, String value) {

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Creates an empty file named with a millisecond timestamp under the pictures folder and
	 * returns its FileProvider URI, or null when any step throws.
	 */
	private static Uri createCameraOutputUri(Context context) {
		File capturedFile, pictureFolder;

		pictureFolder = new File(context.getFilesDir(), "pictures");
		pictureFolder.mkdir();

		// use a timestamp to keep the name unique
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		capturedFile = new File(pictureFolder, timeStamp + ".jpg");

		try {
			capturedFile.createNewFile();
			capturedFile.deleteOnExit();

			Uri shareURI = FileProvider.getUriForFile(context,
					context.getPackageName() + ".fileprovider", capturedFile);

			Intent samsungCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			samsungCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, shareURI);
			String packageName = context.getPackageName();
			samsungCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// every camera app may write the captured photo
			List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(samsungCameraIntent,
					PackageManager.MATCH_DEFAULT_ONLY);
			// Each matching camera app is granted write access to the URI, and the own package is
			// granted it as well.
			for (ResolveInfo resInfo : resInfoList) {
				String packageName2 = resInfo.activityInfo.packageName;
				context.grantUriPermission(packageName2, shareURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			context.grantUriPermission(packageName, shareURI, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			return shareURI;
		} catch (Exception ex) {
		}
		return null;
	}

	/** Sets the text size of a text view in pixels */
	static void setViewTextSize(View view, int pixels) {
		// Every type tested here is a TextView subclass, so the first test matches all of them;
		// any other view is left unchanged.
		if (view instanceof TextView) ((TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
		else if (view instanceof Button) ((Button)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
		else if (view instanceof EditText) ((EditText)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
		else if (view instanceof AutoCompleteTextView) ((AutoCompleteTextView)view).setTextSize(
				TypedValue.COMPLEX_UNIT_PX, pixels);
		else if (view instanceof CheckBox) ((CheckBox)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);

	}

	/**
	 * Turns the content resolver's MIME type into an extension, e.g. audio/mpeg gives mp3.
	 */
	private String getFileExtension(Uri uri) {
		ContentResolver cR;
		cR = getContentResolver();
		String extension;
		MimeTypeMap mime;
		String type;

		mime = MimeTypeMap.getSingleton();

		type = cR.getType(uri);

		extension = mime.getExtensionFromMimeType(type);

		return extension;
	}

	/**
	 * Called lazily by showSearchResults the first time the browser opens; pull to refresh reloads
	 * the current page.
	 */
	private void setupWebView() {

		webView = findViewById(R.id.browser_web);

		swipeRefresh = findViewById(R.id.browser_refresh);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webView.reload();
			}
		});

		WebSettings webSettings = webView.getSettings();

		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		webSettings.setJavaScriptEnabled(true);

		webSettings.setSupportMultipleWindows(false);

		registerForContextMenu(webView);

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Both this callback and onPageFinished can report the end of a load; the
				// pageLoadPending guard keeps the ready message to one showing.
				if (progress == 100) {
					hideWebLoading();
					if (pageLoadPending) {
						pageLoadPending = false;
						showMessage(R.string.page_ready);
					}
				}

				super.onProgressChanged(view, progress);
			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				super.onPageFinished(view, url);
				hideWebLoading();
				if (pageLoadPending) {
					pageLoadPending = false;
					showMessage(R.string.page_ready);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);
				showWebLoading();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				hideWebLoading();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// The request-based overload forwards to the string overload so both API paths
				// share one rule.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// keep every page inside this web view
				view.loadUrl(url);
				// Returning true after loading the URL in this view means no other app is asked to
				// open the link.
				return true;
			}
		});

		// a tap on an image picks it for the idol
		final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent event) {
				// When the touched element yields an image, it is loaded for cropping and the
				// browser closes; otherwise the default double-tap handling runs.
				if (handleImageHit(null)) hideBrowser();
				else return super.onDoubleTap(event);
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				// The long press is consumed by the image only when handleImageHit accepts it.
				if (handleImageHit(null)) {
					hideBrowser();
					super.onLongPress(event);
				}

			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent event) {
				if (handleImageHit(null)) hideBrowser();
				else return super.onSingleTapConfirmed(event);
				return true;
			}
		});

		// Returns the detector's result, so a false lets the WebView handle the touch itself, such
		// as scrolling.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return detector.onTouchEvent(event);
			}
		});

	}

	/**
	 * GetContent with an audio MIME filter; the chosen Uri goes to setBgmFromUri through the
	 * callback registered in onCreate.
	 */
	private void launchAudioPicker() {
		audioPickLauncher.launch("audio/*");
	}

	/**
	 * The dialog is created here but only shown once the image finishes loading asynchronously in
	 * the crop view.
	 */
	private void showCropDialog(Uri imageUri) {
		View cropView = View.inflate(appContext, R.layout.dialog_crop, null);
		final CropImageView cropImageView = cropView.findViewById(R.id.crop_view);
		View bannerImageView = cropView.findViewById(R.id.crop_frame);
		View imgCloseCrop = cropView.findViewById(R.id.dialog_close);
		View imgCcwCrop = cropView.findViewById(R.id.crop_rotate_left);
		View imgCwCrop = cropView.findViewById(R.id.crop_rotate_right);
		View imgResetCrop = cropView.findViewById(R.id.crop_reset);
		View imgOkCrop = cropView.findViewById(R.id.crop_ok);

		styleViews(imgCloseCrop, imgCcwCrop, imgCwCrop, imgResetCrop, imgOkCrop);

		// On a 1080 px screen the crop frame is 810 x 810.
		int bannerWidth = screenWidth * 3 / 4;
		int bannerHeight = screenWidth * 3 / 4;
		attachBannerView(bannerImageView, bannerWidth, bannerHeight);
		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(appContext,
				android.R.style.Theme_DeviceDefault_Light)).setView(cropView).setCancelable(false).create();

		cropImageView.setMultiTouchEnabled(true);

		cropImageView.setAspectRatio(1, 1);
		cropImageView.setFixedAspectRatio(false);
		// The crop result must be at least a sixth of the screen width on each side, e.g. 180 px
		// on a 1080 px screen.
		cropImageView.setMinCropResultSize(screenWidth / 6, screenWidth / 6);
		cropImageView.setGuidelines(CropImageView.Guidelines.ON);

		cropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
			@Override
			public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
				// show once the image is set
				dialog.show();

				if (!cropHintShown) {

					showMessage(R.string.crop_hint);
					cropHintShown = true;

				}
				// IS_FULL_CROP records whether the last accepted crop covered the whole image; if
				// so the new crop starts at the whole image.
				boolean wholeImageMode = prefs.getBoolean("IS_FULL_CROP", false);

				if (wholeImageMode) cropImageView.setCropRect(cropImageView.getWholeImageRect());
			}

		});
		cropImageView.setImageUriAsync(imageUri);

		View.OnClickListener cropClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.crop_ok:
						// A crop rectangle equal to the whole image rectangle is saved as
						// full-image mode for the next dialog.
						boolean isFullImageMode = cropImageView.getWholeImageRect().equals(cropImageView.getCropRect());
						// remember the crop mode for the next time
						putBoolPref("IS_FULL_CROP", isFullImageMode);
						// The cropped image is requested at most screen width by the height below
						// the header, e.g. 1080 x 1328 when screenHeight is 1800 (1800 - 472).
						Bitmap bmpImage = cropImageView.getCroppedImage(screenWidth, screenHeight
								- screenWidth * 7 / 16, CropImageView.RequestSizeOptions.RESIZE_INSIDE);

						applyIdolBitmap(bmpImage);

						dialog.dismiss();
						break;

					case R.id.dialog_close:
						dialog.dismiss();
						break;

					case R.id.crop_rotate_left:
						cropImageView.rotateImage(-90);
						break;
					case R.id.crop_rotate_right:
						cropImageView.rotateImage(90);
						break;

					case R.id.crop_reset:
						cropImageView.resetCropRect();
						break;
				}
			}
		};

		imgCloseCrop.setOnClickListener(cropClickListener);
		imgCcwCrop.setOnClickListener(cropClickListener);
		imgCwCrop.setOnClickListener(cropClickListener);
		imgResetCrop.setOnClickListener(cropClickListener);
		imgOkCrop.setOnClickListener(cropClickListener);

	}

	/**
	 * useSearch picks between a search query and a typed address; both end in loading the result
	 * into the in-app WebView.
	 */
	private void showSearchDialog(boolean useSearch) {
		View viewUrlDialog = View.inflate(appContext, R.layout.dialog_address, null);

		EditText urlText = viewUrlDialog.findViewById(R.id.address_text);
		View browserCancelUrl = viewUrlDialog.findViewById(R.id.dialog_close);
		View browserDeleteUrl = viewUrlDialog.findViewById(R.id.address_clear);
		View browserPasteUrl = viewUrlDialog.findViewById(R.id.address_paste);
		ImageView browserAdvUrl = viewUrlDialog.findViewById(R.id.address_go);

		browserAdvUrl.setImageResource(useSearch ? R.drawable.search_go : R.drawable.address_go);

		styleViews(browserCancelUrl, browserDeleteUrl, browserPasteUrl, browserAdvUrl);

		int pad = screenWidth / 32;
		urlText.setPadding(pad, pad, pad, pad);
		if (!useSearch) urlText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		if (!useSearch) urlText.setHint("https://...");
		else
		{
			String idolName = getIdolName(selectedIdol);
			// With no idol name only a hint is shown; otherwise the field is prefilled with the
			// search phrase plus the name.
			if (idolName.isEmpty()) urlText.setHint("hanuman");
			else urlText.setText("hindu god" + (idolName.isEmpty() ? "" : (" " + idolName)));
		}

		final AlertDialog dialog = new AlertDialog.Builder(appContext)
				.setTitle(useSearch ? R.string.search_title : R.string.address_title)
				.setView(viewUrlDialog).setCancelable(false)
				.show();

		View.OnClickListener urlClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.address_go:
						String url = urlText.getText().toString().trim();
						if (!url.isEmpty()) {
							if (useSearch) url = searchUrlPrefix + Uri.encode(url);
							else {
								url = url.replace(" ", "");
								if (!url.toLowerCase().startsWith("http")) url = "http://" + url;
								if (!url.contains(".")) url = url + ".com";
							}
							webView.loadUrl(url);
						}
						dialog.dismiss();
						break;

					case R.id.dialog_close:
						dialog.dismiss();
						break;

					case R.id.address_clear:
						urlText.setText("");
						break;
					case R.id.address_paste:
						try {
							ClipboardManager cbm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

							if (cbm.hasPrimaryClip()) {

								// coerceToText turns any clip, such as a copied link, into text
								// before it is inserted at the cursor.
								String text = cbm.getPrimaryClip().getItemAt(0).coerceToText(appContext).toString();

								if (!text.isEmpty()) {
									insertTextAtCursor(urlText, text);
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						break;
				}
			}
		};

		browserCancelUrl.setOnClickListener(urlClickListener);
		browserDeleteUrl.setOnClickListener(urlClickListener);
		browserPasteUrl.setOnClickListener(urlClickListener);
		browserAdvUrl.setOnClickListener(urlClickListener);
	}

	// the status bar height in px, 0 when the system has none
	int getStatusBarHeight() {
		int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
	}

	/**
	 * Zero means no leave time is stored; onResume then skips the return check.
	 */
	private long getLeaveTime() {

		return prefs.getLong(userLeftTimeKey, 0L);
	}

	/**
	 * Inserts without removing any selected text; e.g. "abc" with the cursor at 1 and clip "XY"
	 * becomes "aXYbc" with the cursor at 3, and a missing cursor inserts at the start.
	 */
	public void insertTextAtCursor(EditText textBox, String clip) {
		String oldText = textBox.getText().toString();
		int cursorPos = textBox.getSelectionStart() >= 0 ? textBox.getSelectionStart() : 0;
		StringBuilder s = new StringBuilder(oldText);
		s.insert(cursorPos, clip);
		textBox.setText(s.toString());
		textBox.setSelection(cursorPos + clip.length());
	}

	/**
	 * Opens a mail chooser with the app name and version as subject; the version stays empty if
	 * the package lookup fails.
	 */
	private void sendSupportEmail() {
		Intent intent = new Intent(Intent.ACTION_SENDTO);

		intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@puja.example", null));
		String version = "";

		try {
			version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + version);
		intent.putExtra(Intent.EXTRA_TEXT, "");

		try {
			startActivity(Intent.createChooser(intent, getString(R.string.email_chooser)));
		} catch (Exception ex) {
		}

	}

	private void showSaveError() {
		showMessage(R.string.save_error);

	}

	/**
	 * Offers gallery, camera and web as picture sources, leaving out the camera when the device
	 * reports none, and uses one grid column per option.
	 */
	private void showImageChooser() {
		int[] menuIcons;
		String[] menuTitles;

		int[] arrIcons1 = new int[] { R.drawable.choose_gallery, R.drawable.choose_camera, R.drawable.choose_web };

		int[] arrIcons2 = new int[] { R.drawable.choose_gallery, R.drawable.choose_web };

		String[] arrTitles1 = new String[] { getString(R.string.choose_gallery), getString(R.string.choose_camera),
				getString(R.string.choose_web) };
		String[] arrTitles2 = new String[] { getString(R.string.choose_gallery), getString(R.string.choose_web) };

		PackageManager pm = appContext.getPackageManager();
		boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
		if (!hasCamera) {
			menuIcons = arrIcons2;
		} else {
			menuIcons = arrIcons1;
		}
		menuTitles = hasCamera ? arrTitles1 : arrTitles2;

		final AlertDialog dialog;

		MenuGridAdapter menuGridAdapter = new MenuGridAdapter(this, menuTitles, menuIcons, screenWidth / 8,
				screenWidth / 24);

		GridView gridView = new GridView(this);
		gridView.setNumColumns(menuIcons.length);
		gridView.setAdapter(menuGridAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(getString(R.string.menu_picture) + " " + getIdolName(selectedIdol));
		builder.setIcon(loadIconDrawable());
		builder.setView(gridView);

		builder.setNegativeButton(android.R.string.cancel, null);

		String iconPath = prefs.getString("ICON_" + selectedIdol, "");

		// Reset appears only when a custom icon is saved; it restores the built-in picture and
		// deletes both files and both keys.
		if (!iconPath.equals("")) builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				try {
					// remove image and icon
					idolImage.setImageResource(idolImageResIds[selectedIdol]);
					// The image path is read before its key is removed, since it cannot be read
					// afterwards.
					String imgPath = prefs.getString("IMAGE_" + selectedIdol, "");

					removePrefs("IMAGE_" + selectedIdol, "ICON_" + selectedIdol);

					new File(imgPath).delete();
					new File(iconPath).delete();
				} catch (Exception ex) {
				}
			}

		});

		dialog = builder.show();

		final int[] ids = menuIcons;
		final AlertDialog finalDialog = dialog;
		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				hideAllOverlays();

				switch (ids[position]) {
					case R.drawable.choose_gallery:
						launchImagePicker();
						dismissSafely(finalDialog);
						break;

					case R.drawable.choose_camera:
						takePhoto();
						dismissSafely(finalDialog);
						break;

					case R.drawable.choose_web:
						showSearchResults();
						dismissSafely(finalDialog);
						break;

				}
			}
		});
	}

	/**
	 * Stop runs only on a playing player, and reset and release sit in their own try so they still
	 * run when stop throws; null entries are skipped, and the callers' fields keep referring to
	 * the released players.
	 */
	static void releasePlayers(MediaPlayer... players) {
		for (MediaPlayer p : players) {
			if (p != null) {
				try {
					if (p.isPlaying()) p.stop();
				} catch (Exception ex) {
				}
				try {
					p.reset();
					p.release();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * The first call builds the WebView and its nav grid; later calls reuse them and only reload
	 * the default search.
	 */
	private void showSearchResults() {

		String idolName;

		if (webView == null) {
			setupWebView();
			setupNavGrid();
		}
		idolName = getIdolName(selectedIdol);
		webView.loadUrl(defaultSearchUrl + (idolName.isEmpty() ? "" : Uri.encode(" " + idolName)));
		showView(R.id.browser_panel);
		webView.bringToFront();

	}

	/**
	 * The picker passes null when the user backs out, and nothing happens then.
	 */
	private void cropPickedUri(Uri resultUri) {
		if (resultUri != null) showCropDialog(resultUri);
	}

	/**
	 * TakePicture reports false when no photo was taken, in which case the output file is not
	 * cropped.
	 */
	private void cropPendingCamera(Boolean success) {
		if (success && cameraOutputUri != null) showCropDialog(cameraOutputUri);
	}

	/**
	 * Runs after the unsaved-sort dialog closes by any button or by cancel.
	 */
	private void onAdDialogDismissed(DialogInterface di) {
		checkAndShowAd();
	}

	/**
	 * Sizes the banner from the dialog's real width; e.g. 960 px gives a 15 px margin, a 930 px
	 * wide banner and a height of 544 (930 * 309 / 528).
	 */
	private void resizeAdImage(View adView, ImageView bannerImageView, DialogInterface di) {
		int parentWidth = adView.getWidth();
		int margin = parentWidth / 64;
		int contentWidth = parentWidth - margin * 2;
		int btnHeight = contentWidth * 309 / 528;

		attachBannerView(bannerImageView, contentWidth, btnHeight);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)bannerImageView.getLayoutParams();
		layoutParams.leftMargin = margin;
		layoutParams.rightMargin = margin;
		layoutParams.topMargin = margin;
		layoutParams.bottomMargin = margin;
	}

	/**
	 * Dismisses the dialog, opens the store link and then exits the app.
	 */
	private void openStore(AlertDialog finalDlg, String url, View v) {
		finalDlg.dismiss();
		openPlayStore(url);
		exitApp();
	}

	private void showWebLoading() {
		if (!swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(true);
	}

	private static void dismissDialog(AlertDialog finalDlg, View v) {
		finalDlg.dismiss();

	}

	private void exitFromDialog(AlertDialog d, View v) {
		d.dismiss();
		exitApp();
	}

	/**
	 * Steps back through the page history first and closes the browser only when there is none.
	 */
	private void goBackOrHide() {
		if (webView.canGoBack()) webView.goBack();
		else hideBrowser();
	}

	private void hideWebLoading() {
		if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
	}

	/**
	 * finish is skipped when the activity is already finishing, then System.exit ends the whole
	 * process.
	 */
	private void exitApp() {
		setBackKeyExitUser(!forceExitDialog);

		if (!isFinishing()) finish();
		try {
			System.exit(0);
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the stream into PUJA_AUDIO, replacing any file of that name, and returns null on an
	 * I/O error; the try-with-resources closes both the input and the output.
	 */
	private File copyToAudioFile(InputStream inputStream, String fileName) {

		try {

			File outputDir = new File(getFilesDir(), "PUJA_AUDIO");

			outputDir.mkdir();

			File file = new File(outputDir, fileName);

			if (file.exists()) file.delete();
			try (inputStream; OutputStream output = new FileOutputStream(file)) {

				byte[] buffer = new byte[1024];
				int size = 0;

				while ((size = inputStream.read(buffer)) > 0) {
					output.write(buffer, 0, size);
				}
			}
			return file;

		} catch (IOException e) {

			System.out.println("error in creating a file");
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Goes through iconClicked, so demo taps run the same code as real taps; the view must carry a
	 * tag.
	 */
	void clickIconById(int id) {

		View v = findViewById(id);
		iconClicked(v);
	}

	/**
	 * Copies the chosen audio into app storage as "<idol id>.<ext>", e.g. "3.mp3", so each idol
	 * keeps one copy and a new choice overwrites the old one.
	 */
	private void setBgmFromUri(Uri sel) {

		String path = "";
		// Playback state is read before loadBgm releases the old player, so music that was playing
		// continues with the new track.
		boolean playing = bgmPlayer != null && bgmPlayer.isPlaying();

		InputStream inputStream;

		try {

			inputStream = getApplicationContext().getContentResolver().openInputStream(sel);

			String ext = getFileExtension(sel);

			String fileName = selectedIdol + "." + ext;

			File audioFile = copyToAudioFile(inputStream, fileName);

			path = audioFile.getAbsolutePath();

		} catch (Exception ex) {
		}

		// A null result from copyToAudioFile makes getAbsolutePath throw inside the try, leaving
		// path empty, so the error message is shown.
		if (path != null && !path.isEmpty()) {

			putStringPref("BGM_" + selectedIdol, path);

			showMessage(R.string.music_saved);
			loadBgm();

			if (playing) playBgm();

		} else {
			showMessage(R.string.music_error);
		}
	}

	/**
	 * Skipped for pro users and during the demo; otherwise it logs the ad timing values and shows
	 * an interstitial only when one is due.
	 */
	private void checkAndShowAd() {
		if (!isPro && !isAdSuppressed()) {
			boolean adDue = shouldShowInterstitial();
			Log.i("pujaroom", "In checkAndShowAd");
			Log.i("pujaroom", " AdDue: " + adDue);
			Log.i("pujaroom", " PlayedCount: " + getPlayedCount());
			Log.i("pujaroom", " Ad Gap mins: " + (System.currentTimeMillis() - getLastInterstitialTime()) / 60000L);
			Log.i("pujaroom", " Min AD Gap (mins): " + interstitialIntervalMinutes);
			if (adDue) showInterstitialAd();
		}
	}

	/**
	 * Decides whether the touched web element is an image to pick: wrapped search links are
	 * unwrapped through a query parameter, thumbnail hosts, data URIs, image hits and image file
	 * extensions are loaded directly, and anything else is handed to a background ImageLinkChecker
	 * while returning false.
	 */
	private boolean handleImageHit(WebView.HitTestResult result) {
		if (result == null) result = webView.getHitTestResult();
		String extra = result.getExtra();
		if (extra == null) return false;

		// search engines wrap the real image link in a query parameter
		if (extra.startsWith("https://www.bing.com/")) {
			String realUrl = Uri.parse(extra).getQueryParameter("rurl");
			if (realUrl != null && realUrl.startsWith("http")) {
				loadImageUrl(realUrl);
				return true;
			}
		}
		// This wrapped form carries the real address in the u parameter.
		if (extra.startsWith("https://external-content.duckduckgo.com")) {
			String realUrl = Uri.parse(extra).getQueryParameter("u");
			if (realUrl != null && realUrl.startsWith("http")) {
				loadImageUrl(realUrl);
				return true;
			}
		}
		// Thumbnail hosts under gstatic are loaded as they stand.
		if (extra.startsWith("https://encrypted-") && extra.contains(".gstatic.com")) {
			loadImageUrl(extra);
			return true;
		}
		if (extra.startsWith("data:image/")) {
			loadImageUrl(extra);
			return true;
		}
		if (result.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			loadImageUrl(extra);
			return true;
		}
		String fileExtension = MimeTypeMap.getFileExtensionFromUrl(extra);
		if (fileExtension.isEmpty()) return false;
		if ("gif|webp|png|jpg|jpeg".contains(fileExtension.toLowerCase(Locale.ROOT))) {
			loadImageUrl(extra);
			return true;
		}
		new Thread(new ImageLinkChecker(this, extra)).start();
		return false;
	}

	/**
	 * Opens the website from the string resource in an outside app; a missing handler shows the
	 * link error.
	 */
	void openLink() {
		try {

			Intent intent;

			String www = getString(R.string.website_url);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(www));
			startActivity(intent);

		} catch (Exception ex) {
			showMessage(R.string.link_error);
		}

	}

	/**
	 * Rebuilds the stage for selectedIdol: loads its music, sets its picture, lays out the frame,
	 * then turns off every effect that is on and removes all thrown flowers and diyas.
	 */
	void refreshIdol() {

		String imagePath;

		loadBgm();

		hideViews(R.id.message_text);

		imagePath = prefs.getString("IMAGE_" + selectedIdol, "");

		bitmapHeight = 1;
		bitmapWidth = 1;

		// No saved path means the built-in picture; a saved path that fails to decode also falls
		// back to it and asks for storage permission, with NONE so that a grant reloads the idol.
		if (imagePath.equals("")) idolImage.setImageResource(idolImageResIds[selectedIdol]);
		else {
			Bitmap bmp = BitmapFactory.decodeFile(imagePath);
			if (bmp != null) {
				bitmapWidth = bmp.getWidth();
				bitmapHeight = bmp.getHeight();
				idolImage.setImageBitmap(bmp);
			} else {
				idolImage.setImageResource(idolImageResIds[selectedIdol]);
				ensureStoragePermission(GalleryMode.NONE);
			}
		}

		// Laid out with no margin first; toggleLight below, if the light is on, turns it off and
		// lays out with margin 0 again.
		layoutIdolFrame(0);
		// Each toggle flips its effect, so it is called only when the effect is currently on.
		if (isVisible(waterImage)) toggleWater();
		if (isLightOn()) toggleLight();

		stopBell();
		stopConch();
		pauseBgm();
		if (isViewIdVisible(R.id.offering_pot)) resetAnimations();
		if (isVisible(agarbathiLeftImage)) toggleAgarbathi();
		if (isVisible(lampLeftImage)) toggleLamp();

		naivedyaImage.setVisibility(View.GONE);

		// remove all flowers

		for (int i = 0; i < flameImages.length; i++) {
			if (flameImages[i] != null) {
				flameImages[i].clearAnimation();
				stageLayout.removeView(flameImages[i]);
			}
		}

		if (!floatingViews.isEmpty()) {

			// Walking the list backwards lets views be removed from it during the loop.
			for (int i = floatingViews.size() - 1; i >= 0; i--) {
				ImageView iv = (ImageView)floatingViews.get(i);
				iv.clearAnimation();
				floatingViews.remove(iv);
				stageLayout.removeView(iv);
			}
		}

	}

	/**
	 * A width, height or text size of zero or less keeps the current value; the view must already
	 * have layout params.
	 */
	void applyLayout(View view, int width, int height, int textSize) {

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		if (width > 0) layoutParams.width = width;
		if (height > 0) layoutParams.height = height;

		view.setLayoutParams(layoutParams);

		if (textSize > 0) setViewTextSize(view, textSize);

	}

	/**
	 * Unlike applyLayout it writes both values as given, zero included, and does not call
	 * setLayoutParams.
	 */
	void setLayoutSize(View view, int width, int height) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
	}

	void applyLayoutToIds(int width, int height, int textSize, int... ids) {

		for (int i : ids) {
			applyLayout(findViewById(i), width, height, textSize);
		}
	}

	/**
	 * Acts as a toggle: a second tap while the pot is visible only cancels; otherwise the pot
	 * tilts from 45 to 90 degrees about its top centre in 700 ms and stays tilted, and the pour
	 * grows from nothing over 2 s before resetAnimations hides both.
	 */
	void startOfferingAnimation(int innerResId, int imageResId) {
		if (isViewIdVisible(R.id.offering_pot)) {
			resetAnimations();
			return;
		}

		flowerRotation = new RotateAnimation(45, 90, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		flowerRotation.setInterpolator(new LinearInterpolator());

		flowerRotation.setDuration(700);

		flowerRotation.setFillAfter(true);

		rotatingImage.setImageResource(imageResId);
		rotatingImage.startAnimation(flowerRotation);

		flowerScale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		flowerScale.setFillAfter(false);

		flowerScale.setDuration(2000L);
		scalingImage.setImageResource(innerResId);
		showViews(R.id.offering_pot, R.id.offering_flow);
		flowerScale.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				resetAnimations();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
		scalingImage.startAnimation(flowerScale);

	}

	void applyLayoutToViews(int width, int height, int textSize, View... views) {
		for (View view : views) {
			applyLayout(view, width, height, textSize);

		}
	}

	/**
	 * Pulses an icon only during the demo so the viewer sees what the tour pressed; the clear
	 * after the pulse is posted so it runs after the end callback returns.
	 */
	void pulseView(final View view) {
		if (!demoMode) return;

		view.clearAnimation();

		Animation pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.pulse);
		pulseAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				rootView.post(new Runnable() {
					@Override
					public void run() {
						view.clearAnimation();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(pulseAnimation);

	}

	/**
	 * Creates a looping bell player and starts the frame animation; the background must be set
	 * before getBackground is cast to AnimationDrawable.
	 */
	void toggleBell() {

		if (bellPlayer != null) stopBell();
		else try {
			bellPlayer = MediaPlayer.create(this, R.raw.bell);
			bellPlayer.setLooping(true);
			bellImage.setBackgroundResource(R.drawable.bell_anim);
			AnimationDrawable frameAnimation = (AnimationDrawable)bellImage.getBackground();
			frameAnimation.start();
			showViews(R.id.bell_swing, R.id.bell_body);
			bellPlayer.start();

		} catch (Exception e) {
		}
	}

	/**
	 * Writes the bitmap to a fixed name in PUJA, e.g. IMAGE_4.jpg, overwriting the previous file,
	 * and returns its absolute path, or "" when the bitmap is null or writing fails.
	 */
	String saveBitmapToFile(Bitmap bitmap, String imgName) {

		if (bitmap == null) return "";

		try {

			File outputDir = new File(getFilesDir(), "PUJA");

			outputDir.mkdir();
			boolean isPNG = bitmap.hasAlpha();
			String fileName = imgName + (isPNG ? ".png" : ".jpg");
			File file = new File(outputDir, fileName);

			FileOutputStream out = new FileOutputStream(file);
			if (isPNG) bitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, out);
			else bitmap.compress(Bitmap.CompressFormat.JPEG, Math.min(imageQuality, 95), out);

			out.flush();
			out.close();
			return file.getAbsolutePath();
		} catch (Exception ex) {
		}
		return "";
	}

	void setPaddingForIds(int left, int top, int right, int bottom, int... ids) {
		for (int i : ids) findViewById(i).setPadding(left, top, right, bottom);
	}

	/**
	 * Clears pendingUri and opens the photo picker for images only; the result goes to
	 * cropPickedUri.
	 */
	void launchImagePicker() {
		pendingUri = null;
		imagePickLauncher.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
				.build());
	}

	/**
	 * Scales the idol's icon so its longer side is a sixth of the screen width, e.g. a 400 x 200
	 * icon becomes 180 x 90 on a 1080 px screen; returns null when the icon cannot be decoded.
	 */
	BitmapDrawable loadIconDrawable() {
		String iconPath = prefs.getString("ICON_" + selectedIdol, "");
		Bitmap bmp = null;
		if (iconPath.equals("")) bmp = BitmapFactory.decodeResource(getResources(), idolIconResIds[selectedIdol]);
		else bmp = BitmapFactory.decodeFile(iconPath, null);

		if (bmp != null) {

			int newBoxSize = screenWidth / 6;
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			if (w > h) bmp = ThumbnailUtils.extractThumbnail(bmp, newBoxSize, h * newBoxSize / w,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			else bmp = ThumbnailUtils.extractThumbnail(bmp, w * newBoxSize / h, newBoxSize,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}

		if (bmp == null) return null;

		return new BitmapDrawable(getResources(), bmp);
	}

	/**
	 * Fits the bitmap inside the box keeping its aspect ratio; e.g. a 400 x 200 bitmap in a 180 x
	 * 180 box gives 180 x 90, since 1.0 > 0.5 picks the full width, and results are truncated to
	 * int.
	 */
	int[] computeFitSize(Bitmap bitmap, int newWidth, int newHeight) {
		double boxHeight = newHeight;
		double boxWidth = newWidth;
		double oldWidth = bitmap.getWidth();
		double oldHeight = bitmap.getHeight();
		Double fittedWidth;
		Double fittedHeight;
		if (boxHeight / boxWidth > oldHeight / oldWidth) {
			fittedWidth = boxWidth;
			fittedHeight = oldHeight * boxWidth / oldWidth;
		} else {
			fittedHeight = boxHeight;
			fittedWidth = oldWidth * boxHeight / oldHeight;
		}
		return new int[] { fittedWidth.intValue(), fittedHeight.intValue() };
	}

	/**
	 * A saved description that is blank falls back to the built-in text, as does a missing one.
	 */
	String getDescription(int id) {
		String desc = prefs.getString("DESC_" + id, idolDescriptions[id]);
		if (desc.trim().equals("")) desc = idolDescriptions[id];
		return desc;
	}

	/**
	 * Maps a grid position to an idol id; an id stored in any other form than a number string
	 * throws here.
	 */
	int getIdolIdAt(int loc) {
		return Integer.parseInt((String)sortedIdols.get(loc));
	}

	/**
	 * Offers a single music choice; Reset appears only for a custom path and stores "" rather than
	 * removing the key, which loadBgm also treats as the default track.
	 */
	protected void showBgmDialog() {

		String bgmPath = prefs.getString("BGM_" + selectedIdol, "");

		String[] names = new String[] { getString(R.string.music_choose) };

		final int[] ids = new int[] { R.drawable.choose_music };

		MenuGridAdapter menuGridAdapter = new MenuGridAdapter(this, names, ids, screenWidth / 4,
				screenWidth / 24);

		GridView gridView = new GridView(this);
		gridView.setNumColumns(1);
		gridView.setAdapter(menuGridAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(getString(R.string.menu_music) + " : " + getIdolName(selectedIdol));
		builder.setIcon(loadIconDrawable());
		builder.setView(gridView);

		builder.setNegativeButton(android.R.string.cancel, null);

		if (!bgmPath.equals("")) builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// back to the default music
				putStringPref("BGM_" + selectedIdol, "");
				loadBgm();

			}

		});

		final AlertDialog dialog = builder.show();

		gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				hideAllOverlays();
				if (ids[position] == R.drawable.choose_music) {
					launchAudioPicker();
					dismissSafely(dialog);
				}
			}
		});

	}

	/**
	 * A saved name that is blank falls back to the built-in name.
	 */
	String getIdolName(int id) {
		String ret = prefs.getString("NAME_" + id, idolNames[id]);
		if (ret.trim().equals("")) ret = idolNames[id];
		return ret;
	}

	/**
	 * Both ends are inclusive; e.g. (-180, 360) draws one of 541 values.
	 */
	int randomInRange(int min, int max) {
		Random random = new Random();

		return random.nextInt((max - min) + 1) + min;
	}

	String[] getIconPaths() {
		String[] icons = new String[sortedIdols.size()];
		for (int i = 0; i < sortedIdols.size(); i++) {
			int idolId = Integer.parseInt((String)sortedIdols.get(i));
			String iconPath = prefs.getString("ICON_" + idolId, "");
			// built-in icons are passed as "#" + resource id
			if (iconPath.equals("")) iconPath = "#" + idolIconResIds[idolId];
			icons[i] = iconPath;
		}
		return icons;
	}

	/**
	 * Adds a diya at the top centre of the idol and floats it for 4 s; e.g. an idol frame of 1000
	 * x 1200 on a 1080 px screen gives a side of min(1200, 1080) = 1080, so halfSide is 540 and a
	 * 135 px diya starts its path at 473.
	 */
	void addFloatingView(int imgSrc, int dropSize) {
		final ImageView iv = new ImageView(this);
		floatingViews.add(iv);

		iv.setImageResource(imgSrc);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		params.addRule(RelativeLayout.ALIGN_TOP, R.id.idol_top_margin);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);

		stageLayout.addView(iv, params);

		iv.setPadding(1, 1, 1, 1);
		applyLayout(iv, dropSize, dropSize, 0);

		int screenSide = Math.min(Math.max(imageWidth, imageHeight), screenWidth);
		int halfSide = screenSide / 2;
		Animation animation = new FloatAnimation(iv, halfSide - dropSize / 2,
				halfSide, halfSide, 270);

		animation.setDuration(4000);
		animation.setAnimationListener(new FloatEndListener(this, iv));
		iv.startAnimation(animation);

	}

	/**
	 * Names in display order, matching getIdolIds and getIconPaths position by position.
	 */
	String[] getIdolNames() {
		String[] icons = new String[sortedIdols.size()];
		for (int i = 0; i < sortedIdols.size(); i++)
			icons[i] = getIdolName(Integer.parseInt((String)sortedIdols.get(i)));
		return icons;
	}

	/**
	 * Returns the display position of an id, or 0 when the id is not in the list.
	 */
	int indexOfIdol(int id) {

		for (int i = 0; i < sortedIdols.size(); i++) {
			if (((String)sortedIdols.get(i)).equals("" + id)) return i;
		}

		return 0;
	}

	/**
	 * A blank entry saves nothing; Reset appears only when the current text differs from the
	 * built-in one and removes the saved key.
	 */
	void showDescriptionDialog() {
		EditText inputText = new EditText(this);

		String name = getIdolName(selectedIdol);
		String desc = getDescription(selectedIdol);

		inputText.setLines(5);
		inputText.setText(desc);
		inputText.setGravity(Gravity.TOP);

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(getString(R.string.menu_description) + " : " + name);
		builder.setIcon(loadIconDrawable());
		builder.setMessage(R.string.description_prompt).setView(inputText)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						String desc = inputText.getText().toString().trim();
						if (!desc.equals("")) putStringPref("DESC_" + selectedIdol, desc);

					}

				}).setNegativeButton(android.R.string.cancel, null);

		if (!desc.equals(idolDescriptions[selectedIdol])) builder.setNeutralButton(R.string.reset,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						removePrefs("DESC_" + selectedIdol);
					}

				});

		builder.show();
	}

	/**
	 * Parsing and rebuilding each id normalises it, e.g. "07" becomes "7".
	 */
	String[] getIdolIds() {
		String[] icons = new String[sortedIdols.size()];
		for (int i = 0; i < sortedIdols.size(); i++)
			icons[i] = "" + Integer.parseInt((String)sortedIdols.get(i));
		return icons;
	}

	/**
	 * Same pattern as the description dialog, keyed NAME_ plus the idol id.
	 */
	void showNameDialog()

	{
		EditText inputText = new EditText(this);

		String name = getIdolName(selectedIdol);

		inputText.setText(name);

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(getString(R.string.menu_rename) + " : " + name);
		builder.setIcon(loadIconDrawable());
		builder.setMessage(R.string.name_prompt).setView(inputText)
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						String name = inputText.getText().toString().trim();
						if (!name.equals("")) putStringPref("NAME_" + selectedIdol, name);

					}

				}).setNegativeButton(android.R.string.cancel, null);

		if (!name.equals(idolNames[selectedIdol])) builder.setNeutralButton(R.string.reset,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						removePrefs("NAME_" + selectedIdol);
					}

				});

		builder.show();

	}

	/**
	 * The left stick's visibility is the on/off state; turning off uses INVISIBLE so the stands
	 * keep their layout space.
	 */
	void toggleAgarbathi() {
		if (isVisible(agarbathiLeftImage)) {
			agarbathiLeftImage.clearAnimation();
			agarbathiLeftImage.setBackgroundResource(0);
			agarbathiRightImage.clearAnimation();
			agarbathiRightImage.setBackgroundResource(0);
			hideViewsInvisible(R.id.agarbathi_left, R.id.agarbathi_right, R.id.agarbathi_stand_left,
					R.id.agarbathi_stand_right);

		} else {
			agarbathiLeftImage.setBackgroundResource(R.drawable.agarbathi_anim);
			agarbathiRightImage.setBackgroundResource(R.drawable.agarbathi_anim);

			AnimationDrawable af1 = (AnimationDrawable)agarbathiLeftImage.getBackground();

			AnimationDrawable af2 = (AnimationDrawable)agarbathiRightImage.getBackground();

			af1.start();

			af2.start();

			showViews(R.id.agarbathi_left, R.id.agarbathi_right, R.id.agarbathi_stand_left, R.id.agarbathi_stand_right);

		}
	}

	/**
	 * Renders the help HTML afresh on every open and scrolls back to the top.
	 */
	void showHelp() {

		CharSequence charSequence = Html.fromHtml(getString(R.string.help_html), new HtmlImageGetter(), null);
		helpText.setText(charSequence);
		helpText.scrollTo(0, 0);
		showViews(R.id.help_panel);
	}

	/**
	 * The left lamp's visibility is the on/off state, the same pattern as toggleAgarbathi.
	 */
	void toggleLamp() {

		if (isVisible(lampLeftImage)) {
			lampLeftImage.clearAnimation();
			lampLeftImage.setBackgroundResource(0);
			lampRightImage.clearAnimation();
			lampRightImage.setBackgroundResource(0);
			hideViewsInvisible(R.id.lamp_left, R.id.lamp_right, R.id.lamp_stand_left, R.id.lamp_stand_right);

		} else {

			lampLeftImage.setBackgroundResource(R.drawable.lamp_anim);
			lampRightImage.setBackgroundResource(R.drawable.lamp_anim);

			AnimationDrawable a1 = (AnimationDrawable)lampLeftImage.getBackground();

			AnimationDrawable a2 = (AnimationDrawable)lampRightImage.getBackground();

			a1.start();

			a2.start();

			showViews(R.id.lamp_left, R.id.lamp_right, R.id.lamp_stand_left, R.id.lamp_stand_right);

		}
	}

	/**
	 * Newlines become <br> because HTML rendering ignores raw line breaks.
	 */
	void showInfo() {
		String name = getIdolName(selectedIdol);
		String desc = getDescription(selectedIdol);
		String info = "<b>" + name + "</b><br><br><i>" + desc.replace("\n", "<br>") + "</i><br>";
		infoText.setText(Html.fromHtml(info));
		showViews(R.id.info_panel);
	}

	/**
	 * Demo guard click handler, also called by the final demo tick; the visibility of message_text
	 * picks which closing message is shown.
	 */
	public void clickGuardClicked(View v) {

		if (!isViewIdVisible(R.id.message_text)) showMessage(R.string.demo_ended);
		else showMessage(R.string.demo_stopped);
		stopDemo();

	}

	public void closeHelp(View view) {
		hideViews(R.id.help_panel);
	}

	public void closeInfo(View view) {
		hideViews(R.id.info_panel);
	}

	/**
	 * The list panel closes only when no unsaved sort order is pending, and each close runs the ad
	 * check.
	 */
	public void closeList(View view) {
		if (!sortMode)
		// unsaved sort order, ask first
		{
			confirmExit();
			return;
		}
		overlayPanel.setVisibility(View.GONE);
		checkAndShowAd();

	}

	public void closeMenu(View view) {
		hideViews(R.id.menu_panel);
	}

	/**
	 * The early return inside closeList skips only the list panel; the help, menu, info and
	 * browser panels are still hidden.
	 */
	void hideAllOverlays() {
		closeList(null);
		closeHelp(null);
		closeMenu(null);
		closeInfo(null);
		hideViews(R.id.browser_panel);
	}

	/**
	 * Turning the light on shrinks the idol by a margin of a twentieth of the screen, e.g. 56 px
	 * on each side at 1080 px, to fit the light frame around it; turning it off lays out with
	 * margin 0.
	 */
	void toggleLight() {

		int margin = 0;

		if (isLightOn()) {
			lightImage.clearAnimation();
			lightImage.setBackgroundResource(0);
			lightImage.setVisibility(View.INVISIBLE);
			layoutIdolFrame(margin);

		} else {
			margin = screenWidth / 19;
			layoutIdolFrame(margin);
			lightImage.setBackgroundResource(R.drawable.light_anim);
			AnimationDrawable af2 = (AnimationDrawable)lightImage.getBackground();
			af2.start();
			lightImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * GONE removes the views from layout, while hideViewsInvisible keeps their space; every id
	 * must resolve to a view in this layout.
	 */
	void hideViews(int... ids) {

		for (int i : ids) {
			findViewById(i).setVisibility(View.GONE);
		}
	}

	void hideViewsInvisible(int... ids) {

		for (int i : ids) {
			findViewById(i).setVisibility(View.INVISIBLE);
		}
	}

	void showIdolMenu() {
		showIdolGrid(false);
	}

	/**
	 * Fills the grid with the idols in display order; afterSelection hides the sort button, and
	 * clearing the touch listener undoes the sort screen's drag handling.
	 */
	void showIdolGrid(boolean afterSelection) {

		headerText.setText(R.string.list_choose_idol);
		idolGrid.setNumColumns(4);

		idolGrid.setAdapter(new IdolGridAdapter(this, getIdolIds(), getIconPaths(), getIdolNames(),
				screenWidth / 5, screenWidth / 28, false));

		idolGrid.setOnTouchListener(null);
		idolGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// A tap stores the idol, rebuilds the stage, closes every overlay and runs the ad
				// check.
				selectedIdol = getIdolIdAt(position);
				putIntPref("IDOL", selectedIdol);
				refreshIdol();
				hideAllOverlays();

				checkAndShowAd();

			}
		});

		idolGrid.setVisibility(View.VISIBLE);

		overlayPanel.setVisibility(View.VISIBLE);
		findViewById(R.id.list_sort).setVisibility(afterSelection ? View.GONE : View.VISIBLE);
		hideViews(R.id.list_save, R.id.list_hint);
	}

	void showMoreMenu() {
		setupIconGrid();
		showViews(R.id.menu_panel);
	}

	/**
	 * The light frame's visibility is the light's on/off state.
	 */
	boolean isLightOn() {
		return lightImage.getVisibility() == View.VISIBLE;
	}

	void showMoreApps() {
		// confirm before leaving for the store
		new AlertDialog.Builder(appContext).setTitle("More from SampleStudio")
				.setMessage("Would you like to get more apps and games by SampleStudio?")
				.setPositiveButton("Open Google Play", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {

						try {
							// A link that no app can open shows the link error instead.
							String www = getString(R.string.more_apps_url);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(www));
							startActivity(intent);

						} catch (Exception ex) {
							showMessage(R.string.link_error);
						}

					}

				}).setNegativeButton("Cancel", null).show();

	}

	/**
	 * Dispatches on the view's tag string; flower and diya taps skip the pulse, and those are the
	 * icons the demo taps on many consecutive ticks.
	 */
	public void iconClicked(View view1) {

		String tag = view1.getTag().toString();

		int[] imgFlowers = new int[] { R.drawable.flower_4, R.drawable.flower_5, R.drawable.flower_1,
				R.drawable.flower_3, R.drawable.flower_7, R.drawable.flower_6, R.drawable.flower_2 };

		if (!(tag.equals("FLOWER") || tag.equals("DIYA"))) pulseView(view1);

		if (tag.equals("MORE")) {
			showMoreMenu();
			checkAndShowAd();

		} else if (tag.equals("MENU")) {
			showIdolMenu();
			checkAndShowAd();

		} else if (tag.equals("GHEE")) {

			setMessage2(getString(R.string.msg_ghee));
			startOfferingAnimation(R.drawable.ghee_flow, R.drawable.ghee_pot);
		} else if (tag.equals("MILK")) {

			setMessage2(getString(R.string.msg_milk));
			startOfferingAnimation(R.drawable.milk_flow, R.drawable.milk_pot);
		} else if (tag.equals("NAIVEDYA")) {

			setMessage2(getString(R.string.msg_naivedya));

			// toggle naivedya
			if (naivedyaImage.getVisibility() == View.VISIBLE) naivedyaImage.setVisibility(View.GONE);
			else naivedyaImage.setVisibility(View.VISIBLE);

		} else if (tag.equals("WATERFLOW")) {

			setMessage2(getString(R.string.msg_waterflow));
			startOfferingAnimation(R.drawable.waterflow_flow, R.drawable.waterflow_pot);

		} else if (tag.equals("FLOWER")) {

			setMessage2(getString(R.string.msg_flower));

			// Flower_3 always turns exactly 360 degrees and so lands as drawn; every other flower
			// gets a random turn from -180 to 360.
			int flowerResId = imgFlowers[randomInRange(0, 6)];

			int rotateAngle = flowerResId != R.drawable.flower_3 ? randomInRange(-180, 360) : 360;

			// Flowers are a twelfth of the screen width, e.g. 90 px at 1080 px.
			spawnFlower(flowerResId, screenWidth / 12, rotateAngle);

		} else if (tag.equals("CONCH")) {
			setMessage2(getString(R.string.msg_conch));
			// The conch toggles on the player's playing state rather than on null, so a finished
			// conch plays again.
			if (conchPlayer != null && conchPlayer.isPlaying()) stopConch();
			else playConch();

		} else if (tag.equals("MUSIC")) {
			setMessage2(getString(R.string.msg_music));
			// Music pauses when playing; otherwise playBgm starts the track from the beginning.
			if (bgmPlayer != null && bgmPlayer.isPlaying()) pauseBgm();
			else playBgm();

		} else if (tag.equals("LAMP")) {
			setMessage2(getString(R.string.msg_lamp));
			toggleLamp();

		} else if (tag.equals("AGARBATHI")) {
			setMessage2(getString(R.string.msg_agarbathi));
			toggleAgarbathi();
		} else if (tag.equals("LIGHT")) {
			setMessage2("");
			toggleLight();

		} else if (tag.equals("WATER")) {
			setMessage2(getString(R.string.msg_water));

			toggleWater();
		} else if (tag.equals("HELP")) {

			showHelp();

		} else if (tag.equals("DIYA")) {
			setMessage2(getString(R.string.msg_diya));
			// Diyas are an eighth of the screen width, e.g. 135 px at 1080 px.
			addFloatingView(R.drawable.diya, screenWidth / 8);

		}

		else if (tag.equals("BELL")) {
			setMessage2(getString(R.string.msg_bell));

			toggleBell();

		}

	}

	/**
	 * Starts the demo from the help panel with the welcome message shown.
	 */
	public void imgDemoClicked(View v) {
		closeHelp(null);
		startDemo2(false);
	}

	public void imgMenuInfoClicked(View v) {

		showInfo();
	}

	public void imgMenuListClicked(View v) {

		showIdolMenu();
	}

	/**
	 * Saves the adapter's order as a comma list, then loadSortOrder reads it back, drops invalid
	 * ids and saves again.
	 */
	public void imgSaveSortClicked(View v) {

		putStringPref("SORTED_LIST", TextUtils.join(",", ((IdolGridAdapter)idolGrid.getAdapter()).getItemOrder()));
		loadSortOrder();
		sortMode = true;
		hideAllOverlays();

	}

	public void imgSortClicked(View v) {

		showSortScreen();
	}

	/**
	 * Save stores the order, Discard closes without saving, and Cancel leaves sortMode unchanged
	 * so the list stays open; any dismissal runs the ad check.
	 */
	void confirmExit()

	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setIcon(R.drawable.sort_icon);
		alert.setTitle(R.string.sort_unsaved_title);
		alert.setMessage(R.string.sort_unsaved_message);

		alert.setPositiveButton(R.string.sort_save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sortMode = true;
				imgSaveSortClicked(null);

			}
		});

		alert.setNeutralButton(R.string.sort_discard, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				sortMode = true;
				hideAllOverlays();
			}
		});

		alert.setNegativeButton(android.R.string.cancel, null);

		alert.show().setOnDismissListener(di -> onAdDialogDismissed(di));

	}

	/**
	 * Rebuilds sortedIdols from SORTED_LIST and writes the cleaned list back; with 5 idols,
	 * "3,x,3,9,1" keeps 3 and 1, skips the bad, repeated and out-of-range entries, and appends the
	 * rest to give "3,1,0,2,4".
	 */
	void loadSortOrder() {
		// read the saved order; if blank, use the natural order

		String list = prefs.getString("SORTED_LIST", "");

		sortedIdols = new ArrayList<String>();

		boolean listExists = !list.equals("");

		if (!listExists) {
			for (int i = 0; i < idolNames.length; i++)
				sortedIdols.add("" + i);
			putStringPref("SORTED_LIST", TextUtils.join(",", sortedIdols));
		} else {
			// keep the saved order, drop invalid ids and append idols missing from it

			String[] arr = list.split(",");

			ArrayList allIdols = new ArrayList<String>();

			for (int i = 0; i < idolNames.length; i++)
				allIdols.add("" + i);

			for (int i = 0; i < arr.length; i++) {
				// Only the first idolNames.length entries of the saved list are considered.
				if (i < idolNames.length) {

					int idolId = -1;
					try {
						idolId = Integer.parseInt(arr[i]);
					} catch (Exception ex) {

					}
					if (idolId >= 0 && idolId < idolNames.length && !sortedIdols.contains("" + idolId)) {
						sortedIdols.add("" + idolId);
						allIdols.remove("" + idolId);
					}
				}
			}

			sortedIdols.addAll(allIdols);
			putStringPref("SORTED_LIST", TextUtils.join(",", sortedIdols));

		}
	}

	/**
	 * Hides the pot and the pour and stops both animations; the scale listener is removed first
	 * because cancel can fire onAnimationEnd, which would call this method again.
	 */
	void resetAnimations() {

		hideViews(R.id.offering_pot, R.id.offering_flow);

		if (flowerRotation != null) flowerRotation.cancel();

		rotatingImage.clearAnimation();

		rootView.invalidate();
		if (flowerScale != null) {
			flowerScale.setAnimationListener(null);
			flowerScale.cancel();
		}

		scalingImage.clearAnimation();

	}

	/**
	 * Throws one flower from the base; after storing the new view the index moves on and the view
	 * in the next slot is removed, so at most 29 flowers stay on stage.
	 */
	void spawnFlower(int flowerId, int rippleSize, int rotateAngle) {
		final ImageView iv = new ImageView(this);
		flameImages[nextFlameIndex] = iv;
		nextFlameIndex = (nextFlameIndex + 1) % flameImages.length;
		// recycle the oldest flower slot
		if (flameImages[nextFlameIndex] != null) {
			flameImages[nextFlameIndex].clearAnimation();
			stageLayout.removeView(flameImages[nextFlameIndex]);
		}

		iv.setImageResource(flowerId);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.flower_base);

		stageLayout.addView(iv, params);
		applyLayout(iv, rippleSize, rippleSize, 0);
		int maxSpread = screenWidth / 6;
		int screenHalf = screenWidth / 2;
		int halfSize = rippleSize / 2;

		// On a 1080 px screen with 90 px flowers the target x ranges over 315 to 675 and y over
		// -1260 to -900, with an extra offset of 0 to -45.
		int tx = screenHalf - halfSize - maxSpread + randomInRange(0, maxSpread * 2);
		int ty = -screenWidth - maxSpread + randomInRange(0, maxSpread * 2);
		int offset = -randomInRange(0, halfSize);

		// The spin turns about the flower's centre for 2 s after a 50 ms delay; fillAfter on the
		// set leaves each flower where it lands.
		Animation fadeInAnimation = new RotateAnimation(0, rotateAngle, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		fadeInAnimation.setDuration(2000);
		fadeInAnimation.setStartOffset(50);
		fadeInAnimation.setFillAfter(true);

		CurveAnimation bi = new CurveAnimation(2000L, 0, 0.0f, 0, tx, 0, ty, 0, offset);

		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(fadeInAnimation);
		animationSet.addAnimation(bi);
		animationSet.setFillAfter(true);

		iv.startAnimation(animationSet);

	}

	boolean isViewIdVisible(int id) {
		return isVisible(findViewById(id));
	}

	boolean isVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/**
	 * Tapping the stage background closes every overlay.
	 */
	public void layoutMainClicked(View view) {
		hideAllOverlays();

	}

	/**
	 * Shares the bundled share picture as a temporary PNG with text; if writing fails only the
	 * text is attached, and every receiving app is granted read and write access to the image.
	 */
	void shareApp() {
		File file = null;
		boolean hasImage;
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_picture);
			hasImage = true;
			file = createTempImageFile(true);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
		} catch (IOException ex) {
			hasImage = false;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));

		if (hasImage) {
			try {
				Uri uri = FileProvider.getUriForFile(this, "com.meldatia.app.puja.fileprovider", file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				for (ResolveInfo resInfo : getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY)) {
					grantUriPermission(resInfo.activityInfo.packageName, uri,
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
			} catch (Exception ex) {
			}
		}

		try {
			startActivity(Intent.createChooser(intent, getString(R.string.app_name)));
		} catch (Exception ex) {
		}
	}

	void showViews(int... ids) {

		for (int i : ids) {
			findViewById(i).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The water view's visibility is the on/off state; turning off by hand removes the pending
	 * auto-hide so it cannot fire later.
	 */
	void toggleWater() {

		if (isVisible(waterImage)) {

			if (waterHideRunnable != null) waterImage.removeCallbacks(waterHideRunnable);

			waterImage.clearAnimation();
			waterImage.setBackgroundResource(0);
			hideViews(R.id.water, R.id.water_splash);

		} else {

			// show the water img also
			waterSplashImage.setVisibility(View.VISIBLE);
			waterImage.setBackgroundResource(R.drawable.water_anim);

			AnimationDrawable af2 = (AnimationDrawable)waterImage.getBackground();

			af2.start();

			showViews(R.id.water, R.id.water_splash);
			// auto hide the water after 4 seconds
			waterHideRunnable = new Runnable() {
				@Override
				public void run() {
					waterImage.clearAnimation();
					waterImage.setBackgroundResource(0);
					hideViews(R.id.water, R.id.water_splash);
					waterHideRunnable = null;
				}
			};
			waterImage.postDelayed(waterHideRunnable, 4000L);
		}
	}

	/**
	 * Switches the grid to six icon-only columns with item clicks off; SortTouchListener takes
	 * over touches and the save button replaces the sort button.
	 */
	void showSortScreen() {

		headerText.setText(R.string.sort_title);
		sortMode = true;
		idolGrid.setNumColumns(6);

		idolGrid.setAdapter(new IdolGridAdapter(this, getIdolIds(), getIconPaths(), getIdolNames(),
				screenWidth / 5, 0, true));

		idolGrid.setOnItemClickListener(null);

		String strSorting = getString(R.string.sort_hint);
		hintText.setText(strSorting);
		hintText.setVisibility(View.VISIBLE);

		idolGrid.setOnTouchListener(new SortTouchListener(this, strSorting));

		idolGrid.setVisibility(View.VISIBLE);

		overlayPanel.setVisibility(View.VISIBLE);

		showViews(R.id.list_save);
		hideViews(R.id.list_sort);

	}

	void setMessage2(String msg) {

		messageText.setText(msg);
	}

	/**
	 * Handles results delivered by request code: only RESULT_OK is processed, the camera code uses
	 * cameraOutputUri and the others use the returned data.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode != RESULT_OK) return;

		switch (requestCode) {
			case captureImageRequestCode:
			case pickImageRequestCode: {
				Uri selectedUri = (requestCode == captureImageRequestCode) ? cameraOutputUri
						: data.getData();
				pendingUri = selectedUri;
				showCropDialog(selectedUri);
				break;
			}
			case pickAudioRequestCode:
			case pickAudioRequestCodeAlt:
				Uri selectedAudioUri = data.getData();
				setBgmFromUri(selectedAudioUri);
				break;
		}
	}

	/**
	 * Back closes things in order: the browser page history, then the idol list with an ad check,
	 * then with nothing open it stops the demo or exits; non-pro users get the exit ad dialog only
	 * 10 s or more after launch, e.g. a back press at 5 s exits at once.
	 */
	@Override
	public void onBackPressed() {
		if (isViewIdVisible(R.id.browser_panel)) {
			goBackOrHide();
			return;
		}
		if (isVisible(overlayPanel)) {
			hideAllOverlays();
			checkAndShowAd();
			return;
		}
		if (!isVisible(overlayPanel) && !isViewIdVisible(R.id.help_panel) && !isViewIdVisible(R.id.menu_panel)
				&& !isViewIdVisible(R.id.info_panel)) {
			if (demoMode) {
				clickGuardClicked(null);
				return;
			}
			long elapsed = System.currentTimeMillis() - launchTime;
			if (!isPro && elapsed >= 10000L) {
				try {
					showAdDialog();
				} catch (Exception ex) {
					Log.i("pujaroom", "In onBackPressed Error: " + ex.getMessage());
					exitApp();
				}
				return;
			}
			exitApp();
			return;
		}
		// Reached when the help, menu or info panel is open.
		hideAllOverlays();
	}

	/**
	 * The order matters: prefs are opened before super.onCreate, the window flags are set before
	 * the content view, screen sizes are measured before any view is sized, and the activity
	 * result launchers are registered during onCreate as AndroidX requires.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lifts the StrictMode thread checks so disk and network work on the UI thread is not
		// flagged.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		requestWindowFeature(1);
		setRequestedOrientation(7);
		prefs = getSharedPreferences("com.meldatia.app.puja.prefs", 0);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_puja);
		configuration(prefs);
		idolNames = getResources().getStringArray(R.array.idol_names);
		idolDescriptions = getResources().getStringArray(R.array.idol_descriptions);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Counts every create, including those caused by recreate.
		putIntPref("RUN_COUNT", prefs.getInt("RUN_COUNT", 0) + 1);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels - getStatusBarHeight();
		// e.g. 480 dpi gives a density of 3.0.
		density = metrics.densityDpi / 160.0f;
		try {
			ActivityManager activityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
			// Falls back to a sixth of the screen width if the launcher icon size cannot be read.
			launcherIconSize = Math.min(screenWidth / 6, activityManager.getLauncherLargeIconSize());
		} catch (Exception ex) {
			launcherIconSize = screenWidth / 6;
		}
		bottomOffset = screenWidth * 45 / 480;

		rootView = findViewById(R.id.main_layout);
		stageLayout = findViewById(R.id.stage);
		idolFrame = findViewById(R.id.idol_frame);
		headerText = findViewById(R.id.list_header);
		hintText = findViewById(R.id.list_hint);
		helpText = findViewById(R.id.help_text);
		extraText = findViewById(R.id.title_text);
		infoText = findViewById(R.id.info_text);
		messageText = findViewById(R.id.message_text);
		idolImage = findViewById(R.id.idol_image);
		bellImage = findViewById(R.id.bell_swing);
		lampLeftImage = findViewById(R.id.lamp_left);
		lampRightImage = findViewById(R.id.lamp_right);
		agarbathiLeftImage = findViewById(R.id.agarbathi_left);
		agarbathiRightImage = findViewById(R.id.agarbathi_right);
		lightImage = findViewById(R.id.light_frame);
		naivedyaImage = findViewById(R.id.naivedya);
		waterSplashImage = findViewById(R.id.water_splash);
		waterImage = findViewById(R.id.water);
		rotatingImage = findViewById(R.id.offering_pot);
		scalingImage = findViewById(R.id.offering_flow);
		bgmImage = findViewById(R.id.icon_music);
		overlayPanel = findViewById(R.id.list_panel);
		idolGrid = findViewById(R.id.idol_grid);

		// size everything relative to the screen width
		int unit = screenWidth / 8;
		// With unit 135 on a 1080 px screen the header is 405 px, the food offering 540 x 369, the
		// lamp stands 135 x 137, the main icons 123 px, the offering icons 108 px and the small
		// icons 101 px.
		int headerHeight = unit * 3;
		applyLayoutToIds(screenWidth, headerHeight, 0, R.id.header);
		applyLayoutToIds(0, unit, 0, R.id.flower_base);
		int naivedyaWidth = unit * 4;
		applyLayoutToIds(naivedyaWidth, unit * 820 / 300, 0, R.id.naivedya);
		applyLayoutToIds(unit, unit, 0, R.id.lamp_left, R.id.lamp_right);
		applyLayoutToIds(unit, unit * 139 / 136, 0, R.id.lamp_stand_left, R.id.lamp_stand_right);
		int agarbathiSize = unit * 2 / 3;
		applyLayoutToIds(agarbathiSize, agarbathiSize, 0, R.id.agarbathi_left, R.id.agarbathi_right);
		applyLayoutToIds(agarbathiSize, unit * 376 / 216, 0, R.id.agarbathi_stand_left, R.id.agarbathi_stand_right);
		int smallIconSize = headerHeight / 4;
		setPaddingForIds(0, 0, 0, smallIconSize, R.id.naivedya);
		applyLayoutToIds(0, unit / 6, 0, R.id.header_divider);
		applyLayoutToIds(unit, unit, 0, R.id.list_close, R.id.list_save, R.id.list_sort);
		applyLayoutToIds(screenWidth * 11 / 12, 0, 0, R.id.help_box);
		int iconSize = unit * 11 / 12;
		applyLayoutToIds(iconSize, iconSize, 0, R.id.icon_flower, R.id.icon_light, R.id.icon_lamp, R.id.icon_conch,
				R.id.icon_agarbathi);
		int offeringSize = naivedyaWidth / 5;
		applyLayoutToIds(offeringSize, offeringSize, 0, R.id.icon_milk, R.id.icon_waterflow, R.id.icon_ghee,
				R.id.icon_naivedya);
		applyLayoutToIds(smallIconSize, smallIconSize, 0, R.id.icon_help, R.id.icon_water, R.id.icon_music);
		applyLayoutToIds(unit, unit, 0, R.id.icon_diya, R.id.icon_bell);
		applyLayoutToIds(unit, unit, 0, R.id.offering_pot, R.id.water_splash, R.id.conch_playing);
		// e.g. 289 x 540 on a 1080 px screen.
		applyLayoutToIds(screenWidth * 125 / 466, screenWidth / 2, 0, R.id.water);
		applyLayoutToIds(screenWidth / 8, screenWidth / 8, 0, R.id.help_demo);
		applyLayoutToIds(unit, unit * 119 / 128, 0, R.id.bell_body);
		applyLayoutToIds(unit, unit * 20 / 128, 0, R.id.bell_swing);
		int titleTextSize = unit / 2;
		applyLayoutToIds(0, unit, titleTextSize, R.id.list_header);
		applyLayoutToIds(0, 0, titleTextSize, R.id.message_text);
		applyLayoutToIds(0, 0, unit / 3, R.id.list_hint);
		applyLayoutToIds(0, screenWidth / 8, screenWidth / 16, R.id.title_text, R.id.remove_ads);

		setViewTextSize(helpText, screenWidth / 24);
		helpText.setMovementMethod(ScrollingMovementMethod.getInstance());
		setViewTextSize(infoText, screenWidth / 24);
		infoText.setMovementMethod(ScrollingMovementMethod.getInstance());

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		try {
			// Focus is requested once here; audioFocusListener gives it up again on any loss.
			audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		} catch (Exception ex) {
		}

		// The last chosen idol is restored, defaulting to id 0.
		selectedIdol = prefs.getInt("IDOL", 0);
		gestureDetector = new GestureDetector(this, new IdolGestureListener());
		gestureTouchListener = new GestureTouchListener();
		// Touches on the idol picture go to IdolGestureListener through the detector.
		findViewById(R.id.idol_image).setOnTouchListener(gestureTouchListener);

		loadSortOrder();
		refreshIdol();

		// A long press on the music icon opens the music dialog, while a short tap toggles
		// playback.
		bgmImage.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showBgmDialog();
				return true;
			}
		});

		// The demo offer shows only until startDemo clears IS_FIRST_RUN.
		firstRun = prefs.getBoolean("IS_FIRST_RUN", true);
		if (firstRun) showViews(R.id.demo_offer);
		else hideViews(R.id.demo_offer);

		imagePickLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), result -> cropPickedUri(result));
		audioPickLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
			@Override
			public void onActivityResult(Uri result) {
				setBgmFromUri(result);
			}
		});
		cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), result -> cropPendingCamera(result));

		new RatingPrompt(appContext).checkAndShow(10, 120, 3, isPro);
		if (!isPro) {
			adLoader = new HouseAdLoader();
			adLoader.load(appContext);
			showSplashAd();
		}
		// Returning users start on the idol grid; on first run the stage stays in front with the
		// demo offer.
		if (!firstRun) showIdolGrid(true);
	}

	/**
	 * The WebView is registered for context menus in setupWebView; a long press on an image here
	 * is routed into handleImageHit, and no menu items are added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		WebView.HitTestResult hitTestResult = webView.getHitTestResult();
		if (hitTestResult != null && hitTestResult.getExtra() != null) {
			int type = hitTestResult.getType();
			if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
				handleImageHit(hitTestResult);
		}
	}

	/**
	 * The menu key opens the custom menu grid instead of an options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		showMoreMenu();
		return true;
	}

	@Override
	protected void onDestroy() {

		releasePlayers(conchPlayer, bellPlayer, bgmPlayer);

		super.onDestroy();
	}

	/**
	 * Silences every sound and records the leave time that onResume compares against.
	 */
	@Override
	public void onPause() {
		Log.i("pujaroom", "In onPause");
		pauseBgm();
		stopConch();
		stopBell();
		saveLeaveTime();
		super.onPause();

	}

	/**
	 * Checks the current grant rather than grantResults and ignores the request code; the pending
	 * mode is reset only when the permission is held.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

		if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

		{
			switch (pendingGalleryMode) {
				case AUDIO_GAL:
					launchAudioPicker();
					break;
				case PHOTO_GAL:
					showImageChooser();
					break;
				default:
					loadBgm();
					refreshIdol();
					break;

			}

			pendingGalleryMode = GalleryMode.NONE;
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

	}

	/**
	 * A failed interstitial is retried first; otherwise a non-pro user returning after more than
	 * 30 whole minutes gets a restart onto the idol grid, e.g. 31 minutes away restarts while 30
	 * minutes 59 s does not, because of integer division.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (adFailed && isInterstitialFresh())
		// show the interstitial that failed before
		{
			Log.i("pujaroom", "Showing failed Interstitial Ad.");
			clearLeaveTime();
			loadAndShowInterstitial(1000L, true);
			return;
		}

		long leaveTime = getLeaveTime();
		if (leaveTime == 0) return;

		long elapsedMinutes = (System.currentTimeMillis() - leaveTime) / 60000L;

		if (!isPro && elapsedMinutes > 30) {
			Log.i("pujaroom", "In onResume, user returning after " + 30 + " mins");
			clearLeaveTime();
			setBackKeyExitUser(false);
			showIdolGrid(true);
			recreate();
		}
	}

	/**
	 * Both use apply, which writes asynchronously, unlike the put*Pref helpers that commit.
	 */
	private void clearLeaveTime() {

		prefs.edit().remove(userLeftTimeKey).apply();
	}

	private void saveLeaveTime() {
		prefs.edit().putLong(userLeftTimeKey, System.currentTimeMillis()).apply();
	}

	/**
	 * A width or height of zero or less keeps the current value.
	 */
	@Override
	void attachBannerView(View btnShare, int w, int h) {

		ViewGroup.LayoutParams layoutParams = btnShare.getLayoutParams();
		if (w > 0) layoutParams.width = w;
		if (h > 0) layoutParams.height = h;
		btnShare.setLayoutParams(layoutParams);

	}

	/**
	 * Releases the previous player and loads the idol's saved music, or the bundled track when
	 * none is saved or the saved file fails to prepare.
	 */
	void loadBgm() {

		releasePlayers(bgmPlayer);
		String bgmPath = prefs.getString("BGM_" + selectedIdol, "");

		if (bgmPath.equals("")) bgmPlayer = MediaPlayer.create(this, R.raw.music_default);
		else {
			try {
				bgmPlayer = new MediaPlayer();

				bgmPlayer.setDataSource(appContext, Uri.parse(bgmPath));

				bgmPlayer.prepare();
			} catch (Exception ex) {
				// fall back to the default music
				releasePlayers(bgmPlayer);
				bgmPlayer = MediaPlayer.create(this, R.raw.music_default);
				showMessage(R.string.music_error);
			}
		}
		// Runs on whichever player was created, so every track loops.
		bgmPlayer.setLooping(true);

	}

	/**
	 * A demo started from the first-run offer ends by recreating the activity, which now starts on
	 * the idol grid; otherwise the top icons return and the stage is rebuilt.
	 */
	public void stopDemo() {

		demoMode = false;
		cancelAnimationTimer();

		if (firstRun) recreate();
		else {

			hideViews(R.id.message_text, R.id.demo_guard);
			showViews(R.id.icon_more, R.id.icon_menu);

			refreshIdol();
			checkAndShowAd();

		}
	}

	/**
	 * Tries the store app first and falls back to any app that can open the link; both failures
	 * are ignored.
	 */
	public void openPlayStore(String bestMarket) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bestMarket));
			intent.setPackage("com.android.vending");
			appContext.startActivity(intent);

		} catch (Exception exBestMkt) {
			try {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bestMarket));
				appContext.startActivity(intent);
			} catch (Exception exHumble) {

			}
		}
	}

	/**
	 * Pausing keeps the position, but playBgm seeks to 0, so music always restarts from the
	 * beginning.
	 */
	void pauseBgm() {

		if (bgmPlayer != null && bgmPlayer.isPlaying()) bgmPlayer.pause();

	}

	/**
	 * Fits the idol into the area between the header and the bottom offset; e.g. 1080 x 1800 gives
	 * 1800 - 472 - 101 = 1227 px of height, so a square picture gets 1080 x 1080 and a 600 x 900
	 * picture gets 818 x 1227.
	 */
	void layoutIdolFrame(int margin) {

		int uiTopMargin;

		int idolH;
		int idolW;

		Double fitWidth;
		Double fitHeight;

		uiTopMargin = screenWidth * 7 / 16;

		int availHeight = screenHeight - uiTopMargin - bottomOffset;

		double availHeight_f = availHeight;
		double imgHeight_f = bitmapHeight;

		double imgWidth_f = bitmapWidth;
		double screenWidth_f = screenWidth;

		double heightRatio = availHeight_f / screenWidth_f;
		double outputHeightRatio = imgHeight_f / imgWidth_f;

		// fit the image into the free area below the top bar
		if (heightRatio > outputHeightRatio) {
			fitWidth = screenWidth_f;
			fitHeight = imgHeight_f * screenWidth_f / imgWidth_f;
		} else {
			fitHeight = availHeight_f;
			fitWidth = imgWidth_f * availHeight_f / imgHeight_f;
		}

		int doubleMargin = margin * 2;

		// The margin comes off both sides, e.g. margin 56 turns a 1080 px fit into a 968 px frame,
		// while the light and idol views keep the full fit size.
		idolW = fitWidth.intValue() - doubleMargin;
		idolH = fitHeight.intValue() - doubleMargin;

		imageWidth = idolW;
		imageHeight = idolH;

		applyLayout(idolFrame, idolW, idolH, 0);

		int vw = fitWidth.intValue();
		int vh = fitHeight.intValue();

		applyLayoutToIds(vw, vh, 0, R.id.light_frame, R.id.idol_image, R.id.offering_flow);

		// even margins of idol on all sides
		setLayoutSize(findViewById(R.id.idol_top_margin), 0, margin);
		setLayoutSize(findViewById(R.id.idol_bottom_margin), idolW, margin);

		setPaddingForIds(margin, margin, margin, margin, R.id.idol_image, R.id.offering_flow);

		// The stage is the fit height plus an eighth of the screen width, e.g. 1080 + 135 = 1215
		// px.
		applyLayoutToIds(screenWidth, vh + screenWidth / 8, 0, R.id.stage);

	}

	/**
	 * Restarts the conch from the beginning; when it finishes, stopConch releases the player and
	 * hides its icon.
	 */
	void playConch() {
		try {
			stopConch();

			conchPlayer = MediaPlayer.create(this, R.raw.conch);
			showViews(R.id.conch_playing);

			conchPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopConch();
				}
			});
			conchPlayer.start();

		} catch (Exception e) {
		}

	}

	/**
	 * Creates a fresh output file for each photo; the result arrives in cropPendingCamera.
	 */
	void takePhoto() {

		pendingUri = null;

		cameraOutputUri = createCameraOutputUri(appContext);
		try {

			cameraLauncher.launch(cameraOutputUri);
		} catch (Exception ex) {

		}
	}

	void playBgm() {

		if (bgmPlayer != null) {

			bgmPlayer.seekTo(0);

			bgmPlayer.start();
		}

	}

	/**
	 * Saves the cropped image and a thumbnail icon, shows the image, and stores both paths only
	 * after the saved image decodes again.
	 */
	void applyIdolBitmap(Bitmap bmpImage) {

		if (bmpImage == null) {
			showSaveError();
			return;
		}

		try {
			String imgPath = saveBitmapToFile(bmpImage, "IMAGE_" + selectedIdol);

			int innerThumbSize = screenWidth / 6;

			int[] sizes = computeFitSize(bmpImage, innerThumbSize, innerThumbSize);

			// OPTIONS_RECYCLE_INPUT recycles bmpImage, so the full image is decoded again from the
			// saved file before it is shown.
			Bitmap bmpIcon = ThumbnailUtils.extractThumbnail(bmpImage, sizes[0], sizes[1],
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

			String iconPath = saveBitmapToFile(bmpIcon, "ICON_" + selectedIdol);

			// reload the saved image from storage
			bmpImage = BitmapFactory.decodeFile(imgPath);

			if (bmpImage != null) {
				idolImage.setImageBitmap(bmpImage);

				putStringPref("IMAGE_" + selectedIdol, imgPath);

				putStringPref("ICON_" + selectedIdol, iconPath);
				// back to main screen
				hideBrowser();

			} else showSaveError();
		} catch (Exception ex) {

			showSaveError();
		}
	}

	/**
	 * Returns true when reading storage is allowed or runtime permissions do not apply; otherwise
	 * it records the mode to resume and requests the permission, returning false.
	 */
	boolean ensureStoragePermission(GalleryMode pendGalMode) {

		// runtime permissions only exist on API 23+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

		{
			if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)

			{
				pendingGalleryMode = pendGalMode;
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 100);
				return false;
			}
		}
		return true;
	}

	public void doNothing(View view) {
	}

	/**
	 * A tap or double tap on the idol opens the idol grid, a long press opens the picture chooser,
	 * and a sideways fling steps through the display order.
	 */
	class IdolGestureListener extends GestureDetector.SimpleOnGestureListener {

		private MotionEvent e1 = null;

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {

			showIdolMenu();

			return super.onSingleTapConfirmed(event);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {

			showIdolMenu();

			return super.onDoubleTap(e);
		}

		@Override
		public void onLongPress(MotionEvent event) {

			showImageChooser();

			super.onLongPress(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// The down event is kept because onFling can be handed a null first event.
			e1 = e;
			return super.onDown(e);
		}

		// a horizontal swipe moves to the previous or next idol
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			if (e1 == null) e1 = this.e1;
			if (e1 == null || e2 == null) return false;
			boolean result = false;

			try {
				float diffX = e2.getX() - e1.getX();
				if (Math.abs(e1.getY() - e2.getY()) < swipeMaxOffPath) {

					// A swipe needs at least 50 px/s and 100 px sideways with under 200 px of
					// vertical drift; a positive diffX goes back, e.g. from position 0 of 20 to (0
					// + 19) % 20 = 19.
					if (Math.abs(velocityX) >= 50 && Math.abs(diffX) >= 100) {
						if (diffX > 0) {
							// previous idol

							int idolIndex = indexOfIdol(selectedIdol);
							idolIndex = (idolIndex + sortedIdols.size() - 1) % sortedIdols.size();
							selectedIdol = getIdolIdAt(idolIndex);

							putIntPref("IDOL", selectedIdol);

							refreshIdol();
							hideAllOverlays();

						} else {
							// next idol

							int idolIndex = indexOfIdol(selectedIdol);
							idolIndex = (idolIndex + 1) % sortedIdols.size();
							selectedIdol = getIdolIdAt(idolIndex);
							putIntPref("IDOL", selectedIdol);

							refreshIdol();
							hideAllOverlays();
						}
						result = true;
					}
				}
			} catch (Exception e) {
			}
			return result;
		}

	}

	class GestureTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Runs on the Timer's thread, so it checks demoMode and posts the tick to the UI thread, where
	 * the views can be changed.
	 */
	class DemoTickTask extends TimerTask {

		@Override
		public void run() {
			if (!demoMode) return;
			runOnUiThread(demoTickRunnable);
		}

	}

}
