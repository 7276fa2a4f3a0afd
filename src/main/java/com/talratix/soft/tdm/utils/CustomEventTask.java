/*
 * Runnable that logs one named custom event to Crashlytics Answers when run;
 * DownloadUtils.logCustomEvent queues it on a background pool.
 */
package com.talratix.soft.tdm.utils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

final class CustomEventTask implements Runnable {

    final String eventName;

    CustomEventTask(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public void run() {
        Answers.getInstance().logCustom(new CustomEvent(eventName));
    }

}
