/*
 * Drives the details screen the way a user reaches it. tapFirstApp opens AppManager, waits for the
 * load and taps row 0, which hands that app to AppActivity, then a new AppActivity is built to
 * read it. The tests check the sizes shown, freezing and unfreezing against the frozen_apps file,
 * cache and data clearing, and uninstalling a user app, a plain system app and an updated system
 * app. Helpers from AppManagerTest install fake packages and return the pm commands that were run.
 */
package com.ralsaro.roottoolcase;

import static com.ralsaro.roottoolcase.AppManagerTest.appFile;
import static com.ralsaro.roottoolcase.AppManagerTest.install;
import static com.ralsaro.roottoolcase.AppManagerTest.newApp;
import static com.ralsaro.roottoolcase.AppManagerTest.pmCommands;
import static com.ralsaro.roottoolcase.AppManagerTest.text;
import static com.ralsaro.roottoolcase.AppManagerTest.writeRandom;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** One app's details screen, reached the way the list hands an app over, and its root actions. */
public class AppActivityTest extends AppTestCase {
    /** Opens the list and taps the first row, which hands its app and adapter to AppActivity. */
    static AppManager tapFirstApp() {
        AppManager manager = Robolectric.buildActivity(AppManager.class).setup().get();
        // The list loads in an AsyncTask, so the looper must be idled before row 0 exists.
        idle();
        ((RecyclerView) manager.findViewById(R.id.rv)).getChildAt(0).performClick();
        idle();
        return manager;
    }

    /**
     * Clicks the positive button of the newest dialog, then idles so the work it starts can
     * finish.
     */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void showsSizesAndFreezesClearsAndUninstalls() throws Exception {
        // frozen_apps starts with another package, so the test can see the new one appended after
        // it rather than replacing it.
        Files.write(appFile("frozen_apps").toPath(), "com.test.old\n".getBytes());
        ApplicationInfo app = install(newApp("com.test.notes", "Notes", 2048, 2048));
        File cache = new File(app.dataDir, "cache");
        writeRandom(new File(cache, "c"), 3072);
        AppManager manager = tapFirstApp();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();

        // data is du of the data folder less its cache
        assertTrue(text(screen, R.id.detail_meminfo_apk).endsWith(".2.0 MB"));
        assertTrue(text(screen, R.id.detail_meminfo_data).endsWith(".2.0 MB"));
        assertTrue(text(screen, R.id.detail_meminfo_cache).endsWith(".3.0 MB"));

        screen.findViewById(R.id.button_freeze).performClick();
        idle();
        // After the freeze the button text flips, and the package is written after the existing
        // line.
        assertEquals("Unfreeze", text(screen, R.id.button_freeze));
        assertEquals(asList("com.test.old", "com.test.notes"), Files.readAllLines(appFile("frozen_apps").toPath()));

        screen.findViewById(R.id.button_cache).performClick();
        idle();
        assertFalse(cache.exists());
        assertTrue(text(screen, R.id.detail_meminfo_cache).endsWith(".0.0 KB"));

        screen.findViewById(R.id.button_data).performClick();
        confirm();
        screen.findViewById(R.id.button_uninstall).performClick();
        confirm();
        // The pm commands must be exactly these three, in the order the buttons were pressed.
        assertEquals(asList("pm disable com.test.notes", "pm clear com.test.notes", "pm uninstall com.test.notes"), pmCommands());
        assertFalse(new File(app.sourceDir).getParentFile().exists());
        // An uninstall from the details screen also updates the list's adapter, leaving one row.
        assertEquals(1, manager.adapter.getItemCount());
        assertEquals("Root Tools", manager.adapter.items.get(0).label);
        assertEquals("Notes was uninstalled.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void frozenAppIsUnfrozenAndForgotten() throws Exception {
        // The app starts disabled and listed in frozen_apps, so the freeze button must enable it.
        Files.write(appFile("frozen_apps").toPath(), "com.test.notes\n".getBytes());
        ApplicationInfo app = newApp("com.test.notes", "Notes", 4, 4);
        app.enabled = false;
        install(app);
        tapFirstApp();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.appinfo_disabled).getVisibility());

        screen.findViewById(R.id.button_freeze).performClick();
        idle();
        assertEquals(asList("pm enable com.test.notes"), pmCommands());
        assertEquals("Freeze", text(screen, R.id.button_freeze));
        assertEquals(View.GONE, screen.findViewById(R.id.appinfo_disabled).getVisibility());
        // Unfreezing removes the only line, leaving the file with no lines.
        assertEquals(0, Files.readAllLines(appFile("frozen_apps").toPath()).size());
    }

    @Test
    public void systemAppsAreRemovedWithTheirFolderOrHandedToTheSystem() throws Exception {
        // A plain system app is removed by remounting its folder writable, uninstalling it and
        // unmounting, and it is recorded in removed_sysapps. An updated system app goes instead to
        // the system's package uninstaller.
        ApplicationInfo system = newApp("com.test.sys", "A system", 4, 4);
        system.flags |= ApplicationInfo.FLAG_SYSTEM;
        install(system);
        ApplicationInfo updated = newApp("com.test.upd", "B updated", 4, 4);
        updated.flags |= ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        install(updated);
        AppManager manager = tapFirstApp();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.findViewById(R.id.button_uninstall).performClick();
        confirm();
        String dir = new File(system.sourceDir).getParent();
        // deviceLog holds every shell command, so the remount and unmount around the uninstall are
        // checked too.
        assertTrue(deviceLog().containsAll(asList("mount -o rw,remount " + dir, "pm uninstall com.test.sys", "umount " + dir)));
        assertFalse(new File(dir).exists());
        assertEquals(asList("com.test.sys"), Files.readAllLines(appFile("removed_sysapps").toPath()));
        assertEquals("com.test.sys", AppManager.bloatwarePackage);

        // an updated system app goes to the system's uninstaller, without a dialog
        ((RecyclerView) manager.findViewById(R.id.rv)).getChildAt(0).performClick();
        // Labels sort "A system" first, so the first tap opened it; with it gone, the tap above
        // opened "B updated".
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        activity.findViewById(R.id.button_uninstall).performClick();
        idle();
        Intent delete = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.test.upd", delete.getDataString());
        // No further pm command ran: the system uninstaller handles this app instead of the root
        // shell.
        assertEquals(asList("pm uninstall com.test.sys"), pmCommands());
    }
}
