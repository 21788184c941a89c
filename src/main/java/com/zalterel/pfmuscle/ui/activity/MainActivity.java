/*
 * Shows the main screen as four swipeable pages tied to a row of radio-button tabs, and keeps the
 * connected device's versions, battery levels and charge state up to date. Each time the screen
 * resumes it posts six WRITE requests on the EventBus. Replies come back as InstructionEntity
 * events, and their values are stored in the shared DeviceInfoBean. The pager and the tab group
 * each have a listener that moves the other, so tab and page stay in step. Leaving by a double
 * back press or by destruction posts the 0x0F request; the back-press path also stops
 * BluetoothService and ends the process.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.polidea.rxandroidble2.RxBleConnection;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.adapter.FragmentPagerAdapter;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceBattery;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceVersion;
import com.zalterel.pfmuscle.service.BluetoothService;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.ui.fragment.EbTrainingFragment;
import com.zalterel.pfmuscle.ui.fragment.EvaluationFragment;
import com.zalterel.pfmuscle.ui.fragment.HelpFragment;
import com.zalterel.pfmuscle.ui.fragment.MeFragment;
import com.zalterel.pfmuscle.ui.fragment.TrainingFragment;
import com.zalterel.pfmuscle.view.ScrollCallback;
import com.zalterel.pfmuscle.view.ScrollViewPager;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements ScrollCallback {
    private ScrollViewPager mainactivity_layout_viewPager;
    /**
     * Page order is fixed by init(): evaluation at 0, training at 1, help at 2, me at 3. Both
     * switch statements in init() hard-code these same indices, so changing the order means
     * changing all three places together.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private RadioGroup mainactivity_layout_tabs_rg;

    /**
     * Locks or unlocks paging as one unit: swiping on the pager and tapping any tab are both
     * turned on or both turned off, so the user cannot change page by either route while it is
     * locked.
     */
    @Override
    public void callback(boolean scrollable) {
        mainactivity_layout_viewPager.setScrollable(scrollable);
        if (scrollable) {
            enableRadioGroup(mainactivity_layout_tabs_rg);
        } else {
            disableRadioGroup(mainactivity_layout_tabs_rg);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RxBleConnection.RxBleConnectionState rxBleConnectionState) {
        switch (rxBleConnectionState) {

        }
    }

    /**
     * Runs on the main thread. It dispatches on the reply's class and then on the first content
     * byte, which holds the same code that onResume sent. The later bytes carry the value, which
     * is written into the application-wide DeviceInfoBean for other screens to read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) {
        if (instructionEntity instanceof DeviceVersion) {
            DeviceVersion version = (DeviceVersion) instructionEntity;
            // Bytes 1 to 3 are read as signed ints and joined with dots; for example content
            // {0xA5, 1, 2, 3} stores host version "V1.2.3", and the same bytes after 0xA6 go to
            // the client version instead.
            if (version.getCommandContent()[0] == (byte) 0xA5) {
                StringBuffer buffer = new StringBuffer();

                buffer.append((int)version.getCommandContent()[1]).append(".");
                buffer.append((int)version.getCommandContent()[2]).append(".");
                buffer.append((int)version.getCommandContent()[3]);
                PFMuscleApplication.getInstance().getDeviceInfoBean().setHostVersion("V" + buffer.toString());
            } else if (version.getCommandContent()[0] == (byte) 0xA6) {
                StringBuffer buffer = new StringBuffer();

                buffer.append((int)version.getCommandContent()[1]).append(".");
                buffer.append((int)version.getCommandContent()[2]).append(".");
                buffer.append((int)version.getCommandContent()[3]);
                PFMuscleApplication.getInstance().getDeviceInfoBean().setClentVersion("V" + buffer.toString());
            }

        } else if (instructionEntity instanceof DeviceBattery) {
            DeviceBattery battery = (DeviceBattery) instructionEntity;
            // Only byte 1 is used, passed through as a raw byte: 0xA1 sets host battery, 0xA2
            // client battery and 0xA3 charge. Any other first byte changes nothing.
            if (battery.getCommandContent()[0] == (byte) 0xA1) {
                PFMuscleApplication.getInstance().getDeviceInfoBean().setHostBattery(battery.getCommandContent()[1]);
            } else if (battery.getCommandContent()[0] == (byte) 0xA2) {
                PFMuscleApplication.getInstance().getDeviceInfoBean().setClentBattery(battery.getCommandContent()[1]);
            } else if (battery.getCommandContent()[0] == (byte) 0xA3) {
                PFMuscleApplication.getInstance().getDeviceInfoBean().setCharge(battery.getCommandContent()[1]);
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws if the same subscriber is registered twice, so the check keeps a
        // repeated onCreate on this instance from failing.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setContentView(R.layout.mainactivity_layout);

        // initView must run before init because init uses the pager and tab group that initView
        // looks up.
        initView();
        init();
        initData();

    }

    private void initView() {
        mainactivity_layout_viewPager = findViewById(R.id.mainactivity_layout_viewPager);
        mainactivity_layout_viewPager.setScrollable(true);
        mainactivity_layout_tabs_rg = findViewById(R.id.mainactivity_layout_tabs_rg);
    }

    private void init() {
        fragments.add(new EvaluationFragment());
        // Any device type other than EB gets TrainingFragment at page 1; EB gets
        // EbTrainingFragment in the same slot.
        if (PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType() != DeviceType.EB) {
            fragments.add(new TrainingFragment());
        } else {
            fragments.add(new EbTrainingFragment());
        }
        fragments.add(new HelpFragment());
        fragments.add(new MeFragment());
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(
                getSupportFragmentManager(), fragments);
        mainactivity_layout_viewPager.setAdapter(adapter);
        // Only onPageSelected acts. It checks the tab that matches the new page, so a swipe also
        // moves the tab highlight; positions outside 0 to 3 are ignored.
        mainactivity_layout_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        mainactivity_layout_tabs_rg
                                .check(R.id.mainactivity_layout_tabEvaluation);

                        break;
                    case 1:
                        mainactivity_layout_tabs_rg
                                .check(R.id.mainactivity_layout_tabTraining);
                        break;
                    case 2:
                        mainactivity_layout_tabs_rg
                                .check(R.id.mainactivity_layout_tabHelp);
                        break;

                    case 3:
                        mainactivity_layout_tabs_rg
                                .check(R.id.mainactivity_layout_tabMe);
                        break;
                    default:
                        break;

                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Maps each tab id back to its page index; together with the page listener above this
        // keeps the selected tab and the visible page in step whichever one the user touches.
        mainactivity_layout_tabs_rg
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int id) {

                        switch (id) {
                            case R.id.mainactivity_layout_tabEvaluation:
                                mainactivity_layout_viewPager.setCurrentItem(0);
                                break;
                            case R.id.mainactivity_layout_tabTraining:
                                mainactivity_layout_viewPager.setCurrentItem(1);
                                break;
                            case R.id.mainactivity_layout_tabHelp:
                                mainactivity_layout_viewPager.setCurrentItem(2);
                                break;
                            case R.id.mainactivity_layout_tabMe:
                                mainactivity_layout_viewPager.setCurrentItem(3);
                                break;
                            default:
                                break;
                        }

                    }
                });
        // For non-EB devices the evaluation tab is hidden, although its page stays at index 0, and
        // the screen opens on the training tab and page 1 instead of the pager's default page 0.
        if (PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType() != DeviceType.EB) {
            mainactivity_layout_tabs_rg.findViewById(R.id.mainactivity_layout_tabEvaluation).setVisibility(View.GONE);
            mainactivity_layout_tabs_rg
                    .check(R.id.mainactivity_layout_tabTraining);
            mainactivity_layout_viewPager.setCurrentItem(1);
        }
    }

    private void initData() {


    }

    @Override
    protected void onResume() {
        // Each request is a WRITE event whose buffer comes from a PhoneRequest whose first byte is
        // the code and whose other two bytes are zero. The requests go out in order 0xA1 to 0xA6
        // on every resume, so the values are fetched again whenever the user comes back to this
        // screen.
        super.onResume();
        //下发获取主机电量的指令
        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        PhoneRequest phoneRequest = new PhoneRequest((byte) 0xA1, (byte) 0x00, (byte) 0x00);
        bluetoothEvent.setBuffer(phoneRequest.getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        //下发获取传感器A的指令
        bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        phoneRequest = new PhoneRequest((byte) 0xA2, (byte) 0x00, (byte) 0x00);
        bluetoothEvent.setBuffer(phoneRequest.getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        //下发获取充电器状态和剩余电量的指令
        bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        phoneRequest = new PhoneRequest((byte) 0xA3, (byte) 0x00, (byte) 0x00);
        bluetoothEvent.setBuffer(phoneRequest.getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        phoneRequest = new PhoneRequest((byte) 0xA4, (byte) 0x00, (byte) 0x00);
        bluetoothEvent.setBuffer(phoneRequest.getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        //下发获取主机版本的指令
        bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        phoneRequest = new PhoneRequest((byte) 0xA5, (byte) 0x00, (byte) 0x00);
        bluetoothEvent.setBuffer(phoneRequest.getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        phoneRequest = new PhoneRequest((byte) 0xA6, (byte) 0x00, (byte) 0x00);
        bluetoothEvent.setBuffer(phoneRequest.getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Emits five ticks, the first at once and then one every 20 ms, at 0, 20, 40, 60 and 80
        // ms. Each tick posts the same 0x0F WRITE request, so it is sent five times after the
        // activity is destroyed.
        Observable.intervalRange(0, 5, 0, 20, TimeUnit.MILLISECONDS).doOnNext(new Consumer<Long>() {
            @Override
            public void accept(Long tick) throws Exception {
                // Only the first tick finds this activity still registered; the later ticks skip
                // the unregister and just post.
                if (EventBus.getDefault().isRegistered(MainActivity.this)) {
                    EventBus.getDefault().unregister(MainActivity.this);
                }
                PhoneRequest phoneRequest = new PhoneRequest((byte) 0x0F, (byte) 0x00, (byte) 0x00);
                BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
                bluetoothEvent.setBuffer(phoneRequest.getBuffer());
                EventBus.getDefault().post(bluetoothEvent);
            }
        }).subscribe();
    }

    /**
     * Time of the last back press that showed the exit hint; it starts at 0, so the first press
     * always counts as more than 2000 ms ago.
     */
    private long mExitTime;  //退出程序的时间差


    @Override
    public void onBackPressed() {
        // Needs two presses within 2000 ms. A press at t=10000 ms shows the hint and stores 10000;
        // a second press at 11500 ms is 1500 ms later, so the app exits; a second press at 12500
        // ms is 2500 ms later, so the hint shows again and 12500 is stored.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, getString(R.string.exit_hint), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
            //断开蓝牙的指令
            PhoneRequest phoneRequest = new PhoneRequest((byte) 0x0F, (byte) 0x00, (byte) 0x00);
            BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
            bluetoothEvent.setBuffer(phoneRequest.getBuffer());
            EventBus.getDefault().post(bluetoothEvent);
            //停止蓝牙服务
            stopService(new Intent(MainActivity.this, BluetoothService.class));
            // Ends the whole process right after the service stop is requested, so work that would
            // run later in this process is not reached.
            System.exit(0);

        }
    }

    /**
     * Setting enabled on the RadioGroup alone does not reach its buttons, so each direct child is
     * disabled one by one; enableRadioGroup below does the reverse in the same way.
     */
    public void disableRadioGroup(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(false);
        }
    }

    public void enableRadioGroup(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            radioGroup.getChildAt(i).setEnabled(true);
        }
    }
}
