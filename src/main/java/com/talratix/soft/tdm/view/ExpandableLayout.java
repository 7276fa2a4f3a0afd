/*
 * Layout that measures its children normally, then cuts its own measured size along one axis down
 * to the fraction given by expansion, shifting every child by parallax times the cut-off amount.
 * The state field records collapsed or expanded, and only a single expansion value of 0 or 1 is
 * saved to and restored from a Bundle. The axis is vertical when the view is built with attributes
 * and horizontal otherwise.
 */
package com.talratix.soft.tdm.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ExpandableLayout extends FrameLayout {
    private static final int STATE_COLLAPSED = 0;//状态收起
    private static final int STATE_EXPANDING = 2;//状态扩张
    private static final int STATE_EXPANDED = 3;//状态展开


    /**
     * Fraction of the measured size kept visible, from 0 for fully collapsed to 1 for fully
     * expanded; onMeasure multiplies the unshrunk size by it.
     */
    private float expansion;//扩展
    private int orientation;
    private ValueAnimator animator;

    private float parallax;//扩展小数部分
    private int state;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fields are set only when attrs is given; otherwise orientation stays 0 (horizontal) and
        // parallax stays 0, so children are never translated.
        if (attrs != null ) {
            expansion = 0f;  // 默认状态
            orientation = LinearLayout.VERTICAL;//VERTICAL 默认竖向

            parallax = 1f;
            // With expansion just set to 0, this always starts in STATE_COLLAPSED.
            state = expansion == 0f ? STATE_COLLAPSED : STATE_EXPANDED;
            setParallax(parallax);
        }
    }


    /**
     * A layout that is still expanding already counts as expanded.
     */
    public boolean isExpanded() {
        return state == STATE_EXPANDING || state == STATE_EXPANDED;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {//当我们的手机配置发生一些改变时触发的一个回掉方法，
        //比如语言区域的改变或者横竖屏的切换等
        if (animator != null) {
            animator.cancel();
        }
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int dimension = (orientation == LinearLayout.HORIZONTAL ?width:height);

        // The view is hidden only when it is fully collapsed and the children measured zero along
        // the axis; dimension is still the unshrunk size from super.onMeasure.
        setVisibility(expansion == 0 && dimension == 0 ? View.GONE : View.VISIBLE);

        // Example: vertical, height 200 and expansion 0.25 give contentDimension 50 and
        // collapseSize 150, so the final measured height is 50.
        final int contentDimension = Math.round(dimension * expansion);

        final int collapseSize = dimension - contentDimension;


        if (parallax > 0f) {
            // Example: parallax 1 and collapseSize 150 shift each child by 150 px, so its visible
            // edge follows the shrinking bounds.
            final float translation = parallax * collapseSize;

            for (int i = 0; i < getChildCount(); i++) {

                final View child = getChildAt(i);//获取child
                if (orientation == LinearLayout.HORIZONTAL) {



                    int direction = -1;

                    // Layout direction exists only from API 17; in a right-to-left layout the
                    // horizontal shift is mirrored to a positive X.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1  &&
                            getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
                        direction = 1;
                    }

                    child.setTranslationX(direction * translation);//设置孩子在X轴的位移
                } else {
                    child.setTranslationY(-translation);//设置孩子在y轴的位移
                }
            }
        }

        if (orientation == LinearLayout.HORIZONTAL ) {
            setMeasuredDimension(width - collapseSize, height);//设置父布局宽高 （计算之后得出）
        } else {
            setMeasuredDimension(width, height - collapseSize);//设置父布局宽高 （计算之后得出）
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the Parcelable is the Bundle built by onSaveInstanceState.
        Bundle data = (Bundle) state;//状态
        expansion = data.getFloat("expansion");
        // Only exactly 1 restores as expanded, which matches the 0 or 1 that onSaveInstanceState
        // stores.
        this.state = expansion == 1.0F?STATE_EXPANDED:STATE_COLLAPSED;
        super.onRestoreInstanceState(data.getParcelable("super_state"));

    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();



        Bundle data = new Bundle();

        // Snaps the live expansion to 0 or 1 before saving, so a layout in STATE_EXPANDING or
        // STATE_EXPANDED is stored as 1 and any other state as 0.
        expansion = this.isExpanded() ? 1.0F:0.0F;
        data.putFloat("expansion", expansion);
        data.putParcelable("super_state", superState);
        return data;
    }

    public void setParallax(float parallax ) {
        // Example: 1.5 is stored as 1 and -0.2 as 0.
        this.parallax = Math.min(1.0F, Math.max(0.0F, parallax));  //取区间 0~1
    }
}
