/*
 * Tests what happens when the device finishes booting, and the screen monitor service. Each test
 * prepares an init.d folder with two marker scripts, sends ACTION_BOOT_COMPLETED and idles so the
 * receiver's work finishes. It then checks the started service, notifications, the stored ROM
 * build, default settings, which scripts ran and the pm commands sent for frozen apps. The last
 * test checks that the monitor schedules widget-update alarms only while the screen is on.
 */
package com.ralsaro.roottoolcase;

import static com.ralsaro.roottoolcase.InitdActivityTest.markerScript;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class BootReceiverTest extends AppTestCase {
    /**
     * The markers sit under target/ as absolute paths, so the scripts can create them wherever
     * they run from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File markerA = new File("target/boot-marker-a").getAbsoluteFile();
    private final File markerB = new File("target/boot-marker-b").getAbsoluteFile();

    @Before
    public void setUpInitd() throws IOException {
        // Scripts named 10first and 20second each create one marker, so a test can see whether
        // init.d scripts ran.
        InitdActivityTest.createInitd();
        markerScript("10first", markerA);
        markerScript("20second", markerB);
    }

    @After
    public void tearDownInitd() {
        InitdActivityTest.removeInitd();
        markerA.delete();
        markerB.delete();
    }

    /**
     * Broadcasts the boot intent to the app and runs queued main-looper work, so receivers and
     * posted results have finished on return.
     */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
    }

    private int notifications() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void bootStartsMonitorAndReportsRomUpdateOnlyOnce() {
        SharedPreferences prefs = app.getSharedPreferences("APP_PREFS", 0);
        // A stored build that differs from Build.VERSION.INCREMENTAL counts as a ROM update, and
        // the receiver posts one notice.
        prefs.edit().putString("ROM_BUILD_VERSION", "old-build").commit();
        boot();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ScreenMonitorService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, notifications());
        assertEquals(Build.VERSION.INCREMENTAL, prefs.getString("ROM_BUILD_VERSION", null));

        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Clearing the cached settings makes the second boot read them again, as a fresh process
        // would.
        MainActivity.settings = null;
        boot();
        // The first boot stored the current build, so booting again with it posts nothing.
        assertEquals("the same build is no update", 0, notifications());
    }

    @Test
    public void firstBootWritesDefaultSettingsAndRunsNoScripts() throws IOException {
        File file = new File(app.getFilesDir(), "roottoolcase.properties");
        // With no settings file, the boot writes the defaults, which have init.d turned off.
        file.delete();
        boot();
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .contains("INITD=OFF"));
        assertFalse(markerA.exists());
        // No ROM build has been stored yet, so nothing can be compared and no notice is posted.
        assertEquals("no stored build yet: no notice", 0, notifications());
    }

    @Test
    public void bootRunsInitdScriptsWhenOnAndFreezesFrozenApps() throws IOException {
        // INITD=ON is saved to the file and the cache is then cleared, so the receiver has to read
        // the setting from disk.
        MainActivity.settings = MainActivity.defaultPreferences();
        MainActivity.settings.put("INITD", "ON");
        MainActivity.savePreferences(app);
        MainActivity.settings = null;
        // Every package listed in frozen_apps should receive a pm disable on boot.
        Files.write(new File(app.getFilesDir(), "frozen_apps").toPath(),
                "com.example.one\ncom.example.two\n".getBytes(StandardCharsets.UTF_8));
        boot();
        assertTrue(markerA.exists());
        assertTrue(markerB.exists());
        List<String> log = deviceLog();
        assertTrue(log.contains("pm disable com.example.one"));
        assertTrue(log.contains("pm disable com.example.two"));
    }

    @Test
    public void screenMonitorStopsWidgetUpdatesWhileScreenIsOff() {
        // create() registers the service's screen receivers without the service being started.
        Robolectric.buildService(ScreenMonitorService.class).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        // While the screen is on, a repeating alarm fires every 60,000 ms, which is one minute.
        assertEquals(60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Turning the screen off cancels the alarm, so no update is scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
