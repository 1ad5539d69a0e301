// Stand-in for the remote-config/ad service's ad placement ids.
package com.appbrain;

public final class a_2 {
    public static final a_2 e = new a_2();

    private a_2() {
    }
}
