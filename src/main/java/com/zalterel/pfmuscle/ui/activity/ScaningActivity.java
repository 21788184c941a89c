/*
 * Shows a scanning animation and switches to ScanDeviceListActivity on the first error-free scan
 * result. A countdown posts STOPSCAN when it runs out, swaps the animation for a failure image and
 * shows the repeat button. Cancel does the same at once. The repeat button posts SCAN, restores
 * the animation and restarts the countdown. On the first good result, the activity unregisters
 * from EventBus and disposes the countdown before switching screens, so only one switch happens.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.ScanResuleEvent;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.GlideApp;
import com.zalterel.pfmuscle.util.RippleUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 蓝牙扫描
 */
public class ScaningActivity extends BaseActivity implements View.OnClickListener {

    private TextView scaningactivity_layout_cancel;
    private ImageView scaningactivity_layout_sacnAnim;
    private Button scandeviceactivity_layout_repeatScanBtn;
    /**
     * Holds the current countdown. It is replaced on each countdown call and disposed on success,
     * before a new countdown, and in onDestroy.
     */
    private Disposable countdownDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.scaningactivity_layout);
        initView();
        countdown();
    }

    /**
     * 蓝牙扫描倒计时处理
     */

    private void countdown(){
        // Disposing the previous countdown first keeps a repeat tap from leaving two timers that
        // would each post STOPSCAN.
        if(countdownDisposable!=null&&!countdownDisposable.isDisposed()){
            countdownDisposable.dispose();
        }
        // intervalRange(0, 30, 0, 1, SECONDS) emits 0 through 29, the first at once and the rest a
        // second apart. Completion therefore fires about 29 seconds after the start, right after
        // the last tick.
        countdownDisposable= Observable.intervalRange(0, 30, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {//执行完30次后触发
                        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));//停止扫描
                        scandeviceactivity_layout_repeatScanBtn.setVisibility(View.VISIBLE);//重新扫描按钮显示
                        GlideApp.with(ScaningActivity.this).load(R.mipmap.scan_failure).into(scaningactivity_layout_sacnAnim);
                    }
                })
                .subscribe();
    }

    private void initView() {
        scaningactivity_layout_cancel=findViewById(R.id.scaningactivity_layout_cancel);
        scaningactivity_layout_sacnAnim=findViewById(R.id.scaningactivity_layout_sacnAnim);
        scandeviceactivity_layout_repeatScanBtn=findViewById(R.id.scandeviceactivity_layout_repeatScanBtn);
        scaningactivity_layout_cancel.setOnClickListener(this);
        scandeviceactivity_layout_repeatScanBtn.setOnClickListener(this);
        RippleUtil.rippleTextView(scaningactivity_layout_cancel);
        GlideApp.with(this).asGif().load(R.raw.scaning).into(scaningactivity_layout_sacnAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.scaningactivity_layout_cancel:
                // Cancel stops the scan but leaves the countdown running, so on completion it
                // posts STOPSCAN and loads the failure image once more.
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                scandeviceactivity_layout_repeatScanBtn.setVisibility(View.VISIBLE);//重新扫描按钮显示
                GlideApp.with(this).load(R.mipmap.scan_failure).into(scaningactivity_layout_sacnAnim);
                break;
            case R.id.scandeviceactivity_layout_repeatScanBtn://重新扫描按钮
                // INVISIBLE keeps the button's space in the layout, so the screen does not shift.
                scandeviceactivity_layout_repeatScanBtn.setVisibility(View.INVISIBLE);
                GlideApp.with(this).asGif().load(R.raw.scaning).into(scaningactivity_layout_sacnAnim);
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));//开始扫描
                countdown();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The countdown must not stop the scan or load images once the screen is gone.
        if (countdownDisposable!=null&&!countdownDisposable.isDisposed()){
            countdownDisposable.dispose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResuleEvent scanResuleEvent) {
        if(scanResuleEvent.getThrowable()==null){//蓝牙扫描结果是否有异常
            // Unregistering first keeps later results from starting ScanDeviceListActivity again
            // before this activity is destroyed.
            if (EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().unregister(this);
            }
            if (countdownDisposable!=null&&!countdownDisposable.isDisposed()){
                countdownDisposable.dispose();
            }
            startActivity(new Intent(this,ScanDeviceListActivity.class));
            finish();
        }else {
            // A scan error leaves this screen and its countdown as they are.
            if (scanResuleEvent.getThrowable() instanceof BleScanException) {
                BleScanException bleScanException = (BleScanException) scanResuleEvent.getThrowable();
            }
        }
    }

}
