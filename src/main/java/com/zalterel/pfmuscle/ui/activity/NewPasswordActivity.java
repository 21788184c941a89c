/*
 * Lets the user enter a password twice and sends it to the server, either to register a new
 * account or to replace a forgotten password. The mode, phone number and verification code arrive
 * as intent extras keyed by LoginActivity constants. The activity is its own TextWatcher on both
 * fields: the done button is enabled only while the trimmed entries match and are 6 to 20
 * characters long. A tap on done calls register or modifyPwd on the network request object. On
 * success it saves the returned token, finishes with RESULT_OK and opens the scan or main screen
 * depending on whether a device is connected.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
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

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zalterel.pfmuscle.util.SharedPrefsUtil;

import io.reactivex.functions.Consumer;

public class NewPasswordActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private EditText newpasswordactivity_layout_confimPasswordEditText;
    private EditText newpasswordactivity_layout_passwordEditText;
    private TextView newpasswordactivity_layout_title;
    private Button newpasswordactivity_layout_doneBtn;
    private ImageView newpasswordactivity_layout_back;
    /**
     * Chooses between the register call (SET) and the modifyPwd call (RESET); if the extra is
     * missing or holds another value, the done button sends nothing.
     */
    private LoginActivity.PasswordType passwordType;
    private String phone;
    /**
     * Passed unchanged as the third argument of both network calls, together with phone.
     */
    private String verCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newpasswordactivity_layout);

        passwordType = (LoginActivity.PasswordType) getIntent().getSerializableExtra(LoginActivity.PASSWORD_TYPE);
        phone = getIntent().getStringExtra(LoginActivity.PHONE);
        verCode = getIntent().getStringExtra(LoginActivity.VERCODE);
        initView();
    }

    private void initView() {
        newpasswordactivity_layout_title = findViewById(R.id.newpasswordactivity_layout_title);
        newpasswordactivity_layout_doneBtn = findViewById(R.id.newpasswordactivity_layout_doneBtn);
        newpasswordactivity_layout_confimPasswordEditText = findViewById(R.id.newpasswordactivity_layout_confimPasswordEditText);
        newpasswordactivity_layout_passwordEditText = findViewById(R.id.newpasswordactivity_layout_passwordEditText);
        newpasswordactivity_layout_back = findViewById(R.id.newpasswordactivity_layout_back);

        newpasswordactivity_layout_back.setOnClickListener(this);
        newpasswordactivity_layout_doneBtn.setOnClickListener(this);
        // One listener serves both fields, and onTextChanged always reads both, so the result is
        // the same whichever field was edited.
        newpasswordactivity_layout_confimPasswordEditText.addTextChangedListener(this);
        newpasswordactivity_layout_passwordEditText.addTextChangedListener(this);

        // The button starts disabled with the unable background because both fields are still
        // empty; only onTextChanged can enable it.
        newpasswordactivity_layout_doneBtn.setEnabled(false);
        newpasswordactivity_layout_doneBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);

        RippleUtil.rippleImageView(newpasswordactivity_layout_back);

        // RESET and SET each get their own title and button text; any other type leaves both as
        // they were.
        if(LoginActivity.PasswordType.RESET == passwordType){
            newpasswordactivity_layout_title.setText("新密码");
            newpasswordactivity_layout_doneBtn.setText("完成");
        }else if(LoginActivity.PasswordType.SET == passwordType){
            newpasswordactivity_layout_title.setText("设置密码");
            newpasswordactivity_layout_doneBtn.setText("注册");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newpasswordactivity_layout_doneBtn:
                // The password is trimmed here exactly as in onTextChanged, so the value sent is
                // the one that passed the length and match check.
                if (passwordType == LoginActivity.PasswordType.SET) {
                    NetWorkManager.getRequest()
                            .register(phone, newpasswordactivity_layout_passwordEditText.getText().toString().trim(), verCode)
                            .compose(ResponseTransformer.handleResult())
                            .compose(SchedulerProvider.getInstance().applySchedulers())
                            .subscribe(new Consumer<RegisterResponse>() {
                                @Override
                                public void accept(RegisterResponse response) throws Exception {
                                    // The token is saved under "tokenKey" and the whole response
                                    // is kept on the application object for other screens.
                                    SharedPrefsUtil.putValue(NewPasswordActivity.this,
                                            "tokenKey", response.getToken());
                                    PFMuscleApplication.getInstance().setRegisterResponse(response);
                                    setResult(RESULT_OK);
                                    // finish() only schedules the close, so the startActivity call
                                    // below still runs and the next screen opens on top of the
                                    // caller.
                                    finish();
                                    // Without a connected device the user is sent to
                                    // ScanDeviceActivity first; otherwise straight to
                                    // MainActivity.
                                    if (!PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                                        startActivity(new Intent(NewPasswordActivity.this, ScanDeviceActivity.class));
                                    } else {
                                        startActivity(new Intent(NewPasswordActivity.this, MainActivity.class));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    // An ApiException's display message is shown as a long toast;
                                    // any other error is only printed to the log, so the screen
                                    // stays open with no message.
                                    if (throwable instanceof ApiException) {
                                        ApiException apiException = (ApiException) throwable;
                                        Toast.makeText(NewPasswordActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                    } else {
                                        throwable.printStackTrace();
                                    }
                                }
                            });
                } else if (passwordType == LoginActivity.PasswordType.RESET) {
                    // Same flow as the SET branch but calls modifyPwd; the token and response are
                    // stored in the opposite order, which changes nothing since neither step reads
                    // the other.
                    NetWorkManager.getRequest()
                            .modifyPwd(phone, newpasswordactivity_layout_passwordEditText.getText().toString().trim(), verCode)
                            .compose(ResponseTransformer.handleResult())
                            .compose(SchedulerProvider.getInstance().applySchedulers())
                            .subscribe(new Consumer<RegisterResponse>() {
                                @Override
                                public void accept(RegisterResponse response) throws Exception {
                                    PFMuscleApplication.getInstance().setRegisterResponse(response);
                                    SharedPrefsUtil.putValue(NewPasswordActivity.this,
                                            "tokenKey", response.getToken());
                                    Log.d("XFT", "accept: password modified");
                                    setResult(RESULT_OK);
                                    finish();
                                    if (!PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                                        startActivity(new Intent(NewPasswordActivity.this, ScanDeviceActivity.class));
                                    } else {
                                        startActivity(new Intent(NewPasswordActivity.this, MainActivity.class));
                                    }
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    if (throwable instanceof ApiException) {
                                        ApiException apiException = (ApiException) throwable;
                                        Toast.makeText(NewPasswordActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                    } else {
                                        throwable.printStackTrace();
                                    }
                                }
                            });
                }
                break;
            case R.id.newpasswordactivity_layout_back:
                // RESULT_CANCELED lets the calling screen tell backing out apart from a successful
                // RESULT_OK finish.
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String confirmPassword = newpasswordactivity_layout_confimPasswordEditText.getText().toString().trim();
        String password = newpasswordactivity_layout_passwordEditText.getText().toString().trim();
        // Example: "abc123" in both fields enables the button; "abc12" (5 chars) or 21 chars
        // disables it, as do mismatched or blank entries. "  abc123 " matches "abc123" because
        // both sides are trimmed before comparing.
        if (!TextUtils.isEmpty(confirmPassword) && !TextUtils.isEmpty(password) && confirmPassword.equals(password)) {
            // The 6 to 20 range is inclusive, and it is checked only after the two entries are
            // known to be equal, so checking the length of one of them is enough.
            if(password.length() <6||password.length() >20){
                newpasswordactivity_layout_doneBtn.setEnabled(false);
                newpasswordactivity_layout_doneBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
            }else{
                newpasswordactivity_layout_doneBtn.setEnabled(true);
                newpasswordactivity_layout_doneBtn.setBackgroundResource(R.drawable.login_bg_btn_corner_selector);
            }
        } else {
            // Every failing case resets both the enabled flag and the background, so the look of
            // the button always matches whether it can be tapped.
            newpasswordactivity_layout_doneBtn.setEnabled(false);
            newpasswordactivity_layout_doneBtn.setBackgroundResource(R.drawable.login_bg_unable_btn_corner_selector);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
