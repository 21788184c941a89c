/*
 * Activity base that adds nothing to BaseActivity; its onCreate only calls through.
 */
package com.zalterel.pfmuscle.ui;

import android.os.Bundle;

public class SlidrBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
