/*
 * Feeds a list of flagged values into a RecyclerView as one inflated folder row per entry.
 * setItems replaces the whole backing list and triggers a full rebind. Each bind casts the row's
 * root view to FolderView and hands it the matching item, so the root of the item_folder_view
 * layout must be a FolderView.
 */
package com.talratix.soft.tdm.activity.folders;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.models.FlaggedValue;
import com.talratix.soft.tdm.view.FolderView;

import java.util.ArrayList;
import java.util.List;

@Deprecated
class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * The adapter owns this list; setItems copies entries into it rather than keeping the caller's
   * list.
   */
  private List<FlaggedValue> items = new ArrayList<>();

  public void setItems(List<FlaggedValue> items) {
    // Clearing first makes the call a replacement rather than an append, so passing an empty list
    // empties the adapter.
    this.items.clear();
    this.items.addAll(items);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    FlaggedValue item = items.get(position);
    ((FolderView) holder.itemView).bindFolder(item);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // attachToRoot is false because RecyclerView attaches the row itself.
    View view = inflater.inflate(R.layout.item_folder_view, parent, false);
    return new FolderViewHolder(this, view);
  }
}
