/*
 * Runs a Bluetooth Low Energy link to one device as an Android service that is controlled through
 * EventBus. BluetoothEvent messages start or stop a scan, connect to a chosen scan result, queue a
 * frame to send, or disconnect. After connecting, it finds the write and notify characteristics of
 * the device service and appends every notification to a hex text buffer. It also starts a timer
 * that sends each queued frame twice and cuts one complete frame per tick out of that buffer at
 * the next FFA5 header. Cut frames are checksum-checked, turned into typed entities and posted
 * back on EventBus, as are scan results and connection states. The command queue and the hex
 * buffer are shared by the main, notification and timer threads, and a DISCONNECTED state or
 * disconnect() tears them all down.
 */
package com.zalterel.pfmuscle.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.zalterel.pfmuscle.bluetooth.BluetoothConstants;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.ScanResuleEvent;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneResponse;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbag;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbagCountdown;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbagRespone;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceBattery;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DevicePrescription;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceResponse;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceSerialNumber;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceSettings;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceVersion;
import com.zalterel.pfmuscle.util.ByteUtil;
import com.zalterel.pfmuscle.util.InstructionUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Not bindable, since onBind returns null, so other components reach it only by posting events; it
 * must be registered with EventBus before any request can take effect, which onCreate does.
 */
public class BluetoothService extends Service {

