/*
 * Keeps a process-wide set of blocked host names and answers whether a URL's host is in it. The
 * set is loaded from the hosts.txt asset on a background thread: a constructor call that finds the
 * set empty starts a HostsLoadTask, which calls loadHosts. Lookups made before loading finishes
 * simply miss.
 */
package com.talratix.soft.tdm.view.browser;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import okio.BufferedSource;
import okio.Okio;

import com.talratix.soft.tdm.util.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AdBlocker {
	/**
	 * The default locale is captured once when the class loads and is used for all lowercasing.
	 */
	private static final Locale locale;

	private static final Set<String> blockedHosts;

	static {
		// Loader threads fill the set while the browser reads it, so every access is synchronized.
		blockedHosts = Collections.synchronizedSet(new HashSet<String>());
		locale = Locale.getDefault();
	}

	public AdBlocker(Context context) {
		if (blockedHosts.isEmpty())
			(new Thread(new HostsLoadTask(this, context))).start();
	}

	boolean isBlockedHost(String url) {
		if (TextUtils.isEmpty(url))
			return false;
		String lowerCaseUrl = url.toLowerCase(locale);
		Uri uri = Uri.parse(lowerCaseUrl);
		String host = uri.getHost();
		url = lowerCaseUrl;
		if (host != null) {
			url = host;
			if (host.startsWith("www."))
				url = host.substring(4);
		}
		return blockedHosts.contains(url.toLowerCase(locale));
	}

	public boolean isAdBlockEnabled() {
		// Ad blocking counts as on when the preference has never been set.
		return AppContext.getInstance().getPreferences().getBoolean("ad_block", true);
	}

	void loadHosts(Context context) throws IOException {
		InputStream inputStream = context.getAssets().open("hosts.txt");
        BufferedSource bufferedSource = Okio.buffer(Okio.source(inputStream));
		while (true) {
			// Lines are added as read, with no trimming, so entries must match the host text
			// exactly.
			String line = bufferedSource.readUtf8Line();
			if (line == null) {
                bufferedSource.close();
                inputStream.close();
				return;
			}
			blockedHosts.add(line);
		}
	}
}
