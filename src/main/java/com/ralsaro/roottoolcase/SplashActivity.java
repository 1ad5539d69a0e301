package com.ralsaro.roottoolcase;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.root.shell.RootShell;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Splash screen that runs the startup checks on a background task and hands over to MainActivity
 * once they pass or storage permission is refused.
 */
public class SplashActivity extends Activity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    final String TAG = "SplashActivity";

    /**
     * Startup stages. runStartupChecks checks root only at CHECK_ROOT; from CHECK_WRITE on it
     * checks the storage permission and the 7za binary again; any other stage skips straight to
     * "OK".
     */
    public enum SplashStage {
        CHECK_ROOT,
        CHECK_WRITE,
        COPY_ASSETS,
        CHECK_CC
    }

    // storage permissions to request
    private static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // usage statistics
    private FirebaseAnalytics analytics;

    // current startup stage
    public SplashStage stage = SplashStage.CHECK_ROOT;

    // text view for updating status messages while running
    static TextView statusView;

    /**
     * Copies in 1 KB chunks until read returns -1. The caller closes both streams.
     */
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    /**
     * Copies a bundled asset to toPath, truncating any existing file there. On any exception it
     * prints the stack trace and returns false instead of throwing; both streams are closed
     * either way.
     */
    static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        try (InputStream in = assetManager.open(fromAssetPath)) {

            File f = new File(toPath);
            f.createNewFile();
            try (OutputStream out = new FileOutputStream(toPath)) {
                copyStream(in, out);
                out.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        statusView = (TextView) findViewById(R.id.txt_status);

        // preload ads SDK
        try {
            // A failure here is ignored so that startup continues without the ads SDK.
            MobileAds.initialize(SplashActivity.this, "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception e) {

        }

        // go to actual startup
        new LoadTask().execute();
    }

    /**
     * Any denied entry counts as refusal. An empty grantResults array is a cancelled request (a
     * second ask while the first is still up): the first one's answer follows, so nothing starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if (grantResults.length == 0)
            return;

        boolean granted = true;

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                granted = false;
            }
        }

        // stage was set to CHECK_WRITE before the permission request, so this new LoadTask skips
        // the root check, installs 7za if needed, returns "OK" and launches MainActivity.
        if (granted) {
            // indicate main screen that we were granted permission
            MainActivity.storageGranted = true;

            // permission granted, run the checks again
            new LoadTask().execute();
        } else {
            // indicate main screen that we were not granted permission
            MainActivity.storageGranted = false;

            // hide splash screen immediately and go to main
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // CLEAR_TOP closes the activities above a MainActivity already in the task instead of
            // stacking a new one over them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // fading transitions
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);

            // stop splash activity
            this.finish();
        }
    }


    /**
     * Coming back to this activity starts another LoadTask. Once stage is past CHECK_ROOT, that
     * task skips the root check.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        statusView = (TextView) findViewById(R.id.txt_status);
        // preload ads SDK
        try {
            MobileAds.initialize(SplashActivity.this, "ca-app-pub-0000000000000000~0000000000");
        } catch (Exception e) {

        }

        // go to actual startup
        new LoadTask().execute();

    }

    /**
     * Checks run in doInBackground. Progress strings are shown on the UI thread, and onPostExecute
     * launches main only for "OK".
     */
    private class LoadTask extends AsyncTask<Void, String, String> {
        protected String runStartupChecks(Void... nil) {
            publishProgress(getString(R.string.status_requesting_root));

            switch (stage) {
                case CHECK_ROOT:
                    // The result only sets MainActivity.rootAvailable; the checks continue either way.
                    if (!RootShell.isRootAvailable()) {
                        publishProgress(getString(R.string.status_requesting_root));

                        // indicate main screen that we don't have root
                        MainActivity.rootAvailable = false;
                    } else {
                        // indicate main screen that we have root
                        MainActivity.rootAvailable = true;
                    }

                    publishProgress(getString(R.string.status_requesting_write));

                    // try and init usage statistics
                    analytics = FirebaseAnalytics.getInstance(SplashActivity.this);

                    // The stage advances before the permission request, so a later LoadTask does
                    // not repeat the steps above; it starts at the permission check below.
                    stage = SplashStage.CHECK_WRITE;

                case CHECK_WRITE:
                    // check if we have write access to storage
                    if (ActivityCompat.checkSelfPermission(SplashActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(SplashActivity.this, storagePermissions, REQUEST_EXTERNAL_STORAGE);
                        // Returns before the 7za step. launchMainIfOk ignores this status, so the
                        // splash stays up until onRequestPermissionsResult runs.
                        return "NOK_PERMISSION";
                    }

                    String datadir = "/data/data/" + getPackageName();

                    // check if 7zip binary exists, copy if not (root needed).
                    if (!new File("/system/bin/7za").exists()) {
                        if (RootShell.isRootAvailable()) {
                            // The binary is staged in the app data directory first. Once it is
                            // there, the command strings remount /system writable, copy it to
                            // /system/bin/7za with mode 755 and remount read-only.
                            if (SplashActivity.copyAsset(getAssets(), "7za", datadir + "/7za"))
                                RootShell.command("mount -o rw,remount /system", "cp " + datadir + "/7za /system/bin/7za", "chmod 755 /system/bin/7za", "mount -o ro,remount /system").execute();
                        }
                    }

                    publishProgress(getString(R.string.status_load_main));
                    break;
                default:
                    break;
            }

            return "OK";
        }

        protected void launchMainIfOk(String status) {
            // start new activity and kill old one if all checks are OK.
            switch (status) {
                // This runs from onPostExecute, so the sleep blocks the UI thread. Any status
                // other than "OK" leaves the splash screen open.
                case "OK":
                    // calm down a little before starting main activity
                    SystemClock.sleep(250);

                    // hide splash screen immediately and go to main
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    // fading transitions
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                    // stop splash activity
                    SplashActivity.this.finish();
                    break;
            }
        }

        @Override
        protected String doInBackground(Void... nil) {
            return runStartupChecks(nil);
        }

        @Override
        protected void onPostExecute(String status) {
            launchMainIfOk(status);
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            super.onProgressUpdate(strings);
            // Only the first published string is shown, prefixed with "# ".
            statusView.setText("# " + strings[0]);
        }

    }
}
