// Stand-in for the ad SDK's reward description handed to onRewarded.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
