// Stand-in for the ad SDK's full-screen ad: nothing ever loads, so there is never anything to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** No ad is available here: the listener, if any, hears onAdFailedToLoad(NO_FILL) at once. */
    public void loadAd(AdRequest request) {
        // Has no ad unit id check here, while the SDK's loadAd throws IllegalStateException when
        // the id is unset.
        if (listener != null) {
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
    }
}
