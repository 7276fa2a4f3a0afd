/*
 * Fragment pages with titles for a ViewPager; addPage appends to both lists together, so position
 * i always maps to the i-th fragment and the i-th title.
 */
package com.talratix.soft.tdm.activity.main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class MainPagerAdapter extends FragmentPagerAdapter {

  private final List<Fragment> fragments = new ArrayList<>();
  private final List<String> titles = new ArrayList<>();

  public MainPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  public void addPage(Fragment fragment, String title) {
    fragments.add(fragment);
    // Titles are stored upper-cased, so "Active" becomes "ACTIVE"; toUpperCase with no argument
    // uses the default locale.
    titles.add(title.toUpperCase());
  }

  @Override
  public int getCount() {
    return fragments.size();
  }

  @Override
  public Fragment getItem(int position) {
    return fragments.get(position);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  /**
   * Empties both lists together so they stay the same length; getCount then reports zero.
   */
  public void clearPages() {
    fragments.clear();
    titles.clear();
  }
}
