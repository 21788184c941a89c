/*
 * Runs one stimulation training session on a Bluetooth device from a prescription passed in the
 * intent, and keeps the countdown ring, intensity bars and battery icons in step with it. Every
 * device command is posted on the EventBus as a WRITE BluetoothEvent, and replies arrive as
 * InstructionEntity events in onInstructionEntityEvent, which drives the state changes. onCreate
 * sends the prescription and request 0xa8, and only a DeviceResponse starting with 0xA8 calls
 * start(), which sets RUNNING and begins a one-second countdown. Intensity changes are sent by
 * setIntensity but are drawn only when a 0x2A response arrives. pause() keeps the countdown
 * position so start() resumes from it, while stop() records usage, resets the screen and closes
 * it.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.polidea.rxandroidble2.RxBleConnection;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhonePrescription;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneSettings;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceResponse;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceSettings;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.EmptyResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.ByteUtil;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zalterel.pfmuscle.util.TimeUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 训练界面
 */
public class TrainingActivity extends SlidrBaseActivity implements View.OnClickListener {
    private DonutProgress trainingactivity_layout_progress, trainingactivity_layout_controlEndProgress;
    private ImageView trainingactivity_layout_bluetoothStates, trainingactivity_layout_batteryStates, trainingactivity_layout_pauseBg
            , trainingactivity_layout_cavityStates, trainingactivity_layout_controlEndBg
            , trainingactivity_layout_adjust_less, trainingactivity_layout_adjust_add, trainingactivity_layout_back, trainingactivity_layout_stimulation;
    private RelativeLayout trainingactivity_layout_controlEndLy;
    private TextView trainingactivity_layout_pauseText, trainingactivity_layout_controlEndText, trainingactivity_layout_current, trainingactivity_layout_currentUnit, trainingactivity_layout_title;
    private ImageView trainingactivity_layout_intensity_1, trainingactivity_layout_intensity_2, trainingactivity_layout_intensity_3, trainingactivity_layout_intensity_4, trainingactivity_layout_intensity_5, trainingactivity_layout_intensity_6;
    /**
     * Read once from the "prescriptionInfo" extra in onCreate; its time is in minutes, and its
     * mode, width, frequency, duration, stop and time values are what get sent to the device.
     */
    private PrescriptionBean prescriptionBean; //方案bean
    /**
     * intensity is the level last sent to the device, and the adjust handlers keep it within 0 to
     * 60; start() sets it to 1, while pause() and stop() set it to 0. countTime is the session
     * length in seconds, so a 15 minute plan gives 900.
     */
    private int intensity = 0, countTime; // 强度 倒计时时长
    /**
     * STOP holds before the first start and after stop(). Only RUNNING lets the adjust buttons
     * change intensity, and only STOP lets the back arrow leave.
     */
    private enum RunState{
        RUNNING, PAUSE, STOP
    }
    private RunState runState = RunState.STOP;
    /**
     * Repeating timer for a long press on either adjust button. Its tasks run on the timer's own
     * thread, which is why pause() and showToast() switch to the main thread themselves.
     */
    private Timer asTimer;
    private int limitintens = 0;
    /**
     * batteryDisposable is the 3 s status poll that lives from onResume to onPause; timeDisposable
     * is the countdown from start(); progressDisposable fills the end ring while the end control
     * is held.
     */
    private Disposable batteryDisposable, timeDisposable, progressDisposable;
    /**
     * Set while a toast is on screen so that further showToast calls are dropped rather than
     * queued; message 1 on mHandler clears it.
     */
    private boolean isShowingToast = false;

