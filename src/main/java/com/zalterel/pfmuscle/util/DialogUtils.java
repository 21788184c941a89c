package com.zalterel.pfmuscle.util;

import android.content.Context;
import android.graphics.Color;

import cc.cloudist.acplibrary.ACProgressFlower;

public class DialogUtils {

    /**
     * Neither back nor an outside touch closes this spinner, so the caller must dismiss it.
     */
    public static ACProgressFlower getProgressDialog(Context context) {
        ACProgressFlower dialog = new ACProgressFlower.Builder(context)
                .direction(100)
                .themeColor(Color.WHITE)
                .fadeColor(Color.DKGRAY).build();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
