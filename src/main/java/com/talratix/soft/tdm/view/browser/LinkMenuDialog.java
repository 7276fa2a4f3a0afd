/*
 * Shows a bottom sheet with three link actions (open, share and copy) in a vertical RecyclerView
 * and reports the tapped item to an OnMenuItemClickListener. Every setContentView overload ignores
 * its argument and installs a freshly built menu instead, so the dialog always shows this list.
 * Taps are caught by a RecyclerItemTouchListener that wraps a MenuItemClickListener. That listener
 * dismisses the dialog and reads the item by position from the adapter field, so adapter has to be
 * set before any tap arrives.
 */
package com.talratix.soft.tdm.view.browser;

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

import java.util.ArrayList;
import java.util.List;

public class LinkMenuDialog extends BottomSheetDialog {

	/**
	 * Replaced each time createContentView runs; MenuItemClickListener reads items through it by
	 * position.
	 */
	MenuAdapter adapter;

	/**
	 * May be null, in which case a tap only dismisses the dialog.
	 */
	OnMenuItemClickListener listener;

	public LinkMenuDialog(Context context) {
		super(context, 0);
		// The menu is built at once, so the dialog can be shown without any setContentView call.
		super.setContentView(createContentView());
	}

	@Override
	public void setContentView(View view) {
		// The passed view is discarded and a new menu list takes its place.
		super.setContentView(createContentView());
	}

	public void setListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(createContentView());
	}

	private View createContentView() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.open_download_layout, null);
		RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.app_layout);
		Context context = getContext();
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

		// Labels are read through the application context rather than the dialog's own context.
		Context appContext = AppContext.getInstance().getAppContext();

		List<ItemInfo> list = new ArrayList<>();
		list.add(new ItemInfo(appContext.getString(R.string.item_menu_open_link), R.drawable.ic_open_in_browser, ItemInfo.ItemType.OPEN));
		list.add(new ItemInfo(appContext.getString(R.string.item_menu_share_link), R.drawable.ic_share, ItemInfo.ItemType.SHARE));
		list.add(new ItemInfo(appContext.getString(R.string.item_menu_copy_link), R.drawable.ic_content_copy, ItemInfo.ItemType.COPY_LINK));

		adapter = new MenuAdapter(list);
		recyclerView.setAdapter(adapter);

		RecyclerItemTouchListener.ItemClickListener itemClickListener = new MenuItemClickListener(this);
		recyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context, itemClickListener));

		return view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
		// The caller's layout params are kept, but its view is replaced by the menu.
		super.setContentView(createContentView(), layoutParams);
	}

	public interface OnMenuItemClickListener {

		void onMenuItemClick(ItemInfo itemInfo);
	}

	static class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		List<ItemInfo> items;

		public MenuAdapter(List<ItemInfo> list) {
			this.items = list;
		}

		@Override
		public int getItemCount() {
			return (this.items != null) ? this.items.size() : 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Null entries become divider rows (type 1); all other entries are menu items (type
			// 0).
			return (this.items.get(position) != null) ? 0 : 1;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			ItemInfo itemInfo = this.items.get(position);
			// Divider rows have nothing to bind.
			if (itemInfo != null) {
				MenuItemHolder menuItemHolder = (MenuItemHolder)viewHolder;
                // ItemInfo's getPosition value is used as the icon drawable id, matching the
                // drawable ids given when the list is built.
                menuItemHolder.icon.setImageResource(itemInfo.getPosition());
                menuItemHolder.title.setText(itemInfo.getName());
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
			if (viewType != 1)
				return new MenuItemHolder(layoutInflater.inflate(R.layout.item_open_download, parent, false));
			// Reached only for view type 1, the null divider entries.
			return new DividerViewHolder(this, layoutInflater.inflate(R.layout.item_download_divider, parent, false));
		}

		static class MenuItemHolder extends RecyclerView.ViewHolder {
			AppCompatImageView icon;

			AppCompatTextView title;

			public MenuItemHolder(View itemView) {
				super(itemView);
				this.icon = (AppCompatImageView)itemView.findViewById(R.id.app_icon);
				this.title = (AppCompatTextView)itemView.findViewById(R.id.app_name);
			}
		}
	}
}
