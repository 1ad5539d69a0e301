/*
 * Shows the entries of /system/build.prop as cards in a RecyclerView, highlights the search text
 * inside each key, and lets a tapped row be edited or deleted from a popup menu. A tap stores the
 * row index in the static position, and the menu handlers read it when an item is picked. Edit and
 * delete both read the file through a root shell, rebuild its text line by line, and write it back
 * with the sequence remount read-write, echo, chmod and remount read-only. The in-memory list
 * changes after that write, and BuildPropActivity.updated is set. mRecyclerView is captured in
 * onCreateViewHolder and supplies the context for every dialog and toast, so at least one holder
 * must exist before a menu can act.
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

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are bound by index into whichever list propItems currently holds, so every stored position
 * refers to that list and not to any earlier one.
 */
public class RVBuildPropAdapter
    extends RecyclerView.Adapter<RVBuildPropAdapter.PropViewHolder> {

  /**
   * Static, so it is shared by every instance of this adapter. selectPosition compares
   * against it and notifies the old and new rows.
   */
  static int selectedPosition = 0;
  /**
   * The list is held by reference and is never copied. Edits and removals below change the same
   * list object the caller passed in or gave to setFilter.
   */
  List<BuildPropItem> propItems;
  /**
   * This is the parent passed to onCreateViewHolder. It stays null until the first holder is
   * created.
   */
  public RecyclerView mRecyclerView;
  /**
   * An empty string turns highlighting off, and onBindViewHolder then renders the key through
   * Html.fromHtml instead.
   */
  String searchText = "";
  /**
   * Static, so it is shared by all instances. It is set on tap through setPosition and read when a
   * menu item or dialog button is clicked, not when the popup opens.
   */
  private static int position;

  RVBuildPropAdapter(List<BuildPropItem> propItems) {
    this.propItems = propItems;
  }

  public int getItemCount() {
    return propItems.size();
  }

  public int getPosition() {
    return position;
  }

  public static void setPosition(int position) {
    RVBuildPropAdapter.position = position;
  }

  /**
   * The reference is swapped and every row is rebound. A position recorded before the call now
   * indexes the new list.
   */
  public void setFilter(List<BuildPropItem> propItems, String searchText) {
    this.propItems = propItems;
    this.searchText = searchText;
    notifyDataSetChanged();
  }

  /**
   * Nothing is notified when the position is unchanged. Moving from 0 to 5 rebinds row 0 and row
   * 5.
   */
  public void selectPosition(int position) {
    if (selectedPosition != position) {
      int oldPosition = selectedPosition;
      selectedPosition = position;
      notifyItemChanged(oldPosition);
      notifyItemChanged(position);
    }
  }

  // Escapes text so it stays literal inside a double-quoted shell string
  private static String escapeForDoubleQuotes(String text) {
    // Backslashes are doubled first; otherwise the backslashes added in front of quotes, dollars
    // and backticks would be doubled too. For example, a"b becomes a\"b and $x becomes \$x.
    return text.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("$", "\\$").replace("`", "\\`");
  }

  /**
   * The listener returns true for edit and delete, which consumes the click, and false for any
   * other id.
   */
  public void showPopup(Context context, View v) {
    PopupMenu popup = new PopupMenu(context, v);
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.menu_buildprop_actions, popup.getMenu());
    popup.setOnMenuItemClickListener(
        new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {

            int id = item.getItemId();

            switch (id) {
              case (R.id.menu_prop_edit):
                {
                  // Instantiate an AlertDialog.Builder with its constructor
                  AlertDialog.Builder alert =
                      new AlertDialog.Builder(mRecyclerView.getContext());
                  LayoutInflater layoutInflater = (LayoutInflater)
                      mRecyclerView.getContext().getSystemService
                          (Context.LAYOUT_INFLATER_SERVICE);
                  // Inflated with no parent because AlertDialog.setView attaches the form itself.
                  View formElementsView = layoutInflater.inflate(R.layout
                      .editprop_dialog, null, false);
                  final EditText txtKey =
                      (EditText) formElementsView.findViewById(R.id.txtKey);
                  final EditText txtVal =
                      (EditText) formElementsView.findViewById(R.id.txtValue);

                  // Set current props values
                  txtKey.setText(propItems.get(position).key);
                  // Both fields are prefilled from the item at position when the dialog opens; the
                  // user can change the key as well as the value.
                  txtVal.setText(propItems.get(position).value);

                  // Add action buttons
                  alert.setTitle(mRecyclerView.getContext().getString
                      (R.string.alert_prop_edit));
                  alert.setView(formElementsView);
                  alert.setPositiveButton(
                      mRecyclerView.getContext().getString
                          (R.string
                              .alert_save),
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int
                            whichButton) {
                          // The index is captured when Save is clicked, so the background task and
                          // onPostExecute use one row even if another tap changes the static
                          // position meanwhile.
                          final int editedPosition = position;
                          // The key from before the edit is what matches lines in the file; the
                          // new key only appears in the rewritten text.
                          final String oldKey = propItems.get(editedPosition).key;
                          final String newKey = txtKey.getText().toString();
                          final String newValue = txtVal.getText().toString();
                          // The whole file is read and rebuilt in memory, then written back in one
                          // command. The root check and the shell calls block, so they run in the
                          // background; the list and the row change on the UI thread once the file
                          // is written. Without root, or with no file content, only a toast is
                          // shown and nothing changes.
                          new AsyncTask<Void, Void, Integer>() {
                            @Override
                            protected Integer doInBackground(Void... params) {
                              if (!Shell.SU.available()) {
                                return R.string.alert_root;
                              }
                              // A null result means the read produced nothing usable; the task
                              // then reports toast_error, and neither the file nor the list
                              // changes.
                              List<String> content = Shell.SU.run("cat /system/build.prop");
                              if (content == null) {
                                return R.string.toast_error;
                              }
                              String contentNew = "";
                              // Matching appends "=", so with oldKey "ro.foo" the line "ro.foo=1"
                              // is replaced but "ro.foobar=2" is kept. Every matching line is
                              // replaced, so a key listed twice is written twice with the new
                              // value.
                              for (int i = 0; i < content.size(); i++) {
                                String line = content.get(i);
                                // Lines of the edited key are replaced by the edited key=value. All
                                // other lines are copied with a newline restored, because
                                // Shell.SU.run returns output split into lines.
                                if (line.startsWith(oldKey + "=")) {
                                  Log.d("BUILDPROP", "Editing " + line);
                                  // Add new values
                                  contentNew += newKey + "=" + newValue + "\n";
                                } else {
                                  contentNew += line + "\n";
                                }
                              }
                              // All four commands go to one su call in this order, so /system is
                              // writable only while the file is rewritten. Their output is not
                              // read, and 0 is returned once they are sent.
                              List<String> commands = new ArrayList<String>();
                              commands.add("mount -o rw,remount /system");
                              // The text sits inside double quotes, so the escaping keeps each $,
                              // `, " and \ literal. The > redirection truncates the file before
                              // writing, and echo adds one more newline after the final one.
                              commands.add("echo \"" + escapeForDoubleQuotes(contentNew)
                                  + "\" > /system/build.prop");
                              commands.add("chmod 644 /system/build.prop");
                              commands.add("mount -o ro,remount /system");
                              Shell.SU.run(commands);
                              return 0;
                            }

                            @Override
                            protected void onPostExecute(Integer error) {
                              // error carries a string resource id from doInBackground, with 0
                              // meaning the write was sent.
                              if (error != 0) {
                                Toast.makeText(mRecyclerView.getContext(),
                                    mRecyclerView.getContext().getString(error),
                                    Toast.LENGTH_LONG).show();
                                return;
                              }
                              // Set new values to list item
                              propItems.get(editedPosition).key = newKey;
                              propItems.get(editedPosition).value = newValue;
                              // selectPosition moves the selection to the edited row and rebinds
                              // both that row and the one selected before.
                              RVBuildPropAdapter adapter = (
                                  RVBuildPropAdapter) mRecyclerView.getAdapter();
                              adapter.selectPosition(editedPosition);
                              // Updates the visible row directly. findViewHolderForAdapterPosition
                              // returns null when the row is not laid out; it is then bound with
                              // the new values when it shows.
                              RVBuildPropAdapter.PropViewHolder pvh =
                                  (PropViewHolder)
                                      mRecyclerView.findViewHolderForAdapterPosition(editedPosition);
                              if (pvh != null) {
                                pvh.itemKey.setText(newKey);
                                pvh.itemValue.setText(newValue);
                              }
                              // The file was written: the activity is marked as changed and the
                              // reboot button shows, since build.prop is read at boot.
                              BuildPropActivity.updated = true;
                              BuildPropActivity.showFabReboot();
                            }
                          }.execute();
                        }
                      });

                  // The listener is empty; AlertDialog dismisses itself when a button is pressed,
                  // so Discard just closes the dialog without changes.
                  alert.setNegativeButton(
                      mRecyclerView.getContext().getString
                          (R.string
                              .alert_discard),
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int
                            which) {
                        }
                      });

                  // The dialog is asynchronous, so true is returned at once and the save runs
                  // later from its button.
                  alert.show();
                  return true;
                }
              // Deletion asks first; the message fills the key into the resource's format string.
              case (R.id.menu_prop_delete): {
                Log.d("BUILDPROP", "Delete " +
                    propItems.get(position).key);
                // Instantiate an AlertDialog.Builder with its constructor
                AlertDialog.Builder alert =
                    new AlertDialog.Builder(mRecyclerView.getContext());
                // Delete dialog string
                String message = String.format(
                    mRecyclerView.getContext().getString(R.string
                        .alert_prop_delete_message),
                    propItems.get(position).key);

                // Add action buttons
                alert.setMessage(message);
                alert.setTitle(mRecyclerView.getContext().getString
                    (R.string
                        .alert_prop_delete));
                alert.setPositiveButton(
                    mRecyclerView.getContext().getString
                        (R.string.alert_yes),
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int
                          whichButton) {
                        // Unlike edit, the root check, the read and the write run directly in this
                        // click handler rather than in an AsyncTask.
                        if (Shell.SU.available()) {
                          List<String> content = Shell.SU.run("cat /system/build.prop");
                          if (content == null) {
                            // The file could not be read: nothing is written or removed.
                            Toast.makeText(mRecyclerView.getContext(), mRecyclerView.getContext()
                                .getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                            return;
                          }
                          String contentNew = "";
                          for (int i = 0; i < content.size(); i++) {
                            String line = content.get(i);
                            // position is read again on every pass, and every line starting with
                            // the key followed by "=" is dropped, including duplicates. With key
                            // "ro.foo", "ro.foo=1" is removed and "ro.foobar=2" stays.
                            if (line.startsWith(propItems.get(position).key + "=")) {
                              Log.d("BUILDPROP", "Deleting " + line);
                            } else {
                              contentNew += line + "\n";
                            }
                          }
                          List<String> commands = new ArrayList<String>();
                          commands.add("mount -o rw,remount /system");
                          commands.add("echo \"" + escapeForDoubleQuotes(contentNew)
                              + "\" > /system/build.prop");
                          commands.add("chmod 644 /system/build.prop");
                          commands.add("mount -o ro,remount /system");
                          // The same four-step write as in edit, with its output likewise not
                          // read.
                          Shell.SU.run(commands);
                          // The item is removed by index after the write. All rows are rebound
                          // because the indices after it shift down by one. Only the updated flag
                          // is set here; the reboot button is not shown as it is after an edit.
                          propItems.remove(position);
                          mRecyclerView.getAdapter().notifyDataSetChanged();
                          BuildPropActivity.updated = true;
                        } else {
                          // Root access is not available, display a toast
                          Toast.makeText(mRecyclerView
                                  .getContext(), mRecyclerView.getContext().getString
                                  (R.string
                                      .alert_root),
                              Toast.LENGTH_LONG).show();
                        }
                      }
                    });

                alert.setNegativeButton(
                    mRecyclerView.getContext().getString
                        (R.string.alert_no),
                    new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int
                          which) {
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
  public PropViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                           int i) {
    // The parent supplies layout parameters, while attachToRoot is false because RecyclerView
    // attaches the view itself.
    View v = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.card_propitem, viewGroup, false);
    // The parent given to a RecyclerView adapter is the RecyclerView, so the cast holds. It is
    // stored again on each call.
    mRecyclerView = (RecyclerView) viewGroup;
    final PropViewHolder pvh = new PropViewHolder(v);
    v.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Read at click time rather than bind time, so it reflects changes made since binding. It
        // is RecyclerView.NO_POSITION (-1) while an update is pending; the tap is then ignored.
        int position = pvh.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        RVBuildPropAdapter.setPosition(position);
        RVBuildPropAdapter.this.showPopup(v.getContext(), v);
      }
    });
    return pvh;
  }

  @Override
  public void onBindViewHolder(PropViewHolder propViewHolder, int i) {
    String key = propItems.get(i).key;
    // The first case-insensitive match is coloured. With key "ro.build.id" and search "BUILD",
    // index is 3 and the span covers characters 3 to 8, which is "build".
    if (searchText.length() > 0) {
      int index = key.toLowerCase().indexOf(searchText.toLowerCase());
      SpannableStringBuilder sb = new SpannableStringBuilder(key);
      if (index >= 0) {
        ForegroundColorSpan fcs = new ForegroundColorSpan
            (Color.rgb(0, 188, 212));
        sb.setSpan(fcs, index, index + searchText.length(), Spannable
            .SPAN_INCLUSIVE_INCLUSIVE);
      }
      propViewHolder.itemKey.setText(sb);
    } else {
      // Without a search, the key goes through Html.fromHtml, so any markup in it is interpreted
      // rather than shown literally.
      propViewHolder.itemKey.setText(Html.fromHtml(key));
    }
    propViewHolder.itemValue.setText(propItems.get(i).value);
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    // Only defers to the superclass; mRecyclerView is not set here.
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * Each holder looks up its card views once, when it is created, and binding then only sets text.
   */
  public static class PropViewHolder extends RecyclerView.ViewHolder {
    CardView cv;
    TextView itemKey;
    TextView itemValue;

    PropViewHolder(View itemView) {
      super(itemView);
      cv = (CardView) itemView.findViewById(R.id.cv_buildpropitem);
      itemKey = (TextView) itemView.findViewById(R.id.prop_key);
      itemValue = (TextView) itemView.findViewById(R.id.prop_val);
    }
  }
}
