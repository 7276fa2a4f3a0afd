/*
 * Holds one Context for the whole process, created lazily, and serves the application context,
 * default shared preferences and string resources from it.
 */
package com.talratix.soft.tdm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppContext {
    private static AppContext instance;
    private Context appContext;

    private AppContext() {
    }

    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }

    /**
     * Must be called before any getter, because until then getAppContext dereferences a null
     * field.
     */
    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    public Context getAppContext() {
        // Each read reduces the stored Context to its application context, so a passed-in Activity
        // is never handed back.
        return appContext.getApplicationContext();
    }

    public String getString(int resId) {
        return getAppContext().getResources().getString(resId);
    }
}
