/*
 * Row view that shows a FlaggedValue's text, or an ellipsis when the value is flagged enabled. The
 * name view is found in onFinishInflate, so bindFolder works only after inflation.
 */
package com.talratix.soft.tdm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talratix.soft.tdm.R;
import com.talratix.soft.tdm.models.FlaggedValue;

public class FolderView extends RelativeLayout {
    private AppCompatTextView nameView;

    public FolderView(Context context) {
        super(context);
    }



    public void bindFolder(FlaggedValue value) {
        // Example: an enabled value shows ... whatever its text is, while a disabled one shows
        // getValue() unchanged.
        nameView.setText(value.isEnabled()?"...":value.getValue());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = (AppCompatTextView) findViewById(R.id.download_folder_name);
    }

    public FolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FolderView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
}
