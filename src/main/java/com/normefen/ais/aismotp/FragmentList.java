/*
 * Single-method interface whose implementations return the Fragment for one page.
 */
package com.normefen.ais.aismotp;

import androidx.fragment.app.Fragment;

/**
 * One page of TokenListFormAdapter: makes a new fragment for each call.
 */
public interface FragmentList {
    Fragment createFragment();
}
