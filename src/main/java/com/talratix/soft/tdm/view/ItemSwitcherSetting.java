/*
 * ItemSetting variant whose row holds a SwitchCompat. It inflates item_check_box_setting instead
 * of item_setting and shows the title and subtitle that the parent constructors read.
 */
package com.talratix.soft.tdm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.talratix.soft.tdm.R;

public class ItemSwitcherSetting extends ItemSetting {
    private SwitchCompat switchView;

    public ItemSwitcherSetting(Context context) {
        super(context);
    }

    /**
     * Works only after onFinishInflate has found switchView.
     */
    public void setChecked(boolean value) {
        switchView.setChecked(value);
    }

    @Override
    protected void onFinishInflate() {
        // super.onFinishInflate is not called, so only this layout is inflated into the view, not
        // item_setting as well.
        inflate(getContext(), R.layout.item_check_box_setting, this);
        titleView = (AppCompatTextView) findViewById(R.id.title);
        subTitleView = (AppCompatTextView) findViewById(R.id.sub_title);
        switchView = (SwitchCompat) findViewById(R.id.action);
        titleView.setText(title);
        subTitleView.setText(subTitle);
    }


    public ItemSwitcherSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ItemSwitcherSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ItemSwitcherSetting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
