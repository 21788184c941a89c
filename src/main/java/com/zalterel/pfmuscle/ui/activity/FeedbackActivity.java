/*
 * A screen that collects feedback text, plus an optional contact name and phone, and posts them to
 * the backend. initView wires the back and submit views to onClick, which either closes the screen
 * or calls submit. submit builds the request and unwraps it with ResponseTransformer, and the
 * result arrives on the main thread: success shows a toast and closes the screen, and an
 * ApiException shows its display message.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.EmptyResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

import io.reactivex.functions.Consumer;

/**
 * Description: 意见反馈
 */
public class FeedbackActivity extends SlidrBaseActivity implements View.OnClickListener {

    private ImageView feedbackactivity_layout_back;
    //反馈内容
    private EditText feedbackactivity_layout_content;
    //联系人
    private EditText feedbackactivity_layout_linkName;
    //联系电话
    private EditText feedbackactivity_layout_linkPhone;
    //提交
    private TextView feedbackactivity_layout_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedbackactivity_layout);
        // initView has to follow setContentView, because findViewById only finds views in the
        // inflated layout.
        initView();
    }

    private void initView() {
        feedbackactivity_layout_back = findViewById(R.id.feedbackactivity_layout_back);
        feedbackactivity_layout_content = findViewById(R.id.feedbackactivity_layout_content);
        feedbackactivity_layout_linkName = findViewById(R.id.feedbackactivity_layout_linkName);
        feedbackactivity_layout_linkPhone = findViewById(R.id.feedbackactivity_layout_linkPhone);
        feedbackactivity_layout_submit = findViewById(R.id.feedbackactivity_layout_submit);
        feedbackactivity_layout_back.setOnClickListener(this);
        feedbackactivity_layout_submit.setOnClickListener(this);
        //设置水波纹效果
        RippleUtil.rippleImageView(feedbackactivity_layout_back);
        // RippleUtil replaces each background and keeps the old one as the ripple's content.
        RippleUtil.rippleTextView(feedbackactivity_layout_submit);
    }

    @Override
    public void onClick(View v) {
        // Both views share this activity as their listener, so the view id picks the action. Any
        // other id falls to default and does nothing.
        switch (v.getId()) {
            case R.id.feedbackactivity_layout_back:
                finish();
                break;
            case R.id.feedbackactivity_layout_submit:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the feedback with the signed-in user's token, no photo, and this phone's Android
     * version and model. Empty content does nothing: no toast, no request.
     */
    private void submit() {
        String content = feedbackactivity_layout_content.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return;
        }
        // The token is read from the RegisterResponse held by the application. The arguments are:
        // token, Android release, content, contact name, contact phone, null for the photo, and
        // model. handleResult comes before applySchedulers, so the unwrapping and error mapping
        // run on the io thread before the result moves to the main thread.
        NetWorkManager.getRequest().feedBack(PFMuscleApplication.getInstance().getRegisterResponse().getToken(),
                Build.VERSION.RELEASE, content,
                feedbackactivity_layout_linkName.getText().toString().trim(),
                feedbackactivity_layout_linkPhone.getText().toString().trim(),
                null, Build.MODEL)
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<EmptyResponse>() {
                    @Override
                    public void accept(EmptyResponse emptyResponse) throws Exception {
                        // After the toast, finish drops this screen and reveals the one below it.
                        Toast.makeText(FeedbackActivity.this, getString(R.string.saved_hint), Toast.LENGTH_LONG).show();
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An ApiException shows its display message, and the screen stays open so
                        // the user can retry. Any other throwable is only printed, so the user
                        // sees nothing.
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Toast.makeText(FeedbackActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                });
    }
}
