/*
 * Gesture listener that claims every single tap, so GestureDetector.onTouchEvent returns true when
 * a tap is released; the owner argument is not kept.
 */
package com.talratix.soft.tdm.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureTapListener
  extends
    GestureDetector.SimpleOnGestureListener
{
  GestureTapListener (RecyclerItemTouchListener owner)
  {
  }

  @Override
  public boolean onSingleTapUp (MotionEvent event)
  {
    return true;
  }
}
