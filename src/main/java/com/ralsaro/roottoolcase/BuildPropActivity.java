/*
 * Shows the entries of /system/build.prop as a searchable, sortable list and lets the user append
 * a key=value line, copy the file into app storage, restore or delete such a copy, and reboot, all
 * through root shell commands. onCreate wires the floating buttons and starts LoadPropsTask, which
 * reads the file off the UI thread and then swaps its result into the static props list and
 * propValues map before attaching a fresh BuildPropAdapter. Without premium or licenseChecked,
 * save and restore go through showPremiumDialog; restoreMode records which of the two was asked
 * for, and c() runs it once licenseChecked is set. After an append, rebootPending makes back and
 * up navigation show a reboot prompt first. Non-premium users also get a banner, and an
 * interstitial that is shown before the reboot dialog when one is loaded.
 */
package com.ralsaro.roottoolcase;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.root.shell.RootShell;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit build.prop
 */
public class BuildPropActivity extends AppCompatActivity implements RewardedVideoAdListener {
    final String logTag = "roottoolcase.AppManager";
    final BuildPropActivity activity = this;
    /**
     * Set from the UNITY and ADCOLONY preferences in onCreate; both stay false if reading the
     * preferences throws.
     */
    private boolean unityEnabled = false;
    private boolean adColonyEnabled = false;
    private boolean loadingFlag = false;
    /**
     * Backing list for the adapter, in file order with each entry's index set by LoadPropsTask. It
     * is refilled in place by onLoadResult, appended to by the add dialog and sorted in place by
     * the sort menu items.
     */
    private List<SortableApp> props;
    /**
     * Static so LoadPropsTask can set its adapter; onCreate assigns it after starting the task,
     * which is early enough because onPostExecute cannot run on the UI thread until onCreate has
     * returned.
     */
    static RecyclerView propRecyclerView;
    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedVideoAd;
    private AdView adView;

    /**
     * Key to value lookup. A key that appears twice in the file keeps its last value here, while
     * props holds one row per line.
     */
    static Map<String, String> propValues;
    /**
     * Every line printed by cat, including comments and lines without '=', which the list skips.
     */
    static List<String> rawLines;

    /**
     * File names shown in the restore dialog; its restore and delete buttons index into it with
     * AppManager.selectedIndex.
     */
    static String[] backupFiles;
    /**
     * Tells c() which gated action the user asked for before the premium dialog: true for restore,
     * false for save.
     */
    static boolean restoreMode;
    private FirebaseAnalytics analytics;

    /**
     * Set to true after a line is appended; cleared only by the reboot later button, so until then
     * back and up open showRebootLaterDialog.
     */
    static boolean rebootPending = false;

    /**
     * Static so the static showRebootButton can reach it; it is null until onCreate assigns it.
     */
    static FloatingActionButton rebootFab;

    /**
     * Static, so the chosen order survives recreate(); onPrepareOptionsMenu reads it to check the
     * matching menu item.
     */
    static SortMode sortMode = SortMode.SORT_ORIGINAL;
    enum SortMode {
        SORT_KEY,
        SORT_ORIGINAL
    }

    /**
     * Keeps the options menu empty until the first successful load, so the search filter never
     * runs before props is filled. onLoadResult sets it and calls invalidateOptionsMenu to build
     * the menu.
     */
    static boolean dataLoaded = false;

    /**
     * Used after a restore to offer a reboot; it shows the button without setting rebootPending.
     */
    static void showRebootButton(){
        rebootFab.show();
    }



    private void loadInterstitial() {
        // Premium users never load one, but interstitialAd is still created in onCreate, so the
        // isLoaded() checks in the reboot handlers have an object to call.
        if(MainActivity.isPremium) {
            return;
        }
        // The same three test device ids are registered for the banner request in onCreate.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
                .addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
                .addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
                .build();
        // Called again from the interstitial's onAdClosed, so a new ad is loading for the next
        // reboot request.
        interstitialAd.loadAd(request);
    }

