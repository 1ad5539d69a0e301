/*
 * Holds one installed package's label, package name, ApplicationInfo and the mutable list, report
 * and selection state shown for it. It also builds comparators for sorting such entries.
 * comparatorFor wraps the given SortOrder values in AppInfoComparator, which tries them in the
 * order given and returns the first nonzero result, so later orders only break ties left by
 * earlier ones. The constructor does not set stats, so it must be assigned before any size getter
 * or size-based sort order runs. Both safety percentages are capped at 95.
 */
package com.ralsaro.roottoolcase;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Comparator;

public class AppInfo {
    final String tag = "roottoolcase.AppInfo";
    String label;
    String packageName;
    ApplicationInfo appInfo;
    int iconID;
    boolean selected = false;
    boolean visible = true;
    /**
     * Null until assigned after construction; getDataSize, getCodeSize and getTotalSize
     * dereference it, and the size sort orders call them.
     */
    PackageStats stats;
    int reportCount = 0;
    Drawable icon;
    /**
     * safeReports and unsafeReports feed only getSafeReportPercent, while safePercent is stored
     * separately through setSafePercent and drives the BLOATWARE_SAFETY sort.
     */
    int safeReports = 0;
    int unsafeReports = 0;
    float safePercent = 0.0f;
    int rank = -1;
    boolean active = false;
    boolean busy = false;
    boolean markedForRemoval = false;


    AppInfo(String label, String packageName, int iconID, ApplicationInfo appInfo) {
        this.label = label;
        this.packageName = packageName;
        this.iconID = iconID;
        this.appInfo = appInfo;
    }

