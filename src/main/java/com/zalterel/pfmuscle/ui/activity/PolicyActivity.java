/*
 * Shows a privacy PDF bundled in the app's assets and closes on the back button, picking the
 * Chinese or English file with Utils.isZH.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.github.barteksc.pdfviewer.PDFView;
import com.gyf.immersionbar.ImmersionBar;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.util.Utils;

public class PolicyActivity extends AppCompatActivity {
    private PDFView pdfView;
    private ImageView protocolactivity_layout_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the status bar before the layout is inflated: it fits system windows, uses dark
        // status-bar icons and the base background colour.
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarDarkFont(true, 0.2f)
                .statusBarColor(R.color.colorBaseBackground)
                .init();
        setContentView(R.layout.protocolactivity_layout);
        pdfView = findViewById(R.id.pdfView);
        protocolactivity_layout_back=findViewById(R.id.protocolactivity_layout_back);
        // Loads private_zh.pdf when Utils.isZH returns true for this context, otherwise
        // private_en.pdf.
        if (Utils.isZH(this)) {
            pdfView.fromAsset("private_zh.pdf").load();
        } else {
            pdfView.fromAsset("private_en.pdf").load();
        }

        protocolactivity_layout_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
