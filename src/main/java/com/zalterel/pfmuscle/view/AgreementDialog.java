/*
 * Shows a non-titled dialog with a title, a protocol text whose links can be tapped, and agree and
 * cancel buttons. The four-argument constructor supplies the title and the text, and
 * setOnClickListener and setBtName configure it before it is shown. onCreate builds the view once
 * from these fields. Both buttons dismiss the dialog and then report to the same listener.
 */
package com.zalterel.pfmuscle.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zalterel.pfmuscle.R;

/**
 * 提示权限的用户协议和隐私政策
 */

public class AgreementDialog extends Dialog {

    /**
     * Shared by both buttons; the view passed to onClick is tv_dialog_agree or tv_dialog_cancel,
     * so the caller tells the choices apart by comparing views.
     */
    private View.OnClickListener mClickListener;
    private TextView tv_protocol, tv_dialog_agree, tv_dialog_cancel, tv_tittle;
    private Context context;
    private String title, strContent, btnName, no;
    private SpannableString str;

    public AgreementDialog(Context context) {
        super(context);
    }

    public AgreementDialog(Context context, SpannableString s, String strContent, String title) {
        super(context, R.style.custom_dialog2);
        this.context = context;
        this.str = s;
        this.strContent = strContent;
        this.title = title;
    }

    public AgreementDialog setOnClickListener(View.OnClickListener onClickListener) {
        this.mClickListener = onClickListener;
        return this;
    }

    /**
     * Call before the first show: initView reads btnName and no only once, in onCreate. A null or
     * empty label keeps the layout's own text.
     */
    public AgreementDialog setBtName(String yes, String no) {
        this.btnName = yes;
        this.no = no;
        return this;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widget_user_dialog);
        initView();
    }

    private void initView() {

        tv_tittle = findViewById(R.id.tv_title);
        tv_protocol = findViewById(R.id.tv_protocol);
        tv_dialog_agree = findViewById(R.id.tv_dialog_agree);
        tv_dialog_cancel = findViewById(R.id.tv_dialog_cancel);
        // Without LinkMovementMethod, any clickable spans in the SpannableString would draw but
        // ignore taps.
        tv_protocol.setMovementMethod(LinkMovementMethod.getInstance());

        if (!TextUtils.isEmpty(btnName)) {
            tv_dialog_agree.setText(btnName);
        }
        if (!TextUtils.isEmpty(no)) {
            tv_dialog_cancel.setText(no);
        }

        setCanceledOnTouchOutside(false);
        // The back key still cancels the dialog, and in that case neither button's listener call
        // happens.
        setCancelable(true);
        tv_dialog_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing before the callback lets the listener safely open another dialog or
                // finish the screen.
                dismiss();
                if (mClickListener != null) {
                    mClickListener.onClick(tv_dialog_agree);
                }
            }
        });

        tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (mClickListener != null) {
                    mClickListener.onClick(tv_dialog_cancel);
                }
            }
        });
        // Plain strContent wins whenever it is non-empty. For example, passing both a spannable
        // and "abc" shows "abc" with no links.
        if (TextUtils.isEmpty(strContent)) {
            tv_protocol.setText(str);
        } else {
            tv_protocol.setText(strContent);
        }

        tv_tittle.setText(title);
    }


}
