/*
 * Process-wide map from URL string to cookie string, filled by putCookie and read by
 * CookieInterceptor on each request.
 */
package com.talratix.soft.tdm.sdk.client;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class CookieStore {

    private static volatile CookieStore instance;

    /**
     * Keys are full URL strings, so a cookie stored for one URL is not found for another path or
     * query.
     */
    private final ConcurrentHashMap<String, String> cookies = new ConcurrentHashMap<>();

    private CookieStore() {
    }

    public static CookieStore getInstance() {
        if (instance == null) {
            synchronized (CookieStore.class) {
                if (instance == null) {
                    instance = new CookieStore();
                }
            }
        }
        return instance;
    }

    public void putCookie(String url, String cookies) {
        // Null or empty values are ignored, so an earlier cookie for that URL is kept, not
        // cleared.
        if (!TextUtils.isEmpty(cookies)) {
            this.cookies.put(url, cookies);
        }
    }

    public String getCookie(String url) {
        return this.cookies.get(url);
    }

}
