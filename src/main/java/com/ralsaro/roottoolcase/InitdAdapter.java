/*
 * Shows init.d scripts as cards, and a tap opens a menu to delete, edit or run the tapped script.
 * The tap stores the adapter position in the static clickedPosition, which each menu branch reads
 * to pick its ScriptEntry. Delete and run go through the root shell in a background AsyncTask.
 * Edit passes path, name and a not-new flag to EditorActivity through its static fields and then
 * starts it. The RecyclerView stored in createHolder provides the context for the dialog and for
 * starting the editor.
 */
package com.ralsaro.roottoolcase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.root.shell.RootShell;

import java.util.ArrayList;
import java.util.List;

public class InitdAdapter extends RecyclerView.Adapter {

    // Position ID
    private static int clickedPosition;
    // Items
    List<ScriptEntry> items;
    // RecyclerView
    public RecyclerView recyclerView;

    /**
     * Keeps the given list itself, not a copy, so a delete here also removes the entry from the
     * caller's list.
     */
    InitdAdapter(List<ScriptEntry> items) {
        this.items = items;
    }

    /**
     * Static because the tap handler sets it and the menu branches, which run later, read it.
     */
    public static void setClickedPosition(int position) {
        clickedPosition = position;
    }

    /**
     * Records the parent RecyclerView for later dialogs, and reads the holder's position only at
     * tap time because holders are reused for other rows.
     */
    public ScriptViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_initditem, parent, false);
        recyclerView = (RecyclerView) parent;
        final ScriptViewHolder holder = new ScriptViewHolder(v);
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
     * Builds the delete/edit/run popup on the tapped card; the three known ids return true as
     * handled, and any other id returns false.
     */
    public void showPopupMenu(Context context, View v) {
        PopupMenu popup = new PopupMenu(context, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_initd_actions, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_initd_delete:
                        Log.d("INITD", "Delete " + items.get(clickedPosition).name);
                        AlertDialog.Builder builder = new AlertDialog.Builder(recyclerView.getContext());
                        builder.setMessage(String.format(recyclerView.getContext().getString(R.string.alert_initd_delete_message), items.get(clickedPosition).name));
                        builder.setTitle(recyclerView.getContext().getString(R.string.alert_initd_delete));
                        builder.setPositiveButton(recyclerView.getContext().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The ScriptEntry object is captured when Yes is pressed, so the
                                // later removal goes by object and does not depend on
                                // clickedPosition or on the row still being at the same index.
                                final ScriptEntry script = items.get(clickedPosition);
                                // The root check and the commands block, so they run in the
                                // background; the row goes on the UI thread once they are done.
                                new AsyncTask<Void, Void, Boolean>() {
                                    @Override
                                    protected Boolean doInBackground(Void... params) {
                                        if (RootShell.isRootAvailable()) {
                                            List<String> commands = new ArrayList<>();
                                            // /system is remounted read-write for the rm and back
                                            // to read-only afterwards, all in one execute call.
                                            commands.add("mount -o rw,remount /system");
                                            // Removes the entry's path field, while edit and run build the
                                            // path from the name instead. Quoted, so the shell takes it
                                            // as one file name.
                                            commands.add("rm " + EditorActivity.shellQuote(script.path));
                                            commands.add("mount -o ro,remount /system");
                                            RootShell.command(commands.toArray(new String[commands.size()])).execute();
                                            return true;
                                        }
                                        return false;
                                    }

                                    @Override
                                    protected void onPostExecute(Boolean removed) {
                                        // Without root the task returns false, and the list is
                                        // left as it was with no message.
                                        if (removed) {
                                            // Removing list item row
                                            items.remove(script);
                                            // Updating recyclerview list to display results
                                            recyclerView.getAdapter().notifyDataSetChanged();
                                        }
                                    }
                                }.execute();
                            }
                        });
                        builder.setNegativeButton(recyclerView.getContext().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Canceling
                            }
                        });
                        builder.show();
                        return true;
                    case R.id.menu_initd_edit:
                        Log.d("INITD", "Edit " + items.get(clickedPosition).name);
                        // These static fields are set before the activity is started; the path is
                        // rebuilt from the name under /system/etc/init.d rather than taken from
                        // the entry's path field.
                        EditorActivity.scriptPath = "/system/etc/init.d/" + items.get(clickedPosition).name;
                        EditorActivity.scriptName = items.get(clickedPosition).name;
                        EditorActivity.isNewScript = false;
                        Intent intent = new Intent(recyclerView.getContext(), EditorActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The transition call after this casts the same context to Activity, so it
                        // needs the RecyclerView's context to be an Activity.
                        recyclerView.getContext().startActivity(intent);
                        ((Activity) recyclerView.getContext()).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        return true;
                    case R.id.menu_initd_run:
                        Log.d("INITD", "Run " + items.get(clickedPosition).name);
                        // Running through sh means the script does not need its execute bit. The
                        // path is quoted, so the shell takes it as one file name. The script runs
                        // in the background, as it may take a while.
                        final String run = "sh " + EditorActivity.shellQuote("/system/etc/init.d/" + items.get(clickedPosition).name);
                        // Neither the command's output nor its result is read; the menu returns at
                        // once while the script runs.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                RootShell.command(run).execute();
                                return null;
                            }
                        }.execute();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Only the name is shown; in this adapter the path field is read only by delete.
     */
    public void bindHolder(ScriptViewHolder holder, int position) {
        holder.nameView.setText(items.get(position).name);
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
     * Looks up the card and the name view once per inflated layout.
     */
    public static class ScriptViewHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView nameView;

        ScriptViewHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.cv_scriptitem);
            nameView = (TextView) itemView.findViewById(R.id.script_name);
        }
    }

    /**
     * The cast holds because createHolder only makes ScriptViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ScriptViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createHolder(viewGroup, viewType);
    }
}
