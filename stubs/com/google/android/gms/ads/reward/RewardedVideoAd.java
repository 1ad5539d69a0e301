// Stand-in for the ad SDK's rewarded video ad: no video ever loads; a() is "is loaded", b() is "show".
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    /** Is a video loaded? Never. */
    public boolean a() {
        return false;
    }

    /** Show the loaded video: nothing is ever loaded, so nothing happens. */
    public void b() {
    }

    /** No video is available here: the listener, if any, hears the failure at once. */
    public void loadAd(String adUnitId, AdRequest request) {
        if (listener != null) {
            listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }
}