    /**
     * Requests a video only when rewardedVideoAd.a() returns false. Called on startup for
     * non-premium users and again from c().
     */
    private void loadRewardedVideo() {
        if (!rewardedVideoAd.a()) {
            rewardedVideoAd.loadAd("ca-app-pub-0000000000000000~0000000000",
                    new AdRequest.Builder().build());
        }
    }

    @Override
    public void a() {

    }

    /**
     * licenseChecked is a static flag on MainActivity, so once it is set the save and restore
     * buttons skip the premium dialog.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Reward licensed user
        MainActivity.licenseChecked = true;
    }

    @Override
    public void b() {

    }

    /**
     * Requests the next video first; then, if onRewarded has already set licenseChecked, runs the
     * action recorded in restoreMode, so the user does not need to press the save or restore
     * button a second time.
     */
    @Override
    public void c() {
        loadRewardedVideo();
        if (MainActivity.licenseChecked) {
            if (restoreMode) {
                restoreBuildProp();
            } else
                saveBuildProp();
        }
    }

    @Override
    public void d() {

    }

    @Override
    public void e() {

    }

    @Override
    public void f() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    /**
     * Copies the live file as root into a build.prop folder under the app's files directory and
     * makes the copy readable. The success toast follows execute() without inspecting its output.
     */
    void saveBuildProp() {
        try {
            // The name has second resolution, so two saves in the same second share one name and
            // the second cp replaces the first copy.
            String fileName = "build.prop_" + new SimpleDateFormat("yyyy-MM-dd--HH-mm-ss").format(new Date());
            File dirfile = new File(getFilesDir() + File.separator + "build.prop");
            // This is the folder that restoreBuildProp lists; only its last level is created,
            // since getFilesDir() already exists.
            if (!dirfile.exists())
                dirfile.mkdir();
            File file = new File(getFilesDir() + File.separator + "build.prop" + File.separator + fileName);
            if (RootShell.isRootAvailable()) {
                List cmdList = new ArrayList<String>();
                cmdList.add("cp /system/build.prop " + file.getAbsolutePath());
                cmdList.add("chmod 644 " + file.getAbsolutePath());
                // The raw List is turned into a String[] so all commands go to RootShell in one
                // call and run in order.
                RootShell.command((String[]) cmdList.toArray(new String[cmdList.size()])).execute();
                Toast.makeText(this, getString(R.string.toast_save_success), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lists the copies made by saveBuildProp in a single-choice dialog whose three buttons restore
     * the chosen copy, delete it, or close. With no copies it shows only a message.
     */
    void restoreBuildProp() {
        try {
            File folder = new File(getFilesDir() + "/build.prop/");
            // listFiles() returns null when the folder does not exist yet (no save so far), which
            // leaves the list empty and leads to the no-backup message.
            File[] listOfFiles = folder.listFiles();
            List list = new ArrayList<>();
            if (listOfFiles != null) {
                for (int i = 0; i < listOfFiles.length; i++) {
                    list.add(listOfFiles[i].getName());
                }
            }
            // Converted to String[] for setSingleChoiceItems; the order is whatever listFiles()
            // returns, with no sorting.
            backupFiles = new String[list.size()];
            backupFiles = (String[]) list.toArray(backupFiles);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.alert_backup_title));
            if (backupFiles.length > 0) {
                // Matches the row that is checked at the start, so pressing a button without
                // tapping a row acts on the first file.
                AppManager.selectedIndex = 0;
                builder.setSingleChoiceItems(backupFiles, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppManager.selectedIndex = which;
                    }
                });
                builder.setPositiveButton(getString(R.string.alert_restore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File file = new File(getFilesDir() + File.separator + "build.prop" + File.separator + backupFiles[AppManager.selectedIndex]);
                        if (RootShell.isRootAvailable()) {
                            List cmdList = new ArrayList<String>();
                            // /system is remounted writable only for the copy and chmod and then
                            // set read-only again; without the first remount the cp into /system
                            // would fail on a read-only mount.
                            cmdList.add("mount -o rw,remount /system");
                            cmdList.add("cp " + file.getAbsolutePath() + " /system/build.prop");
                            cmdList.add("chmod 644 /system/build.prop");
                            cmdList.add("mount -o ro,remount /system");
                            RootShell.command((String[]) cmdList.toArray(new String[cmdList.size()])).execute();
                            Toast.makeText(BuildPropActivity.this, getString(R.string.toast_restore_success), Toast.LENGTH_SHORT).show();
                            // Reloads the list from the restored file and offers a reboot. The
                            // reloaded list comes in file order whatever sortMode says, because
                            // onLoadResult does not sort.
                            new LoadPropsTask().execute();
                            showRebootButton();
                        } else
                            Toast.makeText(BuildPropActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();

                        dialog.cancel();
                    }
                });
                // This button deletes only the copy in app storage; /system/build.prop is left as
                // it is.
                builder.setNegativeButton(getString(R.string.alert_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        File file = new File(getFilesDir() + File.separator + "build.prop" + File.separator + backupFiles[AppManager.selectedIndex]);
                        if (RootShell.isRootAvailable()) {
                            List cmdList = new ArrayList<String>();
                            cmdList.add("rm " + file.getAbsolutePath());
                            RootShell.command((String[]) cmdList.toArray(new String[cmdList.size()])).execute();
                            Toast.makeText(BuildPropActivity.this, getString(R.string.toast_delete_success), Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(BuildPropActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();

                        dialog.cancel();
                    }
                });
                builder.setNeutralButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            } else {
                // The dialog has no buttons here and is closed by tapping outside it or pressing
                // back.
                builder.setMessage(getString(R.string.alert_nobackup_message));
                builder.show();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offers three ways out: upgrade returns to MainActivity with shouldShowPurchaseDialog set and
     * finishes this screen, play ad tries the rewarded video, and cancel only closes the dialog.
     */
    void showPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_premium_message));
        builder.setTitle(getString(R.string.alert_premium_title));
        builder.setPositiveButton(getString(R.string.alert_upgrade), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Return to main activity
                Intent intent = new Intent(BuildPropActivity.this.getApplicationContext(), MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity in the back stack instead of
                // stacking a new one on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("shouldShowPurchaseDialog", true);
                startActivity(intent);
                BuildPropActivity.this.finish();
            }
        });
        builder.setNegativeButton(getString(R.string.alert_play_ad), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // loadError is cleared only when rewardedVideoAd.a() returns true and b() has been
                // called; otherwise an analytics event is logged and the video error toast is
                // shown.
                boolean loadError = true;
                if (rewardedVideoAd.a()) {
                    rewardedVideoAd.b();
                    loadError = false;
                }
                if (loadError) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "N/A");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AD");
                    try {
                        // analytics stays null if getInstance threw in onCreate; the catch also
                        // covers that case.
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    } catch (Exception e) {
                    }
                    Toast.makeText(BuildPropActivity.this, getString(R.string.toast_error_videoad), Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();
            }
        });
        builder.setNeutralButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Reached from the reboot button, the reboot menu item and the interstitial's onAdClosed. Yes
     * reboots through root, and no only closes the dialog.
     */
    void showRebootDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_reboot_message));
        builder.setTitle(getString(R.string.alert_reboot_title));
        builder.setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (RootShell.isRootAvailable()) {
                    RootShell.command("reboot").execute();
                } else
                    Toast.makeText(BuildPropActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.show();
    }

    /**
     * Shown when leaving while rebootPending is set; the user can reboot now or leave without
     * rebooting.
     */
    void showRebootLaterDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_reboot_message2));
        builder.setTitle(getString(R.string.alert_reboot_title));
        builder.setPositiveButton(getString(R.string.alert_reboot_title), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (RootShell.isRootAvailable()) {
                    RootShell.command("reboot").execute();
                } else
                    Toast.makeText(BuildPropActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();
            }
        });
        builder.setNegativeButton(getString(R.string.alert_reboot_later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cleared before leaving so the next back press navigates at once instead of
                // asking again. This activity is not finished here.
                BuildPropActivity.rebootPending = false;
                Intent intent = new Intent(BuildPropActivity.this.getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                BuildPropActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
        builder.show();
    }

    /**
     * When no reboot is pending, the default back handling runs, then MainActivity is brought
     * forward with a fade transition.
     */
    @Override
    public void onBackPressed() {

        if(rebootPending){
            showRebootLaterDialog();
        }else {
            super.onBackPressed();
            // Return to main activity
            Intent intent = new Intent(BuildPropActivity.this.getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.fadein,R.anim.fadeout);
        }

    }



    /**
     * props and propValues must exist before LoadPropsTask starts, because onLoadResult clears and
     * refills them rather than replacing them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buildprop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The overflow menu holds the sort items, so its icon is replaced with a sort icon.
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_sort_white_24dp));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The up arrow is handled as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // If the shared preferences are not readable, both ad network flags stay false.
        try {
            if (MainActivity.prefs.getBoolean("UNITY", false))
                unityEnabled = true;
            if (MainActivity.prefs.getBoolean("ADCOLONY", false))
                adColonyEnabled = true;
        } catch (Exception e) {

        }

        // Opens a dialog that takes a new key and value, appends them to /system/build.prop and
        // adds them to the list without a reload.
        FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.fab);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(BuildPropActivity.this);
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.editprop_dialog, null, false);

                final EditText editKey = (EditText) v.findViewById(R.id.txtKey);
                final EditText editValue = (EditText) v.findViewById(R.id.txtValue);

                builder.setTitle(getString(R.string.alert_prop_new));
                builder.setView(v);

                builder.setPositiveButton(getString(R.string.alert_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (RootShell.isRootAvailable()) {
                            String line = "";
                            // The file is read again at save time, so the write keeps its current
                            // contents rather than the lines loaded when the screen opened.
                            List<String> fileLines = RootShell.command("cat /system/build.prop").execute().getOutput();
                            for (int i = 0; i < fileLines.size(); i++)
                                line = line + fileLines.get(i) + "\n";
                            // An existing key is not replaced; entering key ro.x and value 1
                            // always appends the line ro.x=1, even if ro.x is already in the file.
                            line = line + editKey.getText().toString() + "=" + editValue.getText().toString() + "\n";
                            // Each ' in the text becomes '\'' (close the quote, add an escaped
                            // quote, reopen), so a value of it's is written as 'it'\''s' and the
                            // shell prints it unchanged.
                            List cmdList = new ArrayList<String>();
                            cmdList.add("mount -o rw,remount /system");
                            // Single-quote the content so the shell does not interpret it
                            cmdList.add("echo '" + line.replace("'", "'\\''") + "' > /system/build.prop");
                            cmdList.add("chmod 644 /system/build.prop");
                            cmdList.add("mount -o ro,remount /system");
                            RootShell.command((String[]) cmdList.toArray(new String[cmdList.size()])).execute();

                            // The new row has no index set, unlike the rows built by
                            // LoadPropsTask.
                            SortableApp propApp = new SortableApp();
                            propApp.label = editKey.getText().toString();
                            propApp.value = editValue.getText().toString();
                            props.add(propApp);
                            // The map entry for a key that already exists is overwritten, while
                            // props gains a second row for it.
                            propValues.put(propApp.label, propApp.value);
                            BuildPropAdapter adapter = new BuildPropAdapter(props);
                            propRecyclerView.setAdapter(adapter);
                            rebootPending = true;

                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "EDIT");
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "BUILD.PROP");
                                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            } catch (Exception ex) {

                            }

                            // Show the reboot button
                            FloatingActionButton fabReboot = (FloatingActionButton) findViewById(R.id.fabReboot);

                            // Premium users get fab4_margin, the same value onCreate uses for
                            // them; everyone else gets fab4_margin_large.
                            ViewGroup.LayoutParams layoutParams =
                                    fabReboot.getLayoutParams();
                            if (MainActivity.isPremium) {
                                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin =
                                        (int) getResources().getDimension(R.dimen.fab4_margin);
                            } else {
                                ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin =
                                        (int) getResources().getDimension(R.dimen.fab4_margin_large);
                            }

                            rebootFab.show();


                        }

                    }
                });

                // Discard only closes the dialog; nothing has been written at that point.
                builder.setNegativeButton(getString(R.string.alert_discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.show();
            }
        });

        // Assigned after the add button's listener is set, but that listener only runs on a click,
        // by which time this field is filled.
        rebootFab = (FloatingActionButton) findViewById(R.id.fabReboot);
        rebootFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(MainActivity.isPremium) {
                    showRebootDialog();
                }else{
                    // When isLoaded() is true, show() is called and the reboot dialog comes from the
                    // listener's onAdClosed() in onCreate, not from here.
                    if(interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }else
                        showRebootDialog();

                }
            }
        });

        // restoreMode is set to false before the premium dialog so that c() saves after a rewarded
        // video.
        FloatingActionButton saveFab = (FloatingActionButton) findViewById(R.id.fabSave);
        saveFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.isPremium || MainActivity.licenseChecked) {
                    saveBuildProp();
                } else {
                    restoreMode = false;
                    showPremiumDialog();
                }
            }
        });

        // restoreMode is set to true so that c() restores after a rewarded video.
        FloatingActionButton restoreFab = (FloatingActionButton) findViewById(R.id.fabRestore);
        restoreFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.isPremium || MainActivity.licenseChecked) {
                    restoreBuildProp();
                } else {
                    restoreMode = true;
                    showPremiumDialog();
                }
            }
        });

        // New containers on each onCreate, including the one triggered by recreate(), so rows from
        // an earlier load are not kept.
        props = new ArrayList<SortableApp>();
        propValues = new HashMap<String, String>();

        new LoadPropsTask().execute();

        propRecyclerView  = (RecyclerView) findViewById(R.id.rvBuildProp);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        propRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        propRecyclerView.setLayoutManager(llm);

        try {
            analytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {
        }

        // Non-premium users get the banner and the rewarded video; premium users get the tighter
        // margins set in the else branch.
        if(!MainActivity.isPremium) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
                    .addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
                    .addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
                    .build();

            adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int code) {
                    super.onAdFailedToLoad(code);
                    // Load failed: show the ads-disabled banner instead
                    final TextView textAdDisabled = (TextView) findViewById(R.id.txtAdDisabled);
                    textAdDisabled.setVisibility(View.VISIBLE);
                    // Returning true on ACTION_DOWN makes the view receive the ACTION_UP that
                    // opens the purchase dialog; any other action returns false.
                    textAdDisabled.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    Intent intent = new Intent(BuildPropActivity.this.getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("shouldShowPurchaseDialog", true);
                                    startActivity(intent);
                                    BuildPropActivity.this.finish();
                                    return true;
                            }
                            return false;
                        }
                    });
                }
            });
            adView.loadAd(adRequest);


            // This activity is the video listener, so onRewarded and the one-letter callbacks
            // above receive the ad events.
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedVideoAd.setRewardedVideoAdListener(this);

            loadRewardedVideo();
        } else {
            // Moves the four buttons and the content to the smaller margins and hides the
            // ads-disabled text.
            ViewGroup.LayoutParams layoutParams;
            // Reposition FabActionButton
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            layoutParams = fab.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin =
                    (int) getResources().getDimension(R.dimen.fab_margin);

            FloatingActionButton fabSave = (FloatingActionButton) findViewById(R.id.fabSave);
            layoutParams = fabSave.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin =
                    (int) getResources().getDimension(R.dimen.fab2_margin);

            FloatingActionButton fabRestore = (FloatingActionButton) findViewById(R.id.fabRestore);
            layoutParams = fabRestore.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin =
                    (int) getResources().getDimension(R.dimen.fab3_margin);

            FloatingActionButton fabReboot = (FloatingActionButton) findViewById(R.id.fabReboot);
            layoutParams = fabReboot.getLayoutParams();
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin =
                    (int) getResources().getDimension(R.dimen.fab4_margin);
            View content = findViewById(R.id.content_build_prop);
            ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            TextView textAdDisabled = (TextView) findViewById(R.id.txtAdDisabled);
            textAdDisabled.setVisibility(View.GONE);
        }

        // Interstitial ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000~0000000000");
        // Closing the ad is what brings up the reboot dialog for non-premium users, after a new
        // interstitial has been requested.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
                showRebootDialog();
            }
        });
        // The interstitial is created for premium users too, but loadInterstitial returns at once
        // for them.
        loadInterstitial();

    }

    /**
     * Produces one of three results for onLoadResult: OK, ERROR_ROOT when no root shell is
     * available, and NOK when an ArrayIndexOutOfBoundsException is caught.
     */
    private class LoadPropsTask extends AsyncTask<Void, String, String> {
        // Filled in the background and handed to props and propValues on the UI thread, so the
        // adapter never sees the lists change under it.
        List<SortableApp> loadedProps = new ArrayList<SortableApp>();
        Map<String, String> loadedValues = new HashMap<String, String>();

        protected String doInBackground(Void... params) {
            return loadPropsInBackground(params);
        }

        protected String loadPropsInBackground(Void... params) {

            String dataDir = getFilesDir().getAbsolutePath();

            try {
                if (RootShell.isRootAvailable()) {
                    // rawLines is set on the background thread, before onLoadResult runs.
                    rawLines = RootShell.command("cat /system/build.prop").execute().getOutput();
                    // count goes up only for kept lines, so for the lines "# c", "a=1", "" and
                    // "b=" the entry a gets index 0 and the entry b gets index 1 with an empty
                    // value.
                    int count=0;
                    for(int i=0; i<rawLines.size(); i++){
                        String line = rawLines.get(i);
                        // Lines starting with '#' and lines without '=' are skipped. Spaces are
                        // not trimmed, so "a = b" gives key "a " and value " b".
                        if(!line.startsWith("#")&&line.contains("=")) {
                            // Cut at the first '=' only, so "a=b=c" stores value "b=c" and "a="
                            // stores an empty value.
                            String[] parts = line.split("=", 2);
                            SortableApp propApp = new SortableApp();
                            if(parts.length>1) {
                                loadedValues.put(parts[0], parts[1]);
                                propApp.label = parts[0];
                                propApp.value = parts[1];
                                propApp.index = count;
                                count++;
                            }

                            else {
                                loadedValues.put(parts[0],"");
                                propApp.label = parts[0];
                                propApp.value = "";
                                propApp.index = count;
                                count++;
                            }
                            loadedProps.add(propApp);
                        }
                    }

                    return "OK";
                }
                else
                    return "ERROR_ROOT";
            } catch (ArrayIndexOutOfBoundsException e) {
                Crashlytics.logException(e);
                return "NOK";

            }
        }

        protected void publishProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the UI thread through onPostExecute, so props and propValues only ever change on
         * that thread.
         */
        protected void onLoadResult(String result) {
            switch (result) {
                case "OK":
                    // The same list and map objects are cleared and refilled, so code holding
                    // props, such as the add dialog's handler, sees the new contents.
                    propValues.clear();
                    props.clear();
                    propValues.putAll(loadedValues);
                    props.addAll(loadedProps);
                    // Show AppList

                    BuildPropAdapter adapter = new BuildPropAdapter(props);
                    // A new adapter is attached on each load, replacing any filtered view the
                    // search box left behind.
                    propRecyclerView.setAdapter(adapter);

                    adapter.notifyDataSetChanged();
                    // Setting dataLoaded and then calling invalidateOptionsMenu rebuilds the menu,
                    // this time with the search and sort items inflated.
                    dataLoaded = true;
                    invalidateOptionsMenu();
                    break;
                case "NOK":
                    Toast.makeText(BuildPropActivity.this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                    break;
                case "ERROR_ROOT":
                    Toast.makeText(BuildPropActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        protected void onPostExecute(String result) {
            onLoadResult(result);
        }
        @Override
        protected void onProgressUpdate(String... progress) {
            publishProgressUpdate(progress);
        }
    }

    /**
     * Returns true with an empty menu until the first load has finished.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!dataLoaded)
            return true;

        getMenuInflater().inflate(R.menu.menu_buildprop, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        // The searchable info points at SearchResultsActivity, while typing filters the list in
        // place through the listener below.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(getApplicationContext(), SearchResultsActivity.class)));
        searchView.setQueryHint(getString(R.string.search_hint_key));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView run its own submit handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText){
                // Matches the query as a case-insensitive substring of the key only, so "heap"
                // keeps dalvik.vm.heapsize and an empty query keeps every row. Any failure is
                // logged and the current list stays as it was.
                try {
                    RecyclerView rv = (RecyclerView) findViewById(R.id.rvBuildProp);
                    List<SortableApp> filtered = new ArrayList<>();
                    for (SortableApp app: props) {
                        if(app.label.toLowerCase().contains(newText.toLowerCase())) {
                            filtered.add(app);
                        }

                    }
                    ((BuildPropAdapter)rv.getAdapter()).setItems(filtered, newText);

                } catch(Exception e) {
                    Crashlytics.logException(e);
                }

                return false;
            }
        });

        return true;
    }

    /**
     * The sort items reorder props in place and attach a new adapter, so any search filter is
     * dropped; sortMode is saved so the check mark follows the choice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        RecyclerView rv = (RecyclerView) findViewById(R.id.rvBuildProp);
        switch (item.getItemId()) {
            case R.id.action_sort_by_key:
                sortMode = SortMode.SORT_KEY;
                Collections.sort(props, SortableApp.comparatorFor(SortableApp.SortOrder.KEY_ASCENDING));
                rv.setAdapter(new BuildPropAdapter(props));
                return true;
            case R.id.action_sort_by_file:
                sortMode = SortMode.SORT_ORIGINAL;
                Collections.sort(props, SortableApp.comparatorFor(SortableApp.SortOrder.ORIGINAL));
                rv.setAdapter(new BuildPropAdapter(props));
                return true;
            case R.id.action_reboot:
                if(MainActivity.isPremium) {
                    showRebootDialog();
                }else{
                    // Same rule as the reboot button: with isLoaded() true, the dialog comes later from
                    // the interstitial listener.
                    if(interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }else
                        showRebootDialog();

                }
                return true;
            // When a reboot is pending, the dialog decides whether to leave; otherwise
            // MainActivity is brought forward without finishing this activity.
            case android.R.id.home:
                if(rebootPending){
                    showRebootLaterDialog();
                    return super.onOptionsItemSelected(item);
                }else{
                    // respond to menu item selection
                    Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fadein,R.anim.fadeout);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Checks the sort item that matches sortMode; it is skipped until the menu has been built.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!dataLoaded)
            return true;

        if(sortMode == SortMode.SORT_ORIGINAL)
            menu.findItem(R.id.action_sort_by_file).setChecked(true);
        if(sortMode == SortMode.SORT_KEY)
            menu.findItem(R.id.action_sort_by_key).setChecked(true);

        return true;
    }

    /**
     * recreate() runs onCreate again, which reloads the file. Static fields such as sortMode,
     * rebootPending and dataLoaded keep their values through it.
     */
    @Override
    public void onRestart() {
        // Rebuild the activity when coming back to it
        super.onRestart();
        recreate();
    }
}
