/*
 * Stand-in for Google Play services ads (com.google.android.gms:play-services-ads, an ad service):
 * an empty ad request.
 */
package com.google.android.gms.ads;

public class AdRequest {

    AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
