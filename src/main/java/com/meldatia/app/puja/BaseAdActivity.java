/*
 * Runs the ad and purchase logic shared by the activities that extend it. It reads a stored Pro
 * flag, asks the User Messaging Platform for consent, initializes Mobile Ads once, shows an
 * adaptive banner, loads and shows interstitials on a time interval, and handles in-app purchase
 * results. A subclass must call configuration(p) first, because that sets the preferences,
 * layouts, banner size and billing client the other methods read. Consent then leads to startAds,
 * which initializes Mobile Ads on a background thread and afterwards loads the banner on the UI
 * thread through BannerLoader, possibly preloading an interstitial. Interstitial state lives in
 * interstitialAd and the interstitialLoading, interstitialPending and adFailed flags, which the
 * load callbacks, the show path and shouldShowInterstitial all read and reset.
 */
package com.meldatia.app.puja;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.f_2;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import s0.j_2;
import s0.k_2;
import s0.l_2;
import s0.m_2;

/**
 * Subclasses must implement attachBannerView to place the banner container. The l_2 interface is
 * met by the f(...) override, and initPurchasePrefs hands this activity to the billing builder
 * through d(this).
 */
public abstract class BaseAdActivity extends AppCompatActivity implements l_2 {

    /**
     * The activity itself, used as the context for dialogs, preferences and banner sizing.
     */
    Context context = this;

    /**
     * Static, so it is shared by every instance of every subclass. It is set in onResume and
     * cleared in onPause, and the interstitial code reads it to decide whether to show an ad now
     * or keep it pending.
     */
    static boolean resumed;

    /**
     * Assigned only in loadConsentForm. The ad methods call canRequestAds on it only after their
     * adsStarted check has passed.
     */
    public ConsentInformation consentInformation;

    /**
     * Holds at most one dialog: showProgressDialog dismisses any earlier one first, and
     * dismissProgressDialog sets this back to null.
     */
    ProgressDialog progressDialog;
    private RelativeLayout rootLayout;

    AdView bannerView = null;        // For Banner Ad
    private InterstitialAd interstitialAd;     // For Splash and Interstitial Ad Objects

    LinearLayout bannerContainer; // Parent of the AdView

    AdRequest adRequest = null;  // Banner ad request
    AdSize adSize; //Banner Ad Size
    int bannerHeight = 0;   // Banner Ad Height
    private SharedPreferences preferences;

    String statusText = "";

    /**
     * Serves two roles: it is the auto-dismiss time of the splash progress dialog and the limit
     * above which a load counts as slow. For example, a load of 16000 ms is over 15000, so it is
     * marked slow and not shown.
     */
    long adLoadTimeout = 15000; // Ad Loading Timeout in msecs
    public long lastShownTime = 0; // Last time in msecs when the Interstitial Ad was shown

    public boolean interstitialPending = false; // Waiting for interstitial to be shown
    public boolean adFailed = false; //  Interstitial Ad failed upon showing

    public final long adIntervalSeconds = 2*60*60; // 7200 sec
    /**
     * shouldShowInterstitial turns this into milliseconds: 120 * 60000 = 7,200,000 ms must pass
     * since the stored interstitial time.
     */
    public long interstitialIntervalMinutes = 2*60; // 120 minutes

    // Preferences keys
    final String preloadAdPrefKey = "PRELOAD_AD";
    public final String lastAdTimeKey = "LAST_AD_TIME";
    /**
     * Key for the counter read by getPlayedCount and raised by incrementPlayedCount.
     */
    public String playedCountKey = "PLAYED_COUNT";
    public String homeButtonExitKey = "HOME_BUTTON_EXIT_COUNT";
    private String lastInterstitialTimeKey = "LAST_INTERSTITIAL_TIME";
    public final int playedCountLimit = 2;
    /**
     * Read by isBackKeyExitUser when a loaded ad is ready to show, and written by
     * setBackKeyExitUser.
     */
    final String backKeyExitPrefKey = "IS_BACK_KEY_EXIT_USER";

