/*
 * Tests the installed-app list screen: sorting and size display, search filtering, the row popup,
 * and the multi-select freeze and uninstall actions. Each test creates real APK and data files
 * under APPS and registers them with the shadow package manager through newApp and install. It
 * then builds AppManager, idles the main looper so loading finishes, and drives the UI by clicking
 * rows and popup items. Results are checked in three places: the adapter's items, the device log
 * of pm commands, and the app's own files frozen_apps and removed_sysapps.
 */
package com.ralsaro.roottoolcase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The app list: installed apps with sizes, search, the row popup and multi-select actions. Its
 * helpers install apps whose files live under target/ and click the support popup's items.
 */
public class AppManagerTest extends AppTestCase {
    /**
     * Absolute path, so sourceDir and dataDir stay valid whatever working directory the code under
     * test resolves against.
     */
    static final File APPS = new File("target/appmanager-apps").getAbsoluteFile();

    /** An app whose APK (apkKb) and data file (dataKb) are real files under APPS; not installed yet. */
    static ApplicationInfo newApp(String pkg, String label, int apkKb, int dataKb) throws IOException {
        // Each package gets its own folder, and it is wiped first so sizes from an earlier run
        // cannot add to this one.
        File dir = new File(APPS, pkg);
        deleteAll(dir);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        // The APK sits one level below the package folder. The system-app uninstall test relies on
        // this when it checks that the APK's parent folder is unmounted and removed.
        ai.sourceDir = new File(dir, "app/base.apk").getPath();
        ai.dataDir = new File(dir, "data").getPath();
        writeRandom(new File(ai.sourceDir), apkKb);
        // The data size comes from a single file under data/files, so a data size of 3072 KB shows
        // as 3.0 MB.
        writeRandom(new File(ai.dataDir, "files/f"), dataKb);
        return ai;
    }

