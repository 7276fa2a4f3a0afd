/*
 * Panel that shows file details from a DownloadInfo: bindFileInfo hides the progress bar, then
 * shows either the name, size and type lines or the error label. The child views are found in
 * onFinishInflate, so bindFileInfo needs the layout to be inflated first.
 */
package com.talratix.soft.tdm.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.models.DownloadInfo;

public class FileInfoLayoutView extends RelativeLayout {

    private ProgressBar progressBar;
    private View contentLayout;
    private AppCompatTextView fileNameView;
    private AppCompatTextView fileSizeView;
    private AppCompatTextView fileTypeView;
    private AppCompatTextView errorView;

    public FileInfoLayoutView(Context context) {
        super(context);
    }



    public void bindFileInfo(DownloadInfo info) {
        progressBar.setVisibility(GONE);
        // Neither branch hides the other branch's view; the starting visibility of contentLayout
        // and errorView comes from the layout.
        if (!info.hasError()) {
            contentLayout.setVisibility(VISIBLE);
            // Html.fromHtml renders any markup in the formatted resource string, with the file
            // value inserted as its format argument.
            fileNameView.setText(Html.fromHtml(getContext().getString(R.string.file_name, info.getFileName())));
            fileSizeView.setText(Html.fromHtml(getContext()
                    .getString(R.string.file_size, Formatter.formatFileSize(getContext(), info.getContentLength()))));
            fileTypeView.setText(Html.fromHtml(getContext().getString(R.string.file_type, info.getContentType())));
        } else {
            errorView.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = (ProgressBar) findViewById(R.id.file_progress);
        contentLayout = findViewById(R.id.content_layout);
        fileNameView = (AppCompatTextView) findViewById(R.id.file_name);
        fileSizeView = (AppCompatTextView) findViewById(R.id.file_size);
        fileTypeView = (AppCompatTextView) findViewById(R.id.file_type);
        errorView = (AppCompatTextView) findViewById(R.id.file_error);
    }

    public FileInfoLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}