    /**
     * Copied from the stored back-key preference when an ad loads in the foreground without being
     * slow; every path that keeps an ad pending sets it to false.
     */
    boolean backKeyExited = false;
    public int homeButtonExitLimit = 3;
    /**
     * Zero means no usable loaded ad. It is reset to 0 before each new load and set in onAdLoaded,
     * and isInterstitialFresh measures its age from here.
     */
    private long lastLoadedTime = 0; // Last loaded time
    /**
     * Starts from the stored IS_PRO value in configuration. It is later overwritten by the
     * queryInAppPurchases callback and by handlePurchase.
     */
    boolean isPro = false; // Is Pro version
    /**
     * Stops overlapping loads. It is set when a load starts and cleared by showInterstitialAd, by
     * onAdFailedToLoad and by each onAdLoaded path that does not show the ad.
     */
    boolean interstitialLoading = false; // Interstitial Ad load in progress

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity.
     * removeCallbacksAndMessages(null) is called before each postDelayed, so only one delayed show
     * is queued at a time.
     */
    Handler handler = new Handler();

    private com.android.billingclient.api.a_2 billingClient;
    private f_2 premiumDetails;
    private String offerToken;
    /**
     * Set only when the callback of billingClient.f reports r1.b() == 0. launchBillingFlow needs
     * this flag and premiumDetails before it tries anything.
     */
    private boolean billingReady = false;

    /**
     * Atomic, so startAds runs Mobile Ads initialization at most once per instance even when both
     * loadConsentForm and the consent callback call it.
     */
    public final AtomicBoolean adsStarted = new AtomicBoolean(false);
    /**
     * Set when the user picks the positive button in the purchase dialog. f(...) then recreates
     * the activity after a result that did not lead to a handled purchase.
     */
    public boolean proPurchaseRequested = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // hideBannerAd destroys the AdView and empties its container so the banner is not kept
        // past the activity.
        super.onDestroy();
        // Remember to clean up
        hideBannerAd();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so any interstitial callback arriving from here on keeps
        // its ad pending instead of showing it.
        resumed = false;
        if (bannerView != null) bannerView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        if (bannerView != null) bannerView.resume();
        super.onResume();

