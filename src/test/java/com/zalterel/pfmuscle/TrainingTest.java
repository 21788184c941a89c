/*
 * Runs the training flows end to end against AppHost's simulated trainer, host.device. The trainer
 * records the frames, intensity and prescription it is sent, and it can lose its probe, electrode
 * or link or switch itself off. Helpers sign in, bring up the main screen or the prescription
 * list, open screens by polling the top activity, and read views, drawables and database rows.
 * Each test keeps its host and user in fields, so close can shut the host, clear the device.model
 * property and reset the RxJava hooks. prescription builds the bytes the trainer should hold, and
 * the usage test swaps the computation scheduler for a TestScheduler so a 20-minute countdown runs
 * at once.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalterel.pfmuscle.bean.DeviceInfoBean;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.bean.PrescriptionBeanDao;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.response.UsageResponse;
import com.zalterel.pfmuscle.start.AppHost;
import com.zalterel.pfmuscle.ui.activity.CustomPrescriptionActivity;
import com.zalterel.pfmuscle.ui.activity.LoginActivity;
import com.zalterel.pfmuscle.ui.activity.PrescriptionActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceActivity;
import com.zalterel.pfmuscle.ui.activity.TrainingActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    /**
     * Value views of the training tab in the order frequency, pulse, time, interval, work. This
     * matches CUSTOM_VALUES, so both lists compare against the same five strings.
     */
    private static final int[] TAB_VALUES = {R.id.trainingfragment_layout_frequency, R.id.trainingfragment_layout_pulse,
            R.id.trainingfragment_layout_time, R.id.trainingfragment_layout_interval, R.id.trainingfragment_layout_work};
    private static final int[] CUSTOM_VALUES = {R.id.customprescriptionactivity_layout_frequencyValue,
            R.id.customprescriptionactivity_layout_pulseValue, R.id.customprescriptionactivity_layout_timeValue,
            R.id.customprescriptionactivity_layout_intervalValue, R.id.customprescriptionactivity_layout_workValue};

    private AppHost host;
    private RegisterResponse user;

    @After
    public void close() {
        // The property is cleared here as well, in case a test failed between setting and clearing
        // it.
        System.clearProperty("device.model");
        // Drops the scheduler handler set by clocked, so later tests get the real computation
        // scheduler.
        RxJavaPlugins.reset();
        if (host != null) {
            host.close();
        }
    }

    /** Signed in, the device of the given model (null: EB) connected, the main screen on the training tab. */
    private Activity main(String model) {
        if (model != null) {
            // The model is set only while AppHost is built and is cleared right after, so it does
            // not reach later hosts. With null the EB default applies.
            System.setProperty("device.model", model);
        }
        host = new AppHost();
        System.clearProperty("device.model");
        // The returned user is kept for records(), which sends its token.
        user = ProfileTest.signIn(host, "Trainer");
        return ProfileTest.mainScreen(host, R.id.mainactivity_layout_tabTraining);
    }

    /** As main, on a later launch: the first one seeded the table, a new process reads the rows back from the database. */
    private Activity mainLater(String model) {
        // Uses the same property handling as main, but adds a first launch to sign-in and a close,
        // so the defaults are seeded before the signed-in start.
        System.setProperty("device.model", model);
        host = new AppHost();
        System.clearProperty("device.model");
        host.launch();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
        host.close();
        // detachAll empties the DAO's identity scope, so the training tab reads its rows back from
        // the database rather than reusing them from memory.
        PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().detachAll();
        user = ProfileTest.signIn(host, "Trainer");
        return ProfileTest.mainScreen(host, R.id.mainactivity_layout_tabTraining);
    }

    private Activity list() {
        // The training entry on the main screen's tab opens the prescription list.
        main(null).findViewById(R.id.evaluationfragment_layout_trainingLy).performClick();
        return open(PrescriptionActivity.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type) {
        // Polls the top activity for up to 5 s, with the class name as the failure message.
        assertTrue(type.getSimpleName(), host.runUntil(5000, () -> type.isInstance(host.top())));
        return (T) host.top();
    }

    private Activity train(View tap) {
        tap.performClick();
        return open(TrainingActivity.class);
    }

    /** The device stimulates and the screen shows the run (its button offers a pause). */
    private boolean running(Activity training) {
        // Both must hold at once: the device stimulates and the button reads pause, so the run has
        // started on both sides.
        return host.runUntil(5000, () -> host.device.isStimulating()
                && host.app.getString(R.string.pause).equals(text(training, R.id.trainingactivity_layout_pauseText)));
    }

    /** Pause, then back: the run is stopped and the screen closes. */
    private void leave(Activity training) {
        // Pausing first makes back act on a stopped run. The wait then needs both a different top
        // screen and stimulation off.
        training.findViewById(R.id.trainingactivity_layout_pauseBg).performClick();
        training.onBackPressed();
        assertTrue(host.runUntil(3000, () -> host.top() != training && !host.device.isStimulating()));
    }

    private boolean toast(int text) {
        // Waits up to 5 s for the latest toast to show the given string resource.
        return host.runUntil(5000, () -> host.app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Once the device counts as gone, a tap on the list opens the connect dialog (not the one before it), which leads to scanning. */
    private void tapLeadsToScanning(Activity list, RecyclerView rows) {
        // Waits for the app's DeviceInfoBean to report no connection, so the tap takes the
        // disconnected path.
        assertTrue(host.runUntil(3000, () -> !PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()));
        // Noting the latest dialog first lets the check below tell the connect dialog apart from
        // any dialog shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        ProfileTest.row(rows, 0).performClick();
        Dialog connect = ShadowDialog.getLatestDialog();
        assertNotSame(before, connect);
        assertTrue(connect.isShowing());
        connect.findViewById(R.id.disconnect_layout_call).performClick();
        // Checked before the host runs: a trainer still in range is found again at once, and the scan screen moves on.
        assertEquals(ScanDeviceActivity.class.getName(), shadowOf(list).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static List<String> values(Activity activity, int[] ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) {
            out.add(text(activity, id));
        }
        return out;
    }

    /**
     * The ring's value. In the usage test it equals elapsed seconds: 60 after 60 s.
     */
    private static float progress(Activity training) {
        return ((com.github.lzyzsd.circleprogress.DonutProgress) training.findViewById(R.id.trainingactivity_layout_progress)).getProgress();
    }

    private static int image(Activity activity, int id) {
        // Compares the resource id the drawable was created from, so icon checks do not depend on
        // bitmap contents.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads each row's title in adapter order; the custom tab's add row has an empty
            // title.
            out.add(text(ProfileTest.row(list, i), R.id.prescriptionactivity_layout_item_title));
        }
        return out;
    }

    /** Opens a parameter dialog, checks its scale, moves its seek bar, taps done; returns the value it showed. */
    private static String pick(Activity screen, int row, int max, int position) {
        // max checks the dialog's scale, and the value is read before done. For example, frequency
        // at position 8 of 12 shows 30, and pulse at 3 of 4 shows 250.
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.findViewById(R.id.setprscription_values_layout_seekBar);
        assertEquals(max, bar.getMax());
        bar.setProgress(position);
        String shown = text(dialog.getWindow().getDecorView(), R.id.setprscription_values_layout_values);
        dialog.findViewById(R.id.setprscription_values_layout_done).performClick();
        assertFalse(dialog.isShowing());
        return shown;
    }

    /** The stored prescription, read from the database (not the session's cache). */
    private static PrescriptionBean stored(String deviceType, int type, String name) {
        PrescriptionBeanDao dao = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao();
        // detachAll drops cached entities, so the query returns what was written to the database.
        // unique() expects a single row for the three columns.
        dao.detachAll();
        return dao.queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq(deviceType),
                PrescriptionBeanDao.Properties.Type.eq(type), PrescriptionBeanDao.Properties.PrescriptionName.eq(name)).unique();
    }

    /**
     * Builds the 10 bytes the trainer should hold: mode, pulse width as low then high byte,
     * frequency, contraction, relaxation, minutes, then three zeros. Width 300 (0x12C) gives 0x2C
     * then 0x01.
     */
    private static byte[] prescription(int mode, int width, int frequency, int contraction, int relaxation, int minutes) {
        return new byte[]{(byte) mode, (byte) width, (byte) (width >> 8), (byte) frequency, (byte) contraction,
                (byte) relaxation, (byte) minutes, 0, 0, 0};
    }

    /** Job 18: default and custom tabs from the database; a default one trains when connected, else the probe toast or the connect dialog. */
    @Test
    public void prescriptionList() {
        Activity list = list();
        RecyclerView rows = list.findViewById(R.id.prescriptionactivity_layout_recyclerView);
        // The default tab lists the nine EB defaults; row 2 is P3, with 20 minutes.
        assertEquals(Arrays.asList("P1", "P2", "P3", "P4", "P5", "P6", "P7", "P8", "P9"), titles(rows));
        assertEquals("20min", text(ProfileTest.row(rows, 2), R.id.prescriptionactivity_layout_item_time));
        list.findViewById(R.id.prescriptionactivity_layout_custom).performClick();
        // The custom tab holds only the add row until a custom prescription is saved.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertTrue(ProfileTest.row(rows, 0).findViewById(R.id.prescriptionactivity_layout_item_add).isShown());
        list.findViewById(R.id.prescriptionactivity_layout_default).performClick();

        Activity training = train(ProfileTest.row(rows, 2));
        assertTrue(running(training));
        assertEquals("P3", text(training, R.id.trainingactivity_layout_title));
        // P3 reaches the device as mode 0, width 100, frequency 20, contraction 2, relaxation 2
        // and 20 minutes.
        assertArrayEquals(prescription(0, 100, 20, 2, 2, 20), host.device.getPrescription());
        leave(training);

        // With the link up but no probe, a tap shows the probe tip and stays on the list instead
        // of training.
        host.device.loseProbe();
        host.run(500);
        ProfileTest.row(rows, 0).performClick();
        assertTrue(toast(R.string.disconnect_hostTip));
        host.run(300);
        assertSame(list, host.top());

        // A dropped link instead leads to the connect dialog and then to scanning.
        host.device.disconnect();
        tapLeadsToScanning(list, rows);
    }

    /** Job 19: a new custom prescription (C2) through the five dialogs, reset and saved; editing it saves at once and trains. */
    @Test
    public void customPrescription() {
        Activity list = list();
        RecyclerView rows = list.findViewById(R.id.prescriptionactivity_layout_recyclerView);
        list.findViewById(R.id.prescriptionactivity_layout_custom).performClick();
        ProfileTest.row(rows, 0).performClick();
        Activity edit = open(CustomPrescriptionActivity.class);
        // On a new custom prescription this button saves rather than starts.
        assertEquals("保存", text(edit, R.id.customprescriptionactivity_layout_pauseText));
        // Each pick sets one of the five values, in CUSTOM_VALUES order: frequency, pulse, time,
        // interval, work.
        assertEquals("30", pick(edit, R.id.customprescriptionactivity_layout_frequencyLy, 12, 8));
        assertEquals("200", pick(edit, R.id.customprescriptionactivity_layout_pulseLy, 4, 2));
        assertEquals("3", pick(edit, R.id.customprescriptionactivity_layout_timeLy, 4, 2));
        assertEquals("2", pick(edit, R.id.customprescriptionactivity_layout_intervalLy, 4, 1));
        assertEquals("15", pick(edit, R.id.customprescriptionactivity_layout_workLy, 25, 10));
        assertEquals(Arrays.asList("30", "200", "3", "2", "15"), values(edit, CUSTOM_VALUES));
        // Reset puts back 10, 100, 1, 5, 5 and drops every earlier pick.
        edit.findViewById(R.id.customprescriptionactivity_layout_reset).performClick();
        assertEquals(Arrays.asList("10", "100", "1", "5", "5"), values(edit, CUSTOM_VALUES));
        assertEquals("45", pick(edit, R.id.customprescriptionactivity_layout_frequencyLy, 12, 11));
        assertEquals("4", pick(edit, R.id.customprescriptionactivity_layout_timeLy, 4, 3));
        // Saving returns to the list and stores the row as EB, Type 1, named C2.
        edit.findViewById(R.id.customprescriptionactivity_layout_pauseLy).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() == list));
        PrescriptionBean saved = stored("EB", 1, "C2");
        // The shown values map to columns as follows: frequency to Frequency, pulse to Width, time
        // to Duration, interval to Stop and work to Time.
        assertEquals(Arrays.asList(45, 100, 4, 5, 5),
                Arrays.asList(saved.getFrequency(), saved.getWidth(), saved.getDuration(), saved.getStop(), saved.getTime()));
        // The add row stays first, followed by the saved C2.
        assertEquals(Arrays.asList("", "C2"), titles(rows));

        ProfileTest.row(rows, 1).performClick();
        Activity again = open(CustomPrescriptionActivity.class);
        assertEquals(Arrays.asList("45", "100", "4", "5", "5"), values(again, CUSTOM_VALUES));
        // Editing a saved custom prescription writes the change at once, with no save tap.
        assertEquals("250", pick(again, R.id.customprescriptionactivity_layout_pulseLy, 4, 3));
        assertEquals(250, stored("EB", 1, "C2").getWidth());
        // On a saved prescription the same button starts training.
        Activity training = train(again.findViewById(R.id.customprescriptionactivity_layout_pauseLy));
        assertTrue(running(training));
        assertEquals("C2", text(training, R.id.trainingactivity_layout_title));
        // Duration 4 goes out as contraction, Stop 5 as relaxation and Time 5 as minutes, after
        // mode 0, width 250 and frequency 45.
        assertArrayEquals(prescription(0, 250, 45, 4, 5, 5), host.device.getPrescription());
    }

    /** Job 20: the EB training tab: game shows the coming-soon toast; training tells the device e-stim mode and opens the list. */
    @Test
    public void ebTrainingTab() {
        Activity main = main(null);
        main.findViewById(R.id.evaluationfragment_layout_gameLy).performClick();
        assertEquals(host.app.getString(R.string.comesoon), ShadowToast.getTextOfLatestToast());
        // Only frames sent after this point count, so an earlier frame with the same start cannot
        // satisfy the check.
        int before = host.device.getFrames().size();
        main.findViewById(R.id.evaluationfragment_layout_trainingLy).performClick();
        open(PrescriptionActivity.class);
        // The expected start of the frame sent when the list opens; copyOf compares just its first
        // nine bytes.
        byte[] mode = {(byte) 0xFF, (byte) 0xA5, 6, 1, 2, 2, 0, 0, 0};
        assertTrue(host.runUntil(3000, () -> host.device.getFrames().subList(before, host.device.getFrames().size()).stream()
                .anyMatch(frame -> Arrays.equals(mode, Arrays.copyOf(frame, mode.length)))));
    }

    /** Job 21 (and the P1 mode slip): EA tab shows P1 (started at once with mode 1), P2, C1, C2 from the database; C1/C2 edits saved, C2 reset from default.json and started. */
    @Test
    public void trainingTabForOtherModels() {
        Activity main = mainLater("EA");
        // The EA main screen hides the evaluation tab.
        assertEquals(View.GONE, main.findViewById(R.id.mainactivity_layout_tabEvaluation).getVisibility());
        assertEquals(Arrays.asList("20", "150", "3", "3", "15"), values(main, TAB_VALUES));
        // P1 trains straight from the tab, with mode 1 in the first byte.
        Activity training = train(main.findViewById(R.id.trainingfragment_layout_start));
        assertTrue(running(training));
        assertArrayEquals(prescription(1, 150, 20, 3, 3, 15), host.device.getPrescription());
        leave(training);
        // P1's values are fixed: tapping frequency opens no dialog, so the latest dialog stays the
        // same one.
        Dialog none = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.trainingfragment_layout_frequencyLy).performClick();
        assertSame(none, ShadowDialog.getLatestDialog());

        main.findViewById(R.id.trainingfragment_layout_tabP2).performClick();
        assertEquals(Arrays.asList("35", "200", "2", "4", "20"), values(main, TAB_VALUES));
        main.findViewById(R.id.trainingfragment_layout_tabC1).performClick();
        assertEquals(Arrays.asList("25", "150", "3", "3", "15"), values(main, TAB_VALUES));
        // Position 12 of 12 gives 50, which is written at once to the EA Type 3 row.
        assertEquals("50", pick(main, R.id.trainingfragment_layout_frequencyLy, 12, 12));
        assertEquals(50, stored("EA", 3, "定制1").getFrequency());
        main.findViewById(R.id.trainingfragment_layout_tabC2).performClick();
        assertEquals(Arrays.asList("40", "250", "4", "4", "25"), values(main, TAB_VALUES));
        // On C2, work at position 0 shows 5 and pulse at 4 shows 300, and the stored Time becomes
        // 5.
        assertEquals("5", pick(main, R.id.trainingfragment_layout_workLy, 25, 0));
        assertEquals("300", pick(main, R.id.trainingfragment_layout_pulseLy, 4, 4));
        assertEquals(5, stored("EA", 4, "定制2").getTime());
        // The tip resets C2 to 40, 250, 4, 4, 25 and stores Time 25 again.
        main.findViewById(R.id.trainingfragment_layout_projectTip).performClick();
        assertEquals(Arrays.asList("40", "250", "4", "4", "25"), values(main, TAB_VALUES));
        assertEquals(25, stored("EA", 4, "定制2").getTime());
        training = train(main.findViewById(R.id.trainingfragment_layout_start));
        assertTrue(running(training));
        // C2 starts with mode 4, the same as its Type column. Width is 250, because the reset
        // undid the pulse 300.
        assertArrayEquals(prescription(4, 250, 40, 4, 4, 25), host.device.getPrescription());
        leave(training);
        main.findViewById(R.id.trainingfragment_layout_tabC1).performClick();
        // C1's edit outlived the session: its frequency still reads 50.
        assertEquals("50", text(main, R.id.trainingfragment_layout_frequency));
    }

    /** Job 22 (and the battery poll slip): start and countdown, intensity tap and hold, pause/continue, icons every 3 s set on the main thread, hold to end, device off. */
    @Test
    public void trainingSession() throws InterruptedException {
        Activity list = list();
        RecyclerView rows = list.findViewById(R.id.prescriptionactivity_layout_recyclerView);
        // Row 4 is P5: mode 0, width 150, frequency 30, contraction 2, relaxation 2 and 20
        // minutes.
        Activity training = train(ProfileTest.row(rows, 4));
        assertTrue(running(training));
        assertArrayEquals(prescription(0, 150, 30, 2, 2, 20), host.device.getPrescription());
        // The run starts at intensity 1, and the ring moves within 3 s.
        assertTrue(host.runUntil(3000, () -> "1".equals(text(training, R.id.trainingactivity_layout_current)) && progress(training) >= 2));

        View add = training.findViewById(R.id.trainingactivity_layout_adjust_add);
        add.performClick();
        add.performClick();
        training.findViewById(R.id.trainingactivity_layout_adjust_less).performClick();
        // From 1, two taps up and one down give 2, on both the device and the screen.
        assertTrue(host.runUntil(3000, () -> host.device.getIntensity() == 2 && "2".equals(text(training, R.id.trainingactivity_layout_current))));
        // Holding add keeps raising the intensity during the 2.2 s run; with the tap after it, the
        // level ends at 5.
        add.performLongClick();
        host.run(2200);
        add.performClick();
        assertTrue(host.runUntil(3000, () -> host.device.getIntensity() == 5 && "5".equals(text(training, R.id.trainingactivity_layout_current))));

        training.findViewById(R.id.trainingactivity_layout_pauseBg).performClick();
        // Pausing stops stimulation and sets the device's intensity to 0.
        assertTrue(host.runUntil(3000, () -> !host.device.isStimulating() && host.device.getIntensity() == 0));
        assertEquals(host.app.getString(R.string.continue_text), text(training, R.id.trainingactivity_layout_pauseText));
        float paused = progress(training);
        host.run(1500);
        // Progress stays frozen while paused and grows again after continue.
        assertEquals(paused, progress(training), 0);
        training.findViewById(R.id.trainingactivity_layout_pauseBg).performClick();
        assertTrue(running(training));
        assertTrue(host.runUntil(3000, () -> progress(training) > paused));

        // Sets host battery 1, client battery 3 and charging flag 1.
        host.device.setBatteries(1, 3, 1);
        DeviceInfoBean info = PFMuscleApplication.getInstance().getDeviceInfoBean();
        assertTrue(host.runUntil(4000, () -> info.getHostBattery() == 1 && info.getClentBattery() == 3 && info.getCharge() == 1));
        // The new levels are already in DeviceInfoBean, but the icon still shows the old level.
        assertEquals(R.mipmap.training_icon_battery_5, image(training, R.id.trainingactivity_layout_batteryStates));
        // Real time passes so the 3 s poll can fire; the icon must not have changed yet.
        Thread.sleep(3500);
        assertEquals(R.mipmap.training_icon_battery_5, image(training, R.id.trainingactivity_layout_batteryStates));
        host.run(300);
        // The icons change only once the host runs the main looper, so the poll hands its icon
        // update to the main thread.
        assertEquals(R.mipmap.training_charging_3, image(training, R.id.trainingactivity_layout_batteryStates));
        assertEquals(R.mipmap.training_icon_battery_cavity_3, image(training, R.id.trainingactivity_layout_cavityStates));

        View end = training.findViewById(R.id.trainingactivity_layout_controlEndLy);
        // For hold to end, a press released after 600 ms does not end the session, as checked 1.5
        // s later.
        end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        host.run(600);
        end.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 0, 0, 0));
        host.run(1500);
        assertSame(training, host.top());
        // A press that is never released ends the session within 4 s and returns to the list.
        end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(host.runUntil(4000, () -> host.top() == list));
        // Stimulation stops, and the last prescription the device got starts with 9.
        assertTrue(host.runUntil(3000, () -> !host.device.isStimulating() && host.device.getPrescription()[0] == 9));

        Activity again = train(ProfileTest.row(rows, 0));
        assertTrue(running(again));
        // A trainer that switches itself off mid-session brings the device-off tip and closes the
        // training screen.
        host.device.switchOff();
        assertTrue(toast(R.string.device_off));
        assertTrue(host.runUntil(3000, () -> host.top() == list));
    }

    /** Issue 14: once the trainer switched itself off during a session, the list's tap shows the connect dialog. */
    @Test
    public void switchOffEndsTheConnection() {
        Activity list = list();
        RecyclerView rows = list.findViewById(R.id.prescriptionactivity_layout_recyclerView);
        assertTrue(running(train(ProfileTest.row(rows, 2))));
        host.device.switchOff();
        assertTrue(host.runUntil(3000, () -> host.top() == list));
        // After the switch-off the app counts the trainer as disconnected, so the next tap leads
        // to scanning.
        tapLeadsToScanning(list, rows);
    }

    /** Job 22: electrode off and probe lost pause with their tips (no continue without the probe, its icon refreshed); a dropped link stops and leaves. */
    @Test
    public void trainingInterruptions() {
        Activity list = list();
        RecyclerView rows = list.findViewById(R.id.prescriptionactivity_layout_recyclerView);
        Activity training = train(ProfileTest.row(rows, 0));
        assertTrue(running(training));
        // Electrode off pauses the run: intensity goes to 0, the tip shows and the button offers
        // continue. Continue then resumes the run.
        host.device.dropElectrode();
        assertTrue(toast(R.string.disconnect_electrodeTip));
        assertTrue(host.runUntil(3000, () -> host.device.getIntensity() == 0));
        assertEquals(host.app.getString(R.string.continue_text), text(training, R.id.trainingactivity_layout_pauseText));
        training.findViewById(R.id.trainingactivity_layout_pauseBg).performClick();
        assertTrue(running(training));

        // Without the probe the run pauses, and the cavity icon shows it disconnected.
        host.device.loseProbe();
        assertTrue(toast(R.string.disconnect_hostTip));
        assertTrue(host.runUntil(5000, () -> image(training, R.id.trainingactivity_layout_cavityStates) == R.mipmap.training_icon_battery_cavity_disconnect));
        assertEquals(host.app.getString(R.string.continue_text), text(training, R.id.trainingactivity_layout_pauseText));
        int shown = ShadowToast.shownToastCount();
        // Continue is refused while the probe is missing: stimulation stays off, and exactly one
        // more toast appears.
        training.findViewById(R.id.trainingactivity_layout_pauseBg).performClick();
        host.run(1000);
        assertFalse(host.device.isStimulating());
        assertEquals(shown + 1, ShadowToast.shownToastCount());

        // A lost link ends the session and returns to the list, and the closed screen's Bluetooth
        // icon shows the loss.
        host.device.disconnect();
        assertTrue(host.runUntil(5000, () -> host.top() == list));
        assertEquals(R.mipmap.training_icon_bluetooth_diconnect, image(training, R.id.trainingactivity_layout_bluetoothStates));
    }

    private List<UsageResponse.ListBean> records() {
        // Fetches the signed-in user's EA usage records; blockingFirst waits for the first result.
        return NetWorkManager.getRequest().getUseRecords(user.getToken(), "1", null, "EA")
                .compose(ResponseTransformer.handleResult()).blockingFirst().getList();
    }

    /** Starts training from the tab, then runs the app's countdowns on the given clock. */
    private Activity clocked(Activity main, TestScheduler clock) {
        Activity training = train(main.findViewById(R.id.trainingfragment_layout_start));
        // The handler is set once the training screen is up. Countdowns it takes from the
        // computation scheduler after this point run on the test clock and advance only through
        // advanceTimeBy.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        assertTrue(running(training));
        return training;
    }

    /** Job 23 (and the relax/shrink slip): a 1-minute session sends no record; a full 20-minute one sends relax = stop, shrink = contraction. */
    @Test
    public void usageRecordOfLongSession() {
        Activity main = main("EA");
        main.findViewById(R.id.trainingfragment_layout_tabP2).performClick();
        TestScheduler clock = new TestScheduler();
        Activity training = clocked(main, clock);
        // 60 s on the test clock shows as progress 60.
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        host.run(300);
        assertEquals(60, progress(training), 0);
        // Leaving after one minute must post no usage record.
        leave(training);
        // The real scheduler comes back while the host runs, and the next clocked call sets the
        // same clock again.
        RxJavaPlugins.setComputationSchedulerHandler(null);
        host.run(500);
        assertEquals(0, records().size());

        Activity full = clocked(main, clock);
        // 1200 s = 20 × 60 is the whole session, so it ends by itself, returns to the main screen
        // and posts one record.
        clock.advanceTimeBy(1200, TimeUnit.SECONDS);
        assertTrue(host.runUntil(5000, () -> host.top() == main && records().size() == 1));
        UsageResponse.ListBean record = records().get(0);
        // P2's tab values are time 2 and interval 4, so relax_time carries the interval (4) and
        // shrink_time carries the time (2).
        assertEquals(Arrays.asList("细雨", "35", "200", "4", "2", "20"), Arrays.asList(record.getRecipel_name(),
                record.getFrequency(), record.getPulse_width(), record.getRelax_time(), record.getShrink_time(), record.getTrain_time()));
        assertTrue(full.isFinishing());
    }
}
