/*
 * Shows a bundled PDF agreement in a PDFView, loading the Chinese asset when Utils.isZH reports a
 * Chinese locale and the English one otherwise, with a back button that finishes the activity.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.gyf.immersionbar.ImmersionBar;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.util.Utils;

public class ProtocolActivity extends AppCompatActivity {
    private PDFView pdfView;
    private ImageView protocolactivity_layout_back;
    private TextView protocolactivity_layout_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is styled before setContentView, with system-window fitting and dark
        // icons on the app's base background colour.
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.colorBaseBackground).init();
        setContentView(R.layout.protocolactivity_layout);
        pdfView = findViewById(R.id.pdfView);
        protocolactivity_layout_back = findViewById(R.id.protocolactivity_layout_back);
        protocolactivity_layout_title = findViewById(R.id.protocolactivity_layout_title);
        protocolactivity_layout_title.setText(R.string.title_activity_useragree);
        // Only these two asset names are used, so any other language falls back to the English
        // PDF.
        if (Utils.isZH(this)) {
            pdfView.fromAsset("policy_zh.pdf").load();
        } else {
            pdfView.fromAsset("policy_en.pdf").load();
        }
        protocolactivity_layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
