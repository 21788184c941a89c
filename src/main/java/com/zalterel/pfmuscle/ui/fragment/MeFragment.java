package com.zalterel.pfmuscle.ui.fragment;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.HasMessageResponse;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.BaseFragment;
import com.zalterel.pfmuscle.ui.activity.AboutActivity;
import com.zalterel.pfmuscle.ui.activity.AvatarActivity;
import com.zalterel.pfmuscle.ui.activity.FeedbackActivity;
import com.zalterel.pfmuscle.ui.activity.LoginActivity;
import com.zalterel.pfmuscle.ui.activity.MessageActivity;
import com.zalterel.pfmuscle.ui.activity.MyDeviceActivity;
import com.zalterel.pfmuscle.ui.activity.PersonalInfoActivity;
import com.zalterel.pfmuscle.ui.activity.UsageRecordActivity;
import com.zalterel.pfmuscle.util.GlideApp;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zalterel.pfmuscle.util.SharedPrefsUtil;
import com.zalterel.pfmuscle.view.LoginDialog;
import com.zalterel.pfmuscle.view.LogoutDialog;

import io.reactivex.functions.Consumer;

/**
 * Profile tab. Signed-in state is judged throughout by a non-empty phone on the application's
 * RegisterResponse; actions that need an account show LoginDialog when it is empty.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private TextView mefragment_layout_contact;
    private TextView mefragment_layout_logout;
    private TextView mefragment_layout_records;
    private TextView mefragment_layout_device;
    private TextView mefragment_layout_feedback;
    private TextView mefragment_layout_about;
    private ImageView mefragment_layout_message;
    private TextView mefragment_layout_phone;
    private TextView mefragment_layout_nickName;
    private RelativeLayout mefragment_layout_nickNameLy;
    private ImageView mefragment_layout_avatar;
    private LogoutDialog logoutDialog;
    private LoginDialog loginDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and cached in rootView, so lookups and click listeners are set
        // up only the first time; later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mefragment_layout, container, false);
            mefragment_layout_logout = rootView.findViewById(R.id.mefragment_layout_logout);
            mefragment_layout_feedback = rootView.findViewById(R.id.mefragment_layout_feedback);
            mefragment_layout_about = rootView.findViewById(R.id.mefragment_layout_about);
            mefragment_layout_contact = rootView.findViewById(R.id.mefragment_layout_contact);
            mefragment_layout_records = rootView.findViewById(R.id.mefragment_layout_records);
            mefragment_layout_device = rootView.findViewById(R.id.mefragment_layout_device);
            mefragment_layout_message = rootView.findViewById(R.id.mefragment_layout_message);
            mefragment_layout_phone = rootView.findViewById(R.id.mefragment_layout_phone);
            mefragment_layout_nickName = rootView.findViewById(R.id.mefragment_layout_nickName);
            mefragment_layout_avatar = rootView.findViewById(R.id.mefragment_layout_avatar);
            mefragment_layout_nickNameLy = rootView.findViewById(R.id.mefragment_layout_nickNameLy);

            mefragment_layout_avatar.setOnClickListener(this);
            mefragment_layout_message.setOnClickListener(this);
            mefragment_layout_device.setOnClickListener(this);
            mefragment_layout_records.setOnClickListener(this);
            mefragment_layout_contact.setOnClickListener(this);
            mefragment_layout_about.setOnClickListener(this);
            mefragment_layout_feedback.setOnClickListener(this);
            mefragment_layout_logout.setOnClickListener(this);
            mefragment_layout_nickNameLy.setOnClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        // Fields are refreshed on every resume, not at creation, so the tab shows current data
        // after returning from login, avatar or personal info screens.
        super.onResume();
        if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
            // The + "" concatenation turns a null nickname or phone into the text "null".
            mefragment_layout_nickName.setText(PFMuscleApplication.getInstance().getRegisterResponse().getNickName() + "");
            mefragment_layout_phone.setText(PFMuscleApplication.getInstance().getRegisterResponse().getPhone() + "");
            // The default avatar shows while the photo loads and replaces it if loading fails.
            GlideApp.with(getActivity()).load(PFMuscleApplication.getInstance().getRegisterResponse().getPhoto()).circleCrop().
                    placeholder(R.mipmap.me_default_avatar).error(R.mipmap.me_default_avatar).
                    into(mefragment_layout_avatar);

            // The unread check runs only when Msg_ind is "1"; otherwise the message icon keeps
            // whatever image it already has.
            if ("1".equals(PFMuscleApplication.getInstance().getRegisterResponse().getMsg_ind())) {
                getMessageList();
            }
            // The same row serves as logout when signed in and as login when not, so its label
            // follows the state.
            mefragment_layout_logout.setText(getContext().getString(R.string.logout_bottom_logout));
        } else {
            mefragment_layout_nickName.setText(getContext().getString(R.string.not_login_hint));
            mefragment_layout_logout.setText(getContext().getString(R.string.go_to_login));
        }
    }

    @Override
    public void onClick(View view) {
        // Device and about open without an account; every other row first checks for a phone and
        // offers LoginDialog instead.
        switch (view.getId()) {
            case R.id.mefragment_layout_avatar:
                if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
                    startActivity(new Intent(getActivity(), AvatarActivity.class));
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.mefragment_layout_nickNameLy:
                if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
                    startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.mefragment_layout_message:
                if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
                    startActivity(new Intent(getActivity(), MessageActivity.class));
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.mefragment_layout_records:
                if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
                    startActivity(new Intent(getActivity(), UsageRecordActivity.class));
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.mefragment_layout_device:
                startActivity(new Intent(getActivity(), MyDeviceActivity.class));
                break;
            case R.id.mefragment_layout_feedback:
                if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
                    startActivity(new Intent(getContext(), FeedbackActivity.class));
                } else {
                    showLoginDialog();
                }
                break;
            case R.id.mefragment_layout_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
            case R.id.mefragment_layout_logout:
                if (!TextUtils.isEmpty(PFMuscleApplication.getInstance().getRegisterResponse().getPhone())) {
                    logoutDialog = new LogoutDialog(getActivity(), new LogoutDialog.LogoutCallback() {
                        @Override
                        public void onLogout() {
                            // Replacing the session with an empty RegisterResponse makes the phone
                            // empty, so every check in this class now sees a logged-out user.
                            PFMuscleApplication.getInstance().setRegisterResponse(new RegisterResponse());
                            logoutDialog.dismiss();
                            // The host activity is finished and the stored token is blanked before
                            // the login screen opens, so the previous session is not kept on the
                            // back stack.
                            getActivity().finish();
                            SharedPrefsUtil.putValue(getContext(), "tokenKey", "");
                            startActivity(new Intent(getContext(), LoginActivity.class));
                        }

                        @Override
                        public void onCancel() {
                            logoutDialog.dismiss();
                        }
                    });
                    logoutDialog.show();
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.mefragment_layout_contact:
                // ACTION_CALL below dials without the dialer's confirmation and needs CALL_PHONE;
                // the prompt appears only if the permission is not yet granted.
                new RxPermissions(this)
                        .request(Manifest.permission.CALL_PHONE)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                // On denial only a toast is shown, and the contact dialog never
                                // opens.
                                if (granted) {
                                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                                    View view = inflater.inflate(R.layout.contactus_layout, null);
                                    TextView call = view.findViewById(R.id.contactus_layout_call);
                                    TextView cancel = view.findViewById(R.id.contactus_layout_cancel);
                                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).
                                            setView(view).create();

                                    // A transparent window background lets the layout's own shape
                                    // show instead of the default dialog frame.
                                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                    RippleUtil.rippleTextView(call);
                                    RippleUtil.rippleTextView(cancel);

                                    call.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                            String dialPhone = "0000-00000000";
                                            Intent intent = new Intent(Intent.ACTION_CALL);
                                            Uri uri = Uri.parse("tel:" + dialPhone);
                                            intent.setData(uri);
                                            startActivity(intent);
                                        }
                                    });
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    alertDialog.show();
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.callpermission_hint), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                break;
        }

    }

    private void showLoginDialog() {
        // A new dialog is built on each call; the field holds the latest one so its callbacks can
        // dismiss it.
        loginDialog = new LoginDialog(getActivity(), new LoginDialog.LoginCallback() {
            @Override
            public void onLogin() {
                startActivity(new Intent(getActivity(), LoginActivity.class));
                loginDialog.dismiss();
            }

            @Override
            public void onCancel() {
                loginDialog.dismiss();
            }
        });
        loginDialog.show();
    }

    /**
     * Sets the message icon from the server total: 0 shows the normal icon, anything else shows
     * the "more" icon.
     */
    private void getMessageList() {
        NetWorkManager.getRequest()
                .hasMessages(PFMuscleApplication.getInstance().getRegisterResponse().getToken(),
                        PFMuscleApplication.getInstance().getRegisterResponse().getToken())
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<HasMessageResponse>() {
                    @Override
                    public void accept(HasMessageResponse response) throws Exception {
                        if (response.getTotal() == 0) {
                            mefragment_layout_message.setImageResource(R.mipmap.me_icon_message_normal);
                        } else {
                            mefragment_layout_message.setImageResource(R.mipmap.me_icon_message_more);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
    }
}
