/*
 * Binds a list of FlashItem entries to cards, each showing the item's index followed by a colon
 * and its name. It registers no click handling, and its static position is only stored by
 * setPosition and returned by getPosition; mRecyclerView is set from the parent in
 * onCreateViewHolder.
 */
package com.ralsaro.roottoolcase;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class RVFlashAdapter
    extends RecyclerView.Adapter<RVFlashAdapter.FlashViewHolder> {

  List<FlashItem> flashItems;
  public RecyclerView mRecyclerView;

  /**
   * Static, so every RVFlashAdapter instance shares one value.
   */
  private static int position;
  RVFlashAdapter(List<FlashItem> flashItems) {
    this.flashItems = flashItems;
  }

  public int getItemCount() {
    return flashItems.size();
  }

  public int getPosition() {
    return position;
  }

  public static void setPosition(int position) {
    RVFlashAdapter.position = position;
  }

  @Override
  public FlashViewHolder onCreateViewHolder(ViewGroup viewGroup,
                                              int i) {
    View v = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.card_flashitem, viewGroup, false);
    // The parent passed to an adapter is its RecyclerView, so this cast holds.
    mRecyclerView = (RecyclerView) viewGroup;
    FlashViewHolder fvh = new FlashViewHolder(v);
    return fvh;
  }

  @Override
  public void onBindViewHolder(FlashViewHolder flashViewHolder, int i) {
    flashViewHolder.flashItemName.setText(flashItems.get(i).name);
    // %d needs an integer index; with index 3 the number view shows "3:".
    flashViewHolder.flashItemNumber.setText(String.format("%d:",flashItems.get(i).index));
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
  }

  /**
   * The card, name and number views are looked up once for each created holder.
   */
  public static class FlashViewHolder extends RecyclerView.ViewHolder {
    CardView cv;
    TextView flashItemName;
    TextView flashItemNumber;

    FlashViewHolder(View itemView) {
      super(itemView);
      cv = (CardView) itemView.findViewById(R.id.cv_flashitem);
      flashItemName = (TextView) itemView.findViewById(R.id.flashitem_name);
      flashItemNumber = (TextView) itemView.findViewById(R.id.flashitem_number);
    }
  }
}
