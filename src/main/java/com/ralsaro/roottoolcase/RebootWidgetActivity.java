/*
 * Offers five of RebootActivity's reboot modes, with no system UI or safe-mode cards, no toolbar
 * and no ads. Each card logs a WIDGET_-prefixed analytics item, sets rebootType and starts a
 * WidgetRebootTask. The fastboot card first asks for confirmation in an inline dialog. The task
 * copies rebootType when it is created, publishes progress to open a busy dialog, sleeps one
 * second and runs the matching shell command off the UI thread.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.root.shell.RootShell;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RebootWidgetActivity extends AppCompatActivity {

    /**
     * Each of these five values has a case in both task switches.
     */
    enum WidgetRebootType { REBOOT_STANDARD, REBOOT_SOFT, REBOOT_RECOVERY, REBOOT_FASTBOOT, REBOOT_OFF }

    CardView cardReboot, cardSoftReboot, cardRecovery, cardFastboot, cardPowerOff;
    /**
     * Taken by a WidgetRebootTask when it is created, so each handler sets it before creating one.
     */
    WidgetRebootType rebootType = WidgetRebootType.REBOOT_STANDARD;
    private FirebaseAnalytics analytics;

    @Override
    public void onBackPressed() {
        // Leaves this activity without opening MainActivity, unlike RebootActivity.
        super.onBackPressed();
        finish();
    }

    /**
     * Indeterminate, non-cancelable progress dialog titled with message. No reference is kept, so
     * this class never dismisses it.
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

        setContentView(R.layout.activity_reboot_widget);
        ImageView icon = (ImageView)findViewById(R.id.reboot_icon);
        // Only four icons are tinted here; the power-off icon keeps its layout color.
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorLightGreen));

        icon = (ImageView)findViewById(R.id.reboot_soft_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorBlueBright));

        icon = (ImageView)findViewById(R.id.reboot_recovery_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorBlueDark));

        icon = (ImageView)findViewById(R.id.reboot_fastboot_icon);
        icon.setColorFilter(ContextCompat.getColor(this, R.color.colorRed));

        cardReboot = (CardView)findViewById(R.id.card_reboot);
        cardSoftReboot = (CardView)findViewById(R.id.card_soft_reboot);
        cardRecovery = (CardView)findViewById(R.id.card_recovery);
        cardFastboot = (CardView)findViewById(R.id.card_fastboot);
        cardPowerOff = (CardView)findViewById(R.id.card_poweroff);

        // Standard, soft, recovery and power-off cards start their task right after logging.
        cardReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rebootType = WidgetRebootType.REBOOT_STANDARD;
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WIDGET_STANDARD");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e){}

                new WidgetRebootTask().execute();
            }
        });

        cardSoftReboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WIDGET_QUICK");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e){}

                rebootType = WidgetRebootType.REBOOT_SOFT;
                new WidgetRebootTask().execute();
            }
        });

        cardRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WIDGET_RECOVERY");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e){}

                rebootType = WidgetRebootType.REBOOT_RECOVERY;
                new WidgetRebootTask().execute();
            }
        });

        cardFastboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // rebootType is set only inside Yes, so choosing No changes nothing and creates no
                // task.
                AlertDialog.Builder builder = new AlertDialog.Builder(RebootWidgetActivity.this);
                builder.setMessage(getString(R.string.alert_fastboot_message))
                    .setTitle(getString(R.string.alert_fastboot_title))
                    .setCancelable(false)
                        .setPositiveButton(getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WIDGET_BOOTLOADER");
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                }
                                catch (Exception e){}

                                // Assigned just before the task is created, since the task copies
                                // the field in its constructor.
                                rebootType = WidgetRebootType.REBOOT_FASTBOOT;
                                new WidgetRebootTask().execute();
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
        });

        cardPowerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WIDGET_OFF");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "REBOOT");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
                catch (Exception e){}

                rebootType = WidgetRebootType.REBOOT_OFF;
                new WidgetRebootTask().execute();
            }
        });

        try {
            // If this throws, analytics stays null and the catch in each logging block absorbs the
            // failure.
            analytics = FirebaseAnalytics.getInstance(this);
        }
        catch (Exception e){}
    }

    /**
     * Runs the shell command for the rebootType current when the task was created off the UI
     * thread.
     */
    private class WidgetRebootTask extends AsyncTask<Void, String, String> {
        // Taken when the task is created, so a later tap cannot change what this task runs.
        final WidgetRebootType type = rebootType;

        @Override
        protected String doInBackground(Void... values) {

            // There is no isRootAvailable() check here. The busy dialog and the command always
            // run.
            publishProgress("");

            // The one-second pause lets the busy dialog appear before the command runs.
            try { Thread.sleep(1000); } catch (Exception e) {}

            switch (type) {
                case REBOOT_STANDARD:
                    RootShell.command("reboot").execute();
                    break;
                case REBOOT_SOFT:
                    // Killing zygote with both tools restarts the framework without a full reboot.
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
                    // -p powers the device off rather than restarting it.
                    RootShell.command("reboot -p").execute();
                    break;
            }

            // Always returns "OK", and onPostExecute takes no action for either result.
            return "OK";

        }

        @Override
        protected void onPostExecute(String result) {
            switch (result) {
                case "OK":
                    break;
                case "NOK":
                    break;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // All five enum values have a case, so the title is never left empty.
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
            }

            // One busy dialog per task, matching the single publishProgress call.
            showBusyDialog(message);
            super.onProgressUpdate(values);
        }
    }
}
