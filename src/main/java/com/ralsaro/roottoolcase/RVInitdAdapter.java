/*
 * Lists init.d scripts as cards, and a tap opens a popup with Run, Edit and Delete. The tap stores
 * the adapter position in the static position, which the menu handlers read when an item is
 * picked. Run executes the script with sh as root in the background. Edit fills EditorActivity's
 * static fields and starts it. Delete asks for confirmation, removes the file through a root shell
 * and then drops the item from the list. mRecyclerView, captured in onCreateViewHolder, supplies
 * the context for each dialog and launch.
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

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;

public class RVInitdAdapter
    extends RecyclerView.Adapter<RVInitdAdapter.ScriptViewHolder> {

  /**
   * The list is held by reference, so a delete removes the item from the caller's list too.
   */
  List<ScriptItem> scriptItems;
  public RecyclerView mRecyclerView;

  /**
   * Static and shared across instances; it is set on tap and read when a menu item or dialog
   * button is clicked.
   */
  private static int position;
  RVInitdAdapter(List<ScriptItem> scriptItems) {
    this.scriptItems = scriptItems;
  }

  public int getItemCount() {
    return scriptItems.size();
  }

  public int getPosition() {
    return position;
  }

  public static void setPosition(int position) {
    RVInitdAdapter.position = position;
  }

  /**
   * The listener returns true for the three handled ids and false for any other.
   */
  public void showPopup(Context context, View v) {
    PopupMenu popup = new PopupMenu(context, v);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.menu_initd_actions, popup.getMenu());
    popup.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {

            int id = item.getItemId();

            switch (id) {
              case (R.id.menu_initd_run): {
                Log.d("INITD", "Run " + scriptItems.get
                    (position).name);
                // Run and Edit build the path from the name under /system/etc/init.d. Running
                // through sh means the script does not need its execute bit. The path is quoted,
                // so the shell takes it as one file name; the script runs in the background.
                final String run = "sh " + EditorActivity.shellQuote("/system/etc/init.d/"
                    + scriptItems.get(position).name);
                // The script's result and output are discarded, and the menu returns without
                // waiting for it.
                new AsyncTask<Void, Void, Void>() {
                  @Override
                  protected Void doInBackground(Void... params) {
                    Shell.SU.run(run);
                    return null;
                  }
                }.execute();
                return true;
              }
              case (R.id.menu_initd_edit): {
                Log.d("INITD", "Edit " + scriptItems.get
                    (position).name);
                // The static fields must be set before startActivity so that EditorActivity finds
                // them when it starts; isNew is cleared here.
                EditorActivity.filePath = "/system/etc/init.d/" + scriptItems.get(position).name;
                EditorActivity.fileName = scriptItems.get(position).name;
                EditorActivity.isNew = false;
                // Launch the EditorActivity
                Intent intent = new Intent(mRecyclerView.getContext(),
                    EditorActivity.class);
                // The cast on the next line requires the RecyclerView's context to be an Activity;
                // any other context throws ClassCastException.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mRecyclerView.getContext().startActivity(intent);
                ((Activity) mRecyclerView.getContext()).overridePendingTransition(
                    R.anim.fadein,
                    R.anim.fadeout);

                return true;
              }
              case (R.id.menu_initd_delete): {
                Log.d("INITD", "Delete " +
                    scriptItems.get(position).name);
                // Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder alert =
                    new AlertDialog.Builder(mRecyclerView.getContext());
                // Delete dialog string
                String message = String.format(
                    mRecyclerView.getContext().getString(R.string
                        .alert_initd_delete_message),
                    scriptItems.get(position).name);
                // Add action buttons
                alert.setMessage(message);
                alert.setTitle(mRecyclerView.getContext().getString
                    (R.string
                        .alert_initd_delete));
                alert.setPositiveButton(
                    mRecyclerView.getContext().getString
                        (R.string.alert_yes),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int
                          whichButton) {
                        // The item is captured as an object when Yes is clicked, so the later
                        // removal uses remove(Object). That removes the first equal element even
                        // if the static position has changed meanwhile.
                        final ScriptItem script = scriptItems.get(position);
                        // The root check and the commands block, so they run in the background.
                        new AsyncTask<Void, Void, Boolean>() {
                          @Override
                          protected Boolean doInBackground(Void... params) {
                            // Without root, false comes back, and neither the file nor the list
                            // changes; no message is shown.
                            if (Shell.SU.available()) {
                              List<String> commands = new ArrayList<String>();
                              commands.add("mount -o rw,remount /system");
                              // Delete uses the item's path field, not the name-based path that
                              // Run and Edit use. Quoted, so the shell takes it as one file name.
                              commands.add("rm " + EditorActivity.shellQuote(script.path));
                              commands.add("mount -o ro,remount /system");
                              // Command output is not read, so true means only that the commands
                              // were sent.
                              Shell.SU.run(commands);
                              return true;
                            }
                            return false;
                          }

                          @Override
                          protected void onPostExecute(Boolean removed) {
                            // Removed from the list only after the shell commands, on the UI
                            // thread. The whole list is then rebound because later indices shift.
                            if (removed) {
                              scriptItems.remove(script);
                              mRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                          }
                        }.execute();
                      }
                    });

                alert.setNegativeButton(
                    mRecyclerView.getContext().getString
                        (R.string.alert_no),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {

                      }
                    });
                alert.show();
                return true;
              }
            }
            return false;
          }
        });
    popup.show();
  }

  @Override
  public ScriptViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                             int i) {
    View v = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.card_initditem, viewGroup, false);
    // The parent given to an adapter is its RecyclerView; it is stored again each time a holder is
    // created.
    mRecyclerView = (RecyclerView) viewGroup;
    final ScriptViewHolder svh = new ScriptViewHolder(v);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at tap time, so it reflects removals made since the row was bound.
        int position = svh.getAdapterPosition();
        // NO_POSITION (-1) while an update is pending: the tap is then ignored.
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        RVInitdAdapter.setPosition(position);
        RVInitdAdapter.this.showPopup(v.getContext(), v);
      }
    });
    return svh;
  }

  @Override
  public void onBindViewHolder(ScriptViewHolder scriptViewHolder, int i) {
    // Only the name is shown; the path used by Delete is not displayed.
    scriptViewHolder.scriptItemName.setText(scriptItems.get(i).name);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * The card and name views are looked up once for each created holder.
   */
  public static class ScriptViewHolder extends RecyclerView.ViewHolder {
    CardView cv;
    TextView scriptItemName;

    ScriptViewHolder(View itemView) {
      super(itemView);
      cv = (CardView) itemView.findViewById(R.id.cv_scriptitem);
      scriptItemName = (TextView) itemView.findViewById(R.id.script_name);
    }
  }
}
