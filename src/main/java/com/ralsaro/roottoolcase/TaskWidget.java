package com.ralsaro.roottoolcase;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.root.shell.RootShell;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen widget that shows the used memory percentage. An UPDATE broadcast refreshes it. A
 * tap sends CLEAR, which builds pkill commands for recent tasks and then reports the MB freed.
 */
public class TaskWidget extends AppWidgetProvider {
    private static Context appContext;
    private FirebaseAnalytics analytics;

    private int updateCount = 0;
    private int usedPercent = 0;    // currently used %
    double freeMemMb;               // currently free memory
    double totalMemMb;              // total available memory
    double memBeforeMb;          // free memory before running cleanup


    // get percentage of memory used, split up in used and free memory
    // just so we can report back how many MB we saved afterwards
    private int getUsedMemoryPercent(Context context) {
        //get a reference to the activity manager
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        // Also sets freeMemMb and totalMemMb as side effects, and the CLEAR path reads freeMemMb
        // afterwards. Example: 1536 MB free of 4096 MB is 37.5% free, which truncates to 37, so 63
        // is returned.
        ActivityManager systemService = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        systemService.getMemoryInfo(memInfo);


        // calculate percentage free
        double percentage;

        // first save current available memory, to compare with later values
        freeMemMb = memInfo.availMem / (1024L * 1024L);

        // totalMem is only available from API 16. Older devices parse MemTotal, the first line of
        // /proc/meminfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            totalMemMb = memInfo.totalMem / (1024L * 1024L);
            percentage = 100.0 * memInfo.availMem / memInfo.totalMem;
        } else {
            // read total memory from the first line of /proc/meminfo
            try (RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r")) {
                // All non-digits are stripped, so "MemTotal: 2048000 kB" gives 2048000 kB, and
                // 2048000 / 1024 is 2000 MB.
                String totalmemory = reader.readLine().replaceAll("\\D+", "");
                totalMemMb = Integer.parseInt(totalmemory) / 1024;
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            percentage = 100.0 * freeMemMb / totalMemMb;
        }

        // The free share is truncated before the subtraction, so the used value rounds up: 37.9%
        // free gives 63 used.
        return 100 - (int) percentage;
    }


    /**
     * Install an alarm that repeats every minute.
     *
     * @param context application context
     * @param enable  True to schedule updates, false to stop updates
     */
    public static void scheduleUpdates(Context context, boolean enable) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // onReceive matches this same action. Request code 0 with an equal intent gives back the
        // same PendingIntent, which lets cancel() below hit the alarm set here.
        Intent intent = new Intent("com.ralsaro.roottoolcase.action.UPDATE");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        if (enable) {
            long firstTime = SystemClock.elapsedRealtime();
            firstTime += 1000;
            final long REPEAT_INTERVAL = 60 * 1000;

            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, REPEAT_INTERVAL, alarmIntent);