    /**
     * Created in onCreate and used only to start scans; connecting goes through the device of a
     * scan result instead.
     */
    private RxBleClient rxBleClient;
    /**
     * Holds the running scan; a new scan, a connect and a disconnect each dispose it first, so at
     * most one scan is active.
     */
    private Disposable scanDisposable;
    /**
     * Subscription that keeps the link open; disposing it closes the connection in RxAndroidBle,
     * which disconnect() and the DISCONNECTED handler rely on.
     */
    private Disposable connectDisposable;
    private Disposable notifyDisposable;
    /**
     * Timer that drains commands and parses commandBuffer; it is created only in the success
     * callback of service discovery.
     */
    private Disposable commandDisposable;
    /**
     * Connection-state listener; it disposes itself when it sees DISCONNECTED.
     */
    private Disposable connectStateDisposable;
    /**
     * Set when the link is established; writeToDevice writes nothing while it is null.
     */
    private RxBleConnection rxBleConnection;
    /**
     * Found during discovery: it must allow write with or without response and have WRITE_UUID.
     */
    private BluetoothGattCharacteristic writeBluetoothGattCharacteristic;
    /**
     * Found during discovery: it must support notify and have NOTIFY_UUID.
     */
    private BluetoothGattCharacteristic notifyBluetoothGattCharacteristic;
    // Queued on the main thread and sent from the timer's thread, so it is a concurrent deque.
    private ConcurrentLinkedDeque<byte[]> commands = new ConcurrentLinkedDeque<>();//要发送的数据
    /**
     * Holds the hex text of every received notification byte, two characters per byte, appended on
     * the notification thread and cut from the front by the timer; the case-sensitive search for
     * FFA5 depends on ByteUtil.bytesToHex producing that letter case.
     */
    private StringBuffer commandBuffer = new StringBuffer();//接收自设备的指令
    private Disposable writeDisposable;
    /**
     * Counts how many times the head of commands has been written; it goes 0, 1, then back to 0 as
     * each command goes out twice.
     */
    private int sendTimes = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration must happen here because every request to this service arrives as an event;
        // onDestroy undoes it.
        rxBleClient = RxBleClient.create(this);
        EventBus.getDefault().register(this);
        //适配android8.0启动服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "my_channel_01";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
           Notification notification = new NotificationCompat.Builder(this, CHANNEL_ONE_ID)
                                                              .setContentTitle("")
                                                              .setContentText("").build();
            // On Android 8.0 and later a foreground service needs a notification on a registered
            // channel, so the channel is created first and the service is then promoted with
            // notification id 1.
            startForeground(1,notification);
        }
    }

   @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears the link down before unregistering, so no queued or received data outlives the
        // service; after unregistering, no further BluetoothEvent reaches it.
        disconnect();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Runs on the main thread whatever thread posted the event, so the WRITE events that
     * handlerInstruction posts from the timer thread are delivered here later, not inline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BluetoothEvent event) {
        Log.d(TAG, "onMessageEvent: " + event.getBluetoothType());
        switch (event.getBluetoothType()) {
            case SCAN:
                scanDevice();
                break;
            // CANCLESCAN and STOPSCAN behave the same: both only stop a running scan and post
            // nothing.
            case CANCLESCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            case STOPSCAN:
                if (scanDisposable != null && !scanDisposable.isDisposed()) {
                    scanDisposable.dispose();
                }
                break;
            // The event must carry a scan result from an earlier scan; connecting stops that scan.
            case CONNECT:
                connectToDevice(event.getScanResult());
                break;
            case WRITE:
                // Adds to the tail while the timer takes from the head, so frames go out in the
                // order they were posted.
                commands.addLast(event.getBuffer());
                break;
            case DISCONNECT:
                disconnect();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts scanning: any previous scan is disposed so only one runs, then a low-latency scan
     * reports every advertisement whose service UUID matches SERVICE_UUID.
     */
    private void scanDevice() {
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        /**
         * 扫描设备
         */
        scanDisposable = rxBleClient.scanBleDevices(
                new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .build(),
                new ScanFilter.Builder()
                        .setServiceUuid(ParcelUuid.fromString(BluetoothConstants.SERVICE_UUID))
                        .build()
        ).subscribe(
                new Consumer<ScanResult>() {
                    @Override
                    public void accept(ScanResult scanResult) throws Exception {
                        // With CALLBACK_TYPE_ALL_MATCHES the same device can arrive many times;
                        // each result is posted as a ScanResuleEvent for listeners to show or pick
                        // from.
                        Log.d(TAG, "accept: " + scanResult.toString());
                        EventBus.getDefault().post(new ScanResuleEvent(scanResult));
                    }
                },
                new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A scan error ends the scan stream; it is posted as a ScanResuleEvent
                        // carrying the throwable instead of a result, so listeners must check
                        // which one they got.
                        throwable.printStackTrace();
                        EventBus.getDefault().post(new ScanResuleEvent(throwable));
                    }
                });

    }


    /**
     * Opens the link to the device of a scan result and wires up everything that depends on it:
     * the connection, service discovery, notifications, the command timer, and a state listener
     * that cleans up on DISCONNECTED.
     */
    private void connectToDevice(ScanResult scanResult) {
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        // establishConnection(true) asks RxAndroidBle for an auto-connect link, so the connection
        // can be made when the device becomes available rather than failing at once.
        connectDisposable = scanResult.getBleDevice()
                .establishConnection(true)
                .subscribe(new Consumer<RxBleConnection>() {
                    @Override
                    public void accept(RxBleConnection rxBleConnection) {
                        // Stored in the field for writeToDevice, which runs later from the timer.
                        BluetoothService.this.rxBleConnection = rxBleConnection;
                        // Discovery runs on each new connection; the characteristics are known,
                        // and the timer is started, only after it completes.
                        rxBleConnection.discoverServices()
                                .subscribe(new Consumer<RxBleDeviceServices>() {
                                    @Override
                                    public void accept(RxBleDeviceServices services) throws Exception {
                                        List<BluetoothGattService> bluetoothGattServices = services.getBluetoothGattServices();
                                        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
                                            // Only the service with SERVICE_UUID is searched; the
                                            // break after its characteristics ends the loop, so
                                            // later services are never examined.
                                            if (!bluetoothGattService.getUuid().equals(UUID.fromString(BluetoothConstants.SERVICE_UUID))) {
                                                continue;
                                            } else {
                                                List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
                                                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                                                    //写模式
                                                    if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 || (bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                                                        if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString(BluetoothConstants.WRITE_UUID))) {
                                                            writeBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                        }
                                                    }
                                                    //通知模式
                                                    if ((bluetoothGattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                                        if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString(BluetoothConstants.NOTIFY_UUID))) {
                                                            notifyBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                                            // Notifications start as soon as the notify
                                                            // characteristic is found, before the timer that
                                                            // reads their data exists.
                                                            notifyByDevice(rxBleConnection);
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // The first tick comes 240 ms after discovery and the rest
                                        // every 80 ms. The timer starts even if a characteristic
                                        // was not found; writeToDevice then writes nothing, but
                                        // the head command is still counted and removed after two
                                        // ticks.
                                        commandDisposable = Observable.interval(240L, 80L, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                                                                                                                                          @Override
                                                                                                                                          public void accept(Long tick) throws Exception {
                                                                                                                                              // 每条指令发送两次后移出队列
                                                                                                                                              byte[] command = commands.peekFirst();
                                                                                                                                              // The head is peeked, not polled, so it stays for
                                                                                                                                              // the next tick. For example, a frame queued before
                                                                                                                                              // the first tick is written at 240 ms and again at
                                                                                                                                              // 320 ms, removed then, and the next frame starts at
                                                                                                                                              // 400 ms.
                                                                                                                                              if (command != null) {
                                                                                                                                                  writeToDevice(command);
                                                                                                                                                  sendTimes++;
                                                                                                                                                  if (sendTimes >= 2) {
                                                                                                                                                      sendTimes = 0;
                                                                                                                                                      commands.pollFirst();
                                                                                                                                                  }
                                                                                                                                              }
                                                                                                                                              // 以下一个帧头 FFA5 为界取出一条完整指令
                                                                                                                                              // A header starts on a byte, that is at an even
                                                                                                                                              // place in the hex text; "FFA5" at an odd place is
                                                                                                                                              // payload.
                                                                                                                                              int next = commandBuffer.indexOf("FFA5", 4);
                                                                                                                                              // The search starts at character 4 so the header
                                                                                                                                              // expected at the front of the buffer is not
                                                                                                                                              // matched, and each odd hit is skipped by searching
                                                                                                                                              // again one character later. A frame is cut only
                                                                                                                                              // once the next header has arrived, so the newest
                                                                                                                                              // frame waits in the buffer until more data follows,
                                                                                                                                              // and at most one frame is handled per tick.
                                                                                                                                              while (next != -1 && next % 2 != 0) {
                                                                                                                                                  next = commandBuffer.indexOf("FFA5", next + 1);
                                                                                                                                              }
                                                                                                                                              // For example, with buffer text FFA5010203FFA5… next
                                                                                                                                              // is 10, so the five bytes FF A5 01 02 03 are handed
                                                                                                                                              // on and the buffer then starts at the second
                                                                                                                                              // header.
                                                                                                                                              if (next != -1) {
                                                                                                                                                  String instructionHex = commandBuffer.substring(0, next);
                                                                                                                                                  commandBuffer.delete(0, next);
                                                                                                                                                  Log.d(TAG, "NOTIFY:" + instructionHex);
                                                                                                                                                  // Parsing happens on the timer thread, so anything
                                                                                                                                                  // it posts reaches main-thread subscribers
                                                                                                                                                  // asynchronously.
                                                                                                                                                  handlerInstruction(ByteUtil.hexStringToByteArray(instructionHex));
                                                                                                                                              }
                                                                                                                                          }
                                                                                                                                      }
                                        );
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        // A discovery failure is only printed: no timer is
                                        // started, and the connection subscription stays in place.
                                        throwable.printStackTrace();
                                    }
                                });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A lost or failed link ends here; the state listener below reports it.
                        throwable.printStackTrace();
                    }
                });
        // Subscribed right after the connection request; every state change is posted on EventBus
        // as the RxBleConnectionState value itself.
        connectStateDisposable = scanResult.getBleDevice().observeConnectionStateChanges().subscribe(new Consumer<RxBleConnection.RxBleConnectionState>() {
            @Override
            public void accept(RxBleConnection.RxBleConnectionState rxBleConnectionState) throws Exception {
                EventBus.getDefault().post(rxBleConnectionState);
                // On DISCONNECTED, everything tied to this link is disposed, including this
                // listener, and the queue and hex buffer are emptied so stale frames are neither
                // sent nor parsed after a reconnect.
                if (rxBleConnectionState == RxBleConnection.RxBleConnectionState.DISCONNECTED) {
                    if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
                        notifyDisposable.dispose();
                    }
                    if (connectDisposable != null && !connectDisposable.isDisposed()) {
                        connectDisposable.dispose();
                    }
                    if (connectStateDisposable != null && !connectStateDisposable.isDisposed()) {
                        connectStateDisposable.dispose();
                    }
                    if (commandDisposable != null && !commandDisposable.isDisposed()) {
                        commandDisposable.dispose();
                    }
                    commandBuffer.setLength(0);
                    commands.clear();
                }
            }
        });
    }


    /**
     * Turns on notifications for the notify characteristic. setupNotification emits an inner
     * Observable once they are enabled, and the flatMap flattens it into a stream of raw
     * notification packets.
     */
    private void notifyByDevice(RxBleConnection rxBleConnection) {

        notifyDisposable = rxBleConnection.setupNotification(notifyBluetoothGattCharacteristic)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(new Function<Observable<byte[]>, ObservableSource<byte[]>>() {
                    @Override
                    public ObservableSource<byte[]> apply(Observable<byte[]> observable) {
                        return observable;
                    }
                })
                .subscribe(new Consumer<byte[]>() {
                    @Override
                    public void accept(byte[] ble_buffer) {
                        // Packets are stored as hex text with no framing, so a frame split over
                        // several notifications, or several frames in one packet, are separated
                        // later by the timer's FFA5 search.
                        commandBuffer.append(ByteUtil.bytesToHex(ble_buffer));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }


    /*写入数据到设备*/
    private void writeToDevice(byte[] buffer) {
        // Writes nothing until both a connection and a write characteristic exist, and the caller
        // is not told when a frame goes unwritten.
        if (rxBleConnection != null && writeBluetoothGattCharacteristic != null) {
            // Twenty bytes is the payload of one write at the default ATT MTU of 23. A 20-byte
            // frame is therefore one write, while a 21-byte frame is split by ByteUtil.splitBytes
            // with a size of 20.
            if (buffer.length > 20) {
                byte[][] splitArray = ByteUtil.splitBytes(buffer, 20);
                for (int i = 0; i < splitArray.length; i++) {
                    // Each piece is its own write, subscribed in loop order; a failed piece is
                    // only printed, and the remaining pieces are still written.
                    rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, splitArray[i])
                            .subscribe(new Consumer<byte[]>() {
                                @Override
                                public void accept(byte[] bytes) {
                                    // Logs the bytes that the library reports as written.
                                    Log.d(TAG, "WIRTE:" + ByteUtil.bytesToHex(bytes));
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    throwable.printStackTrace();
                                }
                            });
                }
            } else {
                rxBleConnection.writeCharacteristic(writeBluetoothGattCharacteristic, buffer)
                        .subscribe(new Consumer<byte[]>() {
                            @Override
                            public void accept(byte[] bytes) {
                                Log.d(TAG, "WIRTE:" + ByteUtil.bytesToHex(bytes));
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

    /**
     * Empties the queue and hex buffer first so nothing pending survives, then stops scanning,
     * notifications, the link and the timer. Each step checks for null and disposal, so a call
     * with no link, or a repeated call, disposes nothing twice.
     */
    private void disconnect() {
        commands.clear();
        commandBuffer.setLength(0);
        //关闭扫描
        if (scanDisposable != null && !scanDisposable.isDisposed()) {
            scanDisposable.dispose();
        }
        //停止通知
        if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
            notifyDisposable.dispose();
        }
        //断开连接
        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            connectDisposable.dispose();
        }
        // The state listener stays until the DISCONNECTED state it posts, and then disposes itself.
        //停止发送指令
        if (commandDisposable != null && !commandDisposable.isDisposed()) {
            commandDisposable.dispose();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, leaving EventBus events as its only input.
        return null;
    }

    private static final String TAG = "BluetoothService";


    /**
     * Checks one frame cut from commandBuffer, builds the entity for its command code and posts
     * that entity on EventBus. A bad checksum drops the frame, and any exception while parsing is
     * printed and the frame is dropped.
     */
    private void handlerInstruction(byte[] instruction) {
        try {
            /*指令校验*/
            InstructionEntity instructionEntity = new InstructionEntity(instruction);
            //接收到的数据校验位
            int checkCommand;
            //校验位计算的byte
            int instructionCheckCommand;
            // A negative received check value is shifted into 0 to 255, so a check byte read as
            // -16 becomes 240 and can be compared with the computed value mapped the same way.
            if (instructionEntity.getCheckCommand() < 0) {
                checkCommand = instructionEntity.getCheckCommand() + 256;
            } else {
                checkCommand = instructionEntity.getCheckCommand();
            }
            // The computed check comes from InstructionUtil.getCommandSum on the frame, with the
            // frame length minus one as its limit, and gets the same negative-to-unsigned shift.
            if (InstructionUtil.getCommandSum(instruction, instruction.length - 1) < 0) {
                instructionCheckCommand = InstructionUtil.getCommandSum(instruction, instruction.length - 1) + 256;
            } else {
                instructionCheckCommand = InstructionUtil.getCommandSum(instruction, instruction.length - 1);
            }
            // On a mismatch, both values are logged and nothing is posted.
            if (checkCommand != instructionCheckCommand) {
                Log.d("LOG", "error sum:" + InstructionUtil.getCommandSum(instruction, instruction.length - 1) + instructionEntity.getCheckCommand());
                return;
            }
            // Each known code replaces the generic entity with a typed one built from the command
            // content; an unknown code keeps the generic entity, which is still posted below.
            switch (instructionEntity.getCommandCode()) {
                case BluetoothConstants.ToPhone.COMMAND_RESPONSE://设备应答
                    instructionEntity = new DeviceResponse(instructionEntity.getCommandContent());
                    // The first content byte tells which phone frame is being acknowledged; only
                    // 0x2B and 0x2A are logged, and every acknowledgement is posted.
                    if (instructionEntity.getCommandContent()[0] == 0x2B) {
                        Log.d(TAG, "应答A3处方数据(B1-2b ");

                    } else if (instructionEntity.getCommandContent()[0] == 0x2A) {
                        Log.d(TAG, "应答A2设置数据(B1-2a) ");
                    }
                    break;
                case BluetoothConstants.ToPhone.COMMAND_SETTING://应答A2设置数据(B1-2 a)
                    instructionEntity = new DeviceSettings(instructionEntity.getCommandContent());
                    break;
                case BluetoothConstants.ToPhone.COMMAND_PRESCRIPTION://应答A3处方数据(B1-2 b)
                    instructionEntity = new DevicePrescription(instructionEntity.getCommandContent());
                    break;
                case BluetoothConstants.ToPhone.COMMAND_AIRBAG://发送气囊探头参数
                    instructionEntity = new DeviceAirbag(instructionEntity.getCommandContent());
                    // Reads content bytes 0 and 1; a shorter content throws, the catch below
                    // absorbs it, and nothing is posted for that frame.
                    Log.d("LOG", "发送气囊探头参数:状态" + instructionEntity.getCommandContent()[0] + " 压力：" + instructionEntity.getCommandContent()[1]);
                    break;
                case BluetoothConstants.ToPhone.COMMAND_AIRBAG_RESPONSE://发送气囊探头测试结果
                    Log.d("LOG", "发送气囊探头测试结果: ");
                    instructionEntity = new DeviceAirbagRespone(instructionEntity.getCommandContent());
                    break;
                case BluetoothConstants.ToPhone.COMMAND_AIRBAG_COUNTDOWN://发送气囊探头倒计时状态
                    Log.d("LOG", "发送气囊探头倒计时状态: ");
                    instructionEntity = new DeviceAirbagCountdown(instructionEntity.getCommandContent());
                    break;
                case BluetoothConstants.ToPhone.COMMAND_REQUEST://请求指令
                    instructionEntity = new DeviceRequest(instructionEntity.getCommandContent());

                    // Codes 0x01 and 0x11 need an answer. A PhoneResponse echoing the code is
                    // posted as a WRITE event, joins the queue through onMessageEvent on the main
                    // thread, and is sent twice like any other frame. The other listed codes are
                    // only logged.
                    if (instructionEntity.getCommandContent()[0] == 0x01) {
                        Log.d(TAG, "handlerInstruction: 应答腔内电极状态变更");
                        BluetoothEvent event = new BluetoothEvent(BluetoothType.WRITE);
                        event.setBuffer(new PhoneResponse((byte) 0x01).getBuffer());
                        EventBus.getDefault().post(event);
                    } else if (instructionEntity.getCommandContent()[0] == 0x11) {
                        Log.d(TAG, "handlerInstruction: 应答电极脱落");
                        BluetoothEvent event = new BluetoothEvent(BluetoothType.WRITE);
                        event.setBuffer(new PhoneResponse((byte) 0x11).getBuffer());
                        EventBus.getDefault().post(event);
                    } else if (instructionEntity.getCommandContent()[0] == 0x20) {
                        Log.d("LOG", "发送气囊充气完成: ");
                    } else if (instructionEntity.getCommandContent()[0] == 0x21) {
                        Log.d("LOG", "发送气囊漏气");
                    } else if (instructionEntity.getCommandContent()[0] == 0x22) {
                        Log.d("LOG", "发送气囊持续漏气超过1min，放弃充气，并进入退出气囊模式");
                    } else if (instructionEntity.getCommandContent()[0] == 0x2F) {
                        Log.d("LOG", "评估模式流程结束");
                    }
                    break;
                case BluetoothConstants.ToPhone.COMMAND_BATTERY://主机电量
                    instructionEntity = new DeviceBattery(instructionEntity.getCommandContent());
                    break;
                case BluetoothConstants.ToPhone.COMMAND_SERIAL_NUMBER://序列号
                    instructionEntity = new DeviceSerialNumber(instructionEntity.getCommandContent());
                    break;
                case BluetoothConstants.ToPhone.COMMAND_VERSION://版本信息
                    instructionEntity = new DeviceVersion(instructionEntity.getCommandContent());
                    break;
            }

            // Posted with its runtime type, so subscribers select frames by entity class.
            EventBus.getDefault().post(instructionEntity);


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private static byte[] byteMergerAll(byte[]... values) {
        int lengthByte = 0;
        for (int i = 0; i < values.length; i++) {
            lengthByte += values[i].length;
        }
        byte[] allBytes = new byte[lengthByte];
        int countLength = 0;
        for (int i = 0; i < values.length; i++) {
            byte[] b = values[i];
            System.arraycopy(b, 0, allBytes, countLength, b.length);
            countLength += b.length;
        }
        return allBytes;
    }

}
