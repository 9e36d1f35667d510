// Stand-in for the User Messaging Platform's ConsentInformation: the update request always
// succeeds, after which ads may be requested. The IABTCF_ preferences are left untouched.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    /**
     * Held only in memory; the real value survives app restarts.
     */
    private static boolean canRequestAds;

    ConsentInformation() {
    }

    @FunctionalInterface
    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    @FunctionalInterface
    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /** Succeeds (posted to the main thread). */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener success,
                                         OnConsentInfoUpdateFailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // Always true here; the real value follows the consent status gathered.
            canRequestAds = true;
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return canRequestAds;
    }

    /** Test hook: ads may not be requested again until the next successful update. */
    public static void reset() {
        canRequestAds = false;
    }
}
