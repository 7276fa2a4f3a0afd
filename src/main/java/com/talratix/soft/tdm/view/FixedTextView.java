/*
 * TextView that uses the platform textViewStyle as its default style and whose setSafeText retries
 * a failed setText in single-line mode.
 */
package com.talratix.soft.tdm.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FixedTextView extends AppCompatTextView {

    public FixedTextView(Context context) {
        super(context, null, android.R.attr.textViewStyle);
    }

    public FixedTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
    }

    public FixedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置文本，出错时改为单行后重新设置
     */
    public void setSafeText(String text) {
        // Any exception from the first attempt is caught; an exception thrown by the retry is not
        // caught and reaches the caller.
        try {
            setText(text, BufferType.NORMAL);
        } catch (Exception e) {
            setMaxLines(0);
            setSingleLine(true);
            setText(text, BufferType.NORMAL);
        }
    }
}
