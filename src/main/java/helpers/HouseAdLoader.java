/*
 * load reads both settings on the calling thread. When an image address is set, it starts one
 * background thread that downloads and decodes the picture into bannerBitmap. getBannerBitmap
 * returns null until that thread finishes, and stays null if the thread fails. getTargetUrl holds
 * its value as soon as load returns.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client of the house-ad service: fetches the banner picture shown in the exit dialog. The
 * picture's address and the link it leads to are the settings HOUSE_AD_IMAGE_URL and
 * HOUSE_AD_TARGET_URL in the app's prefs, empty by default; with no address nothing is fetched
 * and the dialog shows its bundled picture.
 */
public class HouseAdLoader {
    public static final String imageUrlKey = "HOUSE_AD_IMAGE_URL";
    public static final String targetUrlKey = "HOUSE_AD_TARGET_URL";

    /**
     * volatile because the download thread writes it while other threads read it through
     * getBannerBitmap.
     */
    private volatile Bitmap bannerBitmap = null;
    private String targetUrl = "";

    public void load(Context context) {
        // Same file name and mode 0 (private) as RatingPrompt, so both read the app's own prefs.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + ".prefs", 0);
        final String imageUrl = prefs.getString(imageUrlKey, "");
        targetUrl = prefs.getString(targetUrlKey, "");
        if (imageUrl.isEmpty()) return;

        // off the UI thread; the bitmap stays null until it has loaded
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection)new URL(imageUrl).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        // decodeStream returns null for data it cannot decode, so a bad picture
                        // leaves the banner null, just as a network failure does.
                        bannerBitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        // The stream is closed by the try-with-resources before this disconnect
                        // runs, whether or not decoding succeeded.
                        connection.disconnect();
                    }
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    public Bitmap getBannerBitmap() {
        return bannerBitmap;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
