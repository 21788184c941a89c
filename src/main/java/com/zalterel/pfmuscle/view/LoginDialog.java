/*
 * Shows a full-width bottom sheet with cancel and login buttons, and forwards each tap to the
 * LoginCallback given at construction. The view and window are configured in the constructor, so
 * show() can follow at once. Neither button dismisses the dialog; the callback has to. A tap
 * outside cancels it with no callback.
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

/**
 * 登录提示弹框
 */

public class LoginDialog extends Dialog {

    private Context context;
    private LoginCallback loginCallback;

    /**
     * loginCallback must be non-null, since both click handlers call it without a check.
     */
    public LoginDialog(Context context, LoginCallback loginCallback) {
        super(context, R.style.transparentFrameWindowStyle);
        this.context = context;
        this.loginCallback = loginCallback;
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.login_bottom_dialog, null);
        //取消
        view.findViewById(R.id.login_bottom_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginCallback.onCancel();
            }
        });
        // The button with the logout id triggers onLogin.
        view.findViewById(R.id.login_bottom_dialog_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginCallback.onLogin();
            }
        });


        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With BOTTOM gravity this raises the sheet 20 raw pixels (not dp) above the screen's
        // bottom edge.
        lp.y = 20;
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // Matches the screen width in pixels so the sheet spans edge to edge.
        lp.width = d.widthPixels;
        dialogWindow.setAttributes(lp);

        getWindow().setWindowAnimations(R.style.main_menu_animstyle);
        setCanceledOnTouchOutside(true);
    }

    public interface LoginCallback{
        void onCancel();
        void onLogin();
    }

}
