/*
 * Tests the bloatware remover screen. Each test writes reports as JSON to bloatware.json in the
 * app's files folder and installs matching apps, then opens BloatwareActivity. Tests check which
 * apps the screen offers and in what order, and the safety and report figures on each row. They
 * also check selecting with the all and none buttons, and that the confirmed uninstall runs pm
 * uninstall, deletes the app's files and empties the list.
 */
package com.ralsaro.roottoolcase;

import static com.ralsaro.roottoolcase.AppManagerTest.appFile;
import static com.ralsaro.roottoolcase.AppManagerTest.install;
import static com.ralsaro.roottoolcase.AppManagerTest.newApp;
import static com.ralsaro.roottoolcase.AppManagerTest.pmCommands;
import static com.ralsaro.roottoolcase.AppManagerTest.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The bloatware remover: which reported apps it offers, and removing the selected ones. */
public class BloatwareActivityTest extends AppTestCase {
    /**
     * Idles after setup so the list, which is loaded in the background, is shown before the test
     * reads it.
     */
    static BloatwareActivity open(Intent intent) {
        BloatwareActivity activity = Robolectric.buildActivity(BloatwareActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void miscCardOpensRemoverThatUninstallsTheSelection() throws Exception {
        ApplicationInfo bloat = install(newApp("com.example.bloat", "Bloat", 4, 4));
        MiscActivity misc = Robolectric.buildActivity(MiscActivity.class).setup().get();
        // The misc screen hides the bloatware card until MainActivity has been set up once. After
        // that, a fresh MiscActivity shows it.
        assertEquals(View.GONE, misc.findViewById(R.id.card_bloat).getVisibility());
        Robolectric.buildActivity(MainActivity.class).setup();
        misc = Robolectric.buildActivity(MiscActivity.class).setup().get();
        View card = misc.findViewById(R.id.card_bloat);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        Intent intent = shadowOf(misc).getNextStartedActivity();
        assertEquals(BloatwareActivity.class.getName(), intent.getComponent().getClassName());

        BloatwareActivity activity = open(intent);
        assertEquals("1 bloatware apps found", text(activity.getWindow().getDecorView(), R.id.txtNumApps));
        View row = ((RecyclerView) activity.findViewById(R.id.rv)).getChildAt(0);
        // These figures come from the report data for com.example.bloat, since no bloatware.json
        // is written in this test.
        assertEquals("40 reports", text(row, R.id.txtReports));
        assertEquals("85% safe", text(row, R.id.txtSafe));
        CheckBox check = row.findViewById(R.id.cbRemove);

        // Pressing the remove button with nothing checked only toasts and runs no command.
        activity.findViewById(R.id.fab).performClick();
        assertEquals("No app is selected.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_all).performClick();
        idle();
        assertTrue(check.isChecked());
        activity.findViewById(R.id.btn_none).performClick();
        idle();
        assertFalse(check.isChecked());

        activity.findViewById(R.id.btn_all).performClick();
        // The log is cleared so that pmCommands shows only what the uninstall runs.
        new File(DEVICE, "log").delete(); // what the misc screen ran so far
        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(asList("pm uninstall com.example.bloat"), pmCommands());
        // Uninstall also deletes the app's folder, and the count and list then drop to zero.
        assertFalse(new File(bloat.sourceDir).getParentFile().exists());
        assertEquals("0 bloatware apps found", text(activity.getWindow().getDecorView(), R.id.txtNumApps));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void listsOnlyWellReportedSafeAppsSafestFirst() throws Exception {
        // Columns are package, total reports, safe reports and unsafe reports. An app is listed
        // only with at least 15 reports and a safe share of at least 60%. For example, edge has 6
        // of 10, which is 60%, and is kept, while risky has 59 of 100 and is dropped. An app with
        // no safe or unsafe votes is dropped.
        String[][] entries = {
                {"com.test.few", "14", "14", "0"},       // under 15 reports
                {"com.test.edge", "15", "6", "4"},       // 60% safe: listed
                {"com.test.risky", "20", "59", "41"},    // 59% safe
                {"com.test.none", "30", "0", "0"},       // no safe or unsafe reports
                {"com.test.sure", "16", "20", "0"},      // 100% safe, shown capped
                {"com.test.edge2", "30", "6", "4"},      // 60% safe, more reports
                {"com.android.settings", "50", "50", "0"}, // never offered
                {"com.test.absent", "50", "50", "0"}};   // not installed
        StringBuilder json = new StringBuilder("[");
        for (String[] e : entries) {
            // Appends one object per entry, each followed by a comma. The cast passes the row's
            // four strings as the format arguments.
            json.append(String.format("{\"package\": \"%s\", \"bloatware\": %s, \"safe\": %s, \"unsafe\": %s},", (Object[]) e));
            // Every entry but com.test.absent is installed, so that entry checks that reports for
            // missing apps are ignored.
            if (!e[0].equals("com.test.absent"))
                install(newApp(e[0], e[0], 4, 4));
        }
        // Drops the last trailing comma before closing the array.
        Files.write(appFile("bloatware.json").toPath(), (json.substring(0, json.length() - 1) + "]").getBytes());

        BloatwareActivity activity = open(new Intent());
        List<String> listed = new ArrayList<>();
        for (AppInfo app : activity.bloatwareApps)
            listed.add(app.packageName);
        // Sorted by safe share, highest first, with sure at 100%. Ties are broken by report count,
        // so edge2 with 30 reports comes before edge with 15.
        assertEquals(asList("com.test.sure", "com.test.edge2", "com.test.edge"), listed);
        assertEquals("3 bloatware apps found", text(activity.getWindow().getDecorView(), R.id.txtNumApps));
        View first = ((RecyclerView) activity.findViewById(R.id.rv)).getChildAt(0);
        // sure's real share of 100% is shown as 95%.
        assertEquals("95% safe", text(first, R.id.txtSafe));
    }

    @Test
    public void percentsAreCapped() {
        AppInfo app = new AppInfo("a", "a", 0, new ApplicationInfo());
        // With no safe or unsafe reports the percent is 0, which avoids dividing by zero.
        assertEquals(0, app.getSafeReportPercent());
        app.safeReports = 30;
        app.unsafeReports = 10;
        // 30 safe of 40 votes gives 75%. With no unsafe votes the share of 100% is capped at 95,
        // and setSafePercent caps the same way.
        assertEquals(75, app.getSafeReportPercent());
        app.unsafeReports = 0;
        assertEquals(95, app.getSafeReportPercent());
        app.setSafePercent(100);
        assertEquals(95, app.getSafePercent(), 0);
    }

    /**
     * Each package gets 20 reports with 9 safe and 1 unsafe, which is 90% and passes both limits.
     * Only the first object is preceded by "[", every later one by a comma.
     */
    static void writeReports(String... packages) throws IOException {
        StringBuilder json = new StringBuilder();
        for (String pkg : packages)
            json.append(json.length() == 0 ? "[" : ",").append("{\"package\": \"").append(pkg)
                    .append("\", \"bloatware\": 20, \"safe\": 9, \"unsafe\": 1}");
        Files.write(appFile("bloatware.json").toPath(), (json + "]").getBytes());
    }

    @Test
    public void takesTheListTheMainScreenAlreadyLoaded() throws Exception {
        ApplicationInfo bloat = install(newApp("com.test.loaded", "Loaded", 4, 4));
        writeReports("com.test.loaded");
        // Pre-filling MainActivity.installedApps simulates the main screen having loaded already.
        // The remover must then reuse that entry instead of loading the list again.
        MainActivity.installedApps = new ArrayList<>(asList(new AppInfo("Loaded", bloat.packageName, 0, bloat)));
        BloatwareActivity activity = open(new Intent());
        assertEquals("1 bloatware apps found", text(activity.getWindow().getDecorView(), R.id.txtNumApps));
        assertEquals(MainActivity.installedApps.get(0), activity.bloatwareApps.get(0));
    }

    @Test
    public void aRowWhosePackageIsGoneStillShowsItsOwnAppAndSelection() throws Exception {
        install(newApp("com.test.gone", "Gone", 4, 4));
        install(newApp("com.test.kept", "Kept", 4, 4));
        writeReports("com.test.gone", "com.test.kept");
        BloatwareActivity activity = open(new Intent());
        // The package is removed after the list has loaded. Rows must still bind to their own
        // AppInfo and keep their checked state.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.test.gone");

        activity.findViewById(R.id.btn_all).performClick();
        idle();
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv);
        for (int i = 0; i < 2; i++) {
            // Rows are fetched by adapter position, so the check does not depend on the order of
            // the RecyclerView's children.
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(activity.bloatwareApps.get(i).packageName, text(row, R.id.package_name));
            assertTrue(((CheckBox) row.findViewById(R.id.cbRemove)).isChecked());
        }
    }
}
