/*
 * Fragment base that adds only a shared log tag for subclasses.
 */
package com.zalterel.pfmuscle.ui;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public static final String TAG = "BaseFragment";
}
