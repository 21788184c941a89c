/*
 * Lets the user edit one personal-info field chosen by the caller and save it to the server.
 * onCreate reads the field kind and current value from the launching Intent. initView adapts the
 * title, hint and keyboard to that kind and prefills the box, and the done button runs checkValue.
 * checkValue validates the trimmed text for that kind and sends only that field to
 * modifyPersonalInfo with the cached token. On success it writes the same value into the
 * application-wide RegisterResponse before finishing, while back returns RESULT_CANCELED without
 * any request.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

import io.reactivex.functions.Consumer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Description: 修改个人信息
 */
public class EditPersonalInfoActivity extends SlidrBaseActivity implements View.OnClickListener {

  private static final String TAG = "EditPersonalInfoActivit";
  //上个界面传递过来的个人信息分类
  private PersonalInfoActivity.PersonalType personalType;
  //上个界面传递过来的个人信息内容
  private String personalValue;
  private ImageView editpersonalinfoactivity_layout_back;
  private ImageView editpersonalinfoactivity_layout_clearEdit;
  //标题名
  private TextView editpersonalinfoactivity_layout_title;
  //输入框
  private EditText editpersonalinfoactivity_layout_passwordEditText;
  //完成
  private TextView editpersonalinfoactivity_layout_done;

  /**
   * Static, so all instances share it; it is used only to check that a birth date has the
   * year-month-day layout, and the typed text is what gets stored, not a reformatted date.
   */
  private static SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editpersonalinfoactivity_layout);
    // Both extras must be present: personalType drives the switch statements in initView and
    // checkValue, and switching on a null enum throws NullPointerException.
    personalType = (PersonalInfoActivity.PersonalType) getIntent().getSerializableExtra(PersonalInfoActivity.PERSONAL_TYPE);
    personalValue = getIntent().getStringExtra(PersonalInfoActivity.PERSONAL_VALUE);
    // Runs after both extras are read because it uses personalType and personalValue.
    initView();
  }

  private void initView() {
    editpersonalinfoactivity_layout_back = findViewById(R.id.editpersonalinfoactivity_layout_back);
    editpersonalinfoactivity_layout_clearEdit = findViewById(R.id.editpersonalinfoactivity_layout_clearEdit);
    editpersonalinfoactivity_layout_title = findViewById(R.id.editpersonalinfoactivity_layout_title);
    editpersonalinfoactivity_layout_passwordEditText = findViewById(R.id.editpersonalinfoactivity_layout_passwordEditText);
    editpersonalinfoactivity_layout_done = findViewById(R.id.editpersonalinfoactivity_layout_done);
    //设置按扭点击事件
    editpersonalinfoactivity_layout_back.setOnClickListener(this);
    editpersonalinfoactivity_layout_clearEdit.setOnClickListener(this);
    editpersonalinfoactivity_layout_done.setOnClickListener(this);
    //设置水波纹效果
    RippleUtil.rippleImageView(editpersonalinfoactivity_layout_back);
    RippleUtil.rippleImageView(editpersonalinfoactivity_layout_clearEdit);
    RippleUtil.rippleTextView(editpersonalinfoactivity_layout_done);
    //监听EditText内容实时改变
    editpersonalinfoactivity_layout_passwordEditText.addTextChangedListener(new TextWatcher() {//实时检测输入框中的内容
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editpersonalinfoactivity_layout_passwordEditText.getText().toString().length() > 0) {
          editpersonalinfoactivity_layout_clearEdit.setVisibility(View.VISIBLE);
        } else {
          editpersonalinfoactivity_layout_clearEdit.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    //赋值
    switch (personalType) {
      case NAME:
        editpersonalinfoactivity_layout_passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);//设置文本输入框类型
        editpersonalinfoactivity_layout_title.setText(getString(R.string.personalInfo_name));
        editpersonalinfoactivity_layout_passwordEditText.setHint(getString(R.string.personalInfo_name));
        break;
      case BIRTH:
        editpersonalinfoactivity_layout_passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        editpersonalinfoactivity_layout_title.setText(getString(R.string.personalInfo_birth));
        editpersonalinfoactivity_layout_passwordEditText.setHint("2019-01-01");
        break;
      case GENDER:
        editpersonalinfoactivity_layout_passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        editpersonalinfoactivity_layout_title.setText(getString(R.string.personalInfo_gender));
        editpersonalinfoactivity_layout_passwordEditText.setHint(getString(R.string.male));
        break;
      case HEIGHT:
        editpersonalinfoactivity_layout_passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editpersonalinfoactivity_layout_title.setText(getString(R.string.personalInfo_height));
        editpersonalinfoactivity_layout_passwordEditText.setHint("180");
        break;
      case WEIGHT:
        editpersonalinfoactivity_layout_passwordEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        editpersonalinfoactivity_layout_title.setText(getString(R.string.personalInfo_weight));
        editpersonalinfoactivity_layout_passwordEditText.setHint("60");
        break;
      case LOCATION:
        editpersonalinfoactivity_layout_passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        editpersonalinfoactivity_layout_title.setText(getString(R.string.personalInfo_location));
        editpersonalinfoactivity_layout_passwordEditText.setHint(getString(R.string.personalInfo_location));
        break;
      case NICKNAME:
        editpersonalinfoactivity_layout_passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        editpersonalinfoactivity_layout_title.setText(getString(R.string.personalInfo_nickName));
        editpersonalinfoactivity_layout_passwordEditText.setHint(getString(R.string.personalInfo_nickName));
        break;
    }
    // Set after the watcher is attached, so the clear icon already shows when the prefilled value
    // is non-empty.
    editpersonalinfoactivity_layout_passwordEditText.setText(personalValue);//文本输入框赋值
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.editpersonalinfoactivity_layout_back:
        // 返回个人信息界面，不修改个人信息
        setResult(Activity.RESULT_CANCELED);
        finish();
        break;
      case R.id.editpersonalinfoactivity_layout_clearEdit://清空文本框
        editpersonalinfoactivity_layout_passwordEditText.setText("");
        break;
      // No result is set here; RESULT_OK is set only inside checkValue's success callback, so an
      // invalid value leaves the screen open.
      case R.id.editpersonalinfoactivity_layout_done:
        checkValue();
        break;
    }
  }

  /**
   * Each field variable stays null unless its case accepts the input, so the request carries only
   * the edited field. An empty box does nothing, and an invalid value shows the edit_info_hint
   * toast and sends nothing.
   */
  private void checkValue() {
    //获取输入框中的值
    String tmpValue = editpersonalinfoactivity_layout_passwordEditText.getText().toString().trim();
    // Whitespace-only input trims to empty and is ignored silently, with no toast.
    if (TextUtils.isEmpty(tmpValue)) {
      return;
    }
    String birth = null;
    String address = null;
    String height = null;
    String name = null;
    String nick = null;
    String gen = null;
    String weight = null;
    switch (personalType) {
      case NAME:
        name = tmpValue.trim();
        break;
      case BIRTH:
        try {
          // The parse result is discarded; it only decides between keeping tmpValue and showing
          // the hint.
          date_format.parse(tmpValue);
          birth = tmpValue;
        } catch (ParseException e) {
          e.printStackTrace();
          Toast.makeText(this, getString(R.string.edit_info_hint), Toast.LENGTH_LONG).show();
        }
        break;
      case GENDER:
        // Matching is exact and case-sensitive on the trimmed text: "male" or "男" gives "1",
        // "female" or "女" gives "0", while "Male" shows the hint.
        if ("男".equals(tmpValue) || "male".equals(tmpValue)) {
          gen = "1";
        } else if ("女".equals(tmpValue) || "female".equals(tmpValue)) {
          gen = "0";
        } else {
          Toast.makeText(this, getString(R.string.edit_info_hint), Toast.LENGTH_LONG).show();
          break;
        }
        break;
      case HEIGHT:
        try {
          // Parsed as a whole integer: "175" is accepted, "300" shows the hint, and "175.5" throws
          // NumberFormatException and shows the hint.
          if (Integer.valueOf(tmpValue) < 300) {
            height = tmpValue;
          } else {
            Toast.makeText(this, getString(R.string.edit_info_hint), Toast.LENGTH_LONG).show();
          }
        } catch (NumberFormatException e) {
          Toast.makeText(this, getString(R.string.edit_info_hint), Toast.LENGTH_LONG).show();
        }
        break;
      case LOCATION:
        address = tmpValue;
        break;
      case NICKNAME:
        nick = tmpValue;
        break;
      case WEIGHT:
        // A float is accepted here, so "60.5" passes while "300" or "." shows the hint.
        try {
          if (Float.valueOf(tmpValue) < 300) {
            weight = tmpValue;
          } else {
            Toast.makeText(this, getString(R.string.edit_info_hint), Toast.LENGTH_LONG).show();
          }
        } catch (NumberFormatException e) {
          Toast.makeText(this, getString(R.string.edit_info_hint), Toast.LENGTH_LONG).show();
        }
        break;
    }
    // All null means the chosen case rejected the input and its toast is already shown, so no
    // request is made.
    if (address == null && birth == null && height == null && gen == null && weight == null && nick == null && name == null) {
      return;
    }

    //修改个人信息
    NetWorkManager.getRequest().modifyPersonalInfo(PFMuscleApplication.getInstance().getRegisterResponse().getToken(),
        address, birth, height,
        null, gen, weight, name, nick).compose(ResponseTransformer.handleResult())
        .compose(SchedulerProvider.getInstance().applySchedulers()).subscribe(new Consumer<RegisterResponse>() {
      @Override
      public void accept(RegisterResponse registerResponse) throws Exception {

        // Mirrors the accepted value into the cached RegisterResponse so later reads of it see the
        // change; it works from tmpValue again, so gender is mapped to "1" or "0" a second time
        // here.
        switch (personalType) {
          case NAME:
            PFMuscleApplication.getInstance().getRegisterResponse().setUser_name(tmpValue.trim());
            break;
          case BIRTH:
            PFMuscleApplication.getInstance().getRegisterResponse().setBirthday(tmpValue.trim());
            break;
          case GENDER:
            if ("男".equals(tmpValue) || "male".equals(tmpValue)) {
              PFMuscleApplication.getInstance().getRegisterResponse().setSex("1");
            } else if ("女".equals(tmpValue) || "female".equals(tmpValue)) {
              PFMuscleApplication.getInstance().getRegisterResponse().setSex("0");
            } else {
              break;
            }
            break;
          case HEIGHT:
            PFMuscleApplication.getInstance().getRegisterResponse().setLength(tmpValue);
            break;
          case WEIGHT:
            PFMuscleApplication.getInstance().getRegisterResponse().setWeight(tmpValue);
            break;
          case LOCATION:
            PFMuscleApplication.getInstance().getRegisterResponse().setAddress(tmpValue);
            break;
          case NICKNAME:
            PFMuscleApplication.getInstance().getRegisterResponse().setNickName(tmpValue);
            break;
        }

        Log.d(TAG, "accept: 用户信息更新成功");
        Toast.makeText(EditPersonalInfoActivity.this, getString(R.string.saved_hint), Toast.LENGTH_LONG).show();
          // RESULT_OK is set only after the server call succeeds. On error the screen stays open
          // and shows the error.
          setResult(Activity.RESULT_OK);
          finish();
      }
    }, new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        // Only an ApiException reaches the user, as a toast with its display message; any other
        // error is just printed and the screen stays as it was.
        if (throwable instanceof ApiException) {
          Toast.makeText(EditPersonalInfoActivity.this, ((ApiException) throwable).getDisplayMessage(), Toast.LENGTH_LONG).show();
        } else {
          throwable.printStackTrace();
        }
      }
    });
  }
}
