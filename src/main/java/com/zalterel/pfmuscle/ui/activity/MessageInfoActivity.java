/*
 * Shows one message's web page full-screen in a WebView, with its title in the header. The page
 * URL, title and image URL arrive as intent extras under the three keys below, which
 * MessageActivity fills. The WebView is configured by setDefaultWebSettings before the URL is
 * loaded, and the back button closes the screen.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;

public class MessageInfoActivity extends SlidrBaseActivity implements View.OnClickListener {
    /**
     * Public so that callers build the intent with the same keys this screen reads; changing a
     * value here changes it for both sides.
     */
    public static final String WEB_URL = "webUrl";
    public static final String TITLE = "title";
    public static final String IMAGE_RUL = "imageUrl";


    private WebView messageinfoactivity_layout_webView;
    private TextView messageinfoactivity_layout_title;
    private ImageView messageinfoactivity_layout_back;
    private ImageView messageinfoactivity_layout_share;
    private String url;
    private String title;
    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messageinfoactivity_layout);
        url = getIntent().getStringExtra(WEB_URL);
        title = getIntent().getStringExtra(TITLE);
        imageUrl = getIntent().getStringExtra(IMAGE_RUL);
        initView();
    }

    private void initView() {
        messageinfoactivity_layout_webView = findViewById(R.id.messageinfoactivity_layout_webView);
        messageinfoactivity_layout_title = findViewById(R.id.messageinfoactivity_layout_title);
        messageinfoactivity_layout_back = findViewById(R.id.messageinfoactivity_layout_back);
        messageinfoactivity_layout_share = findViewById(R.id.messageinfoactivity_layout_share);
        messageinfoactivity_layout_back.setOnClickListener(this);
        messageinfoactivity_layout_share.setOnClickListener(this);
        // Settings are applied before loadUrl so the first page load already uses them, such as
        // JavaScript, DOM storage and the cache path.
        setDefaultWebSettings(messageinfoactivity_layout_webView);
        messageinfoactivity_layout_webView.loadUrl(url);
        messageinfoactivity_layout_title.setText(title);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messageinfoactivity_layout_back:
                finish();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void setDefaultWebSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        // The mixed-content setter exists only from Lollipop (API 21) on, so older versions keep
        // their own default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //将图片调整到适合webView的大小
        webSettings.setLoadWithOverviewMode(true);
        //支持自动加载图片
        webSettings.setLoadsImagesAutomatically(true);
        //缩放至屏幕的大小
        webSettings.setUseWideViewPort(true);
        //隐藏缩放工具
        webSettings.setDisplayZoomControls(false);
        webSettings.setBuiltInZoomControls(false);
        //支持js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        //文字大小缩放
        webSettings.setTextZoom(100);//100%
        //缓存至内部存储中
        webSettings.setAppCacheMaxSize(10 * 1024 * 1024L);
        webSettings.setAppCacheEnabled(true);
        // getDir returns a directory in the app's private storage, creating it if needed, and its
        // path becomes the WebView's app cache location.
        String cacheDirPath = getDir("appcache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(cacheDirPath);

        webSettings.setAllowFileAccess(false);
        webSettings.setSavePassword(false);

        // Appends the app's own tag to the WebView's default user agent, so the server can tell
        // requests from this app apart from normal browser requests.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " pfmuscle/V1.0.0");

    }
}
