/*
 * Plain holder for a named, user-made list of package names, with an optional Google Drive file
 * id.
 */
package com.ralsaro.roottoolcase;

import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.List;

public class CustomAppList {
    public String name;
    public DriveId driveId;
    public List<String> packages = new ArrayList<>();

    public CustomAppList() {
    }

    public CustomAppList(String name) {
        this.name = name;
    }
}
