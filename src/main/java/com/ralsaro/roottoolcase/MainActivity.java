/*
 * Opens the main screen after making sure the shared state exists: it records the ROM build once,
 * loads or creates the settings map, copies the bundled bloatware list and asks the billing
 * service whether premium was bought. Warnings for missing root or storage, flagged earlier by the
 * splash, are joined on one label. Each card starts its tool screen, and an intent extra opens the
 * purchase dialog at once. Settings live in one static map written as a properties file, so every
 * screen reads the same values.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Main screen: one entry per tool. Holds the state the other screens share: the flags the splash
 * sets, the premium state and the settings kept in files/roottoolcase.properties.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Product id used both to check for premium and to buy it.
     */
    static final String PREMIUM_SKU = "premium";
    /**
     * Name of the properties file under getFilesDir(), shared by loadPreferences and
     * savePreferences.
     */
    static final String SETTINGS_FILE = "roottoolcase.properties";

    public static boolean isPremium = false;
    // false when the splash found no storage permission
    public static boolean storageGranted = true;
    // false when the splash found no root
    public static boolean rootAvailable = true;
    // set by a rewarded video; lets build.prop backups run without premium
    public static boolean licenseChecked = false;
    // adb over TCP was switched on in this process
    public static boolean adbOverTcpEnabled = false;
    public static SharedPreferences prefs;
    /**
     * Null until the first onCreate in the process; after that it is kept, so later creations do
     * not reread the file.
     */
    public static Map<String, String> settings;
    public static List<AppInfo> installedApps;
    public static boolean appListError = false;

    /**
     * Reads the settings file; a missing or unreadable file gives an empty map.
     */
    public static Map<String, String> loadPreferences(Context context) {
        // Returns a new map and leaves settings alone; the caller assigns it.
        Map<String, String> map = new HashMap<>();
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), SETTINGS_FILE))) {
            properties.load(in);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        for (String key : properties.stringPropertyNames())
            map.put(key, properties.getProperty(key));
        return map;
    }

    /**
     * The default settings, which also become the current ones.
     */
    public static Map<String, String> defaultPreferences() {
        settings = new HashMap<>();
        settings.put("INITD", "OFF");
        return settings;
    }

    /**
     * Writes the whole settings map over the file. settings must not be null, because
     * Properties.putAll rejects a null map. Write errors are logged, not thrown.
     */
    public static void savePreferences(Context context) {
        Properties properties = new Properties();
        properties.putAll(settings);
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), SETTINGS_FILE))) {
            properties.store(out, null);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
        // the first run records the ROM version, so BootReceiver can tell a system update
        if (!prefs.contains("ROM_BUILD_VERSION"))
            prefs.edit().putString("ROM_BUILD_VERSION", Build.VERSION.INCREMENTAL).commit();

        // Only the first creation in a process fills settings: an existing file is read, otherwise
        // the defaults are made and saved so the next process finds the file.
        if (settings == null) {
            if (new File(getFilesDir(), SETTINGS_FILE).exists()) {
                settings = loadPreferences(this);
            } else {
                defaultPreferences();
                savePreferences(this);
            }
        }

        installBloatwareList();

        // Asked again on every creation, so the premium state follows the billing service each
        // time this screen is built.
        isPremium = BillingService.isPurchased(this, PREMIUM_SKU);

        // Messages are joined with a newline only when both apply: no root and no storage gives
        // two lines, only no storage gives one. The label stays hidden when the text is empty.
        String warning = "";
        if (!rootAvailable)
            warning += getString(R.string.main_no_root);
        if (!storageGranted)
            warning += (warning.isEmpty() ? "" : "\n") + getString(R.string.main_no_storage);
        TextView warningText = (TextView) findViewById(R.id.txt_warning);
        warningText.setText(warning);
        warningText.setVisibility(warning.isEmpty() ? View.GONE : View.VISIBLE);

        openOnClick(R.id.card_apps, AppManager.class);
        openOnClick(R.id.card_buildprop, BuildPropActivity.class);
        openOnClick(R.id.card_initd, InitdActivity.class);
        openOnClick(R.id.card_misc, MiscActivity.class);
        openOnClick(R.id.card_reboot, RebootActivity.class);
        openOnClick(R.id.card_about, AboutActivity.class);

        // AboutActivity's ads-disabled text starts this screen with this extra set.
        if (getIntent().getBooleanExtra("shouldShowPurchaseDialog", false))
            showPurchaseDialog();
    }

    /**
     * Each card opens its screen with the fade transition; screen is final so the anonymous
     * listener can capture it.
     */
    private void openOnClick(int cardId, final Class<?> screen) {
        findViewById(cardId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), screen));
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
    }

    /**
     * The bloatware report list ships with the app and is copied to files/ once.
     */
    private void installBloatwareList() {
        File file = new File(getFilesDir(), "bloatware.json");
        if (!file.exists())
            SplashActivity.copyAsset(getAssets(), "bloatware.json", file.getPath());
    }

    /**
     * Cancel only closes the dialog. The purchase result is assigned to isPremium directly, so a
     * failed purchase also sets it to false, and the failure is shown in a long toast.
     */
    void showPurchaseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.alert_purchase_title));
        builder.setMessage(getString(R.string.alert_purchase_message));
        builder.setPositiveButton(getString(R.string.alert_upgrade), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BillingService.purchase(MainActivity.this, PREMIUM_SKU, new BillingService.PurchaseListener() {
                    @Override
                    public void onPurchaseResult(boolean purchased) {
                        isPremium = purchased;
                        if (!purchased)
                            Toast.makeText(MainActivity.this, getString(R.string.toast_purchase_failed), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        builder.setNegativeButton(getString(R.string.alert_cancel), null);
        builder.show();
    }
}
