/*
 * Supplies ViewPager2 pages from the items list: the page count is the list size, and each page is
 * built by the matching FragmentList's createFragment.
 */
package com.normefen.ais.aismotp;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class TokenListFormAdapter extends FragmentStateAdapter {
    /**
     * Position n in the pager maps to items.get(n), so the order of this list is the page order.
     */
    public final ArrayList<FragmentList> items = new ArrayList<FragmentList>();
    public TabLayout tabLayout;
    public ArrayList<Fragment> fragments;

    public TokenListFormAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position < items.size()) {
            return items.get(position).createFragment();
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
