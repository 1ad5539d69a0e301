/*
 * Lets the user edit one shell script and save it through a root shell. The caller sets the static
 * scriptPath, scriptName and isNewScript before starting the activity. onCreate reads them and
 * either seeds a new script with a shebang header or loads the existing file with cat. Text edits
 * set hasChanges, which the back key and the up button check before leaving, offering Save or
 * Discard; the floating button and the dialog's Save both go through writeScript. Non-premium
 * users get a banner ad, and a layout listener moves the floating button depending on whether the
 * soft keyboard seems to be open.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.root.shell.RootShell;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class EditorActivity extends AppCompatActivity {

    /**
     * Banner view, looked up and loaded only when MainActivity.isPremium is false.
     */
    private AdView adView;
    /**
     * Set by any edit made after the initial text is loaded, and cleared by a successful
     * floating-button save or by Discard; it decides whether leaving asks first.
     */
    private boolean hasChanges = false;
    /**
     * Static, so writeScript and onCreate share the one editor view; onCreate replaces it each
     * time the activity is created.
     */
    private static EditText scriptEditor;
    /**
     * Initial editor text: the generated header for a new script, or the joined cat output for an
     * existing one.
     */
    private static String scriptContent;
    /**
     * Absolute file path read by onCreate and writeScript; it must be set before this activity
     * starts.
     */
    public static String scriptPath;
    /**
     * Used as the title, in the new-script header and in the save message.
     */
    public static String scriptName;
    /**
     * When true, onCreate builds a header instead of reading scriptPath.
     */
    public static boolean isNewScript;


    /**
     * Convert Dp to Pixel
     */
    public static float dpToPx(Context context, float valueInDp){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // applyDimension multiplies by the display density, so 200 dp on a screen with density 2.0
        // gives 400 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Wraps a value in single quotes so the shell takes it literally
     */
    static String shellQuote(CharSequence value) {
        // Each embedded single quote becomes '\'' (close the quote, add an escaped quote, reopen
        // it). For example, it's becomes 'it'\''s', which the shell reads back as it's.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }


    /**
     * Writes the editor's text to scriptPath through the root shell. Returns false, writing
     * nothing, when root is not available.
     */
    private boolean writeScript() {
        // Checked first so that no commands are queued when root is missing; callers rely on the
        // false result to keep the edits.
        if (!RootShell.isRootAvailable())
            return false;
        List<String> commands = new ArrayList<String>();
        // /system is made writable only around the write and is made read-only again afterwards,
        // because the redirect cannot create or replace a file on a read-only mount.
        commands.add("mount -o rw,remount /system");
        // Both the text and the path are single-quoted, so the shell does not expand spaces, $ or
        // backquotes in them; echo ends the file with one newline.
        commands.add("echo " + shellQuote(scriptEditor.getText()) + " > " + shellQuote(scriptPath));
        commands.add("mount -o ro,remount /system");
        // The output of execute() is not inspected, so a true result reports only that root was
        // available.
        RootShell.command(commands.toArray(new String[commands.size()])).execute();
        return true;
    }

    /**
     * Save in the unsaved-changes dialog: leaves the editor once the script is written. Without
     * root nothing could be written, so the editor stays open with the edits.
     */
    private void saveAndLeave() {
        if (writeScript()) {
            // toast_initd_save is a format string filled with scriptName.
            String toastText = String.format(getString(R.string.toast_initd_save), scriptName);
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
            finish();
            // Called right after finish(), so the fade pair is used for the closing animation.
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else {
            Toast.makeText(this, getString(R.string.alert_root), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // With unsaved edits, the back key opens a Save/Discard dialog instead of leaving;
        // dismissing the dialog keeps the editor open.
        if(hasChanges) {
            Log.d("INITD", "Changed");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.alert_unsaved_messsage));
            builder.setTitle(this.getString(R.string.alert_unsaved_title));
            builder.setPositiveButton(this.getString(R.string.alert_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveAndLeave();
                }
            });

            builder.setNegativeButton(this.getString(R.string.alert_discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cleared first, so a later back press leaves without asking again.
                    hasChanges = false;
                    // CLEAR_TOP brings an InitdActivity already in this task to the front and
                    // closes the activities above it, including this editor.
                    Intent i = new Intent(getApplicationContext(), InitdActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }
            });
            builder.show();
        } else {
            // super.onBackPressed finishes this activity; the InitdActivity start that follows
            // uses CLEAR_TOP to return to the list.
            super.onBackPressed();
            Intent i = new Intent(getApplicationContext(), InitdActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reacts only to the hardware keyboard state; an undefined state shows nothing.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
            Toast.makeText(this, "keyboard visible", Toast.LENGTH_SHORT).show();
        else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            Toast.makeText(this, "keyboard hidden", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title comes from the static scriptName set by the caller.
        setTitle(scriptName);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Same write as the unsaved-changes dialog.
            if (writeScript()) {
                Snackbar.make(view, String.format(EditorActivity.this.getString(R.string.toast_initd_save), scriptName), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                // Only a write clears the changes; without root they stay unsaved.
                hasChanges = false;
                }
            }


        }
        );
        // Its clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        scriptEditor = (EditText) findViewById(R.id.txtScript);

        // For scriptName 99test the new text is "#!/system/bin/sh\n# 99test\n". Nothing is read
        // from disk, so the file exists only after a save.
        if (isNewScript) {
            scriptContent = "#!/system/bin/sh\n# " + scriptName + "\n";
            scriptEditor.setText(scriptContent);
        } else {
            // Without root the editor is left empty.
            if (RootShell.isRootAvailable()) {
                List<String> scriptLines = RootShell.command("cat " + shellQuote(scriptPath)).execute().getOutput();
                scriptContent = "";
                // Lines are joined with \n and no newline follows the last one: the output lines
                // #!/system/bin/sh and echo hi give "#!/system/bin/sh\necho hi".
                for (int i = 0; i < scriptLines.size(); i++) {
                    scriptContent += scriptLines.get(i) + ((i == scriptLines.size()-1) ? "" : "\n");
                }
                scriptEditor.setText(scriptContent);
            }
        }

        // The watcher is added after setText, so loading the initial text does not mark the script
        // as changed.
        scriptEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any insert, delete or replace counts, even one that restores the original text.
                hasChanges = true;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only non-premium users request a banner; the listed test devices receive test ads.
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
                    // When the banner fails, txtAdDisabled appears in its place and acts as a link
                    // to MainActivity's purchase dialog.
                    TextView txtAdStatus = (TextView) findViewById(R.id.txtAdDisabled);
                    txtAdStatus.setVisibility(View.VISIBLE);
                    txtAdStatus.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                // Returning true on ACTION_DOWN claims the gesture, so the
                                // matching ACTION_UP is delivered here; other actions return
                                // false.
                                case MotionEvent.ACTION_DOWN:
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    Intent i;
                                    i = new Intent(getApplicationContext(), MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // The extra asks MainActivity to open the purchase dialog.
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
            // With no banner, the floating button and the editor get smaller bottom margins and
            // the ad-failure text is hidden.
            FloatingActionButton fab2 = (FloatingActionButton) findViewById(R.id.fab);
            ((ViewGroup.MarginLayoutParams) fab2.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.fab_margin);

            View contentEditor = findViewById(R.id.content_editor);
            ((ViewGroup.MarginLayoutParams) contentEditor.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.activity_vertical_margin);

            TextView txtAdStatus = (TextView) findViewById(R.id.txtAdDisabled);
            txtAdStatus.setVisibility(View.GONE);
        }


        final View contentEditor = findViewById(R.id.content_editor);
        contentEditor.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Root view height minus editor height; a large gap means something, usually the
                // soft keyboard, is taking screen space. At density 2.0 the threshold is 400 px: a
                // 1920 px root and a 1000 px editor give 920, which counts as keyboard open.
                int heightDiff = contentEditor.getRootView().getHeight() - contentEditor.getHeight();
                if (heightDiff > dpToPx(EditorActivity.this, 200)) { // if more than 200 dp, it's probably a keyboard...
                    // Keyboard open: the button uses the normal fab_margin.
                    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                    ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.fab_margin);
                } else {
                    // Keyboard closed: non-premium layouts raise the button to fab_margin_large;
                    // premium layouts keep the margin set earlier in onCreate.
                    if (!MainActivity.isPremium) {
                        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                        ((ViewGroup.MarginLayoutParams) fab.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.fab_margin_large);
                    }
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Same flow as onBackPressed, except both buttons finish() back to the previous
                // activity when the save or discard is done.
                if (hasChanges) {
                    Log.d("INITD", "Changed");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(this.getString(R.string.alert_unsaved_messsage));
                    builder.setTitle(this.getString(R.string.alert_unsaved_title));

                    builder.setPositiveButton(this.getString(R.string.alert_save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveAndLeave();
                        }
                    });

                    builder.setNegativeButton(this.getString(R.string.alert_discard), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hasChanges = false;
                            finish();
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        }
                    });
                    builder.show();
                    // Returning true marks the click as handled while the dialog decides what
                    // happens next.
                    return true;
                }
                // With no unsaved edits, leave at once.
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                return true;
            default:
                // Other items go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
