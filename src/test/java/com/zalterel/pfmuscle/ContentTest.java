/*
 * Robolectric tests for the content screens reached from the main screen: usage records, the help
 * tab's lists, about, contact us and feedback. Each test signs in through ProfileTest's helper,
 * then drives the shared AppHost by clicking views and calling view listeners directly. It waits
 * on host.runUntil, or on host.run for fixed steps, before asserting on views, started intents,
 * toasts, dialogs or the clipboard. After each test the host is closed and Glide is torn down.
 * Because close() does not reset RxJavaPlugins, any test that installs RxJava hooks must reset
 * them itself.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.start.AppHost;
import com.zalterel.pfmuscle.ui.activity.AboutActivity;
import com.zalterel.pfmuscle.ui.activity.FeedbackActivity;
import com.zalterel.pfmuscle.ui.activity.MainActivity;
import com.zalterel.pfmuscle.ui.activity.PolicyActivity;
import com.zalterel.pfmuscle.ui.activity.ProtocolActivity;
import com.zalterel.pfmuscle.ui.activity.UsageRecordActivity;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own host, and
     * close() releases it.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
        Glide.tearDown();
    }

    private Activity tab(int tab) {
        // Goes through ProfileTest to reach the main screen with the given tab selected, and
        // returns that activity so the tab's views can be found on it.
        return ProfileTest.mainScreen(host, tab);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type) {
        // Waits up to 5 s for an activity of this type to be on top; if it never appears, the
        // assertion message is the class's simple name.
        assertTrue(type.getSimpleName(), host.runUntil(5000, () -> type.isInstance(host.top())));
        return (T) host.top();
    }

    /**
     * Collects the text of the view titleId in each adapter position, read from the rows
     * ProfileTest.row lays out, in order; an empty adapter gives an empty list.
     */
    private static List<String> titles(RecyclerView list, int titleId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) ProfileTest.row(list, i).findViewById(titleId)).getText().toString());
        }
        return out;
    }

    /**
     * Every field but the name and the product type is fixed, and the sixth argument "4" is the
     * value the expanded row later shows as "Contraction: 4". blockingFirst waits for the
     * backend's answer, so the record exists before the screen asks for today's list.
     */
    private static void insertRecord(String token, String name, String pType) {
        NetWorkManager.getRequest().inserUsageRecords(token, "35", "200", "1", name, "5", "4", "20", pType)
                .compose(ResponseTransformer.handleResult()).blockingFirst();
    }

    /** Job 30: today's records listed (a row expands to its details), none on a picked earlier date, today again. */
    @Test
    public void usageRecordsOfTodayAndOfAPickedDate() {
        RegisterResponse user = ProfileTest.signIn(host, "Ivy");
        // Two records go in with type "EB" and one with "EA"; the list is expected to hold only
        // the two EB records, in the order they were inserted.
        insertRecord(user.getToken(), "晚风", "EB");
        insertRecord(user.getToken(), "Morning", "EB");
        insertRecord(user.getToken(), "细雨", "EA");
        tab(R.id.mainactivity_layout_tabMe).findViewById(R.id.mefragment_layout_records).performClick();
        UsageRecordActivity records = open(UsageRecordActivity.class);
        RecyclerView list = records.findViewById(R.id.usagerecordactivity_layout_recyclerView);
        assertTrue(host.runUntil(3000, () -> list.getAdapter().getItemCount() == 2));
        assertEquals("[Evening Breeze, Morning]", titles(list, R.id.usagerecordactivity_layout_item_title).toString());
        View row = ProfileTest.row(list, 0);
        // Rows start collapsed, and a click on the row makes its detail layout visible.
        assertEquals(View.GONE, row.findViewById(R.id.usagerecordactivity_layout_item_infoLy).getVisibility());
        row.performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.usagerecordactivity_layout_item_infoLy).getVisibility());
        assertEquals("Contraction: 4", ((TextView) row.findViewById(R.id.usagerecordactivity_layout_item_shrink)).getText().toString());

        // The calendar button must be clicked first so that the CalendarView is shown before a
        // date is picked.
        records.findViewById(R.id.usagerecordactivity_layout_calendar).performClick();
        CalendarView calendar = records.findViewById(R.id.usagerecordactivity_layout_calendarView);
        assertTrue(calendar.isShown());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // CalendarView has no public way to simulate a date tap, so the test reads the listener
        // from the private fields mDelegate and mOnDateChangeListener and calls it itself, just as
        // a real tap would.
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        host.run(300);
        // A picked day whose answer fails (the backend refuses the token) leaves no row of another day shown.
        PFMuscleApplication.getInstance().getRegisterResponse().setToken("expired");
        // Calendar.MONTH is zero-based, and it is passed unchanged because onSelectedDayChange
        // takes the same zero-based month.
        tap.onSelectedDayChange(calendar, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        host.run(500);
        // Checks child views rather than the adapter count, because what matters here is that no
        // row is on screen after the failed request.
        assertEquals(0, list.getChildCount());
        // The real token is put back before the calendar is opened again and the same day is
        // picked, so this second request succeeds and returns an empty day.
        PFMuscleApplication.getInstance().getRegisterResponse().setToken(user.getToken());
        records.findViewById(R.id.usagerecordactivity_layout_calendar).performClick();
        tap.onSelectedDayChange(calendar, yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        assertTrue(host.runUntil(3000, () -> records.findViewById(R.id.usagerecordactivity_layout_nodata).isShown()));
        assertEquals(0, list.getAdapter().getItemCount());

        records.findViewById(R.id.usagerecordactivity_layout_calendar).performClick();
        // Reopening the calendar and then pressing today reloads today's two records and hides the
        // calendar.
        records.findViewById(R.id.usagerecordactivity_layout_today).performClick();
        assertTrue(host.runUntil(3000, () -> list.getAdapter().getItemCount() == 2));
        assertFalse(calendar.isShown());
    }

    /** Job 31: the help tab's four lists come from the backend for the connected device's model (EB). */
    @Test
    public void helpTabListsForTheModel() {
        ProfileTest.signIn(host, "Lily");
        Activity main = tab(R.id.mainactivity_layout_tabHelp);
        RecyclerView list = main.findViewById(R.id.helpfragment_layout_recyclerView);
        // The first help list, with precaution titles, loads asynchronously, so the test waits for
        // its two rows; after each later tab click the counts and titles are asserted right away.
        assertTrue(host.runUntil(3000, () -> list.getAdapter().getItemCount() == 2));
        assertEquals("[Before use, Who should not use it]", titles(list, R.id.helpfragment_layout_item_precaution_title).toString());
        main.findViewById(R.id.helpfragment_layout_tabProblem).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Airbag leaks during evaluation", titles(list, R.id.helpfragment_layout_item_problem_title).get(2));
        main.findViewById(R.id.helpfragment_layout_tabManual).performClick();
        assertEquals("[Power on and connect, Pelvic floor evaluation]", titles(list, R.id.helpfragment_layout_item_manual_title).toString());
        main.findViewById(R.id.helpfragment_layout_tabGuide).performClick();
        assertEquals("[Step 1: charge, Step 2: start training]", titles(list, R.id.helpfragment_layout_item_guide_title).toString());

        // A main screen closed before its help requests fail (the network is down): no toast is made without a context.
        List<Throwable> unhandled = new CopyOnWriteArrayList<>();
        // Collects errors RxJava could not deliver to any subscriber; the test passes only if none
        // arrive.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        TestScheduler io = new TestScheduler();
        // With IO work routed to a TestScheduler, the help requests stay queued and do not run
        // until triggerActions, which lets the screen be destroyed first.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        host.start(new Intent(host.app, MainActivity.class)).findViewById(R.id.mainactivity_layout_tabHelp).performClick();
        host.run(300);
        // Removes the newest screen from host.screens and takes it through pause, stop and
        // destroy, so the queued requests outlive their activity.
        host.screens.remove(host.screens.size() - 1).pause().stop().destroy();
        // Port 1 on the loopback address is expected to refuse the connection, so the requests
        // released by triggerActions fail. The backend URL is restored right after, before the
        // looper runs the failure callbacks.
        System.setProperty("api.base.url", "http://127.0.0.1:1/lscis-api/api/");
        io.triggerActions();
        System.setProperty("api.base.url", AppHost.backend().baseUrl());
        host.run(500);
        // The hooks are reset before the assertion so that a failure cannot leave them in place
        // for later tests.
        RxJavaPlugins.reset();
        assertTrue(unhandled.toString(), unhandled.isEmpty());
    }

    /** Job 32: about shows the version, opens website, policy and agreement, copies e-mail and account on long press. */
    @Test
    public void aboutScreen() {
        ProfileTest.signIn(host, "Aster");
        tab(R.id.mainactivity_layout_tabMe).findViewById(R.id.mefragment_layout_about).performClick();
        AboutActivity about = open(AboutActivity.class);
        assertEquals("V1.0.0", ((TextView) about.findViewById(R.id.aboutactivity_layout_sfVersion)).getText().toString());
        about.findViewById(R.id.aboutactivity_layout_webLy).performClick();
        // getNextStartedActivity removes each intent as it returns it, so every check after a
        // click sees the intent that click started.
        Intent web = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.vendor.example", web.getDataString());
        about.findViewById(R.id.aboutactivity_layout_privateLy).performClick();
        assertEquals(PolicyActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        about.findViewById(R.id.aboutactivity_layout_useagree).performClick();
        assertEquals(ProtocolActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Long presses copy text to the system clipboard; each copy replaces the primary clip, so
        // each assertion reads only the latest value.
        about.findViewById(R.id.aboutactivity_layout_EmailLy).performLongClick();
        assertEquals("contact@vendor.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        about.findViewById(R.id.aboutactivity_layout_noPublicLy).performLongClick();
        assertEquals("VendorOfficial", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(about.getString(R.string.copied_hint), ShadowToast.getTextOfLatestToast());
    }

    /** Answers the system's permission screen as the user would. */
    private void answerPermission(Activity activity, int result) {
        // The runtime permission request shows up as a started activity with this action, which is
        // consumed here before the request itself is read.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(host.app).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, ask.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow app as well keeps later permission checks in line with the
            // result passed to the activity.
            shadowOf(host.app).grantPermissions(ask.requestedPermissions);
        }
        // Builds the result intent the platform would send back, holding one result for the single
        // permission that was asked for.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // dispatchRequestPermissionsResult is not public, so it is called through reflection; it
        // passes the request code and the results on to the activity's onRequestPermissionsResult.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, ask.requestCode), ClassParameter.from(Intent.class, answer));
    }

    /** Job 33: contact us asks for the call permission (denied: hint), then granted the call dialog dials. */
    @Test
    public void contactUsAsksPermissionThenDials() {
        ProfileTest.signIn(host, "Daisy");
        Activity main = tab(R.id.mainactivity_layout_tabMe);
        View contact = main.findViewById(R.id.mefragment_layout_contact);
        contact.performClick();
        // A refusal must give only the hint toast, and no contact dialog may have been created.
        answerPermission(main, PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.callpermission_hint), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        contact.performClick();
        answerPermission(main, PackageManager.PERMISSION_GRANTED);
        // Once permission is granted, the second click opens the contact dialog, and its call
        // button is expected to start ACTION_CALL and close the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.contactus_layout_call).performClick();
        Intent call = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0000-00000000", call.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Job 34: the Me tab's feedback row opens the feedback screen; empty content sends nothing, filled content is sent. */
    @Test
    public void feedbackIsSent() {
        ProfileTest.signIn(host, "Rue");
        tab(R.id.mainactivity_layout_tabMe).findViewById(R.id.mefragment_layout_feedback).performClick();
        FeedbackActivity feedback = open(FeedbackActivity.class);
        // Submitting with every field empty must give no toast and leave the screen open, even
        // after 500 ms.
        feedback.findViewById(R.id.feedbackactivity_layout_submit).performClick();
        host.run(500);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.feedbackactivity_layout_content)).setText("The probe feels cold");
        ((EditText) feedback.findViewById(R.id.feedbackactivity_layout_linkName)).setText("Rue Park");
        ((EditText) feedback.findViewById(R.id.feedbackactivity_layout_linkPhone)).setText("13700000000");
        feedback.findViewById(R.id.feedbackactivity_layout_submit).performClick();
        // Once all three fields are filled, submitting is expected to finish the screen and show
        // the saved hint.
        assertTrue(host.runUntil(3000, feedback::isFinishing));
        assertEquals(feedback.getString(R.string.saved_hint), ShadowToast.getTextOfLatestToast());
    }
}
