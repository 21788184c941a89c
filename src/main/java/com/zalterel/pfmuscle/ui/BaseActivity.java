/*
 * Base screen for the app's activities. It styles the status bar and stays subscribed to the
 * EventBus from onCreate to onDestroy. It reacts to Bluetooth connection states and device
 * messages by updating the connect flags on the application's device info bean. The screen in the
 * foreground (isShow, true between onResume and onPause) may also open a non-cancellable dialog
 * that sends the user to ScanDeviceActivity. When the app link comes up it posts two write
 * requests back to the device, and a location-permission helper with its result handler logs
 * whether every permission was granted.
 */
package com.zalterel.pfmuscle.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.polidea.rxandroidble2.RxBleConnection;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceRequest;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {


    /**
     * Log tag shared by subclasses, which inherit it; AvatarActivity logs with it.
     */
    public static final String TAG = "PFMuscle";
    /**
     * True only while the activity is resumed. Every live instance stays subscribed until
     * onDestroy, so this keeps activities in the back stack from each opening their own dialog.
     */
    private boolean isShow = false;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int ACCESS_LOCATION = 1;
    /**
     * Set once this instance has handled a shutdown message and never cleared, so a later
     * DISCONNECTED state does not open a second dialog over the shutdown one.
     */
    private boolean isShutdown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Styles the status bar before any content is set: room is kept for it, it is colored with
        // colorPrimary and its icons are dark.
        ImmersionBar.with(this).fitsSystemWindows(true).statusBarDarkFont(true, 0.2f).statusBarColor(R.color.colorPrimary).init();
        // Registered in onCreate rather than onResume, so the device flags are still updated while
        // the screen is paused; only the dialogs depend on isShow.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShow = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShow = true;
    }

    /**
     * Runs on the main thread so the dialog can be built here. CONNECTING and DISCONNECTING are
     * ignored. CONNECTED and DISCONNECTED flip the device-connect flag, and DISCONNECTED also
     * opens the dialog when this screen is in front and has not shown a shutdown dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionStateEvent(RxBleConnection.RxBleConnectionState event) {
        switch (event) {
            case CONNECTING:
                break;
            case CONNECTED:
                //设备已连接
                PFMuscleApplication.getInstance().getDeviceInfoBean().setDeviceConnect(true);
                break;
            case DISCONNECTING:
                break;
            case DISCONNECTED:
                PFMuscleApplication.getInstance().getDeviceInfoBean().setDeviceConnect(false);
                //设备连接断开
                if (isShow && !isShutdown) {
                    View disConnectView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.disconnect_layout, null);
                    TextView disconnectTv = disConnectView.findViewById(R.id.disconnect_layout_call);
                    AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this).setView(disConnectView).create();
                    // A transparent window background leaves only the inflated layout's own look
                    // visible.
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // Neither back nor a tap outside closes the dialog, so its button is the only
                    // way out.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    RippleUtil.rippleTextView(disconnectTv);
                    disconnectTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button closes the dialog, opens the scan screen and finishes
                            // this activity, so this screen leaves the back stack.
                            alertDialog.dismiss();
                            startActivity(new Intent(BaseActivity.this, ScanDeviceActivity.class));
                            finish();
                        }
                    });
                    alertDialog.show();

                }
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the onCreate registration so the destroyed activity receives no more events.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Handles device messages on the main thread, and only DeviceRequest instances count. Byte 0
     * of the command content selects the case: 0x01 reports the app link and 0x0F reports
     * shutdown, while any other first byte does nothing. For 0x01, byte 1 is 0 for dropped and 1
     * for up, and other values are ignored. That case reads two bytes, so its content must hold at
     * least two.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceStateEvent(InstructionEntity event) {
        if (event instanceof DeviceRequest) {

            DeviceRequest request = (DeviceRequest) event;


            if (request.getCommandContent()[0] == 0x01) {
                if (request.getCommandContent()[1] == 0) {
                    //APP掉线
                    PFMuscleApplication.getInstance().getDeviceInfoBean().setClentConnect(false);
                } else if (request.getCommandContent()[1] == 1) {

                    //APP连接成功时获取电池电量并同步训练数据请求终端返回数据
                    PFMuscleApplication.getInstance().getDeviceInfoBean().setClentConnect(true);

                    // On link-up it asks first for the battery level (0xA2) and then for the
                    // training data (0xA3). Each request goes out as a WRITE BluetoothEvent
                    // carrying the request's buffer.
                    InstructionEntity batteryRequest = new PhoneRequest((byte) 0xA2, (byte) 0x00, (byte) 0x00);
                    BluetoothEvent eventBattery = new BluetoothEvent(BluetoothType.WRITE);
                    eventBattery.setBuffer(batteryRequest.getBuffer());
                    EventBus.getDefault().post(eventBattery);

                    //请求终端返回训练数据
                    InstructionEntity trainingDataRequest = new PhoneRequest((byte) 0xA3, (byte) 0x00, (byte) 0x00);
                    BluetoothEvent eventDATA = new BluetoothEvent(BluetoothType.WRITE);
                    eventDATA.setBuffer(trainingDataRequest.getBuffer());
                    EventBus.getDefault().post(eventDATA);

                }
            } else if (request.getCommandContent()[0] == 0x0F) {
                //设备关机
                PFMuscleApplication.getInstance().getDeviceInfoBean().setClentConnect(false);
                // Every subscribed instance clears the client flag, but only the foreground one
                // posts DISCONNECT and shows the shutdown dialog, and only once.
                if (isShow && !isShutdown) {
                    // Set before DISCONNECT is posted, so a DISCONNECTED state arriving afterwards
                    // cannot open the plain disconnect dialog as well.
                    isShutdown = true;
                    //关闭所有连接
                    BluetoothEvent disconnectEvent = new BluetoothEvent(BluetoothType.DISCONNECT);
                    EventBus.getDefault().post(disconnectEvent);
                    View disConnectView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.disconnect_layout, null);
                    TextView disconnectTv = disConnectView.findViewById(R.id.disconnect_layout_call);
                    TextView content = disConnectView.findViewById(R.id.disconnect_layout_content);
                    // Uses the same layout as the disconnect dialog, with the body text replaced
                    // by the shutdown message.
                    content.setText(R.string.device_shutdown);
                    AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this).setView(disConnectView).create();
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    RippleUtil.rippleTextView(disconnectTv);
                    disconnectTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            startActivity(new Intent(BaseActivity.this, ScanDeviceActivity.class));
                            finish();
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * 判断权限集合
     */
    private void getPermission() {
        // Runs only above API level 23 (Marshmallow), that is from 24 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
                    "android.permission.ACCESS_MEDIA_LOCATION"};
            // Each check returns 0 when granted and -1 when denied, so the sum is 0 only if all
            // four are granted. For example, two denials give -2 and trigger one request covering
            // all four.
            if (checkSelfPermission(permissions[0]) + checkSelfPermission(permissions[1]) +
                    checkSelfPermission(permissions[2]) + checkSelfPermission(permissions[3]) != PackageManager
                    .PERMISSION_GRANTED) {
                requestPermissions(permissions, ACCESS_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        // Passes fragments' requests (RxPermissions' headless fragment) on to them.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only logs the outcome for ACCESS_LOCATION; other request codes reach default and nothing
        // is done.
        switch (requestCode) {
            case ACCESS_LOCATION:
                if (hasAllPermissionGranted(grantResults)) {
                    Log.i(TAG, "onRequestPermissionsResult: 用户允许权限");
                } else {
                    Log.i(TAG, "onRequestPermissionsResult: 拒绝搜索设备权限");
                }
                break;
            default:
                break;
        }
    }


    /**
     * 授权结果
     */
    private boolean hasAllPermissionGranted(@NonNull int[] grantResults) {
        // Stops at the first denial, and an empty result array yields true.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
}
