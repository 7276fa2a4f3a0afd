/*
 * A lazily created, process-wide singleton maps request codes to callbacks in a SparseArray.
 * Screens register a code before they ask for a permission. BaseActivity's forwarding calls
 * dispatch, and screens unregister their code when they go away.
 */
package com.talratix.soft.tdm.permission;

import android.util.SparseArray;

/**
 * Hands permission results, which BaseActivity forwards, to the callback registered for their
 * request code. Results with no registered callback are dropped.
 */
public class PermissionDispatcher {
    private static PermissionDispatcher instance;
    private final SparseArray<Callback> callbacks = new SparseArray<>();

    private PermissionDispatcher() {
    }

    public static synchronized PermissionDispatcher getInstance() {
        if (instance == null) {
            instance = new PermissionDispatcher();
        }
        return instance;
    }

    public void register(int requestCode, Callback callback) {
        // One callback per code: registering the same code again replaces the earlier callback.
        callbacks.put(requestCode, callback);
    }

    public void unregister(int requestCode) {
        callbacks.remove(requestCode);
    }

    /**
     * The callback is not removed after use, so a second result for the same code reaches it as
     * well.
     */
    public void dispatch(int requestCode, String[] permissions, int[] grantResults) {
        Callback callback = callbacks.get(requestCode);
        if (callback != null) {
            callback.onResult(permissions, grantResults);
        }
    }

    public interface Callback {
        void onResult(String[] permissions, int[] grantResults);
    }
}
