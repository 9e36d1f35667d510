// Stand-in for the User Messaging Platform's UserMessagingPlatform: one consent information, and no
// consent form ever needs showing.
package C2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {

    private static final c_2 information = new c_2();

    private f_2() {
    }

    @FunctionalInterface
    public interface FormDismissedListener {
        void a(e_2 error);
    }

    public static c_2 a(Context context) {
        return information;
    }

    /** Loads and shows the form if required: never required, so reports no error (posted). */
    public static void b(Activity activity, FormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.a(null));
    }
}
