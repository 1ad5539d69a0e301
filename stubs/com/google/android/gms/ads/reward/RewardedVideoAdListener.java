// Stand-in for the ad SDK's rewarded video listener. The short names a() to f() are the ones the
// app's implementation overrides; this stand-in only ever calls onRewardedVideoAdFailedToLoad.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void a();

    void b();

    void c();

    void d();

    void e();

    void f();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
