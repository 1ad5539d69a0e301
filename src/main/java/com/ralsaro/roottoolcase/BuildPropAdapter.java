/*
 * Shows build.prop properties as cards, and a tap opens a menu to delete or edit one, rewriting
 * /system/build.prop through a root shell. A tap stores the row's position in the static
 * clickedPosition, and the popup menu and its dialog buttons read it later. The RecyclerView
 * captured in createHolder supplies the context for every dialog and toast. Both actions read the
 * whole file with cat, rebuild it line by line without the key or with the key changed, and write
 * it back between a read-write and a read-only remount. Afterwards items,
 * BuildPropActivity.propValues and the reboot flag are updated so the screen matches the file.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.root.shell.RootShell;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for build.prop entries. Each item's label carries the property key and its value
 * carries the value. Delete and edit rewrite /system/build.prop through a root shell.
 */
public class BuildPropAdapter extends RecyclerView.Adapter {

    // Position ID
    private static int clickedPosition;
    /**
     * Static, so one value is shared by every adapter instance; selectPosition compares against it
     * and then moves it to the new row.
     */
    static int selectedPosition;
    // Items
    List<SortableApp> items;
    // RecyclerView
    public RecyclerView recyclerView;
    // Filter
    String filterText = "";

    /**
     * Keeps the given list itself, not a copy, so the deletes and edits below change the caller's
     * list too.
     */
    BuildPropAdapter(List<SortableApp> items) {
        this.items = items;
    }

    /**
     * Static because the tap handler sets it while the menu and dialog callbacks run later and
     * read it; the delete dialog reads it again only when Yes is pressed.
     */
    public static void setClickedPosition(int position) {
        clickedPosition = position;
    }

