/*
 * Offers a settings screen of rooted-device tweaks: remounting /system read-write, ADB over TCP,
 * the secure spell-checker setting, the system language, a link to the bloatware screen, plus
 * SELinux status. Switch listeners run root shell commands through RootShell, but for non-premium
 * users they first show a loaded interstitial ad and record the pending action in currentMode,
 * which the ad's close callback then carries out. DeviceStateTask reads device state off the UI
 * thread on create and resume and binds it to the views, while LanguageChangeTask applies the
 * locale picked in the language dialog through reflection. State shared with MainActivity goes
 * through its static isPremium and adbOverTcpEnabled fields.
 */
package com.ralsaro.roottoolcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.root.shell.RootShell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MiscActivity extends AppCompatActivity {

    /**
     * Names the action that is deferred while an interstitial is on screen; the ad's onAdClosed
     * callback reads currentMode to decide which one to run.
     */
    enum MiscMode {
        MISC_ADB,
        MISC_RW
    }

    /**
     * Static, so it is shared by every instance; each switch listener overwrites it before
     * possibly showing the interstitial.
     */
    static MiscMode currentMode = MiscMode.MISC_ADB;
    /**
     * Index into localeEntries of the dialog's current choice; showLanguagePicker resets it to 0
     * before the dialog can be confirmed, so the OK handler never reads the initial -1.
     */
    static int selectedLocaleIndex = -1;
    /**
     * Written by the dialog's OK handler and read afterwards by LanguageChangeTask, both in its
     * background step and when it updates the label.
     */
    static Locale selectedLocale;

    /**
     * Static holder for the non-cancelable progress dialog built by showBusyDialog.
     */
    static AlertDialog busyDialog;

    final MiscActivity activity = this;

    String[] localeEntries;
    final String logTag = "roottoolcase.MiscActivity";

    private AdView adView;

    private InterstitialAd interstitialAd;

    private boolean adLoaded = false;
    private boolean adRequested = false;

    private FirebaseAnalytics analytics;

    /**
     * Requests the next interstitial; premium users get no request, so interstitialAd.isLoaded
     * stays false for them. Called once from onCreate and again after each interstitial closes,
     * because a shown interstitial must be reloaded before it can show again.
     */
    private void loadAd(){
        if (MainActivity.isPremium) return;
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
                .addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
                .addTestDevice("B535909A96FCB4C5FB16E8C1EC795C0B")
                .addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
                .build();



        interstitialAd.loadAd(adRequest);
    }

    /**
     * Builds a single-choice dialog over localeEntries; confirming turns the chosen entry into a
     * Locale and starts LanguageChangeTask, while cancelling changes nothing.
     */
    void showLanguagePicker() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.alert_select_language));

        // Matches the preselected item passed below, so pressing OK without touching the list
        // applies the first entry.
        selectedLocaleIndex = 0;

        alert.setSingleChoiceItems(localeEntries, 0, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                selectedLocaleIndex = which;

            }
        });


        alert.setPositiveButton(getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Entries hold a locale code, a space, then a display text; only the first token
                // is used, split on underscore. Example: "pt_BR Português" gives "pt_BR", then
                // ["pt","BR"], so Locale("pt","BR"); "de Deutsch" gives ["de"], so Locale("de").
                String buffer[] = localeEntries[selectedLocaleIndex].split(" ");
                buffer = buffer[0].split("_");

                if(buffer.length > 1)
                    selectedLocale = new Locale(buffer[0], buffer[1]);
                else
                    selectedLocale = new Locale(buffer[0]);

                new LanguageChangeTask().execute();

                dialog.cancel();
            }
        });

        alert.setNegativeButton(getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = alert.create();

        dialog.show();

    }

    /**
     * Inflates busy_layout with an indeterminate progress bar into an AlertDialog titled with the
     * given text. It cannot be dismissed by back or outside taps, so closing it is up to whoever
     * holds busyDialog.
     */
    void showBusyDialog(String text) {

        View v = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.busy_layout, null, false);

        ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb_busy);
        pb.setIndeterminate(true);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setView(v);

        alert.setTitle(text);
        alert.setCancelable(false);

        busyDialog = alert.create();

        busyDialog.show();

    }

    /**
     * Runs a single root command remounting /system read-write; it is called directly or from the
     * interstitial close callback when currentMode is MISC_RW.
     */
    void remountSystemReadWrite() {

        List<String> commands = new ArrayList<>();
        commands.add("mount -o rw,remount /system");
        RootShell.command(commands.toArray(new String[commands.size()])).execute();

    }

    void enableAdbOverTcp() {

        List<String> commands = new ArrayList<>();
        commands.add("setprop service.adb.tcp.port 5555");
        commands.add("stop adbd");
        commands.add("start adbd");
        RootShell.command(commands.toArray(new String[commands.size()])).execute();

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();

        String ipAddress = Formatter.formatIpAddress(ip);

        TextView tv = (TextView) findViewById(R.id.detail_adb);
        tv.setText(String.format(getString(R.string.adb_connect), ipAddress));

        // Stored in MainActivity so onCreate can restore the ADB switch after the activity is
        // recreated.
        MainActivity.adbOverTcpEnabled = true;

    }

    /**
     * super finishes this activity first; MainActivity is then started with CLEAR_TOP so an
     * existing instance is reused, using the fade transition.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_misc);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Analytics may stay null if this fails; every logEvent call below sits in its own try
        // block, so a null instance only skips the event.
        try {
            analytics = FirebaseAnalytics.getInstance(this);
        }catch (Exception ignored){}


        //enable back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Switch mountRw = (Switch) findViewById(R.id.switch_mountrw);
        mountRw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Recorded before the root check so the interstitial close callback knows this
                // switch triggered the ad.
                currentMode = MiscMode.MISC_RW;

                if(RootShell.isRootAvailable()) {

                    if (isChecked) {

                        try {
                            Bundle params = new Bundle();
                            params.putString("item_id", "SYSTEM_RW");
                            params.putString("content_type", "MISC");
                            analytics.logEvent("select_content", params);
                        }catch (Exception ignored){}
                        // For free users with a ready interstitial, the remount is deferred until
                        // onAdClosed; otherwise it runs immediately.
                        if(!MainActivity.isPremium && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }else remountSystemReadWrite();

                    } else {

                        // Turning the switch off remounts /system read-only again, with no ad or
                        // analytics event.
                        List<String> commands = new ArrayList<>();
                        commands.add("mount -o ro,remount /system");
                        RootShell.command(commands.toArray(new String[commands.size()])).execute();

                    }
                } else Toast.makeText(MiscActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();

            }
        });

        Switch adb = (Switch) findViewById(R.id.switch_adb);
        // Restored before the listener is attached, so this setChecked does not rerun the adbd
        // commands.
        adb.setChecked(MainActivity.adbOverTcpEnabled);
        adb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                currentMode = MiscMode.MISC_ADB;

                if(RootShell.isRootAvailable()) {

                    TextView tv = (TextView) findViewById(R.id.detail_adb);

                    if (isChecked) {

                        try {
                            Bundle params = new Bundle();
                            params.putString("item_id", "ADB");
                            params.putString("content_type", "MISC");
                            analytics.logEvent("select_content", params);
                        }catch (Exception ignored){}
                        // Same deferral as the remount switch: with a ready interstitial,
                        // enableAdbOverTcp runs from onAdClosed instead of here.
                        if(!MainActivity.isPremium && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }else enableAdbOverTcp();

                    } else {

                        List<String> commands = new ArrayList<>();
                        // A port of -1 turns off TCP mode; adbd is restarted so the change takes
                        // effect, and the detail text goes back to the plain summary.
                        commands.add("setprop service.adb.tcp.port -1");
                        commands.add("stop adbd");
                        commands.add("start adbd");
                        RootShell.command(commands.toArray(new String[commands.size()])).execute();

                        tv.setText(getString(R.string.adb_summary));
                        MainActivity.adbOverTcpEnabled = false;
                    }

                } else Toast.makeText(MiscActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();
            }
        });

        CardView chLang = (CardView) findViewById(R.id.card_lang);
        chLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showLanguagePicker();

            }
        });

        CardView bloatCard = (CardView) findViewById(R.id.card_bloat);
        bloatCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), BloatwareActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });

        try {

            // The bloatware card is made visible only when bloatware.json exists in the app's
            // internal files directory; errors here leave its visibility untouched.
            File bloatwareFile = new File(this.getFilesDir() + File.separator + "bloatware.json");

            if (bloatwareFile.exists()) bloatCard.setVisibility(View.VISIBLE);

        }catch (Exception e){}

        if(!MainActivity.isPremium) {

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
                    .addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
                    .addTestDevice("B535909A96FCB4C5FB16E8C1EC795C0B")
                    .addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
                    .build();


            adView = (AdView) findViewById(R.id.adView);

            // When the banner fails to load, a notice is shown in its place that leads to the
            // purchase flow.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    TextView txtAdDisabled = (TextView) findViewById(R.id.txtAdDisabled);
                    txtAdDisabled.setVisibility(View.VISIBLE);
                    txtAdDisabled.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // ACTION_DOWN must return true so the view keeps receiving the gesture
                            // and gets the matching ACTION_UP.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    // Opens MainActivity with the shouldShowPurchaseDialog extra,
                                    // then finishes this screen.
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("shouldShowPurchaseDialog", true);
                                    startActivity(intent);
                                    finish();
                                    return true;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                }
            });

            adView.loadAd(adRequest);
        } else {
            // Premium users have no banner, so the content gets the standard vertical margin at
            // the bottom and the ad-disabled notice is removed.
            View content = findViewById(R.id.content_misc);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            params.bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
            TextView txtAdDisabled = (TextView) findViewById(R.id.txtAdDisabled);
            txtAdDisabled.setVisibility(View.GONE);
        }

        // Created for every user, which keeps the isLoaded calls in the switch listeners valid;
        // only non-premium users actually load it, through loadAd.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000~0000000000");
        // After the user closes an ad, the next one is requested and the action the switch was
        // deferring runs; the earlier switch listener is what set currentMode.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
                if (currentMode == MiscMode.MISC_ADB) enableAdbOverTcp();
                if (currentMode == MiscMode.MISC_RW) remountSystemReadWrite();
            }
        });

        // Must be loaded before DeviceStateTask starts, because its onPostExecute loops over
        // localeEntries.
        localeEntries = getResources().getStringArray(R.array.locales);

        new DeviceStateTask().execute();
        Locale locale;
        // Android N and later expose a locale list, of which the first is the primary; older
        // versions only have the single locale field.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else{
            locale = getResources().getConfiguration().locale;
        }

        TextView currentLang = (TextView) findViewById(R.id.current_lang);
        // Shows the entry whose code equals locale.toString(), e.g. Locale("pt","BR") gives
        // "pt_BR". With no match the label keeps its layout text; with several, the last one wins.
        for(String s : localeEntries)
            if(s.split(" ")[0].equals(locale.toString()))
                currentLang.setText(s);

        loadAd();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){

            // The toolbar's up arrow returns to MainActivity via CLEAR_TOP without calling
            // super.onBackPressed, unlike the back key.
            case android.R.id.home:

                Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    /**
     * Re-reads device state on every resume, so settings changed elsewhere show up here; this also
     * runs on first launch, right after the run started in onCreate.
     */
    @Override
    protected void onResume() {

        super.onResume();

        new DeviceStateTask().execute();

    }

    /**
     * Gathers spell-checker state, SELinux mode and the current locale in the background, then
     * binds them to the views and wires the spell-check switch on the UI thread.
     */
    private class DeviceStateTask extends AsyncTask<Void, String, String> {

        Locale locale;
        boolean spellCheckEnabled;
        /**
         * Shown as is when root is missing or getenforce prints nothing.
         */
        String selinuxStatus = "N/A";

        @Override
        protected String doInBackground(Void... params) {

            if(RootShell.isRootAvailable()) {

                List<String> stdout = RootShell.command("settings get secure spell_checker_enabled").execute().getOutput();

                if (!stdout.isEmpty()) {

                    // Only the first output line is checked; anything other than exactly "1"
                    // counts as disabled.
                    spellCheckEnabled = stdout.get(0).equals("1");

                }

                // Grants this app CHANGE_CONFIGURATION through the package manager, which the
                // updateConfiguration call in LanguageChangeTask relies on.
                RootShell.command("pm grant com.ralsaro.roottoolcase android.permission.CHANGE_CONFIGURATION").execute();

                stdout = RootShell.command("getenforce").execute().getOutput();

                if(!stdout.isEmpty()) {

                    selinuxStatus = stdout.get(0);

                }

            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = getResources().getConfiguration().getLocales().get(0);
            } else{
                locale = getResources().getConfiguration().locale;
            }

            return "OK";

        }

        /**
         * Runs on the UI thread, so the views can be touched here.
         */
        @Override
        protected void onPostExecute(String result) {

            TextView currentLang = (TextView) findViewById(R.id.current_lang);
            for(String s : localeEntries)
                if(s.split(" ")[0].equals(locale.toString()))
                    currentLang.setText(s);

            TextView selinux = (TextView) findViewById(R.id.status_selinux);

            selinux.setText(selinuxStatus);

            Switch spellCheck = (Switch) findViewById(R.id.switch_spellcheck);

            // The checked state is set before this run's listener is attached, so showing the
            // stored value does not write the setting back.
            spellCheck.setChecked(spellCheckEnabled);

            spellCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    try {
                        Bundle params = new Bundle();
                        params.putString("item_id", "SPECLL_CHECK");
                        params.putString("content_type", "MISC");
                        analytics.logEvent("select_content", params);
                    }catch (Exception ignored){}
                    // Writes the secure spell_checker_enabled setting, 1 or 0, following the
                    // switch; without root only a toast is shown and the switch remains toggled.
                    if(RootShell.isRootAvailable()) {

                        if (isChecked) {

                            List<String> commands = new ArrayList<>();
                            commands.add("settings put secure spell_checker_enabled 1");
                            RootShell.command(commands.toArray(new String[commands.size()])).execute();

                        } else {

                            List<String> commands = new ArrayList<>();
                            commands.add("settings put secure spell_checker_enabled 0");
                            RootShell.command(commands.toArray(new String[commands.size()])).execute();

                        }

                    } else Toast.makeText(MiscActivity.this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();

                }
            });

        }

        @Override
        protected void onProgressUpdate(String... text) {

            super.onProgressUpdate(text);
        }

    }

    /**
     * Applies selectedLocale as the system-wide locale by reaching ActivityManagerNative through
     * reflection, returning "OK" on success and "NOK" when any step throws.
     */
    private class LanguageChangeTask extends AsyncTask<Void, String, String> {

        @Override
        protected String doInBackground(Void... params) {

            try {

                List<String> commands = new ArrayList<>();
                // Grants the permission again in case DeviceStateTask has not yet run it with
                // root.
                commands.add("pm grant com.ralsaro.roottoolcase android.permission.CHANGE_CONFIGURATION");
                RootShell.command(commands.toArray(new String[commands.size()])).execute();

                @SuppressLint("PrivateApi") Class<?> activityManagerNative = Class.forName("android.app.ActivityManagerNative");

                // getDefault is static, so invoke ignores the receiver argument passed here.
                @SuppressWarnings("JavaReflectionMemberAccess") Object amn = activityManagerNative.getMethod("getDefault").invoke(activityManagerNative);

                Object config = amn.getClass().getMethod("getConfiguration").invoke(amn);

                // Both fields are set on the configuration returned by the system before it is
                // pushed back; userSetLocale marks the locale as chosen by the user.
                config.getClass().getDeclaredField("locale").set(config, selectedLocale);

                config.getClass().getDeclaredField("userSetLocale").setBoolean(config, true);

                amn.getClass().getMethod("updateConfiguration", Configuration.class).invoke(amn, config);

                return "OK";

            } catch (Exception e) {
                // Every failure, from the missing class to a rejected update, ends here and is
                // reported to Crashlytics, so the method falls through to "NOK".
                Crashlytics.logException(e);
            }

            return "NOK";
        }

        @Override
        protected void onPostExecute(String result) {

            // The label names the new language only once it is applied.
            if (result.equals("NOK")) Toast.makeText(MiscActivity.this, getString(R.string.toast_error), Toast.LENGTH_LONG).show();
            else {
                TextView currentLang = (TextView) findViewById(R.id.current_lang);
                for(String s : localeEntries)
                    if(s.split(" ")[0].equals(selectedLocale.toString()))
                        currentLang.setText(s);
            }

            // The language event is logged whether the change succeeded or failed.
            try {
                Bundle params = new Bundle();
                params.putString("item_id", "LANGUAGE");
                params.putString("content_type", "MISC");
                analytics.logEvent("select_content", params);
            }catch (Exception ignored){}

        }

        @Override
        protected void onProgressUpdate(String... text) {

            // Shows the busy dialog whenever a progress update reaches the UI thread.
            showBusyDialog("Changing system language");

            super.onProgressUpdate(text);
        }

    }

}