    /**
     * Registers a one-package PackageInfo with version 1.0 and returns the same ApplicationInfo,
     * so calls can be chained with newApp.
     */
    static ApplicationInfo install(ApplicationInfo ai) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = ai.packageName;
        pi.versionName = "1.0";
        pi.applicationInfo = ai;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        return ai;
    }

    /**
     * Writes exactly kb * 1024 bytes. For example, 2048 gives 2,097,152 bytes, which the list
     * shows as 2.0 MB.
     */
    static void writeRandom(File file, int kb) throws IOException {
        byte[] bytes = new byte[kb * 1024];
        // Seeding with the size makes the content the same on every run.
        new Random(kb).nextBytes(bytes);
        // Creates missing folders, such as app/ or data/files/, before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /**
     * Resolves a name in the app's private files folder, where frozen_apps, removed_sysapps and
     * bloatware.json are kept.
     */
    static File appFile(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Clicks the item of the support PopupMenu window shown last, as a tap on its row does. */
    static void clickPopupItem(Activity activity, int itemId) {
        // The last window added to the window manager is taken to be the popup just shown.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View view = windows.get(windows.size() - 1);
        // Descends through first children until it reaches the menu's ListView. If a non-group
        // view comes first, the cast fails.
        while (!(view instanceof ListView))
            view = ((ViewGroup) view).getChildAt(0);
        ListView list = (ListView) view;
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == itemId) {
                // Passes the menu item id as the row id, then idles so that work posted by the
                // click has finished before the caller asserts.
                list.performItemClick(list.getChildAt(i), i, itemId);
                idle();
                return;
            }
        }
        // Reached when the popup shows no item with that id, so the test fails with a clear
        // message instead of doing nothing.
        throw new AssertionError("no visible popup item " + itemId);
    }

    /** The labels of the apps the list shows, in order. */
    static List<String> labels(AppManager manager) {
        List<String> labels = new ArrayList<>();
        // Reads the adapter's current items, so the result reflects any active search filter.
        for (AppInfo app : manager.adapter.items)
            labels.add(app.label);
        return labels;
    }

    /**
     * Keeps only the log lines that begin with "pm ", in the order the device received them.
     */
    static List<String> pmCommands() throws IOException {
        List<String> pm = new ArrayList<>();
        for (String line : deviceLog())
            if (line.startsWith("pm "))
                pm.add(line);
        return pm;
    }

    @Test
    public void listsAppsWithSizesFiltersAndActsOnSelection() throws Exception {
        // Beta is installed first and has the larger APK, so the expected alphabetical order
        // cannot come from install order.
        install(newApp("com.test.beta", "Beta tool", 2048, 1024));
        install(newApp("com.test.alpha", "alpha notes", 1024, 3072));
        // setup() runs the activity through create, start and resume. The following idle lets the
        // loaded list reach the adapter.
        AppManager activity = Robolectric.buildActivity(AppManager.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.rv);

        // sorted by name whatever the case, with the APK's and du's sizes
        assertEquals(asList("alpha notes", "Beta tool", "Root Tools"), labels(activity));
        View row = rv.getChildAt(0);
        assertEquals("alpha notes", text(row, R.id.app_name));
        // The 1024 KB APK is shown as 1.0 MB.
        assertEquals("App: 1.0 MB", text(row, R.id.app_size));
        assertEquals("Data: 3.0 MB", text(row, R.id.data_size));

        TextView search = activity.findViewById(R.id.txt_search);
        // Upper-case "BETA" still matches "Beta tool", so the filter ignores case. No idle is
        // needed before counting because the adapter updates at once.
        search.setText("BETA");
        assertEquals(1, activity.adapter.getItemCount());
        assertEquals("com.test.beta", activity.adapter.items.get(0).packageName);
        // Clearing the search restores the whole list, and idle lets the RecyclerView lay its rows
        // out again before they are clicked.
        search.setText("");
        idle();

        // A plain tap on a row opens its popup, and the details item starts AppActivity. The app
        // is handed over through the static AppActivity.info.
        rv.getChildAt(0).performClick();
        clickPopupItem(activity, R.id.menu_app_details);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.test.alpha", AppActivity.info.packageName);

        // Choosing multi-select from the popup selects the tapped row, so the count starts at 1.
        // Each further tap then toggles a row.
        rv.getChildAt(0).performClick();
        clickPopupItem(activity, R.id.menu_app_multiselect);
        TextView count = activity.findViewById(R.id.txt_count);
        assertEquals("1 selected", count.getText().toString());
        rv.getChildAt(1).performClick();
        assertEquals("2 selected", count.getText().toString());

        // While selection mode is on, the popup is opened directly and its action applies to every
        // selected row, in list order.
        activity.showPopupContext(rv.getChildAt(1));
        clickPopupItem(activity, R.id.menu_app_freeze);
        // Freezing runs one pm disable per selected app, in list order. It also writes the
        // frozen_apps list, toasts the count and leaves selection mode.
        assertEquals(asList("pm disable com.test.alpha", "pm disable com.test.beta"), pmCommands());
        assertEquals(asList("com.test.alpha", "com.test.beta"), Files.readAllLines(appFile("frozen_apps").toPath()));
        assertEquals("2 apps processed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, count.getVisibility());

        // The toolbar's up button leads back to MainActivity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appUninstalledDuringASearchStaysOutOfTheWholeList() throws Exception {
        // Only Cam Pro matches "cam", so the filtered list's first row is Cam Pro.
        install(newApp("com.test.cam", "Cam Pro", 4, 4));
        install(newApp("com.test.notes", "Notes", 4, 4));
        AppManager manager = Robolectric.buildActivity(AppManager.class).setup().get();
        idle();
        TextView search = manager.findViewById(R.id.txt_search);
        search.setText("cam");
        idle();
        ((RecyclerView) manager.findViewById(R.id.rv)).getChildAt(0).performClick();
        clickPopupItem(manager, R.id.menu_app_details);
        // AppActivity is built separately because the started intent is not run automatically. It
        // picks up the app from AppActivity.info, which the details click set.
        AppActivity details = Robolectric.buildActivity(AppActivity.class).setup().get();
        details.findViewById(R.id.button_uninstall).performClick();
        AppActivityTest.confirm();
        assertEquals("Cam Pro was uninstalled.", ShadowToast.getTextOfLatestToast());

        // After the search is cleared, the whole list must not bring back the app that was
        // uninstalled while the filter was active.
        search.setText("");
        assertEquals(asList("Notes", "Root Tools"), labels(manager));
    }

    @Test
    public void multiSelectFlipsFreezeStateAndRecordsRemovedSystemApps() throws Exception {
        // Alpha starts frozen, both disabled and listed in frozen_apps. Beta starts enabled but
        // flagged as a system app.
        Files.write(appFile("frozen_apps").toPath(), "com.test.alpha\n".getBytes());
        ApplicationInfo alpha = newApp("com.test.alpha", "Alpha", 4, 4);
        alpha.enabled = false;
        install(alpha);
        ApplicationInfo beta = newApp("com.test.beta", "Beta", 4, 4);
        beta.flags |= ApplicationInfo.FLAG_SYSTEM;
        install(beta);
        AppManager activity = Robolectric.buildActivity(AppManager.class).setup().get();
        idle();
        RecyclerView rv = activity.findViewById(R.id.rv);

        // Runs the same select-both sequence twice, first freezing and then uninstalling. Rows 0
        // and 1 are Alpha and Beta.
        for (int action : new int[]{R.id.menu_app_freeze, R.id.menu_app_uninstall}) {
            rv.getChildAt(0).performClick();
            clickPopupItem(activity, R.id.menu_app_multiselect);
            rv.getChildAt(1).performClick();
            activity.showPopupContext(rv.getChildAt(1));
            clickPopupItem(activity, action);
        }
        // Freezing flips each app's state: disabled Alpha is enabled and enabled Beta is disabled.
        // Uninstalling then removes both.
        assertEquals(asList("pm enable com.test.alpha", "pm disable com.test.beta",
                "pm uninstall com.test.alpha", "pm uninstall com.test.beta"), pmCommands());
        // After the flip only Beta remains frozen. Of the two removed apps, only the system app
        // Beta is recorded in removed_sysapps.
        assertEquals(asList("com.test.beta"), Files.readAllLines(appFile("frozen_apps").toPath()));
        assertEquals(asList("com.test.beta"), Files.readAllLines(appFile("removed_sysapps").toPath()));
        // Only Root Tools is left in the list.
        assertEquals(1, activity.adapter.getItemCount());
        // Removing the system app unmounts its APK folder and deletes it.
        assertTrue(deviceLog().contains("umount " + new File(beta.sourceDir).getParent()));
        assertFalse(new File(beta.sourceDir).getParentFile().exists());
    }

    @Test
    public void aRowWhosePackageIsGoneStillShowsItsOwnApp() throws Exception {
        install(newApp("com.test.alpha", "Alpha", 4, 4));
        install(newApp("com.test.beta", "Beta", 4, 4));
        AppManager manager = Robolectric.buildActivity(AppManager.class).setup().get();
        idle();
        // The package is removed after the list has loaded, so the row binds from the AppInfo it
        // already holds and not from a new package lookup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.test.beta");
        ((TextView) manager.findViewById(R.id.txt_search)).setText("beta");
        idle();
        View row = ((RecyclerView) manager.findViewById(R.id.rv)).getChildAt(0);
        assertEquals("com.test.beta", text(row, R.id.package_name));
    }

    @Test
    public void sizeOrdersHoldForAppsOfSeveralGigabytes() {
        // Apps built directly, with no activity, to check the comparators alone.
        AppInfo small = new AppInfo("small", "a", 0, new ApplicationInfo());
        AppInfo large = new AppInfo("large", "b", 0, new ApplicationInfo());
        small.stats = new android.content.pm.PackageStats("a");
        large.stats = new android.content.pm.PackageStats("b");
        // 1L << 30 is 1 GiB. 5L << 30 is 5,368,709,120 bytes, which is above Integer.MAX_VALUE.
        // Each order therefore holds only if the size comparison does not truncate to int.
        small.stats.codeSize = small.stats.dataSize = 1L << 30;
        large.stats.codeSize = large.stats.dataSize = 5L << 30;
        // Ascending orders must put small before large, and descending orders the reverse. Each
        // order's name labels a failing assertion.
        for (AppInfo.SortOrder order : new AppInfo.SortOrder[]{AppInfo.SortOrder.APPSIZE_ASCENDING,
                AppInfo.SortOrder.DATASIZE_ASCENDING, AppInfo.SortOrder.TOTALSIZE_ASCENDING})
            assertTrue(order.name(), AppInfo.comparatorFor(order).compare(small, large) < 0);
        for (AppInfo.SortOrder order : new AppInfo.SortOrder[]{AppInfo.SortOrder.APPSIZE_DESCENDING,
                AppInfo.SortOrder.DATASIZE_DESCENDING, AppInfo.SortOrder.TOTALSIZE_DESCENDING})
            assertTrue(order.name(), AppInfo.comparatorFor(order).compare(small, large) > 0);
    }
}
