/*
 * Checks the memory widget and the reboot widget through Robolectric's widget manager. WidgetHost
 * makes an update sent to a provider reach every widget id of that provider, so getViewFor shows
 * what the widget code pushed. setFreeMemory sets free and total memory through the
 * ActivityManager shadow. writeDevice feeds canned dumpsys output for the recent tasks, and
 * deviceLog records which shell commands ran.
 */
package com.ralsaro.roottoolcase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest extends AppTestCase {

    /** The home screen: an update sent to a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Resolves the provider to its widget ids and reuses the update by id. Both update paths
         * therefore change the same stored views that getViewFor reads.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Converts megabytes to bytes in long arithmetic. For example, 4096 MB gives 4294967296 bytes,
     * which would overflow an int; 1536 MB gives 1610612736.
     */
    static void setFreeMemory(long freeMb, long totalMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = freeMb * 1024 * 1024;
        info.totalMem = totalMb * 1024 * 1024;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void memoryWidgetShowsUsageAndClearsRecentTasks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With 1536 of 4096 MB free, 2560 MB are used, which is 62.5% and is shown as 63%.
        setFreeMemory(1536, 4096);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(TaskWidget.class, R.layout.task_widget);
        idle();
        TextView percent = (TextView) widgets.getViewFor(id).findViewById(R.id.batteryText);
        assertEquals("63%", percent.getText().toString());

        // With 1024 MB free, 3072 of 4096 MB are used, exactly 75%.
        setFreeMemory(1024, 4096);
        // The UPDATE broadcast makes the existing widget read memory again, without a new widget
        // being created.
        new TaskWidget().onReceive(app, new Intent("com.ralsaro.roottoolcase.action.UPDATE"));
        idle();
        percent = (TextView) widgets.getViewFor(id).findViewById(R.id.batteryText);
        assertEquals("75%", percent.getText().toString());

        // only tasks that the user started, not the system, this app or the launcher's parent "android"
        writeDevice("dumpsys/activity_recents",
                "  * Recent #0: Task{1 A=com.example.game U=0 sz=1}\n"
                        + "    mCallingPackage=com.example.launcher\n"
                        + "  * Recent #1: Task{2 A=com.example.mail U=0 sz=1}\n"
                        + "    mCallingPackage=android\n"
                        + "  * Recent #2: Task{3 A=com.android.systemui U=0 sz=1}\n"
                        + "  * Recent #3: Task{4 A=com.ralsaro.roottoolcase U=0 sz=1}\n");
        // CLEAR reads the recent tasks once and kills the one package left after filtering. The
        // exact log shows that no other command ran.
        new TaskWidget().onReceive(app, new Intent("com.ralsaro.roottoolcase.CLEAR"));
        assertEquals(Arrays.asList("dumpsys activity recents", "pkill com.example.game"), deviceLog());

        // Free memory is set back to 1536 MB before the delayed check, so the amount freed is 1536
        // - 1024 = 512 MB.
        setFreeMemory(1536, 4096);
        // Advances the main looper by 300 ms so the widget's delayed follow-up runs. It shows the
        // toast and sets the percentage back to 63%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("512.0 MB freed", ShadowToast.getTextOfLatestToast());
        percent = (TextView) widgets.getViewFor(id).findViewById(R.id.batteryText);
        assertEquals("63%", percent.getText().toString());
    }

    @Test
    public void rebootWidgetOpensTheRebootMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RebootWidget.class, R.layout.reboot_widget);
        // Clicking the widget's button fires its pending intent, which Robolectric records as an
        // activity started from the application.
        widgets.getViewFor(id).findViewById(R.id.widget_reboot).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(RebootWidgetActivity.class.getName(), opened.getComponent().getClassName());

        RebootWidgetActivity menu = Robolectric.buildActivity(RebootWidgetActivity.class, opened).setup().get();
        // Recovery is clicked first, then plain reboot. The log shows both commands, in click
        // order, once pending work has run.
        menu.findViewById(R.id.card_recovery).performClick();
        menu.findViewById(R.id.card_reboot).performClick();
        idle();
        assertEquals(Arrays.asList("reboot recovery", "reboot"), deviceLog());
    }
}
