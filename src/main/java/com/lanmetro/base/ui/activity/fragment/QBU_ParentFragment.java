package com.lanmetro.base.ui.activity.fragment;

import androidx.fragment.app.FragmentManager;

/**
 * A fragment that holds fragments of its own (through getChildFragmentManager). A back press
 * first pops its own back stack.
 */
public abstract class QBU_ParentFragment extends QBU_BaseFragment {

    @Override
    public boolean processBackPressed() {
        if (!isAdded()) {
            return false;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        if (childFragmentManager.getBackStackEntryCount() > 0) {
            childFragmentManager.popBackStack();
            return true;
        }
        return false;
    }
}
