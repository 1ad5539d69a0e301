/*
 * Tests the build.prop editor screen against a real /system/build.prop file that each test creates
 * and that is put back afterwards. createBuildProp saves any existing file and records whether
 * /system had to be made, and restoreBuildProp, run after every test, undoes exactly that. The
 * tests drive the activity through its list, popup menus, dialogs and toolbar. They check what the
 * list shows through rows() and what was written through buildPropLines(). Dialog and popup
 * helpers idle the looper after each click, so the listeners' background work has finished before
 * anything is asserted.
 */
package com.ralsaro.roottoolcase;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BuildPropActivityTest extends AppTestCase {
    /**
     * These are plain java.io paths on the filesystem the tests run on, so creating them needs
     * write access to the root directory there.
     */
    static final File SYSTEM = new File("/system");
    static final File BUILD_PROP = new File(SYSTEM, "build.prop");
    /**
     * Set only by createBuildProp, so restoreBuildProp leaves the disk untouched in a test that
     * never created the file.
     */
    private static boolean created;
    /**
     * mkdir returns false when /system already exists, so this is true only if the helper made the
     * directory and should remove it.
     */
    private static boolean systemCreated;
    /**
     * Null means there was no build.prop before the test, so restoring deletes the file instead of
     * rewriting it.
     */
    private static byte[] savedBuildProp;

    /** Creates /system/build.prop with these lines, keeping what was there for restoreBuildProp. */
    static void createBuildProp(String... lines) throws IOException {
        created = true;
        systemCreated = SYSTEM.mkdir();
        // The original bytes are read before writeBuildProp overwrites them; later writeBuildProp
        // calls leave this saved copy alone.
        savedBuildProp = BUILD_PROP.exists() ? Files.readAllBytes(BUILD_PROP.toPath()) : null;
        writeBuildProp(lines);
    }

    static void writeBuildProp(String... lines) throws IOException {
        // Files.write with a line list truncates the file and ends every line, the last one
        // included, with the platform line separator.
        Files.write(BUILD_PROP.toPath(), asList(lines), StandardCharsets.UTF_8);
    }

    static void restoreBuildProp() throws IOException {
        if (!created)
            return;
        // Cleared first, so a second call in the same test does nothing.
        created = false;
        if (savedBuildProp != null)
            Files.write(BUILD_PROP.toPath(), savedBuildProp);
        else
            BUILD_PROP.delete();
        if (systemCreated)
            SYSTEM.delete(); // only if empty: nothing else there is touched
    }

    /** The non-blank lines of /system/build.prop (each rewrite leaves a blank line at the end). */
    static List<String> buildPropLines() throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(BUILD_PROP.toPath()));
        // This drops every empty line, not only the trailing one.
        lines.removeIf(String::isEmpty);
        return lines;
    }

    /** What the list shows, one "key=value" a row. */
    static List<String> rows(RecyclerView rv) {
        // A RecyclerView creates row views only during layout, so it is measured and laid out at
        // 1000 by 10000 pixels first; rows that fall below that height are not children and are
        // missing from the result.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 10000);
        List<String> rows = new ArrayList<>();
        // Child order is screen order, so the result reflects the current filter and sort.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.prop_key)).getText() + "="
                    + ((TextView) row.findViewById(R.id.prop_val)).getText());
        }
        return rows;
    }

    static AlertDialog dialog() {
        // The cast throws ClassCastException if the most recent dialog is not a support
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static void clickDialog(int which) {
        dialog().getButton(which).performClick();
        // Work posted by the button's listener runs before the caller goes on to assert.
        idle();
    }

    @After
    public void removeBuildProp() throws IOException {
        // An @After method also runs when the test fails, so the original build.prop is put back
        // in every case.
        restoreBuildProp();
    }

    static BuildPropActivity start() {
        // setup() takes the activity through create, start and resume, and idle() lets its first
        // load of the file finish before rows are read.
        BuildPropActivity activity = Robolectric.buildActivity(BuildPropActivity.class).setup().get();
        idle();
        return activity;
    }

    static RecyclerView list(BuildPropActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.rvBuildProp);
    }

    /** Taps the row, then the popup's item with this title. */
    static void clickRowAction(RecyclerView rv, int row, int title) {
        // Laying out first makes sure getChildAt(row) returns a view; row is a screen index in the
        // current sort order.
        rows(rv);
        rv.getChildAt(row).performClick();
        // The row click opens a popup whose content is a ListView of MenuItems, and the click's
        // target is found by its title text.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String wanted = rv.getContext().getString(title);
        // There is no break, so every item with a matching title is clicked; if none matches,
        // nothing is clicked and the test's next assertion fails.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (wanted.equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString()))
                menu.performItemClick(null, i, 0);
        idle();
    }

    static void fillDialog(String key, String value) {
        ((EditText) dialog().findViewById(R.id.txtKey)).setText(key);
        ((EditText) dialog().findViewById(R.id.txtValue)).setText(value);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void editorListsFiltersSortsAddsEditsDeletesAndOffersReboot() throws IOException {
        // The comment line must survive in the file but never appear in the list.
        createBuildProp("# build properties", "ro.b.name=beta", "ro.a.name=alpha", "dalvik.heap=256m");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.card_buildprop).performClick();
        // The intent started by the main screen's card is reused, so the editor opens the same way
        // it does in the app.
        BuildPropActivity activity = Robolectric.buildActivity(BuildPropActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        RecyclerView rv = list(activity);
        assertEquals(asList("ro.b.name=beta", "ro.a.name=alpha", "dalvik.heap=256m"), rows(rv));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        // The query "NAME" matches the lowercase "name" keys, so the filter ignores case and drops
        // dalvik.heap.
        search.setQuery("NAME", false);
        assertEquals(asList("ro.b.name=beta", "ro.a.name=alpha"), rows(rv));
        search.setQuery("", false);

        shadowOf(activity).clickMenuItem(R.id.action_sort_by_key);
        // Sorted by key: "dalvik" before "ro.a" before "ro.b".
        assertEquals(asList("dalvik.heap=256m", "ro.a.name=alpha", "ro.b.name=beta"), rows(rv));

        activity.findViewById(R.id.fab).performClick();
        fillDialog("ro.c.quote", "it's \"quoted\"");
        // The new property is listed at index 3 because "ro.c.quote" sorts after the other keys;
        // its quotes are kept verbatim.
        assertEquals("ro.c.quote=it's \"quoted\"", rows(rv).get(3));

        // In key order, row 2 is ro.b.name=beta and row 0 is dalvik.heap=256m.
        clickRowAction(rv, 2, R.string.action_edit);
        fillDialog("ro.b.name", "gamma");
        clickRowAction(rv, 0, R.string.action_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("ro.a.name=alpha", "ro.b.name=gamma", "ro.c.quote=it's \"quoted\""), rows(rv));
        // The file keeps its own order and its comment: the edited line stays in place, the
        // deleted line is gone and the added property is appended at the end.
        assertEquals(asList("# build properties", "ro.b.name=gamma", "ro.a.name=alpha",
                "ro.c.quote=it's \"quoted\""), buildPropLines());

        activity.onBackPressed();
        // After edits, Back asks to reboot, and Yes is expected to put "reboot" in the device log.
        assertEquals(activity.getString(R.string.alert_reboot_message2), message());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(deviceLog().contains("reboot"));
    }

    @Test
    public void editAndDeleteMatchTheWholeKeyAndValuesKeepTheirEquals() throws IOException {
        // "ro.config.ringtone" is a prefix of "ro.config.ringtone_2", and the third value itself
        // contains '='.
        createBuildProp("ro.config.ringtone=Oberon.ogg", "ro.config.ringtone_2=Titania.ogg",
                "dalvik.vm.dex2oat-flags=--compiler-filter=speed");
        RecyclerView rv = list(start());
        // Everything after the first '=' is kept as the value.
        assertEquals("dalvik.vm.dex2oat-flags=--compiler-filter=speed", rows(rv).get(2));

        clickRowAction(rv, 0, R.string.action_edit);
        fillDialog("ro.config.ringtone", "Umbriel.ogg");
        // Only the line whose key matches exactly is rewritten; ringtone_2 is untouched.
        assertEquals(asList("ro.config.ringtone=Umbriel.ogg", "ro.config.ringtone_2=Titania.ogg",
                "dalvik.vm.dex2oat-flags=--compiler-filter=speed"), buildPropLines());

        clickRowAction(rv, 0, R.string.action_delete);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("ro.config.ringtone_2=Titania.ogg",
                "dalvik.vm.dex2oat-flags=--compiler-filter=speed"), buildPropLines());
        assertEquals(asList("ro.config.ringtone_2=Titania.ogg",
                "dalvik.vm.dex2oat-flags=--compiler-filter=speed"), rows(rv));
    }

    @Test
    public void loadingSkipsCommentsAndLinesWithoutEqualsKeepsEmptyValuesAndRepeatedKeys() throws IOException {
        createBuildProp("# ro.comment=x", "not a property", "ro.empty=", "ro.dup=1", "ro.dup=2");
        BuildPropActivity activity = start();
        // Both ro.dup lines are listed, in file order, while the comment and the line without '='
        // are not.
        assertEquals(asList("ro.empty=", "ro.dup=1", "ro.dup=2"), rows(list(activity)));
        assertEquals("", BuildPropActivity.propValues.get("ro.empty"));
        // propValues keeps the last value of a repeated key, so three rows give two entries.
        assertEquals("2", BuildPropActivity.propValues.get("ro.dup"));
        assertEquals(2, BuildPropActivity.propValues.size());

        // With roottoolcase.su cleared and dataLoaded reset, the second start reads again; the
        // test expects the root alert toast and an empty list.
        String su = System.clearProperty("roottoolcase.su");
        try {
            BuildPropActivity.dataLoaded = false;
            activity = start();
        } finally {
            System.setProperty("roottoolcase.su", su);
        }
        assertEquals(activity.getString(R.string.alert_root), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(list(activity)).size());
    }

    @Test
    public void sortByKeyIgnoresCaseAndSortByFileRestoresFileOrder() throws IOException {
        createBuildProp("ro.b=1", "Ro.a=2", "ro.C=3");
        BuildPropActivity activity = start();
        RecyclerView rv = list(activity);
        shadowOf(activity).clickMenuItem(R.id.action_sort_by_key);
        // Case is ignored: plain String order would give Ro.a, ro.C, ro.b, because 'R' and 'C'
        // sort before lowercase letters.
        assertEquals(asList("Ro.a=2", "ro.b=1", "ro.C=3"), rows(rv));
        shadowOf(activity).clickMenuItem(R.id.action_sort_by_file);
        assertEquals(asList("ro.b=1", "Ro.a=2", "ro.C=3"), rows(rv));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The menu is prepared again so the check mark reflects the sort that is now active.
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.action_sort_by_file).isChecked());
    }

    @Test
    public void rebootPromptLaterGoesToMainWithoutRebooting() throws IOException {
        createBuildProp("ro.a=1");
        BuildPropActivity activity = start();
        // Set directly, as if an edit had been made.
        BuildPropActivity.rebootPending = true;
        activity.onBackPressed();
        // The negative button is the "later" choice: the flag is cleared and the main screen
        // opens, with no reboot.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(BuildPropActivity.rebootPending);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(deviceLog().contains("reboot"));
    }

    @Test
    public void premiumSavesRestoresAndDeletesBackups() throws IOException {
        MainActivity.isPremium = true;
        createBuildProp("ro.v=1");
        BuildPropActivity activity = start();
        activity.findViewById(R.id.fabRestore).performClick();
        assertEquals(activity.getString(R.string.alert_nobackup_message), message());

        activity.findViewById(R.id.fabSave).performClick();
        assertEquals(activity.getString(R.string.toast_save_success), ShadowToast.getTextOfLatestToast());
        // Backups are kept as files inside a build.prop directory under the app's files dir.
        File[] backups = new File(activity.getFilesDir(), "build.prop").listFiles();
        assertEquals(1, backups.length);
        // The name pattern is "build.prop_" followed by a four-digit year, two-digit fields, and a
        // double dash between the date and the time.
        assertTrue(backups[0].getName().matches("build\\.prop_\\d{4}-\\d\\d-\\d\\d--\\d\\d-\\d\\d-\\d\\d"));
        assertEquals(asList("ro.v=1"), Files.readAllLines(backups[0].toPath()));

        // The file is changed so that the restore has a visible effect.
        writeBuildProp("ro.v=2");
        activity.findViewById(R.id.fabRestore).performClick();
        assertEquals(backups[0].getName(), dialog().getListView().getAdapter().getItem(0));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(asList("ro.v=1"), buildPropLines());
        assertEquals(asList("ro.v=1"), rows(list(activity)));
        // Restoring remounts /system read-write before writing.
        assertTrue(deviceLog().contains("mount -o rw,remount /system"));

        activity.findViewById(R.id.fabRestore).performClick();
        // On the restore dialog, the negative button deletes the selected backup.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(backups[0].exists());
    }

    @Test
    public void aReloadChangesTheShownListOnlyWhenItsResultArrives() throws IOException {
        MainActivity.isPremium = true;
        createBuildProp("ro.v=1");
        BuildPropActivity activity = start();
        writeBuildProp("ro.v=1", "ro.w=2");
        activity.findViewById(R.id.fabSave).performClick();
        activity.findViewById(R.id.fabRestore).performClick();
        // There is no idle here, so the main looper can be stepped one task at a time.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the restore's click runs, and its reload reads the file in the background
        for (int i = 0; i < 10 && !deviceLog().contains("mount -o rw,remount /system"); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // At this point the file has two lines, but the adapter and propValues still hold the old
        // single entry until the reload's result is posted.
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertEquals(1, BuildPropActivity.propValues.size());
        idle();
        // Idling delivers the reload's result and the list shows both properties.
        assertEquals(asList("ro.v=1", "ro.w=2"), rows(list(activity)));
    }

    @Test
    public void backupsWithoutPremiumAskForUpgradeOrVideoAndRunOnlyAfterReward() throws IOException {
        createBuildProp("ro.v=1");
        BuildPropActivity activity = start();
        activity.findViewById(R.id.fabSave).performClick();
        assertEquals(activity.getString(R.string.alert_premium_message), message());
        // Declining the upgrade offers a video; the test expects the video-ad error toast and no
        // backup directory.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.toast_error_videoad), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(activity.getFilesDir(), "build.prop").exists());

        activity.findViewById(R.id.fabRestore).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Choosing upgrade starts the main screen with the extra that opens the purchase dialog.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("shouldShowPurchaseDialog", false));

        activity.onRewarded(null);
        activity.c();
        assertEquals(activity.getString(R.string.alert_nobackup_message), message());
    }
}
