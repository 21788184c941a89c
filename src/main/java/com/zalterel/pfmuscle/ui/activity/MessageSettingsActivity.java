/*
 * Lets the user turn message notifications on or off with one switch and saves the choice to the
 * server. The switch starts from msg_ind in the stored RegisterResponse, where "1" means on and
 * "0" means off. Every user toggle sends the new value through modifyPersonalInfo. On success the
 * server's returned value is written back to the shared RegisterResponse; on failure the switch is
 * put back and an error toast is shown. The reverting flag keeps that put-back from sending a
 * second request.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;

import io.reactivex.functions.Consumer;

public class MessageSettingsActivity extends SlidrBaseActivity implements View.OnClickListener {


    private ImageView messagesettingsactivity_layout_back;
    private Switch messagesettingsactivity_layout_switch;
    /**
     * Last value chosen on this screen as "1" or "0"; it is set before each request is sent.
     */
    private String msgInd;
    // True while a failed save puts the switch back, so that the listener sends nothing.
    private boolean reverting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messagesettingsactivity_layout);
        initView();
    }

    private void initView() {
        messagesettingsactivity_layout_back = findViewById(R.id.messagesettingsactivity_layout_back);
        messagesettingsactivity_layout_switch = findViewById(R.id.messagesettingsactivity_layout_switch);
        messagesettingsactivity_layout_back.setOnClickListener(this);
        msgInd = PFMuscleApplication.getInstance().getRegisterResponse().getMsg_ind();
        // The switch is set before its listener is attached, so opening the screen sends no
        // request; a value other than "1" or "0" leaves the switch as the layout defines it.
        if ("1".equals(msgInd)) {
            messagesettingsactivity_layout_switch.setChecked(true);
        } else if ("0".equals(msgInd)) {
            messagesettingsactivity_layout_switch.setChecked(false);
        }

        messagesettingsactivity_layout_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean isChecked) {
                // Skips changes made by the failure handler below; without this, putting the
                // switch back would fire another save of the old value.
                if (reverting) {
                    return;
                }
                if (isChecked) {
                    msgInd = "1";
                } else {
                    msgInd = "0";
                }
                // Only the fifth argument, the new msgInd, carries a value; the token is taken
                // from the stored RegisterResponse, so a logged-in user is required.
                NetWorkManager.getRequest().modifyPersonalInfo(PFMuscleApplication.getInstance().getRegisterResponse
                                ().getToken(), null, null, null, msgInd,
                        null, null, null, null)
                        .compose(ResponseTransformer.handleResult())
                        .compose(SchedulerProvider.getInstance().applySchedulers())
                        .subscribe(new Consumer<RegisterResponse>() {
                            @Override
                            public void accept(RegisterResponse registerResponse) throws Exception {
                                // Stores the server's returned value, not the local msgInd, so the
                                // shared copy and the switch's next start state follow the server.
                                PFMuscleApplication.getInstance().getRegisterResponse().setMsg_ind(registerResponse.getMsg_ind());
                                Toast.makeText(MessageSettingsActivity.this, MessageSettingsActivity.this.getString(R.string.saved_hint), Toast.LENGTH_LONG).show();

                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Reverts the switch on failure without sending the old value again.
                                reverting = true;
                                // For example, a failed attempt to turn the switch on sets it back
                                // to off while reverting is true; the flag is cleared straight
                                // afterwards so that later user taps are sent again.
                                messagesettingsactivity_layout_switch.setChecked(!isChecked);
                                reverting = false;
                                // ApiException errors show their own display message; any other
                                // failure prints its stack trace and shows the generic save-failed
                                // text.
                                if (throwable instanceof ApiException) {
                                    ApiException apiException = (ApiException) throwable;
                                    Toast.makeText(MessageSettingsActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                                } else {
                                    throwable.printStackTrace();
                                    Toast.makeText(MessageSettingsActivity.this, MessageSettingsActivity.this.getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messagesettingsactivity_layout_back:
                finish();
                break;
            default:
                break;
        }
    }
}
