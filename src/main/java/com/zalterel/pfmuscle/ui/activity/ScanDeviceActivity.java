/*
 * Drives a Bluetooth LE scan screen. It checks that Bluetooth is on, fine location is granted and
 * location services are enabled, then shows either a scanning animation or an error tip, and posts
 * SCAN or STOPSCAN BluetoothEvents on the EventBus for a handler elsewhere. onResume requests the
 * permission and starts checkScan, a 100 ms poll that keeps the layouts in step with those
 * conditions and, through the shared hasError flag, restarts a scan once they recover.
 * scanCountdown limits each scan and then offers a retry. Results come back as ScanResuleEvent on
 * the main thread: a success opens ScanDeviceListActivity, while a failure maps a BleScanException
 * reason to a tip.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.ScanResuleEvent;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.GlideApp;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zalterel.pfmuscle.util.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanDeviceActivity extends BaseActivity implements View.OnClickListener {
    private Button scandeviceactivity_layout_scanBtn;
    private TextView scandeviceactivity_layout_scanTip;
    private RelativeLayout scandeviceactivity_layout_scanErrorLy;
    private RelativeLayout scandeviceactivity_layout_scaLy;
    private TextView scandeviceactivity_layout_cancel;
    private ImageView scandeviceactivity_layout_sacnAnim;
    private Button scandeviceactivity_layout_repeatScanBtn;

    /**
     * startDisposable holds the condition poll from checkScan and countdownDisposable holds the
     * scan timer from scanCountdown. Each is disposed before it is replaced and again in
     * onDestroy, so at most one of each runs per activity.
     */
    private Disposable startDisposable;
    private Disposable countdownDisposable;

    /**
     * Set true whenever a condition check shows an error tip, and cleared whenever a scan is
     * started. checkScan reads a true value to decide that it must post a fresh SCAN itself once
     * the conditions hold again, instead of only switching the layouts.
     */
    private boolean hasError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects a second register call for the same subscriber, so the registration is
        // guarded.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.scandeviceactivity_layout);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The callback ignores the granted value and re-reads all three conditions. Checks run in
        // order: Bluetooth, then permission, then location service, and only the first failure is
        // shown. For example, with Bluetooth off and the permission denied, the tip is
        // bluetooth_errorTip_1.
        new RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                boolean locServiceEnable = Utils.isLocServiceEnable(ScanDeviceActivity.this);
                boolean grantedLoc = new RxPermissions(ScanDeviceActivity.this).isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean bluetoothEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();
                // With everything available, the countdown is started before SCAN is posted, so
                // the 30-value timer covers the whole scan.
                if(locServiceEnable && grantedLoc && bluetoothEnable){
                    scandeviceactivity_layout_scaLy.setVisibility(View.VISIBLE);
                    scandeviceactivity_layout_scanErrorLy.setVisibility(View.GONE);
                    GlideApp.with(ScanDeviceActivity.this).asGif().load(R.raw.scaning).into(scandeviceactivity_layout_sacnAnim);
                    scanCountdown();
                    BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.SCAN);
                    EventBus.getDefault().post(bluetoothEvent);
                    hasError = false;
                }else if(!bluetoothEnable){
                    scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                    scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                    hasError = true;
                    scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_1);
                }else if(!grantedLoc){
                    scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                    scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                    hasError = true;
                    scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_2);
                }else if(!locServiceEnable){
                    scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                    scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                    hasError = true;
                    scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_3);
                }else{
                    scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                    scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                    hasError = true;
                    scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_4);
                }
            }
        });
        // The poll starts here whatever the permission outcome, and each onResume replaces the
        // previous poll because checkScan disposes it first.
        checkScan();
    }

    /**
     * Binds the views, routes the three clickable views to onClick and starts the scanning GIF so
     * the screen animates before the first check.
     */
    private void initView(){
        scandeviceactivity_layout_scanBtn = findViewById(R.id.scandeviceactivity_layout_scanBtn);
        scandeviceactivity_layout_scanTip = findViewById(R.id.scandeviceactivity_layout_scanTip);
        scandeviceactivity_layout_scanErrorLy = findViewById(R.id.scandeviceactivity_layout_scanErrorLy);
        scandeviceactivity_layout_scaLy = findViewById(R.id.scandeviceactivity_layout_scaLy);
        scandeviceactivity_layout_cancel = findViewById(R.id.scandeviceactivity_layout_cancel);
        scandeviceactivity_layout_sacnAnim = findViewById(R.id.scandeviceactivity_layout_sacnAnim);
        scandeviceactivity_layout_repeatScanBtn = findViewById(R.id.scandeviceactivity_layout_repeatScanBtn);
        scandeviceactivity_layout_scanBtn.setOnClickListener(this);
        scandeviceactivity_layout_cancel.setOnClickListener(this);
        scandeviceactivity_layout_repeatScanBtn.setOnClickListener(this);
        RippleUtil.rippleTextView(scandeviceactivity_layout_cancel);
        GlideApp.with(ScanDeviceActivity.this).asGif().load(R.raw.scaning).into(scandeviceactivity_layout_sacnAnim);
    }

    @Override
    public void onClick(View v) {
        // Each branch that starts a scan posts SCAN and restarts the countdown. Cancel posts
        // STOPSCAN and shows the same retry button and failure image that the countdown shows when
        // it runs out.
        switch (v.getId()) {
            case R.id.scandeviceactivity_layout_scanBtn:{
                BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.SCAN);
                EventBus.getDefault().post(bluetoothEvent);
                // Like a retry, this scan gets its own countdown, and an earlier one is dropped.
                scanCountdown();
                break;
            }
            case R.id.scandeviceactivity_layout_cancel:{
                //停止搜索设备
                BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.STOPSCAN);
                EventBus.getDefault().post(bluetoothEvent);
                scandeviceactivity_layout_repeatScanBtn.setVisibility(View.VISIBLE);
                GlideApp.with(ScanDeviceActivity.this).load(R.mipmap.scan_failure).into(scandeviceactivity_layout_sacnAnim);
                break;
            }
            // INVISIBLE hides the retry button but keeps its space in the layout. This is the last
            // case, so the missing break has no fall-through effect.
            case R.id.scandeviceactivity_layout_repeatScanBtn:{
                //重新搜索设备
                scandeviceactivity_layout_repeatScanBtn.setVisibility(View.INVISIBLE);
                GlideApp.with(ScanDeviceActivity.this).asGif().load(R.raw.scaning).into(scandeviceactivity_layout_sacnAnim);
                EventBus.getDefault().post(new BluetoothEvent(BluetoothType.SCAN));
                scanCountdown();
            }
        }
    }


    //扫描结果Subscribe
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResuleEvent event){
        // A null throwable means the scan found a result. The device list is opened and this
        // screen finishes, so the list replaces it in the back stack. Unregistering first keeps
        // later results from opening the list again.
        if(event.getThrowable() == null){
            EventBus.getDefault().unregister(this);
            scandeviceactivity_layout_scaLy.setVisibility(View.VISIBLE);
            scandeviceactivity_layout_scanErrorLy.setVisibility(View.GONE);
            //跳转到选择设备
            startActivity(new Intent(ScanDeviceActivity.this,ScanDeviceListActivity.class));
            finish();
        }else{
            scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
            scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
            // Only BleScanException reasons change the tip. Other throwables, or unlisted reasons,
            // show the error layout with whatever tip text was already set. Because hasError is
            // not set here, the next checkScan tick switches back to the scanning layout if all
            // three conditions hold.
            if(event.getThrowable() instanceof BleScanException){
                BleScanException bleScanException = (BleScanException) event.getThrowable();
                switch (bleScanException.getReason()){
                    case BleScanException.BLUETOOTH_NOT_AVAILABLE:{
                        scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_4);
                        break;
                    }
                    case BleScanException.BLUETOOTH_DISABLED:{
                        scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_1);
                        // For BLUETOOTH_DISABLED, the system dialog that asks the user to turn
                        // Bluetooth on is also opened, with request code 1.
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                        break;
                    }
                    case BleScanException.LOCATION_PERMISSION_MISSING:{
                        scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_2);
                        break;
                    }
                    case BleScanException.LOCATION_SERVICES_DISABLED:{
                        scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_3);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The unregister is guarded because a successful result in onMessageEvent has already
        // unregistered this subscriber.
        super.onDestroy();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        if(startDisposable != null && !startDisposable.isDisposed()){
            startDisposable.dispose();
        }
        if(countdownDisposable != null && !countdownDisposable.isDisposed()){
            countdownDisposable.dispose();
        }
    }

    /**
     * intervalRange(0, 30, 0, 1 s) emits 0 at once and then one value per second, up to 29 at
     * about 29 s, and then completes. The values are ignored; only the completion matters, and it
     * posts STOPSCAN and shows the retry button with the failure image. An earlier countdown is
     * disposed first, so its completion never fires and cannot stop a scan that has just been
     * restarted.
     */
    private void scanCountdown(){
        if(countdownDisposable != null && !countdownDisposable.isDisposed()){
            countdownDisposable.dispose();
        }
        // The interval ticks on RxJava's default timer scheduler, so subscribeOn has no effect on
        // the timing; observeOn moves the completion to the main thread, where it can touch the
        // views.
        countdownDisposable = Observable.intervalRange(0,30,0,1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).
                subscribeOn(AndroidSchedulers.mainThread()).doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        EventBus.getDefault().post(new BluetoothEvent(BluetoothType.STOPSCAN));
                        scandeviceactivity_layout_repeatScanBtn.setVisibility(View.VISIBLE);
                        GlideApp.with(ScanDeviceActivity.this).load(R.mipmap.scan_failure).into(scandeviceactivity_layout_sacnAnim);
                    }
                }).subscribe();
    }

    /**
     * 检查是否搜索Ble条件
    */
    private void checkScan(){
        // Every 100 ms, starting 100 ms after the call, the same three conditions are re-read in
        // the same order as in onResume, so the screen follows changes the user makes in system
        // settings while it is open.
        if(startDisposable != null && !startDisposable.isDisposed()){
            startDisposable.dispose();
        }
        startDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(AndroidSchedulers.mainThread()).
                subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        boolean locServiceEnable = Utils.isLocServiceEnable(ScanDeviceActivity.this);
                        // The same permission onResume asks for: the scan needs fine location.
                        boolean grantedLoc = new RxPermissions(ScanDeviceActivity.this).isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
                        boolean bluetoothEnable = BluetoothAdapter.getDefaultAdapter().isEnabled();
                        // When all conditions hold but hasError is false, only the layout
                        // visibility is set, so a scan already running is not posted again on
                        // every tick. Example: the user turns Bluetooth off, so a tick shows tip 1
                        // and sets hasError. Once it is back on, the next tick hides the retry
                        // button, reloads the GIF, restarts the countdown, posts SCAN and clears
                        // the flag.
                        if(locServiceEnable && grantedLoc && bluetoothEnable){
                            if(hasError){
                                scandeviceactivity_layout_repeatScanBtn.setVisibility(View.INVISIBLE);
                                GlideApp.with(ScanDeviceActivity.this).asGif().load(R.raw.scaning).into(scandeviceactivity_layout_sacnAnim);
                                scanCountdown();
                                BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.SCAN);
                                EventBus.getDefault().post(bluetoothEvent);
                                hasError = false;
                            }
                            scandeviceactivity_layout_scaLy.setVisibility(View.VISIBLE);
                            scandeviceactivity_layout_scanErrorLy.setVisibility(View.GONE);
                        }else if(!bluetoothEnable){
                            scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                            scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                            hasError = true;
                            scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_1);
                        }else if(!grantedLoc){
                            scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                            scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                            hasError = true;
                            scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_2);
                        }else if(!locServiceEnable){
                            scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                            scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                            hasError = true;
                            scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_3);
                        }else{
                            scandeviceactivity_layout_scaLy.setVisibility(View.GONE);
                            scandeviceactivity_layout_scanErrorLy.setVisibility(View.VISIBLE);
                            hasError = true;
                            scandeviceactivity_layout_scanTip.setText(R.string.bluetooth_errorTip_4);
                        }
                    }
                });
    }
}
