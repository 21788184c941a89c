/*
 * Robolectric tests for the Bluetooth path: scanning, the device list, connecting, the main shell,
 * device info, loss of the link, and the ways the app exits. Each test gets a fresh AppHost whose
 * host.device answers over BLE; the tests read the frames it received, or trigger disconnects,
 * switch-offs and extra frames. Scanning is observed through the shadow LE scanner, and other
 * trainers are added by sending crafted scan results to every active scan. Time-driven behaviour
 * runs on a TestScheduler installed as RxJava's computation scheduler, and after each test the
 * RxJava hooks are reset. System.exit is caught by a temporary SecurityManager.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalterel.pfmuscle.adapter.FragmentPagerAdapter;
import com.zalterel.pfmuscle.bean.ConnectDevice;
import com.zalterel.pfmuscle.bean.DeviceInfoBean;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.service.BluetoothService;
import com.zalterel.pfmuscle.start.AppHost;
import com.zalterel.pfmuscle.ui.activity.LoginActivity;
import com.zalterel.pfmuscle.ui.activity.MainActivity;
import com.zalterel.pfmuscle.ui.activity.MyDeviceActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceListActivity;
import com.zalterel.pfmuscle.ui.fragment.EbTrainingFragment;
import com.zalterel.pfmuscle.ui.fragment.TrainingFragment;

import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * The 128-bit service UUID that both the scan filter and the crafted advertisements carry.
     */
    private static final UUID SERVICE = UUID.fromString("721D12B9-3BBA-4D55-A71D-2C577FC0010E");

    @Rule
    public final TestName name = new TestName();
    /**
     * Created in open() rather than at the field, so that the device model property can be set
     * before AppHost is constructed.
     */
    private AppHost host;
    /**
     * Becomes the computation scheduler only when scanScreen(true) installs it; until
     * advanceTimeBy is called, its timers do not move.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void open() {
        // Only tests whose names start with "ea" get an EA device. The property is cleared right
        // after the host is built, so it affects only that construction.
        if (name.getMethodName().startsWith("ea")) {
            System.setProperty("device.model", "EA");
        }
        host = new AppHost();
        System.clearProperty("device.model");
    }

    @After
    public void close() {
        host.close();
        // Removes the scheduler and error handler hooks that some tests install, so they do not
        // carry into the next test.
        RxJavaPlugins.reset();
        Glide.tearDown();
    }

    private DeviceInfoBean info() {
        return PFMuscleApplication.getInstance().getDeviceInfoBean();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(adapter().getBluetoothLeScanner()).getActiveScans();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(View view, int id) {
        // Returns the resource id the ImageView's drawable was created from, which lets tests
        // compare it with R.mipmap icon ids.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Launch, skip sign-in: the scanning screen (null once it has opened the list); with a clock, the app's RxJava timers run on it from there. */
    private ScanDeviceActivity scanScreen(boolean clocked) {
        host.launch();
        assertTrue(host.runUntil(8000, () -> host.top() instanceof LoginActivity));
        if (clocked) {
            // Installed after the login screen is up but before skip is pressed, so that timers
            // created from the skip onward run on the virtual clock.
            RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        }
        host.top().findViewById(R.id.loginactivity_layout_skipLogin).performClick();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof ScanDeviceActivity || host.top() instanceof ScanDeviceListActivity));
        // When the scan finds a device quickly, the scanning screen may already have handed over
        // to the list, so the result can be null.
        return host.top() instanceof ScanDeviceActivity ? (ScanDeviceActivity) host.top() : null;
    }

    private ScanDeviceListActivity deviceList(int rows) {
        // Waits for both the list screen and the exact row count, since results can arrive after
        // the screen opens.
        assertTrue(host.runUntil(8000, () -> host.top() instanceof ScanDeviceListActivity
                && list(host.top()).getAdapter().getItemCount() == rows));
        return (ScanDeviceListActivity) host.top();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.scaningactivity_layout_deviceList);
    }

    private static View row(Activity screen, int position) {
        RecyclerView list = list(screen);
        // Without an explicit measure and layout the RecyclerView has no child views, and
        // findViewByPosition would return null; 1080×2000 gives room for the rows these tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private MainActivity connect() {
        // Uses the real clock, so that host.device is found and its single row can be tapped
        // through to the main screen.
        scanScreen(false);
        row(deviceList(1), 0).performClick();
        assertTrue(host.runUntil(8000, () -> host.top() instanceof MainActivity));
        return (MainActivity) host.top();
    }

    /** Another trainer nearby: its advertisement (service UUID, name) reaches every running scan. */
    private void nearby(String mac, String deviceName) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(deviceName);
        byte[] nameBytes = deviceName.getBytes(StandardCharsets.US_ASCII);
        // The buffer size is 5 header bytes, 16 UUID bytes and 2 bytes in front of the name, plus
        // the name itself; a 17-character name gives 23 + 17 = 40 bytes.
        ByteBuffer bytes = ByteBuffer.allocate(23 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian order writes the UUID's low 64 bits first. The length byte written before
        // the name counts the type byte that follows it, hence nameBytes.length + 1.
        bytes.put(new byte[]{2, 0x01, 0x06, 17, 0x07}).putLong(SERVICE.getLeastSignificantBits())
                .putLong(SERVICE.getMostSignificantBits()).put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        // An RSSI of -70 and the current elapsed time are used; they are only needed to build the
        // result.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes.array()), -70, SystemClock.elapsedRealtimeNanos());
        // The same result goes to every active scan callback, just as one advertisement would
        // reach each scan in progress.
        for (ShadowBluetoothLeScanner.ScanParams scan : scans()) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** How many request frames (code 0A) with this first byte the device has received. */
    private long requests(int what) {
        // The cast to byte matters for values above 0x7F: for example, 0xA1 becomes -95, which is
        // what a signed frame byte holds, so the comparison matches.
        return host.device.getFrames().stream().filter(f -> f[4] == 0x0A && f[5] == (byte) what).count();
    }

    private static Dialog dialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Each dialog these tests check must be non-cancelable, so the user can leave only through
        // its button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(text, ((TextView) dialog.findViewById(R.id.disconnect_layout_content)).getText().toString());
        return dialog;
    }

    /** Idles the main looper only (no screen or service started or stopped) until test holds or ms pass. */
    private static boolean idleUntil(long ms, java.util.function.BooleanSupplier test) {
        // Uses wall-clock time, and each pass advances the main looper by 50 ms and then sleeps 20
        // ms so that work on other threads can post results back.
        long end = System.currentTimeMillis() + ms;
        while (!test.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return test.getAsBoolean();
    }

    /** Thrown by System.exit while a test watches for it. */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Runs action with System.exit turned into Exit; returns the status the app exited with, or null. */
    private static Integer exitStatus(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        // Both checkPermission overloads allow everything, so only exit is intercepted and all
        // other checks go through while the manager is installed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }
        });
        try {
            action.run();
            return null;
        } catch (RuntimeException e) {
            // Walks the cause chain, since Exit can arrive wrapped by the code that ran the
            // action; any other exception is rethrown.
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof Exit) {
                    return ((Exit) t).status;
                }
            }
            throw e;
        } finally {
            // The previous manager is restored even when the action fails, so later code in the
            // JVM can exit normally.
            System.setSecurityManager(before);
        }
    }

    /** Job 11: the service scans for the trainer's UUID; 30 s countdown, then scan again; cancel (no device on). */
    @Test
    public void scanCountdownCancelAndAgain() {
        // With the device switched off nothing answers, so the scan runs until its countdown ends.
        host.device.switchOff();
        ScanDeviceActivity scan = scanScreen(true);
        host.run(200);
        assertTrue(shown(scan, R.id.scandeviceactivity_layout_scaLy));
        assertEquals(1, scans().size());
        assertEquals(new ParcelUuid(SERVICE), scans().get(0).scanFilters().get(0).getServiceUuid());
        // After 28 s of virtual time the retry button is still hidden; one more second brings the
        // countdown to its end, shows the button and stops the scan.
        clock.advanceTimeBy(28, TimeUnit.SECONDS);
        host.run(100);
        assertFalse(shown(scan, R.id.scandeviceactivity_layout_repeatScanBtn));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        host.run(100);
        assertTrue(shown(scan, R.id.scandeviceactivity_layout_repeatScanBtn));
        assertTrue(scans().isEmpty());

        scan.findViewById(R.id.scandeviceactivity_layout_repeatScanBtn).performClick();
        host.run(100);
        assertFalse(shown(scan, R.id.scandeviceactivity_layout_repeatScanBtn));
        assertEquals(1, scans().size());
        // A second scan started by the retry button is still running at 28 s, and cancelling it
        // stops it at once without leaving the screen.
        clock.advanceTimeBy(28, TimeUnit.SECONDS);
        host.run(100);
        assertEquals(1, scans().size());
        scan.findViewById(R.id.scandeviceactivity_layout_cancel).performClick();
        host.run(100);
        assertTrue(shown(scan, R.id.scandeviceactivity_layout_repeatScanBtn));
        assertTrue(scans().isEmpty());
        assertSame(scan, host.top());
    }

    /** Job 11: Bluetooth off before the scan, no location permission, location off: each tip; all on, the scan finds the device. */
    @Test
    public void scanChecksShowTips() {
        // Bluetooth is off before the screen opens, so the first tip is shown and no scan starts.
        shadowOf(adapter()).setEnabled(false);
        ScanDeviceActivity scan = scanScreen(true);
        assertTrue(shown(scan, R.id.scandeviceactivity_layout_scanErrorLy));
        assertFalse(shown(scan, R.id.scandeviceactivity_layout_scaLy));
        assertEquals(scan.getString(R.string.bluetooth_errorTip_1), text(scan, R.id.scandeviceactivity_layout_scanTip));
        scan.findViewById(R.id.scandeviceactivity_layout_scanBtn).performClick();
        // host.outside holds intents aimed outside the app; the scan button is expected to send
        // the system's request to turn Bluetooth on.
        assertTrue(host.runUntil(3000, () -> host.outside.stream()
                .anyMatch(i -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction()))));
        assertTrue(scans().isEmpty());

        shadowOf(adapter()).setEnabled(true);
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the app's timers on the virtual clock, the screen sees each changed setting only
        // after the clock moves and the host runs.
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        host.run(100);
        assertEquals(scan.getString(R.string.bluetooth_errorTip_2), text(scan, R.id.scandeviceactivity_layout_scanTip));
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        host.run(100);
        assertEquals(scan.getString(R.string.bluetooth_errorTip_3), text(scan, R.id.scandeviceactivity_layout_scanTip));
        assertTrue(shown(scan, R.id.scandeviceactivity_layout_scanErrorLy));
        assertTrue(scans().isEmpty());

        // Once Bluetooth, permission and location are all available, the scan starts and finds
        // host.device, which opens the list with one row.
        shadowOf(location).setLocationEnabled(true);
        clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        host.run(100);
        assertTrue(shown(scan, R.id.scandeviceactivity_layout_scaLy));
        assertFalse(shown(scan, R.id.scandeviceactivity_layout_scanErrorLy));
        deviceList(1);
    }

    /** Job 12: two trainers listed with their model icons; a tap connects, the handshake opens main; after a lost link the scan reconnects alone. */
    @Test
    public void deviceListConnectAndRemember() {
        scanScreen(false);
        ScanDeviceListActivity screen = deviceList(1);
        // This name and MAC belong to an EA trainer, so the second row is expected to carry the EA
        // icon, while host.device, an EB, has the EB icon.
        nearby("C8:FD:19:0E:20:EA", "XFT-0010EA-0E20EA");
        host.run(1200);
        deviceList(2);
        assertEquals(host.device.getName(), ((TextView) row(screen, 0).findViewById(R.id.scandevicelistactivity_layout_item_device)).getText().toString());
        assertEquals(R.mipmap.icon_device_eb, icon(row(screen, 0), R.id.scandevicelistactivity_layout_item_deviceIcon));
        View other = row(screen, 1);
        assertEquals("XFT-0010EA-0E20EA", ((TextView) other.findViewById(R.id.scandevicelistactivity_layout_item_device)).getText().toString());
        assertEquals(R.mipmap.icon_device_ea, icon(other, R.id.scandevicelistactivity_layout_item_deviceIcon));

        row(screen, 0).performClick();
        // The row shows its progress while connecting; the list is destroyed once the handshake
        // request, code 01, has opened the main screen.
        assertTrue(row(screen, 0).findViewById(R.id.scandevicelistactivity_layout_item_progress).getVisibility() == View.VISIBLE);
        assertTrue(host.runUntil(8000, () -> host.top() instanceof MainActivity));
        assertTrue(screen.isDestroyed());
        assertTrue(requests(0x01) >= 1);
        assertEquals(host.device.getName(), info().getBluetoothName());
        assertEquals(DeviceType.EB, info().getDeviceType());
        // The connected trainer is stored in the database as the one known device.
        List<ConnectDevice> known = PFMuscleApplication.getInstance().getDaoSession().getConnectDeviceDao().loadAll();
        assertEquals(1, known.size());
        assertEquals(DeviceStandIn.MAC, known.get(0).getDeviceMac());
        assertEquals(host.device.getName(), known.get(0).getDeviceName());

        MainActivity main = (MainActivity) host.top();
        host.device.disconnect();
        assertTrue(host.runUntil(3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.disconnect_layout_call).performClick();
        // The dialog's button leads back through scanning, which connects to the remembered
        // trainer without a tap; the count stays at 1, so reconnecting adds no second entry.
        assertTrue(host.runUntil(8000, () -> host.top() instanceof MainActivity && host.top() != main));
        assertEquals(1, PFMuscleApplication.getInstance().getDaoSession().getConnectDeviceDao().count());
    }

    /** Job 12: a link that drops before the handshake hides the row's progress; leaving the list mid-handshake stops asking. */
    @Test
    public void droppedOrLeftConnectAttempt() {
        scanScreen(true);
        ScanDeviceListActivity screen = deviceList(1);
        row(screen, 0).performClick();
        assertTrue(host.runUntil(8000, host.device::isConnected));
        // The link is dropped while the virtual clock is still frozen, so the handshake has not
        // been asked for.
        host.run(300);
        host.device.disconnect();
        assertTrue(host.runUntil(3000, () -> !host.device.isConnected()));
        host.run(300);
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.scandevicelistactivity_layout_item_progress).getVisibility());

        row(screen, 0).performClick();
        assertTrue(host.runUntil(8000, host.device::isConnected));
        host.run(300);
        screen.findViewById(R.id.scandevicelistactivity_layout_back).performClick();
        assertTrue(host.runUntil(3000, screen::isDestroyed));
        // Two seconds of virtual time, in 100 ms steps, give the abandoned attempt every chance to
        // send its handshake after the list is gone. The count covers the whole test, so any 01
        // frame from either attempt would fail it.
        for (int i = 0; i < 20; i++) {
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            host.run(30);
        }
        assertEquals(0, requests(0x01));
    }

    /** Slip 10.5: several scan results before the scanning screen is gone open the device list once. */
    @Test
    public void severalScanResultsOpenOneList() {
        host.device.switchOff();
        scanScreen(false);
        assertTrue(host.runUntil(3000, () -> scans().size() == 1));
        // The same MAC is advertised twice and a third trainer follows; all three arrive before
        // the scanning screen has gone.
        nearby("C8:FD:19:0E:30:EB", "XFT-0010EB-0E30EB");
        nearby("C8:FD:19:0E:30:EB", "XFT-0010EB-0E30EB");
        nearby("C8:FD:19:0E:40:EA", "XFT-0010EA-0E40EA");
        assertTrue(host.runUntil(3000, () -> host.top() instanceof ScanDeviceListActivity));
        host.run(500);
        // Counts the list screens in host.screens, so a second list opened by a later result would
        // fail this.
        assertEquals(1, host.screens.stream().filter(s -> s.get() instanceof ScanDeviceListActivity).count());
    }

    /** Job 13: four pages and the tabs in step; batteries and versions asked on each resume and stored. */
    @Test
    public void mainShellPagesTabsAndDeviceInfo() {
        MainActivity main = connect();
        ViewPager pager = main.findViewById(R.id.mainactivity_layout_viewPager);
        RadioGroup tabs = main.findViewById(R.id.mainactivity_layout_tabs_rg);
        FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(4, pages.getCount());
        assertTrue(pages.getItem(1) instanceof EbTrainingFragment);
        assertTrue(shown(main, R.id.mainactivity_layout_tabEvaluation));
        main.findViewById(R.id.mainactivity_layout_tabHelp).performClick();
        // The tab's RadioButton and the ViewPager are kept in step both ways: a tab click moves
        // the page, and a page change checks the tab.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertEquals(R.id.mainactivity_layout_tabMe, tabs.getCheckedRadioButtonId());
        pager.setCurrentItem(0);
        assertEquals(R.id.mainactivity_layout_tabEvaluation, tabs.getCheckedRadioButtonId());

        // The versions and batteries come back asynchronously from host.device's replies to
        // requests A1 to A6.
        assertTrue(host.runUntil(5000, () -> "V1.0.4".equals(info().getClentVersion())));
        assertEquals("V1.2.0", info().getHostVersion());
        assertEquals(3, info().getHostBattery());
        assertEquals(2, info().getClentBattery());
        assertTrue(info().isDeviceConnect());
        for (int what : new int[]{0xA1, 0xA2, 0xA3, 0xA4, 0xA5, 0xA6}) {
            assertTrue(requests(what) >= 1);
        }
        // Payload bytes 1F FA 50 hold "FFA5" at an odd place of the hex text: still one frame, and the link goes on.
        host.device.send(0x0E, 0xA5, 0x1F, 0xFA, 0x50);
        // 0x1F is 31, so the new host version starts with "V31.", which proves the frame was
        // parsed in full despite the FFA5 inside its hex text.
        assertTrue(host.runUntil(3000, () -> info().getHostVersion().startsWith("V31.")));
        long asked = requests(0xA1);
        // The battery is zeroed and the request count noted, so a resume of the main screen is
        // expected to send exactly one more A1 request and restore the battery to 3.
        info().setHostBattery(0);
        main.findViewById(R.id.mainactivity_layout_tabMe).performClick();
        host.run(300);
        main.findViewById(R.id.mefragment_layout_device).performClick();
        // Opening My device and going back pauses and then resumes the main screen, and that
        // resume is what sends the new request.
        assertTrue(host.runUntil(3000, () -> host.top() instanceof MyDeviceActivity));
        host.top().findViewById(R.id.mydeviceactivity_layout_back).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() == main));
        assertTrue(host.runUntil(5000, () -> info().getHostBattery() == 3));
        assertEquals(asked + 1, requests(0xA1));
    }

    /** Job 13: an EA trainer opens main on the training tab with the evaluation tab hidden. */
    @Test
    public void eaModelHidesEvaluationTab() {
        MainActivity main = connect();
        assertEquals(DeviceType.EA, info().getDeviceType());
        ViewPager pager = main.findViewById(R.id.mainactivity_layout_viewPager);
        assertEquals(View.GONE, main.findViewById(R.id.mainactivity_layout_tabEvaluation).getVisibility());
        // An EA trainer makes the main screen start on page 1, with that page showing
        // TrainingFragment rather than the EB one.
        assertEquals(R.id.mainactivity_layout_tabTraining, ((RadioGroup) main.findViewById(R.id.mainactivity_layout_tabs_rg)).getCheckedRadioButtonId());
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof TrainingFragment);
    }

    /** Job 14: a lost link and a switched-off device each show their dialog, which leads back to scanning. */
    @Test
    public void connectionLostAndDeviceOffLeadToScanning() {
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Installed before connecting, so that any error raised when the link drops is recorded.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        MainActivity main = connect();
        host.run(500);
        host.device.disconnect();
        assertTrue(host.runUntil(3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(info().isDeviceConnect());
        // An OnErrorNotImplementedException here would mean a subscription had no error handler
        // and the error went to RxJava's global handler.
        assertTrue(unhandled.toString(), unhandled.stream().noneMatch(e -> e instanceof OnErrorNotImplementedException));
        dialog("The device is not connected").findViewById(R.id.disconnect_layout_call).performClick();
        assertTrue(main.isFinishing());
        // The scan screen can hand on to the device list within one host step, so what the button started is checked.
        assertEquals(ScanDeviceActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(host.runUntil(8000, () -> host.top() instanceof MainActivity && host.top() != main));
        MainActivity again = (MainActivity) host.top();

        host.run(500);
        // A second connection is now dropped with a switch-off instead of a plain disconnect, and
        // it must show its own shutdown text.
        host.device.switchOff();
        assertTrue(host.runUntil(3000, () -> ShadowDialog.getLatestDialog().isShowing()));
        Dialog off = dialog(main.getString(R.string.device_shutdown));
        // After the dialog has been up for a while, the link and the stored flag are both expected
        // to show that nothing is connected.
        host.run(1500);
        assertFalse(host.device.isConnected());
        assertFalse(info().isDeviceConnect());
        off.findViewById(R.id.disconnect_layout_call).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof ScanDeviceActivity));
        assertTrue(again.isDestroyed());
        // With no device advertising after the switch-off, scanning stays on top instead of moving
        // on to a list.
        host.run(1000);
        assertTrue(host.top() instanceof ScanDeviceActivity);
    }

    /** Job 15: My device shows the model logo, the name and both versions; with no device connected, no versions. */
    @Test
    public void myDeviceShowsLogoNameVersions() {
        // Opened with no device connected, so both version sections must stay hidden. Going back
        // must then close the only screen.
        host.start(new Intent(host.app, MyDeviceActivity.class));
        host.run(500);
        assertFalse(shown(host.top(), R.id.mydeviceactivity_layout_hostInfo));
        assertFalse(shown(host.top(), R.id.mydeviceactivity_layout_clientInfo));
        host.top().findViewById(R.id.mydeviceactivity_layout_back).performClick();
        assertTrue(host.runUntil(3000, host.screens::isEmpty));

        MainActivity main = connect();
        main.findViewById(R.id.mainactivity_layout_tabMe).performClick();
        host.run(300);
        main.findViewById(R.id.mefragment_layout_device).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof MyDeviceActivity));
        Activity mine = host.top();
        // The window's decor view is passed because icon() searches a View rather than an
        // Activity.
        assertEquals(R.mipmap.icon_device_eb, icon(mine.getWindow().getDecorView(), R.id.mydeviceactivity_layout_deviceLogo));
        assertEquals(host.device.getName(), text(mine, R.id.mydeviceactivity_layout_deviceName));
        assertTrue(host.runUntil(5000, () -> shown(mine, R.id.mydeviceactivity_layout_hostInfo) && shown(mine, R.id.mydeviceactivity_layout_clientInfo)));
        assertEquals("V1.2.0", text(mine, R.id.mydeviceactivity_layout_hostVersion));
        assertEquals("V1.0.4", text(mine, R.id.mydeviceactivity_layout_clientVersion));
    }

    /** Job 16: back on main shows the hint, again after 2 s the hint again, again within 2 s tells the device, stops the service and exits. */
    @Test
    public void backTwiceExits() {
        MainActivity main = connect();
        host.run(500);
        int toasts = ShadowToast.shownToastCount();
        // Neither of the first two presses may exit: the second comes 2.1 s after the first, past
        // the 2 s window, so it shows the hint again.
        assertNull(exitStatus(main::onBackPressed));
        assertEquals(main.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
        host.run(2100);
        assertNull(exitStatus(main::onBackPressed));
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        host.run(300);
        // The third press is within 300 ms of the second, so it exits with status 0.
        assertEquals(Integer.valueOf(0), exitStatus(main::onBackPressed));
        assertTrue(main.isFinishing());
        // The exit notice, request 0F, must reach the device exactly once.
        assertTrue(idleUntil(3000, () -> requests(0x0F) == 1));
        host.run(300);
        assertTrue(host.services.isEmpty());
    }

    /** Job 17: a language change stops the service and exits. */
    @Test
    public void localeChangeStopsServiceAndExits() {
        scanScreen(false);
        assertTrue(host.services.containsKey(BluetoothService.class.getName()));
        host.app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // Idling the main looper delivers the locale broadcast, and the receiver's System.exit(0)
        // comes out here as the exit status.
        assertEquals(Integer.valueOf(0), exitStatus(() -> shadowOf(Looper.getMainLooper()).idle()));
        host.run(200);
        assertTrue(host.services.isEmpty());
    }
}
