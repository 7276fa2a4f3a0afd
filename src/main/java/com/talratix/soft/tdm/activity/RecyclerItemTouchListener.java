/*
 * Turns taps on RecyclerView rows into ItemClickListener calls. A GestureDetector fed with
 * GestureTapListener recognizes a completed single tap. onInterceptTouchEvent then finds the row
 * under the touch point and its adapter position, reports them and intercepts that event.
 */
package com.talratix.soft.tdm.activity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/*
 * Touch listener for RecyclerViews
 */
public class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener
{

  private ItemClickListener listener;
  private GestureDetector gestureDetector;

  public RecyclerItemTouchListener (Context context, final ItemClickListener listener)
  {
    this.listener = listener;
    gestureDetector = new GestureDetector (context, new GestureTapListener (this));
  }

  @Override
  public boolean onInterceptTouchEvent (RecyclerView rv, MotionEvent e)
  {
    View childView = rv.findChildViewUnder (e.getX (), e.getY ());

    // Because of the short-circuit order, the detector only sees events that land on a row while a
    // listener is set; it returns true for the release of a single tap.
    if (childView != null && listener != null && gestureDetector.onTouchEvent (e))
    {
      // This can be RecyclerView.NO_POSITION when the row has no adapter position.
      int childAdapterPosition = rv.getChildAdapterPosition (childView);
      listener.onItemClick (childView, childAdapterPosition);
      return true;
    }

    return false;
  }

  @Override
  public void onTouchEvent (RecyclerView rv, MotionEvent e)
  {
  }

  @Override
  public void onRequestDisallowInterceptTouchEvent (boolean disallowIntercept)
  {
  }

  public interface ItemClickListener
  {
    void onItemClick (View v, int position);
  }
}