    /**
     * A single toast is reused for every message, so a new text replaces the old one instead of
     * stacking.
     */
    private Toast mToast = null;
    /**
     * Created on the main thread along with the activity, so handleMessage runs there and the flag
     * is only touched on that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                isShowingToast = false;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trainingactivity_layout);
        prescriptionBean = (PrescriptionBean) getIntent().getSerializableExtra("prescriptionInfo");
        // countTime must be set before initView, which uses it as the countdown ring's maximum.
        countTime = prescriptionBean.getTime() * 60;
        initView();
        // The session does not start here. start() runs only when a DeviceResponse starting with
        // 0xA8 arrives after the requests sent by sendStartCommand.
        sendStartCommand();
    }

    /**
     * 初始化控件
     */
    private void initView(){
        trainingactivity_layout_progress = findViewById(R.id.trainingactivity_layout_progress);
        trainingactivity_layout_bluetoothStates = findViewById(R.id.trainingactivity_layout_bluetoothStates);
        trainingactivity_layout_batteryStates = findViewById(R.id.trainingactivity_layout_batteryStates);
        trainingactivity_layout_cavityStates = findViewById(R.id.trainingactivity_layout_cavityStates);
        trainingactivity_layout_stimulation = findViewById(R.id.trainingactivity_layout_stimulation);
        trainingactivity_layout_current = findViewById(R.id.trainingactivity_layout_current);
        trainingactivity_layout_currentUnit = findViewById(R.id.trainingactivity_layout_currentUnit);
        trainingactivity_layout_title = findViewById(R.id.trainingactivity_layout_title);
        trainingactivity_layout_controlEndBg = findViewById(R.id.trainingactivity_layout_controlEndBg);
        trainingactivity_layout_controlEndProgress = findViewById(R.id.trainingactivity_layout_controlEndProgress);
        trainingactivity_layout_controlEndLy = findViewById(R.id.trainingactivity_layout_controlEndLy);
        trainingactivity_layout_controlEndText = findViewById(R.id.trainingactivity_layout_controlEndText);
        trainingactivity_layout_pauseText = findViewById(R.id.trainingactivity_layout_pauseText);

        trainingactivity_layout_pauseBg = findViewById(R.id.trainingactivity_layout_pauseBg);
        trainingactivity_layout_adjust_less = findViewById(R.id.trainingactivity_layout_adjust_less);
        trainingactivity_layout_adjust_add = findViewById(R.id.trainingactivity_layout_adjust_add);
        trainingactivity_layout_back = findViewById(R.id.trainingactivity_layout_back);
        trainingactivity_layout_intensity_1 = findViewById(R.id.trainingactivity_layout_intensity_1);
        trainingactivity_layout_intensity_2 = findViewById(R.id.trainingactivity_layout_intensity_2);
        trainingactivity_layout_intensity_3 = findViewById(R.id.trainingactivity_layout_intensity_3);
        trainingactivity_layout_intensity_4 = findViewById(R.id.trainingactivity_layout_intensity_4);
        trainingactivity_layout_intensity_5 = findViewById(R.id.trainingactivity_layout_intensity_5);
        trainingactivity_layout_intensity_6 = findViewById(R.id.trainingactivity_layout_intensity_6);
        // 300 matches the 300 ticks of the hold-to-end fill at 5 ms each, so the ring fills in
        // about 1.5 s.
        trainingactivity_layout_controlEndProgress.setMax(300);
        // The countdown ring counts elapsed seconds up to countTime, while its text shows the time
        // remaining.
        trainingactivity_layout_progress.setMax(countTime);
        Locale locale;
        // On API 24 and up the first entry of the user's locale list is used. The language-country
        // string, such as "en-US", only needs its "en" prefix to match below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String systemLanguage = locale.getLanguage() + "-" + locale.getCountry();
        //英文环境下，内置方案名显示对应的英文标题
        if(systemLanguage.startsWith("en")){

        // The four names matched here are Chinese literals, and each is replaced by its English
        // string resource; any other name, and every name outside English locales, is shown
        // unchanged.
        switch (prescriptionBean.getPrescriptionName()) {
            case "晚风":
                trainingactivity_layout_title.setText(getString(R.string.training_training_title_1));
                break;
            case "细雨":
                trainingactivity_layout_title.setText(getString(R.string.training_training_title_2));
                break;
            case "定制1":
                trainingactivity_layout_title.setText(getString(R.string.training_training_title_3));
                break;
            case "定制2":
                trainingactivity_layout_title.setText(getString(R.string.training_training_title_4));
                break;
            default:
                trainingactivity_layout_title.setText(prescriptionBean.getPrescriptionName());
                break;
        }
        }else{
            trainingactivity_layout_title.setText(prescriptionBean.getPrescriptionName());
        }

        RippleUtil.rippleImageView(trainingactivity_layout_pauseBg);
        RippleUtil.rippleImageView(trainingactivity_layout_back);

        // All four buttons share onClick; the end control uses the touch listener below instead of
        // a click.
        trainingactivity_layout_pauseBg.setOnClickListener(this);
        trainingactivity_layout_adjust_less.setOnClickListener(this);
        trainingactivity_layout_adjust_add.setOnClickListener(this);
        trainingactivity_layout_back.setOnClickListener(this);

        //长按减小按键
        trainingactivity_layout_adjust_less.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new long press replaces any repeat still running. The first step comes after 1
                // s and then one step every 800 ms until asTimer is cancelled.
                if (asTimer != null) {
                    asTimer.cancel();
                }
                asTimer = new Timer();
                asTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread. Reaching 0 pauses the session and still sends
                        // 0, and a step below 0 is undone without sending. Trace from 3: ticks
                        // send 2, then 1, then 0 with a pause. After that runState is PAUSE and
                        // intensity is 0, so later ticks do nothing unless the client link is
                        // down.
                        if(runState == RunState.RUNNING && PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()){
                            intensity--;
                            if(intensity >= 0){
                                if(intensity == 0){
                                    pause();
                                }
                                setIntensity(intensity);
                            }else {
                                intensity = 0;
                            }
                        }else if(intensity > 0 && runState != RunState.RUNNING){
                            showToast(getString(R.string.start_training_tip), Toast.LENGTH_LONG);
                        }else if(!PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()){
                            showToast(getString(R.string.disconnect_hostTip),Toast.LENGTH_LONG);
                        }

                    }
                }, 1000, 800);
                return false;
            }
        });

        //长按增加按键，单次长按最多增加10
        trainingactivity_layout_adjust_add.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (asTimer != null) {
                    asTimer.cancel();
                }
                // Captured once per long press, so one hold can raise the level by at most 10
                // above where it began.
                int startIntensity = intensity;
                asTimer = new Timer();
                asTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The cap is the lower of 60 and startIntensity + 10, and a step past it
                        // is undone without sending. Trace from 5: ticks send 6 through 15, then
                        // each later tick raises to 16 and sets it back to 15. From 55 the 60 cap
                        // comes first: 56 to 60 are sent, then 61 is set back to 60.
                        if (runState == RunState.RUNNING && PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()) {
                            intensity++;
                            if (intensity <= 60) {
                                if(intensity <= startIntensity + 10){
                                    setIntensity(intensity);
                                }else {
                                    intensity = startIntensity + 10;
                                }
                            } else {
                                intensity = 60;
                            }
                        }else if(runState != RunState.RUNNING){
                            showToast(getString(R.string.start_training_tip), Toast.LENGTH_LONG);
                        }else if(!PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()){
                            showToast(getString(R.string.disconnect_hostTip), Toast.LENGTH_LONG);
                        }
                    }
                }, 1000, 800);
                // As with the decrease button, the click on release cancels asTimer to end the
                // repeat. It also adds one more step of its own, outside the startIntensity + 10
                // limit.
                return false;
            }
        });

        //按下结束icon:按下缩小, 同时圆环进度加载
        //松开取消，不做结束，恢复原有状态
        //圆环加载满后，进行结束操作
        trainingactivity_layout_controlEndLy.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Holding the end control only acts during a session; in STOP the press
                        // changes nothing.
                        if(runState == RunState.PAUSE || runState == RunState.RUNNING) {
                            trainingactivity_layout_controlEndBg.setScaleX(0.8f);
                            trainingactivity_layout_controlEndBg.setScaleY(0.8f);
                            trainingactivity_layout_controlEndText.setScaleX(0.8f);
                            trainingactivity_layout_controlEndText.setScaleY(0.8f);

                            // A fill left over from an earlier press is disposed, so two fills
                            // never drive the same ring.
                            if (progressDisposable != null && !progressDisposable.isDisposed()) {
                                progressDisposable.dispose();
                            }

                            // Emits 1 to 300 at 5 ms intervals, starting at once, about 1.5 s in
                            // all. Only a completed range calls stop(), so letting go earlier ends
                            // nothing.
                            progressDisposable = Observable.intervalRange(1, 300, 0, 5, TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .doOnComplete(new Action() {
                                        @Override
                                        public void run() throws Exception {
                                            //表示显示完成
                                            stop();
                                        }
                                    })
                                    .subscribe(new Consumer<Long>() {
                                        @Override
                                        public void accept(Long tick) throws Exception {
                                            trainingactivity_layout_controlEndProgress.setProgress(tick);
                                        }
                                    });
                        }
                       break;

                    // Release or cancel restores the scale and disposes the fill before it
                    // completes, so stop() is not reached.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        trainingactivity_layout_controlEndBg.setScaleX(1.0f);
                        trainingactivity_layout_controlEndBg.setScaleY(1.0f);
                        trainingactivity_layout_controlEndText.setScaleX(1.0f);
                        trainingactivity_layout_controlEndText.setScaleY(1.0f);
                        if (progressDisposable != null && !progressDisposable.isDisposed()) {
                            progressDisposable.dispose();
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, which this view needs in order to receive
                // the matching ACTION_UP or ACTION_CANCEL.
                return true;
            }
        });

        // Shows the full duration before the first tick; the value equals countTime.
        trainingactivity_layout_progress.setText(TimeUtil.convertTimeToDate(prescriptionBean.getTime() * 60));
        // Sends level 0 to the device. The bars and number are drawn only on a 0x2A
        // DeviceResponse, not here.
        setIntensity(intensity);
    }


    /**
     * 防止重复弹出
     * 弹出Toast（当Toast未消失时，新的Toast不会被弹出）
     *
     * @param text     显示文字
     * @param duration Toast.LENGTH_SHORT     Toast.LENGTH_LONG
     */
    private void showToast(String text, int duration) {
        // 定时器线程调用时切回主线程
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The re-posted call runs the checks below on the main thread, and this call returns
            // without showing anything.
            runOnUiThread(() -> showToast(text, duration));
            return;
        }

        // 已经有Toast显示，返回
        if (isShowingToast) {
            return;
        }

        // Because one toast is reused, getDuration reports the duration it was first created with,
        // since setText does not change it. Every caller here passes LENGTH_LONG, so the gate
        // below lasts 2000 ms.
        if (mToast == null) {
            mToast = Toast.makeText(this, text, duration);
        } else {
            mToast.setText(text);
        }

        mToast.show();
        isShowingToast = true;

        // Toast显示完成后，调用mHandler的空消息，保证进入handleMessage
        int mDuration = 2000;
        if (mToast.getDuration() == Toast.LENGTH_SHORT) {
            mDuration = 1000;
        }
        // Message 1 clears isShowingToast in mHandler, and any call made before then is dropped.
        // For example, of two disconnect tips 1 s apart, only the first shows.
        mHandler.sendEmptyMessageDelayed(1, mDuration);

    }

    /**
     * 取消当前Toast
     */
    private void cancelToast() {
        // Called from onDestroy so a toast still showing is hidden along with the screen.
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.trainingactivity_layout_back:
                // The back arrow leaves only in STOP. onBackPressed below is looser and also
                // leaves from PAUSE after stopping.
                if(runState == RunState.STOP) {
                    finish();
                } else {
                    showToast(getString(R.string.stop_training_tip),Toast.LENGTH_LONG);
                }
                break;
            case R.id.trainingactivity_layout_pauseBg:
                if(runState == RunState.RUNNING){
                    pause();
                }else if(runState == RunState.STOP || runState == RunState.PAUSE){
                    if(PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()) {
                        sendStartCommand();
                    }else {
                        showToast(getString(R.string.disconnect_hostTip),Toast.LENGTH_LONG);
                    }
                }
                break;
            case R.id.trainingactivity_layout_adjust_less:

                if (asTimer != null) {
                    asTimer.cancel();
                }

                // Reaching 0 here pauses the session just as the long-press repeat does, and a
                // step below 0 is undone without sending. The not-running tip shows whatever the
                // level.
                if(runState == RunState.RUNNING && PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()){
                    intensity--;
                    if(intensity >= 0) {
                        if(intensity == 0){
                            pause();
                        }
                        setIntensity(intensity);
                    }else {
                        intensity = 0;
                    }
                }else if(runState != RunState.RUNNING){
                    showToast(getString(R.string.start_training_tip),Toast.LENGTH_LONG);
                }else if(!PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()){
                    showToast(getString(R.string.disconnect_hostTip),Toast.LENGTH_LONG);
                }
                break;
            case R.id.trainingactivity_layout_adjust_add:
                if (asTimer != null) {
                    asTimer.cancel();
                }
                if (runState == RunState.RUNNING && PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()) {
                    intensity++;
                    // A step past 60 is undone without sending, so a click at 60 sends nothing.
                    // Unlike the long press, there is no startIntensity + 10 limit here.
                    if (intensity <= 60) {
                        setIntensity(intensity);
                    } else {
                        intensity = 60;
                    }
                }else if(runState != RunState.RUNNING){
                    showToast(getString(R.string.start_training_tip),Toast.LENGTH_LONG);
                }else if(!PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()){
                    showToast(getString(R.string.disconnect_hostTip),Toast.LENGTH_LONG);
                }
                break;
        }
    }

    private void sendStartCommand(){
        // ByteBuffer writes big-endian by default, so bytes[0] is the high byte and bytes[1] the
        // low byte; the order() call after putShort does not change bytes already written. Width
        // 300 (0x012C) gives bytes[0] 0x01 and bytes[1] 0x2C, which are passed low byte first.
        byte[] bytes = ByteBuffer.allocate(2).putShort((short) prescriptionBean.getWidth()).order(ByteOrder.BIG_ENDIAN).array();
        // Each other prescription value is cast to byte, keeping only its low 8 bits. Time goes in
        // as minutes, not the seconds used for countTime.
        PhonePrescription phonePrescription = new PhonePrescription((byte) prescriptionBean.getMode(), bytes[1], bytes[0], (byte) prescriptionBean.getFrequency(), (byte) prescriptionBean.getDuration(), (byte) prescriptionBean.getStop(), (byte) prescriptionBean.getTime(), (byte) 0, (byte) 0, (byte)0);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.WRITE);
        event.setBuffer(phonePrescription.getBuffer());
        EventBus.getDefault().post(event);
        Log.e("LOG", " prescription==:" + ByteUtil.bytesToHex(event.getBuffer()));
        // The prescription is posted before the 0xa8 request; a later DeviceResponse starting with
        // 0xA8 is what calls start().
        event=new BluetoothEvent(BluetoothType.WRITE);
        event.setBuffer( new PhoneRequest((byte) 0xa8,(byte)0,(byte) 0).getBuffer());
        EventBus.getDefault().post(event);
        Log.e("LOG", " s-tart==:" + ByteUtil.bytesToHex(event.getBuffer()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on while this activity is in the foreground; onPause clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBatteryImage();
        //每三秒轮询设备状态并刷新电量显示
        if (batteryDisposable != null && !batteryDisposable.isDisposed()) {
            batteryDisposable.dispose();
        }

        // The first poll fires 3 s after resume, so the battery image is also set once just
        // before. Ticks are observed on the main thread, which sets the images, and polling
        // lasts only until onPause.
        batteryDisposable = Observable.interval(3, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // Posts three status requests, 0xa3, 0xa1 and 0xa2, then redraws the icons
                        // from the shared device-info bean without waiting for any reply.
                        BluetoothEvent event=new BluetoothEvent(BluetoothType.WRITE);
                        event.setBuffer(new PhoneRequest((byte) 0xa3,(byte)0,(byte)0).getBuffer());
                        EventBus.getDefault().post(event);
                        event=new BluetoothEvent(BluetoothType.WRITE);
                        event.setBuffer(new PhoneRequest((byte) 0xa1,(byte)0,(byte)0).getBuffer());
                        EventBus.getDefault().post(event);
                        event=new BluetoothEvent(BluetoothType.WRITE);
                        event.setBuffer(new PhoneRequest((byte) 0xa2,(byte)0,(byte)0).getBuffer());
                        EventBus.getDefault().post(event);
                        setBatteryImage();
                    }
                });
    }

    /**
     * 启动训练
     */
    private void start() {

        // Disposing any earlier countdown means a repeated start never leaves two countdowns
        // ticking.
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();
        }

        // Counts from the ring's current progress up to countTime - 1, one value per second, with
        // the first value emitted at once. With countTime 900 and progress 0 it emits 0 to 899,
        // and the text goes from 900 s remaining down to 1 s. After a pause at 120 it emits 120 to
        // 899, which is 780 more ticks.
        timeDisposable = Observable.intervalRange((long)trainingactivity_layout_progress.getProgress(), (long) (countTime - trainingactivity_layout_progress.getProgress()), 0, 1, TimeUnit.SECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeOn(AndroidSchedulers.mainThread())
                                    .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long elapsedSeconds) throws Exception {
                        trainingactivity_layout_progress.setProgress(elapsedSeconds);
                        trainingactivity_layout_progress.setText(TimeUtil.convertTimeToDate(countTime - elapsedSeconds));
                    }
                })
                                    .doOnComplete(new Action() {
                                        // When the range completes, the activity is finished
                                        // first, and stop() then sends the stop commands and
                                        // records usage from the last progress value, 899 in the
                                        // example above.
                                        @Override
                                        public void run() throws Exception {
                                            finish();   //返回
                                            stop();     //停止发送
                                        }
                                    })
                                    .subscribe();
        runState = RunState.RUNNING;
        trainingactivity_layout_pauseBg.setImageResource(R.mipmap.training_pause);
        trainingactivity_layout_pauseText.setText(getString(R.string.pause));
        // Every session and every resume begins at level 1, not at the level used before a pause.
        intensity = 1;
        setIntensity(intensity);
    }

    /**
     * 设置电量显示图片
     */
    private void setBatteryImage(){
        // Client battery levels 0 to 3 pick one of three cavity images, with 1 and 2 sharing one;
        // any other level leaves the image as it was.
        if(PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()) {
            if (PFMuscleApplication.getInstance().getDeviceInfoBean().getClentBattery() == 0) {
                trainingactivity_layout_cavityStates.setImageResource(R.mipmap.training_icon_battery_cavity_1);
            } else if (PFMuscleApplication.getInstance().getDeviceInfoBean().getClentBattery() == 1) {
                trainingactivity_layout_cavityStates.setImageResource(R.mipmap.training_icon_battery_cavity_2);
            } else if (PFMuscleApplication.getInstance().getDeviceInfoBean().getClentBattery() == 2) {
                trainingactivity_layout_cavityStates.setImageResource(R.mipmap.training_icon_battery_cavity_2);
            } else if (PFMuscleApplication.getInstance().getDeviceInfoBean().getClentBattery() == 3) {
                trainingactivity_layout_cavityStates.setImageResource(R.mipmap.training_icon_battery_cavity_3);
            }
        }else {
            trainingactivity_layout_cavityStates.setImageResource(R.mipmap.training_icon_battery_cavity_disconnect);
        }
        // Charge 0 chooses the plain set and charge 1 the charging set. In both, host levels 0 to
        // 4 map to images 1, 3, 4, 5 and 6, and any other charge or level value leaves the image
        // unchanged.
        switch (PFMuscleApplication.getInstance().getDeviceInfoBean().getCharge()){
            case 0:
                if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 0){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_icon_battery_1);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 1){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_icon_battery_3);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 2){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_icon_battery_4);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 3){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_icon_battery_5);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 4){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_icon_battery_6);
                }
                break;
            case 1:
                if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 0){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_charging_1);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 1){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_charging_3);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 2){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_charging_4);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 3){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_charging_5);
                }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getHostBattery() == 4){
                    trainingactivity_layout_batteryStates.setImageResource(R.mipmap.training_charging_6);
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is hidden and restarts in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(batteryDisposable != null && !batteryDisposable.isDisposed()){
            batteryDisposable.dispose();
        }
    }

    private void setIntensity(int intensity){
        // The first settings byte is 2 for the EB device type and 0 for every other type, and the
        // intensity goes in the second byte. The parameter shadows the field, and every caller
        // passes the field itself.
        if(PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType() != DeviceType.EB) {
            BluetoothEvent stimulation=new BluetoothEvent(BluetoothType.WRITE);
            stimulation.setBuffer( new PhoneSettings((byte) 0, (byte)intensity,(byte) 0x00,(byte) 0x00).getBuffer());
            EventBus.getDefault().post(stimulation);
        }else {
            BluetoothEvent stimulation=new BluetoothEvent(BluetoothType.WRITE);
            stimulation.setBuffer( new PhoneSettings((byte) 2, (byte)intensity,(byte) 0x00,(byte) 0x00).getBuffer());
            EventBus.getDefault().post(stimulation);
        }

    }

    /**
     * 刷新强度指示条
     */
    private void updateIntensityUi(){
        // Reads the field, not the reply, so it shows the level last sent. Each of the six bars
        // covers ten levels: 23 lights bars 1 to 3, 60 lights all six, and 0 lights none and shows
        // the disabled stimulation icon.
        if(intensity == 0){
            trainingactivity_layout_stimulation.setImageResource(R.mipmap.training_icon_electric_stimulation_unable);
        }else {
            trainingactivity_layout_stimulation.setImageResource(R.mipmap.training_icon_electric_stimulation);
        }
        trainingactivity_layout_current.setText(intensity+"");
        // All bars are reset first so that a lower level clears the ones above it.
        trainingactivity_layout_intensity_1.setImageResource(R.drawable.training_strength_corner);
        trainingactivity_layout_intensity_2.setImageResource(R.drawable.training_strength_corner);
        trainingactivity_layout_intensity_3.setImageResource(R.drawable.training_strength_corner);
        trainingactivity_layout_intensity_4.setImageResource(R.drawable.training_strength_corner);
        trainingactivity_layout_intensity_5.setImageResource(R.drawable.training_strength_corner);
        trainingactivity_layout_intensity_6.setImageResource(R.drawable.training_strength_corner);
        if(intensity == 0){

        }else if(intensity <= 10){
            trainingactivity_layout_intensity_1.setImageResource(R.drawable.training_strength_corner_select);
        }else if(intensity <= 20){
            trainingactivity_layout_intensity_1.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_2.setImageResource(R.drawable.training_strength_corner_select);
        }else if(intensity <= 30){
            trainingactivity_layout_intensity_1.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_2.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_3.setImageResource(R.drawable.training_strength_corner_select);
        }else if(intensity <= 40){
            trainingactivity_layout_intensity_1.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_2.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_3.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_4.setImageResource(R.drawable.training_strength_corner_select);
        }else if(intensity <= 50){
            trainingactivity_layout_intensity_1.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_2.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_3.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_4.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_5.setImageResource(R.drawable.training_strength_corner_select);
        }else if(intensity <= 60){
            trainingactivity_layout_intensity_1.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_2.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_3.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_4.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_5.setImageResource(R.drawable.training_strength_corner_select);
            trainingactivity_layout_intensity_6.setImageResource(R.drawable.training_strength_corner_select);
        }
    }

    /**
     * 如果手机登录了账号，向服务器发送本次方案的使用记录
     * used_time 已训练时长（秒）
     */
    private void insertUsageRecord(int used_time) {
        Log.d("XFT", "insertUsageRecord: " + used_time);
        // The countdown's last emitted value is one below the number of seconds trained, so 1 is
        // added; a full 15 minute run ends at 899 and becomes 900.
        used_time+=1;
        // Sessions under 300 s are not sent, and a record is sent only when the registered phone
        // number is non-empty. Minutes are truncated, so 451 s is sent as 7.
        if(used_time >= 300) {
            if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
                NetWorkManager.getRequest().inserUsageRecords(
                        PFMuscleApplication.getInstance().getRegisterResponse().getToken(), prescriptionBean.getFrequency() +
                                "", prescriptionBean.getWidth() + "", null, prescriptionBean.getPrescriptionName(), prescriptionBean.getStop() + "", prescriptionBean.getDuration() +
                                "", (used_time / 60) + "", PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType().getName())
                        .compose(ResponseTransformer.handleResult())
                        .compose(SchedulerProvider.getInstance().applySchedulers())
                        .subscribe(new Consumer<EmptyResponse>() {
                            @Override
                            public void accept(EmptyResponse emptyResponse) throws Exception {
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                throwable.printStackTrace();
                            }
                        });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back while RUNNING only shows a tip. From PAUSE, stop() runs first to send the stop
        // commands and record usage; stop() itself ends with onBackPressed, now in STOP, before
        // this call continues.
        if (runState != RunState.STOP && runState != RunState.PAUSE) {
            showToast(getString(R.string.training_quit), Toast.LENGTH_LONG);
        }else {
            if(runState == RunState.PAUSE){
                stop();
            }
            super.onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(RxBleConnection.RxBleConnectionState connectionState) {
        switch (connectionState) {
            case CONNECTED:
                break;
            case DISCONNECTED:
                // A lost link hides both battery icons and ends the session with stop(), which
                // also closes this screen.
                trainingactivity_layout_bluetoothStates.setImageResource(R.mipmap.training_icon_bluetooth_diconnect);
                trainingactivity_layout_batteryStates.setVisibility(View.INVISIBLE);
                trainingactivity_layout_cavityStates.setVisibility(View.INVISIBLE);
                stop();
                break;
            case CONNECTING:
                break;
            case DISCONNECTING:
                break;
        }
    }
    private void stop(){
        // Order matters here: the usage record reads the countdown progress before it is reset to
        // 0 below.
        if(timeDisposable != null && !timeDisposable.isDisposed()){
            timeDisposable.dispose();
        }
        // STOP must be set before the onBackPressed call at the end, so that call leaves the
        // screen instead of showing the quit tip.
        runState = RunState.STOP;
        insertUsageRecord((int)trainingactivity_layout_progress.getProgress());
        intensity = 0;
        setIntensity(intensity);
        // After level 0 is sent, a prescription with the fixed first bytes 0x09, 0x64 and 0 and
        // the plan's other values is posted, followed by the 0xA9 request that pause() also sends.
        PhonePrescription phonePrescription = new PhonePrescription((byte) 0x09, (byte) 0x64, (byte) 0, (byte) prescriptionBean.getFrequency(),
                (byte) prescriptionBean.getDuration(), (byte) prescriptionBean.getStop(), (byte) prescriptionBean.getTime(), (byte) 0, (byte) 0, (byte) 0);
        BluetoothEvent event = new BluetoothEvent(BluetoothType.WRITE);
        event.setBuffer( phonePrescription.getBuffer());
        EventBus.getDefault().post(event);
        // The ring and text return to the full duration, so a restart from STOP begins at 0.
        trainingactivity_layout_progress.setProgress(0f);
        trainingactivity_layout_progress.setText(TimeUtil.convertTimeToDate(countTime));
        trainingactivity_layout_pauseBg.setImageResource(R.mipmap.training_start);
        trainingactivity_layout_pauseText.setText(getString(R.string.trainingactivity_startHint));
        BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.WRITE);
        bluetoothEvent.setBuffer(new PhoneRequest( (byte) 0xA9,(byte) 00, (byte) 0x00).getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        // Every caller of stop(), whether the held end control, a completed countdown, device
        // report 15, a lost link or back from PAUSE, leaves the screen here.
        onBackPressed();
    }

    /**
     * 蓝牙协议 监听
     * @param instructionEntity
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity){
        // ThreadMode.MAIN delivers on the main thread, so state and views can be changed directly.
        // Byte 0 of the command content selects the kind of report.
        if(instructionEntity instanceof DeviceRequest){
            DeviceRequest deviceRequest = (DeviceRequest)instructionEntity;
            if(deviceRequest.getCommandContent()[0] == 1){
                // For kind 1, a byte 1 of 0 while RUNNING pauses the session and marks the client
                // link down; in other states it is ignored and the flag keeps its value. A byte 1
                // of 1 marks the link up again, which the adjust and start handlers check.
                if(deviceRequest.getCommandContent()[1] == 0) {
                    if(runState == RunState.RUNNING) {
                        showToast(getString(R.string.disconnect_hostTip), Toast.LENGTH_LONG);
                        pause();
                        PFMuscleApplication.getInstance().getDeviceInfoBean().setClentConnect(false);
                    }
                }else if(deviceRequest.getCommandContent()[1] == 1){
                    PFMuscleApplication.getInstance().getDeviceInfoBean().setClentConnect(true);
                }

            }else if(deviceRequest.getCommandContent()[0] == 0x11){  //电极脱落
                 //运行状态才实现弹出
                if(runState == RunState.RUNNING) {
                    // Outside RUNNING this report is ignored, so no tip shows while paused or
                    // stopped.
                    pause();
                    showToast(getString(R.string.disconnect_electrodeTip), Toast.LENGTH_LONG);
                }
            }else if(deviceRequest.getCommandContent()[0] == 15) {
                // Report 15 ends the session from any state, including STOP, and stop() closes the
                // screen.
                showToast(getString(R.string.device_off), Toast.LENGTH_LONG);
                stop();
            }
        }else if(instructionEntity instanceof DeviceResponse){
            DeviceResponse deviceResponse = (DeviceResponse)instructionEntity;
            if(deviceResponse.getCommandContent()[0]== 0x2A){
                // 0x2A only triggers a redraw from the field; no level is read from the reply.
                updateIntensityUi();
            }else if(deviceResponse.getCommandContent()[0]== (byte) 0xA8){
                // Cast to byte, 0xA8 compares as -88, matching how a byte holding 0xA8 reads. Only
                // a non-RUNNING state starts, so a repeated reply does not restart the countdown.
                if(runState != RunState.RUNNING) {
                    start();
                }
            }else if(deviceResponse.getCommandContent()[0]== 0x2B){
                Log.d("XFT", "onInstructionEntityEvent: 应答处方数据");
            }
        }else if(instructionEntity instanceof DeviceSettings){
              Log.d("XFT", "onInstructionEntityEvent: 收到设置数据" + ByteUtil.bytesToHex(((DeviceSettings) instructionEntity).getCommandContent()));
        }

    }

    /**
     * 暂停
     */
    private void pause() {
        // runOnUiThread runs at once when already on the main thread and posts otherwise; the
        // long-press timer thread needs the post in order to touch views and timeDisposable.
        runOnUiThread(() -> {
                    // Disposing keeps the ring's progress, which start() uses as its next starting
                    // value.
                    if (timeDisposable != null && !timeDisposable.isDisposed()) {
                        timeDisposable.dispose();
                    }
                    runState = RunState.PAUSE;
                    trainingactivity_layout_pauseBg.setImageResource(R.mipmap.training_start);
                    trainingactivity_layout_pauseText.setText(getString(R.string.continue_text));
                    // Level 0 is sent before request 0xA9, in the same order stop() uses.
                    intensity = 0;
                    setIntensity(intensity);
                    BluetoothEvent bluetoothEvent=new BluetoothEvent(BluetoothType.WRITE);
                    bluetoothEvent.setBuffer(new PhoneRequest( (byte) 0xA9,(byte) 00, (byte) 0x00).getBuffer());
                    EventBus.getDefault().post(bluetoothEvent);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (batteryDisposable != null && !batteryDisposable.isDisposed()) {
            batteryDisposable.dispose();
        }

        if (mHandler != null) {
            // Removes the pending message 1 so handleMessage does not run after the screen is
            // gone.
            mHandler.removeCallbacksAndMessages(null);
        }

        cancelToast();

        // A held adjust button's repeat ends with the screen.
        if (asTimer != null) {
            asTimer.cancel();
        }

    }
}
