// Stand-in for the sign-in/Drive service's file id: carries nothing, as no such service is here.
package com.google.android.gms.drive;

public class DriveId {
}
