/*
 * Subclasses bind the views, while this base owns the data, the item count and item lookup.
 * Attaching to a RecyclerView keeps a reference to the view and, with autoUpdate on live results,
 * adds a change listener. Detaching removes the listener, so it lives exactly as long as the
 * attachment. Every read goes through isDataValid, so data that is no longer valid looks like an
 * empty list instead of throwing.
 */
package com.talratix.soft.tdm.adapter;

import android.support.v7.widget.RecyclerView;

import io.realm.OrderedRealmCollection;
import io.realm.RealmChangeListener;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * A list adapter over stored objects. With autoUpdate it follows the changes of live results
 * while attached to a list, and scrolls to the top when items were added.
 */
public abstract class BaseRealmAdapter<T extends RealmObject, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private final OrderedRealmCollection<T> data;
    private final boolean autoUpdate;
    private final RealmChangeListener<RealmResults<T>> listener;
    private RecyclerView recyclerView;
    /**
     * The item count at the last change or attach, compared with the new count to detect
     * additions.
     */
    private int lastCount;

    public BaseRealmAdapter(OrderedRealmCollection<T> data, boolean autoUpdate) {
        this.data = data;
        this.autoUpdate = autoUpdate;
        this.listener = new RealmChangeListener<RealmResults<T>>() {
            @Override
            public void onChange(RealmResults<T> results) {
                // Redraws every row, then scrolls only when the list grew: going from 4 to 5 items
                // scrolls to the top, while going from 5 to 4 does not.
                notifyDataSetChanged();
                int count = getItemCount();
                if (count > lastCount) {
                    scrollToTop();
                }
                lastCount = count;
            }
        };
    }

    /**
     * Null once the Realm the data was read through is closed.
     */
    public T getItem(int index) {
        return isDataValid() ? data.get(index) : null;
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? data.size() : 0;
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        if (autoUpdate && isDataValid() && data instanceof RealmResults) {
            // The baseline is taken at attach, so the first change is compared with what the list
            // showed then.
            lastCount = getItemCount();
            ((RealmResults<T>) data).addChangeListener(listener);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (autoUpdate && data instanceof RealmResults) {
            ((RealmResults<T>) data).removeChangeListener(listener);
        }
        this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    private boolean isDataValid() {
        return data != null && data.isValid();
    }
}
