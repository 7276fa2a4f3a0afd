/*
 * OkHttp interceptor that looks up the stored cookie string for the request's exact URL and sends
 * it as the Cookie header before passing the request on.
 */
package com.talratix.soft.tdm.sdk.client;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class CookieInterceptor implements Interceptor {

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();

        String url = request.url().url().toString();
        String cookies = CookieStore.getInstance().getCookie(url);

        Request.Builder builder = request.newBuilder();

        if (!TextUtils.isEmpty(cookies)) {
            // header() replaces any Cookie header already present; with nothing stored the request
            // goes out unchanged.
            builder.header("Cookie", cookies);
        }

        return chain.proceed(builder.build());
    }
}
