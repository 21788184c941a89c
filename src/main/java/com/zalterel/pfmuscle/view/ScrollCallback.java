/*
 * Reports a flag that says whether left and right swiping should be allowed.
 */
package com.zalterel.pfmuscle.view;

/**
 * viewPager 左右滑动接口回调
 */

public interface ScrollCallback {

    void callback(boolean scrollable);
}
