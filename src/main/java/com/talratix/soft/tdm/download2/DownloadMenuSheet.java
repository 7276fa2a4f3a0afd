/*
 * Shows a bottom sheet listing the actions available for a download in a given progress state.
 * createContentView builds each content view: it inflates the layout, creates a fresh MenuAdapter
 * and attaches a touch listener that reports taps to MenuSheetClickListener. updateState rebuilds
 * the adapter's list from the state, with null entries standing for divider rows. The callback set
 * by the caller receives the chosen entry through the click listener. Callers set the state and
 * the callback before calling show.
 */
package com.talratix.soft.tdm.download2;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.RecyclerItemTouchListener;
import com.talratix.soft.tdm.models.ItemInfo;
import com.talratix.soft.tdm.util.AppContext;
import com.talratix.soft.tdm.view.IProgressItem;

import java.util.ArrayList;
import java.util.List;

public class DownloadMenuSheet extends BottomSheetDialog {

    /**
     * Replaced on every createContentView call; MenuSheetClickListener reads items from it by
     * position.
     */
    MenuAdapter menuAdapter;
    /**
     * Read by MenuSheetClickListener; when it is null, taps only dismiss the sheet.
     */
    MenuCallback callback;
    /**
     * The last state shown; it starts as null, so the first non-null updateState always fills the
     * list, and passing null first leaves the list empty.
     */
    private IProgressItem.ProgressState state;

    /**
     * Default theme
     */
    public DownloadMenuSheet(Context context) {
        super(context, 0);
        View view = createContentView();
        // Calls the superclass directly, bypassing the overrides below, which would build another
        // view.
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view) {
        // Each setContentView override ignores what it is given and installs a newly built menu
        // view, which also replaces menuAdapter with an empty one.
        View contentView = createContentView();
        super.setContentView(contentView);
    }

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setContentView(int layoutResId) {
        View contentView = createContentView();
        super.setContentView(contentView);
    }

    public void updateState(IProgressItem.ProgressState state) {
        // Repeating the same state does nothing; calling with PAUSED twice rebuilds the list only
        // once.
        if (state != this.state) {
            this.state = state;
            menuAdapter.items = getListByState(state);
            // A full refresh, because both the entries and their view types can change.
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        View contentView = createContentView();
        super.setContentView(contentView, params);
    }

    private View createContentView() {
        // Inflated with no parent; the dialog supplies the container when the view is set.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.open_download_layout, null);
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.app_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        menuAdapter = new MenuAdapter(new ArrayList<ItemInfo>());
        recyclerView.setAdapter(menuAdapter);
        // Taps are read through one touch listener rather than per-row click handlers, so divider
        // rows also report positions, and the click listener filters them out.
        recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(getContext(), new MenuSheetClickListener(this)));
        return contentView;
    }


    private List<ItemInfo> getListByState(IProgressItem.ProgressState state) {
        Context context = AppContext.getInstance().getAppContext();
        List<ItemInfo> items = new ArrayList<>();
        // Builds the list in two steps: a first entry chosen by state, then reload or stop, then a
        // divider and delete. PAUSED gives RESUME, STOP, divider, DELETE; ERROR gives RELOAD,
        // divider, DELETE; an active state gives PAUSE, STOP, divider, DELETE.
        switch (state) {
            // COMPLETED returns its own six entries early (open, open with, share, divider,
            // reload, delete), so the COMPLETED case in the second switch is never reached.
            case COMPLETED:
                items.add(new ItemInfo(context.getString(R.string.item_menu_open), R.drawable.ic_open_with, ItemInfo.ItemType.OPEN));

                // A fixed name that is formatted into the Open-with label.
                String name = "web_browser";
                String textBtn = context.getString(R.string.item_menu_open_with, name);
                items.add(new ItemInfo(textBtn, R.drawable.ic_open_in_browser, ItemInfo.ItemType.OPEN_WITH));
                items.add(new ItemInfo(context.getString(R.string.item_menu_share), R.drawable.ic_share, ItemInfo.ItemType.SHARE));
                //dividers
                items.add(null);
                items.add(new ItemInfo(context.getString(R.string.item_menu_reload), R.drawable.ic_replay_black, ItemInfo.ItemType.RELOAD));
                items.add(new ItemInfo(context.getString(R.string.item_menu_delete), R.drawable.ic_delete, ItemInfo.ItemType.DELETE));
                return items;

            case ERROR:
            case CANCELED:
            case WAIT_FOR_CONNECT:
                // These states get no first entry, so WAIT_FOR_CONNECT ends up with STOP, divider,
                // DELETE.
                break;
            case PAUSED:
                items.add(new ItemInfo(context.getString(R.string.item_menu_resume), R.drawable.ic_play_circle, ItemInfo.ItemType.RESUME));
                break;
            default:
                items.add(new ItemInfo(context.getString(R.string.item_menu_pause), R.drawable.ic_pause_circle, ItemInfo.ItemType.PAUSE));
                break;
        }

        switch (state) {
            case ERROR:
            case CANCELED:
            case COMPLETED:
                items.add(new ItemInfo(context.getString(R.string.item_menu_reload), R.drawable.ic_replay_black, ItemInfo.ItemType.RELOAD));
                break;
            default:
                items.add(new ItemInfo(context.getString(R.string.item_menu_stop), R.drawable.ic_stop_black, ItemInfo.ItemType.STOP));
                break;
        }
        // MenuAdapter renders this null entry as a divider.
        items.add(null);
        items.add(new ItemInfo(context.getString(R.string.item_menu_delete), R.drawable.ic_delete, ItemInfo.ItemType.DELETE));
        return items;
    }


    /**
     * Shows ItemInfo entries as rows and null entries as dividers; the sheet swaps items directly,
     * so it must notify the adapter afterwards.
     */
    static class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        List<ItemInfo> items;

        public MenuAdapter(List<ItemInfo> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // View type 1 marks a divider (a null entry) and 0 a normal row; RESUME, STOP, null,
            // DELETE gives the types 0, 0, 1, 0.
            ItemInfo itemInfo = items.get(position);
            int type = 0;
            if (itemInfo == null) {
                type = 1;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemInfo itemInfo = items.get(position);
            if (itemInfo != null) {
                MenuItemViewHolder viewHolder = (MenuItemViewHolder) holder;
                // The icon resource is read from getPosition().
                viewHolder.icon.setImageResource(itemInfo.getPosition());
                viewHolder.title.setText(itemInfo.getName());
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any type other than 1 gets a normal row.
            if (viewType != 1) {
                View itemView = inflater.inflate(R.layout.item_open_download, parent, false);
                return new MenuItemViewHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.item_download_divider, parent, false);
                return new DividerViewHolder(this, itemView);
            }
        }

        static class MenuItemViewHolder extends RecyclerView.ViewHolder {

            AppCompatImageView icon;
            AppCompatTextView title;

            public MenuItemViewHolder(View itemView) {
                super(itemView);
                icon = (AppCompatImageView) itemView.findViewById(R.id.app_icon);
                title = (AppCompatTextView) itemView.findViewById(R.id.app_name);
            }
        }
    }


    /**
     * Declares no methods; MenuSheetClickListener casts the callback to MenuItemCallback to
     * deliver a selection, so the callback must be a MenuItemCallback.
     */
    public interface MenuCallback {
    }

}
