package com.cyvotra.zapco.ui.fragment;

import android.app.Fragment;
import android.view.View;

import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.utils.WindowUtil;

/**
 * Base of the advanced-setup pages: root view, command builder and the soft-keyboard hooks that
 * AdvancedSetupActivity calls.
 */
public class BaseFragment extends Fragment {

    protected View rootView;
    protected String TAG = getClass().getSimpleName();
    protected DspCommandManager commandManager = new DspCommandManager();

    /**
     * Called when the soft keyboard opens on this page.
     */
    public void onSoftKeyBoardOpen() {
    }

    /**
     * Called when the soft keyboard closes on this page; pages commit typed values here.
     */
    public void onSoftKeyBoardHide() {
    }

    /**
     * Lets a page handle Back; false means not handled.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Hides the soft keyboard; does nothing when the fragment is detached.
     */
    protected void hideSoftKeyBoard() {
        WindowUtil.hideSoftInput(getActivity());
    }
}
