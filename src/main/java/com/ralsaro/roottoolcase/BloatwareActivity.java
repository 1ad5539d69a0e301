/*
 * Lists installed apps that a report table marks as removable, lets the user tick them, and
 * removes the ticked ones with root shell commands. LoadAppsTask reads bloatware.json from the
 * app's files directory on a background thread and matches it against either a fresh package scan
 * or MainActivity.installedApps, filling bloatwareApps for the RecyclerView. The floating button
 * stays hidden until loading succeeds. It leads to showUninstallConfirm, possibly after an
 * interstitial ad, and confirming starts UninstallTask. bloatwareApps and each AppInfo's
 * markedForRemoval flag are the state shared by the buttons, the adapter and both tasks.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.root.shell.RootShell;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BloatwareActivity extends AppCompatActivity {
		final String logTag = "roottoolcase.BloatwareActivity";
		/**
		 * Only LoadAppsTask fills this list, with matching entries from appList. The adapter, the
		 * select buttons and UninstallTask all read this same list object, and onUninstallFinished
		 * removes uninstalled apps from it.
		 */
		List<AppInfo> bloatwareApps = new ArrayList<AppInfo>();
		/**
		 * Holds either a list built by LoadAppsTask's own scan or the same list object as
		 * MainActivity.installedApps.
		 */
		List<AppInfo> appList;
		/**
		 * Packages here are never offered for removal even when the table lists them.
		 * initIgnoredPackages replaces this list before each match.
		 */
		List<String> ignoredPackages = new ArrayList<>();
		FloatingActionButton fab;
		Button selectAllButton, selectNoneButton;
		ProgressBar progressBar;
		// RecyclerView instance that displays the phone app information and holding icons
		RecyclerView rv;
		private AdView adView;
		/**
		 * Created only for non-premium users. The floating button reads it only while isPremium is
		 * false, and loadAdRequest returns before touching it for premium users.
		 */
		private InterstitialAd interstitialAd;
		private FirebaseAnalytics analytics;

		@Override
		public void onBackPressed() {
				// Back navigation goes to MiscActivity rather than MainActivity, using the same
				// CLEAR_TOP flag and fade transition as the toolbar's up arrow.
				super.onBackPressed();
				Intent intent = new Intent(getApplicationContext(), MiscActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_bloatware);
				android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				fab = (FloatingActionButton) findViewById(R.id.fab);

				fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
								if (!MainActivity.isPremium) {
										// When isLoaded() holds, show() runs and the confirmation comes from
										// the listener's onAdClosed(); otherwise it opens directly.
										if (MainActivity.isPremium == false && interstitialAd.isLoaded()) {
												interstitialAd.show();
										} else {
												showUninstallConfirm();
										}
								} else {
										showUninstallConfirm();
								}
						}
				});

				// Hidden until LoadAppsTask returns "OK", so no confirmation can open before
				// bloatwareApps is filled.
				fab.hide();

				// Progress Bar
				progressBar = (ProgressBar) findViewById(R.id.pb_appmanager);
				progressBar.setIndeterminate(true);

				// use this setting to improve performance if you know that changes
				// in content do not change the layout size of the RecyclerView
				rv = (RecyclerView) findViewById(R.id.rv);
				rv.setHasFixedSize(true);

				// use a LinearLayoutManager, default vertical
				LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
				rv.setLayoutManager(llm);

				//Firebase Analytics
				try {
						analytics = FirebaseAnalytics.getInstance(this);
				} catch (Exception ex) {
				}

				// Non-premium users get both a banner and an interstitial. The interstitial's
				// onAdClosed opens the confirmation, so the user reaches it after dismissing the
				// ad.
				if (MainActivity.isPremium == false) {
						// AddView
						AdRequest adRequest = new AdRequest.Builder()
								.addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
								.addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
								.addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
								.build();

						adView = (AdView) findViewById(R.id.adView);
						adView.setAdListener(new AdListener() {
								@Override
								public void onAdFailedToLoad(int errorCode) {
										super.onAdFailedToLoad(errorCode);
										TextView txtAdsDisabled = (TextView) findViewById(R.id.txtAdDisabled);
										txtAdsDisabled.setVisibility(View.VISIBLE);
										txtAdsDisabled.setOnTouchListener(new View.OnTouchListener() {
												@Override
												public boolean onTouch(View v, MotionEvent event) {
														switch (event.getAction()) {
																case MotionEvent.ACTION_DOWN:
																		return true;
																case MotionEvent.ACTION_UP:
																		Intent intent = new Intent(getApplicationContext(),
																				MainActivity.class);
																		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		intent.putExtra("shouldShowPurchaseDialog", true);
																		startActivity(intent);
																		finish();
																		return true;
																default:
																		return false;
														}
												}
										});
								}
						});
						adView.loadAd(adRequest);

						interstitialAd = new InterstitialAd(this);
						interstitialAd.setAdUnitId("ca-app-pub-0000000000000000~0000000000");
						interstitialAd.setAdListener(new AdListener() {
								@Override
								public void onAdClosed() {
										showUninstallConfirm();
								}
						});
				} else {
						// Hide AddView
						ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.content_bloatware).getLayoutParams();
						contentParams.bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
						ViewGroup.MarginLayoutParams paramsFab = (ViewGroup.MarginLayoutParams) findViewById(R.id.fab).getLayoutParams();
						// Without the banner, the content and the floating button take their
						// bottom margins from dimension resources instead.
						paramsFab.bottomMargin = (int) getResources().getDimension(R.dimen.fab_margin_bloatware);
						TextView txtAdsDisabled = (TextView) findViewById(R.id.txtAdDisabled);
						txtAdsDisabled.setVisibility(View.GONE);
				}

				selectAllButton = (Button) findViewById(R.id.btn_all);
				selectAllButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								for (AppInfo app : bloatwareApps) {
										// The markedForRemoval flag is the selection mark in this screen:
										// apps with markedForRemoval == true are the ones uninstalled.
										app.markedForRemoval = true;
								}
								// notifyDataSetChanged redraws every row so the checkboxes follow
								// the new flags. rv has no adapter until onLoadFinished sets one,
								// and only that method makes these buttons visible.
								rv.getAdapter().notifyDataSetChanged();
						}
				});

				selectNoneButton = (Button) findViewById(R.id.btn_none);
				selectNoneButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								for (AppInfo app : bloatwareApps) {
										app.markedForRemoval = false;
								}
								rv.getAdapter().notifyDataSetChanged();
						}
				});

				// This call must follow the creation of interstitialAd above. It returns at once
				// for premium users, for whom no interstitial exists.
				loadAdRequest();
				// Loading runs off the main thread, and its result is applied in onPostExecute on
				// the main thread.
				new LoadAppsTask().execute();
		}

		private void loadAdRequest() {
				if (MainActivity.isPremium) {
						return;
				}

				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
						.addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
						.addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
						.build();

				interstitialAd.loadAd(adRequest);
		}


		/**
		 * doInBackground runs loadAppList and hands its "OK" or "NOK" to onLoadFinished on the
		 * main thread. The progress hooks only forward to the superclass.
		 */
		private class LoadAppsTask extends AsyncTask<Void, String, String> {
				boolean loaded = false;
				android.content.pm.PackageStats packageStats = null;

				protected String loadAppList(Void... params) {
						// When MainActivity has no list yet, every installed application is
						// scanned here. An app whose label loading or AppInfo construction throws
						// is skipped without stopping the scan.
						if (MainActivity.installedApps == null) {
								PackageManager packageManager = getPackageManager();
								List<ApplicationInfo> packs = packageManager.getInstalledApplications(
										PackageManager.GET_META_DATA);
								appList = new ArrayList<AppInfo>();
								for (ApplicationInfo pack : packs) {
										try {
												AppInfo temp = new AppInfo(pack.loadLabel(
														getPackageManager()).toString(), pack.packageName,
														pack.icon, pack);
												appList.add(temp);
										} catch (Exception ex) {
										}
								}

						} else {
								// Waits until the main screen's list holds its apps or its
								// loading failed.
								while (true) {
										if (MainActivity.appListError || !MainActivity.installedApps.isEmpty()) {
												break;
										}
								}

								// These AppInfo objects are shared with MainActivity, so the
								// report fields and the markedForRemoval flag set in this screen are
								// written into them.
								appList = MainActivity.installedApps;
						}

						//Init Packages
						initIgnoredPackages();

						try {

								// Load Json from file
								File jsonFile = new File(getFilesDir() + File.separator + "bloatware.json");
								// A missing file makes this constructor throw
								// FileNotFoundException, and the catch below turns that into
								// "NOK".
								InputStream jsonInput = new FileInputStream(jsonFile);
								// The buffer is sized by available() and filled with one read call
								// before the stream is closed. The bytes are then decoded as
								// UTF-8.
								int bufferSize = jsonInput.available();
								byte[] buffer = new byte[bufferSize];
								jsonInput.read(buffer);
								jsonInput.close();
								String json = new String(buffer, "UTF-8");

								// Each element needs package, bloatware, safe and unsafe keys.
								// getString and getInt throw on a missing key, which ends the
								// whole load with "NOK" even if earlier entries matched.
								JSONArray bloatware = new JSONArray(json);
								if (bloatware.length() > 0) {
										for (int i = 0; i < bloatware.length(); i++) {
												JSONObject bloatwareApp = bloatware.getJSONObject(i);
												String pkg = bloatwareApp.getString("package");
												int iBloatware = bloatwareApp.getInt("bloatware");
												int iSafe = bloatwareApp.getInt("safe");
												int iUnsafe = bloatwareApp.getInt("unsafe");

												// Only safe and unsafe votes count toward the
												// percentage. The separate bloatware count is
												// checked against the minimum of 15 below.
												int iMaxReports = iSafe + iUnsafe;

												// Entries with no safe or unsafe votes are skipped,
												// which also keeps the next line from dividing by
												// zero.
												if (iMaxReports != 0) {
														// The division is done in ints before the result
														// becomes a float, so the fraction is dropped. For
														// example, 20 safe and 7 unsafe give 2000 / 27 = 74,
														// stored as 74.0. The next check passes 15 reports
														// at 60.0 but rejects 14 reports, or 59.0.
														float percentSafe = (iSafe * 100) / iMaxReports;

														//Nur Apps über einem Schwellwert anzeigen
														// Schwellwert aktuell bei MIN 15 Reports bei
														// mehr als 60% als Sicher eingestuft
														if (!(iBloatware < 15) && !(percentSafe < 60)) {
																//Detect all bloatware apps on the system
																for (AppInfo appInfo : appList) {
																		// Ignore system Packages
																		if (!(ignoredPackages.indexOf(appInfo.packageName) != -1)) {
																				// Every app in appList is compared with the entry. A
																				// package listed twice in the file is therefore
																				// added to bloatwareApps twice.
																				if (appInfo.packageName.equals(pkg)) {
																						//Safe reports
																						appInfo.safeReports = iSafe;
																						//Unsafe reports
																						appInfo.unsafeReports = iUnsafe;
																						//Reports
																						appInfo.reportCount = iBloatware;
																						//Percent
																						appInfo.setSafePercent(percentSafe);
																						// The same AppInfo object is added, not a copy, so
																						// flag changes made through the adapter also show up
																						// in appList.
																						bloatwareApps.add(appInfo);
																				}
																		}
																}
														}
												}
										}
								}

								return "OK";
						} catch (Exception ex) {
								ex.printStackTrace();
								return "NOK";
						}
				}

				protected void onLoadFinished(String result) {
						// Only "OK" fills the screen. On "NOK" nothing on screen changes.
						switch (result) {
								case "OK":
										try {
												// The list is ordered with the BLOATWARE_SAFETY
												// comparator for display, while onUninstallFinished
												// re-sorts with BLOATWARE_REPORTS.
												Collections.sort(bloatwareApps, AppInfo.comparatorFor(
														AppInfo.SortOrder.BLOATWARE_SAFETY));
												TextView txtCounter = (TextView) findViewById(R.id.txtNumApps);
												BloatwareAdapter ba = new BloatwareAdapter(bloatwareApps);
												// The format string receives the number of matched
												// apps, for example 0 when nothing on the device
												// matched the table.
												txtCounter.setText(String.format(getString(R.string.bloatware_found),
														bloatwareApps.size()));
												rv.setAdapter(ba);
												progressBar.setVisibility(View.GONE);
												selectAllButton.setVisibility(View.VISIBLE);
												selectNoneButton.setVisibility(View.VISIBLE);
												fab.show();
										} catch (Exception ex) {
										}

										break;
								case "NOK":
										break;
						}
				}


				protected void onLoadProgress(String... progress) {
						super.onProgressUpdate(progress);
				}

				@Override
				protected String doInBackground(Void... params) {

						return loadAppList();
				}

				protected void onPostExecute(String result) {
						onLoadFinished(result);
				}

				@Override
				protected void onProgressUpdate(String... progress) {
						onLoadProgress(progress);
				}
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				int id = item.getItemId();

				if (id == android.R.id.home) {
						Intent intent = new Intent(getApplicationContext(), MiscActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
						return true;
				}
				return super.onOptionsItemSelected(item);

		}

		/**
		 * Uninstalls every app whose markedForRemoval flag is set, one at a time, through root shell
		 * commands.
		 */
		private class UninstallTask extends AsyncTask<Void, String, String> {
				AlertDialog.Builder progressBuilder;
				AlertDialog progressDialog;
				/**
				 * Recreated at the start of each run. It holds only apps whose command batches
				 * returned without an exception, and onUninstallFinished removes exactly these
				 * from bloatwareApps.
				 */
				List<AppInfo> removedApps;

				protected String uninstallSelected(Void... params) {
						// Logging is wrapped separately, so a null analytics instance cannot stop
						// the removal.
						try {
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "REMOVE");
								bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "BLOATWARE_ASSISTANT");
								analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
						} catch (Exception ex) {
						}

						removedApps = new ArrayList<>();

						try {
								for (AppInfo app : bloatwareApps) {
										if (app.markedForRemoval) {
												// publishProgress sends the label to
												// onProgressUpdate on the main thread, which creates
												// or retitles the progress dialog.
												publishProgress("UNINSTALL", app.getLabel());

												String sourceDir = app.appInfo.sourceDir;
												// The parent directory decides which delete commands
												// run below. For example, /system/app/Example.apk
												// gives /system/app.
												String sourceDirParent = new File(sourceDir).getParentFile().getAbsolutePath();

												//Part 1
												// Uninstall Package
												List<String> sourceDeletePart1 = new ArrayList<>();
												// /system is remounted writable first. For system
												// apps, their own directory is also remounted before
												// pm uninstall runs.
												sourceDeletePart1.add("mount -o rw,remount /system");
												if (app.isSystemApp()) {
														sourceDeletePart1.add("mount -o rw,remount " + sourceDirParent);
												}
												sourceDeletePart1.add("pm uninstall " + app.getPackageName());
												// The command list becomes an array and is passed to
												// RootShell as one batch.
												RootShell.command(sourceDeletePart1.toArray(new String[sourceDeletePart1.size()])).execute();

												// Android API < 21 normal removal of apk
												if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
														List<String> sourceDeletePart3 = new ArrayList<>();
														sourceDeletePart3.add("mount -o rw,remount /system");
														sourceDeletePart3.add("rm " + sourceDir);
														sourceDeletePart3.add("mount -o ro,remount /system");
														RootShell.command(sourceDeletePart3.toArray(new String[sourceDeletePart3.size()])).execute();
												} else {
														//Part 2 for Android 21-... (LLolipop etc)
														List<String> sourceDeletePart2 = new ArrayList<>();
														sourceDeletePart2.add("mount -o rw,remount /system");
														// An APK sitting directly in /system/app or
														// /system/priv-app is deleted as a single file. Any
														// other parent is treated as the app's own folder
														// and deleted recursively, after an umount for
														// system apps. For example,
														// /system/priv-app/Example/Example.apk has the
														// parent /system/priv-app/Example, so that whole
														// folder is removed.
														if (sourceDirParent.equals("/system/app") || sourceDirParent.equals("/system/priv-app")) {
																sourceDeletePart2.add("rm  " + sourceDir);
														} else {
																if (app.isSystemApp()) {
																		sourceDeletePart2.add("umount " + sourceDirParent);
																}
																sourceDeletePart2.add("rm -r " + sourceDirParent);
														}
														// /system is set back to read-only at the end of
														// each batch.
														sourceDeletePart2.add("mount -o ro,remount /system");
														RootShell.command(sourceDeletePart2.toArray(new String[sourceDeletePart2.size()])).execute();
												}
												// Only apps whose commands ran without an exception
												// are recorded. An exception ends the loop, so later
												// selected apps are left alone, and the task returns
												// "NOK".
												removedApps.add(app);
										}
								}
						} catch (Exception ex) {
								ex.printStackTrace();
								return "NOK";
						}

						return "OK";
				}

				/**
				 * Runs on the main thread after every run, whether it succeeded or not. Removed
				 * apps leave bloatwareApps, the list is re-sorted and shown through a fresh
				 * adapter, and only an "OK" result records the removal time.
				 */
				protected void onUninstallFinished(String result) {
						try {
								// The dialog is null when no progress was published, for example
								// when the loop threw before reaching a marked app.
								if (progressDialog != null) {
										progressDialog.cancel();
								}
								// List.remove(Object) removes only the first occurrence of each
								// removed app.
								for (AppInfo app : removedApps) {
										bloatwareApps.remove(app);
								}
								Collections.sort(bloatwareApps, AppInfo.comparatorFor(
										AppInfo.SortOrder.BLOATWARE_REPORTS));
								TextView txtCounter = (TextView) findViewById(R.id.txtNumApps);
								BloatwareAdapter ba = new BloatwareAdapter(bloatwareApps);
								txtCounter.setText(String.format(getString(R.string.bloatware_found),
										bloatwareApps.size()));
								rv.setAdapter(ba);
								progressBar.setVisibility(View.GONE);
								selectAllButton.setVisibility(View.VISIBLE);
								selectNoneButton.setVisibility(View.VISIBLE);
								fab.show();

								// A failed removal is reported and leaves the last removal time
								// as it was.
								if (result.equals("NOK")) {
										Toast.makeText(BloatwareActivity.this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
										return;
								}

								//Persist State
								// create SimpleDateFormat object with target string date format
								SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss");

								// current date and time
								Date date = new Date();

								// edit() is called on MainActivity.prefs. If that call throws, the
								// outer catch skips saving without any message.
								SharedPreferences.Editor editor = MainActivity.prefs.edit();
								// Time of the last bloatware removal
								editor.putString("BLOATWARE_REMOVAL", sdfSource.format(date));
								// commit() writes the preference synchronously before returning.
								editor.commit();
						} catch (Exception ex) {
						}
				}

				/**
				 * Called once per marked app with "UNINSTALL" and the app's label. The first call
				 * creates and shows a non-cancelable dialog with a spinner, and later calls only
				 * change its title. A new builder and view are made on every call, but only those
				 * from the first call are shown.
				 */
				protected void showUninstallProgress(String... progress) {
						super.onProgressUpdate(progress);
						String message = "";
						// Any first value other than "UNINSTALL" leaves the title empty.
						switch (progress[0]) {
								case "UNINSTALL":
										message = String.format(getString(
												R.string.alert_uninstalling_pkg), progress[1]);
										break;
						}

						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View view = inflater.inflate(R.layout.busy_layout, null, false);
						ProgressBar myProgressBar = (ProgressBar) view.findViewById(R.id.pb_busy);
						myProgressBar.setIndeterminate(true);

						progressBuilder = new AlertDialog.Builder(BloatwareActivity.this);
						progressBuilder.setView(view);
						progressBuilder.setTitle(message);
						progressBuilder.setCancelable(false);

						if (progressDialog != null) {
								progressDialog.setTitle(message);
						} else {
								progressDialog = progressBuilder.create();
								progressDialog.show();
						}
				}

				@Override
				protected String doInBackground(Void... params) {

						return uninstallSelected();
				}

				@Override
				protected void onPostExecute(String result) {
						onUninstallFinished(result);
				}

				@Override
				protected void onProgressUpdate(String... progress) {
						showUninstallProgress(progress);
				}
		}

		/**
		 * Reached from the floating button or from the interstitial's onAdClosed. Zero marked apps
		 * give a toast. Otherwise a dialog asks for confirmation, and only its positive button
		 * starts UninstallTask.
		 */
		private void showUninstallConfirm() {
				//Check if one has been selected
				int iCounter = 0;
				for (AppInfo app : bloatwareApps) {
						if (app.markedForRemoval) {
								iCounter++;
						}

				}
				if (iCounter == 0) {
						Toast.makeText(this, getString(R.string.toast_no_selection), Toast.LENGTH_LONG)
								.show();
				} else {
						// iCounter is both the quantity that picks the plural form and the format
						// argument. For example, 3 picks the plural wording and fills in 3.
						String msg = getResources().getQuantityString(R.plurals.apps_uninstall, iCounter,
								iCounter);
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(msg)
								.setTitle(getString(R.string.alert_attention))
								.setCancelable(false)
								.setPositiveButton(getString(R.string.alert_continue),
										new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog,
												                    final int id) {
														// Uninstall selected apps
														new UninstallTask().execute();
														// The task is started before this dialog closes. The
														// task then opens its own progress dialog on its
														// first progress update.
														dialog.cancel();
												}
										}
								)
								.setNegativeButton(getString(R.string.alert_cancel),
										new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog, final int id) {
														dialog.cancel();
												}
										}
								);
						AlertDialog alert = builder.create();
						alert.show();
				}
		}

		/**
		 * The list is rebuilt from scratch on every call, so repeated loads do not grow it.
		 * Matching against it uses exact package names through indexOf.
		 */
		private void initIgnoredPackages() {
				//Prepare list of System Packages
				ignoredPackages = new ArrayList<>();
				ignoredPackages.add("android");
				ignoredPackages.add("com.android.systemui");
				ignoredPackages.add("com.android.settings");
				ignoredPackages.add("com.android.providers.settings");
				ignoredPackages.add("com.android.dialer");
				//Xiaomi Mi Blacklist
				ignoredPackages.add("android.miui");
				ignoredPackages.add("com.miui.rom");
				ignoredPackages.add("com.miui.core");
				ignoredPackages.add("com.dsi.ant.server");
				ignoredPackages.add("com.google.android.webview");
		}
}
