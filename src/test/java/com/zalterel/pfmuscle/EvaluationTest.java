/*
 * Drives the evaluation page end to end under Robolectric. Each scenario launches the app through
 * AppHost and goes from the login screen, through device scanning, to the main screen. It then
 * presses start and checks the page's hints, progress views and the frames that host.device
 * records. SoundPool is shadowed by Streams, which keeps stream ids and which of them are still
 * playing, so the tests can prove that a cue stopped. The helpers share main and page, which
 * evaluationPage sets (startWithoutDeviceLeadsToScan sets them directly). fragment, text, shows
 * and says all read those fields, so one of these must run first.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbagRespone;
import com.zalterel.pfmuscle.start.AppHost;
import com.zalterel.pfmuscle.ui.activity.EvaluationResultActivity;
import com.zalterel.pfmuscle.ui.activity.LoginActivity;
import com.zalterel.pfmuscle.ui.activity.MainActivity;
import com.zalterel.pfmuscle.ui.activity.PrescriptionActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceListActivity;
import com.zalterel.pfmuscle.ui.fragment.EvaluationFragment;
import com.zalterel.pfmuscle.util.TimeUtil;

import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Config below makes every SoundPool in these tests use the Streams shadow, which is why
 * sounds() can treat the extracted shadow as a Streams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvaluationTest.Streams.class)
public class EvaluationTest {

    /**
     * host owns the launched app and the device it talks to; close() releases it after each test.
     */
    private final AppHost host = new AppHost();
    /**
     * Stays null until evaluationPage or startWithoutDeviceLeadsToScan sets it, and fragment()
     * looks up fragments through it.
     */
    private Activity main;
    /**
     * The evaluation fragment's root view, captured once; text, shows and says search only inside
     * it.
     */
    private View page;

    /** SoundPool's streams as the platform numbers them (1, 2, ... per pool), and which still play. */
    @Implements(SoundPool.class)
    public static class Streams extends ShadowSoundPool {
        /**
         * Counts plays on this pool, so the first play returns 1, the second 2, and so on; tests
         * read it right after a cue to remember that cue's id.
         */
        int last;
        /**
         * Ids that were started and not yet paused.
         */
        final Set<Integer> playing = new HashSet<>();

        /**
         * Used from SDK 34 on; the superclass call is kept so its own record of played sounds
         * still runs, while the returned id comes from last.
         */
        @Implementation(minSdk = 34)
        @Override
        protected int _play(int sound, float left, float right, int priority, int loop, float rate, int player) {
            super._play(sound, left, right, priority, loop, rate, player);
            // The id is added before it is returned, so a later pause with that id finds it.
            playing.add(++last);
            return last;
        }

        @Implementation
        protected void pause(int stream) {
            // Pausing an unknown or already paused id changes nothing, because HashSet.remove just
            // returns false.
            playing.remove(stream);
        }

        @Implementation
        protected void autoPause() {
            // Empties the whole set, so a cue counts as stopped whether the app paused it alone or
            // paused everything.
            playing.clear();
        }
    }

    @After
    public void close() {
        host.close();
        // Resets Glide's process-wide instance so the next test's app starts with a fresh one.
        Glide.tearDown();
    }

    /** Not signed in: skip, scan, tap the device; the main screen opens on its evaluation page. */
    private void evaluationPage() {
        host.launch();
        // Each screen change gets 8000 ms; runUntil returning false fails the assert.
        assertTrue(host.runUntil(8000, () -> host.top() instanceof LoginActivity));
        host.top().findViewById(R.id.loginactivity_layout_skipLogin).performClick();
        // The wait also requires at least one row, since the tap below reads position 0.
        assertTrue(host.runUntil(8000, () -> host.top() instanceof ScanDeviceListActivity
                && ((RecyclerView) host.top().findViewById(R.id.scaningactivity_layout_deviceList)).getAdapter().getItemCount() > 0));
        RecyclerView list = host.top().findViewById(R.id.scaningactivity_layout_deviceList);
        // A RecyclerView has no child views until it is measured and laid out; this 1080 by 2000
        // pass makes findViewByPosition(0) return the first row instead of null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.getLayoutManager().findViewByPosition(0).performClick();
        assertTrue(host.runUntil(8000, () -> host.top() instanceof MainActivity));
        main = host.top();
        // A further 300 ms lets the main screen attach its fragments before the page view is read.
        host.run(300);
        page = fragment().getView();
    }

    private EvaluationFragment fragment() {
        // Searches the fragment list on each call instead of caching it, and fails the test if no
        // evaluation fragment is attached.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (f instanceof EvaluationFragment) {
                return (EvaluationFragment) f;
            }
        }
        throw new AssertionError("no evaluation page");
    }

    private Streams sounds() {
        // Reads the fragment's private soundPool field by reflection and returns its shadow.
        return Shadow.extract(ReflectionHelpers.getField(fragment(), "soundPool"));
    }

    private TextView text(int id) {
        return page.findViewById(id);
    }

    private boolean shows(int id) {
        // Checks only the view's own visibility, not its parents'.
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean says(int id, String text) {
        // A hidden view with the right text does not count, because it must also be visible and
        // match exactly.
        return shows(id) && text(id).getText().toString().equals(text);
    }

    /** Lets the app run, the device's clock (main looper) ahead of the app's own real-time timers, until test holds. */
    private void await(String what, BooleanSupplier test) {
        // The deadline is wall-clock time, so a phase that needs many looper steps still fails
        // after 20 s of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!test.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            // The condition is tested before the first step. Each round moves the main looper 250
            // ms of simulated time and then lets the host run 20 ms, so posted delays pass much
            // faster than real-time timers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            host.run(20);
        }
    }

    /** Whether the device received a frame with this code and content. */
    private boolean sent(int code, int... content) {
        // Frames are read with the code at index 4, content from index 5 and one byte after the
        // content. So sent(0x04, 1) matches only a 7-byte frame whose byte 4 is 0x04 and byte 5 is
        // 1.
        for (byte[] frame : host.device.getFrames()) {
            // Casting to byte makes values above 127 compare as the signed bytes stored in the
            // frame.
            boolean same = frame[4] == (byte) code && frame.length == content.length + 6;
            for (int i = 0; same && i < content.length; i++) {
                // The loop stops at the first differing byte, because same turns false.
                same = frame[5 + i] == (byte) content[i];
            }
            if (same) {
                return true;
            }
        }
        return false;
    }

    private boolean tabsEnabled() {
        RadioGroup tabs = main.findViewById(R.id.mainactivity_layout_tabs_rg);
        // Only the first and fourth tabs are checked, and both must be enabled to count as
        // unlocked.
        return tabs.getChildAt(0).isEnabled() && tabs.getChildAt(3).isEnabled();
    }

    private String string(int id) {
        return main.getString(id);
    }

    /** Start pressed: inflation shows, the tabs lock, the device is sent settings and evaluation mode. */
    private void start() {
        page.findViewById(R.id.evaluationfragment_layout_start_btn).performClick();
        // The asserts follow the click without giving the app any time, so they pass only if the
        // click handler itself locks the tabs and swaps the layouts.
        assertFalse(tabsEnabled());
        assertFalse(shows(R.id.evaluationfragment_layout_imageLy));
        assertTrue(says(R.id.evaluationfragment_layout_inflatableHint, string(R.string.evaluation_inflateding)));
    }

    /** Inflation done on the device's state 03 and request 20; the app answers request 20 and the 30 s phase starts. */
    private void inflated() {
        await("inflated", () -> says(R.id.evaluationfragment_layout_inflatableHint, string(R.string.evaluation_inflateded)));
        // Once the done hint shows, the donut must sit at exactly 50.
        assertEquals(50, ((DonutProgress) page.findViewById(R.id.evaluationfragment_layout_inflatableProgress)).getProgress(), 0);
        await("30 s", () -> says(R.id.evaluationfragment_layout_evluationHint, string(R.string.thirty_seconds_hint)));
        // sent searches the whole frame log, so frames sent at any time before this point satisfy
        // it.
        assertTrue(sent(0x02, 1, 0, 0, 0) && sent(0x04, 1) && sent(0x0A, 0x20, 0, 0));
    }

    /** Job 24: start, inflation, the device's states through the 30 s phase, both evaluations and rests, result. */
    @Test
    public void evaluationRunsToResult() {
        evaluationPage();
        start();
        inflated();
        // 130 does not fit a signed byte (it reads as -126), so the wait below shows that the
        // value reaches the donut as the unsigned 130.
        host.device.send(0x04, 0x04, 130);
        await("a pressure above 127", () -> ((DonutProgress) page.findViewById(R.id.evaluationfragment_layout_inflatableProgress)).getProgress() == 130);
        // Matches countdown text such as "27 s".
        await("30 s countdown", () -> shows(R.id.evaluationfragment_layout_progressBar)
                && text(R.id.evaluationfragment_layout_progressBarSecond).getText().toString().matches("\\d+ s"));
        await("hint 1", () -> says(R.id.evaluationfragment_layout_evluationHint, string(R.string.evaluation_hint_1)));
        await("5 4 3 2 1", () -> says(R.id.evaluationfragment_layout_countdownHint, "5"));
        await("first", () -> says(R.id.evaluationfragment_layout_progressBarSecond, string(R.string.relax_two_seconds)));
        // After the first evaluation, the overall bar must stand at exactly 1.
        assertEquals(1, ((ProgressBar) page.findViewById(R.id.evaluationfragment_layout_allProgressBar)).getProgress());
        // The rest hint starts with reset_text and a line break, and the countdown follows.
        await("rest", () -> text(R.id.evaluationfragment_layout_evluationHint).getText().toString().startsWith(string(R.string.reset_text) + "\n"));
        await("hint 2", () -> says(R.id.evaluationfragment_layout_evluationHint, string(R.string.evaluation_hint_2)));
        // Matches digits padded with spaces on both sides, such as " 7 ".
        await("rest ready", () -> text(R.id.evaluationfragment_layout_evluationHint).getText().toString().matches(" +\\d+ +"));
        // The second evaluation is shown by the hint being hidden while the centre arrow is
        // visible.
        await("second", () -> !shows(R.id.evaluationfragment_layout_evluationHint) && shows(R.id.evaluationfragment_layout_centerArrow));
        await("end", () -> says(R.id.evaluationfragment_layout_evluationHint, string(R.string.evaluation_result_hint)));
        // Taken while the end cue is the latest play, so the check after the result screen tests
        // that exact stream.
        int cue = sounds().last;
        await("result", () -> host.top() instanceof EvaluationResultActivity);
        Activity result = host.top();
        // For this scripted run, the result screen must show 5 and 4 as the two levels.
        assertEquals("5", ((TextView) result.findViewById(R.id.evaluationresultactivity_layout_flexLevelOne)).getText().toString());
        assertEquals("4", ((TextView) result.findViewById(R.id.evaluationresultactivity_layout_flexLevelTwo)).getText().toString());
        // The cue's id must have left playing, through pause or autoPause.
        assertFalse("the end cue still plays", sounds().playing.contains(cue));
        // Back on the main screen, the tabs are unlocked and the start image is visible again.
        assertTrue(tabsEnabled() && shows(R.id.evaluationfragment_layout_imageLy));
        // wasResourcePlayed does not check order, only that each cue played at least once; the
        // resource entry name becomes the failure message.
        for (int raw : new int[] {R.raw.inflatable_end, R.raw.thirty_seconds, R.raw.hint_1, R.raw.five_seconds_countdown,
                R.raw.relax, R.raw.rest_for_ten_seconds, R.raw.hint_2, R.raw.rest_for_ten_seconds_ready, R.raw.evaluation_end}) {
            assertTrue(main.getResources().getResourceEntryName(raw), sounds().wasResourcePlayed(raw));
        }
    }

    /** Job 24: a leak restarts inflation and the evaluation; a long leak aborts with a dialog and stops the cue. */
    @Test
    public void leakRestartsInflationLongLeakAborts() {
        evaluationPage();
        start();
        inflated();
        await("rest", () -> text(R.id.evaluationfragment_layout_evluationHint).getText().toString().startsWith(string(R.string.reset_text) + "\n"));
        // leak(false) here and leak(true) below give the two cases this test tells apart: a
        // restart of inflation, and an abort.
        host.device.leak(false);
        await("inflating again", () -> says(R.id.evaluationfragment_layout_inflatableHint, string(R.string.evaluation_inflateding))
                && !shows(R.id.evaluationfragment_layout_evluationHint));
        // Both texts are captured while inflation restarts, and the asserts below require them to
        // be unchanged 1.5 s later.
        String rest = text(R.id.evaluationfragment_layout_evluationHint).getText().toString();
        String phase = text(R.id.evaluationfragment_layout_progressBarSecond).getText().toString();
        // sent(0x04, 3) needs one such frame anywhere in the log, while count(0x04, 1) == 2 needs
        // the frame with first content 1 to have been sent twice, once at the first start and once
        // now.
        await("mode 03, then evaluation mode again", () -> sent(0x04, 3) && count(0x04, 1) == 2);
        host.run(1500);
        assertEquals("the rest countdown goes on", rest, text(R.id.evaluationfragment_layout_evluationHint).getText().toString());
        assertEquals(phase, text(R.id.evaluationfragment_layout_progressBarSecond).getText().toString());
        // The frame checks inside inflated also match old frames, so here only the hint waits show
        // the second inflation.
        inflated();
        await("hint 2", () -> says(R.id.evaluationfragment_layout_evluationHint, string(R.string.evaluation_hint_2)));
        // The id of the latest cue, remembered so the check after the long leak can test that
        // stream.
        int cue = sounds().last;
        host.device.leak(true);
        await("inflating again", () -> says(R.id.evaluationfragment_layout_inflatableHint, string(R.string.evaluation_inflateding)));
        assertFalse(tabsEnabled());
        // Moves the main looper 61 s in one step, so any delay posted for that long or less runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await("leak dialog", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // The dialog must show the air-leak text in its content view.
        assertEquals(string(R.string.device_air_leak), ((TextView) dialog.findViewById(R.id.disconnect_layout_content)).getText().toString());
        assertFalse("the playing cue goes on", sounds().playing.contains(cue));
        // Requires exactly three frames with code 0x04 and first content 3 by the time the dialog
        // is up.
        await("mode 03 on each leak", () -> count(0x04, 3) == 3);
        assertTrue(tabsEnabled() && shows(R.id.evaluationfragment_layout_imageLy) && !shows(R.id.evaluationfragment_layout_inflatableLy));
        // Tapping the dialog's call button must close it.
        dialog.findViewById(R.id.disconnect_layout_call).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Job 24: the link drops in a rest and the user goes back to scanning: the page's timers end with it. */
    @Test
    public void leavingInARest() {
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Errors that RxJava cannot deliver go into this list instead of the default handler, so a
        // timer that fires after its screen is gone shows up as an entry.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        evaluationPage();
        start();
        inflated();
        await("rest", () -> text(R.id.evaluationfragment_layout_evluationHint).getText().toString().startsWith(string(R.string.reset_text) + "\n"));
        host.device.disconnect();
        await("lost", () -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.disconnect_layout_call).performClick();
        // The dialog's button takes the user off the main screen, and the wait lasts until that
        // screen is destroyed.
        assertTrue(host.runUntil(3000, main::isDestroyed));
        // Another 2.5 s, so any timer still scheduled would fire and report.
        host.run(2500);
        // Reset before the assert, so a failure does not leave the handler installed for later
        // tests.
        RxJavaPlugins.reset();
        assertTrue(unhandled.toString(), unhandled.isEmpty());
    }

    /**
     * Unlike sent, matches only the code and the first content byte, whatever the frame's length;
     * a frame shorter than 6 bytes would throw here.
     */
    private int count(int code, int first) {
        int n = 0;
        for (byte[] frame : host.device.getFrames()) {
            if (frame[4] == (byte) code && frame[5] == (byte) first) {
                n++;
            }
        }
        return n;
    }

    /** Job 24: with no device connected, start offers the scan screen instead of inflating. */
    @Test
    public void startWithoutDeviceLeadsToScan() {
        // MainActivity is started directly, without scanning, so no device is connected when start
        // is pressed.
        PFMuscleApplication.getInstance().getDeviceInfoBean().setDeviceType(DeviceType.EB);
        main = host.start(new Intent(host.app, MainActivity.class));
        page = fragment().getView();
        page.findViewById(R.id.evaluationfragment_layout_start_btn).performClick();
        // No inflation begins: the start image stays and the tabs stay enabled.
        assertTrue(shows(R.id.evaluationfragment_layout_imageLy) && tabsEnabled());
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.disconnect_layout_call).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof ScanDeviceActivity));
        // The device's frame log must stay empty.
        assertTrue(host.device.getFrames().isEmpty());
    }

    /** Job 25: levels, result text and colour, date; evaluate again goes back; training opens the prescriptions. */
    @Test
    public void resultScreen() {
        // Run first so that main exists for the later check that "evaluate again" returns to it.
        evaluationPage();
        Activity result = host.start(new Intent(host.app, EvaluationResultActivity.class)
                .putExtra(EvaluationResultActivity.AIRBAG_RESPONE, new DeviceAirbagRespone((byte) 2, (byte) 4, (byte) 70, (byte) 48)));
        // From the bytes 2, 4, 70 and 48, the screen shows levels 2 and 4 with evaluation_result_4
        // in #4AB975.
        assertResult(result, "2", "4", R.string.evaluation_result_4, "#4AB975");
        // Compared with TimeUtil's own current-date string, so the test follows whatever format it
        // uses.
        assertEquals(TimeUtil.getCurDateStr(), ((TextView) result.findViewById(R.id.evaluationresultactivity_layout_time)).getText().toString());
        result.findViewById(R.id.evaluationresultactivity_layout_evaluation).performClick();
        // Must return to the same main screen instance, not a new one.
        assertTrue(host.runUntil(3000, () -> host.top() == main));
        result = host.start(new Intent(host.app, EvaluationResultActivity.class)
                .putExtra(EvaluationResultActivity.AIRBAG_RESPONE, new DeviceAirbagRespone((byte) 1, (byte) 0, (byte) 55, (byte) 50)));
        // From the bytes 1, 0, 55 and 50, the screen shows levels 1 and 0 with evaluation_result_1
        // in #881417.
        assertResult(result, "1", "0", R.string.evaluation_result_1, "#881417");
        result.findViewById(R.id.evaluationresultactivity_layout_training).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof PrescriptionActivity));
        // Opening the prescriptions finishes the result screen.
        assertTrue(result.isFinishing());
        // The device must receive the frame with code 0x02 and content 2, 0, 0, 0.
        assertTrue(host.runUntil(3000, () -> sent(0x02, 2, 0, 0, 0)));
    }

    /**
     * Both level views and the result text must share one colour; Color.parseColor turns "#RRGGBB"
     * into an opaque int that compares with getCurrentTextColor.
     */
    private static void assertResult(Activity result, String one, String two, int text, String colour) {
        int[] ids = {R.id.evaluationresultactivity_layout_flexLevelOne, R.id.evaluationresultactivity_layout_flexLevelTwo,
                R.id.evaluationresultactivity_layout_resultString};
        String[] texts = {one, two, result.getString(text)};
        for (int i = 0; i < 3; i++) {
            TextView view = result.findViewById(ids[i]);
            assertEquals(texts[i], view.getText().toString());
            assertEquals(Color.parseColor(colour), view.getCurrentTextColor());
        }
    }
}
