/*
 * Runs once per process before any other component starts. It stores the application context in
 * the AppContext singleton, initialises Realm and sets its default configuration, then registers
 * the connectivity receiver in code. The order matters because later code reads both AppContext
 * and the default Realm.
 */
package com.talratix.soft.tdm;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.talratix.soft.tdm.sdk.connection.ServiceStateReceiver;
import com.talratix.soft.tdm.sdk.dm.store.DownloadMigration;
import com.talratix.soft.tdm.util.AppContext;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Starts the app: hands AppContext its context and configures the download store before any
 * screen, service or receiver reaches them.
 */
public class TdmApplication extends Application {

    /**
     * The version after DownloadMigration's last step.
     */
    static final long SCHEMA_VERSION = 3;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything that reads AppContext during the rest of startup already finds a
        // context.
        AppContext.getInstance().setAppContext(this);
        Realm.init(this);
        // Opening a store written at a lower schema version runs DownloadMigration to bring it up
        // to SCHEMA_VERSION.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(new DownloadMigration())
                .build());
        // A manifest receiver gets no CONNECTIVITY_ACTION once the app targets API 24 or later.
        registerReceiver(new ServiceStateReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
