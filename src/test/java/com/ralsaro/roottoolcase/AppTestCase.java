/*
 * Base class for the app's Robolectric tests. Before each test it resets the app's static fields,
 * empties the device folder and makes AsyncTask work run on the calling thread. Helpers read the
 * command log that the device folder collects, write answers the device returns, and run the main
 * looper's queued tasks.
 */
package com.ralsaro.roottoolcase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared set-up of the app's tests: the app's static state as a fresh process has it, an empty
 * stand-in device (its folder comes from the build) and AsyncTasks that run their background part
 * at once, so each test reads the results right after idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * The device folder comes from the ROOTTOOLCASE_DEVICE environment variable. If the variable
     * is unset, the File constructor throws a NullPointerException when the class loads.
     */
    static final File DEVICE = new File(System.getenv("ROOTTOOLCASE_DEVICE"));

    @Before
    public void resetApp() throws IOException {
        // Makes AsyncTask background work run on the calling thread, so only the main-looper part
        // is left for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Static fields survive from one test to the next in the same run, so each one is set back
        // to the value the tests expect at start.
        MainActivity.isPremium = false;
        MainActivity.storageGranted = true;
        MainActivity.rootAvailable = true;
        MainActivity.licenseChecked = false;
        MainActivity.adbOverTcpEnabled = false;
        MainActivity.settings = null;
        MainActivity.prefs = null;
        MainActivity.installedApps = null;
        MainActivity.appListError = false;
        AppManager.scrollPosition = 0;
        BuildPropActivity.rebootPending = false;
        BuildPropActivity.sortMode = BuildPropActivity.SortMode.SORT_ORIGINAL;
        BuildPropActivity.dataLoaded = false;
        BuildPropActivity.propValues = null;
        BillingService.setPurchasedForTest(false);
        // Emptying and recreating the folder clears the previous test's log and answers.
        deleteAll(DEVICE);
        DEVICE.mkdirs();
    }

    /**
     * Deletes depth-first, because File.delete fails on a folder that still has entries. listFiles
     * returns null for a plain file or a missing path, and failed deletes are ignored.
     */
    static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteAll(child);
        file.delete();
    }

    /** Command lines the stand-in device's programs received, in order. */
    static List<String> deviceLog() throws IOException {
        File log = new File(DEVICE, "log");
        // Returns an empty list when no command has run yet, so callers need not check that the
        // log exists.
        return log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
    }

    /** Sets what the stand-in device answers, e.g. "getenforce" or "dumpsys/activity_recents". */
    static void writeDevice(String name, String content) throws IOException {
        File file = new File(DEVICE, name);
        // Creates parent folders so names with a slash, such as dumpsys/activity_recents, work.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static void idle() {
        // Runs everything queued on the main looper, including posted results of AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
