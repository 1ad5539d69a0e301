/*
 * Tests the init.d screen: its on/off switch, the script list and its popup actions, adding a
 * script, and the reboot button. Each test works in a real /system/etc/init.d directory that
 * createInitd makes and removeInitd deletes. Only the parent directories that did not exist before
 * are deleted afterwards. The static helpers here are shared with EditorActivityTest, which calls
 * createInitd, removeInitd and clickDialogButton too.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class InitdActivityTest extends AppTestCase {
    static final File INITD = new File("/system/etc/init.d");
    /**
     * Children come before parents, so removeInitd deletes /system/etc before /system; File.delete
     * removes only empty directories.
     */
    private static final File[] PARENTS = {new File("/system/etc"), new File("/system")};
    /**
     * This list is static and shared by every test that uses these helpers; createInitd refills it
     * and removeInitd empties it.
     */
    private static List<File> createdParents = new ArrayList<File>();

    /** Creates /system/etc/init.d, remembering which of its parents did not exist before. */
    static void createInitd() {
        // Existence is checked before mkdirs, because afterwards every parent exists.
        createdParents.clear();
        for (File parent : PARENTS)
            if (!parent.exists())
                createdParents.add(parent);
        // mkdirs returns false when the directory already exists, so isDirectory accepts a
        // leftover directory.
        assertTrue(INITD.mkdirs() || INITD.isDirectory());
    }

    /** Removes /system/etc/init.d and whichever of its parents createInitd made (if left empty). */
    static void removeInitd() {
        deleteAll(INITD);
        // A parent that still holds other files is kept, because delete fails on a directory that
        // is not empty.
        for (File parent : createdParents)
            parent.delete();
        createdParents.clear();
    }

    /** Writes an init.d script that leaves the given marker file when it runs. */
    static File markerScript(String name, File marker) throws IOException {
        // Any marker left from an earlier run is removed, so its existence proves this run.
        marker.delete();
        File script = new File(INITD, name);
        // An absolute path is used so the marker is found whatever the working directory of the
        // shell that runs the script.
        Files.write(script.toPath(), ("echo ran > " + marker.getAbsolutePath() + "\n")
                .getBytes(StandardCharsets.UTF_8));
        return script;
    }

    /** Clicks a button of the support AlertDialog shown last; its listener runs on the looper. */
    static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Clicks the item with the given id in the support PopupMenu shown last. */
    private static void clickPopupItem(int id) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by menu id, not by title, and only the first match is clicked.
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no popup item " + id);
    }

    @Before
    public void setUpInitd() {
        createInitd();
    }

    @After
    public void tearDownInitd() {
        removeInitd();
    }

    @Test
    public void switchIsSavedToSettingsFileAndShownWhenScreenOpens() throws IOException {
        InitdActivity activity = Robolectric.buildActivity(InitdActivity.class).setup().get();
        Switch initd = (Switch) activity.findViewById(R.id.switch_initd);
        assertFalse(initd.isChecked());

        initd.performClick();
        File file = new File(activity.getFilesDir(), "roottoolcase.properties");
        // The switch state is written to roottoolcase.properties in the app's files dir as
        // INITD=ON.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .contains("INITD=ON"));

        // a new process loads the settings file as MainActivity does at start
        MainActivity.settings = MainActivity.loadPreferences(activity);
        activity = Robolectric.buildActivity(InitdActivity.class).setup().get();
        assertTrue(((Switch) activity.findViewById(R.id.switch_initd)).isChecked());
    }

    @Test
    public void listedScriptRunsEditsAndDeletesFromItsPopup() throws IOException {
        // The marker lives under target/, resolved against the working directory.
        File marker = new File("target/initd-run-marker").getAbsoluteFile();
        File script = markerScript("50marker", marker);
        InitdActivity activity = Robolectric.buildActivity(InitdActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvInitd);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = (TextView) list.getChildAt(0).findViewById(R.id.script_name);
        assertEquals("50marker", row.getText().toString());

        list.getChildAt(0).performClick();
        clickPopupItem(R.id.menu_initd_run);
        // The Run item is expected to execute the script, which creates the marker.
        assertTrue("the script ran", marker.exists());

        list.getChildAt(0).performClick();
        clickPopupItem(R.id.menu_initd_edit);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // Edit hands the script to the editor through its static fields and marks it as not new.
        assertEquals("/system/etc/init.d/50marker", EditorActivity.scriptPath);
        assertFalse(EditorActivity.isNewScript);

        list.getChildAt(0).performClick();
        clickPopupItem(R.id.menu_initd_delete);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(script.exists());
        // After confirmation, the file is deleted and the row is removed from the adapter.
        assertEquals(0, list.getAdapter().getItemCount());
        marker.delete();
    }

    @Test
    public void addFabAsksNameAndOpensEditorForNewScript() {
        InitdActivity activity = Robolectric.buildActivity(InitdActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtScript)).setText("99new");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/system/etc/init.d/99new", EditorActivity.scriptPath);
        assertEquals("99new", EditorActivity.scriptName);
        assertTrue(EditorActivity.isNewScript);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvInitd);
        // The new name is already listed when the editor opens.
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void rebootFabRebootsOnlyAfterYes() throws IOException {
        InitdActivity activity = Robolectric.buildActivity(InitdActivity.class).setup().get();
        activity.findViewById(R.id.fabReboot).performClick();
        // Answering No must leave no reboot in the device log; only Yes issues it.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(deviceLog().contains("reboot"));

        activity.findViewById(R.id.fabReboot).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(deviceLog().contains("reboot"));
    }
}
