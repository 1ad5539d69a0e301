package com.ralsaro.roottoolcase;

/** Wrapper for obtaining library project manifest constants. */
public final class Manifest {

    /**
     * The permission name is the app package name followed by the C2D_MESSAGE suffix.
     */
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.ralsaro.roottoolcase.permission.C2D_MESSAGE";
    }
}
