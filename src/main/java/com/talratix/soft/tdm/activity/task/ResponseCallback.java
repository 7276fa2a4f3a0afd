/*
 * Receives the asynchronous HEAD reply for MediaInfoLoader and hands it over through the loader's
 * volatile response field, which ends the loader's polling loop.
 */
package com.talratix.soft.tdm.activity.task;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class ResponseCallback  implements Callback {

        final MediaInfoLoader loader;

        ResponseCallback(final MediaInfoLoader loader) {
            this.loader = loader;
        }

        @Override
        public void onFailure(final Call call, final IOException e) {

        }

        @Override
        public void onResponse(final Call call, final Response response) {
            // A reply that arrives after the loader's timeout has cancelled the call is closed
            // here, because the loader no longer reads it.
            if (call.isCanceled()) {
                response.close();
                return;
            }

            loader.response = response;
        }
    }
