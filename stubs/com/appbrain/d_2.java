// Stand-in for the remote-config/ad service's settings: no remote values here, so every lookup
// answers its default.
package com.appbrain;

public final class d_2 {
    private static final d_2 INSTANCE = new d_2();

    private d_2() {
    }

    public static d_2 a() {
        return INSTANCE;
    }

    /** Looks up a remote setting; none exist here, so this is always defaultValue. */
    public String a(String key, String defaultValue) {
        return defaultValue;
    }
}
