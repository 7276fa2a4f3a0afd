/*
 * View that inflates place_holder_view into itself, holding one image and one text, and lets
 * callers set both from resource ids. The two child views are found in onFinishInflate, so
 * setPlaceHolder works only after inflation.
 */
package com.talratix.soft.tdm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talratix.soft.tdm.R;

public class PlaceHolderView extends RelativeLayout {

    private AppCompatImageView imageView;
    private AppCompatTextView textView;

    public PlaceHolderView(Context context) {
        super(context);
    }

    /**
     * textId must name a string resource and imageId a drawable resource; the child views resolve
     * both.
     */
    public void setPlaceHolder(int textId, int imageId) {
        textView.setText(textId);
        imageView.setImageResource(imageId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is added after any children declared in XML have been inflated.
        inflate(getContext(), R.layout.place_holder_view, this);
        imageView = (AppCompatImageView) findViewById(R.id.place_holder_image);
        textView = (AppCompatTextView) findViewById(R.id.place_holder_text);
    }


    public PlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceHolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlaceHolderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
