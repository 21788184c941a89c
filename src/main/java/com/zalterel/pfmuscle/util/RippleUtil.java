package com.zalterel.pfmuscle.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Gives a view a touch ripple as its background. The old background stays as the ripple's content
 * and bounds it; a view without one gets a rectangular mask. Click handling is left to the caller.
 */
public class RippleUtil {
    private final static int RIPPLE_COLOR = 0x33000000;

    public static void rippleTextView(TextView textView) {
        ripple(textView);
    }

    public static void rippleImageView(ImageView imageView) {
        ripple(imageView);
    }

    private static void ripple(View view) {
        Drawable content = view.getBackground();
        Drawable mask = content == null ? new ColorDrawable(Color.WHITE) : null;
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE_COLOR), content, mask));
    }
}
