/*
 * Lists scanned BLE devices and carries one connection at a time through to a confirmed handshake.
 * Scan results arrive as ScanResuleEvent on the main thread and are merged into deviceList by
 * device. A tap, or a new result whose MAC is already stored in the ConnectDevice table, posts a
 * CONNECT BluetoothEvent for the row at position and sets isConnecting. CONNECTED then starts a
 * 200 ms timer that posts WRITE events until a DeviceResponse whose first content byte is 1
 * arrives. That response stops the timer, opens MainActivity, records the device name and type in
 * the application's device info, and stores the MAC if it is new.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.exceptions.BleScanException;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.ConnectDevice;
import com.zalterel.pfmuscle.bean.ConnectDeviceDao;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.ScanResuleEvent;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceResponse;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 列表显示扫描到的蓝牙设备
 * 获取蓝牙扫描结果
 * 连接选择的蓝牙
 */

public class ScanDeviceListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same list backs commonAdapter's rows and is indexed by position when connecting and
     * again after the handshake.
     */
    private List<ScanResult> deviceList=new ArrayList<>();//蓝牙列表集合
    private RecyclerView scaningactivity_layout_deviceList;

    private CommonAdapter commonAdapter;
    /**
     * Index in deviceList of the device being connected. It is set by a tap or by auto-connect,
     * read by convert to pick the row with the progress bar, and read after the handshake to name
     * and store the device. It starts at 0.
     */
    private int position;

    private ImageView scandevicelistactivity_layout_back;

    /**
     * Both the tap handler and auto-connect check this before posting CONNECT, so only one request
     * is made at a time. Connection-state events set and clear it.
     */
    private boolean isConnecting=false;//是否正在连接
    private List<ConnectDevice> connectDevices=new ArrayList<>();//已经连接过的数据
    private boolean isResonse=false;//是否收到握手响应，防止调用两次页面跳转
    /**
     * Disposed on the handshake response, on DISCONNECTED and in onDestroy.
     */
    private Disposable handShareDisposable;//握手指令定时器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus rejects registering the same subscriber twice, so the check guards the call.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.scandevicelistactivity_layout);
        initView();
        // Known MACs are loaded once here and reloaded only after a new device is inserted.
        // onMessageEvent compares each newly listed result against them to decide on auto-connect.
        connectDevices = PFMuscleApplication.getInstance().getDaoSession().getConnectDeviceDao().loadAll();
    }

    private void initView() {
        scaningactivity_layout_deviceList = findViewById(R.id.scaningactivity_layout_deviceList);
        scandevicelistactivity_layout_back=findViewById(R.id.scandevicelistactivity_layout_back);
        scandevicelistactivity_layout_back.setOnClickListener(this);
        RippleUtil.rippleImageView(scandevicelistactivity_layout_back);

        commonAdapter=new CommonAdapter<ScanResult>(this,R.layout.scandevicelistactivity_layout_item,deviceList) {

            @Override
            protected void convert(ViewHolder holder, ScanResult scanResult, int position) {
                String deviceName =scanResult.getBleDevice().getName();
                TextView scandevicelistactivity_layout_item_device=holder.getView(R.id.scandevicelistactivity_layout_item_device);
                ImageView scandevicelistactivity_layout_item_deviceIcon=holder.getView(R.id.scandevicelistactivity_layout_item_deviceIcon);
                ProgressBar scandevicelistactivity_layout_item_progress=holder.getView(R.id.scandevicelistactivity_layout_item_progress);
                if (ScanDeviceListActivity.this.position==position&&isConnecting){
                    scandevicelistactivity_layout_item_progress.setVisibility(View.VISIBLE);
                    scandevicelistactivity_layout_item_deviceIcon.setImageResource(R.mipmap.icon_device_connect);
                }else {
                    scandevicelistactivity_layout_item_progress.setVisibility(View.GONE);
                    // An empty name skips setting both text and icon.
                    if (!TextUtils.isEmpty(deviceName)) {
                        scandevicelistactivity_layout_item_device.setText(deviceName + "");
                        // The three prefixes cannot overlap. A name such as XFT-0010EA-01 fails
                        // the XFT-0010E- test at the character after E, so each name picks at most
                        // one icon.
                        if (deviceName.startsWith("XFT-0010EA-")) {
                            scandevicelistactivity_layout_item_deviceIcon.setImageResource(R.mipmap.icon_device_ea);
                        } else if (deviceName.startsWith("XFT-0010EB-")) {
                            scandevicelistactivity_layout_item_deviceIcon.setImageResource(R.mipmap.icon_device_eb);
                        } else if (deviceName.startsWith("XFT-0010E-")) {
                            scandevicelistactivity_layout_item_deviceIcon.setImageResource(R.mipmap.icon_device_e);
                        }
                    }
                }
            }
        };
        commonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Taps are ignored while a connection is in progress.
                if (!isConnecting) {
                    isConnecting = true;
                    ScanDeviceListActivity.this.position = position;
                    // Redraw so the tapped row shows its progress bar before any connection state
                    // arrives.
                    commonAdapter.notifyDataSetChanged();
                    BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.CONNECT);//请求根据MAC地址连接蓝牙
                    // The chosen ScanResult travels with the event to whatever handles CONNECT.
                    bluetoothEvent.setScanResult(deviceList.get(position));
                    EventBus.getDefault().post(bluetoothEvent);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        scaningactivity_layout_deviceList.setLayoutManager(new LinearLayoutManager(this));
        scaningactivity_layout_deviceList.setAdapter(commonAdapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.scandevicelistactivity_layout_back:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops scan, state and instruction events from reaching an activity that is
        // being destroyed.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Leaving before the handshake answer stops asking for it.
        if(handShareDisposable!=null&&!handShareDisposable.isDisposed()){
            handShareDisposable.dispose();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ScanResuleEvent scanResuleEvent) {
        if(scanResuleEvent.getThrowable()==null){//蓝牙扫描结果是否有异常
            // A repeat report of a listed device replaces its entry and returns without redrawing
            // or checking auto-connect. Auto-connect is therefore considered only when a device
            // first appears.
            for (int i=0;i<deviceList.size();i++){
                // Entries are matched by equals on the scanned device object.
                if (deviceList.get(i).getBleDevice().equals(scanResuleEvent.getScanResult().getBleDevice())){
                    deviceList.set(i,scanResuleEvent.getScanResult());//已在列表中的设备只更新扫描结果
                    return;
                }
            }
            // The new device is appended, so its index is size minus one, which auto-connect below
            // relies on.
            deviceList.add(scanResuleEvent.getScanResult());
            commonAdapter.notifyDataSetChanged();

            // Auto-connect: the first stored ConnectDevice whose MAC equals the new result's MAC
            // posts CONNECT, unless a connection is already in progress. The loop returns on that
            // first match either way.
            for (ConnectDevice connectDevice:connectDevices){
                if (scanResuleEvent.getScanResult().getBleDevice().getMacAddress().equals(connectDevice.getDeviceMac())){

                    if (!isConnecting) {
                        isConnecting = true;
                        position=deviceList.size()-1;
                        commonAdapter.notifyDataSetChanged();
                        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.CONNECT);//请求根据MAC地址连接蓝牙
                        bluetoothEvent.setScanResult(deviceList.get(position));
                        EventBus.getDefault().post(bluetoothEvent);
                    }
                    return;
                }
            }
        }else {
            // A scan error leaves the list and the connection state unchanged.
            if (scanResuleEvent.getThrowable() instanceof BleScanException) {
                BleScanException bleScanException = (BleScanException) scanResuleEvent.getThrowable();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
        // CONNECTED starts the handshake timer and DISCONNECTED stops it. DISCONNECTING and
        // CONNECTING only set isConnecting.
        switch (rxBleConnectionState){
            case CONNECTED:
                isConnecting=false;
                // The first write is posted 200 ms after connecting, then one every 200 ms until a
                // response, a disconnect or onDestroy disposes it. Example: a reply at 650 ms
                // follows three writes, at 200, 400 and 600 ms. With no observeOn, the ticks run
                // on RxJava's computation scheduler, so these events are posted from that thread.
                handShareDisposable= Observable.interval(200,200, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {//循环发送握手指令
                        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
                        // The three bytes are handed unchanged to PhoneRequest, and its buffer
                        // becomes the payload of the WRITE event.
                        bluetoothEvent.setBuffer(new PhoneRequest((byte) 0x01, (byte) 0x00, (byte) 0x00).getBuffer());
                        EventBus.getDefault().post(bluetoothEvent);
                    }
                });
                break;
            case DISCONNECTING:
                isConnecting=false;
                break;
            case CONNECTING:
                isConnecting=true;
                break;
            case DISCONNECTED:
                isConnecting=false;
                // The row that was connecting drops its progress bar.
                commonAdapter.notifyDataSetChanged();
                if(handShareDisposable!=null&&!handShareDisposable.isDisposed()){//蓝牙断开连接，终止循环发送握手指令
                    handShareDisposable.dispose();
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {//接收到握手响应指令，走页面跳转
        // Other InstructionEntity subtypes, and DeviceResponses with another first byte, fall
        // through untouched.
        if (instructionEntity instanceof DeviceResponse){
            if (((DeviceResponse)instructionEntity).getCommandContent()[0]==1){//握手响应
                if(handShareDisposable!=null&&!handShareDisposable.isDisposed()){//已经收到握手响应，终止循环指令
                    handShareDisposable.dispose();
                }
                if (!isResonse){//防止两次页面跳转
                    isResonse=true;
                    // finish only schedules destruction, so the code below still runs in this call
                    // and reads deviceList and position as they stand.
                    startActivity(new Intent(this,MainActivity.class));
                    finish();
                    // position still names the device chosen by the tap or by auto-connect.
                    String deviceName = deviceList.get(position).getBleDevice().getName();
                    //配置软件设备型号
                    PFMuscleApplication.getInstance().getDeviceInfoBean().setBluetoothName(deviceList.get(position).getBleDevice().getName());//设置设备蓝牙名称
                    if (!TextUtils.isEmpty(deviceName)){
                        // Name prefixes set the application-wide device type. XY-PDJ-I- names are
                        // treated as EA, like XFT-0010EA-. A name matching none of them leaves the
                        // type as it was.
                        if (deviceName.startsWith("XFT-0010EA-")){
                            PFMuscleApplication.getInstance().getDeviceInfoBean().setDeviceType(DeviceType.EA);

                        }else if (deviceName.startsWith("XFT-0010EB-")){
                            PFMuscleApplication.getInstance().getDeviceInfoBean().setDeviceType(DeviceType.EB);
                        }else if (deviceName.startsWith("XFT-0010E-")){
                            PFMuscleApplication.getInstance().getDeviceInfoBean().setDeviceType(DeviceType.E0);
                        }
                        else if (deviceName.startsWith("XY-PDJ-I-")){
                            PFMuscleApplication.getInstance().getDeviceInfoBean().setDeviceType(DeviceType.EA);
                        }
                    }

                    // The MAC is looked up so that each one is stored only once. A new MAC is
                    // inserted with the device name, and connectDevices is reloaded to match the
                    // table.
                    List<ConnectDevice> connectDeviceList = PFMuscleApplication.getInstance().getDaoSession().getConnectDeviceDao().queryBuilder().where(ConnectDeviceDao.Properties.DeviceMac.eq(deviceList.get(position).getBleDevice().getMacAddress())).list();
                    if (connectDeviceList==null||connectDeviceList.size()==0){
                        ConnectDevice connectDevice=new ConnectDevice();
                        connectDevice.setDeviceMac(deviceList.get(position).getBleDevice().getMacAddress());
                        connectDevice.setDeviceName(deviceName);
                        PFMuscleApplication.getInstance().getDaoSession().getConnectDeviceDao().insert(connectDevice);
                        connectDevices = PFMuscleApplication.getInstance().getDaoSession().getConnectDeviceDao().loadAll();
                    }

                }
            }
        }
    }

}
