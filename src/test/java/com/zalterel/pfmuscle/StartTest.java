/*
 * Drives the app's start path through AppHost. The host launches activities, runs the main looper
 * for a set time or until a condition holds, and records open screens and started services. Each
 * test uses the host field, which close shuts after the test; calling host.close() and then launch
 * again acts as a later process start. The tests cover the consent dialog and its links, one-time
 * seeding of default prescriptions, sign-in by a stored token, skipping sign-in, and the policy
 * and agreement screens outside zh.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.zalterel.pfmuscle.bean.PrescriptionBeanDao;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.service.BluetoothService;
import com.zalterel.pfmuscle.start.AppHost;
import com.zalterel.pfmuscle.ui.activity.LoginActivity;
import com.zalterel.pfmuscle.ui.activity.PolicyActivity;
import com.zalterel.pfmuscle.ui.activity.ProtocolActivity;
import com.zalterel.pfmuscle.ui.activity.SplashActivity;
import com.zalterel.pfmuscle.util.SharedPrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own host, with no screens
     * or services carried over.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
    }

    /** Job 1: zh consent dialog; cancel closes and asks again, its two links open the documents, agree goes on. */
    @Test
    @Config(qualifiers = "zh")
    public void consentDialogCancelAgreeAndLinks() {
        assertTrue(host.launch() instanceof SplashActivity);
        // The top screen's texts open with the splash content and then a dialog, so consent is
        // asked before the start path goes on.
        assertTrue(AppHost.texts(host.top()).startsWith(" [PF Muscle] | dialog:"));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        first.findViewById(R.id.tv_dialog_cancel).performClick();
        // Cancel must close every screen and, as checked next, start no service.
        assertTrue(host.runUntil(3000, host.screens::isEmpty));
        assertTrue(host.services.isEmpty());

        // Cancelling stores nothing, so the second launch shows a new dialog instance.
        host.launch();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        TextView links = second.findViewById(R.id.tv_protocol);
        // Each link opens its document screen with the zh PDF. Back returns to the splash screen
        // with the dialog still up, so the next link can be tapped.
        assertTrue(openLink(links, "《隐私政策》") instanceof PolicyActivity);
        assertTrue(AppHost.texts(host.top()).contains("private_zh.pdf"));
        host.top().findViewById(R.id.protocolactivity_layout_back).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof SplashActivity));
        assertTrue(openLink(links, "《用户协议》") instanceof ProtocolActivity);
        assertTrue(AppHost.texts(host.top()).contains("policy_zh.pdf"));
        host.top().findViewById(R.id.protocolactivity_layout_back).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof SplashActivity));

        // Agreeing closes the dialog and goes on to sign-in; BluetoothService is started only
        // after this.
        second.findViewById(R.id.tv_dialog_agree).performClick();
        assertFalse(second.isShowing());
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
        assertTrue(host.services.containsKey(BluetoothService.class.getName()));
        host.close();
        host.launch();
        // After the relaunch the latest dialog is still the one agreed to, so no new consent
        // dialog was shown: agreement outlives the process.
        assertSame(second, ShadowDialog.getLatestDialog());
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
    }

    /**
     * Clicks the clickable span over the given title and returns the screen on top 300 ms later.
     */
    private Activity openLink(TextView text, String title) {
        Spanned spanned = (Spanned) text.getText();
        int at = spanned.toString().indexOf(title);
        // Querying from one past the start to one before the end picks only spans that overlap the
        // title's inside, not ones that merely touch its edges. For example, a 6-character title
        // at index 10 queries 11..15.
        ClickableSpan[] spans = spanned.getSpans(at + 1, at + title.length() - 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(at, spanned.getSpanStart(spans[0]));
        // The single span must cover the title exactly (10..16 in that example), so a tap anywhere
        // on the title opens the link.
        assertEquals(at + title.length(), spanned.getSpanEnd(spans[0]));
        spans[0].onClick(text);
        host.run(300);
        return host.top();
    }

    /** Job 2: the first launch seeds the defaults from default.json; a later launch inserts nothing. */
    @Test
    public void defaultPrescriptionsInsertedOnce() {
        host.launch();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
        PrescriptionBeanDao dao = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao();
        // There are 14 rows in all: 9 EB rows of Type 0, 1 EB row of Type 1, and one EA row for
        // each of Types 1 to 4.
        assertEquals(14, dao.count());
        assertEquals(9, dao.queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EB"),
                PrescriptionBeanDao.Properties.Type.eq(0)).count());
        assertEquals(1, dao.queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EB"),
                PrescriptionBeanDao.Properties.Type.eq(1)).count());
        for (int type = 1; type <= 4; type++) {
            assertEquals(1, dao.queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EA"),
                    PrescriptionBeanDao.Properties.Type.eq(type)).count());
        }
        host.close();
        host.launch();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
        // The relaunch reaches sign-in again with the count still 14, so the second start added no
        // rows.
        assertEquals(14, dao.count());
    }

    /** Job 3: a stored token signs in by loginByToken and opens scanning; no token or a stale one opens sign-in. */
    @Test
    public void autoSignInWithStoredToken() {
        // A first launch without a token runs the start path through to sign-in before any token
        // is stored.
        host.launch();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
        host.close();

        String phone = AccountTest.newPhone();
        RegisterResponse user = AccountTest.register(phone, "secret12");
        // The token is written under "tokenKey", where the start path reads it on the next launch.
        SharedPrefsUtil.putValue(host.app, "tokenKey", user.getToken());
        host.launch();
        // With a valid token the app signs in by itself, opens scanning and keeps a user with the
        // same phone and token.
        assertTrue(host.runUntil(5000, () -> AccountTest.scanning(host.top())));
        RegisterResponse kept = PFMuscleApplication.getInstance().getRegisterResponse();
        assertEquals(phone, kept.getPhone());
        assertEquals(user.getToken(), kept.getToken());
        host.close();

        // With the prefix the stored value no longer matches the issued token, and the app falls
        // back to sign-in.
        SharedPrefsUtil.putValue(host.app, "tokenKey", "stale" + user.getToken());
        host.launch();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
    }

    /** Job 8: skip sign-in opens scanning with no user and no token. */
    @Test
    public void skipSignIn() {
        host.launch();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
        Activity login = host.top();
        login.findViewById(R.id.loginactivity_layout_skipLogin).performClick();
        assertTrue(host.runUntil(3000, () -> AccountTest.scanning(host.top())));
        // Skipping finishes the sign-in screen, so back does not return to it.
        assertTrue(login.isFinishing());
        assertNull(PFMuscleApplication.getInstance().getRegisterResponse().getPhone());
        // The default "" comes back, so skipping stores no token, and the kept user has no phone.
        assertEquals("", SharedPrefsUtil.getValue(host.app, "tokenKey", ""));
    }

    /** Job 9: outside zh the policy and agreement screens show the English PDFs; back closes them. */
    @Test
    public void policyAndProtocolShowEnglishPdfs() {
        Context app = host.app;
        // There is no zh qualifier here, so the screens use the English PDFs.
        host.start(new Intent(app, PolicyActivity.class));
        assertTrue(AppHost.texts(host.top()).contains("private_en.pdf"));
        // The agreement screen is started on top of the policy screen, so back on it must return
        // to the policy screen.
        host.start(new Intent(app, ProtocolActivity.class));
        String texts = AppHost.texts(host.top());
        assertTrue(texts, texts.contains("policy_en.pdf") && texts.contains(app.getString(R.string.title_activity_useragree)));
        host.top().findViewById(R.id.protocolactivity_layout_back).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof PolicyActivity));
    }
}
