// Stand-in for the User Messaging Platform's ConsentInformation: the update request always
// succeeds, after which ads may be requested. The IABTCF_ preferences are left untouched.
package C2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class c_2 {

    private static boolean canRequestAds;

    c_2() {
    }

    @FunctionalInterface
    public interface SuccessListener {
        void a();
    }

    @FunctionalInterface
    public interface FailureListener {
        void a(e_2 error);
    }

    /** Requests a consent information update; succeeds (posted to the main thread). */
    public void a(Activity activity, d_2 params, SuccessListener success, FailureListener failure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            canRequestAds = true;
            success.a();
        });
    }

    public boolean b() {
        return canRequestAds;
    }

    /** Test hook: ads may not be requested again until the next successful update. */
    public static void reset() {
        canRequestAds = false;
    }
}
