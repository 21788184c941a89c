/*
 * Runs the first step of a password reset. The user picks a country dialing code, enters a phone
 * number, asks for a verification code, then submits that code for checking. Text watchers on both
 * inputs keep the send-code label and the next button enabled only while the fields they need are
 * non-empty, and the label also stays off while the countdown disposable is live. A passed check
 * opens NewPasswordActivity with request code 1; when that screen returns RESULT_OK, this one
 * finishes with RESULT_OK too.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.CountryBean;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.EmptyResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private Button resetpasswordactivity_layout_nextBtn;
    private EditText resetpasswordactivity_layout_checkCodeEditText;
    private EditText resetpasswordactivity_layout_phoneEditText;
    private TextView resetpasswordactivity_layout_getCheckCode;
    /**
     * Null until the first countdown starts. The phone watcher reads it to avoid re-enabling the
     * label while seconds are still shown, and onDestroy disposes it.
     */
    private Disposable countdownDisposable;
    private ImageView resetpasswordactivity_layout_back;
    private TextView loginactivity_layout_regCountryNum;
    /**
     * Starts as an empty list. initData replaces it with the parsed asset contents, and showPick
     * indexes it by the selected wheel position.
     */
    private List<CountryBean> countryBeanList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resetpasswordactivity_layout);
        // initView must follow setContentView because findViewById needs the inflated layout.
        // initData then loads the country list before the picker can be opened.
        initView();
        initData();
    }

    private void initView() {
        resetpasswordactivity_layout_nextBtn=findViewById(R.id.resetpasswordactivity_layout_nextBtn);
        resetpasswordactivity_layout_checkCodeEditText=findViewById(R.id.resetpasswordactivity_layout_checkCodeEditText);
        resetpasswordactivity_layout_phoneEditText=findViewById(R.id.resetpasswordactivity_layout_phoneEditText);
        resetpasswordactivity_layout_getCheckCode=findViewById(R.id.resetpasswordactivity_layout_getCheckCode);
        resetpasswordactivity_layout_back=findViewById(R.id.resetpasswordactivity_layout_back);
        loginactivity_layout_regCountryNum=findViewById(R.id.loginactivity_layout_regCountryNum);

        resetpasswordactivity_layout_nextBtn.setOnClickListener(this);
        resetpasswordactivity_layout_getCheckCode.setOnClickListener(this);
        resetpasswordactivity_layout_back.setOnClickListener(this);
        loginactivity_layout_regCountryNum.setOnClickListener(this);

        RippleUtil.rippleImageView(resetpasswordactivity_layout_back);
        RippleUtil.rippleTextView(resetpasswordactivity_layout_getCheckCode);

        // Both actions start disabled because the fields are empty at creation, and the watchers
        // only fire on later edits.
        resetpasswordactivity_layout_nextBtn.setEnabled(false);
        resetpasswordactivity_layout_nextBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
        resetpasswordactivity_layout_getCheckCode.setEnabled(false);
        // Grey is the disabled look for the send-code label; green #FF61BE18 is its enabled look.
        resetpasswordactivity_layout_getCheckCode.setTextColor(Color.parseColor("#ffb3b3b3"));

        resetpasswordactivity_layout_phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty phone always turns the label off. A non-empty phone turns it back on
                // only if no countdown is running, so typing during a countdown cannot re-enable
                // the label.
                if(TextUtils.isEmpty(resetpasswordactivity_layout_phoneEditText.getText().toString().trim())){
                    resetpasswordactivity_layout_getCheckCode.setEnabled(false);
                    resetpasswordactivity_layout_getCheckCode.setTextColor(Color.parseColor("#ffb3b3b3"));
                }else if(countdownDisposable == null || countdownDisposable.isDisposed()){
                    resetpasswordactivity_layout_getCheckCode.setEnabled(true);
                    resetpasswordactivity_layout_getCheckCode.setTextColor(Color.parseColor("#FF61BE18"));
                }

                // Next needs both fields non-empty after trimming. For example, a phone of three
                // spaces trims to empty, so the button stays off.
                if(TextUtils.isEmpty(resetpasswordactivity_layout_phoneEditText.getText().toString().trim())||
                        TextUtils.isEmpty(resetpasswordactivity_layout_checkCodeEditText.getText().toString().trim())){
                    resetpasswordactivity_layout_nextBtn.setEnabled(false);
                    resetpasswordactivity_layout_nextBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
                }else{
                    resetpasswordactivity_layout_nextBtn.setEnabled(true);
                    resetpasswordactivity_layout_nextBtn.setBackgroundResource(R.drawable.login_bg_btn_corner_selector);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        resetpasswordactivity_layout_checkCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Repeats the phone watcher's next-button rule, because an edit to either field
                // can change the outcome.
                if(TextUtils.isEmpty(resetpasswordactivity_layout_phoneEditText.getText().toString().trim())||
                        TextUtils.isEmpty(resetpasswordactivity_layout_checkCodeEditText.getText().toString().trim())){
                    resetpasswordactivity_layout_nextBtn.setEnabled(false);
                    resetpasswordactivity_layout_nextBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
                }else{
                    resetpasswordactivity_layout_nextBtn.setEnabled(true);
                    resetpasswordactivity_layout_nextBtn.setBackgroundResource(R.drawable.login_bg_btn_corner_selector);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // This text view both opens the picker and supplies the dial code sent with the code
            // request.
            case R.id.loginactivity_layout_regCountryNum:
                showPick();
                break;
            case R.id.resetpasswordactivity_layout_back:
                // RESULT_CANCELED lets the caller tell backing out apart from a completed reset.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.resetpasswordactivity_layout_getCheckCode:
                // Sends the label text exactly as displayed (after a pick it has a "+" prefix),
                // the trimmed phone, and type 2. The checkVerCode call below uses the same type
                // value.
                NetWorkManager.getRequest().getVerCode(loginactivity_layout_regCountryNum.getText().toString(),
                        resetpasswordactivity_layout_phoneEditText.getText().toString().trim(),2)
                        .compose(ResponseTransformer.handleResult())
                        .compose(SchedulerProvider.getInstance().applySchedulers())
                        .subscribe(
                                new Consumer<EmptyResponse>() {
                                    @Override
                                    public void accept(EmptyResponse emptyResponse) throws Exception {
                                        Log.d("XFT", "accept: 获取验证码成功");
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        // Server-side errors wrapped as ApiException are shown to
                                        // the user. Any other failure is only printed to the log.
                                        if (throwable instanceof ApiException) {
                                            ApiException exception = (ApiException) throwable;
                                            Toast.makeText(ResetPasswordActivity.this, exception.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                        } else {
                                            throwable.printStackTrace();
                                        }
                                    }
                                });
                // The countdown starts right after subscribing, not on success, so the label stays
                // locked for the full period even if the request fails.
                countdown();
                break;
            case R.id.resetpasswordactivity_layout_nextBtn:
                // Captured as finals so the success consumer can forward them to the next screen.
                // They match what the request reads from the fields at this moment.
                final String phone=resetpasswordactivity_layout_phoneEditText.getText().toString().trim();
                final String verCode=resetpasswordactivity_layout_checkCodeEditText.getText().toString().trim();
                NetWorkManager.getRequest().checkVerCode(resetpasswordactivity_layout_phoneEditText.getText().toString().trim(),
                        2,
                        resetpasswordactivity_layout_checkCodeEditText.getText().toString().trim())
                        .compose(ResponseTransformer.handleResult())
                        .compose(SchedulerProvider.getInstance().applySchedulers())
                        .subscribe(
                                new Consumer<EmptyResponse>() {
                                    @Override
                                    public void accept(EmptyResponse emptyResponse) throws Exception {
                                        Log.d("XFT", "accept: 验证码校验通过");

                                        Intent intent = new Intent(ResetPasswordActivity.this, NewPasswordActivity.class);
                                        // The extras use LoginActivity's keys, and
                                        // PasswordType.RESET marks this as a reset rather than
                                        // another password flow.
                                        intent.putExtra(LoginActivity.PASSWORD_TYPE, LoginActivity.PasswordType.RESET);
                                        intent.putExtra(LoginActivity.PHONE,phone);
                                        intent.putExtra(LoginActivity.VERCODE,verCode);
                                        // Request code 1 is matched in onActivityResult to pass
                                        // success back up.
                                        startActivityForResult(intent,1);
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        if (throwable instanceof ApiException) {
                                            ApiException exception = (ApiException) throwable;
                                            Toast.makeText(ResetPasswordActivity.this, exception.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                        } else {
                                            throwable.printStackTrace();
                                        }
                                    }
                                });

                break;
        }
    }

    /**
     * Disables the send-code label and shows a per-second countdown on it. When the countdown
     * ends, the label's text is restored, and it is re-enabled only if a phone number is present.
     */
    private void countdown() {
        resetpasswordactivity_layout_getCheckCode.setEnabled(false);
        // intervalRange(1, 60, 0, 1, SECONDS) emits ticks 1 to 60, the first immediately and then
        // one per second, and completes after tick 60, about 59 seconds after it starts. Ticks are
        // moved to the main thread because every callback updates views.
        countdownDisposable = Observable.intervalRange(1, 60, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // Tick 1 shows 59 followed by the countdown suffix, and tick 60 shows 0,
                        // so the label counts down from 59 to 0.
                        resetpasswordactivity_layout_getCheckCode.setText((60 - tick) + getString(R.string.checkcode_countdown));
                        resetpasswordactivity_layout_getCheckCode.setTextColor(Color.parseColor("#ffb3b3b3"));
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        resetpasswordactivity_layout_getCheckCode.setText(getString(R.string.get_checkCode));
                        // The label comes back only while a phone number is filled in.
                        if (!TextUtils.isEmpty(resetpasswordactivity_layout_phoneEditText.getText().toString().trim())) {
                            resetpasswordactivity_layout_getCheckCode.setTextColor(Color.parseColor("#FF61BE18"));
                            resetpasswordactivity_layout_getCheckCode.setEnabled(true);
                        }
                    }
                }).subscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops tick and completion callbacks from touching the views of a destroyed activity.
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from request 1 closes this screen. Any other result leaves it open so
        // the user can retry.
        if(resultCode==RESULT_OK&&requestCode==1){
            setResult(RESULT_OK);
            finish();
        }
    }
    /**
     * Reads the bundled CountryNum.json into a byte array sized by available(), decodes it with
     * the platform default charset, and parses it with Gson. If an IOException occurs, the list
     * keeps its previous value.
     */
    private void initData() {
        String json = null;
        try {
            InputStream is = getAssets().open("CountryNum.json");
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer);
            Gson gson=new Gson();
            // The anonymous TypeToken subclass keeps the List<CountryBean> element type, which
            // Gson needs to build CountryBean objects.
            countryBeanList=gson.fromJson(json,new TypeToken<List<CountryBean>>(){}.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showPick() {
        // A new picker is built on every click. options1 is the selected row, used to index
        // countryBeanList, and the chosen dial code is written back with a "+" prefix.
        OptionsPickerView pvCustomOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置

                loginactivity_layout_regCountryNum.setText("+"+countryBeanList.get(options1).getCountryNum());
            }
        })
                .build();

        // Passes the country list as a single-level picker, so only options1 is meaningful in the
        // select callback.
        pvCustomOptions.setPicker(countryBeanList);//添加数据
        pvCustomOptions.show();
    }
}
