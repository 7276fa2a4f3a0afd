/*
 * Shows one list of downloads, either active or completed, chosen by an integer stored in the
 * fragment arguments. onAttach opens a Realm and runs the matching task query. onCreateView sets
 * the matching placeholder text and icon and wires the live results into a
 * ScrollingDownloadAdapter, and onDetach closes the Realm. Create the fragment through
 * newInstance, because onAttach reads the arguments bundle and fails without it.
 */
package com.talratix.soft.tdm.download2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTaskDao;
import com.talratix.soft.tdm.view.ItemDownloadView;
import com.talratix.soft.tdm.view.PlaceHolderView;

import io.realm.Realm;
import io.realm.RealmResults;

public class DownloadsFragment extends Fragment {

    /**
     * Opened in onAttach and closed in onDetach; the query results depend on it staying open.
     */
    private Realm realm;
    /**
     * Live query results that the adapter observes; set in onAttach.
     */
    private RealmResults<DownloadTask> downloads;
    /**
     * Created together with the fragment and shared by every row.
     */
    private ItemDownloadView.DownloadActionListener listener = new DownloadActionHandler(this);
    // 0 - active downloads, 1 - completed downloads
    private int downloadType;
    private PlaceHolderView placeHolder;
    /**
     * Package-visible so ScrollingDownloadAdapter can scroll it; it is null before onCreateView.
     */
    RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened here so that it spans the whole attach period and pairs with the close in
        // onDetach.
        realm = Realm.getDefaultInstance();
        // The type is kept in the fragment arguments, so a fragment the system recreates keeps
        // it; any value other than 0 or 1 throws here.
        downloadType = getArguments().getInt("DOWNLOAD_TYPE");
        switch (downloadType){
            case 0:
                downloads = DownloadTaskDao.getInstance().getActiveTasksQuery(realm);
                break;
            case 1:
                downloads = DownloadTaskDao.getInstance().getCompletedTasksQuery(realm);
                break;
            default:
                throw new IllegalArgumentException("unknown download type");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_downloads, container, false);
        placeHolder = (PlaceHolderView) view.findViewById(R.id.place_holder);
        // The same type switch as in onAttach; its default case cannot be reached after a
        // successful attach.
        switch (downloadType){
            case 0:
                placeHolder.setPlaceHolder(R.string.place_holder_active_download, R.drawable.ic_cloud_download_white);
                break;
            case 1:
                placeHolder.setPlaceHolder(R.string.place_holder_completed_download, R.drawable.ic_cloud_done_white);
                break;
            default:
                throw new IllegalArgumentException("unknown download type");
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.list_item);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DownloadItemDecoration());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The fragment is passed in so the adapter can reach recyclerView to scroll to the top.
        adapter = new ScrollingDownloadAdapter(this, downloads, placeHolder, listener);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDetach() {
        // Closed before super.onDetach; after this, the results held in downloads must not be
        // read.
        realm.close();
        super.onDetach();
    }

    public static DownloadsFragment newInstance(int type) {
        DownloadsFragment fr = new DownloadsFragment();
        // Also set directly, although onAttach reads the value back from the arguments.
        fr.downloadType = type;
        Bundle args = new Bundle();
        args.putInt("DOWNLOAD_TYPE", type);
        fr.setArguments(args);
        return fr;
    }


}
