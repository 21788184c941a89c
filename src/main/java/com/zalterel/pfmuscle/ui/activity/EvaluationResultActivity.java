/*
 * Shows the outcome of an airbag evaluation handed over by the launching Intent and offers to
 * start training. initView binds the views and stamps the current date. initData then reads the
 * DeviceAirbagRespone extra, prints its two flex levels, and colors them along with a verdict text
 * taken from a 6-by-6 lookup built by getResultStr. The training button posts a Bluetooth write
 * command over EventBus and opens PrescriptionActivity, while back and the evaluation button just
 * close the screen.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneSettings;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbagRespone;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class EvaluationResultActivity extends BaseActivity implements View.OnClickListener {
  /**
   * Intent extra key under which the caller must put a serializable DeviceAirbagRespone; without
   * it initData throws NullPointerException on the first getter call.
   */
  public static final String AIRBAG_RESPONE = "AIRBAG_RESPONE";
  private ImageView evaluationresultactivity_layout_back;
  private TextView evaluationresultactivity_layout_time;
  private TextView evaluationresultactivity_layout_flexLevelOne;
  private TextView evaluationresultactivity_layout_flexLevelTwo;
  private TextView evaluationresultactivity_layout_resultString;
  private Button evaluationresultactivity_layout_training;
  private Button evaluationresultactivity_layout_evaluation;
  private DeviceAirbagRespone deviceAirbagRespone;
  /**
   * Lookup table built lazily by the first getResultStr call and reused afterwards: the outer
   * index is flex level one, the inner index is flex level two.
   */
  private List<List<EvaluationResult>> flexLeve = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.evaluationresultactivity_layout);
    // initView must run first because initData writes into the views it looks up.
    initView();
    initData();
  }

  private void initView() {
    evaluationresultactivity_layout_back = findViewById(R.id.evaluationresultactivity_layout_back);
    evaluationresultactivity_layout_time = findViewById(R.id.evaluationresultactivity_layout_time);
    evaluationresultactivity_layout_flexLevelOne = findViewById(R.id.evaluationresultactivity_layout_flexLevelOne);
    evaluationresultactivity_layout_flexLevelTwo = findViewById(R.id.evaluationresultactivity_layout_flexLevelTwo);
    evaluationresultactivity_layout_resultString = findViewById(R.id.evaluationresultactivity_layout_resultString);
    evaluationresultactivity_layout_training = findViewById(R.id.evaluationresultactivity_layout_training);
    evaluationresultactivity_layout_evaluation = findViewById(R.id.evaluationresultactivity_layout_evaluation);
    evaluationresultactivity_layout_time.setText(TimeUtil.getCurDateStr());
    evaluationresultactivity_layout_back.setOnClickListener(this);
    evaluationresultactivity_layout_training.setOnClickListener(this);
    evaluationresultactivity_layout_evaluation.setOnClickListener(this);
  }

  private void initData() {
    deviceAirbagRespone = (DeviceAirbagRespone) getIntent().getSerializableExtra(AIRBAG_RESPONE);
    // Concatenating with "" turns the int level into text; passing the int straight to setText
    // would make Android treat it as a string resource id.
    evaluationresultactivity_layout_flexLevelOne.setText("" + deviceAirbagRespone.getFlexLevelOne());
    evaluationresultactivity_layout_flexLevelTwo.setText("" + deviceAirbagRespone.getFlexLevelTwo());
    // getResultStr is called four times, but only the first call builds the table; the later calls
    // just index the cached lists and return the same entry.
    evaluationresultactivity_layout_resultString.setText(getResultStr(deviceAirbagRespone).getResultStr());
    evaluationresultactivity_layout_flexLevelOne.setTextColor(getResultStr(deviceAirbagRespone).getColor());
    evaluationresultactivity_layout_flexLevelTwo.setTextColor(getResultStr(deviceAirbagRespone).getColor());
    evaluationresultactivity_layout_resultString.setTextColor(getResultStr(deviceAirbagRespone).getColor());
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Back and the evaluation button both only close this screen; neither sends anything to the
      // device.
      case R.id.evaluationresultactivity_layout_back:
        finish();
        break;
      case R.id.evaluationresultactivity_layout_training:
        //下发气泵
        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        // The four bytes go to PhoneSettings as given; the event is posted before
        // PrescriptionActivity starts and this screen finishes.
        bluetoothEvent.setBuffer(new PhoneSettings((byte) 0x02, (byte) 0x00, (byte) 0x00, (byte) 0x00).getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        startActivity(new Intent(this, PrescriptionActivity.class));
        finish();
        break;
      case R.id.evaluationresultactivity_layout_evaluation:
        finish();
        break;
    }
  }

  /**
   * Returns the entry at [levelOne][levelTwo] from six rows of six entries, each pairing a color
   * with a verdict string. Rows come in identical pairs (first-second, third-fourth, fifth-sixth),
   * and each row repeats every entry twice, so the result depends only on each level divided by 2.
   * Example: levels 2 and 4 pick the third row at index 4, giving #4AB975 with
   * evaluation_result_4, and levels 0 and 1 give #881417 with evaluation_result_1. Levels outside
   * 0 to 5 throw IndexOutOfBoundsException.
   */
  private EvaluationResult getResultStr(DeviceAirbagRespone deviceAirbagRespone) {
    // An empty list marks the table as not yet built; the guard stops repeated calls from
    // appending six more rows each time.
    if (flexLeve.size() == 0) {
      List<EvaluationResult> xiang1 = new ArrayList<EvaluationResult>();
      xiang1.add(new EvaluationResult(Color.parseColor("#881417"), getString(R.string.evaluation_result_1)));
      xiang1.add(new EvaluationResult(Color.parseColor("#881417"), getString(R.string.evaluation_result_1)));
      xiang1.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang1.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang1.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang1.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      List<EvaluationResult> xiang2 = new ArrayList<EvaluationResult>();
      xiang2.add(new EvaluationResult(Color.parseColor("#881417"), getString(R.string.evaluation_result_1)));
      xiang2.add(new EvaluationResult(Color.parseColor("#881417"), getString(R.string.evaluation_result_1)));
      xiang2.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang2.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang2.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang2.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      List<EvaluationResult> xiang3 = new ArrayList<EvaluationResult>();
      xiang3.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang3.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang3.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang3.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang3.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      xiang3.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      List<EvaluationResult> xiang4 = new ArrayList<EvaluationResult>();
      xiang4.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang4.add(new EvaluationResult(Color.parseColor("#DA1214"), getString(R.string.evaluation_result_2)));
      xiang4.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang4.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang4.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      xiang4.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      List<EvaluationResult> xiang5 = new ArrayList<EvaluationResult>();
      xiang5.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang5.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang5.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      xiang5.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      xiang5.add(new EvaluationResult(Color.parseColor("#44BE6E"), getString(R.string.evaluation_result_5)));
      xiang5.add(new EvaluationResult(Color.parseColor("#44BE6E"), getString(R.string.evaluation_result_5)));
      List<EvaluationResult> xiang6 = new ArrayList<EvaluationResult>();
      xiang6.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang6.add(new EvaluationResult(Color.parseColor("#E3BD6C"), getString(R.string.evaluation_result_3)));
      xiang6.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      xiang6.add(new EvaluationResult(Color.parseColor("#4AB975"), getString(R.string.evaluation_result_4)));
      xiang6.add(new EvaluationResult(Color.parseColor("#44BE6E"), getString(R.string.evaluation_result_5)));
      xiang6.add(new EvaluationResult(Color.parseColor("#44BE6E"), getString(R.string.evaluation_result_5)));
      // Rows are appended in this order so that the list index equals flex level one.
      flexLeve.add(xiang1);
      flexLeve.add(xiang2);
      flexLeve.add(xiang3);
      flexLeve.add(xiang4);
      flexLeve.add(xiang5);
      flexLeve.add(xiang6);
    }
    return flexLeve.get(deviceAirbagRespone.getFlexLevelOne()).get(deviceAirbagRespone.getFlexLevelTwo());
  }

  /**
   * Holds one table cell: an ARGB color parsed from a hex string, and the verdict text; initData
   * applies the color to both level numbers and to the verdict.
   */
  class EvaluationResult implements Serializable {
    private int color;
    private String resultStr;
    private static final long serialVersionUID = -377919123588721681L;

    public EvaluationResult(int color, String resultStr) {
      this.color = color;
      this.resultStr = resultStr;
    }

    public int getColor() {
      return color;
    }

    public String getResultStr() {
      return resultStr;
    }
  }

}