            try {
                // Fires one update right away instead of waiting for the first alarm. If the
                // intent was cancelled, the next alarm covers it.
                alarmIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException ex) {
                // will try again at next schedule
            }
        } else {
            alarms.cancel(alarmIntent);
        }
    }


    private boolean isDifferent(int newMem) {
        return (usedPercent != newMem);
    }

    // update ongoing clearance icon
    private void showBusyWidget(Context context) {
        // Shows the busy text while the bar keeps the last usedPercent. The tap target is re-set
        // to CLEAR.
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.task_widget);
        view.setTextViewText(R.id.batteryText, context.getString(R.string.widget_busy));
        view.setProgressBar(R.id.progressBar, 100, usedPercent, false);
        view.setOnClickPendingIntent(R.id.widget_imagebg, buildClearIntent(context, "com.ralsaro.roottoolcase.CLEAR"));

        // define widget
        ComponentName widget = new ComponentName(context, TaskWidget.class);

        // update widget
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        m.updateAppWidget(widget, view);
    }

    // update actual progress after cleanup
    private void showWidgetProgress(Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.task_widget);
        view.setTextViewText(R.id.batteryText, usedPercent + "%");
        view.setProgressBar(R.id.progressBar, 100, usedPercent, false);
        view.setOnClickPendingIntent(R.id.widget_imagebg, buildClearIntent(context, "com.ralsaro.roottoolcase.CLEAR"));

        // define widget
        ComponentName widget = new ComponentName(context, TaskWidget.class);

        // update widget
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        m.updateAppWidget(widget, view);
    }


    /**
     * Request code 0 and flags 0: every call with the same action returns the same PendingIntent.
     */
    protected PendingIntent buildClearIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        scheduleUpdates(context, false);

        // onDisabled runs when the last widget instance is removed, so the monitor service stops
        // with it.
        context.stopService(new Intent(context, ScreenMonitorService.class));
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        scheduleUpdates(context, true);

        try {
            // Any exception from startService is ignored, so enabling the widget still completes.
            context.startService(new Intent(context, ScreenMonitorService.class));
        } catch (Exception e) {

        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        DebugLog.log("onReceive() " + intent.getAction());

        // Kept in a static field so the delayed Runnable below still has a Context after onReceive
        // returns.
        appContext = context;

        // handle scheduled update
        if (intent.getAction().equals("com.ralsaro.roottoolcase.action.UPDATE")) {
            final int newMem = getUsedMemoryPercent(context);

            // only update if something really changed
            if (isDifferent(newMem)) {
                usedPercent = newMem;
                showWidgetProgress(context);
            }
        }


        // handle cleanup
        if (intent.getAction().equals("com.ralsaro.roottoolcase.CLEAR")) {
            // Called only to refresh freeMemMb, which becomes memBeforeMb below.
            getUsedMemoryPercent(context);


            try {
                context.startService(new Intent(context, ScreenMonitorService.class));
            } catch (Exception e) {

            }


            // first save current available memory, to compare with later values
            memBeforeMb = freeMemMb;

            // only continue if we have root
            if (RootShell.isRootAvailable()) {
                List<String> killCommands = new ArrayList<String>();

                // versions up to API 21 are not supported
                if (Build.VERSION.SDK_INT <= 21) {
                    Toast.makeText(appContext, context.getString(R.string.widget_toast_version), Toast.LENGTH_LONG).show();
                } else {

                    // log to analytics
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TASK_CLEANER");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "WIDGET");
                        // analytics is assigned in onUpdate, which a fresh instance handling this
                        // tap has not run; it is then fetched here.
                        if (analytics == null)
                            analytics = FirebaseAnalytics.getInstance(appContext);
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    } catch (Exception e) {

                    }

                    usedPercent = getUsedMemoryPercent(appContext);
                    // The busy state is shown before the shell commands run, because they block
                    // this thread.
                    showBusyWidget(appContext);

                    // first, get the list of recent tasks.
                    List<String> recentAppsList = RootShell.command("dumpsys activity recents").execute().getOutput();


                    // A line holding "A=" yields the text up to the next space, e.g. "A=pkg.name
                    // U=0" gives "pkg.name". The line after it is read as the caller, from the
                    // text after "mCallingPackage=".
                    for(int i=0;i<recentAppsList.size();i++) {
                        String recentApp = recentAppsList.get(i);

                        if (recentApp.contains("A=")) {
                            String[] parts = recentApp.split("A=");
                            if (parts.length > 1) {
                                String packageName = parts[1].
                                        substring(0, parts[1].indexOf(" "));

                                // skip the system apps and supersu
                                if(packageName.equals("com.ralsaro.roottoolcase")
                                    || packageName.equals("android")
                                    || packageName.equals("com.android.systemui")
                                    || packageName.equals("eu.chainfire.supersu")
                                        ) {
                                    continue;
                                } else {
                                    // check if its parent package is SYSTEM
                                    i++;
                                    // The caller line is consumed here, so the loop never treats
                                    // it as a task line.
                                    String parentPackage = recentAppsList.get(i);
                                    parts = parentPackage.split("mCallingPackage=");
                                    if(parts.length>1) {
                                        parentPackage = parts[1];

                                        // skip if parent is system
                                        if(parentPackage.equals("android")
                                                || parentPackage.equals("eu.chainfire.supersu")
                                                ) {
                                            continue;
                                        } else {
                                            // delegated task, stop it
                                            String command = "pkill " + packageName;
                                            // Commands are only collected here. All of them are
                                            // passed in a single call after the loop.
                                            killCommands.add(command);

                                            Log.d("Cleaner", command);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // run all rooted commands that kill the apps
                    RootShell.command(killCommands.toArray(new String[killCommands.size()])).execute();

                    // check what memory we saved after a short delay,
                    // so the OS has time to unload its stuff
                    new Handler().postDelayed(new Runnable() {
                        // Runs 200 ms later on this thread's looper, after onReceive has returned.
                        // The freed amount is measured only then.
                        @Override
                        public void run() {
                            // re-check current memory count
                            usedPercent = getUsedMemoryPercent(appContext);

                            // check how many MB we saved (if positive number)
                            double memSaved = freeMemMb - memBeforeMb;

                            // if we did lose memory (because something went off without
                            // us seeing it), just show 0 saved memory)
                            if (memSaved < 0) {
                                memSaved = 0;
                            }

                            // memSaved is a double in MB, so the format string must take a
                            // floating-point argument, or String.format throws.
                            String toastmsg = String.format(context.getString(R.string.widget_toast_saved), memSaved);
                            // display toast
                            Toast.makeText(appContext, toastmsg, Toast.LENGTH_LONG).show();

                            // also refresh widget with newly saved memory
                            usedPercent = getUsedMemoryPercent(appContext);
                            showWidgetProgress(appContext);
                        }
                    }, 200);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.widget_toast_noroot), Toast.LENGTH_LONG).show();
            }

        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        appContext = context;

        try {
            context.startService(new Intent(context, ScreenMonitorService.class));
        } catch (Exception e) {

        }

        // register usage statistics
        try {
            analytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {

        }

        final int newMem = getUsedMemoryPercent(context);

        // only store the new value if something changed, but always refresh the widget
        if (isDifferent(newMem)) {
            usedPercent = newMem;
        }

        showWidgetProgress(context);
    }
}
