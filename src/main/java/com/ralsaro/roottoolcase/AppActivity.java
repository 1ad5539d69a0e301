/*
 * Shows details for one installed app from the app list and runs root actions on it: uninstall,
 * freeze or unfreeze, clear cache and clear data. The app, the list adapter and the row position
 * arrive through the static fields info, adapter and selectedPosition, which must be set before
 * the activity starts. onCreate fills the views and calls refreshSizes, which measures storage
 * with du through RootShell. Each button starts an ActionTask: its background step runs shell
 * commands, and its result step updates this screen and the matching list row. For non-premium
 * users, leaving by back or up may show an interstitial ad before returning to AppManager.
 */
package com.ralsaro.roottoolcase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.root.shell.RootShell;
import com.appbrain.d_2;
import com.appbrain.h_2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppActivity extends AppCompatActivity {
    private AdView adView;
    /**
     * Created only in the non-premium AdMob branch of onCreate, so every use of it sits behind an
     * isPremium and adProvider check.
     */
    private InterstitialAd interstitialAd;
    /**
     * Set only when the non-premium branch selects a provider other than AdMob; back and up call
     * into it only in that case.
     */
    private h_2 appBrain;
    /**
     * May stay null if getInstance throws; each logEvent call has its own try, so a missing
     * instance never blocks the action that follows it.
     */
    private FirebaseAnalytics analytics;

    TextView title;
    TextView pkgText;
    TextView versionText;
    TextView pathText;
    TextView updatedText;
    TextView disabledText;
    Button freezeButton;

    final String logTag = "App Activity";

    /**
     * App data in KB with the cache part subtracted; kept as a field because showResult reads it
     * after a refresh to update the list row.
     */
    long dataSize = 0;

    /**
     * Ad source used by back and up navigation; stays "AdMob" unless onCreate reads another value.
     */
    String adProvider = "AdMob";

    /**
     * Shared with the list screen: selectedPosition is the adapter row of the shown app and is
     * used to update or remove that row after an action; info must already hold the app when this
     * activity starts, since onCreate reads it at once.
     */
    public static int selectedPosition;
    public static AppListAdapter adapter;
    public static AppInfo info;

    /**
     * Requests an interstitial for the back and up handlers. It needs interstitialAd to exist
     * already, which onCreate creates just before calling this. Premium users get no request.
     */
    private void loadAd() {
        if (MainActivity.isPremium) {
            return;
        }

        AdRequest rq = new AdRequest.Builder()
                .addTestDevice("6CA808506C29D7CBD7775CA26D0C039C")
                .addTestDevice("3A696E25AD476A6EAA59D1C1B94593A6")
                .addTestDevice("B59198E625902CA4D6EF22204B8B3D87")
                .addTestDevice("4E4998035A72806A100C187E64F95F4A")
                .build();

        interstitialAd.loadAd(rq);
    }

    /**
     * Each size row is a title view and a value view; refreshSizes pads the value so that the two
     * together reach a fixed width.
     */
    TextView dataText;
    TextView dataTitle;
    TextView extDataText;
    TextView extDataTitle;
    TextView libText;
    TextView libTitle;
    TextView odexText;
    TextView odexTitle;
    TextView cacheText;
    TextView cacheTitle;
    TextView apkText;
    TextView apkTitle;
    TextView totalText;
    TextView totalTitle;

    /**
     * Fills the version, the path and the seven size rows. Every size is counted in KB and shown
     * as KB up to 1024, otherwise as MB with one decimal: 1024 shows "1024.0 KB" and 1536 shows
     * "1.5 MB". If the APK size can't be read, nothing else is updated. A failure while reading
     * data or cache silently stops the remaining rows, while failures for external data, odex and
     * lib just count as 0.
     */
    void refreshSizes() {
        long apk;
        try {
            // Resolves links through the canonical file, then integer-divides the byte count by
            // 1024, so 1500 bytes counts as 1 KB.
            apk = new File(info.appInfo.sourceDir).getCanonicalFile().length()/1024;
            if (apk <= 1024) {
                apkText.setText(String.format("%1$.1f KB", (double)apk));
            } else {
                apkText.setText(String.format("%1$.1f MB", apk / 1024.0));
            }
        } catch (Exception e) {
            return;
        }

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(info.getPackageName(), 0);

            versionText.setText(pi.versionName);
            pathText.setText(info.appInfo.sourceDir);

            // du -sk prints the size in KB, a tab and the path
            List<String> out = RootShell.command("du -sk " + info.appInfo.dataDir).execute().getOutput();
            // Only the first output line is read, and only the number before its tab.
            if (out.size() != 0) {
                String[] split = out.get(0).split("\t");
                dataSize = Integer.parseInt(split[0]);
            }

            long cacheSize = 0;
            out = RootShell.command("du -sk " + info.appInfo.dataDir + "/cache").execute().getOutput();
            if (out.size() != 0) {
                String[] split = out.get(0).split("\t");
                cacheSize = Integer.parseInt(split[0]);
            }

            // Cache has its own row, so it is taken out of data: du giving 5000 for data and 1000
            // for cache shows data as 3.9 MB and cache as 1000.0 KB.
            dataSize = dataSize - cacheSize;
            if (dataSize <= 1024) {
                dataText.setText(String.format("%1$.1f KB", (double) dataSize));
            } else {
                dataText.setText(String.format("%1$.1f MB", dataSize / 1024.0));
            }

            if (cacheSize <= 1024) {
                cacheText.setText(String.format("%1$.1f KB", (double) cacheSize));
            } else {
                cacheText.setText(String.format("%1$.1f MB", cacheSize / 1024.0));
            }

            long extdataSize = 0;
            try {
                // External app files sit under the shared storage root, outside dataDir, so they
                // are measured on their own; if this fails the row shows 0.0 KB.
                String extdata = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + info.getPackageName();
                out = RootShell.command("du -sk " + extdata).execute().getOutput();
                if (out.size() != 0) {
                    String[] split = out.get(0).split("\t");
                    extdataSize = Integer.parseInt(split[0]);
                }
            } catch (Exception e) {}

            if (extdataSize <= 1024) {
                extDataText.setText(String.format("%1$.1f KB", (double) extdataSize));
            } else {
                extDataText.setText(String.format("%1$.1f MB", extdataSize / 1024.0));
            }



            long odexSize = 0;
            try {
                // Measures the oat directory next to the APK; when du fails or the parse throws,
                // the row shows 0.0 KB.
                String oat = new File(info.appInfo.sourceDir).getParent() + "/oat";
                out = RootShell.command("du -sk " + oat).execute().getOutput();
                if (out.size() != 0) {
                    String[] split = out.get(0).split("\t");
                    odexSize = Integer.parseInt(split[0]);
                }
            } catch (Exception e) {}

            if (odexSize <= 1024) {
                odexText.setText(String.format("%1$.1f KB", (double) odexSize));
            } else {
                odexText.setText(String.format("%1$.1f MB", odexSize / 1024.0));
            }



            long libSize = 0;
            try {
                // Native libraries are measured from the directory recorded in ApplicationInfo; a
                // failure leaves 0.
                String npath = info.appInfo.nativeLibraryDir;
                out = RootShell.command("du -sk " + npath).execute().getOutput();
                if (out.size() != 0) {
                    String[] split = out.get(0).split("\t");
                    libSize = Integer.parseInt(split[0]);
                }
            } catch (Exception e) {}

            if (libSize <= 1024) {
                libText.setText(String.format("%1$.1f KB", (double) libSize));
            } else {
                libText.setText(String.format("%1$.1f MB", libSize / 1024.0));
            }



            // Cache is left out of the total, and data here already excludes it: apk 2000 + odex
            // 500 + data 4000 + lib 0 + external 100 = 6600 KB, shown as 6.4 MB.
            long totalSize = apk + odexSize + dataSize + libSize + extdataSize;
            if (totalSize <= 1024) {
                totalText.setText(String.format("%1$.1f KB", (double) totalSize));
            } else {
                totalText.setText(String.format("%1$.1f MB", totalSize / 1024.0));
            }

            // pad each value with dots so that title and value fill 30 characters
            int len = totalTitle.getText().length() + totalText.getText().length();
            // Dots go in front of the value, one per missing character: a 6-character title with
            // the 7-character value "12.5 MB" gets 17 dots, and a combined length of 30 or more
            // gets none.
            for (int i = len; i < 30; i++) {
                totalText.setText("." + totalText.getText());
            }

            len = apkTitle.getText().length() + apkText.getText().length();
            for (int i = len; i < 30; i++) {
                apkText.setText("." + apkText.getText());
            }

            len = libTitle.getText().length() + libText.getText().length();
            for (int i = len; i < 30; i++) {
                libText.setText("." + libText.getText());
            }

            len = dataTitle.getText().length() + dataText.getText().length();
            for (int i = len; i < 30; i++) {
                dataText.setText("." + dataText.getText());
            }

            len = cacheTitle.getText().length() + cacheText.getText().length();
            for (int i = len; i < 30; i++) {
                cacheText.setText("." + cacheText.getText());
            }

            len = odexTitle.getText().length() + odexText.getText().length();
            for (int i = len; i < 30; i++) {
                odexText.setText("." + odexText.getText());
            }

            len = extDataTitle.getText().length() + extDataText.getText().length();
            for (int i = len; i < 30; i++) {
                extDataText.setText("." + extDataText.getText());
            }

        } catch (Exception e){}
    }

    /**
     * Rewrites the removed_sysapps file in the app's private files directory from
     * AppManager.removedSysApps, one package name per line. Opening the stream truncates the old
     * contents, so the file holds only the current list. I/O errors are ignored.
     */
    static void saveRemovedSysapps(Context context) {
        File file = new File(context.getFilesDir() + File.separator + "removed_sysapps");

        try {
            if (!file.exists()) file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);

            for (String s : AppManager.removedSysApps) {
                fos.write((s + "\n").getBytes());
            }

            fos.close();
        } catch (IOException e) {}
    }

    /**
     * Same scheme as saveRemovedSysapps, for the frozen_apps file and AppManager.frozenApps;
     * runAction calls it after each change to that list.
     */
    static void saveFrozenApps(Context context) {
        File file = new File(context.getFilesDir() + File.separator + "frozen_apps");

        try {
            if (!file.exists()) file.createNewFile();

            FileOutputStream fos = new FileOutputStream(file);

            for (String s : AppManager.frozenApps) {
                fos.write((s + "\n").getBytes());
            }

            fos.close();
        } catch (IOException e) {}
    }

    /**
     * Request code 0 is the system uninstall screen that runAction opens for updated system apps.
     * Re-reading ApplicationInfo shows whether the updates were removed; if so, the updated label
     * is hidden both here and on the list row at selectedPosition. Any exception, including a null
     * view holder for a row not on screen, is logged and super is then skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 0) {
                info.appInfo = getPackageManager().getApplicationInfo(info.getPackageName(), 0);
                if (!info.isUpdatedSystemApp()) {
                    updatedText.setVisibility(View.GONE);
                    AppListAdapter.AppViewHolder holder = (AppListAdapter.AppViewHolder)adapter.recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                    holder.updatedLabel.setVisibility(View.GONE);
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
        }
    }

    /**
     * super finishes this activity first; the code after it decides what opens next. A non-premium
     * AdMob user sees a loaded interstitial, whose onAdClosed listener then opens AppManager; with
     * no ad loaded, AppManager opens directly. With the other provider, appBrain.c(this) is called
     * instead. FLAG_ACTIVITY_CLEAR_TOP brings an existing AppManager to the front and drops the
     * activities above it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (!MainActivity.isPremium) {
            if (adProvider.equals("AdMob")) {
                if (!MainActivity.isPremium && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), AppManager.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
            } else {
                appBrain.c(this);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), AppManager.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

    /**
     * Binds the views, shows the app's label, package, icon and state from info, measures sizes,
     * wires the four action buttons and sets up ads. Errors while reading the app's resources or
     * label are logged and reported with a toast, but the rest of setup still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appinfo);

        title = (TextView)findViewById(R.id.title_appinfo);
        pkgText = (TextView)findViewById(R.id.detail_appinfo_pkg);
        versionText = (TextView)findViewById(R.id.detail_appinfo_version);
        pathText = (TextView)findViewById(R.id.detail_appinfo_path);

        dataText = (TextView)findViewById(R.id.detail_meminfo_data);
        dataTitle = (TextView)findViewById(R.id.title_meminfo_data);

        extDataText = (TextView)findViewById(R.id.detail_meminfo_extdata);
        extDataTitle = (TextView)findViewById(R.id.title_meminfo_extdata);

        libText = (TextView)findViewById(R.id.detail_meminfo_lib);
        libTitle = (TextView)findViewById(R.id.title_meminfo_lib);

        odexText = (TextView)findViewById(R.id.detail_meminfo_odex);
        odexTitle = (TextView)findViewById(R.id.title_meminfo_odex);

        cacheText = (TextView)findViewById(R.id.detail_meminfo_cache);
        cacheTitle = (TextView)findViewById(R.id.title_meminfo_cache);

        apkText = (TextView)findViewById(R.id.detail_meminfo_apk);
        apkTitle = (TextView)findViewById(R.id.title_meminfo_apk);

        totalText = (TextView)findViewById(R.id.detail_meminfo_total);
        totalTitle = (TextView)findViewById(R.id.title_meminfo_total);

        updatedText = (TextView)findViewById(R.id.appinfo_updated);
        disabledText = (TextView)findViewById(R.id.appinfo_disabled);

        freezeButton = (Button)findViewById(R.id.button_freeze);

        try {
            analytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {}

        try {
            // Throws when the package can no longer be found, which sends control to the catch
            // below and leaves the header views unfilled.
            Resources res = getPackageManager().getResourcesForApplication(info.packageName);
            title.setText(info.appInfo.loadLabel(getPackageManager()).toString());
            pkgText.setText(info.appInfo.packageName);

            ImageView icon = (ImageView)findViewById(R.id.icon);

            // info.iconID is used as a drawable resource id in the target app's own resources, and 0
            // means no icon.
            if (info.icon != null) {
                icon.setImageDrawable(info.icon);
            } else if (info.iconID != 0) {
                // Lollipop added the theme argument to getDrawable; older versions use the
                // one-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    icon.setImageDrawable(res.getDrawable(info.iconID, null));
                else
                    icon.setImageDrawable(res.getDrawable(info.iconID));
            }

            ImageView memIcon = (ImageView)findViewById(R.id.mem_icon);
            memIcon.setColorFilter(Color.parseColor("#4298f4"));

            // showResult re-applies these same expressions after a freeze or unfreeze, so the
            // button offers the opposite of the current state.
            updatedText.setVisibility(info.isUpdatedSystemApp() ? View.VISIBLE : View.GONE);
            disabledText.setVisibility(info.isEnabled() ? View.GONE : View.VISIBLE);
            freezeButton.setText(info.isEnabled() ? getString(R.string.action_freeze) : getString(R.string.action_unfreeze));
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            Toast.makeText(this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
        }

        // Runs during onCreate and waits for each du command's output before the buttons are
        // wired.
        refreshSizes();

        Button button = (Button)findViewById(R.id.button_uninstall);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This task is executed only in the last branch, for updated system apps; the two
                // confirmation dialogs build their own task when Yes is pressed.
                final ActionTask task = new ActionTask();

                try {
                    // Reading the focused row first lets a failure stop the action with a toast
                    // before anything runs.
                    selectedPosition = adapter.getFocusedPosition();
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    Toast.makeText(AppActivity.this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                    return;
                }

                task.action = AppManager.OptionType.OPTION_UNINSTALL;

                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "UNINSTALL");
                    bundle.putString("content_type", "APP_MANAGER");
                    analytics.logEvent("select_content", bundle);
                } catch (Exception e) {}

                // A system app without updates is confirmed with the system-removal message, since
                // uninstallPackage will also delete its files.
                if ((info.appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                        && ((info.appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
                    builder.setMessage(getString(R.string.alert_uninstall_system_message))
                            .setTitle(info.label)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.alert_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        final ActionTask task = new ActionTask();
                                        selectedPosition = adapter.getFocusedPosition();
                                        task.action = AppManager.OptionType.OPTION_UNINSTALL;
                                        task.execute();
                                        dialog.cancel();
                                    }
                                })
                            .setNegativeButton(getString(R.string.alert_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                    builder.create().show();
                } else if ((info.appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
                    Spanned msg;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        msg = Html.fromHtml(getString(R.string.alert_uninstall_message), Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        msg = Html.fromHtml(getString(R.string.alert_uninstall_message));
                    }

                    builder.setMessage(msg)
                            .setTitle(info.label)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.alert_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        final ActionTask task = new ActionTask();
                                        selectedPosition = adapter.getFocusedPosition();
                                        task.action = AppManager.OptionType.OPTION_UNINSTALL;
                                        task.execute();
                                        dialog.cancel();
                                    }
                                })
                            .setNegativeButton(getString(R.string.alert_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                    builder.create().show();
                } else {
                    task.execute();
                }
            }
        });

        button = (Button)findViewById(R.id.button_freeze);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "FREEZE");
                    bundle.putString("content_type", "APP_MANAGER");
                    analytics.logEvent("select_content", bundle);
                } catch (Exception e) {}

                try {
                    // The same button toggles both ways: runAction checks info.appInfo.enabled to
                    // choose pm disable or pm enable.
                    final ActionTask task = new ActionTask();
                    selectedPosition = adapter.getFocusedPosition();
                    task.action = AppManager.OptionType.OPTION_FREEZE;
                    task.execute();
                } catch (NullPointerException e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    Toast.makeText(AppActivity.this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        button = (Button)findViewById(R.id.button_data);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing data needs confirmation; the task and its analytics event start only
                // after OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(AppActivity.this);
                builder.setMessage(getString(R.string.alert_data_message))
                        .setTitle(getString(R.string.alert_data_title))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.alert_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("item_id", "CLEAR");
                                            bundle.putString("content_type", "APP_MANAGER");
                                            analytics.logEvent("select_content", bundle);
                                        } catch (Exception e) {}

                                        try {
                                            final ActionTask task = new ActionTask();
                                            selectedPosition = adapter.getFocusedPosition();
                                            task.action = AppManager.OptionType.OPTION_DATA;
                                            task.execute();
                                        } catch (Exception e) {
                                            com.crashlytics.android.Crashlytics.logException(e);
                                        }
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(getString(R.string.alert_cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                builder.create().show();
            }
        });

        button = (Button)findViewById(R.id.button_cache);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the cache runs at once, with no dialog.
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "CLEAR");
                    bundle.putString("content_type", "APP_MANAGER");
                    analytics.logEvent("select_content", bundle);
                } catch (Exception e) {}

                try {
                    final ActionTask task = new ActionTask();
                    selectedPosition = adapter.getFocusedPosition();
                    task.action = AppManager.OptionType.OPTION_CACHE;
                    task.execute();
                } catch (Exception e) {
                    com.crashlytics.android.Crashlytics.logException(e);
                    Toast.makeText(AppActivity.this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Ads are set up only for non-premium users; for premium users the else branch removes the
        // ad space.
        if (!MainActivity.isPremium) {
            AdRequest rq = new AdRequest.Builder()
                    .addTestDevice("6CA808506C29D7CBD7775CA26D0C039C")
                    .addTestDevice("3A696E25AD476A6EAA59D1C1B94593A6")
                    .addTestDevice("B59198E625902CA4D6EF22204B8B3D87")
                    .addTestDevice("4E4998035A72806A100C187E64F95F4A")
                    .build();

            adView = (AdView)findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // When the banner fails, this text view becomes visible and leads to the
                    // purchase flow in MainActivity.
                    TextView txt = (TextView)findViewById(R.id.txtAdDisabled);
                    txt.setVisibility(View.VISIBLE);
                    txt.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event){
                            final int action = event.getAction();
                            switch (action) {
                                // ACTION_DOWN must be consumed, or the view would not receive the
                                // ACTION_UP that follows.
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    // Returns to MainActivity with shouldShowPurchaseDialog set,
                                    // then finishes this screen.
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("shouldShowPurchaseDialog", true);
                                    startActivity(intent);
                                    AppActivity.this.finish();
                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });
                }
            });

            adView.loadAd(rq);

            try {
                // adProvider keeps "AdMob" if this call throws; any other returned string selects
                // the appBrain branch below and in the back and up handlers.
                adProvider = d_2.a().a("ad_provider", "AdMob");
            } catch (Exception e) {}

            if (adProvider.equals("AdMob")) {
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId("ca-app-pub-0000000000000000~0000000000");

                // Closing the interstitial is what moves on to AppManager, so back and up leave
                // navigation to this listener whenever an ad is shown.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Intent intent = new Intent(getApplicationContext(), AppManager.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                });

                // Must come after interstitialAd is created, since loadAd calls loadAd on it.
                loadAd();
            } else {
                appBrain = h_2.a();

                appBrain.a(com.appbrain.a_2.e);
                // This Runnable opens AppManager the same way the AdMob close listener does.
                appBrain.a(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), AppManager.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                });

                appBrain.a(this);
            }
        } else {
            // Without ads, the content's bottom margin is set to the normal activity margin and
            // the ad-disabled text is hidden.
            View frame = findViewById(R.id.content_appinfo);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
            params.bottomMargin =  (int)getResources().getDimension(R.dimen.activity_vertical_margin);

            TextView txt = (TextView)findViewById(R.id.txtAdDisabled);
            txt.setVisibility(View.GONE);
        }
    }

    /**
     * The toolbar's home (up) button follows the same ad and AppManager path as back, but without
     * calling super.onBackPressed; returning true marks the item handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!MainActivity.isPremium) {
                    if (adProvider.equals("AdMob")) {
                        if (!MainActivity.isPremium && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else {
                            Intent intent = new Intent(getApplicationContext(), AppManager.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        }
                    } else {
                        appBrain.c(this);
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), AppManager.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the root commands that remove an installed package and its files. AppManager runs
     * them too, for each app selected in its multi-select mode.
     */
    static void uninstallPackage(AppInfo info) {
        // Example: sourceDir /system/app/Foo/Foo.apk gives dir /system/app/Foo.
        String apk = info.appInfo.sourceDir;
        String dir = new File(apk).getParentFile().getAbsolutePath();

        // First batch: make /system writable, also remount the APK's own directory for system
        // apps, then run pm uninstall.
        List<String> lst = new ArrayList<>();
        lst.add("mount -o rw,remount /system");
        if (info.isSystemApp()) {
            lst.add("mount -o rw,remount " + dir);
        }
        lst.add("pm uninstall " + info.getPackageName());

        RootShell.command(lst.toArray(new String[lst.size()])).execute();

        // Before Lollipop, only the APK file is deleted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            lst = new ArrayList<>();
            lst.add("rm " + apk);
            lst.add("mount -o ro,remount /system");
            RootShell.command(lst.toArray(new String[lst.size()])).execute();
        } else {
            lst = new ArrayList<>();
            // On Lollipop and later the directory is deleted, unless it is the shared /system/app
            // or /system/priv-app folder itself: /system/app/Foo/Foo.apk removes all of
            // /system/app/Foo, while /system/app/Foo.apk removes just that file.
            if (dir.equals("/system/app") || dir.equals("/system/priv-app")) {
                lst.add("rm  " + apk);
            } else {
                if (info.isSystemApp()) {
                    // For system apps, the directory remounted in the first batch is unmounted
                    // before it is removed.
                    lst.add("umount " + dir);
                }
                lst.add("rm -r " + dir);
            }
            // Both paths end by returning /system to read-only.
            lst.add("mount -o ro,remount /system");
            RootShell.command(lst.toArray(new String[lst.size()])).execute();
        }
    }

    /**
     * Runs the one action named by the action field, which must be set before execute.
     * doInBackground and onProgressUpdate hand off to runAction and showProgress, and
     * onPostExecute passes the "OK", "ERROR" or "EXTERN" result to showResult. An AsyncTask
     * instance runs only once, so each click creates a new one.
     */
    private class ActionTask extends AsyncTask<Void, String, String> {
        AppManager.OptionType action;
        /**
         * Set in the background step and read in showResult to decide whether the removed app is
         * recorded as bloatware.
         */
        boolean removingSystemApp = false;

        AlertDialog.Builder builder;
        AlertDialog busyDialog;

        @Override
        protected String doInBackground(Void... params) {
            return runAction(params);
        }

        /**
         * Runs on the background thread; publishProgress passes the step name to the UI thread for
         * the busy dialog. At most one branch matches the action, and any exception from the shell
         * calls or the file saves becomes "ERROR".
         */
        protected String runAction(Void... params) {
            removingSystemApp = false;

            try {
                if (action == AppManager.OptionType.OPTION_UNINSTALL) {
                    // updated system apps are handed to the system uninstaller
                    if ((info.appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                        // ACTION_DELETE with a package: URI opens the system uninstall screen, and
                        // onActivityResult checks request code 0. This path publishes no progress
                        // and returns "EXTERN".
                        Intent intent = new Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:" + info.getPackageName()));
                        try {
                            startActivityForResult(intent, 0);
                        } catch (ActivityNotFoundException e) {}

                        return "EXTERN";
                    }

                    if (info.isSystemApp()) {
                        removingSystemApp = true;
                    }

                    publishProgress("UNINSTALL");

                    uninstallPackage(info);

                    // Only system packages are recorded in removedSysApps, once each, and the file
                    // is rewritten right after the list changes.
                    if ((info.appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                        if (AppManager.removedSysApps.indexOf(info.getPackageName()) == -1) {
                            AppManager.removedSysApps.add(info.getPackageName());
                            saveRemovedSysapps(AppActivity.this);
                        }
                    }
                }

                if (action == AppManager.OptionType.OPTION_FREEZE) {
                    // appInfo.enabled is flipped locally after the command, so the next press
                    // toggles back without re-reading the package manager; frozenApps gains or
                    // loses the package without duplicates and is saved each time it changes.
                    if (info.appInfo.enabled) {
                        publishProgress("DISABLE");
                        RootShell.command("pm disable " + info.getPackageName()).execute();
                        if (AppManager.frozenApps.indexOf(info.getPackageName()) == -1) {
                            AppManager.frozenApps.add(info.getPackageName());
                            saveFrozenApps(AppActivity.this);
                        }

                        info.appInfo.enabled = false;
                    } else {
                        publishProgress("ENABLE");
                        RootShell.command("pm enable " + info.getPackageName()).execute();
                        if (AppManager.frozenApps.indexOf(info.getPackageName()) != -1) {
                            AppManager.frozenApps.remove(info.getPackageName());
                            saveFrozenApps(AppActivity.this);
                        }

                        info.appInfo.enabled = true;
                    }
                }

                if (action == AppManager.OptionType.OPTION_CACHE) {
                    publishProgress("CACHE");
                    // Deletes only the cache directory, with root; the app's other data stays.
                    RootShell.command("rm -r " + info.appInfo.dataDir + "/cache/").execute();
                }

                if (action == AppManager.OptionType.OPTION_DATA) {
                    publishProgress("DATA");
                    // pm clear removes all of the package's data, so the data row shrinks after
                    // the refresh in showResult.
                    RootShell.command("pm clear " + info.getPackageName()).execute();
                }
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.logException(e);
                return "ERROR";
            }

            return "OK";
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            showProgress(strings);
        }

        protected void showProgress(String... strings) {
            super.onProgressUpdate(strings);

            // An unknown step name leaves msg empty, giving a dialog with no title text.
            String msg = "";
            switch (strings[0]) {
                case "UNINSTALL": msg = getString(R.string.alert_uninstalling); break;
                case "ENABLE": msg = getString(R.string.alert_enabling); break;
                case "DISABLE": msg = getString(R.string.alert_disabling); break;
                case "CACHE": msg =  getString(R.string.alert_clear_cache); break;
                case "DATA": msg =  getString(R.string.alert_clear_data); break;
            }

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.busy_layout, null, false);
            ProgressBar pb = (ProgressBar)view.findViewById(R.id.pb_busy);
            // Indeterminate, because the shell commands report no progress.
            pb.setIndeterminate(true);

            builder = new AlertDialog.Builder(AppActivity.this);

            builder.setView(view);
            builder.setTitle(msg);
            builder.setCancelable(false);

            // Kept in busyDialog so showResult can close it; it can't be cancelled, so the user
            // waits for the task to end.
            busyDialog = builder.create();
            busyDialog.show();
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        /**
         * Runs on the UI thread. Closes the busy dialog, counts the action in AppManager's stats
         * preferences, then updates this screen and the list for "OK"; any other result shows the
         * error toast.
         */
        protected void showResult(String s) {
            try {
                // busyDialog is null when no progress was published, as on the "EXTERN" path.
                if (busyDialog != null) {
                    busyDialog.cancel();
                }

                try {
                    // commit writes the counter synchronously before the result is shown.
                    AppManager.appActionCount++;
                    SharedPreferences.Editor editor = AppManager.statsPrefs.edit();
                    editor.putInt("APP_ACTION", AppManager.appActionCount);
                    editor.commit();
                } catch (Exception e) {}

                switch (s) {
                    case "OK":
                        if (action == AppManager.OptionType.OPTION_UNINSTALL) {
                            // The label is formatted into the success text before the row and the
                            // apps entry are removed.
                            String txt = String.format(getString(R.string.toast_uninstall_success), info.label);
                            // The row leaves the adapter and info leaves AppManager's own list,
                            // and then this screen finishes.
                            adapter.removeItem(selectedPosition);
                            ((AppManager) AppManager.activityInstance).apps.remove(info);
                            Toast.makeText(AppActivity.this, txt, Toast.LENGTH_SHORT).show();
                            // removingSystemApp is true only for system apps, so only those are
                            // recorded as removed bloatware.
                            if (removingSystemApp) {
                                AppManager.bloatwareAppName = info.label;
                                AppManager.bloatwarePackage = info.getPackageName();
                            }

                            AppActivity.this.finish();
                        }
                        if (action == AppManager.OptionType.OPTION_FREEZE) {
                            // The same expressions as in onCreate, now applied to the changed
                            // enabled state, plus the disabled label on the list row at
                            // selectedPosition.
                            freezeButton.setText(info.isEnabled() ? getString(R.string.action_freeze) : getString(R.string.action_unfreeze));
                            disabledText.setVisibility(info.isEnabled() ? View.GONE : View.VISIBLE);
                            AppListAdapter.AppViewHolder holder = (AppListAdapter.AppViewHolder)adapter.recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                            holder.disabledLabel.setVisibility(info.isEnabled() ? View.GONE : View.VISIBLE);
                        }
                        if (action == AppManager.OptionType.OPTION_DATA) {
                            // refreshSizes updates dataSize, and the row always shows it in MB:
                            // 512 KB becomes "Data: 0.5 MB".
                            refreshSizes();
                            try {
                                String fs = String.format("%1$.1f MB", dataSize / 1024.0);
                                AppListAdapter.AppViewHolder holder = (AppListAdapter.AppViewHolder)adapter.recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                                holder.dataView.setText("Data: " + fs);
                            } catch (Exception e) {
                                com.crashlytics.android.Crashlytics.logException(e);
                            }
                        }
                        if (action == AppManager.OptionType.OPTION_CACHE) {
                            // Same refresh and row update as after clearing data; since dataSize
                            // excludes cache, the row shows data without the cleared cache.
                            refreshSizes();
                            try {
                                String fs = String.format("%1$.1f MB", dataSize / 1024.0);
                                AppListAdapter.AppViewHolder holder = (AppListAdapter.AppViewHolder)adapter.recyclerView.findViewHolderForAdapterPosition(selectedPosition);
                                holder.dataView.setText("Data: " + fs);
                            } catch (Exception e) {
                                com.crashlytics.android.Crashlytics.logException(e);
                            }
                        }

                        break;
                    default:
                        Toast.makeText(AppActivity.this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                        break;
                }
            } catch (Exception e) {
                com.crashlytics.android.Crashlytics.logException(e);
            }
        }
    }
}