    /**
     * The varargs array is stored as passed, so an array supplied by the caller still steers the
     * comparator if changed later. Example: comparatorFor(NAME_ASCENDING, PACKAGE_ASCENDING)
     * orders by label, ignoring case, and uses package name only for equal labels. With no orders,
     * every pair compares equal.
     */
    public static Comparator<AppInfo> comparatorFor(SortOrder... orders) {
        return new AppInfoComparator(orders);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Only an upper bound applies: 97.5 is stored as 95, 80 is kept, and a negative value is kept
     * as it is.
     */
    public void setSafePercent(float safePercent) {
        if (safePercent < 95) {
            this.safePercent = safePercent;
        } else {
            this.safePercent = 95;
        }
    }

    public void setActive(boolean active) {
        Log.d("AppInfo", label + ": " + active);

        this.active = active;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isSystemApp() {
        // check the system flag
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
    }

    public boolean isUpdatedSystemApp() {
        return (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    }

    public boolean isEnabled() {
        return appInfo.enabled;
    }


    /**
     * Sums internal and external bytes; getTotalSize adds this to the code size the same way.
     */
    public long getDataSize() {
        return stats.dataSize + stats.externalDataSize;
    }

    public long getCodeSize() {
        return stats.codeSize + stats.externalCodeSize;
    }

    public long getTotalSize() {
        return getCodeSize() + getDataSize();
    }

    public int getReportCount() {
        return reportCount;
    }

    public float getSafePercent() {
        return safePercent;
    }

    /**
     * Example: safeReports 30 and unsafeReports 10 give 100 / 40 * 30 = 75. A zero safeReports
     * returns 0 before the division.
     */
    public int getSafeReportPercent() {
        // avoid divide by zero
        if (safeReports == 0) {
            return 0;
        }

        // cap at 95%
        double total = safeReports + unsafeReports;
        // The 100.0 literal forces floating-point division, and the cast truncates: 2 safe and 1
        // unsafe give 66.67, returned as 66.
        int percent = (int) ((100.0 / total) * safeReports);
        return percent > 95 ? 95 : percent;
    }

    private static class AppInfoComparator implements Comparator<AppInfo> {
        private SortOrder[] orders;

        private AppInfoComparator(SortOrder[] orders) {
            this.orders = orders;
        }

        @Override
        public int compare(AppInfo a1, AppInfo a2) {
            // A tie reaches a break, which leaves only the switch, so the loop moves on to the
            // next order.
            for (SortOrder order : orders) {
                switch (order) {
                    case NAME_ASCENDING:
                        // Upper-casing both labels makes the order case-insensitive, so "apps" and
                        // "Apps" tie and fall through to the next order.
                        int nameResult = a1.label.toUpperCase().compareTo(a2.label.toUpperCase());
                        if (nameResult != 0) {
                            return nameResult;
                        }
                        break;
                    case NAME_DESCENDING:
                        nameResult = a2.label.toUpperCase().compareTo(a1.label.toUpperCase());
                        if (nameResult != 0) {
                            return nameResult;
                        }
                        break;
                    case PACKAGE_ASCENDING:
                        // Package names are compared case-sensitively, with no upper-casing.
                        int packageResult = a1.packageName.compareTo(a2.packageName);
                        if (packageResult != 0) {
                            return packageResult;
                        }
                        break;
                    case PACKAGE_DESCENDING:
                        packageResult = a2.packageName.compareTo(a1.packageName);
                        if (packageResult != 0) {
                            return packageResult;
                        }
                        break;
                    case APPSIZE_ASCENDING:
                        // App size means code size only, with internal and external code added
                        // together.
                        int appsizeResult = Long.compare(a1.getCodeSize(), a2.getCodeSize());
                        if (appsizeResult != 0) {
                            return appsizeResult;
                        }
                        break;
                    case APPSIZE_DESCENDING:
                        appsizeResult = Long.compare(a2.getCodeSize(), a1.getCodeSize());
                        if (appsizeResult != 0) {
                            return appsizeResult;
                        }
                        break;
                    case DATASIZE_ASCENDING:
                        int datasizeResult = Long.compare(a1.getDataSize(), a2.getDataSize());
                        if (datasizeResult != 0) {
                            return datasizeResult;
                        }
                        break;
                    case DATASIZE_DESCENDING:
                        datasizeResult = Long.compare(a2.getDataSize(), a1.getDataSize());
                        if (datasizeResult != 0) {
                            return datasizeResult;
                        }
                        break;
                    case TOTALSIZE_ASCENDING:
                        int totalsizeResult = Long.compare(a1.getTotalSize(), a2.getTotalSize());
                        if (totalsizeResult != 0) {
                            return totalsizeResult;
                        }
                        break;
                    case TOTALSIZE_DESCENDING:
                        totalsizeResult = Long.compare(a2.getTotalSize(), a1.getTotalSize());
                        if (totalsizeResult != 0) {
                            return totalsizeResult;
                        }
                        break;

                    case BLOATWARE_REPORTS:
                        // The operands are reversed so that more reports sort first: a1 with 7 and
                        // a2 with 3 gives -4, placing a1 ahead.
                        int reportsResult = a2.getReportCount() - a1.getReportCount();
                        if (reportsResult != 0) {
                            return reportsResult;
                        }
                        break;
                    case BLOATWARE_SAFETY:
                        // Higher safePercent sorts first. The difference is truncated to int, so
                        // 12.7 against 12.1 gives 0 and falls through to the report count.
                        int safetyResult = (int) (a2.getSafePercent() - a1.getSafePercent());
                        if (safetyResult != 0) {
                            return safetyResult;
                        }

                        // if not sorted, also see number of reports
                        reportsResult = a2.getReportCount() - a1.getReportCount();
                        if (reportsResult != 0) {
                            return reportsResult;
                        }
                        break;
                    // Every current SortOrder constant has its own case above, so only a constant
                    // without a case would land here, and it would be skipped.
                    default:
                        break;
                }
            }

            // Reached when every requested order ties, or when no orders were given.
            return 0;
        }
    }

    /**
     * Each ascending and descending pair differs only in operand order. Both bloatware orders
     * always sort high values first.
     */
    public enum SortOrder {
        NAME_ASCENDING,
        NAME_DESCENDING,
        PACKAGE_ASCENDING,
        PACKAGE_DESCENDING,
        APPSIZE_ASCENDING,
        APPSIZE_DESCENDING,
        DATASIZE_ASCENDING,
        DATASIZE_DESCENDING,
        TOTALSIZE_ASCENDING,
        TOTALSIZE_DESCENDING,
        BLOATWARE_REPORTS,
        BLOATWARE_SAFETY,
    }
}
