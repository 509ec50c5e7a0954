/*
 * Builds Intents that open ReusingActivity with a chosen Fragment. builder returns an
 * IntentBuilder, setFragment records the class name and merges the argument bundle, and build
 * returns the Intent. Both factory methods return null when there is no host Activity, so callers
 * must check the result.
 */
package cn.lorlemex.powerstrip.ui.reuse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 生成打开 ReusingActivity 的 Intent，由它承载指定的 Fragment
 */
public final class ReusingActivityHelper {
    /** Fragment 的类名 */
    public static final String EXTRA_FRAGMENT_CLASS = "reusing_fragment_class";

    private ReusingActivityHelper() {}

    public static IntentBuilder builder(Activity activity) {
        return activity == null ? null : new IntentBuilder(activity);
    }

    /**
     * Fragment 未依附界面时返回 null
     */
    public static IntentBuilder builder(Fragment fragment) {
        // The fragment itself must be non-null.
        return fragment.getActivity() == null ? null : new IntentBuilder(fragment.getActivity());
    }

    public static class IntentBuilder {
        private final Intent mIntent;

        IntentBuilder(Context context) {
            mIntent = new Intent(context, ReusingActivity.class);
        }

        /**
         * bundle 同时作为 Intent 的 extras 和 Fragment 的参数
         */
        public IntentBuilder setFragment(Class<? extends Fragment> clazz, Bundle bundle) {
            mIntent.putExtra(EXTRA_FRAGMENT_CLASS, clazz.getName());
            if (bundle != null) {
                // Merged after the class name is set, so a bundle key equal to
                // EXTRA_FRAGMENT_CLASS would replace the class name.
                mIntent.putExtras(bundle);
            }
            return this;
        }

        public IntentBuilder addIntentFlags(int flags) {
            mIntent.addFlags(flags);
            return this;
        }

        public Intent build() {
            // Returns the same Intent on every call, so later builder calls still change it.
            return mIntent;
        }
    }
}
