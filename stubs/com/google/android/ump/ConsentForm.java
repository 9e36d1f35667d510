// Stand-in for the User Messaging Platform's ConsentForm: only its dismissed listener.
package com.google.android.ump;

public class ConsentForm {

    private ConsentForm() {
    }

    @FunctionalInterface
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
