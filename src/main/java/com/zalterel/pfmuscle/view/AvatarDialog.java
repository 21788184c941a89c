/*
 * Shows a full-width bottom sheet with cancel, album and photo buttons, and forwards each tap to
 * the AvatarCallback given at construction. The view and window are set up in the constructor, so
 * show() can follow at once. Buttons never dismiss the dialog themselves; the callback must do it.
 * A tap outside the sheet closes it without calling the callback.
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

public class AvatarDialog extends Dialog {
    private Context context;
    private AvatarCallback avatarCallback;

    /**
     * avatarCallback must be non-null, since the click handlers call it without checking.
     */
    public AvatarDialog(Context context, AvatarCallback avatarCallback) {
        super(context, R.style.transparentFrameWindowStyle);
        this.context = context;
        this.avatarCallback = avatarCallback;
        init();
    }

    private void init() {
        // With a null parent the XML root's layout params are dropped; setContentView below
        // supplies the width and height instead.
        View view = LayoutInflater.from(context).inflate(R.layout.picture_bottom_dialog, null);
        //取消
        view.findViewById(R.id.picture_bottom_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No dismiss here, so the dialog stays open unless onCancel closes it.
                avatarCallback.onCancel();
            }
        });
        //相册
        view.findViewById(R.id.picture_bottom_dialog_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarCallback.onAlbum();
            }
        });
        //拍照
        view.findViewById(R.id.picture_bottom_dialog_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                avatarCallback.onPhoto();
            }
        });

        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // With BOTTOM gravity, y is an offset up from the bottom edge, in raw pixels rather than
        // dp.
        lp.y = 20;
        DisplayMetrics d = context.getResources().getDisplayMetrics();
        // Sets the window width to the screen width, e.g. 1080 px on a 1080-wide display, so the
        // sheet spans edge to edge.
        lp.width = d.widthPixels;
        dialogWindow.setAttributes(lp);

        getWindow().setWindowAnimations(R.style.main_menu_animstyle);
        setCanceledOnTouchOutside(true);
    }

    public interface AvatarCallback {
        void onCancel();

        void onAlbum();

        void onPhoto();
    }
}
