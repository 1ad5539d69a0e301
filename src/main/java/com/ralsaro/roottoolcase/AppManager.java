/*
 * Shows every installed app with its code and data size, filters the list by label as the user
 * types, and runs root actions on one app or on many. onCreate reloads the shared lists and the
 * action counter, then LoadAppsTask builds the list off the main thread and installs the adapter;
 * until it finishes, filter does nothing. A tap's popup either hands the focused app to
 * AppActivity or turns multiSelectMode on, after which the popup's actions start an ActionTask
 * over every active app. ActionTask marks the selection busy, runs the shell commands in the
 * background and saves the changed lists. On return it clears the selection, reapplies the search
 * text and adds its success count to the stored statistic.
 */
package com.ralsaro.roottoolcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.root.shell.RootShell;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List of the installed apps with their sizes. A tap opens a popup that leads to the app's
 * details or into multi-select mode, where the popup's actions apply to every selected app.
 */
public class AppManager extends AppCompatActivity {

    /**
     * The four bulk actions ActionTask can run; each matches one popup item and one branch of its
     * switch.
     */
    enum OptionType {
        OPTION_UNINSTALL,
        OPTION_FREEZE,
        OPTION_CACHE,
        OPTION_DATA
    }

    // packages removed from /system and packages frozen, one per line in files/
    static List<String> removedSysApps = new ArrayList<>();
    static List<String> frozenApps = new ArrayList<>();
    /**
     * Running total of successful app actions, loaded from APP_ACTION in onCreate and written back
     * after every ActionTask, so a new instance continues from the stored value.
     */
    static int appActionCount = 0;
    static SharedPreferences statsPrefs;
    static String bloatwareAppName;
    static String bloatwarePackage;
    static int selectedIndex = 0;
    /**
     * Row that LoadAppsTask scrolls back to once the list is built; it is ignored when the
     * reloaded list is shorter than it.
     */
    static int scrollPosition = 0;
    /**
     * Decides which popup items show, whether the selected-count label is visible, and whether a
     * row's mark is cleared when the popup closes.
     */
    static boolean multiSelectMode = false;
    static Activity activityInstance;

    /**
     * Full, unfiltered list; the adapter may show only a filtered subset, so selection, counts and
     * removals work on this list.
     */
    List<AppInfo> apps = new ArrayList<>();
    /**
     * Null until LoadAppsTask finishes, which is why filter checks it first.
     */
    AppListAdapter adapter;
    RecyclerView rv;
    ProgressBar progressBar;
    TextView countText;
    EditText searchText;

