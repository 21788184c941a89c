/*
 * Tests the Me tab and the profile screens against the backend that NetWorkManager talks to. Each
 * test first signs in a fresh user through the same requests the app makes. Tests then read the
 * user back with stored() to show that edits reached the backend and not only the screen. The
 * navigation helpers open, backTo and mainScreen run the host until the expected screen is on top,
 * and row forces a layout so that list rows exist. signIn, stored, mainScreen and row are static
 * and take the host as an argument, so they do not depend on a ProfileTest instance.
 */
package com.zalterel.pfmuscle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.start.AppHost;
import com.zalterel.pfmuscle.ui.activity.AvatarActivity;
import com.zalterel.pfmuscle.ui.activity.EditPersonalInfoActivity;
import com.zalterel.pfmuscle.ui.activity.LocationActivity;
import com.zalterel.pfmuscle.ui.activity.MainActivity;
import com.zalterel.pfmuscle.ui.activity.MessageActivity;
import com.zalterel.pfmuscle.ui.activity.MessageInfoActivity;
import com.zalterel.pfmuscle.ui.activity.MessageSettingsActivity;
import com.zalterel.pfmuscle.ui.activity.PersonalInfoActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceListActivity;
import com.zalterel.pfmuscle.util.SharedPrefsUtil;
import com.zalterel.pfmuscle.view.GenderDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void close() {
        host.close();
        Glide.tearDown();
    }

    /** Registers a user at the backend stand-in and keeps it signed in as the app's sign-in does. */
    static RegisterResponse signIn(AppHost host, String nick) {
        // nextInt(899999999) gives 0 to 899999998, so the number is "13" plus nine digits from
        // 100000000 to 999999998: eleven digits, new on each run.
        String phone = "13" + (100000000 + new Random().nextInt(899999999));
        // blockingFirst waits for the reply and throws if the chain fails, which fails the test at
        // this step.
        NetWorkManager.getRequest().getVerCode("86", phone, 1).compose(ResponseTransformer.handleResult()).blockingFirst();
        // Takes the code the backend issued for this phone and type 1, the same type requested
        // above.
        RegisterResponse user = NetWorkManager.getRequest().register(phone, "secret12", AppHost.backend().lastVerCode(phone, 1))
                .compose(ResponseTransformer.handleResult()).blockingFirst();
        // Only the nickname is passed; every other field is sent as null.
        user = NetWorkManager.getRequest().modifyPersonalInfo(user.getToken(), null, null, null, null, null, null, null, nick)
                .compose(ResponseTransformer.handleResult()).blockingFirst();
        // The in-memory user and the stored token are both set, so later screens see the user
        // whichever one they read.
        PFMuscleApplication.getInstance().setRegisterResponse(user);
        SharedPrefsUtil.putValue(host.app, "tokenKey", user.getToken());
        return user;
    }

    /** The user as the backend keeps it. */
    static RegisterResponse stored(String token) {
        // The token is passed as both arguments.
        return NetWorkManager.getRequest().getUserInfo(token, token).compose(ResponseTransformer.handleResult()).blockingFirst();
    }

    /** From the launcher, signed in: scan, tap the found device, handshake, main screen on the given tab. */
    static Activity mainScreen(AppHost host, int tab) {
        host.launch();
        // Because the user is signed in, the launcher goes straight to scanning with no login
        // step.
        assertTrue(host.runUntil(8000, () -> host.top() instanceof ScanDeviceListActivity
                && ((RecyclerView) host.top().findViewById(R.id.scaningactivity_layout_deviceList)).getAdapter().getItemCount() > 0));
        row(host.top().findViewById(R.id.scaningactivity_layout_deviceList), 0).performClick();
        assertTrue(host.runUntil(8000, () -> host.top() instanceof MainActivity));
        Activity main = host.top();
        // Switching tab and then running 300 ms lets the chosen page load before it is returned.
        main.findViewById(tab).performClick();
        host.run(300);
        return main;
    }

    private Activity meTab() {
        return mainScreen(host, R.id.mainactivity_layout_tabMe);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the app work until the top screen is of the given type. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> type) {
        // The screen's simple class name becomes the failure message.
        assertTrue(type.getSimpleName(), host.runUntil(5000, () -> type.isInstance(host.top())));
        return (T) host.top();
    }

    /** Types into the edit screen, taps done; returns it. */
    private EditPersonalInfoActivity edit(Activity info, int row, String value) {
        info.findViewById(row).performClick();
        EditPersonalInfoActivity edit = open(EditPersonalInfoActivity.class);
        ((EditText) edit.findViewById(R.id.editpersonalinfoactivity_layout_passwordEditText)).setText(value);
        edit.findViewById(R.id.editpersonalinfoactivity_layout_done).performClick();
        // The runUntil result is ignored, so a rejected value leaves the edit screen open for the
        // caller to inspect.
        host.runUntil(3000, edit::isFinishing);
        return edit;
    }

    /** Lets the app work until the caller is back on top with the finished screen's result (the host hands it back). */
    private void backTo(Activity caller) {
        assertTrue(host.runUntil(3000, () -> host.top() == caller));
    }

    static View row(View view, int position) {
        RecyclerView list = (RecyclerView) view;
        // The 4000-pixel height lays out more rows than the evaluation test's helper; a position
        // outside the laid-out rows still returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Job 26: signed in, the Me tab shows nickname and phone, and the message icon tells of unread messages. */
    @Test
    public void meTabShowsUserAndUnreadMessages() {
        RegisterResponse user = signIn(host, "Lotus");
        Activity main = meTab();
        // Waits until the message icon switches to me_icon_message_more.
        assertTrue(host.runUntil(3000, () -> shadowOf(((ImageView) main.findViewById(R.id.mefragment_layout_message)).getDrawable())
                .getCreatedFromResId() == R.mipmap.me_icon_message_more));
        assertEquals("Lotus", text(main, R.id.mefragment_layout_nickName));
        assertEquals(user.getPhone(), text(main, R.id.mefragment_layout_phone));
        // A signed-in user sees the logout label.
        assertEquals(main.getString(R.string.logout_bottom_logout), text(main, R.id.mefragment_layout_logout));
    }

    /** Job 27: avatar from the album: picked image uploaded, modifyPhoto, shown and kept. */
    @Test
    public void avatarFromAlbumIsUploadedAndShown() throws Exception {
        RegisterResponse user = signIn(host, "Fern");
        Activity main = meTab();
        main.findViewById(R.id.mefragment_layout_avatar).performClick();
        AvatarActivity avatar = open(AvatarActivity.class);
        avatar.findViewById(R.id.avataractivity_layout_more).performClick();
        // The album choice in the bottom dialog must start a content picker, which is read next.
        ShadowDialog.getLatestDialog().findViewById(R.id.picture_bottom_dialog_album).performClick();
        Intent picker = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File image = new File(host.app.getCacheDir(), "face.png");
        // Writes a 40 by 30 PNG into the app's cache and keeps its bytes to compare with the
        // upload.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        byte[] bytes = Files.readAllBytes(image.toPath());
        // Hands the picked file back to the avatar screen as if the picker had returned it.
        shadowOf(avatar).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The photo URL is empty until the upload and modifyPhoto finish.
        assertTrue(host.runUntil(5000, () -> !PFMuscleApplication.getInstance().getRegisterResponse().getPhoto().isEmpty()));
        String url = PFMuscleApplication.getInstance().getRegisterResponse().getPhoto();
        assertEquals(url, stored(user.getToken()).getPhoto());
        // Downloading the URL must give back the exact bytes, which shows the image was stored
        // unchanged.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        ImageView shown = avatar.findViewById(R.id.avataractivity_layout_avatar);
        // A drawable that still comes from avatar_default means the new photo was not shown.
        assertTrue(host.runUntil(3000, () -> shown.getDrawable() != null
                && shadowOf(shown.getDrawable()).getCreatedFromResId() != R.mipmap.avatar_default));
    }

    /** Job 28: nickname, name, height, weight with their checks, gender, birth date and location saved and shown. */
    @Test
    public void personalInfoEditsAreSavedAndShown() {
        RegisterResponse user = signIn(host, "Iris");
        Activity main = meTab();
        main.findViewById(R.id.mefragment_layout_nickNameLy).performClick();
        PersonalInfoActivity info = open(PersonalInfoActivity.class);

        edit(info, R.id.personalinfoactivity_layout_nickNameLy, "Willow");
        backTo(info);
        edit(info, R.id.personalinfoactivity_layout_nameLy, "Ann Lee");
        backTo(info);
        // 300 is rejected: the screen stays open and edit_info_hint is shown as a toast.
        EditPersonalInfoActivity tooTall = edit(info, R.id.personalinfoactivity_layout_heightLy, "300");
        assertFalse(tooTall.isFinishing());
        assertEquals(info.getString(R.string.edit_info_hint), ShadowToast.getTextOfLatestToast());
        ((EditText) tooTall.findViewById(R.id.editpersonalinfoactivity_layout_passwordEditText)).setText("168");
        tooTall.findViewById(R.id.editpersonalinfoactivity_layout_done).performClick();
        assertTrue(host.runUntil(3000, tooTall::isFinishing));
        backTo(info);
        edit(info, R.id.personalinfoactivity_layout_weightLy, "55.5");
        backTo(info);
        assertEquals("Willow", text(info, R.id.personalinfoactivity_layout_nickName));
        assertEquals("Ann Lee", text(info, R.id.personalinfoactivity_layout_name));
        // Height and weight are shown with CM and KG appended.
        assertEquals("168CM", text(info, R.id.personalinfoactivity_layout_height));
        assertEquals("55.5KG", text(info, R.id.personalinfoactivity_layout_weight));

        info.findViewById(R.id.personalinfoactivity_layout_genderLy).performClick();
        Dialog gender = ShadowDialog.getLatestDialog();
        assertTrue(gender instanceof GenderDialog);
        // In GenderDialog the view with this id selects female, as the wait below shows.
        gender.findViewById(R.id.picture_bottom_dialog_album).performClick();
        assertTrue(host.runUntil(3000, () -> info.getString(R.string.female).equals(text(info, R.id.personalinfoactivity_layout_gender))));

        info.findViewById(R.id.personalinfoactivity_layout_birthLy).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first NumberPicker in the dialog's view tree is found, and its parent holds the
        // year, month and day wheels in that order.
        ViewGroup wheels = (ViewGroup) ((NumberPicker) findPicker(picker.getWindow().getDecorView())).getParent();
        int[] date = {1988, 3, 14};
        for (int i = 0; i < 3; i++) {
            ((NumberPicker) wheels.getChildAt(i)).setValue(date[i]);
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The saved birthday is zero-padded even though the wheels were set to plain numbers.
        assertTrue(host.runUntil(3000, () -> "1988-03-14".equals(PFMuscleApplication.getInstance().getRegisterResponse().getBirthday())));
        assertEquals("1988-03-14", text(info, R.id.personalinfoactivity_layout_birth));

        info.findViewById(R.id.personalinfoactivity_layout_locationLy).performClick();
        LocationActivity location = open(LocationActivity.class);
        RecyclerView places = location.findViewById(R.id.personalInfo_location_recyclerView);
        for (String place : new String[]{"China", "Guangdong", "Shenzhen", "Nanshan"}) {
            int i = 0;
            // Each pick reloads the list with the next level's places, so the search starts again
            // from row 0.
            while (!place.equals(((TextView) row(places, i).findViewById(R.id.locationactivity_layout_item_text)).getText().toString())) {
                i++;
            }
            row(places, i).performClick();
        }
        assertTrue(host.runUntil(3000, location::isFinishing));
        backTo(info);
        // The location text joins only the first three picks, with no separator.
        assertEquals("ChinaGuangdongShenzhen", text(info, R.id.personalinfoactivity_layout_location));

        RegisterResponse saved = stored(user.getToken());
        // Seven fields are joined, but the expected text has nine parts, so the stored address
        // itself holds pipe-separated values; the female pick is stored as sex 0.
        assertEquals("Willow|Ann Lee|168|55.5|0|1988-03-14|0|1|1", String.join("|", saved.getNickName(), saved.getUser_name(),
                saved.getLength(), saved.getWeight(), saved.getSex(), saved.getBirthday(), saved.getAddress()));
    }

    /**
     * Depth-first search that returns the first NumberPicker in child order, or null if there is
     * none.
     */
    private static View findPicker(View view) {
        if (view instanceof NumberPicker) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Slip 10.6: a weight of "." shows edit_info_hint and keeps the screen instead of crashing. */
    @Test
    public void weightOfOnlyAPointShowsHint() {
        signIn(host, "Moss");
        // Opens the edit screen directly in weight mode, without going through the Me tab.
        Intent intent = new Intent(host.app, EditPersonalInfoActivity.class)
                .putExtra(PersonalInfoActivity.PERSONAL_TYPE, PersonalInfoActivity.PersonalType.WEIGHT);
        Activity edit = host.start(intent);
        ((EditText) edit.findViewById(R.id.editpersonalinfoactivity_layout_passwordEditText)).setText(".");
        edit.findViewById(R.id.editpersonalinfoactivity_layout_done).performClick();
        // Gives the app 300 ms for a crash or a finish to show.
        host.run(300);
        assertEquals(edit.getString(R.string.edit_info_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    /** Job 29: messages listed, one opens its page, and the settings switch saves msg_ind. */
    @Test
    public void messagesListOpenAndSettingsSaved() {
        RegisterResponse user = signIn(host, "Reed");
        Activity main = meTab();
        main.findViewById(R.id.mefragment_layout_message).performClick();
        MessageActivity messages = open(MessageActivity.class);
        RecyclerView list = messages.findViewById(R.id.messageactivity_layout_recyclerView);
        // For a new user, the backend lists three messages.
        assertTrue(host.runUntil(3000, () -> list.getAdapter().getItemCount() == 3));
        assertEquals("Training tips", ((TextView) row(list, 1).findViewById(R.id.messageactivity_layout_item_title)).getText().toString());
        row(list, 1).performClick();
        MessageInfoActivity page = open(MessageInfoActivity.class);
        assertEquals("Training tips", text(page, R.id.messageinfoactivity_layout_title));
        // The web page loaded must be the second message's page.
        assertTrue(shadowOf((WebView) page.findViewById(R.id.messageinfoactivity_layout_webView)).getLastLoadedUrl().contains("/msg/2.html"));
        page.findViewById(R.id.messageinfoactivity_layout_back).performClick();
        open(MessageActivity.class);

        messages.findViewById(R.id.messageactivity_layout_more).performClick();
        MessageSettingsActivity settings = open(MessageSettingsActivity.class);
        Switch toggle = settings.findViewById(R.id.messagesettingsactivity_layout_switch);
        // Message notices start switched on.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Switching off saves msg_ind as "0" on the in-memory user first, and then the backend is
        // checked too.
        assertTrue(host.runUntil(3000, () -> "0".equals(PFMuscleApplication.getInstance().getRegisterResponse().getMsg_ind())));
        assertEquals(settings.getString(R.string.saved_hint), ShadowToast.getTextOfLatestToast());
        assertEquals("0", stored(user.getToken()).getMsg_ind());
    }

    /** Slip 10.4: a failed save puts the switch back once and sends nothing more. */
    @Test
    public void failedMessageSettingRevertsOnce() {
        signIn(host, "Sage");
        // A token the backend does not know makes the save fail.
        PFMuscleApplication.getInstance().getRegisterResponse().setToken("unknown-token");
        Activity settings = host.start(new Intent(host.app, MessageSettingsActivity.class));
        Switch toggle = settings.findViewById(R.id.messagesettingsactivity_layout_switch);
        toggle.performClick();
        // The switch flips at once, before the request answers.
        assertFalse(toggle.isChecked());
        host.run(2000);
        // After the failure the switch must be back on.
        assertTrue(toggle.isChecked());
        // Exactly one toast in the whole test, so putting the switch back does not send a second
        // save that fails again.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
