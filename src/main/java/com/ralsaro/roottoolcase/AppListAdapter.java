/*
 * Shows installed apps as cards in a RecyclerView, with each card's label (search filter
 * highlighted), package, code and data sizes, icon, selection, active colour and busy spinner.
 * onCreateViewHolder goes through createHolder, which records the parent RecyclerView that
 * bindHolder later needs for the PackageManager, so binding only works once a holder has been
 * created. Taps and long presses share static state: the last constructed adapter in instance, the
 * focused row in focusedPosition, and the contextMenuOpen flag. They pass the tapped item to
 * AppActivity and ask AppManager for a popup or a count update. The list and filter are swapped
 * through replaceItems and replaceFilteredItems.
 */
package com.ralsaro.roottoolcase;

import android.content.Context;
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

public class AppListAdapter extends RecyclerView.Adapter {
    /**
     * Backing list that bindHolder, the click handler and removeItem all index by adapter
     * position; the replace methods swap this reference.
     */
    List<AppInfo> items;
    /**
     * Overwritten by each constructor with the newest adapter; the click and context-menu handlers
     * reach contextMenuOpen and notifications through it.
     */
    static AppListAdapter instance;
    /**
     * Static, so one focused row is shared by every AppListAdapter; bindHolder marks only the row
     * at this position as selected.
     */
    private static int focusedPosition;
    public RecyclerView recyclerView;
    /**
     * Search text highlighted in labels; while empty, labels are parsed as HTML instead. Only
     * replaceFilteredItems changes it.
     */
    String filter="";
    public static void setFocusedPosition(int index) {
        focusedPosition = index;
    }

    /**
     * Raised by onCreateContextMenu on a long press; the next click then skips its toggle or popup
     * and lowers the flag again.
     */
    boolean contextMenuOpen=false;

    public int getFocusedPosition() {
        return focusedPosition;
    }

