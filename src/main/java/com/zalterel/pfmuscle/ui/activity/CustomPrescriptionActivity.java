/*
 * Lets the user set up or edit a custom electrical-stimulation prescription and then save it or
 * start training with it. The intent extra "prescriptionInfo" decides the mode: a bean with an
 * empty name starts a new prescription from defaults, and a named bean is edited in place. Tapping
 * one of the five rows opens the same value dialog: a SeekBar with plus and minus buttons, whose
 * position maps to the row's value. Done copies the value into both the on-screen text and the
 * shared prescriptionBean. An existing prescription is written to the DAO on each Done. A new one
 * is inserted only when the save button is pressed.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.DeviceType;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.bean.PrescriptionBeanDao;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

import java.util.List;

/**
 * 自定义处方界面
 */
public class CustomPrescriptionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The five value TextViews below are the source the dialogs read their starting positions
     * from, so each must always hold a plain integer in the range its dialog can map.
     */
    private ImageView customprescriptionActivity_layout_back;  //返回
    private LinearLayout customprescriptionActivity_layout_frequencyLy; //频率
    private LinearLayout customprescriptionactivity_layout_pulseLy; //脉宽
    private LinearLayout customprescriptionactivity_layout_timeLy;  //收缩时间
    private LinearLayout customprescriptionactivity_layout_intervalLy;  //放松时间
    private LinearLayout customprescriptionActivity_layout_workLy;  //训练时长
    private TextView customprescriptionActivity_layout_frequencyValue;   //频率值
    private TextView customprescriptionactivity_layout_pulseValue;  //脉宽值
    private TextView customprescriptionactivity_layout_timeValue;   //收缩时间值
    private TextView customprescriptionactivity_layout_intervalValue;   //放松时间值
    private TextView customprescriptionActivity_layout_workValue;   //训练时长值
    /**
     * One button with two roles: in create mode it shows "保存" and inserts the bean; in edit mode
     * it starts training.
     */
    private RelativeLayout customprescriptionactivity_layout_pauseLy;   //保存/开始训练
    private ImageView customprescriptionactivity_layout_pauseBg;    //背景
    private TextView customprescriptionactivity_layout_pauseText;   //文字
    private ImageView customprescriptionactivity_layout_reset;  //重置

    /**
     * The one prescription this screen edits. Every Done handler and the reset button change this
     * object, and the save or start button passes or stores it.
     */
    private PrescriptionBean prescriptionBean;
    /**
     * True when the screen was opened with a named, stored prescription. Each Done then updates
     * the database at once; when false, changes stay in memory until the bean is inserted.
     */
    private boolean hasPrescription = false;
    /**
     * Filled only in create mode, and used only for its size, which sets the default name of the
     * new prescription.
     */
    private List<PrescriptionBean> customPrescriptionBeans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customprescriptionactivity_layout);
        // initView must run before initData, because initData writes into the TextViews that
        // initView looks up.
        initView();
        initData();
    }

    //初始化界面
    private void initView() {
        customprescriptionActivity_layout_back = findViewById(R.id.customprescriptionactivity_layout_back);
        customprescriptionActivity_layout_frequencyLy = findViewById(R.id.customprescriptionactivity_layout_frequencyLy);
        customprescriptionactivity_layout_pulseLy = findViewById(R.id.customprescriptionactivity_layout_pulseLy);
        customprescriptionactivity_layout_timeLy = findViewById(R.id.customprescriptionactivity_layout_timeLy);
        customprescriptionactivity_layout_intervalLy = findViewById(R.id.customprescriptionactivity_layout_intervalLy);
        customprescriptionActivity_layout_workLy = findViewById(R.id.customprescriptionactivity_layout_workLy);
        customprescriptionActivity_layout_frequencyValue = findViewById(R.id.customprescriptionactivity_layout_frequencyValue);
        customprescriptionactivity_layout_pulseValue = findViewById(R.id.customprescriptionactivity_layout_pulseValue);
        customprescriptionactivity_layout_timeValue = findViewById(R.id.customprescriptionactivity_layout_timeValue);
        customprescriptionactivity_layout_intervalValue = findViewById(R.id.customprescriptionactivity_layout_intervalValue);
        customprescriptionActivity_layout_workValue = findViewById(R.id.customprescriptionactivity_layout_workValue);
        customprescriptionactivity_layout_pauseLy = findViewById(R.id.customprescriptionactivity_layout_pauseLy);
        customprescriptionactivity_layout_pauseBg = findViewById(R.id.customprescriptionactivity_layout_pauseBg);
        customprescriptionactivity_layout_pauseText = findViewById(R.id.customprescriptionactivity_layout_pauseText);
        customprescriptionactivity_layout_reset = findViewById(R.id.customprescriptionactivity_layout_reset);

        // The activity is the single click listener for all eight views, and onClick tells them
        // apart by view id.
        customprescriptionActivity_layout_back.setOnClickListener(this);
        customprescriptionActivity_layout_frequencyLy.setOnClickListener(this);
        customprescriptionactivity_layout_pulseLy.setOnClickListener(this);
        customprescriptionactivity_layout_timeLy.setOnClickListener(this);
        customprescriptionactivity_layout_intervalLy.setOnClickListener(this);
        customprescriptionActivity_layout_workLy.setOnClickListener(this);
        customprescriptionactivity_layout_pauseLy.setOnClickListener(this);
        customprescriptionactivity_layout_reset.setOnClickListener(this);
    }

    //接收处方数据
    private void initData() {
        // The extra is expected to hold a PrescriptionBean; its name alone decides between create
        // mode and edit mode.
        prescriptionBean = (PrescriptionBean) getIntent().getSerializableExtra("prescriptionInfo");
        // In create mode the value TextViews are not filled here and keep their layout text. The
        // dialogs parse that text with Integer.valueOf, so the layout must supply integers that
        // match these defaults.
        if (TextUtils.isEmpty(prescriptionBean.getPrescriptionName())) {
            customprescriptionactivity_layout_pauseText.setText("保存");
            hasPrescription = false;

            //默认参数
            prescriptionBean = new PrescriptionBean();
            // The defaults equal the values the reset button restores, and each sits inside its
            // dialog's range: frequency 10 is progress 0, width 100 is progress 0, duration 1 is
            // progress 0, stop 5 is progress 4, and time 5 is progress 0.
            prescriptionBean.setFrequency(10);
            prescriptionBean.setWidth(100);
            prescriptionBean.setDuration(1);
            prescriptionBean.setStop(5);
            prescriptionBean.setTime(5);
            prescriptionBean.setType(1);
            prescriptionBean.setDeviceType(DeviceType.EB);
            // Counts stored prescriptions whose DeviceType is "EB" and whose Type is 1, which
            // matches what this new bean is given just above.
            customPrescriptionBeans = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EB"), PrescriptionBeanDao.Properties.Type.eq(1)).list();
            // The name is built from the count plus one. With two such prescriptions already
            // stored, the new one becomes "C3".
            prescriptionBean.setPrescriptionName("C" + (customPrescriptionBeans.size() + 1));

        } else {
            // Edit mode keeps the passed bean itself, so later DAO updates write back to the same
            // stored row.
            hasPrescription = true;
            // Each value is shown as a plain integer string, which is exactly the form the dialogs
            // later parse back with Integer.valueOf.
            customprescriptionActivity_layout_frequencyValue.setText(prescriptionBean.getFrequency() + "");
            customprescriptionactivity_layout_pulseValue.setText(prescriptionBean.getWidth() + "");
            customprescriptionactivity_layout_timeValue.setText(prescriptionBean.getDuration() + "");
            customprescriptionactivity_layout_intervalValue.setText(prescriptionBean.getStop() + "");
            customprescriptionActivity_layout_workValue.setText(prescriptionBean.getTime() + "");
        }

    }

    /**
     * One Toast is kept for the whole activity, so showToast can reuse it and onDestroy can cancel
     * it.
     */
    private Toast mToast = null;

    //显示tip
    private void showToast(String strTip, int duration) {
        // On the first call a Toast is created. Later calls reuse it and only change its text and
        // duration, so a new tip takes over the existing toast instead of adding another one.
        if (mToast == null) {
            //如果还没有，就重新生成
            mToast = Toast.makeText(CustomPrescriptionActivity.this, strTip, duration);
        }else {
            mToast.setText(strTip);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    //取消toast
    private void cancelToast(){
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending tip so it is not left on screen after the activity is gone.
        cancelToast();
    }

    @Override
    public void onClick(View v) {
        // The five row cases all build the same dialog layout. They differ only in the SeekBar
        // maximum, the mapping between progress and value, and the bean setter that Done calls.
        switch (v.getId()) {
            case R.id.customprescriptionactivity_layout_back:    //返回
                finish();
                break;
            case R.id.customprescriptionactivity_layout_frequencyLy:     //频率
                // A new dialog view is inflated on every tap, so no SeekBar state carries over
                // from an earlier dialog.
                View frequencyView = LayoutInflater.from(CustomPrescriptionActivity.this).inflate(R.layout.setprscription_values_layout, null);
                final TextView setprscription_values_layout_done = frequencyView.findViewById(R.id.setprscription_values_layout_done); //完成
                TextView setprscription_values_layout_title = frequencyView.findViewById(R.id.setprscription_values_layout_title);   //标题
                TextView setprscription_values_layout_cancel = frequencyView.findViewById(R.id.setprscription_values_layout_cancel); //取消
                final TextView setprscription_values_layout_values = frequencyView.findViewById(R.id.setprscription_values_layout_values); //值
                final ImageView setprscription_values_layout_plus = frequencyView.findViewById(R.id.setprscription_values_layout_plus);   //加号
                final ImageView setprscription_values_layout_less = frequencyView.findViewById(R.id.setprscription_values_layout_less);   //减号
                final SeekBar setprscription_values_layout_seekBar = frequencyView.findViewById(R.id.setprscription_values_layout_seekBar);   //SeekBar
                // The listener is attached before setMax and setProgress. That way setting the
                // starting position, when it differs from the current progress, already writes the
                // mapped value into the dialog's value text.
                setprscription_values_layout_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        setprscription_values_layout_values.setText(frequencyValue(setprscription_values_layout_seekBar.getProgress()) + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Thirteen positions, 0 to 12, cover frequencies 10 to 15 in steps of 1 and then
                // 20 to 50 in steps of 5 (see frequencyValue).
                setprscription_values_layout_seekBar.setMax(12);
                // The starting position is recovered from the displayed frequency rather than from
                // the bean. Both hold the same value after every Done or reset.
                int frequencyPos = Integer.valueOf(customprescriptionActivity_layout_frequencyValue.getText().toString());
                // This inverts frequencyValue. For frequency 13 it gives progress 3, and for 30 it
                // gives (30-15)/5+5 = 8, and frequencyValue(8) gives 30 again.
                if (frequencyPos <= 15) {
                    setprscription_values_layout_seekBar.setProgress(frequencyPos - 10);
                } else {
                    setprscription_values_layout_seekBar.setProgress((frequencyPos - 15) / 5 + 5);
                }

                setprscription_values_layout_title.setText(getString(R.string.frequency_text));
                // Each dialog is created from a Builder with only a custom view. Its done and
                // cancel TextViews take the place of standard dialog buttons.
                final AlertDialog frequencyDiaLog = new AlertDialog.Builder(CustomPrescriptionActivity.this).setView(frequencyView).create();
                // A transparent window background lets the inflated layout's own background show
                // instead of the dialog's default frame.
                frequencyDiaLog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                RippleUtil.rippleTextView(setprscription_values_layout_done);
                RippleUtil.rippleTextView(setprscription_values_layout_cancel);
                // SeekBar.setProgress clamps to 0..max, so pressing plus at 12 or minus at 0
                // leaves the position unchanged. A change fires onProgressChanged, which refreshes
                // the value text.
                setprscription_values_layout_plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress() + 1);
                    }
                });
                setprscription_values_layout_less.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress() - 1);
                    }
                });
                // Done recomputes the value from the final progress. It updates the row text
                // first, then the bean, and in edit mode writes the whole bean to the database
                // before closing.
                setprscription_values_layout_done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customprescriptionActivity_layout_frequencyValue.setText(frequencyValue(setprscription_values_layout_seekBar.getProgress()) + "");
                        prescriptionBean.setFrequency(frequencyValue(setprscription_values_layout_seekBar.getProgress()));
                        if (hasPrescription) {
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                        }
                        frequencyDiaLog.dismiss();
                    }
                });
                // Cancel only closes the dialog. The row text and the bean keep their previous
                // values.
                setprscription_values_layout_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        frequencyDiaLog.dismiss();
                    }
                });
                frequencyDiaLog.show();
                break;
            case R.id.customprescriptionactivity_layout_pulseLy:     //脉宽
                // Pulse width dialog, built the same way as the frequency dialog, with pulseValue
                // as its mapping.
                View pulseView = LayoutInflater.from(CustomPrescriptionActivity.this).inflate(R.layout.setprscription_values_layout, null);
                final TextView setprscription_values_layout_done1 = pulseView.findViewById(R.id.setprscription_values_layout_done); //完成
                TextView setprscription_values_layout_title1 = pulseView.findViewById(R.id.setprscription_values_layout_title);   //标题
                TextView setprscription_values_layout_cancel1 = pulseView.findViewById(R.id.setprscription_values_layout_cancel); //取消
                final TextView setprscription_values_layout_values1 = pulseView.findViewById(R.id.setprscription_values_layout_values); //值
                final ImageView setprscription_values_layout_plus1 = pulseView.findViewById(R.id.setprscription_values_layout_plus);   //加号
                final ImageView setprscription_values_layout_less1 = pulseView.findViewById(R.id.setprscription_values_layout_less);   //减号
                final SeekBar setprscription_values_layout_seekBar1 = pulseView.findViewById(R.id.setprscription_values_layout_seekBar);   //SeekBar
                setprscription_values_layout_seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        setprscription_values_layout_values1.setText(pulseValue(setprscription_values_layout_seekBar1.getProgress()) + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Five positions, 0 to 4, map to widths 100, 150, 200, 250 and 300.
                setprscription_values_layout_seekBar1.setMax(4);
                int pulsePos = Integer.valueOf(customprescriptionactivity_layout_pulseValue.getText().toString());
                // This inverts pulseValue. A width of 200 gives (200-100)/50 = 2.
                setprscription_values_layout_seekBar1.setProgress((pulsePos - 100) / 50);
                setprscription_values_layout_title1.setText(getString(R.string.Pulse_width_text));
                final AlertDialog pulseDialog = new AlertDialog.Builder(CustomPrescriptionActivity.this).setView(pulseView).create();
                pulseDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                RippleUtil.rippleTextView(setprscription_values_layout_done1);
                RippleUtil.rippleTextView(setprscription_values_layout_cancel1);
                setprscription_values_layout_plus1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar1.setProgress(setprscription_values_layout_seekBar1.getProgress() + 1);
                    }
                });
                setprscription_values_layout_less1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar1.setProgress(setprscription_values_layout_seekBar1.getProgress() - 1);
                    }
                });
                // Done stores the width through setWidth and, in edit mode, updates the stored
                // prescription right away.
                setprscription_values_layout_done1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customprescriptionactivity_layout_pulseValue.setText(pulseValue(setprscription_values_layout_seekBar1.getProgress()) + "");
                        prescriptionBean.setWidth(pulseValue(setprscription_values_layout_seekBar1.getProgress()));
                        if (hasPrescription) {
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                        }
                        pulseDialog.dismiss();
                    }
                });
                setprscription_values_layout_cancel1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pulseDialog.dismiss();
                    }
                });
                pulseDialog.show();
                break;
            case R.id.customprescriptionactivity_layout_timeLy:     //收缩时间
                // Contraction time dialog. Its mapping is a simple offset of one, so no helper
                // method is used.
                View timeView = LayoutInflater.from(CustomPrescriptionActivity.this).inflate(R.layout.setprscription_values_layout, null);
                final TextView setprscription_values_layout_done2 = timeView.findViewById(R.id.setprscription_values_layout_done); //完成
                TextView setprscription_values_layout_title2 = timeView.findViewById(R.id.setprscription_values_layout_title);   //标题
                TextView setprscription_values_layout_cancel2 = timeView.findViewById(R.id.setprscription_values_layout_cancel); //取消
                final TextView setprscription_values_layout_values2 = timeView.findViewById(R.id.setprscription_values_layout_values); //值
                final ImageView setprscription_values_layout_plus2 = timeView.findViewById(R.id.setprscription_values_layout_plus);   //加号
                final ImageView setprscription_values_layout_less2 = timeView.findViewById(R.id.setprscription_values_layout_less);   //减号
                final SeekBar setprscription_values_layout_seekBar2 = timeView.findViewById(R.id.setprscription_values_layout_seekBar);   //SeekBar
                setprscription_values_layout_seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        // Progress 0 to 4 shows as 1 to 5. The same +1 is applied in Done, so the
                        // shown value and the stored value always match.
                        setprscription_values_layout_values2.setText((setprscription_values_layout_seekBar2.getProgress() + 1) + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Five positions give contraction times 1 through 5.
                setprscription_values_layout_seekBar2.setMax(4);
                // Inverse of the +1 mapping. A displayed 3 starts the bar at progress 2.
                setprscription_values_layout_seekBar2.setProgress(Integer.valueOf(customprescriptionactivity_layout_timeValue.getText().toString()) - 1);

                setprscription_values_layout_title2.setText(getString(R.string.contraction_time_text));
                final AlertDialog timeDiaLog = new AlertDialog.Builder(CustomPrescriptionActivity.this).setView(timeView).create();
                timeDiaLog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                RippleUtil.rippleTextView(setprscription_values_layout_done2);
                RippleUtil.rippleTextView(setprscription_values_layout_cancel2);
                setprscription_values_layout_plus2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar2.setProgress(setprscription_values_layout_seekBar2.getProgress() + 1);
                    }
                });
                setprscription_values_layout_less2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar2.setProgress(setprscription_values_layout_seekBar2.getProgress() - 1);
                    }
                });
                setprscription_values_layout_done2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customprescriptionactivity_layout_timeValue.setText((setprscription_values_layout_seekBar2.getProgress() + 1) + "");
                        // The contraction time is stored through setDuration, and the same value
                        // is shown in the time row.
                        prescriptionBean.setDuration(setprscription_values_layout_seekBar2.getProgress() + 1);
                        if (hasPrescription) {
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                        }
                        timeDiaLog.dismiss();
                    }
                });
                setprscription_values_layout_cancel2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        timeDiaLog.dismiss();
                    }
                });
                timeDiaLog.show();
                break;
            case R.id.customprescriptionactivity_layout_intervalLy:     //放松时间
                // Relaxation time dialog, with the same 1-to-5 range and +1 offset as the
                // contraction dialog.
                View intervalView = LayoutInflater.from(CustomPrescriptionActivity.this).inflate(R.layout.setprscription_values_layout, null);
                final TextView setprscription_values_layout_done3 = intervalView.findViewById(R.id.setprscription_values_layout_done); //完成
                TextView setprscription_values_layout_title3 = intervalView.findViewById(R.id.setprscription_values_layout_title);   //标题
                TextView setprscription_values_layout_cancel3 = intervalView.findViewById(R.id.setprscription_values_layout_cancel); //取消
                final TextView setprscription_values_layout_values3 = intervalView.findViewById(R.id.setprscription_values_layout_values); //值
                final ImageView setprscription_values_layout_plus3 = intervalView.findViewById(R.id.setprscription_values_layout_plus);   //加号
                final ImageView setprscription_values_layout_less3 = intervalView.findViewById(R.id.setprscription_values_layout_less);   //减号
                final SeekBar setprscription_values_layout_seekBar3 = intervalView.findViewById(R.id.setprscription_values_layout_seekBar);   //SeekBar
                setprscription_values_layout_seekBar3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        // Progress 0 to 4 shows as 1 to 5, so the default stop value of 5 sits at
                        // the right end of the bar.
                        setprscription_values_layout_values3.setText((setprscription_values_layout_seekBar3.getProgress() + 1) + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setprscription_values_layout_seekBar3.setMax(4);
                // A displayed 5 starts the bar at progress 4, its maximum.
                setprscription_values_layout_seekBar3.setProgress(Integer.valueOf(customprescriptionactivity_layout_intervalValue.getText().toString()) - 1);
                setprscription_values_layout_title3.setText(getString(R.string.relaxation_time_text));
                final AlertDialog intervalDiaLog = new AlertDialog.Builder(CustomPrescriptionActivity.this).setView(intervalView).create();
                intervalDiaLog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                RippleUtil.rippleTextView(setprscription_values_layout_done3);
                RippleUtil.rippleTextView(setprscription_values_layout_cancel3);
                setprscription_values_layout_plus3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar3.setProgress(setprscription_values_layout_seekBar3.getProgress() + 1);
                    }
                });
                setprscription_values_layout_less3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar3.setProgress(setprscription_values_layout_seekBar3.getProgress() - 1);
                    }
                });
                setprscription_values_layout_done3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customprescriptionactivity_layout_intervalValue.setText((setprscription_values_layout_seekBar3.getProgress() + 1) + "");
                        // The relaxation time is stored through setStop.
                        prescriptionBean.setStop(setprscription_values_layout_seekBar3.getProgress() + 1);
                        if (hasPrescription) {
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                        }
                        intervalDiaLog.dismiss();
                    }
                });
                setprscription_values_layout_cancel3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        intervalDiaLog.dismiss();
                    }
                });
                intervalDiaLog.show();
                break;
            case R.id.customprescriptionactivity_layout_workLy:     //训练时长
                // Training length dialog. It uses an offset of five and a longer bar.
                View workView = LayoutInflater.from(CustomPrescriptionActivity.this).inflate(R.layout.setprscription_values_layout, null);
                final TextView setprscription_values_layout_done4 = workView.findViewById(R.id.setprscription_values_layout_done); //完成
                TextView setprscription_values_layout_title4 = workView.findViewById(R.id.setprscription_values_layout_title);   //标题
                TextView setprscription_values_layout_cancel4 = workView.findViewById(R.id.setprscription_values_layout_cancel); //取消
                final TextView setprscription_values_layout_values4 = workView.findViewById(R.id.setprscription_values_layout_values); //值
                final ImageView setprscription_values_layout_plus4 = workView.findViewById(R.id.setprscription_values_layout_plus);   //加号
                final ImageView setprscription_values_layout_less4 = workView.findViewById(R.id.setprscription_values_layout_less);   //减号
                final SeekBar setprscription_values_layout_seekBar4 = workView.findViewById(R.id.setprscription_values_layout_seekBar);   //SeekBar
                setprscription_values_layout_seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int pos, boolean fromUser) {
                        // Progress 0 to 25 shows as 5 to 30. The same +5 is applied in Done.
                        setprscription_values_layout_values4.setText((setprscription_values_layout_seekBar4.getProgress() + 5) + "");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Twenty-six positions give training lengths 5 through 30.
                setprscription_values_layout_seekBar4.setMax(25);
                // Inverse of the +5 offset. A displayed 20 starts the bar at progress 15.
                setprscription_values_layout_seekBar4.setProgress(Integer.valueOf(customprescriptionActivity_layout_workValue.getText().toString()) - 5);
                setprscription_values_layout_title4.setText(getString(R.string.training_time_text));
                final AlertDialog workDiaLog = new AlertDialog.Builder(CustomPrescriptionActivity.this).setView(workView).create();
                workDiaLog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                RippleUtil.rippleTextView(setprscription_values_layout_done4);
                RippleUtil.rippleTextView(setprscription_values_layout_cancel4);
                setprscription_values_layout_plus4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar4.setProgress(setprscription_values_layout_seekBar4.getProgress() + 1);
                    }
                });
                setprscription_values_layout_less4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setprscription_values_layout_seekBar4.setProgress(setprscription_values_layout_seekBar4.getProgress() - 1);
                    }
                });
                setprscription_values_layout_done4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customprescriptionActivity_layout_workValue.setText((setprscription_values_layout_seekBar4.getProgress() + 5) + "");
                        // The training length is stored through setTime.
                        prescriptionBean.setTime(setprscription_values_layout_seekBar4.getProgress() + 5);
                        if (hasPrescription) {
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                        }
                        workDiaLog.dismiss();
                    }
                });
                setprscription_values_layout_cancel4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workDiaLog.dismiss();
                    }
                });
                workDiaLog.show();
                break;
            case R.id.customprescriptionactivity_layout_pauseLy:     //保存/开始训练
                // Edit mode starts training, and create mode saves. In create mode none of the
                // connection checks below run.
                if (hasPrescription) {
                    // Two connection flags are checked in order. Without a device connection the
                    // user is sent to scan. With a device but no client connection only a tip is
                    // shown.
                    if (PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                        if (PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()) {
                            // The bean travels to TrainingActivity under the same
                            // "prescriptionInfo" key that this activity reads in initData.
                            Intent intent = new Intent(CustomPrescriptionActivity.this, TrainingActivity.class);
                            intent.putExtra("prescriptionInfo", prescriptionBean);
                            startActivity(intent);
                        } else {
                            showToast(getString(R.string.disconnect_hostTip), Toast.LENGTH_LONG);
                        }
                    } else {
                        // With no device connected, a dialog is shown whose only way out is its
                        // button.
                        View disconnectView = LayoutInflater.from(CustomPrescriptionActivity.this).inflate(R.layout.disconnect_layout, null);
                        TextView disconnect_layout_call = disconnectView.findViewById(R.id.disconnect_layout_call);
                        final AlertDialog disconnectDialog = new AlertDialog.Builder(CustomPrescriptionActivity.this).setView(disconnectView).create();
                        disconnectDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                        // Back presses and outside touches cannot close this dialog, so it ends
                        // only through the button that leads to scanning.
                        disconnectDialog.setCancelable(false);
                        disconnectDialog.setCanceledOnTouchOutside(false);
                        RippleUtil.rippleTextView(disconnect_layout_call);
                        disconnect_layout_call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                disconnectDialog.dismiss();
                                // Opens the scan screen and finishes this one, so returning from
                                // the scan does not land back on this editor.
                                startActivity(new Intent(CustomPrescriptionActivity.this, ScanDeviceActivity.class));
                                finish();

                            }
                        });
                        disconnectDialog.show();
                    }
                } else {
                    // Create mode inserts the in-memory bean, including any values changed through
                    // the dialogs, and closes the screen. Nothing was written to the database
                    // before this point.
                    PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().insert(prescriptionBean);
                    finish();
                }
                break;
            case R.id.customprescriptionactivity_layout_reset:  //重置
                // Restores the same five defaults that initData uses for a new prescription. Name,
                // type and device type are left as they are.
                prescriptionBean.setFrequency(10);
                prescriptionBean.setWidth(100);
                prescriptionBean.setDuration(1);
                prescriptionBean.setStop(5);
                prescriptionBean.setTime(5);
                // The row texts are reset together with the bean so the next dialog starts from
                // the default position. This branch makes no DAO call, even in edit mode.
                customprescriptionActivity_layout_frequencyValue.setText(10 + "");
                customprescriptionactivity_layout_pulseValue.setText(100 + "");
                customprescriptionactivity_layout_timeValue.setText(1 + "");
                customprescriptionactivity_layout_intervalValue.setText(5 + "");
                customprescriptionActivity_layout_workValue.setText(5 + "");
                break;
            default:
                break;
        }
    }


    //根据进度设置频率值
    private int frequencyValue(int pos) {
        // Progress above 5 moves in steps of 5 from 15. For example, 6 gives 20, 8 gives 30 and 12
        // gives 50.
        if (pos > 5) return (pos - 5) * 5 + 15;
        // Progress 0 to 5 maps one to one onto frequencies 10 to 15. For example, 3 gives 13.
        if (pos <= 5) return pos + 10;
        return 10;
    }

    //根据进度设置脉宽值
    private int pulseValue(int pos) {
        // Linear steps of 50 from 100. Progress 0 gives 100, 2 gives 200 and 4 gives 300.
        return pos * 50 + 100;
    }
}
