// Stand-in for Google Mobile Ads' AdError: a message.
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        // Only the message; the real toString gives JSON with code and domain.
        return message;
    }
}