        // Rechecks purchases on every resume. This uses billingClient, which is created in
        // configuration, so configuration must run before the first onResume.
        queryInAppPurchases();
    }


    /* Checks if a newly fetched Interstitial ad is already present */
    public boolean isInterstitialFresh() {
        // 50 * 60 * 1000 = 3,000,000 ms. An ad loaded 49 minutes ago counts as fresh and can be
        // shown again without a new load; at 51 minutes it is not.
        return (interstitialAd != null && lastLoadedTime != 0 && System.currentTimeMillis() - lastLoadedTime <= 50 * 60 * 1000);
    }

    /* Check if it's being run in a Test Lab environment */
    boolean isTestLab() {
        // A missing setting gives null, and Boolean.valueOf(null) is false. Only the text "true",
        // in any case, makes this return true.
        String testLab = Settings.System.getString(getContentResolver(), "firebase.test.lab");
        return Boolean.valueOf(testLab);
    }

    /* Checks if GDPR applies */
    public boolean isGdprApplies(SharedPreferences p) {
        // An absent key reads as 0, so GDPR is treated as not applying until the consent SDK
        // stores 1.
        boolean gdpr = (p.getInt("IABTCF_gdprApplies", 0) == 1);

        return gdpr;
    }

    public void setBackKeyExitUser(boolean status) {
        // apply() writes asynchronously; the in-memory value is visible to the next getBoolean
        // straight away.
        preferences.edit().putBoolean(backKeyExitPrefKey, status).apply();
    }

    public boolean isBackKeyExitUser() {
        return preferences.getBoolean(backKeyExitPrefKey, false);
    }

    public void setPreloadAd(boolean setValue) {
        Log.i("PujaAds", "Preload Ad = " + setValue);
        preferences.edit().putBoolean(preloadAdPrefKey, setValue).apply();
    }

    public boolean isPreloadAdEnabled() {
        return preferences.getBoolean(preloadAdPrefKey, false);
    }

    public long getLastInterstitialTime() {
        // On the first call after install the current time is stored and returned. The interval
        // therefore counts from this first check, so no interstitial passes the interval test for
        // the first 120 minutes.
        if (!preferences.contains(lastInterstitialTimeKey))
            saveInterstitialTime();

        return preferences.getLong(lastInterstitialTimeKey, 0);
    }

    public void saveInterstitialTime() {
        // commit() writes synchronously, so the new time is on disk before the ad is shown or the
        // preload starts.
        preferences.edit().putLong(lastInterstitialTimeKey, System.currentTimeMillis()).commit();
    }

    /* Checks if enough time has passed since the last Interstitial was shown */
    public boolean shouldShowInterstitial() {

        // Pro users and test-lab runs never get an interstitial, whatever the timing.
        if (isPro || isTestLab()) return false;

        // A pending ad that is still held skips the interval, so an ad kept back while the
        // activity was paused can be shown at the next chance.
        if (interstitialPending && interstitialAd != null) {
            return true;
        }

        long now =  System.currentTimeMillis(); // msecs

        // Example: a stored time of 1,000,000 ms and a current time of 8,300,000 ms give 7,300,000
        // ms, which is at least 7,200,000, so this returns true.
        return ((now - getLastInterstitialTime()) >= (interstitialIntervalMinutes * 60000)); //ms
    }

    public void showMessage(int msg_id) {
        showSnackbar(getString(msg_id));
    }

    public void showSnackbar(CharSequence msg) {
        // rootLayout is set in configuration, so snackbars can be shown only after configuration
        // has run.
        Snackbar.make(rootLayout, msg, Snackbar.LENGTH_SHORT).show();
    }

    void showView(int viewId) {
        // If the id is not in the layout, findViewById returns null and the NullPointerException
        // from setVisibility is caught, leaving the screen unchanged.
        try {
            findViewById(viewId).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }

    void hideView(int viewId) {
        try {
            findViewById(viewId).setVisibility(View.GONE);
        } catch (Exception ignored) {
        }
    }

    /* Checks the stored TCF consent strings for the vendor and purposes needed for ads */
    public boolean canShowPersonalizedAds(Context context) {

        // The consent keys read here and removed in resetConsentPreferences all live in the
        // default shared preferences.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Outside GDPR the consent strings are not checked at all.
        if (!isGdprApplies(sharedPreferences)) {
            return true;
        }
        String _google = sharedPreferences.getString("IABTCF_VendorConsents", "");

        String _basic = sharedPreferences.getString("IABTCF_PurposeConsents", "");
        // Both strings are read as one character per position, counted from 1. Position 755 of the
        // vendor string and positions 1, 3 and 4 of the purpose string must all be '1'.
        return (hasConsentAt(_google, 755) && hasConsentPurposes(_basic, 1,3,4));
    }

    /**
     * All listed positions must pass; an empty index list returns true.
     */
    private boolean hasConsentPurposes(String consent, int... indexes) {
        for (int index : indexes) {
            if (!hasConsentAt(consent, index)) {
                return false;
            }
        }
        return true;
    }

    public boolean hasConsentAt(String consent, int index) {
        // The index is 1-based. With "1011", index 3 reads charAt(2) and gives true, index 2 gives
        // false, and index 5 gives false because the length is only 4. An empty string is false
        // for any positive index.
        return (consent.length()>=index && consent.charAt(index-1)=='1');
    }

    private void initPurchasePrefs() {
        // Builds the client through the builder chain, passing this activity to d(this), and then
        // calls startBillingConnection straight away.
        billingClient = com.android.billingclient.api.a_2
                .c(context)
                .d(this)
                .b()
                .a();
        startBillingConnection();
    }

    private void applyProStatus() {
        // Rereads the value just stored by queryInAppPurchases. The banner change is then posted
        // with runOnUiThread because it touches views.
        isPro = preferences.getBoolean("IS_PRO", false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isPro) loadBannerAd();
                else hideBannerAd();
            }
        });
    }

    private void startBillingConnection() {
        // On success the callback sets billingReady before querying product details and purchases,
        // since launchBillingFlow checks that flag. The b() callback does nothing.
        billingClient.f(new s0.h_2() {

            @Override
            public void a(com.android.billingclient.api.d_2 r1) {
                if (r1.b() == 0) {
                    billingReady = true;
                    queryProductDetails();
                    queryInAppPurchases();
                }
            }

            @Override
            public void b() {}  // Unused
        });
    }

    private void queryProductDetails() {

        List<com.android.billingclient.api.g_2.b_2> products = new ArrayList<>();

        // Requests a single product: id "premium_upgrade" of type "inapp".
        products.add(com.android.billingclient.api.g_2.b_2.a()
                .b("premium_upgrade")
                .c("inapp")
                .a());

        com.android.billingclient.api.g_2 params = com.android.billingclient.api.g_2.a()
                .b(products)
                .a();

        billingClient.d(params, new j_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 r1, List<f_2> r2) {

                if (r1.b() != 0) return;
                if (r2 == null || r2.size() <= 0) return;
                // Returns unless the first entry matches, so the loop below only runs when entry 0
                // is the match and ends up taking it.
                if (!r2.get(0).b().equals("premium_upgrade")) return;

                for (f_2 d : r2) {
                    if(!d.b().equals("premium_upgrade")) continue;
                    premiumDetails = d;
                    // offerToken is taken from the matched details through a().a().
                    offerToken = premiumDetails.a().a();
                    break;
                }
            }
        });
    }

    public void loadConsentForm() {

        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // requestConsentInfo runs on success and onConsentError on failure. Both run later, after
        // the check below has already used the stored consent state.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                this::requestConsentInfo,
                BaseAdActivity::onConsentError);

        // On a first run nothing is stored yet, so the banner is hidden here and ads start only if
        // the consent callback later allows them.
        if (consentInformation.canRequestAds()) {
            startAds();
        } else {
            hideBannerAd();
        }
    }

    /**
     * Empty, so a failed consent update leaves things as the immediate canRequestAds check set
     * them.
     */
    private static void onConsentError(FormError error) {
    }

    /**
     * Runs after the form is shown or skipped. With no error and full personalized consent, ads
     * start; with no error but missing consent, the purchase dialog opens; any error or missing
     * consent hides the banner.
     */
    private void onConsentInfoUpdated(FormError error) {
        if (error == null) {
            // Consent information updated.  Ok to continue showing ads, etc.

            if (canShowPersonalizedAds(context)) {
                startAds();
                return;
            } else {

                // User removed consent -- provide opportunity for purchase
                showPurchaseDialog();
            }
        }
        hideBannerAd();
    }

    private void requestConsentInfo() {
        // Shows the consent form only when the SDK requires it, and then passes any error to
        // onConsentInfoUpdated.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentInfoUpdated);
    }

    // Starts the billing flow so the user can purchase Pro.
    public void launchBillingFlow() {
        // Counts as started only when billingClient.b returns a result whose b() is 0. Not being
        // ready, a thrown exception or any other code all show the retry message.
        boolean started = false;

        if (billingReady && premiumDetails != null) {
            try {

                List<com.android.billingclient.api.c_2.b_2> items = new ArrayList<>();
                items.add(com.android.billingclient.api.c_2.b_2.a().b(premiumDetails).a());

                com.android.billingclient.api.c_2 billingFlowParams = com.android.billingclient.api.c_2
                        .a()
                        .b(items)
                        .a();
                com.android.billingclient.api.d_2 rc = billingClient.b(this, billingFlowParams);
                started = rc.b() == 0; // OK
            } catch (Exception ignored) {
            }
        }

        if (!started) {
            showMessage(R.string.retry_try_again);
        }
    }

    /**
     * Gives the handler a method reference for the delayed show.
     */
    private void showInterstitialDelayed() {
        showInterstitialAd();
    }

    public void showInterstitialAd() {
        Log.i("PujaAds", "In showInterstitialAd");
        // Cleared before the early returns so the loading guard and the splash dialog are released
        // on every path.
        interstitialLoading = false;
        dismissProgressDialog();

        if (isPro || isTestLab()) return;

        if (!adsStarted.get()) return;

        if (!consentInformation.canRequestAds()) return;

        if (interstitialAd == null) return;

        // While paused the ad is kept. The pending and failed flags let the next
        // loadAndShowInterstitial reuse it if it is still fresh.
        if (!resumed) {
            // Not in foreground; keep the ad for later
            interstitialPending = true;
            backKeyExited = false;
            adFailed = true;
            return;
        }

        // Saved before showing, so the 120-minute interval restarts with this attempt.
        saveInterstitialTime();
        // Both callbacks drop the stored ad after use, so the next request has to load a new one.
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                lastShownTime = System.currentTimeMillis();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Both this callback and onAdDismissedFullScreenContent() drop the ad, so a shown or
                // failed ad is never reused. Only this one marks adFailed.
                interstitialAd = null;
                adFailed = true;
                Log.i("PujaAds", "onAdFailedToShow " + adError);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                adFailed = false;
            }
        });
        try {
            interstitialAd.show(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a progress dialog that closes itself after adLoadTimeout, then loads an ad meant to
     * appear about 1000 ms after the request starts.
     */
    public void showSplashAd() {
        Log.i("PujaAds", "In showSplashAd");

        if (isPro || isTestLab()) return;

        if (!adsStarted.get()) return;

        if (!consentInformation.canRequestAds()) return;

        showProgressDialog(getString(R.string.ad_loading_title), getString(R.string.please_wait),
                adLoadTimeout);
        loadAndShowInterstitial(1000, true);
    }

    /**
     * delayTime is the minimum wait from the start of the request before showing. If
     * autoShowInterstitial is false, the ad is only loaded and kept for a later call.
     */
    public void loadAndShowInterstitial(long delayTime, boolean autoShowInterstitial) {

        Log.i("PujaAds", "In loadAndShowInterstitialAd autoShow=" + autoShowInterstitial);

        if (interstitialLoading) return;

        if (isPro || isTestLab()) return;

        if (!adsStarted.get()) {
            return;
        }

        if (!consentInformation.canRequestAds()) {
            return;
        }

        // A preload stamps the interstitial time, so it counts against the interval like a show.
        if (!autoShowInterstitial) saveInterstitialTime();

        interstitialPending = false;
        adFailed = false;
        interstitialLoading = true;

        // A fresh stored ad is reused, and the show is scheduled after delayTime. This branch
        // schedules the show whatever the value of autoShowInterstitial.
        if (isInterstitialFresh()) {
            Log.i("PujaAds", "Show previously failed Interstitial Ad");
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(this::showInterstitialDelayed, delayTime);
            return;
        }

        long startTime = System.currentTimeMillis();

        // Load Interstitial Ad
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        // Zeroed so isInterstitialFresh is false while this load is in progress. The preload flag
        // is cleared and set again only if this load turns out slow.
        lastLoadedTime = 0;
        setPreloadAd(false);

        InterstitialAd.load(this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                interstitialRequest,
                new InterstitialAdLoadCallback() {

                    // Shows the loaded ad after a delay
                    private void showLoadedAd() {
                        // Reached through a handler reference once the rest of the minimum delay
                        // has passed.
                        showInterstitialAd();
                    }

                    // Handle the error that may occur.
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.i("PujaAds", "Interstitial Ad Failed: " + adError.getMessage());
                        interstitialAd = null;
                        interstitialLoading = false;
                        dismissProgressDialog();
                        // interstitialAd is null here, so shouldShowInterstitial's pending
                        // shortcut does not apply and the normal interval decides.
                        interstitialPending = true;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd loadedAd) {

                        interstitialAd = loadedAd;
                        lastLoadedTime = System.currentTimeMillis();
                        // Measures the time from the request to this callback and compares it with
                        // adLoadTimeout.
                        long loadTime = lastLoadedTime - startTime;
                        boolean slow = loadTime > adLoadTimeout;
                        Log.i("PujaAds", "Interstitial Ad loaded");
                        Log.i("PujaAds", "Load Time (msecs)=" + loadTime);
                        if(slow) {
                            // A slow load turns on preloading, so the next onMobileAdsInitialized
                            // loads an ad in the background with no delay and no auto-show.
                            setPreloadAd(true);
                            Log.i("PujaAds", "Took more than " + adLoadTimeout + " secs to load");
                        }
                        // The ad is shown only in the foreground and only after a load that was
                        // not slow; otherwise the else branch keeps it pending.
                        if (resumed && !slow) {

                            interstitialPending = false;
                            backKeyExited = isBackKeyExitUser();
                            // The preload path stops here with the ad stored and the loading guard
                            // released.
                            if(!autoShowInterstitial) {
                                interstitialLoading = false;
                                return;
                            }

                            // Example from showSplashAd: delay 1000 and load 400 leave 600 ms, so
                            // the show is posted for 600 ms; a 950 ms load leaves 50 ms, under
                            // 100, so the ad shows at once.
                            long time_left = delayTime - loadTime;
                            if (time_left < 100) {
                                Log.i("PujaAds", "Show Interstitial Ad. time_left=" + time_left);
                                showInterstitialAd();
                            } else {
                                Log.i("PujaAds", "Show  Interstitial Ad delayed. time_left=" + time_left);
                                handler.removeCallbacksAndMessages(null);
                                handler.postDelayed(this::showLoadedAd, time_left);
                            }
                        } else {
                            // Closes the splash dialog and keeps the ad pending and flagged as
                            // failed, so a later call can reuse it while it is fresh.
                            dismissProgressDialog();
                            interstitialPending = true;
                            backKeyExited = false;
                            adFailed = true;
                            interstitialLoading = false;
                        }
                    }
                }
        );

    }

    // Number of times played.
    int getPlayedCount() {
        // Defaults to 0 when nothing has been stored yet.
        return preferences.getInt(playedCountKey, 0);
    }

    // Increments the played count.
    void incrementPlayedCount() {
        // Reads the stored count and writes it back plus one, using a synchronous commit.
        preferences.edit().putInt(playedCountKey, getPlayedCount() + 1).commit();
    }

    // Removes the banner ad view and hides its area
    void hideBannerAd() {
        // Any exception, such as bannerContainer still being null before configuration, is
        // swallowed. The finally block still nulls bannerView and hides the area, so the next
        // loadBannerAd builds a fresh AdView.
        try {
            if (bannerView != null) {
                bannerView.destroy();
            }
            bannerContainer.removeAllViews();
        } catch (Exception ignored) {
        } finally {
            bannerView = null;
            hideView(R.id.adsense_banner_area);
        }
    }

    /**
     * Instead of closing the ad, this starts the purchase flow; if billing is not ready, the retry
     * message appears.
     */
    public void closeAd(View v) {
        // If user chooses to close the Ad
        launchBillingFlow();
    }

    // Returns the height of the banner ad, or 0 for Pro users.
    public int getBannerHeight() {
        // Computes the size again on each call; Pro users get 0.
        return isPro ? 0 : getBannerAdSize().getHeightInPixels(context);
    }

    // Determine the screen width to use for the ad width.
    private AdSize getBannerAdSize() {
        // The width is converted from pixels to density-independent units. For example, 1080 px at
        // density 2.75 gives 392.7, truncated to 392, and that width sets the adaptive anchored
        // size for the current orientation.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    public void configuration(SharedPreferences p) {

        // Runs before isPro is read below, so getBannerHeight sees the default false and stores
        // the full banner height.
        adSize = getBannerAdSize();
        bannerHeight = getBannerHeight();
        // Stored before loadConsentForm and initPurchasePrefs, since their callbacks read and
        // write these preferences.
        preferences = p;
        rootLayout = findViewById(R.id.base_rootLayout);
        isPro = p.getBoolean("IS_PRO", false);

        bannerContainer = findViewById(R.id.adsense_banner_area);

        // Pro users skip consent, so consentInformation stays null and adsStarted stays false for
        // them.
        if(!isPro) {
            loadConsentForm();
        }
        initPurchasePrefs();
    }


    public void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }

    public void showProgressDialog(final String title, final String message, final long displayTime) {

        // Any earlier dialog is closed first, so only one progress dialog is on screen at a time.
        dismissProgressDialog();

        progressDialog = new ProgressDialog(context);

        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // A displayTime of 0 or less leaves the dialog open until dismissProgressDialog is called.
        if (displayTime > 0) {
            new Handler().postDelayed(new Runnable() {

                public void run() {
                    dismissProgressDialog();
                }
            }, displayTime);
        }
    }

    public void resetConsentPreferences() {
        // Removes every key starting with IABTCF_, committing synchronously before recreate, so
        // the new instance finds no stored consent and asks again.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> allEntries = preferences.getAll();
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            if(entry.getKey().startsWith("IABTCF_"))
                editor.remove(entry.getKey());
        }
        editor.commit();
        recreate();
    }

    public void showPurchaseDialog() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive starts the purchase. If that throws, the activity finishes.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    try {
                        proPurchaseRequested = true;
                        launchBillingFlow();
                        return;
                    } catch (Exception e) {
                        finish();
                    }
                }
                // Neutral finishes the activity and then ends the process.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    finish();
                    System.exit(0);
                }
                // Negative clears the stored consent and recreates the activity, so the consent
                // form is offered again.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // Clear stored consent and restart
                    resetConsentPreferences();
                }
            }
        };


        // Not cancelable, so the dialog closes only through one of its three buttons.
        new AlertDialog.Builder(context)
                .setTitle(R.string.ad_support_title)
                .setMessage(R.string.ad_support_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_continue, listener)
                .setNeutralButton(R.string.dialog_exit, listener)
                .setNegativeButton(R.string.dialog_change_setting, listener)
                .show();

    }

    // Handles the result of the purchase flow.  If successful, updates preference values to
    // indicate that the pro upgrade is purchased.
    @Override
    public void f(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchases) {

        // With result code 0, only the first purchase whose b() contains "premium_upgrade" is
        // handled, and the method returns right after it. With code 0 but no match, control falls
        // through to the recreate check.
        int responseCode = billingResult.b();

        if (responseCode == 0 && !purchases.isEmpty()) { // OK

            for (com.android.billingclient.api.Purchase purchase : purchases) {
                if (!purchase.b().contains("premium_upgrade")) continue;
                handlePurchase(purchase);
                return; // entitlement handled
            }
        } else if (responseCode == 7) { // Item already owned
            showMessage(R.string.ad_support_already);
        } else {
            showMessage(R.string.retry_try_again);
        }

        // Recreating reruns configuration and consent, so after a declined or failed purchase from
        // the dialog, the user is asked again.
        if (proPurchaseRequested) recreate();
    }

    void handlePurchase(Purchase purchase) {
        // When c() is 1, IS_PRO is committed before acknowledging and recreating, so the new
        // instance starts as Pro. When c() is 2, only an informational dialog appears, and other
        // values change nothing.
        if (purchase.c() == 1) { // Purchased
            isPro = true;
            preferences.edit().putBoolean("IS_PRO", isPro).commit();
            acknowledgePurchase(purchase);

            recreate();
        } else if (purchase.c() == 2) { // Pending

            new AlertDialog.Builder(context)
                    .setTitle(R.string.pending_purchase_title)
                    .setMessage(R.string.pending_purchase_message)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
        }
    }

    private void acknowledgePurchase(Purchase purchase) {
        try {
            // Acknowledges only when c() is 1 and f() is false. The parameters come from
            // purchase.d(), the result callback is empty, and any exception is swallowed.
            if (purchase.c() == 1 &&
                    !purchase.f()) {

                s0.a_2 params =
                        s0.a_2.b()
                                .b(purchase.d())
                                .a();

                billingClient.a(params, new s0.b_2() {
                    @Override
                    public void a(com.android.billingclient.api.d_2 r1) {
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    private void queryInAppPurchases() {

        m_2 params =
                m_2.a()
                        .b("inapp")
                        .a();

        billingClient.e(params, new k_2() {
            @Override
            public void a(com.android.billingclient.api.d_2 billingResult, List<Purchase> purchasesList) {

                // When b() is not 0, the method returns early, leaving isPro and the stored flag
                // as they were.
                if (billingResult.b() != 0) return;

                // Reset first, so the flag turns true only if a "premium_upgrade" purchase with
                // c() equal to 1 is found. Otherwise a previously stored Pro flag is cleared.
                isPro = false;

                if (purchasesList != null && !purchasesList.isEmpty()) {

                    // Find active Pro entitlement
                    for (Purchase purchase : purchasesList) {
                        if (!purchase.b().contains("premium_upgrade")) continue;
                        if (purchase.c() != 1) continue;
                        isPro = true;
                        acknowledgePurchase(purchase);
                        break;
                    }
                }

                // applyProStatus rereads this value and then loads or hides the banner.
                preferences.edit().putBoolean("IS_PRO", isPro).apply();
                applyProStatus();
            }
        });
    }

    // Attach the banner view in subclass.
    abstract void attachBannerView(View adView, int gravity, int height);

    public void startAds() {

        // getAndSet returns the old value, so only the first call continues.
        if (adsStarted.getAndSet(true)) return;

        // MobileAds.initialize is started on a new thread instead of the calling one.
        new Thread(this::initMobileAds).start();
    }

    private void initMobileAds() {
        MobileAds.initialize(this, this::onMobileAdsInitialized);
    }

    private void onMobileAdsInitialized(InitializationStatus m_initializationStatus) {

        // The banner is loaded through runOnUiThread because it creates and attaches views.
        runOnUiThread(new BannerLoader(this));

        // Preloads only when the last load was slow and the interval has passed, using no delay
        // and no auto-show.
        if (isPreloadAdEnabled() && shouldShowInterstitial()) {
            Log.i("PujaAds", "Preloading Interstitial Ad...");
            loadAndShowInterstitial(0, false);
        }
    }

    // Loads and shows the banner ad, or hides it when ads can't be shown
    void loadBannerAd() {

        // Test-lab runs and Pro users get the banner area removed instead of an ad.
        if (isTestLab() || isPro) {
            hideBannerAd();
            return;
        }

        if (!adsStarted.get()) return;

        // Without consent to request ads, the banner is removed, not merely left empty.
        if (!consentInformation.canRequestAds()) {
            hideBannerAd();
            return;
        }

        // The AdView is created and attached only once and reused afterwards. hideBannerAd nulls
        // it, so the next call builds a new one.
        if (bannerView == null) {
            bannerContainer = findViewById(R.id.adsense_banner_area);

            bannerView = new AdView(this);
            bannerView.setAdSize(adSize);
            bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            bannerContainer.removeAllViews();
            bannerContainer.addView(bannerView);

            bannerHeight = getBannerHeight();
            // The container is passed with gravity 0 and the height from getBannerHeight.
            attachBannerView(bannerContainer, 0, bannerHeight);
        }
        // Show banner ad.
        bannerContainer.setVisibility(View.VISIBLE);

        // One request object is built once and reused for every banner load.
        if (adRequest == null) adRequest = new AdRequest.Builder().build();
        bannerView.loadAd(adRequest);
    }
}
