/*
 * Shows two tappable panels for choosing a training mode. The game panel only shows a long toast
 * with the comesoon string. The treatment panel posts a Bluetooth write request, built from a
 * PhoneSettings instruction, onto the default EventBus and then opens PrescriptionActivity.
 */
package com.zalterel.pfmuscle.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneSettings;
import com.zalterel.pfmuscle.ui.BaseFragment;
import com.zalterel.pfmuscle.ui.activity.PrescriptionActivity;

import org.greenrobot.eventbus.EventBus;

public class EbTrainingFragment extends BaseFragment implements View.OnClickListener {
    public static final String PRESCRIPTION_INFO = "prescriptionInfo";

    private RelativeLayout evaluationfragment_layout_gameLy;
    private RelativeLayout evaluationfragment_layout_trainingLy;

    private View rootView;

    private PrescriptionBean prescriptionBean;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in rootView and returned again on later calls, so inflation
        // and the click listener wiring happen only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ebtrainingfragment_layout, container, false);

            evaluationfragment_layout_gameLy = rootView.findViewById(R.id.evaluationfragment_layout_gameLy);
            evaluationfragment_layout_trainingLy = rootView.findViewById(R.id.evaluationfragment_layout_trainingLy);

            evaluationfragment_layout_gameLy.setOnClickListener(this);
            evaluationfragment_layout_trainingLy.setOnClickListener(this);
        }
        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            //游戏训练
            case R.id.evaluationfragment_layout_gameLy:
                Toast.makeText(getContext(), getString(R.string.comesoon), Toast.LENGTH_LONG).show();
                break;
            //电疗模式
            case R.id.evaluationfragment_layout_trainingLy:
                // The event is marked WRITE and carries the bytes that PhoneSettings produces from
                // its four byte arguments. The EventBus subscriber for BluetoothEvent performs the
                // send.
                BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
                //告知蓝牙模块，通知下位机，手机已在电疗训练模式
                PhoneSettings phoneSettings = new PhoneSettings((byte) 0x02,
                        (byte) 0x00,
                        (byte) 0x00,
                        (byte) 0x00);
                bluetoothEvent.setBuffer(phoneSettings.getBuffer());
                // The write request is posted to the bus before PrescriptionActivity is started.
                EventBus.getDefault().post(bluetoothEvent);
                startActivity(new Intent(getContext(), PrescriptionActivity.class));
                break;
        }
    }
}
