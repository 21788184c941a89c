/*
 * Entry screen that decides where the app goes at launch. onCreate reads a first-use flag from a
 * private preferences file. On a first run in a Chinese locale it shows a consent dialog that
 * cannot be cancelled; otherwise it calls doAgree directly. doAgree starts BluetoothService, seeds
 * default prescriptions when the table is empty, and after a one-second timer routes to the login,
 * device scan or main screen. The route depends on a saved token, a user-info request and the
 * device connection state. The timer's Disposable is kept so onDestroy can stop the routing if the
 * screen closes first.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.service.BluetoothService;
import com.zalterel.pfmuscle.util.SharedPrefsUtil;
import com.zalterel.pfmuscle.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    /**
     * Defaults to true when the key is missing, so a fresh install counts as a first use until the
     * agree button stores false.
     */
    private boolean isFirstUse;
    /**
     * Private file named "isFirstUse" that holds both the first-use and the agreement flags;
     * onCreate must assign it before either save method runs.
     */
    private SharedPreferences preferences;
    /**
     * Holds the one-second routing timer so onDestroy can cancel it.
     */
    private Disposable timerDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashactivity_layout);
        preferences = getSharedPreferences("isFirstUse", MODE_PRIVATE);
        isFirstUse = preferences.getBoolean("isFirstUse", true);
        // Both conditions must hold, so non-Chinese locales never see the dialog, even on their
        // first run.
        if (Utils.isZH(this) && isFirstUse) {
            startDialog();
        } else {
            doAgree();
        }
    }

    /**
     * Runs after consent, or at once when no consent is needed: starts the service, schedules the
     * routing and seeds prescription data.
     */
    private void doAgree() {
        // Started before the timer, so the service is already running while the splash waits.
        startService(new Intent(this, BluetoothService.class));

        // Emits a single tick after 1000 ms, and the routing callback runs on that tick.
        timerDisposable = Observable.timer(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // An empty or missing token sends the user straight to login without any
                        // network call.
                        final String token = SharedPrefsUtil.getValue(SplashActivity.this, "tokenKey", "");
                        if (!TextUtils.isEmpty(token)) {
                            // The same saved token is passed for both arguments; handleResult and
                            // applySchedulers wrap the call before subscribing.
                            NetWorkManager.getRequest().getUserInfo(token, token)
                                    .compose(ResponseTransformer.handleResult())
                                    .compose(SchedulerProvider.getInstance().applySchedulers())
                                    .subscribe(new Consumer<RegisterResponse>() {
                                        @Override
                                        public void accept(RegisterResponse registerResponse) throws Exception {
                                            // The token is stored on the response so later screens
                                            // can read it from the application;
                                            // UsageRecordActivity does this when it requests
                                            // records.
                                            registerResponse.setToken(token);
                                            PFMuscleApplication.getInstance().setRegisterResponse(registerResponse);
                                            // Without a connected device the user goes to scanning
                                            // first; otherwise the user goes straight to the main
                                            // screen.
                                            if (!PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                                                startActivity(new Intent(SplashActivity.this, ScanDeviceActivity.class));
                                            } else {
                                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                            }
                                            // Finishing the splash keeps it out of the back stack,
                                            // so Back from the next screen does not return here.
                                            finish();
                                        }
                                    }, new Consumer<Throwable>() {
                                        @Override
                                        public void accept(Throwable throwable) {
                                            // Any failure of the user-info request, API error or
                                            // not, falls back to the login screen.
                                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                                            finish();
                                            if (throwable instanceof ApiException) {
                                                ApiException e = ((ApiException) throwable);
                                            } else {
                                                throwable.printStackTrace();
                                            }
                                        }
                                    });
                        } else {
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                });

        // Runs right after the timer is scheduled, not inside it, so first-run seeding happens
        // synchronously before the tick fires.
        initPrescriptionData();
    }

    private void test() {
        List<PrescriptionBean> prescriptionBeanList = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().loadAll();
        PrescriptionBean prescriptionBean1 = new PrescriptionBean();
        prescriptionBean1.setFrequency(10);
        prescriptionBean1.setWidth(100);
        prescriptionBean1.setDuration(2);
        prescriptionBean1.setStop(2);
        prescriptionBean1.setTime(20);
        prescriptionBean1.setType(0);
        prescriptionBean1.setDeviceType(DeviceType.EB);
        prescriptionBean1.setPrescriptionName("P1");

        prescriptionBeanList.add(prescriptionBean1);

        PrescriptionBean prescriptionBean2 = new PrescriptionBean();
        prescriptionBean2.setFrequency(15);
        prescriptionBean2.setWidth(100);
        prescriptionBean2.setDuration(2);
        prescriptionBean2.setStop(2);
        prescriptionBean2.setTime(20);
        prescriptionBean2.setType(0);
        prescriptionBean2.setDeviceType(DeviceType.EB);
        prescriptionBean2.setPrescriptionName("P2");

        prescriptionBeanList.add(prescriptionBean2);

        PrescriptionBean prescriptionBean3 = new PrescriptionBean();
        prescriptionBean3.setFrequency(20);
        prescriptionBean3.setWidth(100);
        prescriptionBean3.setDuration(2);
        prescriptionBean3.setStop(2);
        prescriptionBean3.setTime(20);
        prescriptionBean3.setType(0);
        prescriptionBean3.setDeviceType(DeviceType.EB);
        prescriptionBean3.setPrescriptionName("P3");

        prescriptionBeanList.add(prescriptionBean3);

        PrescriptionBean prescriptionBean4 = new PrescriptionBean();
        prescriptionBean4.setFrequency(25);
        prescriptionBean4.setWidth(100);
        prescriptionBean4.setDuration(2);
        prescriptionBean4.setStop(2);
        prescriptionBean4.setTime(20);
        prescriptionBean4.setType(0);
        prescriptionBean4.setDeviceType(DeviceType.EB);
        prescriptionBean4.setPrescriptionName("P4");

        prescriptionBeanList.add(prescriptionBean4);

        PrescriptionBean prescriptionBean5 = new PrescriptionBean();
        prescriptionBean5.setFrequency(30);
        prescriptionBean5.setWidth(150);
        prescriptionBean5.setDuration(2);
        prescriptionBean5.setStop(2);
        prescriptionBean5.setTime(20);
        prescriptionBean5.setType(0);
        prescriptionBean5.setDeviceType(DeviceType.EB);
        prescriptionBean5.setPrescriptionName("P5");

        prescriptionBeanList.add(prescriptionBean5);

        PrescriptionBean prescriptionBean6 = new PrescriptionBean();
        prescriptionBean6.setFrequency(35);
        prescriptionBean6.setWidth(200);
        prescriptionBean6.setDuration(2);
        prescriptionBean6.setStop(2);
        prescriptionBean6.setTime(20);
        prescriptionBean6.setType(0);
        prescriptionBean6.setDeviceType(DeviceType.EB);
        prescriptionBean6.setPrescriptionName("P6");

        prescriptionBeanList.add(prescriptionBean6);

        PrescriptionBean prescriptionBean7 = new PrescriptionBean();
        prescriptionBean7.setFrequency(40);
        prescriptionBean7.setWidth(200);
        prescriptionBean7.setDuration(2);
        prescriptionBean7.setStop(2);
        prescriptionBean7.setTime(20);
        prescriptionBean7.setType(0);
        prescriptionBean7.setDeviceType(DeviceType.EB);
        prescriptionBean7.setPrescriptionName("P7");

        prescriptionBeanList.add(prescriptionBean7);

        PrescriptionBean prescriptionBean8 = new PrescriptionBean();
        prescriptionBean8.setFrequency(45);
        prescriptionBean8.setWidth(250);
        prescriptionBean8.setDuration(2);
        prescriptionBean8.setStop(2);
        prescriptionBean8.setTime(20);
        prescriptionBean8.setType(0);
        prescriptionBean8.setDeviceType(DeviceType.EB);
        prescriptionBean8.setPrescriptionName("P8");

        prescriptionBeanList.add(prescriptionBean8);

        PrescriptionBean prescriptionBean9 = new PrescriptionBean();
        prescriptionBean9.setFrequency(50);
        prescriptionBean9.setWidth(300);
        prescriptionBean9.setDuration(2);
        prescriptionBean9.setStop(2);
        prescriptionBean9.setTime(20);
        prescriptionBean9.setType(0);
        prescriptionBean9.setDeviceType(DeviceType.EB);
        prescriptionBean9.setPrescriptionName("P9");

        prescriptionBeanList.add(prescriptionBean9);

        PrescriptionBean prescriptionBean10 = new PrescriptionBean();
        prescriptionBean10.setFrequency(10);
        prescriptionBean10.setWidth(100);
        prescriptionBean10.setDuration(1);
        prescriptionBean10.setStop(5);
        prescriptionBean10.setTime(5);
        prescriptionBean10.setType(1);
        prescriptionBean10.setDeviceType(DeviceType.EB);
        prescriptionBean10.setPrescriptionName("C1");

        prescriptionBeanList.add(prescriptionBean10);
        Log.d(TAG, "onCreate: " + new Gson().toJson(prescriptionBeanList));
    }

    /**
     * Seeds the prescription table from the bundled asset, but only when the table is empty. An
     * empty table triggers loading "default.json", parsing it as a list and inserting it. If the
     * table has any rows, nothing is read.
     */
    private void initPrescriptionData() {
        List<PrescriptionBean> list = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().loadAll();
        if (list.size() == 0) {
            try {
                // On IOException nothing is inserted, the table stays empty, and the next launch
                // tries again.
                InputStream inputStream = this.getAssets().open("default.json");
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
                // The String constructor without a charset uses the platform default, which is
                // UTF-8 on Android.
                String json = new String(buffer);
                // The anonymous TypeToken subclass keeps the generic element type, which Gson
                // needs in order to build PrescriptionBean objects rather than maps.
                List<PrescriptionBean> defaultList = new Gson().fromJson(json, new TypeToken<List<PrescriptionBean>>() {
                }.getType());
                // insertInTx writes the whole list in one transaction.
                PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().insertInTx(defaultList);
                Log.d(TAG, "initPrescriptionData: ");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the first-use flag with commit(), which writes synchronously. Cancel stores true so
     * the dialog reappears next launch; agree stores false.
     */
    public void saveFirstEnterApp(boolean first) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isFirstUse", first);
        editor.commit();
    }

    /**
     * Writes the "isAgreeProcy" key into the same preferences file as the first-use flag.
     */
    public void saveAgreeProcy(boolean agree) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean("isAgreeProcy", agree);
        edit.commit();
    }

    /**
     * Builds the consent dialog. It shows the policy text with two tappable ranges and has cancel
     * and agree buttons; back and outside taps cannot dismiss it.
     */
    private void startDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(SplashActivity.this).create();
        alertDialog.show();
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window == null) {
            return;
        }
        // The custom layout is set on the window after show(), so the dialog's own content,
        // installed when it is first shown, does not replace it.
        window.setContentView(R.layout.widget_user_dialog);
        window.setGravity(Gravity.CENTER);
        // A transparent window background leaves only the layout's own background visible, without
        // the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tv_protocol = window.findViewById(R.id.tv_protocol);
        TextView tv_dialog_cancel = window.findViewById(R.id.tv_dialog_cancel);
        TextView tv_dialog_agree = window.findViewById(R.id.tv_dialog_agree);


        SpannableStringBuilder buider = new SpannableStringBuilder();
        String PolicyHint = "      感谢您对本公司的支持!本公司非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款，尤其是:\n" +
                "      1.我们对您的个人信息的收集/保存/使用/对外提供/保护等规则条款，以及您的用户权利等条款;\n" +
                "      2.约定我们的限制责任、免责条款;\n" +
                "      如您对以上协议有任何疑问，可通过人工客服000-00000000或发邮件至support@mail.example与我们联系。您点击“同意并继续”的行为即表示您已阅读完毕并同意以上协议的全部内容。如您同意以上协议内容，请点击“同意并继续”，开始使用我们的产品和服务!";
        buider.append(PolicyHint);
        //设置部分文字点击事件
        ClickableSpan policySpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(SplashActivity.this, PolicyActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Both spans are drawn in the launcher background colour without an underline, so
                // they look like plain coloured text.
                ds.setColor(getResources().getColor(R.color.ic_launcher_background));
                ds.setUnderlineText(false);
            }
        };
        // Fixed character offsets into PolicyHint; editing that text moves what this range covers,
        // so the offsets must change with it.
        buider.setSpan(policySpan, 68, 74, 0);
        ClickableSpan protocolSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(SplashActivity.this, ProtocolActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.ic_launcher_background));
                ds.setUnderlineText(false);
            }
        };
        // A second fixed range right after the first; it opens ProtocolActivity instead of
        // PolicyActivity.
        buider.setSpan(protocolSpan, 75, 81, 0);

        //点击span生效
        tv_protocol.setMovementMethod(LinkMovementMethod.getInstance());
        // The SPANNABLE buffer type keeps the clickable spans attached to the displayed text.
        tv_protocol.setText(buider, TextView.BufferType.SPANNABLE);

        // Declining keeps the flag true and closes the app's screen without starting the service,
        // so the dialog is shown again on the next launch.
        tv_dialog_cancel.setOnClickListener(v -> {
            saveFirstEnterApp(true);
            alertDialog.cancel();
            finish();
        });
        // Agreeing stores false before doAgree runs, so later launches skip the dialog.
        tv_dialog_agree.setOnClickListener(v -> {
            saveFirstEnterApp(false);
            alertDialog.cancel();
            doAgree();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving before the timer fires opens no next screen.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

}
