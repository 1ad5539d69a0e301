/*
 * Lists apps as cards showing each label with the filter highlighted, its package, report count,
 * safe-report percentage and icon, plus a checkbox whose state is written straight into the item's
 * markedForRemoval field. createHolder inflates the card and keeps the parent RecyclerView, which
 * bindHolder needs for the PackageManager, so binding only works once a holder has been created.
 * The constructor stores itself in the static instance, and selectedIndex picks the one row drawn
 * as selected.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BloatwareAdapter extends RecyclerView.Adapter {
    /**
     * Backing list; checkbox toggles change its items in place.
     */
    List<AppInfo> items;
    static BloatwareAdapter instance;
    public RecyclerView recyclerView;
    /**
     * Search text highlighted in labels; while empty, labels are parsed as HTML instead.
     */
    String filter="";
    /**
     * Row drawn as selected, compared with the holder's adapter position; starts at the first row.
     */
    public int selectedIndex=0;

    /**
     * The parent is cast to RecyclerView and kept for bindHolder's PackageManager lookup.
     */
    public BloatwareViewHolder createHolder(ViewGroup vg, int viewType){
        View v = LayoutInflater.from(vg.getContext()).inflate(R.layout.card_bloatware, vg, false);
        recyclerView=(RecyclerView)vg;
        final BloatwareViewHolder holder=new BloatwareViewHolder(v);
        return holder;
    }

    /**
     * Caches the card's views once so bindHolder only sets their contents.
     */
    public static class BloatwareViewHolder extends RecyclerView.ViewHolder{
        CardView card;
        TextView nameView;
        TextView packageView;
        ImageView iconView;
        TextView reportsView;
        TextView safeView;
        CheckBox removeCheckBox;

        BloatwareViewHolder(View itemView) {
            super(itemView);
            card = (CardView)itemView.findViewById(R.id.cv);
            nameView = (TextView)itemView.findViewById(R.id.app_name);
            packageView = (TextView)itemView.findViewById(R.id.package_name);
            iconView = (ImageView)itemView.findViewById(R.id.person_photo);
            removeCheckBox = (CheckBox)itemView.findViewById(R.id.cbRemove);
            reportsView = (TextView)itemView.findViewById(R.id.txtReports);
            safeView=(TextView)itemView.findViewById(R.id.txtSafe);
        }
    }

    BloatwareAdapter(List<AppInfo> items){
        this.items = items;
        instance=this;
    }

    public void bindHolder(final BloatwareViewHolder holder, int i) {
        // A missing package still gets its name, package, reports and checkbox; only its icon
        // falls back to the launcher icon.
        try{
            PackageManager pm = recyclerView.getContext().getPackageManager();
            Resources r = null;
            try {
                r = pm.getResourcesForApplication(items.get(i).packageName);
            } catch (PackageManager.NameNotFoundException e) {
            }
            // The checkbox is keyed by the holder's adapter position, while the text fields use i.
            int pos=holder.getAdapterPosition();
            // The tag is set before setChecked, so a listener from an earlier binding that fires
            // during setChecked reads the new tag and writes the new item's own value back to it.
            holder.removeCheckBox.setTag(pos);
            holder.removeCheckBox.setChecked(items.get(pos).markedForRemoval);
            // The listener reads the tag when toggled, so it updates whichever item the holder was
            // last bound to.
            holder.removeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos=(Integer)holder.removeCheckBox.getTag();
                    items.get(pos).markedForRemoval=isChecked;
                }
            });

            String name = items.get(i).label;

            // Rows other than selectedIndex are explicitly unselected, so recycled views drop an
            // old selection.
            holder.itemView.setSelected(selectedIndex == pos);

            if (filter.length() > 0) {
                // Case-insensitive search in the label, e.g. "Maps" with filter "ap" gives index 1
                // and a span over characters 1 to 3.
                int index = name.toLowerCase().indexOf(filter.toLowerCase());
                Spannable s = new SpannableStringBuilder(name);
                if (index >= 0)
                    s.setSpan(new ForegroundColorSpan(Color.rgb(0, 188, 212)), index, index + filter.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.nameView.setText(s);
            } else {
                holder.nameView.setText(Html.fromHtml(name));
            }
            holder.packageView.setText(items.get(i).packageName);
            Context context=holder.nameView.getContext();

            String reportText = String.format(context.getString(R.string.number_reports), items.get(i).getReportCount());
            holder.reportsView.setText(reportText);

            String safeText = String.format(context.getString(R.string.safe_percentage), items.get(i).getSafeReportPercent());
            holder.safeView.setText(safeText);
            // 80 percent or more is drawn green and anything lower orange, e.g. 80 is green and 79
            // orange.
            if(items.get(i).getSafeReportPercent()>=80){
                holder.safeView.setTextColor(ContextCompat.getColor(holder.safeView.getContext(), R.color.colorGreen2));
            } else {
                holder.safeView.setTextColor(ContextCompat.getColor(holder.safeView.getContext(), R.color.colorOrange));
            }

            // iconID is used as a drawable id in the package's Resources. The value 0, or a package
            // that is gone, falls back to the launcher icon.
            if(items.get(i).icon==null) {
                if(items.get(i).iconID!=0 && r!=null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        holder.iconView.setImageDrawable(r.getDrawable(items.get(i).iconID, null));
                    else
                        holder.iconView.setImageDrawable(r.getDrawable(items.get(i).iconID));
                } else holder.iconView.setImageResource(R.mipmap.ic_launcher);
            } else holder.iconView.setImageDrawable(items.get(i).icon);
        } catch (Exception e) {}
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder appViewHolder, int i) {
        // Every holder this adapter creates is a BloatwareViewHolder, so the cast holds.
        bindHolder((BloatwareViewHolder) appViewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }
}
