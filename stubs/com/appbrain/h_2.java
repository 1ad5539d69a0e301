// Stand-in for the remote-config/ad service's interstitial builder: nothing ever loads, so show
// reports false and the close action never runs.
package com.appbrain;

import android.content.Context;

public final class h_2 {
    private a_2 placement;
    private Runnable onClose;

    private h_2() {
    }

    public static h_2 a() {
        return new h_2();
    }

    /** Sets the ad placement. */
    public void a(a_2 placement) {
        this.placement = placement;
    }

    /** Sets the action to run when a shown ad is closed. */
    public void a(Runnable onClose) {
        this.onClose = onClose;
    }

    /** Preloads an ad: none is available here, so nothing is loaded. */
    public void a(Context context) {
    }

    /** Shows the interstitial: no ad is available, so nothing is shown and this returns false. */
    public boolean c(Context context) {
        return false;
    }
}
