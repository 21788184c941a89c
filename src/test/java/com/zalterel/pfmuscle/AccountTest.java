/*
 * Drives the real app through AppHost under Robolectric, against the local backend, to check the
 * account flows: sign-in, the country code picker, registration with its code countdown, password
 * reset, and log-out. Helpers register accounts straight through the network API, read the
 * verification codes the backend issued, type into fields, and poll with runUntil for screens or
 * toasts. close tears down the screens and services, then resets the RxJava hooks and Glide, so a
 * replaced scheduler or cached image state does not carry into the next test.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.start.AppHost;
import com.zalterel.pfmuscle.ui.activity.LoginActivity;
import com.zalterel.pfmuscle.ui.activity.MainActivity;
import com.zalterel.pfmuscle.ui.activity.NewPasswordActivity;
import com.zalterel.pfmuscle.ui.activity.ResetPasswordActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceListActivity;
import com.zalterel.pfmuscle.util.SharedPrefsUtil;
import com.zalterel.pfmuscle.view.LoginDialog;
import com.zalterel.pfmuscle.view.LogoutDialog;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own screens and services.
     * The backend is shared, because AppHost starts it once per process.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
        // register() installs a fake computation scheduler. Resetting it here restores the real
        // one even if that test fails before its own reset.
        RxJavaPlugins.reset();
        Glide.tearDown();
    }

    static String newPhone() {
        // nextInt's bound is exclusive, so the result runs from 13000000000 to 13999999998. It is
        // always eleven digits starting with 13, which makes a clash with an earlier run's account
        // unlikely.
        return String.valueOf(13_000_000_000L + new Random().nextInt(999_999_999));
    }

    static RegisterResponse register(String phone, String pwd) {
        // Requests a code of type 1, the type the register flow looks up later, then registers
        // with the last code the backend issued for that phone. blockingFirst throws the
        // ApiException if either call fails.
        NetWorkManager.getRequest().getVerCode("+86", phone, 1).compose(ResponseTransformer.handleResult()).blockingFirst();
        return NetWorkManager.getRequest().register(phone, pwd, AppHost.backend().lastVerCode(phone, 1))
                .compose(ResponseTransformer.handleResult()).blockingFirst();
    }

    private Activity login() {
        host.launch();
        // The first screen routes on a timer, so poll for up to 5 s until the sign-in screen is on
        // top.
        assertTrue(host.runUntil(5000, () -> host.top() instanceof LoginActivity));
        return host.top();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private boolean toastSays(String text) {
        // ShadowToast keeps the latest toast's text, and the match is exact, so it must equal the
        // backend's message.
        return host.runUntil(5000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static boolean scanning(Activity top) {
        // After sign-in the app lands on either scanning screen, so both count.
        return top instanceof ScanDeviceActivity || top instanceof ScanDeviceListActivity;
    }

    private void assertSignedIn(String phone) {
        assertTrue(host.runUntil(5000, () -> scanning(host.top())));
        RegisterResponse user = PFMuscleApplication.getInstance().getRegisterResponse();
        assertEquals(phone, user.getPhone());
        assertFalse(user.getToken().isEmpty());
        // The token must also be stored under tokenKey. logOutAndLoginDialog relies on that key:
        // with a token stored, launching skips sign-in.
        assertEquals(user.getToken(), SharedPrefsUtil.getValue(host.app, "tokenKey", ""));
    }

    /** Job 4: sign in; an empty password keeps the button off, a wrong one shows the backend's message. */
    @Test
    public void signIn() {
        String phone = newPhone();
        register(phone, "right123");
        Activity screen = login();
        type(screen, R.id.loginactivity_layout_phoneEditText, phone);
        // Only the phone has been typed, so the button must stay disabled.
        assertFalse(screen.findViewById(R.id.loginactivity_layout_loginBtn).isEnabled());
        type(screen, R.id.loginactivity_layout_passwordEditText, "wrong123");
        screen.findViewById(R.id.loginactivity_layout_loginBtn).performClick();
        // The wrong password leaves the sign-in screen on top.
        assertTrue(toastSays("Wrong password"));
        assertTrue(host.top() instanceof LoginActivity);
        type(screen, R.id.loginactivity_layout_passwordEditText, "right123");
        screen.findViewById(R.id.loginactivity_layout_loginBtn).performClick();
        assertSignedIn(phone);
        // A successful sign-in finishes the sign-in screen.
        assertTrue(screen.isFinishing());
    }

    /** Job 5: the picker fills both codes on the sign-in and register panes (English list) and the reset pane's. */
    @Test
    public void countryCodePicker() {
        Activity screen = login();
        screen.findViewById(R.id.loginactivity_layout_countryNum).performClick();
        // pick returns the label at that list index. Choosing on the sign-in pane must also fill
        // the register pane's code.
        assertEquals("United Kingdom", pick(5));
        assertEquals("+44", ((TextView) screen.findViewById(R.id.loginactivity_layout_countryNum)).getText().toString());
        assertEquals("+44", ((TextView) screen.findViewById(R.id.loginactivity_layout_regCountryNum)).getText().toString());
        // Switch to the register pane. Choosing there must also change the sign-in pane's code.
        screen.findViewById(R.id.loginactivity_layout_regText).performClick();
        screen.findViewById(R.id.loginactivity_layout_regCountryNum).performClick();
        assertEquals("Japan", pick(6));
        assertEquals("+81", ((TextView) screen.findViewById(R.id.loginactivity_layout_countryNum)).getText().toString());

        screen.findViewById(R.id.loginactivity_layout_forgetpassword).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof ResetPasswordActivity));
        Activity reset = host.top();
        reset.findViewById(R.id.loginactivity_layout_regCountryNum).performClick();
        // The reset screen shows its own list; only its own field is checked.
        assertEquals("中国香港", pick(1));
        assertEquals("+852", ((TextView) reset.findViewById(R.id.loginactivity_layout_regCountryNum)).getText().toString());
    }

    private String pick(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The label is read before the click, because confirming dismisses the dialog. run(100)
        // then lets the confirm handler's updates land.
        String label = String.valueOf(dialog.getListView().getAdapter().getItem(index));
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        return label;
    }

    /** Job 6: register: code with its 60 s countdown, a wrong code refused, password rules, then signed in. */
    @Test
    public void register() {
        Activity screen = login();
        // The TestScheduler stands in for the computation scheduler, so the countdown moves only
        // when the test advances the clock. It is installed before the click that starts the
        // countdown.
        TestScheduler clock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        screen.findViewById(R.id.loginactivity_layout_regText).performClick();
        TextView getCode = screen.findViewById(R.id.loginactivity_layout_getCheckCode);
        String phone = newPhone();
        // A four-digit phone keeps the get-code button off.
        type(screen, R.id.loginactivity_layout_regPhoneEditText, "1234");
        assertFalse(getCode.isEnabled());
        type(screen, R.id.loginactivity_layout_regPhoneEditText, phone);
        assertTrue(getCode.isEnabled());
        getCode.performClick();
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        host.run(100);
        // After 2 s of the fake clock the label reads 57s. Advancing 60 s more runs the countdown
        // out and restores both the label and the button.
        assertEquals("57s", getCode.getText().toString());
        assertFalse(getCode.isEnabled());
        clock.advanceTimeBy(60, TimeUnit.SECONDS);
        host.run(100);
        assertEquals("Get code", getCode.getText().toString());
        assertTrue(getCode.isEnabled());
        // The real schedulers come back here. The code request went out on io, so poll the backend
        // until it has recorded a code.
        RxJavaPlugins.reset();
        assertTrue(host.runUntil(5000, () -> AppHost.backend().lastVerCode(phone, 1) != null));

        TextView next = screen.findViewById(R.id.loginactivity_layout_regNextBtn);
        String code = AppHost.backend().lastVerCode(phone, 1);
        // Pick a six-digit code that is sure to differ from the real one.
        String wrong = code.equals("000000") ? "111111" : "000000";
        type(screen, R.id.loginactivity_layout_checkCodeEditText, wrong);
        assertFalse(next.isEnabled());
        // Next stays disabled until the check view is clicked, even with a code typed.
        screen.findViewById(R.id.loginactivity_layout_check).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        assertTrue(toastSays("Wrong verification code"));
        type(screen, R.id.loginactivity_layout_checkCodeEditText, code);
        next.performClick();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof NewPasswordActivity));
        setPassword(host.top(), "pass2024");
        assertSignedIn(phone);
    }

    private void setPassword(Activity screen, String password) {
        TextView done = screen.findViewById(R.id.newpasswordactivity_layout_doneBtn);
        // Neither 5 characters nor 21 characters enable done, and neither does a mismatched
        // confirmation. Only matching passwords of an accepted length do.
        type(screen, R.id.newpasswordactivity_layout_passwordEditText, "abc12");
        type(screen, R.id.newpasswordactivity_layout_confimPasswordEditText, "abc12");
        assertFalse(done.isEnabled());
        type(screen, R.id.newpasswordactivity_layout_passwordEditText, "abcdefghijk0123456789");
        type(screen, R.id.newpasswordactivity_layout_confimPasswordEditText, "abcdefghijk0123456789");
        assertFalse(done.isEnabled());
        type(screen, R.id.newpasswordactivity_layout_passwordEditText, password);
        type(screen, R.id.newpasswordactivity_layout_confimPasswordEditText, password + "x");
        assertFalse(done.isEnabled());
        type(screen, R.id.newpasswordactivity_layout_confimPasswordEditText, password);
        assertTrue(done.isEnabled());
        done.performClick();
    }

    /** Job 7: reset a forgotten password from sign-in: code, check, new password, then signed in with it. */
    @Test
    public void resetPassword() {
        String phone = newPhone();
        register(phone, "old12345");
        Activity screen = login();
        screen.findViewById(R.id.loginactivity_layout_forgetpassword).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof ResetPasswordActivity));
        Activity reset = host.top();
        TextView getCode = reset.findViewById(R.id.resetpasswordactivity_layout_getCheckCode);
        // The get-code button stays disabled until a phone number is typed.
        assertFalse(getCode.isEnabled());
        type(reset, R.id.resetpasswordactivity_layout_phoneEditText, phone);
        getCode.performClick();
        // It is disabled again right after the click.
        assertFalse(getCode.isEnabled());
        // Reset codes are looked up under type 2.
        assertTrue(host.runUntil(5000, () -> AppHost.backend().lastVerCode(phone, 2) != null));
        type(reset, R.id.resetpasswordactivity_layout_checkCodeEditText, AppHost.backend().lastVerCode(phone, 2));
        reset.findViewById(R.id.resetpasswordactivity_layout_nextBtn).performClick();
        assertTrue(host.runUntil(5000, () -> host.top() instanceof NewPasswordActivity));
        setPassword(host.top(), "new12345");
        assertSignedIn(phone);
        // Signing in through the API with the new password proves the backend stored it.
        assertEquals(phone, NetWorkManager.getRequest().login("+86", phone, "new12345")
                .compose(ResponseTransformer.handleResult()).blockingFirst().getPhone());
    }

    /** Job 10: log out from the Me tab; signed out, the Me tab's rows ask to sign in. */
    @Test
    public void logOutAndLoginDialog() {
        String phone = newPhone();
        // Storing the token before launch makes the app start signed in and skip the sign-in
        // screen.
        SharedPrefsUtil.putValue(host.app, "tokenKey", register(phone, "me123456").getToken());
        host.launch();
        assertTrue(host.runUntil(5000, () -> scanning(host.top())));
        Activity main = meTab();
        // The Me tab shows the phone once the user's data has loaded.
        assertTrue(host.runUntil(3000, () -> AppHost.texts(main).contains(phone)));
        main.findViewById(R.id.mefragment_layout_logout).performClick();
        Dialog logout = ShadowDialog.getLatestDialog();
        assertTrue(logout instanceof LogoutDialog && logout.isShowing());
        logout.findViewById(R.id.logout_bottom_dialog_logout).performClick();
        assertTrue(host.runUntil(3000, () -> host.top() instanceof LoginActivity));
        assertTrue(main.isFinishing());
        assertNull(PFMuscleApplication.getInstance().getRegisterResponse().getPhone());
        // The default "x" tells a stored empty token apart from a missing key.
        assertEquals("", SharedPrefsUtil.getValue(host.app, "tokenKey", "x"));

        // A fresh MainActivity, now signed out, shows the Me tab's not-logged-in text.
        Activity again = meTab();
        assertTrue(AppHost.texts(again).contains("Not logged in"));
        again.findViewById(R.id.mefragment_layout_records).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof LoginDialog && ask.isShowing());
        ask.findViewById(R.id.login_bottom_dialog_logout).performClick();
        assertFalse(ask.isShowing());
        assertTrue(host.runUntil(3000, () -> host.top() instanceof LoginActivity && host.top() != again));
    }

    private Activity meTab() {
        // Started directly instead of through the launcher. run(300) lets the tab's content render
        // before the caller reads it.
        Activity main = host.start(new Intent(host.app, MainActivity.class));
        main.findViewById(R.id.mainactivity_layout_tabMe).performClick();
        host.run(300);
        return main;
    }
}
