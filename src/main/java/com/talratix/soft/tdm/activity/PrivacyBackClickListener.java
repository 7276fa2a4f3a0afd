/*
 * Listens for clicks on the toolbar's navigation button and finishes its activity at once, without
 * the first-page check the back key applies.
 */
package com.talratix.soft.tdm.activity;

import android.view.View;

class PrivacyBackClickListener
    implements
      View.OnClickListener
{
  final PrivacyAndPolicyActivity activity;

  PrivacyBackClickListener (PrivacyAndPolicyActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onClick (View view)
  {
    this.activity.finish ();
  }
}
