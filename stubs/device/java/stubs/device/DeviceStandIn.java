/*
 * Stand-in for the trainer device: the Bluetooth LE pelvic-floor trainer (host with its probe and airbag,
 * models EB, EA and E0) that the app pairs with. It replaces the real device under Robolectric, playing it
 * through Robolectric's Bluetooth shadows so that the app's own BluetoothService and RxAndroidBle run
 * unchanged: it advertises the trainer's service, accepts the GATT connection, reads the app's frames out of
 * the writes to its characteristic and answers by notifications, from what it receives and its own state.
 * Its scripted steps run on the main looper, so idling the main looper (idleFor) drives them.
 */
package stubs.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class DeviceStandIn {

    static final UUID SERVICE = UUID.fromString("721D12B9-3BBA-4D55-A71D-2C577FC0010E");
    static final UUID CHARACTERISTIC = UUID.fromString("81EB77BD-89B8-4494-8A09-7F83D986DDC7");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final String MAC = "C8:FD:19:0E:10:EB";

    /** Airbag pressure at which inflation is complete, and the pump's rise per second. */
    private static final int FULL = 50;
    private static final int PUMP_STEP = 10;
    /** How much the user's squeeze raises the airbag pressure in the phases that ask for one. */
    private static final int HOLD = 10;
    private static final int SQUEEZE = 15;
    private static final int QUICK = 12;
    /** Evaluation after the app's inflation-done request: pause before each state, as EvaluationFragment.testThread. */
    private static final int[][] WALK = {{2000, 0x04}, {6000, 0x05}, {30000, 0x06}, {4000, 0x07}, {6000, 0x08},
            {10000, 0x09}, {10000, 0x0A}, {3000, 0x0B}, {10000, 0x0C}, {15000, 0x0D}, {10000, 0x0E},
            {3000, 0x0F}, {1000, 0x10}};
    private static final long LONG_LEAK_MS = 61000;

    private static final Object SCRIPT = new Object();
    private static final Object LEAK = new Object();
    private static final Object ADVERTISE = new Object();
    private static final long ADVERTISING_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String name;
    private final BluetoothDevice device;
    private ScanResult advertisement;
    private ShadowBluetoothLeScanner scanner;
    /** Own instance of the characteristic for notifications, so the app's writes never touch its value. */
    private final BluetoothGattCharacteristic notifier =
            new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);

    // link
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean notifying;
    private boolean handshaken;
    private final ByteArrayOutputStream pieces = new ByteArrayOutputStream();
    private byte[] lastFrame;
    private boolean copyExpected;

    // device
    private boolean on = true;
    private boolean probe = true;
    private boolean stimulating;
    private int intensity;
    private byte[] prescription;
    private int hostBattery = 3;
    private int probeBattery = 2;
    private int charging = 0;
    private static final int[] HOST_VERSION = {1, 2, 0};
    private static final int[] PROBE_VERSION = {1, 0, 4};

    // airbag
    private boolean airbag;
    private boolean walking;
    private boolean leaking;
    private int pressure;
    private final List<Integer> evaluationPressures = new ArrayList<>();
    private int firstPeak;
    private int secondPeak;

    private final List<byte[]> frames = new ArrayList<>();

    private DeviceStandIn(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
        new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(notifier);
    }

    /**
     * As the phone's user would: grants the Bluetooth and location permissions, switches Bluetooth and location
     * on; then the device is switched on and advertises. The model comes from the system property device.model
     * (EB by default, EA or E0).
     */
    public static DeviceStandIn install(Application application) {
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        String model = System.getProperty("device.model", "EB");
        String prefix = "EA".equals(model) ? "XFT-0010EA-" : "E0".equals(model) ? "XFT-0010E-" : "XFT-0010EB-";
        DeviceStandIn standIn = new DeviceStandIn(adapter.getRemoteDevice(MAC), prefix + MAC.substring(12).replace(":", ""));
        standIn.advertise(adapter);
        return standIn;
    }

    private void advertise(BluetoothAdapter adapter) {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::connected);
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer bytes = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        bytes.put(new byte[]{2, 0x01, 0x06});
        bytes.put((byte) 17).put((byte) 0x07)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        bytes.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(bytes.array()), -58,
                SystemClock.elapsedRealtimeNanos());
        scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        handler.post(this::advertising);
    }

    /**
     * While on and not connected, every running scan whose filters match sees the advertisement. A link the
     * app has closed (the library may close it without a disconnect callback) is noticed here as lost.
     */
    private void advertising() {
        if (gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isClosed()) {
            linkLost(gatt);
        }
        if (on && gatt == null) {
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                        || scan.scanFilters().stream().anyMatch(filter -> filter.matches(advertisement)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
        }
        if (on) {
            handler.postAtTime(this::advertising, ADVERTISE, SystemClock.uptimeMillis() + ADVERTISING_MS);
        }
    }

    /** Runs inside the app's connectGatt: the device's GATT table, then the link comes up on the main looper. */
    private void connected(BluetoothGatt newGatt) {
        if (!on) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback library = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Link(library));
        handler.post(() -> {
            gatt = newGatt;
            app = library;
            shadowGatt.notifyConnection(MAC);
        });
    }

    /** Sees what the app does on the link, then hands each callback on to the app's library. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback library;

        Link(BluetoothGattCallback library) {
            this.library = library;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                handler.post(() -> linkLost(g));
            }
            library.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] piece = c.getValue().clone();
            handler.post(() -> received(g, piece));
            library.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean enable = CCCD.equals(d.getUuid()) && (d.getValue()[0] & 0x01) != 0;
            handler.post(() -> {
                if (g == gatt) {
                    notifying = enable;
                }
            });
            library.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            library.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            library.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            library.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            library.onDescriptorRead(g, d, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            library.onReliableWriteCompleted(g, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            library.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            library.onMtuChanged(g, mtu, status);
        }
    }

    private void linkLost(BluetoothGatt g) {
        if (g != gatt) {
            return;
        }
        gatt = null;
        app = null;
        notifying = false;
        handshaken = false;
        pieces.reset();
        lastFrame = null;
        copyExpected = false;
        stimulating = false;
        stopAirbag();
    }

    /** Frames out of the written pieces: FF A5, length L, 01, code, L-2 content bytes, check byte. */
    private void received(BluetoothGatt g, byte[] piece) {
        if (!on || g != gatt) {
            return;
        }
        pieces.write(piece, 0, piece.length);
        byte[] in = pieces.toByteArray();
        int at = 0;
        while (in.length - at >= 3) {
            if (in[at] != (byte) 0xFF || in[at + 1] != (byte) 0xA5) {
                at++;
                continue;
            }
            int size = (in[at + 2] & 0xFF) + 4;
            if (in.length - at < size) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(in, at, at + size);
            at += size;
            if ((byte) sum(frame, size - 1) == frame[size - 1]) {
                frameIn(frame);
            }
        }
        pieces.reset();
        pieces.write(in, at, in.length - at);
    }

    /** The app writes every frame twice: the second, equal copy is not a new command. */
    private void frameIn(byte[] frame) {
        if (copyExpected && Arrays.equals(frame, lastFrame)) {
            copyExpected = false;
            return;
        }
        lastFrame = frame;
        copyExpected = true;
        frames.add(frame);
        byte[] content = Arrays.copyOfRange(frame, 5, frame.length - 1);
        switch (frame[4]) {
            case 0x02: // settings: mode, intensity
                intensity = content[1] & 0xFF;
                send(0x01, 0x2A);
                break;
            case 0x03: // prescription
                prescription = content;
                send(0x01, 0x2B);
                break;
            case 0x04: // mode: 01 evaluation (airbag), 03 leave the airbag mode
                if (content[0] == 0x01) {
                    startAirbag();
                } else if (content[0] == 0x03) {
                    stopAirbag();
                }
                break;
            case 0x0A:
                request(content[0] & 0xFF);
                break;
            default: // 0x01: the app's answer to one of the device's requests
                break;
        }
    }

    private void request(int what) {
        switch (what) {
            case 0x01: // handshake, then the probe's state once per link
                send(0x01, 0x01);
                if (!handshaken) {
                    handshaken = true;
                    send(0x0A, 0x01, probe ? 1 : 0, 0);
                }
                break;
            case 0xA1:
                send(0x0B, 0xA1, hostBattery, 0);
                break;
            case 0xA2:
                send(0x0B, 0xA2, probeBattery, 0);
                break;
            case 0xA3:
                send(0x0B, 0xA3, charging, 0);
                break;
            case 0xA5:
                send(0x0E, 0xA5, HOST_VERSION[0], HOST_VERSION[1], HOST_VERSION[2]);
                break;
            case 0xA6:
                send(0x0E, 0xA6, PROBE_VERSION[0], PROBE_VERSION[1], PROBE_VERSION[2]);
                break;
            case 0xA8:
                stimulating = true;
                send(0x01, 0xA8);
                break;
            case 0xA9:
            case 0x0F: // the app stops stimulation, or leaves
                stimulating = false;
                break;
            case 0x20: // the app has seen the inflation complete: the evaluation runs
                if (airbag && !walking && pressure >= FULL) {
                    walk();
                }
                break;
            default:
                break;
        }
    }

    private void startAirbag() {
        handler.removeCallbacksAndMessages(SCRIPT);
        airbag = true;
        walking = false;
        pressure = 0;
        if (!leaking) {
            later(1000, this::pump);
        }
    }

    private void pump() {
        pressure = Math.min(FULL, pressure + PUMP_STEP);
        if (pressure < FULL) {
            send(0x04, 0x02, pressure);
            later(1000, this::pump);
        } else {
            send(0x04, 0x03, pressure);
            send(0x0A, 0x20, 0, 0);
        }
    }

    private void walk() {
        walking = true;
        evaluationPressures.clear();
        long at = 0;
        for (int[] step : WALK) {
            at += step[0];
            final int state = step[1];
            later(at, () -> state(state));
        }
    }

    /** One evaluation state; the user squeezes when the state asks for it. */
    private void state(int state) {
        int reading = pressure + (state == 0x05 ? HOLD : state == 0x08 ? SQUEEZE : state == 0x0C ? QUICK : 0);
        evaluationPressures.add(reading);
        if (state == 0x08) {
            firstPeak = reading;
        } else if (state == 0x0C) {
            secondPeak = reading;
        }
        send(0x04, state, reading);
        if (state == 0x0F) {
            send(0x0A, 0x2F, 0, 0);
            send(0x06, level(firstPeak), level(secondPeak), Collections.max(evaluationPressures),
                    Collections.min(evaluationPressures));
        } else if (state == 0x10) {
            airbag = false;
            walking = false;
        }
    }

    /** Flex level 0-5 from how far a squeeze lifted the pressure above the inflated airbag's. */
    private static int level(int peak) {
        return Math.max(0, Math.min(5, (peak - FULL) / 3));
    }

    private void stopAirbag() {
        handler.removeCallbacksAndMessages(SCRIPT);
        airbag = false;
        walking = false;
        pressure = 0;
    }

    private void later(long ms, Runnable step) {
        handler.postAtTime(step, SCRIPT, SystemClock.uptimeMillis() + ms);
    }

    /** A notification: the frame, sent twice (the app cuts a frame out when the next one's FF A5 arrives). */
    public void send(int code, int... content) {
        if (app == null || !notifying) {
            return;
        }
        byte[] frame = new byte[content.length + 6];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xA5;
        frame[2] = (byte) (content.length + 2);
        frame[3] = 0x01;
        frame[4] = (byte) code;
        for (int i = 0; i < content.length; i++) {
            frame[5 + i] = (byte) content[i];
        }
        frame[frame.length - 1] = (byte) sum(frame, frame.length - 1);
        for (int copy = 0; copy < 2; copy++) {
            notifier.setValue(frame.clone());
            app.onCharacteristicChanged(gatt, notifier);
        }
    }

    private static int sum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum & 0xFF;
    }

    // The user's hands. Call them on the main thread (a Robolectric test's thread).

    /** The user switches the device off: it tells the app (request 0F), stops advertising, and the link goes. */
    public void switchOff() {
        send(0x0A, 0x0F, 0, 0);
        on = false;
        stimulating = false;
        stopAirbag();
        handler.removeCallbacksAndMessages(LEAK);
        handler.removeCallbacksAndMessages(ADVERTISE);
        handler.postDelayed(this::disconnect, 1000);
    }

    /** The probe comes off the host: request 01 with state 0; stimulation stops. */
    public void loseProbe() {
        probe = false;
        stimulating = false;
        send(0x0A, 0x01, 0, 0);
    }

    /** An electrode comes off: request 11; stimulation stops. */
    public void dropElectrode() {
        stimulating = false;
        send(0x0A, 0x11, 0, 0);
    }

    /** The batteries run down or are charged: host 0-4, probe 0-3, charging 0 or 1, as answered from now on. */
    public void setBatteries(int host, int probe, int charging) {
        hostBattery = host;
        probeBattery = probe;
        this.charging = charging;
    }

    /**
     * The airbag leaks: the pressure is lost and the device asks for a new inflation (request 21). A long leak
     * lets no inflation hold for over a minute; then the device gives up (request 22) and leaves the airbag mode.
     */
    public void leak(boolean longLeak) {
        handler.removeCallbacksAndMessages(SCRIPT);
        walking = false;
        pressure = 0;
        send(0x0A, 0x21, 0, 0);
        if (longLeak) {
            leaking = true;
            handler.postAtTime(() -> {
                leaking = false;
                send(0x0A, 0x22, 0, 0);
                stopAirbag();
            }, LEAK, SystemClock.uptimeMillis() + LONG_LEAK_MS);
        }
    }

    /** The Bluetooth link drops (out of range). */
    public void disconnect() {
        if (gatt != null) {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            if (shadowGatt.isClosed()) {
                linkLost(gatt);
            } else {
                shadowGatt.notifyDisconnection(MAC);
            }
        }
    }

    // What tests can read.

    /** The app's frames as received, each command once (the app's second copy left out). */
    public List<byte[]> getFrames() {
        return frames;
    }

    public int getIntensity() {
        return intensity;
    }

    public boolean isStimulating() {
        return stimulating;
    }

    /** Content of the last prescription frame (10 bytes), or null. */
    public byte[] getPrescription() {
        return prescription;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public String getName() {
        return name;
    }
}
