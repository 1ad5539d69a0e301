/*
 * Sets up every placed reboot widget so that a tap opens RebootWidgetActivity; each update builds
 * the same RemoteViews and applies it to all the given widget ids.
 */
package com.ralsaro.roottoolcase;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Home-screen reboot widget: a tap opens the reduced reboot menu, RebootWidgetActivity.
 */
public class RebootWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent intent = new Intent(context, RebootWidgetActivity.class);
        // Request code 0 and no flags, so all widgets use the same PendingIntent for the same
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.reboot_widget);
        view.setOnClickPendingIntent(R.id.widget_reboot, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, view);
    }
}
