/*
 * Pairs a title and a Google Drive DriveId with a list of string entries, which both constructors
 * start empty.
 */
package com.ralsaro.roottoolcase;

import com.google.android.gms.drive.DriveId;

import java.util.ArrayList;
import java.util.List;

public class DriveEntry {
    public List<String> entries;
    public DriveId driveId;
    public String title;

    public DriveEntry() {
        this.entries = new ArrayList<>();
    }

    public DriveEntry(String title){
        this.title=title;
        this.entries=new ArrayList<>();
    }
}
