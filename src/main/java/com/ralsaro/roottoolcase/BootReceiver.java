/*
 * On each broadcast it receives, without checking the intent's action, the receiver starts
 * ScreenMonitorService, compares the stored ROM incremental build with the current one to post a
 * system-update notification, and loads MainActivity.settings or creates it with defaults. With
 * root available, it then runs every file in /system/etc/init.d when the INITD setting is "ON",
 * and disables each package listed in the app's frozen_apps file. The service start, update check
 * and freeze steps each swallow their own exceptions, so a failure there does not stop the steps
 * after it.
 */
package com.ralsaro.roottoolcase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.root.shell.RootShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BootReceiver extends BroadcastReceiver
{
	/**
	 * Set on every call from the INITD setting; it is false whenever that setting is missing.
	 */
	private Boolean initdEnabled;
	private String[] initdScripts;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Start the ScreenMonitor
		try {
			context.startService(new Intent(context, ScreenMonitorService.class));
		} catch (Exception e) {}
		
		
		// ROM UPDATE NOTIFICATION
		try {
			// get Rom Build Version
			SharedPreferences settings = context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
			String currentVersion = Build.VERSION.INCREMENTAL;
			// "-" marks a build that was never stored. Example: stored "A1" and current "A2" posts
			// the notification and stores "A2", so the next boot on "A2" stays silent.
			String lastVersion = settings.getString("ROM_BUILD_VERSION", "-");
			// check for a changed version (excluding the initial value) && send appropriate notification
			if (!lastVersion.equals("-") && !lastVersion.equals(currentVersion)) {
				showNotification(
						context,
						context.getApplicationContext().getString(R.string.app_name),
						context.getApplicationContext().getString(R.string.notify_sysupdate_title),
						context.getApplicationContext().getString(R.string.notify_sysupdate));
				
				// save new SystemVersion
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("ROM_BUILD_VERSION", currentVersion);
				// Records, next to the new build string, that an update was detected.
				editor.putBoolean("SYSTEM_UPDATE", true);
				// commit writes synchronously, so the new version is saved before the analytics
				// call below can throw.
				editor.commit();
				
				// log notification to analytics
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
				Bundle bundle = new Bundle();
				bundle.putString("item_id", "NOTIFICATION");
				bundle.putString("content_type", "SYSUPDATE");
				mFirebaseAnalytics.logEvent("select_content", bundle);
			}
		} catch (Exception ex) {
			// IGNORE but do nothing
		}
		
		
		// load preferences file
		if (MainActivity.settings == null)
		{
			// Only reached when the static settings are still null, for example in a fresh process
			// started by this broadcast.
			File propFile = new File(context.getApplicationContext().getFilesDir(), "roottoolcase.properties");
			if (propFile.exists())
			{
				MainActivity.settings = MainActivity.loadPreferences(context.getApplicationContext());
			}
			else	// there is no preferences file
			{
				MainActivity.settings = MainActivity.defaultPreferences();
				MainActivity.savePreferences(context.getApplicationContext());
			}
		}
		
		
		// Check if initd option is chosen
		try {
			// A missing INITD key makes get return null, so equals throws and the catch treats
			// init.d as disabled.
			initdEnabled = MainActivity.settings.get("INITD").equals("ON");
		} catch (Exception e) {
			initdEnabled = false;
			Crashlytics.logException(e);
		}
		
		
		// run init.d scripts
		if (initdEnabled && RootShell.isRootAvailable())
		{
			try {
				File initfolder = new File("/system/etc/init.d");
				// listFiles returns null if the folder is missing or unreadable; files.length then
				// throws the NullPointerException caught below.
				File [] files = initfolder.listFiles();
				initdScripts = new String[files.length];
				for (int i = 0; i < initdScripts.length; ++i)
				{
					initdScripts[i] = files[i].getName();
					// Scripts run one after another, in the order listFiles gives, each through sh
					// in the root shell.
					RootShell.command("sh /system/etc/init.d/" + initdScripts[i]).execute();
				}
			} catch (NullPointerException e) {
				Crashlytics.logException(e);
			}
		}
		
		
		// freeze all frozen apps
		try {
			File file = new File(context.getFilesDir() + File.separator + "frozen_apps");
			
			if (file.exists())
			{
				// The file holds one package name per line; each line is used as written, blank
				// ones included.
				FileInputStream fis = new FileInputStream(file);
				BufferedReader br = new BufferedReader(new InputStreamReader(fis));
				String line = br.readLine();
				List<String> frozenApps = new ArrayList<>();
				
				while (line != null)
				{
					frozenApps.add(line);
					line = br.readLine();
				}
				
				br.close();
				
				Iterator<String> iterator = frozenApps.iterator();
				
				while (iterator.hasNext())
				{
					// One root "pm disable" per listed package, in file order.
					RootShell.command("pm disable " + iterator.next()).execute();
				}
			}
		} catch (Exception e) { }
	}
	
	private void showNotification(Context context, String app_name, String title, String message)
	{
		Intent resultIntent = new Intent(context, SplashActivity.class);
		// clear out any activities on top of the target activity
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_ONE_SHOT lets the pending intent open SplashActivity only once.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				0 /* Request code */,
				resultIntent,
				PendingIntent.FLAG_ONE_SHOT);
		
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		Notification.Builder mBuilder = new Notification.Builder(context)
				.setContentTitle(app_name)
				.setContentText(title)
				.setSmallIcon(R.drawable.ic_app)
				.setAutoCancel(true)
				.setSound(alarmSound)
				.setStyle(new Notification.BigTextStyle().setBigContentTitle(title).bigText(message))
				.setContentIntent(resultPendingIntent);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// From API 26 a notification must name a channel, so the channel is created before it is
		// posted.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel, only on API 26+
			CharSequence name = "Root ToolCase";
			String id = "rtc_00";
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel mChannel = new NotificationChannel(id, name, importance);
			notificationManager.createNotificationChannel(mChannel);
			mBuilder.setChannelId(id);
		}
		
		// The fixed id 2 makes a later update notification replace an earlier one rather than
		// stack.
		notificationManager.notify(2 /* ID of notification */, mBuilder.build());
	}
}
