/*
 * Manages the device's init.d scripts. On creation it makes sure /system/etc/init.d exists through
 * a root shell, lists its files into scriptItems for an InitdAdapter in a RecyclerView, and binds
 * a switch to the INITD entry of MainActivity.settings. The add button asks for a name, appends an
 * entry, sets EditorActivity's static path, name and new-script flag, and starts the editor. The
 * reboot button first shows an interstitial to non-premium users when one is loaded; the ad's
 * close handler loads the next ad and opens the reboot dialog, and otherwise the dialog opens
 * directly. Back and up both return to MainActivity.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.root.shell.RootShell;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InitdActivity extends AppCompatActivity {
    /**
     * Starts the reboot flow; it gets its own smaller margin when no banner is shown.
     */
    FloatingActionButton rebootFab;
    /**
     * The same object as this, kept so that anonymous listeners can use the activity as a Context.
     */
    final InitdActivity activity = this;
    final String tag = "roottoolcase.InitdActivity";
    /**
     * Created near the end of onCreate; the reboot button reads it only on click, after onCreate
     * has returned, so it is set by then.
     */
    private InterstitialAd interstitialAd;
    /**
     * Assigned after the add listener is attached, but that listener reads it only on click.
     */
    private RecyclerView scriptList;
    private FirebaseAnalytics analytics;
    private AdView adView;
    private FloatingActionButton addFab;
    /**
     * Backing list handed to the adapter. The directory scan and the add dialog append to it, and
     * notifyDataSetChanged must follow any later change.
     */
    private List<ScriptEntry> scriptItems = new ArrayList<ScriptEntry>();

    private void loadInterstitialAd() {
        // Premium users never load an interstitial, so isLoaded stays false and the reboot button
        // goes straight to the dialog; interstitialAd must already exist before this is called.
        if (MainActivity.isPremium)
            return;

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("6CA808506C29D7CBD7775CA26D0C039C")
                .addTestDevice("3A696E25AD476A6EAA59D1C1B94593A6")
                .addTestDevice("4E4998035A72806A100C187E64F95F4A")
                .build();
        // Loading is asynchronous; isLoaded turns true only when it finishes, so an early tap goes
        // straight to the dialog.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The reboot runs only when RootShell.isRootAvailable() is true; otherwise a toast is shown. No just
     * dismisses the dialog.
     */
    void showRebootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(InitdActivity.this);
        builder.setMessage(InitdActivity.this.getString(R.string.alert_reboot_message));
        builder.setTitle(activity.getString(R.string.alert_reboot_title));

        builder.setPositiveButton(InitdActivity.this.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (RootShell.isRootAvailable()) {
                    // Runs only with root; nothing else happens in the activity after the reboot
                    // is requested.
                    RootShell.command("reboot").execute();
                } else {
                    Toast.makeText(activity, activity.getString(R.string.alert_root), Toast.LENGTH_LONG).show();
                }
            }
        });

        // No has an empty handler; the dialog closes itself when any button is pressed.
        builder.setNegativeButton(activity.getString(R.string.alert_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();

    }
    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, then MainActivity is brought forward with
        // CLEAR_TOP, which closes anything stacked above it.
        super.onBackPressed();
        Intent i = new Intent(getApplicationContext(), MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Obtain analytics object via the singleton pattern.
        try {
            // If this fails, analytics stays null; the later logEvent sits in its own try, so a
            // null value only skips logging.
            analytics = FirebaseAnalytics.getInstance(activity);
        } catch (Exception ignore) {
        }

        // install INITD
        addFab = (FloatingActionButton) findViewById(R.id.fab);

        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(InitdActivity.this);
                LayoutInflater inflater =(LayoutInflater)InitdActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent because the dialog owns the view; txtScript here is the
                // name field of input_dialog.
                View dialogView = inflater.inflate(R.layout.input_dialog, null, false);
                final EditText input = (EditText) dialogView.findViewById(R.id.txtScript);
                builder.setMessage(InitdActivity.this.getString(R.string.alert_initd_name));
                builder.setTitle(InitdActivity.this.getString(R.string.alert_initd_new));
                builder.setView(dialogView);

                builder.setPositiveButton(InitdActivity.this.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is used as-is for both name and path; an empty entry,
                        // which would name the directory itself, only asks for a name again.
                        // These statics must be set before startActivity, because
                        // EditorActivity's onCreate reads them.
                        if (input.getText().toString().isEmpty()) {
                            Toast.makeText(InitdActivity.this, getString(R.string.alert_initd_name), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Typing 99test gives the path /system/etc/init.d/99test and the title
                        // 99test.
                        EditorActivity.scriptPath = "/system/etc/init.d/" + input.getText().toString();
                        EditorActivity.scriptName = input.getText().toString();
                        EditorActivity.isNewScript = true;

                        Intent i = new Intent(InitdActivity.this, EditorActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ScriptEntry scriptRow = new ScriptEntry();
                        scriptRow.name = EditorActivity.scriptName;
                        scriptRow.path = EditorActivity.scriptPath;
                        // The entry is added and the list refreshed before the editor opens, so it
                        // shows even though the file is written only when the editor saves.
                        scriptItems.add(scriptRow);
                        scriptList.getAdapter().notifyDataSetChanged();
                        startActivity(i);
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }
                });

                builder.setNegativeButton(InitdActivity.this.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Switch switchInitd;

        switchInitd = (Switch) findViewById(R.id.switch_initd);

        // Get settings
        if (MainActivity.settings == null)
            MainActivity.defaultPreferences();
        // Stays false when no INITD value can be read; any exception thrown while reading is
        // swallowed.
        boolean isEnabled = false;

        try {
            isEnabled = MainActivity.settings.get("INITD").equals("ON");
        } catch (Exception ignore) {
        }

        // setChecked runs before the listener is attached, so restoring the saved state neither
        // logs an event nor rewrites the settings.
        switchInitd.setChecked(isEnabled);
        switchInitd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on is reported to analytics; a null analytics throws
                // inside the try and is ignored.
                if (isChecked) {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ENABLE");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "INIT.D");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    } catch (Exception ignore) {
                    }
                }
                try {
                    // Recreates default settings if they are missing; a failure is reported to
                    // Crashlytics and shown as a toast, and the put below still runs.
                    if (MainActivity.settings == null)
                        MainActivity.defaultPreferences();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Toast.makeText(InitdActivity.this, InitdActivity.this.getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                }

                try {
                    // Stores ON or OFF under INITD and persists it; onCreate reads the same key to
                    // restore the switch.
                    MainActivity.settings.put("INITD", (isChecked) ? "ON" : "OFF");
                    MainActivity.savePreferences(InitdActivity.this);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Toast.makeText(InitdActivity.this, InitdActivity.this.getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                }

            }
        });

        // Makes /system writable, creates the directory and any missing parents, sets mode 755
        // (owner rwx, others r-x) on it and its contents, then makes /system read-only again; the
        // listing below needs the directory to exist.
        if (RootShell.isRootAvailable()) {
            List<String> commands = new ArrayList<String>();
            commands.add("mount -o rw,remount /system");
            commands.add("mkdir -p /system/etc/init.d");
            commands.add("chmod -R 755 /system/etc/init.d");
            commands.add("mount -o ro,remount /system");
            RootShell.command(commands.toArray(new String[commands.size()])).execute();
        } else {
            // Without root only a toast is shown, and the listing below is still attempted.
            Toast.makeText(this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();
        }

        // List all init.d scripts
        File dir = new File("/system/etc/init.d");
        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // list empty; entries come in no guaranteed order.
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            for (int i = 0; i < directoryListing.length; i++) {
                ScriptEntry scriptRow = new ScriptEntry();
                scriptRow.name = directoryListing[i].getName();
                scriptRow.path = directoryListing[i].getAbsolutePath();
                scriptItems.add(scriptRow);
            }
        }

        scriptList = (RecyclerView) findViewById(R.id.rvInitd);
        // Using a layout manager, we can control the positioning of each element within the Recycler View
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        // The RecyclerView's own size does not depend on its contents, so item changes need not
        // trigger a relayout of the view itself.
        scriptList.setHasFixedSize(true);
        scriptList.setLayoutManager(llm);
        InitdAdapter adapter = new InitdAdapter(scriptItems);
        scriptList.setAdapter(adapter);

        rebootFab = (FloatingActionButton) findViewById(R.id.fabReboot);
        rebootFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Non-premium with a ready interstitial: show the ad, and its onAdClosed opens the
                // reboot dialog; otherwise the dialog opens at once.
                if (!MainActivity.isPremium && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    showRebootDialog();
                }

            }
        });


        // Same banner setup as in EditorActivity: on failure txtAdDisabled appears, and a tap on
        // it opens MainActivity with the purchase dialog.
        if (!MainActivity.isPremium) {

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("6CA808506C29D7CBD7775CA26D0C039C")
                    .addTestDevice("3A696E25AD476A6EAA59D1C1B94593A6")
                    .addTestDevice("4E4998035A72806A100C187E64F95F4A")
                    .build();

            adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    TextView txtAdStatus = (TextView) findViewById(R.id.txtAdDisabled);
                    txtAdStatus.setVisibility(View.VISIBLE);
                    txtAdStatus.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                // ACTION_DOWN must return true for ACTION_UP to reach this
                                // listener.
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    Intent i;
                                    i = new Intent(getApplicationContext(), MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    i.putExtra("shouldShowPurchaseDialog", true);
                                    startActivity(i);
                                    finish();
                                    return true;
                            }
                            return false;
                        }
                    });
                }
            });
            adView.loadAd(adRequest);
        } else {
            // With no banner, both buttons and the content get smaller bottom margins, and the
            // reboot button uses fab2_margin.
            FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.fab);
            ((ViewGroup.MarginLayoutParams) fabAdd.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.fab_margin);

            FloatingActionButton fabReboot = (FloatingActionButton) findViewById(R.id.fabReboot);
            ((ViewGroup.MarginLayoutParams) fabReboot.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.fab2_margin);



            View mainView = findViewById(R.id.content_initd);
            ((ViewGroup.MarginLayoutParams) mainView.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);

            TextView txtAdStatus = (TextView) findViewById(R.id.txtAdDisabled);
            txtAdStatus.setVisibility(View.GONE);
        }

        // Created after the reboot listener is set but before any click can arrive;
        // loadInterstitialAd needs this instance, so the first load comes last.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000~0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests the next ad so that a later reboot tap can show it, then opens the
                // reboot dialog.
                loadInterstitialAd();
                showRebootDialog();
            }
        });
        loadInterstitialAd();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up returns to MainActivity with CLEAR_TOP like back does, but without calling
            // super.onBackPressed.
            case android.R.id.home:
                Intent i;
                i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