    /**
     * Returns the file's non-empty lines in order. A missing file gives an empty list, and a read
     * error is logged and keeps the lines read before it. Each call builds a new list, so onCreate
     * replaces the static lists rather than appending to them.
     */
    static List<String> readList(Context context, String name) {
        List<String> list = new ArrayList<>();
        File file = new File(context.getFilesDir(), name);
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    if (!line.isEmpty())
                        list.add(line);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        return list;
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves multi-select mode; only a press outside that mode
        // closes the screen.
        if (multiSelectMode) {
            leaveMultiSelect();
            return;
        }
        // After finishing, MainActivity is started with CLEAR_TOP, so the task returns to it with
        // the activities above it closed rather than stacking another copy on top.
        super.onBackPressed();
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like back, including leaving multi-select mode
        // first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appmanager);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Reset on every creation, because the static mode would otherwise carry over from an
        // earlier instance of the screen.
        activityInstance = this;
        multiSelectMode = false;
        // Same APP_PREFS file that MainActivity uses; the counter resumes from its stored value.
        statsPrefs = getSharedPreferences("APP_PREFS", MODE_PRIVATE);
        appActionCount = statsPrefs.getInt("APP_ACTION", 0);
        // Re-read on every creation so lists saved to files/ by ActionTask or the details screen
        // are picked up.
        removedSysApps = readList(this, "removed_sysapps");
        frozenApps = readList(this, "frozen_apps");

        progressBar = (ProgressBar) findViewById(R.id.pb_appmanager);
        progressBar.setIndeterminate(true);
        countText = (TextView) findViewById(R.id.txt_count);

        rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));

        searchText = (EditText) findViewById(R.id.txt_search);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; before the list loads this does nothing, and
                // onPostExecute applies the text later.
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The progress bar stays visible until this task's onPostExecute hides it.
        new LoadAppsTask().execute();
    }

    /**
     * Case-insensitive substring match on the label over the full list, so deleting characters
     * widens the result again; for example "no" matches both "Notes" and "Piano". An empty text
     * matches every app. The adapter gets the text along with the filtered items.
     */
    void filter(String text) {
        if (adapter == null)
            return;
        List<AppInfo> filtered = new ArrayList<>();
        for (AppInfo app : apps) {
            if (app.label.toLowerCase().contains(text.toLowerCase()))
                filtered.add(app);
        }
        adapter.replaceFilteredItems(filtered, text);
    }

    /**
     * Counts active apps over the whole list, so selected apps hidden by the search still count;
     * the label shows only in multi-select mode.
     */
    public void updateCountText() {
        int count = 0;
        for (AppInfo app : apps) {
            if (app.isActive())
                count++;
        }
        countText.setText(String.format(getString(R.string.apps_selected), count));
        countText.setVisibility(multiSelectMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Clears every mark, including those on rows hidden by the search, then redraws all rows and
     * hides the count label. Needs the adapter to exist.
     */
    void leaveMultiSelect() {
        multiSelectMode = false;
        for (AppInfo app : apps)
            app.setActive(false);
        adapter.notifyDataSetChanged();
        updateCountText();
    }

    /**
     * Popup for the focused row: details and multi-select outside multi-select mode, the actions
     * on the selection inside it.
     */
    public void showPopupContext(View v) {
        // The focused position indexes the adapter's current, possibly filtered items, not apps.
        // The app and adapter are handed to AppActivity before any item is chosen.
        final int position = adapter.getFocusedPosition();
        final AppInfo app = adapter.items.get(position);
        AppActivity.info = app;
        AppActivity.adapter = adapter;

        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.menu_app_actions, popup.getMenu());
        Menu menu = popup.getMenu();
        // Exactly one group of items is visible: details and enter-multi-select outside the mode,
        // the four actions and exit inside it.
        menu.findItem(R.id.menu_app_details).setVisible(!multiSelectMode);
        menu.findItem(R.id.menu_app_multiselect).setVisible(!multiSelectMode);
        for (int id : new int[]{R.id.menu_app_uninstall, R.id.menu_app_freeze, R.id.menu_app_cache,
                R.id.menu_app_data, R.id.menu_app_multiselect_exit})
            menu.findItem(id).setVisible(multiSelectMode);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_app_details) {
                    // This position belongs to the adapter's items, the same list AppActivity
                    // receives.
                    AppActivity.selectedPosition = position;
                    startActivity(new Intent(AppManager.this, AppActivity.class));
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                } else if (id == R.id.menu_app_multiselect) {
                    // Only switches the mode and shows the count label.
                    multiSelectMode = true;
                    updateCountText();
                } else if (id == R.id.menu_app_multiselect_exit) {
                    leaveMultiSelect();
                } else if (id == R.id.menu_app_uninstall) {
                    // Each action applies to all active apps, not only to the row that opened the
                    // popup.
                    new ActionTask(OptionType.OPTION_UNINSTALL).execute();
                } else if (id == R.id.menu_app_freeze) {
                    new ActionTask(OptionType.OPTION_FREEZE).execute();
                } else if (id == R.id.menu_app_cache) {
                    new ActionTask(OptionType.OPTION_CACHE).execute();
                } else if (id == R.id.menu_app_data) {
                    new ActionTask(OptionType.OPTION_DATA).execute();
                }
                // Every item is reported as handled, including ones that match no branch.
                return true;
            }
        });
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // outside multi-select mode the mark only lasts while the popup is open
                if (!multiSelectMode) {
                    app.setActive(false);
                    adapter.notifyItemChanged(position);
                }
            }
        });
        popup.show();
    }

    /**
     * Loads the installed apps with their sizes: code from the APK, data through du -sk in the
     * root shell, all data directories in one shell call.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {
        @Override
        protected List<AppInfo> doInBackground(Void... params) {
            // One pass creates an AppInfo per installed package, takes the code size from the
            // APK's file length and queues one du command per data directory; an app without a
            // data directory keeps data size 0.
            PackageManager pm = getPackageManager();
            List<AppInfo> list = new ArrayList<>();
            List<String> commands = new ArrayList<>();
            for (ApplicationInfo pack : pm.getInstalledApplications(0)) {
                AppInfo app = new AppInfo(pack.loadLabel(pm).toString(), pack.packageName, pack.icon, pack);
                app.stats = new PackageStats(pack.packageName);
                if (pack.sourceDir != null)
                    app.stats.codeSize = new File(pack.sourceDir).length();
                if (pack.dataDir != null)
                    commands.add("du -sk " + pack.dataDir);
                list.add(app);
            }

            // du -sk prints the size in KB, a tab and the path
            Map<String, Long> dataKb = new HashMap<>();
            if (!commands.isEmpty()) {
                // All du commands run in a single root shell call. Lines that are not digits, a
                // tab and a path, such as error messages, are skipped; for example
                // "120\t/data/data/com.test.notes" maps that path to 120.
                for (String line : RootShell.command(commands.toArray(new String[commands.size()])).execute().getOutput()) {
                    String[] split = line.split("\t");
                    if (split.length == 2 && split[0].matches("\\d+"))
                        dataKb.put(split[1], Long.parseLong(split[0]));
                }
            }
            // Matching is by the exact dataDir string, so an app whose du line is missing keeps
            // data size 0; 120 KB becomes 120 * 1024 = 122880 bytes.
            for (AppInfo app : list) {
                Long kb = dataKb.get(app.appInfo.dataDir);
                if (kb != null)
                    app.stats.dataSize = kb * 1024;
            }

            // Sorted by name in the background, so the adapter receives an ordered list.
            Collections.sort(list, AppInfo.comparatorFor(AppInfo.SortOrder.NAME_ASCENDING));
            return list;
        }

        @Override
        protected void onPostExecute(List<AppInfo> list) {
            // The new list replaces apps and a fresh adapter is made, so marks from an earlier
            // list are dropped.
            apps = list;
            adapter = new AppListAdapter(apps);
            rv.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            // Text typed during the load was ignored by filter, so it is applied now.
            if (searchText.length() > 0)
                filter(searchText.getText().toString());
            if (scrollPosition < adapter.getItemCount())
                rv.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Runs one action on every selected app with the root commands AppActivity uses for one app.
     */
    private class ActionTask extends AsyncTask<Void, Void, Integer> {
        final OptionType action;
        /**
         * Filled on the main thread in onPreExecute, so marks changed while the task runs do not
         * alter which apps it handles.
         */
        final List<AppInfo> selected = new ArrayList<>();

        ActionTask(OptionType action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            // Reads the marks and sets busy before doInBackground starts; the redraw shows the
            // busy state at once.
            for (AppInfo app : apps) {
                if (app.isActive()) {
                    selected.add(app);
                    app.setBusy(true);
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Counts apps whose action threw no exception; a failing app is logged and the loop
            // goes on with the next one.
            int done = 0;
            for (AppInfo app : selected) {
                try {
                    String pkg = app.getPackageName();
                    switch (action) {
                        case OPTION_UNINSTALL:
                            // A system app is added to removedSysApps after its uninstall, and
                            // only once.
                            AppActivity.uninstallPackage(app);
                            if (app.isSystemApp() && !removedSysApps.contains(pkg))
                                removedSysApps.add(pkg);
                            break;
                        case OPTION_FREEZE:
                            // each app flips: enabled apps are frozen, frozen apps enabled
                            RootShell.command((app.isEnabled() ? "pm disable " : "pm enable ") + pkg).execute();
                            // The enabled flag is read before it is flipped: an enabled app is
                            // being frozen and joins the list once, a disabled one is being
                            // enabled and leaves it. For example, enabled com.test.notes runs "pm
                            // disable com.test.notes", is added, then its flag becomes false.
                            if (app.isEnabled() && !frozenApps.contains(pkg))
                                frozenApps.add(pkg);
                            else if (!app.isEnabled())
                                frozenApps.remove(pkg);
                            // Flipped last because the checks above rely on the old value.
                            app.appInfo.enabled = !app.isEnabled();
                            break;
                        case OPTION_CACHE:
                            // Deletes the cache folder under the app's data directory.
                            RootShell.command("rm -r " + app.appInfo.dataDir + "/cache/").execute();
                            break;
                        case OPTION_DATA:
                            RootShell.command("pm clear " + pkg).execute();
                            break;
                    }
                    done++;
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            // Each list is saved once after the loop, and only for the action that changes it.
            if (action == OptionType.OPTION_UNINSTALL)
                AppActivity.saveRemovedSysapps(AppManager.this);
            if (action == OptionType.OPTION_FREEZE)
                AppActivity.saveFrozenApps(AppManager.this);
            return done;
        }

        @Override
        protected void onPostExecute(Integer done) {
            // After an uninstall every selected app is taken out of apps, whatever its own command
            // returned.
            for (AppInfo app : selected) {
                app.setBusy(false);
                if (action == OptionType.OPTION_UNINSTALL)
                    apps.remove(app);
            }
            // commit writes the counter synchronously, before the toast appears.
            appActionCount += done;
            statsPrefs.edit().putInt("APP_ACTION", appActionCount).commit();
            // leaveMultiSelect clears the marks, then filter rebuilds the adapter's items from the
            // updated apps with the current search text, so uninstalled apps leave the visible
            // list.
            leaveMultiSelect();
            filter(searchText.getText().toString());
            Toast.makeText(AppManager.this, String.format(getString(R.string.toast_action_done), done), Toast.LENGTH_SHORT).show();
        }
    }
}