    /**
     * Inflates one card and records the parent as the adapter's RecyclerView. The click listener
     * asks the holder for its adapter position at tap time rather than keeping a position from
     * creation, because holders are reused for other rows.
     */
    public PropViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_propitem, parent, false);
        // Overwritten on each holder creation; every dialog, toast and the edit result step take
        // their context or adapter from this field.
        recyclerView = (RecyclerView) parent;
        final PropViewHolder holder = new PropViewHolder(v);
        // Click on item listener
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NO_POSITION while an update is pending: the tap is then ignored.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                setClickedPosition(holder.getAdapterPosition());
                showPopupMenu(v.getContext(), v);
            }
        });
        return holder;
    }

    /**
     * Builds the delete/edit popup anchored on the tapped card; both known ids return true so the
     * menu treats the click as handled, and any other id returns false.
     */
    public void showPopupMenu(Context context, View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_buildprop_actions, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_prop_delete:
                        Log.d("BUILDPROP", "Delete " + items.get(clickedPosition).label);
                        AlertDialog.Builder builder = new AlertDialog.Builder(recyclerView.getContext());
                        builder.setMessage(String.format(recyclerView.getContext().getString(R.string.alert_prop_delete_message), items.get(clickedPosition).label));
                        builder.setTitle(recyclerView.getContext().getString(R.string.alert_prop_delete));
                        builder.setPositiveButton(recyclerView.getContext().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Root is checked each time the dialog is confirmed; without it
                                // nothing is read or written and only a toast appears.
                                if (RootShell.isRootAvailable()) {
                                    // The whole file is read through the root shell, and its
                                    // output lines are joined back with \n below to form the new
                                    // content.
                                    List<String> output = RootShell.command("cat /system/build.prop").execute().getOutput();
                                    String result = "";
                                    // Dropping the property line
                                    for (int i = 0; i < output.size(); i++) {
                                        // Example: deleting key ro.foo drops ro.foo=1 but keeps
                                        // ro.foobar=2, since the test needs '=' right after the
                                        // key.
                                        String line = output.get(i);
                                        // Matches the key followed by its '=', so every line of
                                        // that key is dropped, not only the first.
                                        if (line.startsWith(items.get(clickedPosition).label + "="))
                                            Log.d("BUILDPROP", "Deleting " + line);
                                        else
                                            result += line + "\n";
                                    }
                                    // Saving new properties
                                    List<String> commands = new ArrayList<>();
                                    // /system is remounted read-write for the write and set back
                                    // read-only afterwards; all four commands go to a single
                                    // execute call in this order.
                                    commands.add("mount -o rw,remount /system");
                                    // The content is wrapped in single quotes, and each quote
                                    // inside it becomes '\'' (close quote, escaped quote, reopen),
                                    // so a line such as a=it's reaches echo as one literal
                                    // argument.
                                    commands.add("echo '" + result.replace("'", "'\\''") + "' > /system/build.prop");
                                    // 644 leaves the file writable by its owner and readable by
                                    // everyone.
                                    commands.add("chmod 644 /system/build.prop");
                                    commands.add("mount -o ro,remount /system");
                                    RootShell.command(commands.toArray(new String[commands.size()])).execute();
                                    // Removing list item row and its searchable value
                                    BuildPropActivity.propValues.remove(items.get(clickedPosition).label);
                                    items.remove(clickedPosition);
                                    // Updating recyclerview list to display results
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    BuildPropActivity.rebootPending = true;
                                } else {
                                    Toast.makeText(recyclerView.getContext(), recyclerView.getContext().getString(R.string.alert_root), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        builder.setNegativeButton(recyclerView.getContext().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Canceling
                            }
                        });
                        builder.show();

                        return true;
                    // Pre-fills a dialog with the tapped row's key and value; both fields can be
                    // changed, so saving can rename the property as well as set its value.
                    case R.id.menu_prop_edit:
                        AlertDialog.Builder propbuilder = new AlertDialog.Builder(recyclerView.getContext());
                        LayoutInflater inflater = (LayoutInflater) recyclerView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View v = inflater.inflate(R.layout.editprop_dialog, null, false);
                        final EditText keyView = (EditText) v.findViewById(R.id.txtKey);
                        final EditText valueView = (EditText) v.findViewById(R.id.txtValue);
                        keyView.setText(items.get(clickedPosition).label);
                        valueView.setText(items.get(clickedPosition).value);
                        propbuilder.setTitle(recyclerView.getContext().getString(R.string.alert_prop_edit));
                        propbuilder.setView(v);
                        propbuilder.setPositiveButton(recyclerView.getContext().getString(R.string.alert_save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Position and old key are copied when Save is pressed, so the
                                // background task and its result step keep working on that row
                                // even if a later tap changes clickedPosition.
                                final int editedPosition = clickedPosition;
                                final String oldKey = items.get(editedPosition).label;
                                final String newKey = keyView.getText().toString();
                                final String newValue = valueView.getText().toString();
                                // The root check and the shell commands block, so they run in the
                                // background; the list, the row and the reboot button change on
                                // the UI thread once the file is written.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        if (!RootShell.isRootAvailable())
                                            return false;
                                        List<String> output = RootShell.command("cat /system/build.prop").execute().getOutput();
                                        String result = "";
                                        // Replacing property line: every line of the old key
                                        for (int i = 0; i < output.size(); i++) {
                                            String line = output.get(i);
                                            // Example: oldKey ro.sf.lcd_density with newValue 420
                                            // turns ro.sf.lcd_density=480 into
                                            // ro.sf.lcd_density=420; if no line starts with
                                            // oldKey=, the file is written back with no new line
                                            // added.
                                            if (line.startsWith(oldKey + "=")) {
                                                Log.d("BUILDPROP", "Editing " + line);
                                                result += newKey + "=" + newValue + "\n";
                                            } else {
                                                result += line + "\n";
                                            }
                                        }
                                        // Saving new properties
                                        List<String> commands = new ArrayList<>();
                                        commands.add("mount -o rw,remount /system");
                                        // Same quoting as in delete: each ' in the content becomes
                                        // '\'' so the whole text stays one echo argument.
                                        commands.add("echo '" + result.replace("'", "'\\''") + "' > /system/build.prop");
                                        commands.add("chmod 644 /system/build.prop");
                                        commands.add("mount -o ro,remount /system");
                                        RootShell.command(commands.toArray(new String[commands.size()])).execute();
                                        // Returns true once the commands have run; the shell
                                        // output of this call is not read.
                                        return true;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean written) {
                                        // false means no root: the file was not touched, so the
                                        // list, propValues and reboot state stay as they were.
                                        if (!written) {
                                            Toast.makeText(recyclerView.getContext(), recyclerView.getContext().getString(R.string.alert_root), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        try {
                                            // Setting new values to searchable values and data list
                                            BuildPropActivity.propValues.remove(oldKey);
                                            BuildPropActivity.propValues.put(newKey, newValue);
                                            items.get(editedPosition).label = newKey;
                                            items.get(editedPosition).value = newValue;
                                            // Marking the edited position as selected
                                            ((BuildPropAdapter) recyclerView.getAdapter()).selectPosition(editedPosition);
                                            // Updating holder to new values
                                            PropViewHolder holder = (PropViewHolder) recyclerView.findViewHolderForAdapterPosition(editedPosition);
                                            holder.keyView.setText(newKey);
                                            holder.valueView.setText(newValue);
                                        } catch (NullPointerException e) {
                                            Crashlytics.logException(e);
                                        }

                                        // Runs whether or not the visible row could be updated,
                                        // since the file itself has already changed.
                                        BuildPropActivity.rebootPending = true;
                                        BuildPropActivity.showRebootButton();
                                    }
                                }.execute();
                            }
                        });
                        propbuilder.setNegativeButton(recyclerView.getContext().getString(R.string.alert_discard), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                        propbuilder.show();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Without a filter the key goes through Html.fromHtml; with a filter it is shown as plain text
     * with its first case-insensitive match tinted. Example: key ro.build.id and filter BUILD give
     * start 3, so the span covers indices 3 to 8, the word build.
     */
    public void bindHolder(PropViewHolder holder, int position) {
        String key = items.get(position).label;
        if (filterText.length() > 0) {
            int start = key.toLowerCase().indexOf(filterText.toLowerCase());
            SpannableStringBuilder stext = new SpannableStringBuilder(key);
            // indexOf gives -1 when the filter is not in the key, and the key is then shown with
            // no span.
            if (start >= 0)
                stext.setSpan(new ForegroundColorSpan(Color.rgb(0, 188, 212)), start, start + filterText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            holder.keyView.setText(stext);
        } else {
            holder.keyView.setText(Html.fromHtml(key));
        }
        holder.valueView.setText(items.get(position).value);

    }

    /**
     * Replaces the list reference and the filter together, then redraws every row so the
     * highlights follow the new filter.
     */
    public void setItems(List<SortableApp> data, String filterText) {
        items = data;
        this.filterText = filterText;
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the position is already selected; otherwise both the old and new rows are
     * rebound. The static field starts at 0, so the first call also rebinds row 0.
     */
    public void selectPosition(int position) {
        if (selectedPosition != position) {
            int previousPosition = selectedPosition;
            selectedPosition = position;
            notifyItemChanged(previousPosition);
            notifyItemChanged(position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Looks up the card's views once per inflated layout, so binding only has to set text.
     */
    public static class PropViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView keyView;
        TextView valueView;

        PropViewHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.cv_buildpropitem);
            keyView = (TextView) itemView.findViewById(R.id.prop_key);
            valueView = (TextView) itemView.findViewById(R.id.prop_val);
        }
    }

    /**
     * RecyclerView passes the base holder type; the cast holds because onCreateViewHolder only
     * creates PropViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PropViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }
}
