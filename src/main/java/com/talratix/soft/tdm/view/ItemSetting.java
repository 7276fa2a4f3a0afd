/*
 * Settings row with a title and a subtitle. The constructors read both as string resource ids from
 * the ItemSetting styleable attributes and keep the resolved text in fields. onFinishInflate then
 * inflates item_setting into this view, finds the two text views and shows the saved text.
 * Subclasses reuse these fields with their own layout.
 */
package com.talratix.soft.tdm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.talratix.soft.tdm.R;

public class ItemSetting extends RelativeLayout {
    protected String title;
    protected String subTitle;
    protected AppCompatTextView titleView;
    protected AppCompatTextView subTitleView;

    /**
     * With no attributes, only theme defaults can supply the resource ids.
     */
    public ItemSetting(Context context) {
        super(context, null, 0);
        readAttributes(context, null, 0);
    }

    /**
     * A missing attribute yields id 0, which leaves the field null, so its text view later shows
     * nothing.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleInt) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ItemSetting, defStyleInt, 0);
        int titleId = a.getResourceId(R.styleable.ItemSetting_settingTitle, 0);
        if (titleId > 0) {
            title = context.getString(titleId);
        }
        int subTitleId = a.getResourceId(R.styleable.ItemSetting_settingSubtitle, 0);
        if (subTitleId > 0) {
            subTitle = context.getString(subTitleId);
        }
        // The TypedArray must be recycled after use so the system can reuse it.
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout is added after any children declared in XML have been inflated.
        inflate(getContext(), R.layout.item_setting, this);
        titleView = (AppCompatTextView) findViewById(R.id.title);
        subTitleView = (AppCompatTextView) findViewById(R.id.sub_title);
        titleView.setText(title);
        subTitleView.setText(subTitle);
    }

    public ItemSetting(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        readAttributes(context, attrs, 0);
    }

    public ItemSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Works only after onFinishInflate has set subTitleView.
     */
    public void setSubTitle(String text) {
        subTitleView.setText(text);
    }


}
