/*
 * Drives SplashActivity through each outcome of root and storage permission, and checks what it
 * passes on to MainActivity. Whether root is available depends on the roottoolcase.su property,
 * which the RootShell stub reads; the commands sent to the device are checked through deviceLog().
 * Storage is granted or denied through the Robolectric shadow of the application and through
 * onRequestPermissionsResult. Results are read from MainActivity's static rootAvailable and
 * storageGranted, and from the next started activity. Each test first creates the data directory
 * where the splash stages 7za, and afterwards removes only the part it created.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

public class SplashActivityTest extends AppTestCase {
    /**
     * Both storage permissions, in the order the splash requests them. The second test checks
     * index 1 of the request against WRITE_EXTERNAL_STORAGE.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /** The splash stages 7za in the app's data directory, named by its device path. */
    static final File DATA_DIR = new File("/data/data/com.ralsaro.roottoolcase");
    /**
     * The topmost directory on DATA_DIR's path that this test created, or null when nothing was
     * created. Because of this, teardown never deletes directories that existed before the test.
     */
    private File createdTop;

    @Before
    public void createDataDir() {
        // Walks up to the highest missing ancestor. On a machine with no /data, the loop moves
        // from DATA_DIR to /data/data and then to /data, and stops there because / exists.
        createdTop = DATA_DIR;
        while (!createdTop.getParentFile().exists())
            createdTop = createdTop.getParentFile();
        // The directory can only already exist when it is DATA_DIR itself. In that case, or when
        // mkdirs fails, nothing was created and nothing will be removed.
        if (createdTop.exists() || !DATA_DIR.mkdirs())
            createdTop = null;
    }

    @After
    public void removeDataDir() {
        if (createdTop != null)
            deleteAll(createdTop);
    }

    @Test
    public void checksRootCopies7zaAndOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted before the splash starts, so the splash goes straight on to root and
        // the 7za copy without asking.
        shadowOf(app).grantPermissions(STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();

        // With roottoolcase.su set, the RootShell stub runs id -u through that su, and its answer
        // gives rootAvailable true.
        assertTrue(MainActivity.rootAvailable);
        // /system/bin/7za is missing, so the copy ran through the root shell
        assertTrue(deviceLog().contains("mount -o rw,remount /system"));
        // The copy remounts /system read-write and afterwards back to read-only; both commands are
        // checked.
        assertTrue(deviceLog().contains("mount -o ro,remount /system"));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting MainActivity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutRootAndStorageTheMainScreenWarns() {
        // With the property cleared, RootShell reports no root and runs nothing. The old value is
        // saved so that finally can restore it for the other tests.
        String su = System.clearProperty("roottoolcase.su");
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            idle();
            assertFalse(MainActivity.rootAvailable);
            // the splash asks for storage and waits for the answer
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[1]);
            // The permission dialog counts as a started activity, and getNextStartedActivity
            // consumes it. The null that follows therefore means MainActivity has not been started
            // yet.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
            assertEquals(null, shadowOf(splash).getNextStartedActivity());

            // Both permissions are denied. The splash still moves on to MainActivity, with
            // storageGranted false.
            splash.onRequestPermissionsResult(1, STORAGE,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertFalse(MainActivity.storageGranted);
            Intent next = shadowOf(splash).getNextStartedActivity();
            // Starts MainActivity from the very intent the splash sent, to see how it shows both
            // flags.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            TextView warning = (TextView) main.findViewById(R.id.txt_warning);
            assertEquals(View.VISIBLE, warning.getVisibility());
            // The two warnings each take one line, no-root first, joined by a newline.
            assertEquals(main.getString(R.string.main_no_root) + "\n" + main.getString(R.string.main_no_storage),
                    warning.getText().toString());
        } finally {
            System.setProperty("roottoolcase.su", su);
        }
    }

    @Test
    public void storageGrantedInTheDialogStillInstalls7za() throws Exception {
        // Storage is not granted at start here, so the splash asks for it first.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // Grants the permissions in the shadow application as well, so that any later permission
        // check agrees with the granted result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The 7za copy runs after the answer, so pending work must run before the log is checked.
        idle();
        // the 7za copy ran through the root shell
        assertTrue(deviceLog().contains("mount -o rw,remount /system"));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingAndComingBackWhileAskedWaitsForTheAnswer() throws Exception {
        // The controller is kept so the test can take the splash through pause, stop and restart
        // while the request is open.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());

        // the second ask while the first is up is answered at once with empty arrays
        controller.pause().stop().restart().start().resume();
        idle();
        // The splash is not finishing, which shows it did not treat the empty answer as final and
        // move on to MainActivity.
        assertFalse(splash.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The real answer to the first request still leads to MainActivity.
        splash.onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
