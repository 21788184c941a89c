/*
 * Shows a full-width bottom sheet with cancel, female and male buttons, and forwards each tap to
 * the GenderCallback given at construction. The female and male buttons use the album and photo
 * view ids. Setup happens in the constructor, so show() can follow directly. Buttons do not
 * dismiss the dialog; the callback must. A tap outside the sheet cancels it without calling the
 * callback.
 */
package com.zalterel.pfmuscle.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalterel.pfmuscle.R;

public class GenderDialog extends Dialog {
    private Context context;
    private GenderCallback genderCallback;

    /**
     * genderCallback must be non-null; every click handler calls it unchecked.
     */
    public GenderDialog(Context context, GenderCallback genderCallback) {
        super(context, R.style.transparentFrameWindowStyle);
        this.context = context;
        this.genderCallback = genderCallback;
        init();
    }

    private void init() {
        // Inflated without a parent, so the root's XML layout params are ignored and replaced by
        // those given to setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.gender_bottom_dialog, null);
        //取消
        view.findViewById(R.id.picture_bottom_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderCallback.onCancel();
            }
        });
        //女
        view.findViewById(R.id.picture_bottom_dialog_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is only reported; closing the dialog is left to onFemale.
                genderCallback.onFemale();
            }
        });
        //男
        view.findViewById(R.id.picture_bottom_dialog_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderCallback.onMale();
            }
        });

        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Lifts the sheet 20 raw pixels above the bottom edge, because gravity is BOTTOM.
        lp.y = 20;
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // The full screen width in pixels overrides the narrower width the dialog style would
        // otherwise give.
        lp.width = d.widthPixels;
        dialogWindow.setAttributes(lp);

        getWindow().setWindowAnimations(R.style.main_menu_animstyle);
        setCanceledOnTouchOutside(true);
    }

    public interface GenderCallback {
        void onCancel();

        void onFemale();

        void onMale();
    }
}
