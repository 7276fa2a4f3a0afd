/*
 * Builds one pretty-printing Gson at class load and hands that same instance to every caller.
 */
package com.talratix.soft.tdm.sdk.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {

    private static final Gson gson;

    static {
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public static Gson getGson() {
        return gson;
    }

}
