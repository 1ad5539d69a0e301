/*
 * Binds a list of AppInfo rows to card views in a RecyclerView and sends taps and long presses
 * back to the app screens. onCreateViewHolder inflates each card and attaches a click handler, and
 * onBindViewHolder fills the card with name, package, sizes, icon, selection color and busy
 * spinner. Some state is shared through statics. self points at the most recently built adapter,
 * and position holds the last row tapped or long-pressed, which later binds use to mark that row
 * selected. A tap either toggles selection in multi-select mode or opens AppActivity. A long press
 * builds an action menu whose item ids are ContextOption ordinals.
 */
package com.ralsaro.roottoolcase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class RVAppAdapter extends RecyclerView.Adapter<RVAppAdapter.AppViewHolder> {
    /**
     * Holds one card's views and builds its context menu; isSystem and isUpdatedSystem are set
     * during binding and read when the menu is built.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener  {
        CardView cv;
        TextView appName;
        TextView pkgName;
        TextView appSize;
        TextView dataSize;
        TextView appUpdated;
        public TextView appDisabled;
        ImageView iconView;
        ProgressBar progressBar;
        public boolean isSystem, isUpdatedSystem;
        AppViewHolder(View itemView) {
            super(itemView);
            // UI Components
            cv = (CardView)itemView.findViewById(R.id.cv);
            appName = (TextView)itemView.findViewById(R.id.app_name);
            pkgName = (TextView)itemView.findViewById(R.id.package_name);
            iconView = (ImageView)itemView.findViewById(R.id.person_photo);
            appSize = (TextView) itemView.findViewById(R.id.app_size);
            dataSize = (TextView) itemView.findViewById(R.id.data_size);
            appUpdated = (TextView) itemView.findViewById(R.id.app_updated);
            appDisabled = (TextView) itemView.findViewById(R.id.app_disabled);
            progressBar = (ProgressBar)itemView.findViewById(R.id.progress);

            // Registering the holder makes a long press on the card call onCreateContextMenu
            // below.
            itemView.setOnCreateContextMenuListener(this);
        }
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            // The long-pressed row is stored in the static position and marked selected in the
            // list held by self, so its card redraws with the selected color.
            int position = this.getAdapterPosition();
            setPosition(position);


            self.appInfos.get(position).setSelected(true);
            self.notifyItemChanged(position);

            menu.setHeaderTitle(v.getContext().getString(R.string.action_title));
            // Item ids are ContextOption ordinals, so the menu handler can map a chosen item back
            // to its option.
            menu.add(0, AppManager.ContextOption.OPTION_UNINSTALL.ordinal(), 0,
                    v.getContext().getString(R.string.action_uninstall));
            // In multi-select both freeze and unfreeze are offered. For a single app, one
            // OPTION_FREEZE item is labelled unfreeze when the disabled badge is showing.
            if (AppManager.isMultiSelect) {
                menu.add(0, AppManager.ContextOption.OPTION_FREEZE.ordinal(), 0, v.getContext().getString(R.string.action_freeze));
                menu.add(0, AppManager.ContextOption.OPTION_UNFREEZE.ordinal(), 0, v.getContext().getString(R.string.action_unfreeze));
            }
            else
                menu.add(0, AppManager.ContextOption.OPTION_FREEZE.ordinal(), 0, appDisabled.getVisibility() == View.VISIBLE ? v.getContext().getString(R.string.action_unfreeze) : v.getContext().getString(R.string.action_freeze));
            menu.add(0, AppManager.ContextOption.OPTION_CACHE.ordinal(), 0, v.getContext().getString(R.string.action_clear_cache));
            menu.add(0, AppManager.ContextOption.OPTION_DATA.ordinal(), 0, v.getContext().getString(R.string.action_clear_data));

            // Extract is offered only when a single app is targeted.
            if (!AppManager.isMultiSelect) {
                String extractString;
                if (isSystem)
                    extractString = v.getContext().getString(R.string.action_convert_user);
                else
                    extractString = v.getContext().getString(R.string.action_convert_system);
                if (isUpdatedSystem)
                    extractString += v.getContext().getString(R.string.action_integrate_update);

                menu.add(0, AppManager.ContextOption.OPTION_EXTRACT.ordinal(), 0, v.getContext().getString(R.string.action_extract));
            }
            menu.add(0, AppManager.ContextOption.OPTION_LIST.ordinal(), 0,v.getContext().getString(R.string.action_customlist));
            // The multi-select entry is hidden once multi-select is already on.
            if (!AppManager.isMultiSelect)
                menu.add(0, AppManager.ContextOption.OPTION_MULTISELECT.ordinal(), 0,
                        v.getContext().getString(R.string.action_multiselect));

        }
        /**
         * A false argument uses GONE rather than INVISIBLE, so the spinner gives up its space in
         * the card.
         */
        public void showProgress(boolean visible)
        {
            if (visible)  {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
            }
            else
                progressBar.setVisibility(View.GONE);
        }
        public void setSelected(boolean selected)
        {

        }
    }

    /**
     * Backing list that every adapter position indexes; updateList, setFilter and removeAt replace
     * or change it.
     */
    List<AppInfo> appInfos;

    /**
     * Set by each constructor call, so context menus act on the list of the most recently built
     * adapter.
     */
    static RVAppAdapter self;
    public RecyclerView mRecyclerView;
    /**
     * Empty means no search; otherwise matching text in names is highlighted while binding.
     */
    String searchText = "";
    RVAppAdapter(List<AppInfo> appInfos){
        this.appInfos = appInfos;
        self = this;
    }


    /**
     * Replaces the whole list and rebinds every row, with no diffing.
     */
    void updateList(List<AppInfo> appInfos) {
        this.appInfos = appInfos;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return appInfos.size();
    }

    /**
     * Static, so it is shared by all adapters; onBindViewHolder selects the itemView whose index
     * equals it.
     */
    private static int position;

    public int getPosition() {
        return position;
    }
    public static void setPosition(int position) {
        RVAppAdapter.position = position;
    }
    /**
     * Swaps in the list and search text together, so rows and highlights agree on the next bind.
     */
    public void setFilter(List<AppInfo> appInfos, String txt) {
        this.appInfos = appInfos;
        this.searchText = txt;
        notifyDataSetChanged();
    }
    /**
     * Removes one row with an animation, then rebinds all rows so positions held by bound holders
     * are refreshed. An out-of-range index throws, and the exception is only logged.
     */
    public void removeAt(int position) {

        try {
            appInfos.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(0, appInfos.size());
        }
        catch (Exception e)
        {
            Log.d("UNINSTALL", e.toString());
        }
    }
    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_appinfo, viewGroup, false);
        // The parent is cast to RecyclerView; its context is later used for the PackageManager and
        // for starting AppActivity.
        mRecyclerView = (RecyclerView)viewGroup;

        final AppViewHolder avh = new AppViewHolder(v);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = avh.getAdapterPosition();
                // NO_POSITION while an update is pending: the tap is then ignored.
                if (position == RecyclerView.NO_POSITION)
                    return;
                setPosition(position);

                // AppActivity reads the chosen row and this adapter from these statics, so they
                // are set before the activity starts.
                AppActivity.appInfo = appInfos.get(position);
                AppActivity.adapter = RVAppAdapter.this;

                // The click sets isSystem only to true; onBindViewHolder resets it for each row.
                if (AppActivity.appInfo.isSystemApp())
                    avh.isSystem = true;

                AppManager.lastPosition = position;


                // In multi-select a tap toggles the row's selection, redraws it and refreshes the
                // count instead of opening details.
                if (AppManager.isMultiSelect) {
                    appInfos.get(position).setSelected(!appInfos.get(position).isSelected());
                    AppActivity.adapter.notifyItemChanged(position);
                    ((AppManager)AppManager.appManager).updateAppCount();
                }
                else {
                    Intent intent = new Intent(mRecyclerView.getContext(), AppActivity.class);
                    // NEW_TASK lets the start work from the RecyclerView's context; the cast below
                    // then treats that context as an Activity for the fade transition.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mRecyclerView.getContext().startActivity(intent);

                    ((Activity) mRecyclerView.getContext()).overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                }

            }
        });
        return avh;
    }

    @Override
    public void onBindViewHolder(final AppViewHolder holder, final int itemPosition) {
        // Any exception during the bind is swallowed, so the row keeps whatever was set before the
        // failure, possibly values from a recycled holder.
        try {
            // If the package is gone the lookup throws; the row still shows this app, with the
            // launcher icon.
            PackageManager pm = mRecyclerView.getContext().getPackageManager();
            Resources resources = null;
            try {
                resources = pm
                        .getResourcesForApplication(appInfos.get(itemPosition).pkgName);
            } catch (PackageManager.NameNotFoundException e) {
            }

            // The disabled badge shows when the app is not enabled, and the context menu reads
            // that visibility back.
            holder.appUpdated.setVisibility(appInfos.get(itemPosition).isUpdatedSystemApp()?View.VISIBLE:View.GONE);
            holder.appDisabled.setVisibility(appInfos.get(itemPosition).isEnabled()?View.GONE:View.VISIBLE);

            String appName = appInfos.get(itemPosition).name;
            holder.isSystem = appInfos.get(itemPosition).isSystemApp();
            holder.isUpdatedSystem = appInfos.get(itemPosition).isUpdatedSystemApp();


            // Only the row equal to the static last-picked position is drawn selected.
            holder.itemView.setSelected(itemPosition == position);
            // Matching ignores case. Searching "cam" in "Camera" gives index 0, so characters 0 to
            // 3 get the cyan span. With no search text the name is parsed as HTML instead.
            if (searchText.length() > 0) {
                int index = appName.toLowerCase().indexOf(searchText.toLowerCase());

                SpannableStringBuilder sb = new SpannableStringBuilder(appName);
                if (index >= 0) {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(0, 188, 212));
                    sb.setSpan(fcs, index, index + searchText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
                holder.appName.setText(sb);
            }
            else
                holder.appName.setText(Html.fromHtml(appName));

            holder.pkgName.setText(appInfos.get(itemPosition).pkgName);

            Context c = holder.appName.getContext();
            // Byte counts are divided by 1048576 to get megabytes, so 5242880 bytes becomes 5.0
            // before formatting.
            String sz = String.format(c.getString(R.string.apps_sizeinfo), appInfos.get(itemPosition).getTotalCodeSize() / (1024.0 * 1024.0));
            holder.appSize.setText(c.getString(R.string.apps_label_app) + sz);
            sz = String.format(c.getString(R.string.apps_sizeinfo), appInfos.get(itemPosition).getTotalDataSize() / (1024.0 * 1024.0));
            holder.dataSize.setText(c.getString(R.string.apps_label_data) + sz);

            // A cached drawable is used first. Otherwise the icon id is loaded from the app's own
            // resources, and an id of 0 or missing resources falls back to the launcher icon.
            if (appInfos.get(itemPosition).icon == null) {
                if (appInfos.get(itemPosition).iconID != 0 && resources != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    holder.iconView.setImageDrawable(resources.getDrawable(appInfos.get(itemPosition).iconID, null));
                }
                else
                    holder.iconView.setImageDrawable(resources.getDrawable(appInfos.get(itemPosition).iconID));
                }
                else
                    holder.iconView.setImageResource(R.mipmap.ic_launcher);
            }
            else
                holder.iconView.setImageDrawable( appInfos.get(itemPosition).icon);

            // The card color is set on every bind because holders are recycled and would otherwise
            // keep another row's color.
            if (appInfos.get(itemPosition).isSelected())
                holder.cv.setCardBackgroundColor(ContextCompat.getColor(c, R.color.colorLightGray));
            else
                holder.cv.setCardBackgroundColor(ContextCompat.getColor(c, R.color.colorWhite));

            // Busy rows show the indeterminate spinner, the same way showProgress does.
            if (appInfos.get(itemPosition).isBusy())
            {
                holder.progressBar.setIndeterminate(true);
                holder.progressBar.setVisibility(View.VISIBLE);
            }
            else
                holder.progressBar.setVisibility(View.GONE);
        } catch (Exception ignored) {

        }
    }
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }
}
