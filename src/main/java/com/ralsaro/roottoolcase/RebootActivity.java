/*
 * Shows a set of cards, each of which restarts the device in a different way through root shell
 * commands, and logs each choice to Firebase Analytics. Every card handler writes its mode into
 * the shared rebootType field. It then starts a RebootTask, opens a confirmation dialog, or shows
 * an interstitial ad whose onAdClosed callback later carries on with the same mode. RebootTask
 * checks for root, shows a busy dialog from its progress callback, waits one second and runs the
 * matching commands off the UI thread. A missing root is reported with a toast. Non-premium users
 * also get a banner; if it fails to load, a message appears that returns to MainActivity with the
 * shouldShowPurchaseDialog extra set.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.root.shell.RootShell;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RebootActivity extends AppCompatActivity {

    /**
     * Holds one value per card; RebootTask.doInBackground and onProgressUpdate switch on it to
     * choose the shell command and the busy-dialog title.
     */
    enum RebootType {REBOOT_STANDARD, REBOOT_SOFT, REBOOT_RECOVERY, REBOOT_FASTBOOT,
                     REBOOT_OFF, REBOOT_SYSTEMUI, REBOOT_SAFEMODE
    }

    /**
     * Set to this activity in onCreate, before any card listener exists, so
     * RebootTask.onPostExecute has a context for its no-root toast.
     */
    static Context context;
    private final String requestCode = "14851";
    CardView cardReboot, cardSoftReboot, cardRecovery, cardFastboot, cardPowerOff, cardSystemUi, cardSafeMode;
    /**
     * A RebootTask takes this field when it is created, and the interstitial listener's
     * onAdClosed() reads it when it runs. Every click handler therefore sets it before starting a
     * task or calling interstitialAd.show().
     */
    RebootType rebootType = RebootType.REBOOT_STANDARD;
    private AdView adView;
    final RebootActivity self = this;
    private FirebaseAnalytics analytics;

    private InterstitialAd interstitialAd;

    /**
     * Requests the next interstitial. It is called once from onCreate and again from the
     * listener's onAdClosed() each time that callback fires. Premium users never get a request.
     */
    private void loadAd() {
        // Returning here leaves the interstitial unloaded for premium users, and every click
        // handler checks isPremium before isLoaded(), so those users always take the direct path.
        if (MainActivity.isPremium) return;

        // Requests from these registered test devices receive test ads instead of live ones.
        AdRequest request = new AdRequest.Builder()
                .addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
                .addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
                .addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
                .build();
        interstitialAd.loadAd(request);
    }

    /**
     * Confirmation step before rebooting to the bootloader. It is reached directly from the
     * fastboot card, or from onAdClosed() once the interstitial path has run.
     */
    void showFastbootDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through Yes or No, and back presses and
        // outside touches do nothing.
        builder.setMessage(getString(R.string.alert_fastboot_message))
                .setTitle(getString(R.string.alert_fastboot_title))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Logging is wrapped so that a null analytics or a logging failure never
                        // stops the reboot that follows.
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "BOOTLOADER");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }
                        catch (Exception e) {}

                        // Set again here because onAdClosed() may run this dialog after another card has
                        // changed rebootType.
                        rebootType = RebootType.REBOOT_FASTBOOT;
                        // The task copies rebootType when it is constructed, so it runs
                        // REBOOT_FASTBOOT even if the field changes afterwards; the confirmation
                        // dialog is then dismissed.
                        new RebootTask().execute();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirmation step before safe mode, reached directly from the safe-mode card or from
     * onAdClosed() after the interstitial. Yes logs the choice, sets rebootType again for the same
     * reason as in showFastbootDialog and starts a RebootTask; No only closes the dialog.
     */
    void showSafeModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alert_safemode_message))
                .setTitle(getString(R.string.alert_safemode_title))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SAFEMODE");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        }
                        catch (Exception e) {}

                        rebootType = RebootType.REBOOT_SAFEMODE;
                        new RebootTask().execute();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity, then MainActivity is started with CLEAR_TOP, so an
        // existing instance in the task is brought forward instead of a new one being stacked.
        super.onBackPressed();
        Intent main = new Intent (getApplicationContext(), MainActivity.class);
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    /**
     * Shows an indeterminate, non-cancelable progress dialog titled with message. No reference to
     * it is kept, so nothing in this class dismisses it.
     */
    void showBusyDialog(String message) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.busy_layout, null, false);

        // requesting progress dialog and set as not cancelable
        ProgressBar pb = (ProgressBar) dialogView.findViewById(R.id.pb_busy);
        pb.setIndeterminate(true);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(dialogView);
        dialog.setTitle(message);
        dialog.setCancelable(false);
        dialog.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reboot);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // The up arrow this enables is handled in onOptionsItemSelected under android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ImageView icon = (ImageView)findViewById(R.id.reboot_icon);
        // Each card icon gets its own tint from the color resources.
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorLightGreen));

        icon = (ImageView)findViewById(R.id.reboot_soft_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorBlueBright));

        icon = (ImageView)findViewById(R.id.reboot_recovery_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorBlueDark));

        icon = (ImageView)findViewById(R.id.reboot_fastboot_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorRed));

        icon = (ImageView)findViewById(R.id.reboot_systemui_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorX));

        icon = (ImageView)findViewById(R.id.reboot_safemode_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorDarkRed));

        context = this;

        cardReboot = (CardView)findViewById(R.id.card_reboot);
        cardSoftReboot = (CardView)findViewById(R.id.card_soft_reboot);
        cardRecovery = (CardView)findViewById(R.id.card_recovery);
        cardFastboot = (CardView)findViewById(R.id.card_fastboot);
        cardPowerOff = (CardView)findViewById(R.id.card_poweroff);
        cardSystemUi = (CardView)findViewById(R.id.card_systemui);
        cardSafeMode = (CardView)findViewById(R.id.card_safemode);

        // Standard reboot has no ad and no confirmation, so the task starts right after logging.
        cardReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rebootType = RebootType.REBOOT_STANDARD;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "STANDARD");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e) {}

                new RebootTask().execute();
            }
        });

        // Soft reboot follows the same immediate path as the standard card.
        cardSoftReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rebootType = RebootType.REBOOT_SOFT;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "QUICK");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e) {}
                new RebootTask().execute();
            }
        });

        cardRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "RECOVERY");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e) {}

                rebootType = RebootType.REBOOT_RECOVERY;

                // For non-premium users, when interstitialAd.isLoaded() is true, show() is called instead of
                // starting the task. The reboot then starts from onAdClosed() in the default branch, using
                // the REBOOT_RECOVERY set above.
                if (!MainActivity.isPremium && interstitialAd.isLoaded())
                    interstitialAd.show();
                else
                    new RebootTask().execute();
            }
        });

        cardFastboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the branch because onAdClosed() reads it to decide which dialog to show.
                rebootType = RebootType.REBOOT_FASTBOOT;
                // If the adView is not showing (premium user) or it is visible but the ad is not
                // loaded or it is visible but there is another problem that prevents the ad from
                // being shown, just show the dialog to the user
                if (MainActivity.isPremium || !interstitialAd.isLoaded()) {
                    showFastbootDialog();
                } else {
                    interstitialAd.show();
                }
            }
        });

        // Power-off also starts the task at once, with no dialog and no ad.
        cardPowerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "OFF");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e) {}

                rebootType = RebootType.REBOOT_OFF;
                new RebootTask().execute();
            }
        });

        cardSystemUi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SYSTEMUI");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e) {}

                // Nothing after the kill depends on this value. It only makes onAdClosed() skip its default
                // branch, which would otherwise start a RebootTask.
                rebootType = RebootType.REBOOT_SYSTEMUI;
                // The kill runs here in the click handler, on the UI thread, without the root
                // check and busy dialog that RebootTask adds.
                RootShell.command("killall com.android.systemui").execute();

                // The ad is shown after the kill has already run, and onAdClosed() then does
                // nothing for this type.
                if (!MainActivity.isPremium && interstitialAd.isLoaded())
                    interstitialAd.show();

            }
        });

        cardSafeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rebootType = RebootType.REBOOT_SAFEMODE;
                // If the adView is not showing (premium user) or it is visible but the ad is not
                // loaded or it is visible but there is another problem that prevents the ad from
                // being shown, just show the dialog to the user
                if (MainActivity.isPremium || !interstitialAd.isLoaded()) {
                    showSafeModeDialog();
                } else {
                    interstitialAd.show();
                }
            }
        });

        // Banner setup runs only for non-premium users. The failure listener swaps in the
        // ad-disabled message.
        if (!MainActivity.isPremium) {
            AdRequest request = new AdRequest.Builder()
                    .addTestDevice("6CB6EFBABBB66E29E745BFB7BDECF030")
                    .addTestDevice("3AAB4D0E80E7F8E45620E37B3E7B5312")
                    .addTestDevice("4E513A9B9E89FCD257EE2EB24E3BED80")
                    .build();
            adView = (AdView) findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    TextView adDisabledMessage = (TextView) findViewById(R.id.txtAdDisabled);
                    // The message stays hidden until a banner load fails.
                    adDisabledMessage.setVisibility(View.VISIBLE);
                    adDisabledMessage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // ACTION_DOWN is consumed so that the matching ACTION_UP arrives. On
                            // UP, MainActivity is brought forward with the purchase-dialog extra
                            // and this activity finishes. Any other action is left unhandled.
                            switch (motionEvent.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    return true;
                                }
                                case MotionEvent.ACTION_UP: {
                                    Intent main = new Intent (getApplicationContext(), MainActivity.class);
                                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    main.putExtra("shouldShowPurchaseDialog", true);
                                    startActivity(main);
                                    finish();
                                    break;
                                }
                                default:
                                    return false;
                            }
                            return true;
                        }
                    });
                }
            });

            adView.loadAd(request);
        } else {
            // Premium layout sets the content's bottom margin to activity_vertical_margin and
            // removes the ad-disabled message with GONE, so it takes no space.
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) findViewById(R.id.content_reboot).getLayoutParams();
            p.bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);

            TextView adDisabledMessage = (TextView) findViewById(R.id.txtAdDisabled);
            adDisabledMessage.setVisibility(View.GONE);
        }

        // Must be created and given its listener before loadAd() below, because loadAd() calls
        // interstitialAd.loadAd for non-premium users.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000~0000000000");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Reloading first means the next card tap can find a loaded ad. The switch then
                // carries on with the action the ad delayed. Example: tapping recovery with an ad
                // ready sets REBOOT_RECOVERY and calls show(); closing the ad reaches the default
                // branch and runs "reboot recovery". Among the cards, only recovery reaches the
                // default branch through show().
                loadAd();
                switch (rebootType) {
                    case REBOOT_FASTBOOT:
                        showFastbootDialog();
                        break;
                    case REBOOT_SAFEMODE:
                        showSafeModeDialog();
                        break;
                    case REBOOT_SYSTEMUI:
                        // The system UI kill already ran in the click handler, so there is nothing
                        // left to do.
                        break;
                    default:
                        new RebootTask().execute();
                        break;
                }
            }
        });

        loadAd();

        try {
            // If getInstance throws, analytics stays null and each logging block's catch absorbs
            // the resulting exception, so the cards still work.
            analytics = FirebaseAnalytics.getInstance(this);
        }
        catch (Exception e) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Like onBackPressed but without finishing first. CLEAR_TOP still removes this
            // activity when MainActivity is below it in the task.
            case android.R.id.home:
                Intent main = new Intent (getApplicationContext(), MainActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(main);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs the shell command for the rebootType current when the task was created off the UI
     * thread. It returns "OK" when root was available and "NOK" otherwise.
     */
    private class RebootTask extends AsyncTask<Void, String, String> {
        // Taken when the task is created, so a later tap cannot change what this task runs.
        final RebootType type = rebootType;

        @Override
        protected String doInBackground(Void... values) {
            // Without root, no dialog is shown and no command runs; the result is "NOK".
            if (RootShell.isRootAvailable()) {
                // The empty string is ignored. This call only makes onProgressUpdate run on the UI
                // thread and open the busy dialog for type.
                publishProgress("");

                // The one-second sleep gives the busy dialog posted above time to appear before
                // the command takes the system down.
                try { Thread.sleep(1000); } catch (Exception e) {}

                switch (type) {
                    case REBOOT_STANDARD:
                        RootShell.command("reboot").execute();
                        break;
                    case REBOOT_SOFT:
                        // Killing zygote restarts the Android framework without a kernel reboot.
                        // Both killall and pkill are issued, and either one ending zygote is
                        // enough.
                        RootShell.command("killall zygote").execute();
                        RootShell.command("pkill zygote").execute();
                        break;
                    case REBOOT_RECOVERY:
                        RootShell.command("reboot recovery").execute();
                        break;
                    case REBOOT_FASTBOOT:
                        RootShell.command("reboot bootloader").execute();
                        break;
                    case REBOOT_OFF:
                        // The -p option of reboot powers the device off instead of restarting it.
                        RootShell.command("reboot -p").execute();
                        break;
                    case REBOOT_SYSTEMUI:
                        // All seven steps go to one command call, in order: remount /system
                        // writable, kill and restart the SystemUI service with the force-close
                        // dialog turned off, then turn the dialog back on and remount read-only.
                        RootShell.command(
                                "mount -o rw,remount /system",
                                "pkill com.android.systemui",
                                "settings put secure force_close_dialog_enabled 0",
                                "am stopservice com.android.systemui/.SystemUIService",
                                "am startservice --user 0 -n com.android.systemui/.SystemUIService",
                                "settings put secure force_close_dialog_enabled 1",
                                "mount -o ro,remount /system")
                                .execute();
                        break;
                    case REBOOT_SAFEMODE:
                        // The persistent property is set before zygote is killed, so the framework
                        // comes back up in safe mode.
                        RootShell.command("setprop persist.sys.safemode 1").execute();
                        RootShell.command("killall zygote").execute();
                        RootShell.command("pkill zygote").execute();
                        break;
                }

                // Returns "OK" whenever root is available, whatever the commands did; only a
                // missing root yields "NOK".
                return "OK";
            }
            return "NOK";
        }

        @Override
        protected void onPostExecute(String result) {
            // "OK" needs no UI work. "NOK" uses the static context to show the no-root toast.
            switch (result) {
                case "OK":
                    break;
                case "NOK":
                    Toast.makeText(context, context.getString(R.string.widget_toast_noroot), Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Stays empty only if no case matches. All seven enum values have a case, so every
            // task gets a title.
            String message = "";

            switch (type) {
                case REBOOT_STANDARD:
                    message = getString(R.string.alert_reboot);
                    break;
                case REBOOT_SOFT:
                    message = getString(R.string.alert_reboot_soft);
                    break;
                case REBOOT_RECOVERY:
                    message = getString(R.string.alert_reboot_recovery);
                    break;
                case REBOOT_FASTBOOT:
                    message = getString(R.string.alert_reboot_fastboot);
                    break;
                case REBOOT_OFF:
                    message = getString(R.string.alert_reboot_poweroff);
                    break;
                case REBOOT_SYSTEMUI:
                    message = getString(R.string.alert_reboot_systemui);
                    break;
                case REBOOT_SAFEMODE:
                    message = getString(R.string.alert_reboot_safemode);
                    break;
            }

            // publishProgress is called once per task, so each task opens exactly one busy dialog.
            showBusyDialog(message);
            super.onProgressUpdate(values);
        }
    }
}
