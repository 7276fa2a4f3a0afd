/*
 * Lazily creates one shared OkHttp client with redirects, retries, 20-second timeouts, header
 * logging and cookie injection, and runs requests through it either synchronously or as calls the
 * caller controls.
 */
package com.talratix.soft.tdm.sdk.client;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientManager {

	private static volatile HttpClientManager instance;

	private OkHttpClient client;

	private HttpClientManager() {
		HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
		logging.setLevel(HttpLoggingInterceptor.Level.HEADERS);

		OkHttpClient.Builder builder = new OkHttpClient.Builder();

		builder.followRedirects(true);
		builder.followSslRedirects(true);
		builder.retryOnConnectionFailure(true);
		// Keeps up to 10 idle connections, each for 20 seconds.
		builder.connectionPool(new ConnectionPool(10, 20000L, TimeUnit.MILLISECONDS));
		builder.addInterceptor(logging);
		// Interceptors run in the order added, so the logger sees each request before
		// CookieInterceptor adds its Cookie header.
		builder.addInterceptor(new CookieInterceptor());
		builder.connectTimeout(20L, TimeUnit.SECONDS);
		builder.readTimeout(20L, TimeUnit.SECONDS);
		builder.writeTimeout(20L, TimeUnit.SECONDS);

		Dispatcher dispatcher = new Dispatcher();
		// The per-host limit of 10 applies to calls queued with enqueue, not to executeRequest.
		dispatcher.setMaxRequestsPerHost(10);

		builder.dispatcher(dispatcher);

		client = builder.build();
	}

	public static HttpClientManager getInstance() {
		if (instance == null) {
			synchronized (HttpClientManager.class) {
				if (instance == null) {
					instance = new HttpClientManager();
				}
			}
		}
		return instance;
	}

	public Response executeRequest(Request request) throws IOException {
		// Blocks until the response headers arrive; the caller must close the returned Response.
		return client.newCall(request).execute();
	}

	@Override
	protected void finalize() throws Throwable {
		if (client != null) {
			client.dispatcher().cancelAll();
			client = null;
		}

		super.finalize();
	}

	public Call newCall(Request request) {
		return client.newCall(request);
	}

}
