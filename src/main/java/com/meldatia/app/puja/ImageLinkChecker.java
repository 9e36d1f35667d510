/*
 * Sends a HEAD request on a worker thread and posts loadImageUrl back to the UI thread only when
 * the reply names an image type. A missing type, any other type or any exception leaves the link
 * unused.
 */
package com.meldatia.app.puja;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs off the UI thread: asks a link of unknown type for its content type, and hands an image
 * to loadImageUrl on the UI thread.
 */
class ImageLinkChecker implements Runnable {
	final PujaActivity activity;
	final String url;

	ImageLinkChecker(PujaActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getContentType opens the connection itself, so the request goes out here and waits
			// at most the two 10-second timeouts.
			String type = connection.getContentType();
			connection.disconnect();
			// The prefix test accepts any image subtype, for example image/png or image/jpeg.
			if (type != null && type.startsWith("image/")) activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.loadImageUrl(url);
				}
			});
		} catch (Exception ex) {
		}
	}
}
