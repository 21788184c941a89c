/*
 * Drives a combined sign-in and sign-up screen. The login tab posts the country label, phone and
 * password; on success it stores the returned token and opens device scanning or the main screen.
 * The register tab requests a verification code, runs a 60-second resend countdown, checks the
 * code and hands phone and code to the password-setting screen. Both tabs share the country-code
 * labels, which a picker fills from one of two bundled JSON lists loaded in initData. Text
 * watchers and a checkbox listener recompute each button's enabled state on every edit, and an OK
 * result from either password screen closes this activity.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.CountryBean;
import com.zalterel.pfmuscle.bean.CountryBeanEN;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.EmptyResponse;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zalterel.pfmuscle.util.SharedPrefsUtil;
import com.zalterel.pfmuscle.util.Utils;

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

/**
 * Serves as the click listener for every tappable view and as the text watcher for the two login
 * fields, so onClick and onTextChanged below each handle several views, told apart by view id or
 * by re-reading the fields.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private TextView loginactivity_layout_loginText;
    private TextView loginactivity_layout_regText;
    /**
     * Only the two tab-click cases in onClick change this flag, and each checks it first, so
     * tapping the tab already shown leaves the layout untouched.
     */
    private boolean currentType = false; // false -> login  true -> regist
    private EditText loginactivity_layout_phoneEditText;
    private EditText loginactivity_layout_passwordEditText;
    private TextView loginactivity_layout_forgetpassword;
    private Button loginactivity_layout_loginBtn;
    private Button loginactivity_layout_regNextBtn;
    private ImageView loginactivity_layout_loginTextUp;
    private ImageView loginactivity_layout_regTextUp;
    private TextView loginactivity_layout_skipLogin;
    private EditText loginactivity_layout_regPhoneEditText;
    private EditText loginactivity_layout_checkCodeEditText;
    private TextView loginactivity_layout_getCheckCode;
    private CheckBox loginactivity_layout_check;
    private TextView loginactivity_layout_proto;
    private LinearLayout loginactivity_layout_loginLy;
    private TextView loginactivity_layout_regCountryNum;
    private TextView loginactivity_layout_countryNum;
    private LinearLayout loginactivity_layout_regLy;
    /**
     * Keys under which the register flow puts the password type, phone and code on the intent it
     * starts.
     */
    public static final String PASSWORD_TYPE = "passwordType";
    public static final String PHONE = "phone";
    public static final String VERCODE = "vercode";
    /**
     * Request code shared by the forgot-password and register paths; onActivityResult closes this
     * screen when either returns RESULT_OK with it.
     */
    public static final int SET_PASSWROD = 1;
    /**
     * Set when a code is requested and reused by the Next button, which reads the field only while
     * this is still empty, so later edits to the phone field after a request are not picked up.
     */
    private String phone;
    private String verCode;
    /**
     * Null until the first countdown; the phone watcher checks it so typing cannot re-enable the
     * code button while ticks are running, and onDestroy disposes it.
     */
    private Disposable countdownDisposable;
    private TextView loginactivity_loginlayout_proto;
    /**
     * Both lists start empty and are replaced in initData; if reading an asset fails they stay
     * empty and the picker has nothing to offer.
     */
    private List<CountryBean> countryBeanList = new ArrayList<>();
    private List<CountryBeanEN> countryBeanENList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginactivity_layout);
        // Status-bar setup runs right after the layout is set and before views are looked up, so
        // it does not depend on any field below.
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.colorBaseBackground).init();
        // initView must run first so the listeners exist; initData only fills the country lists,
        // which are read later when a country label is tapped.
        initView();
        initData();
    }

    private void initView() {
        loginactivity_layout_loginText = findViewById(R.id.loginactivity_layout_loginText);
        loginactivity_layout_regText = findViewById(R.id.loginactivity_layout_regText);
        loginactivity_layout_phoneEditText = findViewById(R.id.loginactivity_layout_phoneEditText);
        loginactivity_layout_passwordEditText = findViewById(R.id.loginactivity_layout_passwordEditText);
        loginactivity_layout_forgetpassword = findViewById(R.id.loginactivity_layout_forgetpassword);
        loginactivity_layout_loginBtn = findViewById(R.id.loginactivity_layout_loginBtn);
        loginactivity_layout_loginTextUp = findViewById(R.id.loginactivity_layout_loginTextUp);
        loginactivity_layout_regTextUp = findViewById(R.id.loginactivity_layout_regTextUp);
        loginactivity_layout_skipLogin = findViewById(R.id.loginactivity_layout_skipLogin);
        loginactivity_loginlayout_proto = findViewById(R.id.loginactivity_loginlayout_proto);
        loginactivity_layout_regCountryNum = findViewById(R.id.loginactivity_layout_regCountryNum);
        loginactivity_layout_countryNum = findViewById(R.id.loginactivity_layout_countryNum);
        // Every listener registered here routes to onClick, where the view id picks the action.
        loginactivity_layout_loginBtn.setOnClickListener(this);
        loginactivity_layout_forgetpassword.setOnClickListener(this);
        loginactivity_layout_loginText.setOnClickListener(this);
        loginactivity_layout_regText.setOnClickListener(this);
        loginactivity_layout_skipLogin.setOnClickListener(this);
        loginactivity_layout_regCountryNum.setOnClickListener(this);
        loginactivity_layout_countryNum.setOnClickListener(this);
        loginactivity_loginlayout_proto.setOnClickListener(this);
        //添加水波纹效果兼容
        RippleUtil.rippleTextView(loginactivity_layout_forgetpassword);
        RippleUtil.rippleTextView(loginactivity_layout_loginText);
        RippleUtil.rippleTextView(loginactivity_layout_regText);
        RippleUtil.rippleTextView(loginactivity_layout_skipLogin);

        loginactivity_layout_regPhoneEditText = findViewById(R.id.loginactivity_layout_regPhoneEditText);
        loginactivity_layout_checkCodeEditText = findViewById(R.id.loginactivity_layout_checkCodeEditText);
        loginactivity_layout_getCheckCode = findViewById(R.id.loginactivity_layout_getCheckCode);
        loginactivity_layout_check = findViewById(R.id.loginactivity_layout_check);
        loginactivity_layout_proto = findViewById(R.id.loginactivity_layout_proto);
        loginactivity_layout_regNextBtn = findViewById(R.id.loginactivity_layout_regNextBtn);
        loginactivity_layout_loginLy = findViewById(R.id.loginactivity_layout_loginLy);
        loginactivity_layout_regLy = findViewById(R.id.loginactivity_layout_regLy);
        loginactivity_layout_regNextBtn.setOnClickListener(this);
        loginactivity_layout_getCheckCode.setOnClickListener(this);
        loginactivity_layout_proto.setOnClickListener(this);
        RippleUtil.rippleTextView(loginactivity_layout_getCheckCode);
        //设置初始值
        loginactivity_layout_loginBtn.setEnabled(false);
        loginactivity_layout_loginBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
        loginactivity_layout_getCheckCode.setEnabled(false);
        loginactivity_layout_getCheckCode.setTextColor(Color.parseColor("#ffb3b3b3"));
        loginactivity_layout_regNextBtn.setEnabled(false);
        loginactivity_layout_regNextBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
        //添加输入框的监听事件
        loginactivity_layout_phoneEditText.addTextChangedListener(this);
        loginactivity_layout_passwordEditText.addTextChangedListener(this);

        // Phone watcher for the register tab; it updates both the code button and the Next button
        // because the phone takes part in both rules.
        loginactivity_layout_regPhoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The code button needs a trimmed phone of at least 5 characters and no live
                // countdown: "1234" keeps it grey, "12345" turns it green and enabled. A shorter
                // phone disables it even during a countdown.
                if (!TextUtils.isEmpty(loginactivity_layout_regPhoneEditText.getText().toString().trim()) &&
                        loginactivity_layout_regPhoneEditText.getText().toString().trim().length() >= 5) {
                    if (countdownDisposable == null || countdownDisposable.isDisposed()) {
                        loginactivity_layout_getCheckCode.setEnabled(true);
                        loginactivity_layout_getCheckCode.setTextColor(Color.parseColor("#FF61BE18"));
                    }
                } else {
                    loginactivity_layout_getCheckCode.setEnabled(false);
                    loginactivity_layout_getCheckCode.setTextColor(Color.parseColor("#ffb3b3b3"));
                }
                // Next needs a phone of at least 5 trimmed characters, a non-empty code and the
                // box ticked; the same test sits in the code watcher and the checkbox listener so
                // whichever input changes last settles the button.
                if (!TextUtils.isEmpty(loginactivity_layout_regPhoneEditText.getText().toString().trim()) &&
                        !TextUtils.isEmpty(loginactivity_layout_checkCodeEditText.getText().toString().trim()) &&
                        loginactivity_layout_check.isChecked()  && loginactivity_layout_regPhoneEditText.getText().toString().trim().length() >= 5) {
                    loginactivity_layout_regNextBtn.setEnabled(true);
                    loginactivity_layout_regNextBtn.setBackgroundResource(R.drawable.login_bg_btn_corner_selector);
                } else {
                    loginactivity_layout_regNextBtn.setEnabled(false);
                    loginactivity_layout_regNextBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Code watcher; it only affects Next, since the code plays no part in whether a code can
        // be requested.
        loginactivity_layout_checkCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(loginactivity_layout_regPhoneEditText.getText().toString().trim()) &&
                        !TextUtils.isEmpty(loginactivity_layout_checkCodeEditText.getText().toString().trim()) &&
                        loginactivity_layout_check.isChecked() && loginactivity_layout_regPhoneEditText.getText().toString().trim().length() >= 5) {
                    loginactivity_layout_regNextBtn.setEnabled(true);
                    loginactivity_layout_regNextBtn.setBackgroundResource(R.drawable.login_bg_btn_corner_selector);
                } else {
                    loginactivity_layout_regNextBtn.setEnabled(false);
                    loginactivity_layout_regNextBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Ticking or unticking the agreement box re-runs the Next rule, so filling both fields and
        // then ticking is enough to enable it.
        loginactivity_layout_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!TextUtils.isEmpty(loginactivity_layout_regPhoneEditText.getText().toString().trim()) &&
                        !TextUtils.isEmpty(loginactivity_layout_checkCodeEditText.getText().toString().trim()) &&
                        loginactivity_layout_check.isChecked() && loginactivity_layout_regPhoneEditText.getText().toString().trim().length() >= 5) {
                    loginactivity_layout_regNextBtn.setEnabled(true);
                    loginactivity_layout_regNextBtn.setBackgroundResource(R.drawable.login_bg_btn_corner_selector);
                } else {
                    loginactivity_layout_regNextBtn.setEnabled(false);
                    loginactivity_layout_regNextBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
                }
            }
        });

        // Only when the language check passes is the agreement line rebuilt with two tappable
        // parts; otherwise it keeps its layout text and a tap on the whole view reaches onClick
        // and opens the policy screen.
        if (Utils.isZH(this)) {
            String agreeHint = getString(R.string.login_protocolCheck);
            String policyTitle = getString(R.string.login_regProtocol);
            String agreementTitle = getString(R.string.login_regPolicy);
            // Spans are located by bracket characters in the joined text, so the strings must
            // contain 《 and 》; indexOf would return -1 otherwise and setSpan rejects a negative
            // start.
            String text = agreeHint + policyTitle + "  " + agreementTitle;
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(text);

            int ps = text.indexOf("《");
            // The first 《…》 pair gets the span that opens PolicyActivity, whatever string it came
            // from.
            int pe = text.indexOf("》");
            ClickableSpan policySpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LoginActivity.this.startActivity(new Intent(LoginActivity.this, PolicyActivity.class));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.ic_launcher_background));
                    ds.setUnderlineText(false);
                }
            };
            // The end is pe + 1 because span ends are exclusive, so the closing bracket is
            // included: for "A《X》" with 《 at 1 and 》 at 3 the span covers 1 to 4.
            builder.setSpan(policySpan, ps, pe + 1, 0);
            // The last bracket pair gets the second span; if the text held only one pair, both
            // spans would cover the same range.
            int ps1 = text.lastIndexOf("《");
            int pe1 = text.lastIndexOf("》");
            ClickableSpan protocolSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LoginActivity.this.startActivity(new Intent(LoginActivity.this, ProtocolActivity.class));
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.ic_launcher_background));
                    ds.setUnderlineText(false);
                }
            };
            builder.setSpan(protocolSpan, ps1, pe1 + 1, 0);
            // LinkMovementMethod is what lets taps on the spans reach their onClick; without it
            // the text is only coloured.
            loginactivity_layout_proto.setMovementMethod(LinkMovementMethod.getInstance());
            loginactivity_layout_proto.setText(builder, TextView.BufferType.SPANNABLE);
        }

    }

    /**
     * Reads each asset whole into a buffer sized by available(), decodes it with the platform
     * default charset and parses it with Gson into a typed list. An IOException only prints a
     * trace; if the first file fails the second is not read, and both lists keep their previous
     * contents.
     */
    private void initData() {
        try {
            InputStream is = getAssets().open("CountryNum.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String countryJson = new String(buffer);
            countryBeanList = new Gson().fromJson(countryJson, new TypeToken<List<CountryBean>>() {
            }.getType());

            InputStream isEN = getAssets().open("CountryNum-en.json");
            int sizeEN = isEN.available();
            byte[] bufferEN = new byte[sizeEN];
            isEN.read(bufferEN);
            isEN.close();
            String countryJsonEN = new String(bufferEN);
            countryBeanENList = new Gson().fromJson(countryJsonEN, new TypeToken<List<CountryBeanEN>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent as the PASSWORD_TYPE extra; the register path sends SET.
     */
    public enum PasswordType {
        RESET, SET
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loginactivity_layout_loginBtn:
                // Sends the country label text as shown, including the "+" the picker adds, plus
                // the trimmed phone and password. handleResult turns the server reply into success
                // or an error, and applySchedulers sets threading before subscribing.
                NetWorkManager.getRequest()
                        .login(loginactivity_layout_countryNum.getText().toString(), loginactivity_layout_phoneEditText.getText()
                                .toString().trim(), loginactivity_layout_passwordEditText.getText().toString()
                                .trim())
                        .compose(ResponseTransformer.handleResult())
                        .compose(SchedulerProvider.getInstance().applySchedulers())
                        .subscribe(new Consumer<RegisterResponse>() {
                                       @Override
                                       public void accept(RegisterResponse registerResponse) throws Exception {
                                           // The response goes into the application object and its
                                           // token into shared preferences under "tokenKey" before
                                           // the next screen starts, so that screen can read them.
                                           PFMuscleApplication.getInstance().setRegisterResponse(registerResponse);
                                           SharedPrefsUtil.putValue(LoginActivity.this,"tokenKey",registerResponse.getToken());
                                           // Whether a device is connected picks the next screen,
                                           // the same branch as the skip action.
                                           if (!PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                                               startActivity(new Intent(LoginActivity.this, ScanDeviceActivity.class));
                                           } else {
                                               startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                           }
                                           // Finishing removes the login screen from the back
                                           // stack once the user moves on.
                                           finish();
                                       }
                                   }, new Consumer<Throwable>() {
                                       @Override
                                       public void accept(Throwable throwable) {
                                           // Server errors show their display message; other
                                           // failures only print a trace and give the user no
                                           // feedback.
                                           if (throwable instanceof ApiException) {
                                               ApiException apiException = (ApiException) throwable;
                                               Toast.makeText(LoginActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                           } else {
                                               throwable.printStackTrace();
                                           }
                                       }
                                   }
                        );
                break;
            case R.id.loginactivity_layout_forgetpassword:
                // Started for a result so an OK return from the reset screen closes this one too.
                startActivityForResult(new Intent(LoginActivity.this, ResetPasswordActivity.class), SET_PASSWROD);
                break;
            case R.id.loginactivity_layout_loginText:
                // Switching to the login tab swaps the arrow markers, enlarges the login label to
                // 22sp against 20sp, swaps colours and shows only the login form.
                if (currentType) {
                    currentType = false;
                    loginactivity_layout_regTextUp.setVisibility(View.INVISIBLE);
                    loginactivity_layout_loginTextUp.setVisibility(View.VISIBLE);
                    loginactivity_layout_loginText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                    loginactivity_layout_regText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    loginactivity_layout_regText.setTextColor(getResources().getColor(R.color.loginUnselect));
                    loginactivity_layout_loginText.setTextColor(getResources().getColor(R.color.loginSelect));
                    loginactivity_layout_loginLy.setVisibility(View.VISIBLE);
                    loginactivity_layout_regLy.setVisibility(View.GONE);
                }
                break;
            case R.id.loginactivity_layout_regText:
                // Mirror of the login-tab switch, showing only the register form.
                if (!currentType) {
                    currentType = true;
                    loginactivity_layout_regTextUp.setVisibility(View.VISIBLE);
                    loginactivity_layout_loginTextUp.setVisibility(View.INVISIBLE);
                    loginactivity_layout_loginText.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                    loginactivity_layout_regText.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                    loginactivity_layout_regText.setTextColor(getResources().getColor(R.color.loginSelect));
                    loginactivity_layout_loginText.setTextColor(getResources().getColor(R.color.loginUnselect));
                    loginactivity_layout_loginLy.setVisibility(View.GONE);
                    loginactivity_layout_regLy.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.loginactivity_layout_skipLogin:
                // Goes straight to device scanning or the main screen without a token, then
                // finishes like a successful login.
                if (!PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                    startActivity(new Intent(LoginActivity.this, ScanDeviceActivity.class));
                } else {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                }
                finish();
                break;
            // Both agreement views open the policy screen; in the Chinese layout the spans on the
            // register line handle their own taps.
            case R.id.loginactivity_layout_proto:
            case R.id.loginactivity_loginlayout_proto:
                startActivity(new Intent(LoginActivity.this, PolicyActivity.class));
                break;
            case R.id.loginactivity_layout_getCheckCode:
                // The phone is kept untrimmed, unlike the login path, and is sent with the login
                // tab's country label, which the picker keeps equal to the register one.
                phone = loginactivity_layout_regPhoneEditText.getText().toString();
                NetWorkManager.getRequest()
                        .getVerCode(loginactivity_layout_countryNum.getText().toString(), phone, 1)
                        .compose(ResponseTransformer.handleResult())
                        .compose(SchedulerProvider.getInstance().applySchedulers())
                        .subscribe(new Consumer<EmptyResponse>() {
                            @Override
                            public void accept(EmptyResponse emptyResponse) throws Exception {
                                Log.d("XFT", "accept: 获取验证码成功");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                if (throwable instanceof ApiException) {
                                    ApiException apiException = (ApiException) throwable;
                                    Toast.makeText(LoginActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                } else {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                // The countdown starts right after subscribing rather than in the success
                // callback, so it runs whether or not the request succeeds.
                countdown();
                break;
            case R.id.loginactivity_layout_regNextBtn:
                // The trimmed code is stored in a field so the success callback can put it on the
                // intent.
                verCode = loginactivity_layout_checkCodeEditText.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    phone = loginactivity_layout_regPhoneEditText.getText().toString();
                }
                // The check takes the phone, the same 1 passed when requesting, and the code; no
                // country label is sent here.
                NetWorkManager.getRequest().checkVerCode(phone, 1, verCode)
                        .compose(ResponseTransformer.handleResult())
                        .compose(SchedulerProvider.getInstance().applySchedulers())
                        .subscribe(new Consumer<EmptyResponse>() {
                            @Override
                            public void accept(EmptyResponse emptyResponse) throws Exception {
                                Log.d("XFT", "accept: 验证码校验通过");
                                // On a passed check the password screen gets type SET with the
                                // phone and code, and is started for a result so its OK return
                                // closes this screen.
                                Intent intent = new Intent(LoginActivity.this, NewPasswordActivity.class);
                                intent.putExtra(PASSWORD_TYPE, PasswordType.SET);
                                intent.putExtra(PHONE, phone);
                                intent.putExtra(VERCODE, verCode);
                                startActivityForResult(intent, SET_PASSWROD);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                if (throwable instanceof ApiException) {
                                    ApiException apiException = (ApiException) throwable;
                                    Toast.makeText(LoginActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                } else {
                                    throwable.printStackTrace();
                                }
                            }
                        });
                break;
            case R.id.loginactivity_layout_countryNum:
            case R.id.loginactivity_layout_regCountryNum:
                // Both labels open the same picker, and a selection writes both labels, so they
                // always show the same code.
                showPick();
                break;
        }
    }

    /**
     * Disables the code button and counts down on it: intervalRange(1, 60, 0, 1s) emits 1 at once
     * and then one value a second up to 60, so the text runs 59 down to 0 and completion arrives
     * about 59 seconds after the tap.
     */
    private void countdown() {
        loginactivity_layout_getCheckCode.setEnabled(false);
        // observeOn moves ticks to the main thread, since interval emits on a background scheduler
        // and the callbacks touch views.
        countdownDisposable = Observable.intervalRange(1, 60, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // Because 60 - tick is a long, the + is numeric-then-string concatenation
                        // and gives "59" + suffix, not a character sum.
                        loginactivity_layout_getCheckCode.setText(60 - tick + getString(R.string.checkcode_countdown));
                        loginactivity_layout_getCheckCode.setTextColor(Color.parseColor("#ffb3b3b3"));
                    }
                }).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // Completion restores the label text in every case, while colour and
                        // enabled state come back only under the condition below.
                        loginactivity_layout_getCheckCode.setText(getString(R.string.get_checkCode));
                        // The button comes back only for a phone that still passes the watcher's rule.
                        if (loginactivity_layout_regPhoneEditText.getText().toString().trim().length() >= 5) {
                            loginactivity_layout_getCheckCode.setTextColor(Color.parseColor("#FF61BE18"));
                            loginactivity_layout_getCheckCode.setEnabled(true);
                        }
                    }
                }).subscribe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops pending ticks from updating views of a destroyed activity.
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result with the shared request code closes this screen; cancelling either
        // password screen leaves the user here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SET_PASSWROD) {
                finish();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The login button needs both trimmed fields non-empty: a password of only spaces keeps it
        // disabled.
        if (!TextUtils.isEmpty(loginactivity_layout_phoneEditText.getText().toString().trim()) &&
                !TextUtils.isEmpty(loginactivity_layout_passwordEditText.getText().toString().trim())) {
            loginactivity_layout_loginBtn.setEnabled(true);
            loginactivity_layout_loginBtn.setBackgroundResource(R.drawable.login_bg_btn_corner_selector);
        } else {
            loginactivity_layout_loginBtn.setEnabled(false);
            loginactivity_layout_loginBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Builds a new picker on each tap, choosing the Chinese or English list by the same language
     * check used for the agreement text.
     */
    private void showPick() {
        if (Utils.isZH(this)){
            OptionsPickerView optionsPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    // options1 indexes the same list passed to setPicker below, so it stays in
                    // range; a countryNum of 44 shows as "+44" on both labels.
                    LoginActivity.this.loginactivity_layout_countryNum.setText("+" + countryBeanList.get(options1).getCountryNum());
                    LoginActivity.this.loginactivity_layout_regCountryNum.setText("+" + countryBeanList.get(options1).getCountryNum());
                }
            })
                    .setSubmitText(getString(R.string.setprscription_dialog_confirm))
                    .setCancelText(getString(R.string.cancelText)).build();
            optionsPickerView.setPicker(countryBeanList);
            optionsPickerView.show();
        } else {
            OptionsPickerView optionsPickerView = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
                @Override
                public void onOptionsSelect(int options1, int options2, int options3, View v) {
                    // Same as the Chinese branch but reading the English list, which is the one
                    // this picker shows.
                    LoginActivity.this.loginactivity_layout_countryNum.setText("+" + countryBeanENList.get(options1).getCountryNum());
                    LoginActivity.this.loginactivity_layout_regCountryNum.setText("+" + countryBeanENList.get(options1).getCountryNum());
                }
            })
                    .setSubmitText(getString(R.string.setprscription_dialog_confirm))
                    .setCancelText(getString(R.string.cancelText)).build();
            optionsPickerView.setPicker(countryBeanENList);
            optionsPickerView.show();
        }
    }
}
