package com.meldatia.app.puja;

// Loads the banner ad of the given activity
class BannerLoader implements Runnable {
    final BaseAdActivity activity;
    BannerLoader(BaseAdActivity activity) {
        this.activity = activity;
    }

    /**
     * Posted via runOnUiThread, so the banner is created on the UI thread.
     */
    @Override
    public void run() {
        activity.loadBannerAd();
    }
}
