/*
 * Keeps a receiver for screen on and off registered for as long as the service lives. It passes
 * true to TaskWidget.scheduleUpdates when the screen comes on and false when it goes off.
 */
package com.ralsaro.roottoolcase;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Watches the screen going on and off: the memory widget's minute updates run only while the
 * screen is on. BootReceiver and TaskWidget start it; TaskWidget stops it with the last widget.
 */
public class ScreenMonitorService extends Service {
    private BroadcastReceiver screenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DebugLog.log("ScreenMonitorService " + intent.getAction());
                TaskWidget.scheduleUpdates(context, Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
            }
        };
        // Screen on and off broadcasts reach only receivers registered in code, which is why a
        // running service holds this one.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