    /**
     * Inflates one card and wires its click handler. The parent is cast to RecyclerView and kept
     * in recyclerView, so this adapter works only when attached to a RecyclerView.
     */
    public AppViewHolder createHolder(ViewGroup vg, int viewType){
        View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.card_appinfo, vg, false);
        recyclerView=(RecyclerView)vg;
        final AppViewHolder holder=new AppViewHolder(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos=holder.getAdapterPosition();
                // NO_POSITION while an update is pending: the tap is then ignored.
                if(pos==RecyclerView.NO_POSITION)
                    return;
                // Every tap records the row as focused, the scroll position and the item for
                // AppActivity, even when the context-menu flag then skips the rest.
                AppListAdapter.setFocusedPosition(pos);
                AppActivity.info=items.get(pos);
                AppActivity.adapter=AppListAdapter.this;
                if(AppActivity.info.isSystemApp()){
                    holder.isSystem=true;
                }
                AppManager.scrollPosition=pos;
                if(!AppListAdapter.instance.contextMenuOpen) {
                    // In multi-select mode a tap flips the row's active state and AppManager
                    // refreshes its count; otherwise the row is set active and a popup anchored on
                    // the card is shown.
                    if(AppManager.multiSelectMode){
                        items.get(pos).setActive(!items.get(pos).isActive());
                        AppActivity.adapter.notifyItemChanged(pos);
                        ((AppManager) AppManager.activityInstance).updateCountText();
                    } else {
                        AppActivity.adapter.items.get(pos).setActive(true);
                        AppListAdapter.instance.notifyItemChanged(pos);
                        ((AppManager) recyclerView.getContext()).showPopupContext(v);
                    }
                }

                // Lowered after every click, so one long press suppresses exactly one following
                // click.
                AppListAdapter.instance.contextMenuOpen=false;
            }
        });
        return holder;
    }

    /**
     * Caches the card's views and registers the card for context menus, so a long press runs
     * onCreateContextMenu here.
     */
    public static class AppViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        CardView card;
        TextView nameView;
        TextView packageView;
        ImageView iconView;
        TextView sizeView;
        TextView dataView;
        public boolean isSystem, updated;
        TextView updatedLabel;
        ProgressBar progressBar;
        public TextView disabledLabel;

        AppViewHolder(View itemView) {
            super(itemView);
            card = (CardView)itemView.findViewById(R.id.cv);
            nameView = (TextView)itemView.findViewById(R.id.app_name);
            packageView = (TextView)itemView.findViewById(R.id.package_name);
            iconView = (ImageView)itemView.findViewById(R.id.person_photo);
            sizeView = (TextView) itemView.findViewById(R.id.app_size);
            dataView = (TextView) itemView.findViewById(R.id.data_size);
            updatedLabel = (TextView)itemView.findViewById(R.id.app_updated);
            disabledLabel = (TextView)itemView.findViewById(R.id.app_disabled);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Marks the long-pressed row focused and active and redraws it, then raises
            // contextMenuOpen before showing the popup so the next click handler run skips its own
            // popup.
            int pos=getAdapterPosition();
            AppListAdapter.setFocusedPosition(pos);
            AppListAdapter.instance.items.get(pos).setActive(true);
            AppListAdapter.instance.notifyItemChanged(pos);
            AppListAdapter.instance.contextMenuOpen=true;
            ((AppManager) v.getContext()).showPopupContext(v);
        }
    }

    /**
     * Each construction overwrites instance, so handlers that go through instance then act on the
     * newest adapter.
     */
    AppListAdapter(List<AppInfo> items){
        this.items = items;
        instance=this;
    }

    /**
     * If the package is not installed, getResourcesForApplication throws. The row still shows the
     * app's own entry, with the launcher icon.
     */
    public void bindHolder(AppViewHolder holder, int i) {
        // Any exception in this block ends binding for the row silently, leaving later views as
        // the holder's previous binding left them.
        try{
            PackageManager pm = recyclerView.getContext().getPackageManager();
            Resources r = null;
            try {
                r = pm.getResourcesForApplication(items.get(i).packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Both labels are set on every bind because holders are recycled and would otherwise
            // keep another app's labels.
            holder.updatedLabel.setVisibility(items.get(i).isUpdatedSystemApp() ? View.VISIBLE : View.GONE);
            holder.disabledLabel.setVisibility(items.get(i).isEnabled() ? View.GONE : View.VISIBLE);

            String name = items.get(i).label;

            holder.isSystem=items.get(i).isSystemApp();
            holder.updated=items.get(i).isUpdatedSystemApp();
            // Selection follows the static focusedPosition, e.g. with focus 4 only the row bound
            // at position 4 is selected.
            holder.itemView.setSelected(i == focusedPosition);

            if (filter.length() > 0) {
                // Case-insensitive match of the filter in the label, e.g. label "Camera" and
                // filter "ME" give pos 2 and a colored span over characters 2 to 4; no match
                // leaves the label plain.
                int pos = name.toLowerCase().indexOf(filter.toLowerCase());
                Spannable s = new SpannableStringBuilder(name);
                if (pos >= 0)
                    s.setSpan(new ForegroundColorSpan(Color.rgb(0, 188, 212)), pos, pos + filter.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.nameView.setText(s);
            } else {
                holder.nameView.setText(Html.fromHtml(name));
            }
            holder.packageView.setText(items.get(i).packageName);
            Context context=holder.nameView.getContext();
            // Sizes are bytes divided by 1048576, e.g. 5242880 bytes gives 5.0, then formatted
            // with apps_sizeinfo and prefixed with the app or data label.
            String sizeCode = String.format(context.getString(R.string.apps_sizeinfo), items.get(i).getCodeSize()/1048576.0);
            holder.sizeView.setText(context.getString(R.string.apps_label_app)+sizeCode);
            String sizeData = String.format(context.getString(R.string.apps_sizeinfo), items.get(i).getDataSize()/1048576.0);
            holder.dataView.setText(context.getString(R.string.apps_label_data) + sizeData);
            if(items.get(i).icon==null) {
                // iconID is looked up as a drawable id in that package's Resources. The value 0, or a
                // package that is gone, falls back to this app's launcher icon.
                if(items.get(i).iconID!=0 && r!=null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        holder.iconView.setImageDrawable(r.getDrawable(items.get(i).iconID, null));
                    else
                        holder.iconView.setImageDrawable(r.getDrawable(items.get(i).iconID));
                } else holder.iconView.setImageResource(R.mipmap.ic_launcher);
            } else holder.iconView.setImageDrawable(items.get(i).icon);
                // Active rows get a light gray card, others white; the white branch keeps a
                // recycled card from staying gray.
                if(items.get(i).isActive()) {
                    holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorLightGray));
                } else {
                    holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
                }
                // Busy items show an indeterminate progress bar, which is hidden again for other
                // items since holders are reused.
                if(items.get(i).isBusy()){
                    holder.progressBar.setIndeterminate(true);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else holder.progressBar.setVisibility(View.GONE);
        } catch (Exception e) {}
    }

    /**
     * Swaps the list and redraws all rows but keeps the current filter, so highlights from an
     * earlier replaceFilteredItems still apply.
     */
    void replaceItems(List<AppInfo> items){
        this.items=items;
        notifyDataSetChanged();
    }

    public void replaceFilteredItems(List<AppInfo> items, String filter){
        this.items=items;
        this.filter=filter;
        notifyDataSetChanged();
    }

    /**
     * Removes the row with an animation, then rebinds every remaining position so rows after it
     * show their new indices. A bad index throws, and the exception is only logged under the
     * UNINSTALL tag.
     */
    public void removeItem(int index) {
        try {
            items.remove(index);
            this.notifyItemRemoved(index);
            this.notifyItemRangeChanged(0, items.size());
        } catch (Exception e) {
            Log.d("UNINSTALL", e.toString());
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
     * Every holder this adapter creates is an AppViewHolder, so the cast holds.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder appViewHolder, int i) {
        bindHolder((AppViewHolder) appViewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}
