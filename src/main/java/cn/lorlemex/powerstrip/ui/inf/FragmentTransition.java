/*
 * Declares the ways to open a fragment by its class, optionally with a Bundle or an int type, plus
 * variants that carry a request code for returning a result.
 */
package cn.lorlemex.powerstrip.ui.inf;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface FragmentTransition {
    void startFragment(Class<? extends Fragment> fragment);

    void startFragment(Class<? extends Fragment> fragment, Bundle bundle);

    void startFragment(Class<? extends Fragment> fragment, int type);

    void startFragmentForResult(Class<? extends Fragment> fragment, int requestCode);

    void startFragmentForResult(Class<? extends Fragment> fragment, Bundle bundle, int requestCode);

}
