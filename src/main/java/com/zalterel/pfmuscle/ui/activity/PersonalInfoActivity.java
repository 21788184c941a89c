/*
 * Shows the signed-in user's profile, reading every value from the RegisterResponse held by
 * PFMuscleApplication, and lets each row be edited. Nickname, name, height and weight open
 * EditPersonalInfoActivity, and location opens LocationActivity; each is started for a result, and
 * on RESULT_OK every label is reloaded from that shared response. Gender and birthday are edited
 * in place through a dialog and a date picker, sent to the server by updateUserInfo, and written
 * into the shared response only when the request succeeds. The location label is built by
 * resolving the stored address indexes against a JSON list bundled as a raw resource.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.alibaba.fastjson.JSON;
import com.apkfuns.logutils.LogUtils;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.LocalBean;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.DialogUtils;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zalterel.pfmuscle.util.TimeUtil;
import com.zalterel.pfmuscle.view.GenderDialog;

import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;

public class PersonalInfoActivity extends SlidrBaseActivity implements View.OnClickListener {

    private TextView personalinfoactivity_layout_nickName;
    private TextView personalinfoactivity_layout_name;
    private TextView personalinfoactivity_layout_gender;
    private TextView personalinfoactivity_layout_birth;
    private TextView personalinfoactivity_layout_height;
    private TextView personalinfoactivity_layout_weight;
    private TextView personalinfoactivity_layout_location;
    private RelativeLayout personalinfoactivity_layout_nickNameLy;
    private RelativeLayout personalinfoactivity_layout_nameLy;
    private RelativeLayout personalinfoactivity_layout_genderLy;
    private RelativeLayout personalinfoactivity_layout_birthLy;
    private RelativeLayout personalinfoactivity_layout_heightLy;
    private RelativeLayout personalinfoactivity_layout_weightLy;
    private RelativeLayout personalinfoactivity_layout_locationLy;
    private ImageView personalinfoactivity_layout_back;
    private ACProgressFlower progressFlower;
    /**
     * Kept in a field so the anonymous callbacks can dismiss it; a new dialog replaces it on every
     * tap of the gender row.
     */
    private GenderDialog genderDialog;
    /**
     * Parsed location tree from R.raw.loclist, refilled on each setLocationData call.
     */
    private LocalBean localBean;
    /**
     * Intent extra keys shared with the editor activities: the PersonalType being edited and the
     * current text shown for it.
     */
    public static final String PERSONAL_TYPE = "personalType";
    public static final String PERSONAL_VALUE = "personalValue";

    /**
     * Sent as the PERSONAL_TYPE extra, and its ordinal also serves as the request code.
     * onActivityResult never reads that code, so reordering the constants changes only the number
     * passed.
     */
    public enum PersonalType {
        NICKNAME,
        NAME,
        GENDER,
        BIRTH,
        HEIGHT,
        WEIGHT,
        LOCATION,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personalinfoactivity_layout);
        // initView must run first, because setLocationData writes into the location TextView that
        // initView looks up.
        initView();
        setLocationData();
    }

    private void initView() {
        // Created once here and reused by every updateUserInfo call, which shows it and dismisses
        // it in both callbacks.
        progressFlower = DialogUtils.getProgressDialog(PersonalInfoActivity.this);
        personalinfoactivity_layout_nickNameLy = findViewById(R.id.personalinfoactivity_layout_nickNameLy);
        personalinfoactivity_layout_nameLy = findViewById(R.id.personalinfoactivity_layout_nameLy);
        personalinfoactivity_layout_genderLy = findViewById(R.id.personalinfoactivity_layout_genderLy);
        personalinfoactivity_layout_birthLy = findViewById(R.id.personalinfoactivity_layout_birthLy);
        personalinfoactivity_layout_heightLy = findViewById(R.id.personalinfoactivity_layout_heightLy);
        personalinfoactivity_layout_weightLy = findViewById(R.id.personalinfoactivity_layout_weightLy);
        personalinfoactivity_layout_locationLy = findViewById(R.id.personalinfoactivity_layout_locationLy);

        personalinfoactivity_layout_nickName = findViewById(R.id.personalinfoactivity_layout_nickName);
        personalinfoactivity_layout_name = findViewById(R.id.personalinfoactivity_layout_name);
        personalinfoactivity_layout_gender = findViewById(R.id.personalinfoactivity_layout_gender);
        personalinfoactivity_layout_birth = findViewById(R.id.personalinfoactivity_layout_birth);
        personalinfoactivity_layout_height = findViewById(R.id.personalinfoactivity_layout_height);
        personalinfoactivity_layout_weight = findViewById(R.id.personalinfoactivity_layout_weight);
        personalinfoactivity_layout_location = findViewById(R.id.personalinfoactivity_layout_location);

        personalinfoactivity_layout_back = findViewById(R.id.personalinfoactivity_layout_back);

        personalinfoactivity_layout_nickNameLy.setOnClickListener(PersonalInfoActivity.this);
        personalinfoactivity_layout_nameLy.setOnClickListener(PersonalInfoActivity.this);
        personalinfoactivity_layout_genderLy.setOnClickListener(PersonalInfoActivity.this);
        personalinfoactivity_layout_birthLy.setOnClickListener(PersonalInfoActivity.this);
        personalinfoactivity_layout_heightLy.setOnClickListener(PersonalInfoActivity.this);
        personalinfoactivity_layout_weightLy.setOnClickListener(PersonalInfoActivity.this);
        personalinfoactivity_layout_locationLy.setOnClickListener(PersonalInfoActivity.this);
        personalinfoactivity_layout_back.setOnClickListener(PersonalInfoActivity.this);
        RippleUtil.rippleImageView(personalinfoactivity_layout_back);
        //数据填充显示
        personalinfoactivity_layout_nickName.setText(PFMuscleApplication.getInstance().getRegisterResponse().getNickName() + "");
        personalinfoactivity_layout_name.setText(PFMuscleApplication.getInstance().getRegisterResponse().getUser_name() + "");
        personalinfoactivity_layout_birth.setText(PFMuscleApplication.getInstance().getRegisterResponse().getBirthday() + "");
        // Units are appended for display, so a stored length of 170 shows as "170CM"; onClick
        // strips the suffix again before passing the value on. String concatenation turns a null
        // value into the text "null".
        personalinfoactivity_layout_height.setText(PFMuscleApplication.getInstance().getRegisterResponse().getLength() + "CM");
        personalinfoactivity_layout_weight.setText(PFMuscleApplication.getInstance().getRegisterResponse().getWeight() + "KG");

        // The sex value is turned into a string before comparing: "1" shows male, "0" shows
        // female. Any other value, including null, leaves the label as the layout set it.
        if ("1".equals("" + PFMuscleApplication.getInstance().getRegisterResponse().getSex())) {
            personalinfoactivity_layout_gender.setText(getString(R.string.male));
        } else if ("0".equals("" + PFMuscleApplication.getInstance().getRegisterResponse().getSex())) {
            personalinfoactivity_layout_gender.setText(getString(R.string.female));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personalinfoactivity_layout_nickNameLy:
                Intent nickNameIntent = new Intent(PersonalInfoActivity.this, EditPersonalInfoActivity.class);
                nickNameIntent.putExtra(PERSONAL_TYPE, PersonalType.NICKNAME);
                nickNameIntent.putExtra(PERSONAL_VALUE, personalinfoactivity_layout_nickName.getText().toString());
                // Each editor returns through onActivityResult, which reloads all fields rather
                // than only the edited one.
                startActivityForResult(nickNameIntent, PersonalType.NICKNAME.ordinal());
                break;
            case R.id.personalinfoactivity_layout_nameLy:
                Intent nameIntent = new Intent(PersonalInfoActivity.this, EditPersonalInfoActivity.class);
                nameIntent.putExtra(PERSONAL_TYPE, PersonalType.NAME);
                nameIntent.putExtra(PERSONAL_VALUE, personalinfoactivity_layout_name.getText().toString());
                startActivityForResult(nameIntent, PersonalType.NAME.ordinal());
                break;
            case R.id.personalinfoactivity_layout_genderLy:
                // The callback passes only the gender to updateUserInfo and a null birth, so the
                // request changes just that field.
                genderDialog = new GenderDialog(PersonalInfoActivity.this, new GenderDialog.GenderCallback() {
                    @Override
                    public void onMale() {
                        updateUserInfo(null, "1");
                        genderDialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        genderDialog.dismiss();
                    }

                    @Override
                    public void onFemale() {
                        updateUserInfo(null, "0");
                        genderDialog.dismiss();
                    }
                });
                genderDialog.show();
                break;
            case R.id.personalinfoactivity_layout_birthLy:
                Calendar startDate = Calendar.getInstance();
                startDate.set(1900, 0, 1);//设置为1900年1月1日
                Calendar endDate = Calendar.getInstance();//获取系统当前时间
                Calendar initialDate = Calendar.getInstance();//设置初始日历为1990年1月1日
                initialDate.set(1990, 0, 1);
                // Receives the chosen date, which TimeUtil formats; an empty result is ignored.
                // The label is set before the request is sent, while the shared response's
                // birthday changes only in the success callback.
                TimePickerBuilder timePickerBuilder = new TimePickerBuilder(PersonalInfoActivity.this, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {//选中事件回调
                        String birthDateStr = TimeUtil.getDateString(date);
                        if (!TextUtils.isEmpty(birthDateStr)) {
                            personalinfoactivity_layout_birth.setText(birthDateStr);
                            updateUserInfo(birthDateStr, null);
                        }
                    }
                });
                // The flags show year, month and day and hide the time columns. Choices are
                // limited to 1900-01-01 through today, and the picker opens on 1990-01-01.
                TimePickerView timePickerView = timePickerBuilder.setType(new boolean[]{true, true, true, false, false, false}).setRangDate(startDate, endDate).setDate(initialDate).build();
                timePickerView.show();
                break;
            case R.id.personalinfoactivity_layout_heightLy:
                Intent heightIntent = new Intent(PersonalInfoActivity.this, EditPersonalInfoActivity.class);
                heightIntent.putExtra(PERSONAL_TYPE, PersonalType.HEIGHT);
                // Removes the display unit so the editor gets a bare number: "170CM" becomes
                // "170". The weight row does the same with "KG".
                heightIntent.putExtra(PERSONAL_VALUE, personalinfoactivity_layout_height.getText().toString().replace("CM", ""));
                startActivityForResult(heightIntent, PersonalType.HEIGHT.ordinal());
                break;
            case R.id.personalinfoactivity_layout_weightLy:
                Intent weightIntent = new Intent(PersonalInfoActivity.this, EditPersonalInfoActivity.class);
                weightIntent.putExtra(PERSONAL_TYPE, PersonalType.WEIGHT);
                weightIntent.putExtra(PERSONAL_VALUE, personalinfoactivity_layout_weight.getText().toString().replace("KG", ""));
                startActivityForResult(weightIntent, PersonalType.WEIGHT.ordinal());
                break;
            case R.id.personalinfoactivity_layout_locationLy:
                Intent locationIntent = new Intent(PersonalInfoActivity.this, LocationActivity.class);
                locationIntent.putExtra(PERSONAL_TYPE, PersonalType.LOCATION);
                locationIntent.putExtra(PERSONAL_VALUE, personalinfoactivity_layout_location.getText().toString());
                startActivityForResult(locationIntent, PersonalType.LOCATION.ordinal());
                break;
            case R.id.personalinfoactivity_layout_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores requestCode and data: values are read from the shared response, so whatever the
        // child activity stored there is what appears.
        if (resultCode == RESULT_OK) {
            personalinfoactivity_layout_nickName.setText(PFMuscleApplication.getInstance().getRegisterResponse().getNickName() + "");
            personalinfoactivity_layout_name.setText(PFMuscleApplication.getInstance().getRegisterResponse().getUser_name() + "");
            personalinfoactivity_layout_birth.setText(PFMuscleApplication.getInstance().getRegisterResponse().getBirthday() + "");

            personalinfoactivity_layout_height.setText(PFMuscleApplication.getInstance().getRegisterResponse().getLength() + "CM");
            personalinfoactivity_layout_weight.setText(PFMuscleApplication.getInstance().getRegisterResponse().getWeight() + "KG");
            setLocationData();

        }
    }

    /**
     * Sends a profile change with the user's token, putting birth and gender in their slots and
     * null in every other slot. Each caller sets exactly one of the two.
     */
    private void updateUserInfo(String birth, String gender) {
        progressFlower.show();
        // ResponseTransformer.handleResult unwraps the response into a RegisterResponse, so
        // failures reach the error Consumer.
        NetWorkManager.getRequest().modifyPersonalInfo(PFMuscleApplication.getInstance().getRegisterResponse().getToken(), null, birth, null, null, gender, null, null, null)
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<RegisterResponse>() {
                    @Override
                    public void accept(RegisterResponse registerResponse) throws Exception {
                        progressFlower.dismiss();

                        // The shared response is changed only after the server accepts the change,
                        // and the label is then redrawn with the same "1"/"0" mapping used in
                        // initView.
                        if (!TextUtils.isEmpty(gender)) {
                            PFMuscleApplication.getInstance().getRegisterResponse().setSex(gender);
                            if ("1".equals("" + PFMuscleApplication.getInstance().getRegisterResponse().getSex())) {
                                personalinfoactivity_layout_gender.setText(getString(R.string.male));
                            } else if ("0".equals("" + PFMuscleApplication.getInstance().getRegisterResponse().getSex())) {
                                personalinfoactivity_layout_gender.setText(getString(R.string.female));
                            }
                        }
                        // The birthday label was already set when the date was picked; here only
                        // the shared copy is brought in line.
                        if  (!TextUtils.isEmpty(birth)){
                            PFMuscleApplication.getInstance().getRegisterResponse().setBirthday(birth);
                        }
                        Log.d("XFT", "accept: 用户信息更新成功" + registerResponse.toString());
                        Toast.makeText(PersonalInfoActivity.this, getString(R.string.saved_hint), Toast.LENGTH_SHORT).show();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        progressFlower.dismiss();
                        // Only an ApiException produces a toast, using its display message; any
                        // other error is printed to the log and the user sees only the progress
                        // dialog close.
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Toast.makeText(PersonalInfoActivity.this, apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Reads the whole raw resource into one string, parses it with fastjson, and turns the stored
     * address into readable names.
     */
    private void setLocationData() {
        try {
            InputStream inputStream = getResources().openRawResource(R.raw.loclist);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufReader = new BufferedReader(inputStreamReader);
            String line = "";
            StringBuffer stringBuffer = new StringBuffer();
            while ((line = bufReader.readLine()) != null) {
                stringBuffer.append(line);
            }
            bufReader.close();
            StringBuffer locationBuffer = new StringBuffer();
            localBean = JSON.parseObject(stringBuffer.toString(), LocalBean.class);
            String loc = PFMuscleApplication.getInstance().getRegisterResponse().getAddress();
            // The address is expected as three pipe-separated indexes: country, state, city. A
            // value of -1 means that level is unset. Any other count of parts gives an empty
            // label.
            String[] locIndex = loc.split("\\|");
            if (locIndex.length == 3) {
                if (!locIndex[0].equals("-1")) {
                    // Example: address "2|5|-1" appends the name of country 2, then the name of
                    // state 5 inside it, and no city.
                    locationBuffer.append(localBean.getLocation().getCountryRegion().get(Integer.valueOf(locIndex[0])).getName());
                }
                if (!locIndex[1].equals("-1")) {
                    // Resolving the state indexes the country list again with locIndex[0], and a
                    // null state name adds nothing.
                    locationBuffer.append((localBean.getLocation().getCountryRegion().get(Integer.valueOf(locIndex[0])).getState().get(Integer.valueOf(locIndex[1])).getName() == null ? "" : localBean.getLocation().getCountryRegion().get(Integer.valueOf(locIndex[0])).getState().get(Integer.valueOf(locIndex[1])).getName()));
                }
                if (!locIndex[2].equals("-1")) {
                    // The city lookup also walks through the country and state indexes, so it
                    // relies on both being valid.
                    locationBuffer.append((localBean.getLocation().getCountryRegion().get(Integer.valueOf(locIndex[0])).getState().get(Integer.valueOf(locIndex[1])).getCity().get(Integer.valueOf(locIndex[2])).getName()));
                }
            }
            // Reached only if parsing and every lookup succeeded. A null address, a non-numeric
            // part or an index out of range throws, which skips this line and leaves the label
            // unchanged.
            personalinfoactivity_layout_location.setText(locationBuffer.toString());
            LogUtils.d("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
