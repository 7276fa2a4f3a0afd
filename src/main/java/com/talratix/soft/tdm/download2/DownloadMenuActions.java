/*
 * Carries out a chosen download menu entry for a task and runs the shared remove-confirmation
 * flow. Open, open-with and share build intents around the task's file and start them on the given
 * context. Pause, resume and stop pass the task id to background runnables, and reload stops and
 * force-resumes on the calling thread. Delete goes to confirmRemove. That method either shows a
 * dialog whose positive button and checkbox drive RemoveConfirmListener and DontShowAgainListener,
 * or posts the removal at once when the preference is off.
 */
package com.talratix.soft.tdm.download2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.activity.settings.Preferences;
import com.talratix.soft.tdm.utils.DownloadUtils;
import com.talratix.soft.tdm.models.ItemInfo;
import com.talratix.soft.tdm.sdk.dm.DownloadServiceConnector;
import com.talratix.soft.tdm.sdk.dm.core.DownloadManager;
import com.talratix.soft.tdm.sdk.dm.store.DownloadTask;
import com.talratix.soft.tdm.util.AppHelper;
import com.talratix.soft.tdm.util.AppExecutors;
import com.talratix.soft.tdm.util.FileUtils;

import java.io.File;

public class DownloadMenuActions {

    public static void handleMenuAction(Context context, ItemInfo itemInfo, DownloadTask downloadTask) {
        long id = downloadTask.getId();
        // startActivity throws ActivityNotFoundException when no app handles an intent, and
        // MenuItemCallback catches it; an item type without a case does nothing.
        switch (itemInfo.getType()) {
            case OPEN:
                DownloadUtils.logCustomEvent("EVENT_OPEN_FILE");
                // Started directly, without a chooser, so the system resolves the handler itself.
                context.startActivity(viewIntent(downloadTask.getFile()));
                break;
            case OPEN_WITH:
                DownloadUtils.logCustomEvent("EVENT_OPEN_WITH_FILE");
                // The chooser is forced, so the user picks an app each time even if a default
                // exists.
                context.startActivity(Intent.createChooser(viewIntent(downloadTask.getFile()), ""));
                break;
            case SHARE:
                DownloadUtils.logCustomEvent("EVENT_SHARE_FILE");
                Uri fileUri = AppHelper.getFileUri(downloadTask.getFile());
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // The wildcard type lets any app that accepts a send intent appear; the file goes
                // in EXTRA_STREAM and the task name goes in as text.
                shareIntent.setDataAndType(fileUri, "*/*");
                shareIntent.putExtra(Intent.EXTRA_TEXT, downloadTask.getName());
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // Without the read grant, the receiving app could not open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(shareIntent, "Share file"));
                break;
            // PAUSE and RESUME both run StopDownloadTask, which decides from the task's current
            // state whether to pause or resume; STOP runs PauseResumeTask.
            case PAUSE:
                AppExecutors.executeBackground(new StopDownloadTask(id));
                break;
            case STOP:
                AppExecutors.executeBackground(new PauseResumeTask(id));
                break;
            case RESUME:
                AppExecutors.executeBackground(new StopDownloadTask(id));
                break;
            case RELOAD:
                // Runs on the calling thread: the task is stopped first, then forceResume restarts
                // it by id.
                DownloadServiceConnector.getInstance().stopTask(id);
                DownloadManager service = (DownloadManager) DownloadServiceConnector.getInstance().getDownloader();
                service.forceResume(id);
                break;
            case DELETE:
                confirmRemove(context, id);
                break;
        }
    }

    /**
     * A view intent for the file, which Open starts directly and Open with through a chooser.
     */
    private static Intent viewIntent(File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type comes from the file-name extension; for an unknown extension MimeTypeMap
        // gives null, and the intent carries only the URI.
        intent.setDataAndType(AppHelper.getFileUri(file),
                myMime.getMimeTypeFromExtension(FileUtils.getExtension(file.getName())));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void confirmRemove(Context context, long id) {
        // With confirmation off, the removal is posted without any dialog.
        if (Preferences.isConfirmRemoveDownloading()) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.limitIconToDefaultSize();
            builder.iconRes(R.mipmap.ic_launcher);
            builder.title(R.string.dialog_remove_task_title);
            builder.positiveText(R.string.btn_remove);
            builder.negativeText(R.string.btn_close);
            builder.onPositive(new RemoveConfirmListener(id));
            // Starts unchecked; checking it turns the preference off, so later removals skip this
            // dialog.
            builder.checkBoxPromptRes(R.string.btn_dont_show_again, false, new DontShowAgainListener());
            MaterialDialog dialog = builder.build();
            dialog.show();
        } else {
            AppExecutors.postToMain(new RemoveDownloadTask(id));
        }
    }

}
