/*
 * Shows the about screen with the app version, a back button and rows for the website, privacy
 * policy, user agreement, email and public account. Taps on the website, policy and agreement rows
 * open the browser or the matching screen. Long presses on the email and public-account rows copy
 * a fixed text to the clipboard and confirm it with a toast. One Toast instance is reused across
 * copies and cancelled when the screen is destroyed.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

public class AboutActivity extends SlidrBaseActivity implements View.OnClickListener, View.OnLongClickListener {

    private ImageView aboutactivity_layout_back;
    private TextView aboutactivity_layout_sfVersion;
    private RelativeLayout aboutactivity_layout_noPublicLy, aboutactivity_layout_webLy, aboutactivity_layout_EmailLy, aboutactivity_layout_privateLy, aboutactivity_layout_useagree;
    /**
     * Created on the first copy and reused afterwards, so repeated copies update one toast rather
     * than queuing new ones.
     */
    private Toast mToast = null;

    private void showToast(String text, int duration) {
        if (mToast == null) {
            mToast = Toast.makeText(this, text, duration);
        } else {
            // Later calls only change the text and duration of the existing toast before showing
            // it again.
            mToast.setText(text);
            mToast.setDuration(duration);
        }

        mToast.show();
    }

    /**
     * Called from onDestroy so a pending toast does not stay up after the screen closes.
     */
    private void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aboutactivity_layout);
        initView();
    }

    private void initView() {
        aboutactivity_layout_back = findViewById(R.id.aboutactivity_layout_back);
        aboutactivity_layout_sfVersion = findViewById(R.id.aboutactivity_layout_sfVersion);
        aboutactivity_layout_noPublicLy = findViewById(R.id.aboutactivity_layout_noPublicLy);
        aboutactivity_layout_webLy = findViewById(R.id.aboutactivity_layout_webLy);
        aboutactivity_layout_EmailLy = findViewById(R.id.aboutactivity_layout_EmailLy);
        aboutactivity_layout_privateLy = findViewById(R.id.aboutactivity_layout_privateLy);
        aboutactivity_layout_useagree = findViewById(R.id.aboutactivity_layout_useagree);
        // The version shown is a fixed string, not read from the package info.
        aboutactivity_layout_sfVersion.setText("V1.0.0");
        aboutactivity_layout_back.setOnClickListener(this);
        aboutactivity_layout_webLy.setOnClickListener(this);
        // The email and public-account rows get only long-click listeners, so a plain tap on them
        // does nothing; the other rows respond to taps only.
        aboutactivity_layout_EmailLy.setOnLongClickListener(this);
        aboutactivity_layout_noPublicLy.setOnLongClickListener(this);
        aboutactivity_layout_privateLy.setOnClickListener(this);
        aboutactivity_layout_useagree.setOnClickListener(this);
        RippleUtil.rippleImageView(aboutactivity_layout_back);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aboutactivity_layout_webLy:
                // Opens the website through ACTION_VIEW, handing the URI to whatever app handles
                // it, such as a browser.
                Uri uri = Uri.parse("http://www.vendor.example");
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                break;

            case R.id.aboutactivity_layout_back:
                finish();
                break;
            case R.id.aboutactivity_layout_privateLy:
                startActivity(new Intent(AboutActivity.this, PolicyActivity.class));
                break;
            case R.id.aboutactivity_layout_useagree:
                startActivity(new Intent(AboutActivity.this, ProtocolActivity.class));
                break;

        }

    }

    @Override
    public boolean onLongClick(View v) {
        String content = "";
        // Only the email and public-account rows are registered for long clicks, so these two
        // cases cover every call.
        switch (v.getId()) {
            case R.id.aboutactivity_layout_EmailLy:
                content = "contact@vendor.example";
                break;
            case R.id.aboutactivity_layout_noPublicLy:
                content = "VendorOfficial";
                break;
        }
        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The copied text replaces the clipboard's current primary clip.
        ClipData myClip = ClipData.newPlainText("Label", content);
        myClipboard.setPrimaryClip(myClip);
        showToast(getString(R.string.copied_hint), Toast.LENGTH_LONG);
        // Returns false, leaving the long press unconsumed.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelToast();
    }
}
