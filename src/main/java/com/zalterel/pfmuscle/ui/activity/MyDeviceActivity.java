/*
 * Shows the connected device's logo, Bluetooth name and two firmware version strings, and closes
 * when back is tapped. onCreate registers with the default EventBus, binds the views, then posts
 * two Bluetooth write events, one built with first byte 0xA5 and one with 0xA6. Replies come back
 * as DeviceVersion events on the main thread; the first content byte chooses which version label
 * is filled. Each info row stays hidden until its label has text, and the subscription is removed
 * in onDestroy.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceVersion;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyDeviceActivity extends SlidrBaseActivity implements View.OnClickListener {
    private RelativeLayout mydeviceactivity_layout_hostInfo;
    private RelativeLayout mydeviceactivity_layout_clientInfo;
    private RelativeLayout mydeviceactivity_layout_resetLy;
    private ImageView mydeviceactivity_layout_deviceLogo;
    private ImageView mydeviceactivity_layout_back;
    private TextView mydeviceactivity_layout_clientVersion;
    private TextView mydeviceactivity_layout_hostVersion;
    private TextView mydeviceactivity_layout_deviceName;
    private TextView mydeviceactivity_layout_reset;
    /**
     * Dotted version strings, assigned only in onInstructionEntityEvent from the first three bytes
     * after the selector byte.
     */
    private String hostVerson,clientVerson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering happens before initData posts the requests, so replies that arrive
        // afterwards reach this subscriber; the isRegistered guard avoids registering the same
        // object twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.mydeviceactivity_layout);

        // Views are bound and the info rows hidden before any request goes out, so a reply never
        // updates an unbound view.
        initView();

        initData();
    }

    private void initView(){
        mydeviceactivity_layout_resetLy = findViewById(R.id.mydeviceactivity_layout_resetLy);
        mydeviceactivity_layout_reset = findViewById(R.id.mydeviceactivity_layout_reset);
        mydeviceactivity_layout_clientVersion = findViewById(R.id.mydeviceactivity_layout_clientVersion);
        mydeviceactivity_layout_hostVersion = findViewById(R.id.mydeviceactivity_layout_hostVersion);
        mydeviceactivity_layout_deviceName = findViewById(R.id.mydeviceactivity_layout_deviceName);
        mydeviceactivity_layout_deviceLogo = findViewById(R.id.mydeviceactivity_layout_deviceLogo);
        mydeviceactivity_layout_back = findViewById(R.id.mydeviceactivity_layout_back);
        mydeviceactivity_layout_hostInfo = findViewById(R.id.mydeviceactivity_layout_hostInfo);
        // Both info rows start invisible and only become visible in onInstructionEntityEvent once
        // their version label holds text.
        mydeviceactivity_layout_hostInfo.setVisibility(View.INVISIBLE);
        mydeviceactivity_layout_clientInfo = findViewById(R.id.mydeviceactivity_layout_clientInfo);
        mydeviceactivity_layout_clientInfo.setVisibility(View.INVISIBLE);

        mydeviceactivity_layout_back.setOnClickListener(this);
        mydeviceactivity_layout_resetLy.setOnClickListener(this);

        RippleUtil.rippleImageView(mydeviceactivity_layout_back);

        // The logo follows the device type stored in the application; a type other than EA, EB or
        // E0 leaves the image unchanged.
        if(PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType() == DeviceType.EA){
            mydeviceactivity_layout_deviceLogo.setImageResource(R.mipmap.icon_device_ea);
        }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType() == DeviceType.EB){
            mydeviceactivity_layout_deviceLogo.setImageResource(R.mipmap.icon_device_eb);
        }else if(PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType() == DeviceType.E0){
            mydeviceactivity_layout_deviceLogo.setImageResource(R.mipmap.icon_device_e);
        }
        // The name label is overwritten only when a non-empty Bluetooth name is stored.
        if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getDeviceInfoBean().getBluetoothName())) {
            mydeviceactivity_layout_deviceName.setText(PFMuscleApplication.getInstance().getDeviceInfoBean().getBluetoothName());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.mydeviceactivity_layout_back:
                finish();
                break;
            case R.id.mydeviceactivity_layout_resetLy:
                break;

        }
    }

    private void initData(){
        // Each request is a PhoneRequest of a selector byte and two zero bytes, wrapped in a WRITE
        // event for the Bluetooth side; a reply is matched back to its request by that same
        // selector byte in commandContent[0].
        BluetoothEvent hostVersionEvent = new BluetoothEvent(BluetoothType.WRITE);
        PhoneRequest hostVersionRequest = new PhoneRequest((byte) 0xA5, (byte) 0, (byte) 0);
        hostVersionEvent.setBuffer(hostVersionRequest.getBuffer());
        EventBus.getDefault().post(hostVersionEvent);

        BluetoothEvent clientVersionEvent = new BluetoothEvent(BluetoothType.WRITE);
        PhoneRequest clientVersionRequest = new PhoneRequest((byte) 0xA6, (byte) 0, (byte) 0);
        clientVersionEvent.setBuffer(clientVersionRequest.getBuffer());
        EventBus.getDefault().post(clientVersionEvent);
    }

    /**
     * MAIN delivery lets the handler set text and visibility on views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity){
        if(instructionEntity instanceof DeviceVersion){
            DeviceVersion deviceVersion = (DeviceVersion) instructionEntity;
            // Bytes 1 to 3 are joined as signed decimals, e.g. content {0xA5, 1, 2, 3} gives
            // hostVerson "1.2.3" and the label "V1.2.3"; a first byte of 0xA6 fills the client
            // label instead, and any other first byte changes no text.
            if(deviceVersion.getCommandContent()[0] == (byte)0xA5){
                hostVerson = deviceVersion.getCommandContent()[1]+"."+deviceVersion.getCommandContent()[2]+"."+deviceVersion.getCommandContent()[3];
                mydeviceactivity_layout_hostVersion.setText("V"+hostVerson);
            }else if(deviceVersion.getCommandContent()[0] == (byte)0xA6){
                clientVerson = deviceVersion.getCommandContent()[1]+"."+deviceVersion.getCommandContent()[2]+"."+deviceVersion.getCommandContent()[3];
                mydeviceactivity_layout_clientVersion.setText("V"+clientVerson);
            }
            // Both rows are re-checked on every DeviceVersion, so a row appears as soon as its own
            // reply arrives, whatever order the two replies come in.
            if(mydeviceactivity_layout_hostVersion.getText().toString().equals("")){
                mydeviceactivity_layout_hostInfo.setVisibility(View.INVISIBLE);
            }else{
                mydeviceactivity_layout_hostInfo.setVisibility(View.VISIBLE);
            }
            if(mydeviceactivity_layout_clientVersion.getText().toString().equals("")){
                mydeviceactivity_layout_clientInfo.setVisibility(View.INVISIBLE);
            }else{
                mydeviceactivity_layout_clientInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the bus from delivering further version events to this destroyed
        // activity and its views.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
