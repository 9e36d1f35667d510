/*
 * Keeps its state in the app's prefs file. RATE_FIRST_TIME is stored at the first check and starts
 * the time gate. RATE_NEXT_RUN is absent until Later is pressed and then moves the run gate.
 * RATE_DONE stops every later check. checkAndShow passes the gates in order and builds the dialog
 * only when all of them pass, and a single listener tells the three buttons apart by which.
 */
package helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.meldatia.app.puja.R;

/**
 * Asks for a store rating once the app has been used enough: RUN_COUNT (counted by the app at
 * each start) has reached the next asking run, and minMinutes have passed since the first check.
 * "Later" asks again postponeRuns starts on; "Rate" and "Never" end the asking for good. Pro
 * users are left alone.
 */
public class RatingPrompt {
    private final Context context;
    private final SharedPreferences prefs;

    public RatingPrompt(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(context.getPackageName() + ".prefs", 0);
    }

    public void checkAndShow(int minRuns, int minMinutes, final int postponeRuns, boolean isPro) {
        if (isPro || prefs.getBoolean("RATE_DONE", false)) return;

        long now = System.currentTimeMillis();
        if (!prefs.contains("RATE_FIRST_TIME")) prefs.edit().putLong("RATE_FIRST_TIME", now).apply();

        final int runCount = prefs.getInt("RUN_COUNT", 0);
        // Before any Later the gate is minRuns: with minRuns 5, the dialog cannot appear while
        // RUN_COUNT is 0 to 4.
        if (runCount < prefs.getInt("RATE_NEXT_RUN", minRuns)) return;
        // Minutes become milliseconds as a long, so the product cannot overflow an int: 30 minutes
        // is 1,800,000 ms.
        if (now - prefs.getLong("RATE_FIRST_TIME", now) < minMinutes * 60000L) return;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // Later counts from the run on which the dialog appeared: shown at run 7 with
                    // postponeRuns 5, it asks again at run 12.
                    prefs.edit().putInt("RATE_NEXT_RUN", runCount + postponeRuns).apply();
                    return;
                }
                // Rate and Never both arrive here. RATE_DONE is saved before the store is opened,
                // so a failed launch still ends the asking.
                prefs.edit().putBoolean("RATE_DONE", true).apply();
                // An exception from starting the viewer, such as no app to handle the link, is
                // dropped.
                if (which == DialogInterface.BUTTON_POSITIVE) try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
                } catch (Exception ignored) {
                }
            }
        };

        new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(R.string.rate_message)
                .setPositiveButton(R.string.rate_now, listener)
                .setNeutralButton(R.string.rate_later, listener)
                .setNegativeButton(R.string.rate_never, listener)
                .show();
    }
}
