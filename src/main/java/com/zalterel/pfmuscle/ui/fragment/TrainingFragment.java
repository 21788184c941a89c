/*
 * Shows the training screen. A radio group picks one of four stored stimulation prescriptions,
 * five rows show that prescription's parameters, and a start button hands it to the training
 * activity. Selecting a tab loads the matching database row through getPrescription, which also
 * writes the values into the row TextViews. Each edit dialog later reads its current value back
 * from those TextViews. Only prescriptions of type 3 or 4 accept edits, and each edit is saved
 * through the DAO on Done. The tip text resets the prescription to defaults from a bundled JSON
 * asset, and starting requires both connection flags on the application's device info.
 */
package com.zalterel.pfmuscle.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.bean.PrescriptionBeanDao;
import com.zalterel.pfmuscle.ui.BaseFragment;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceActivity;
import com.zalterel.pfmuscle.ui.activity.TrainingActivity;
import com.zalterel.pfmuscle.util.RippleUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Acts as the single click listener for the five parameter rows, the tip text and the start
 * button, and tells them apart by view id in onClick.
 */
public class TrainingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls so the layout is inflated and wired only once per fragment
     * instance.
     */
    private View rootView;

    /**
     * Its checked-change listener swaps the loaded prescription and switches the screen between
     * its fixed look and its adjustable look.
     */
    private RadioGroup trainingfragment_layout_tabs_rg;

    /**
     * Its image changes per tab, with one background resource for each of the four prescriptions.
     */
    private ImageView trainingfragment_layout_projectBg;

    /**
     * Doubles as the reset control: clicking it restores defaults for the current type. It shows
     * the reset drawable only on the two adjustable tabs.
     */
    private TextView trainingfragment_layout_projectTip;

    /**
     * Its text holds the current frequency. The frequency dialog parses it with Integer.valueOf,
     * so it must always hold a plain integer.
     */
    private TextView trainingfragment_layout_frequency;
    /**
     * Shown only on the adjustable tabs, as a hint that the row opens an edit dialog.
     */
    private ImageView trainingfragment_layout_frequencyArrow;

    /**
     * Its text holds the current pulse width. The pulse dialog parses it to seed its seek bar.
     */
    private TextView trainingfragment_layout_pulse;
    private ImageView trainingfragment_layout_pulseArrow;

    /**
     * Its text holds the contraction time, which the time dialog parses and offsets by one.
     */
    private TextView trainingfragment_layout_time;
    private ImageView trainingfragment_layout_timeArrow;

    /**
     * Its text holds the relaxation time, which the interval dialog parses and offsets by one.
     */
    private TextView trainingfragment_layout_interval;
    private ImageView trainingfragment_layout_intervalArrow;

    /**
     * Its text holds the training time, which the work dialog parses and offsets by five.
     */
    private TextView trainingfragment_layout_work;
    private ImageView trainingfragment_layout_workArrow;

    /**
     * Starts training when both connection flags are set; otherwise it shows a toast or a blocking
     * reconnect dialog.
     */
    private Button trainingfragment_layout_start;

    /**
     * Tapping this row opens the frequency dialog, but only while the loaded prescription's type
     * is 3 or 4.
     */
    private RelativeLayout trainingfragment_layout_frequencyLy;

    private RelativeLayout trainingfragment_layout_pulseLy;

    private RelativeLayout trainingfragment_layout_timeLy;

    private RelativeLayout trainingfragment_layout_intervalLy;

    private RelativeLayout trainingfragment_layout_workLy;

    /**
     * The key under which the selected PrescriptionBean is put into the Intent that starts
     * TrainingActivity.
     */
    public static final String PRESCRIPTION_INFO = "prescriptionInfo";

    /**
     * The prescription currently selected. Each tab switch replaces it, dialog Done handlers
     * change it and persist it, and the reset handler swaps in a default copy.
     */
    private PrescriptionBean prescriptionBean;

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast mToast = null;
    /**
     * Creates the Toast on first use and afterwards only updates its text and duration before
     * showing it again.
     */
    private void showToast(String msg, int duration) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), msg, duration);
        } else {
            mToast.setText(msg);
            mToast.setDuration(duration);
        }
        mToast.show();
    }
    /**
     * Called from onDestroy so that a pending long toast does not outlive the fragment.
     */
    private void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * Inflates and wires the layout only when rootView is still null. Later calls return the
     * cached view, so the listeners and the initial tab state are set up once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.trainingfragment_layout, container, false);
            trainingfragment_layout_tabs_rg = rootView.findViewById(R.id.trainingfragment_layout_tabs_rg);
            trainingfragment_layout_projectBg = rootView.findViewById(R.id.trainingfragment_layout_projectBg);
            trainingfragment_layout_projectTip = rootView.findViewById(R.id.trainingfragment_layout_projectTip);
            trainingfragment_layout_frequency =  rootView.findViewById(R.id.trainingfragment_layout_frequency);
            trainingfragment_layout_frequencyArrow = rootView.findViewById(R.id.trainingfragment_layout_frequencyArrow);
            trainingfragment_layout_pulse = rootView.findViewById(R.id.trainingfragment_layout_pulse);
            trainingfragment_layout_pulseArrow = rootView.findViewById(R.id.trainingfragment_layout_pulseArrow);
            trainingfragment_layout_time = rootView.findViewById(R.id.trainingfragment_layout_time);
            trainingfragment_layout_timeArrow = rootView.findViewById(R.id.trainingfragment_layout_timeArrow);
            trainingfragment_layout_interval = rootView.findViewById(R.id.trainingfragment_layout_interval);
            trainingfragment_layout_intervalArrow = rootView.findViewById(R.id.trainingfragment_layout_intervalArrow);
            trainingfragment_layout_work = rootView.findViewById(R.id.trainingfragment_layout_work);
            trainingfragment_layout_workArrow = rootView.findViewById(R.id.trainingfragment_layout_workArrow);
            trainingfragment_layout_start = rootView.findViewById(R.id.trainingfragment_layout_start);
            trainingfragment_layout_frequencyLy = rootView.findViewById(R.id.trainingfragment_layout_frequencyLy);
            trainingfragment_layout_pulseLy = rootView.findViewById(R.id.trainingfragment_layout_pulseLy);
            trainingfragment_layout_timeLy = rootView.findViewById(R.id.trainingfragment_layout_timeLy);
            trainingfragment_layout_intervalLy = rootView.findViewById(R.id.trainingfragment_layout_intervalLy);
            trainingfragment_layout_workLy = rootView.findViewById(R.id.trainingfragment_layout_workLy);

            // Every row routes to onClick. The handler itself checks the prescription type, so
            // rows on the fixed tabs are clickable but do nothing.
            trainingfragment_layout_frequencyLy.setOnClickListener(this);
            trainingfragment_layout_pulseLy.setOnClickListener(this);
            trainingfragment_layout_timeLy.setOnClickListener(this);
            trainingfragment_layout_intervalLy.setOnClickListener(this);
            trainingfragment_layout_workLy.setOnClickListener(this);

            trainingfragment_layout_projectTip.setOnClickListener(this);
            trainingfragment_layout_start.setOnClickListener(this);

            // Gives the tip text a ripple touch effect, as is also done for the dialog buttons.
            RippleUtil.rippleTextView(trainingfragment_layout_projectTip);

            // The initial state matches the first fixed tab: arrows hidden, plain tip text, first
            // background and no reset drawable. The checked-change listener is attached
            // afterwards, so this setup does not trigger it.
            trainingfragment_layout_frequencyArrow.setVisibility(View.GONE);
            trainingfragment_layout_pulseArrow.setVisibility(View.GONE);
            trainingfragment_layout_timeArrow.setVisibility(View.GONE);
            trainingfragment_layout_intervalArrow.setVisibility(View.GONE);
            trainingfragment_layout_workArrow.setVisibility(View.GONE);
            trainingfragment_layout_projectTip.setText(getContext().getString(R.string.training_parameterFinal));
            trainingfragment_layout_projectBg.setImageResource(R.mipmap.training_final_bg_1);
            trainingfragment_layout_projectTip.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            // This must run after the TextView lookups above, because getPrescription writes the
            // loaded values into those views.
            prescriptionBean = getPrescription(1);
            // Sets the mode only in memory. It reaches storage only if a later dialog's Done
            // writes this bean back through the DAO.
            prescriptionBean.setMode(1);
            // Each case reloads the prescription for its type, then styles the rows. Types 3 and 4
            // get visible arrows, the adjustable tip with the reset drawable and darker text
            // (#ff5e5e5e). Types 1 and 2 get hidden arrows, the fixed tip and lighter text
            // (#ffa8a8a8).
            trainingfragment_layout_tabs_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId){
                        // Adjustable tab that loads type 3, the type onClick accepts for editing.
                        case R.id.trainingfragment_layout_tabC1:
                            prescriptionBean = getPrescription(3);
                            prescriptionBean.setMode(3);
                            trainingfragment_layout_frequencyArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_pulseArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_timeArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_intervalArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_workArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_projectTip.setText(getContext().getString(R.string.parameter_adjustable_text));
                            trainingfragment_layout_projectBg.setImageResource(R.mipmap.training_final_bg_3);
                            trainingfragment_layout_projectTip.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.training_reset), null);
                            trainingfragment_layout_work.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_interval.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_time.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_pulse.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_frequency.setTextColor(Color.parseColor("#ff5e5e5e"));
                            break;
                        // Adjustable tab that loads type 4. It differs from the type 3 case only
                        // in the loaded type and the background image.
                        case R.id.trainingfragment_layout_tabC2:
                            prescriptionBean = getPrescription(4);
                            prescriptionBean.setMode(4);
                            trainingfragment_layout_frequencyArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_pulseArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_timeArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_intervalArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_workArrow.setVisibility(View.VISIBLE);
                            trainingfragment_layout_projectTip.setText(getContext().getString(R.string.parameter_adjustable_text));
                            trainingfragment_layout_projectBg.setImageResource(R.mipmap.training_final_bg_4);
                            trainingfragment_layout_projectTip.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.training_reset), null);
                            trainingfragment_layout_work.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_interval.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_time.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_pulse.setTextColor(Color.parseColor("#ff5e5e5e"));
                            trainingfragment_layout_frequency.setTextColor(Color.parseColor("#ff5e5e5e"));
                            break;
                        // Fixed tab that loads type 1. It restores the same look onCreateView sets
                        // up initially.
                        case R.id.trainingfragment_layout_tabP1:
                            prescriptionBean = getPrescription(1);
                            prescriptionBean.setMode(1);
                            trainingfragment_layout_frequencyArrow.setVisibility(View.GONE);
                            trainingfragment_layout_pulseArrow.setVisibility(View.GONE);
                            trainingfragment_layout_timeArrow.setVisibility(View.GONE);
                            trainingfragment_layout_intervalArrow.setVisibility(View.GONE);
                            trainingfragment_layout_workArrow.setVisibility(View.GONE);
                            trainingfragment_layout_projectTip.setText(getContext().getString(R.string.training_parameterFinal));
                            trainingfragment_layout_projectBg.setImageResource(R.mipmap.training_final_bg_1);
                            trainingfragment_layout_projectTip.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            trainingfragment_layout_work.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_interval.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_time.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_pulse.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_frequency.setTextColor(Color.parseColor("#ffa8a8a8"));
                            break;
                        // Fixed tab that loads type 2. Apart from the type and background it
                        // matches the type 1 case.
                        case R.id.trainingfragment_layout_tabP2:
                            prescriptionBean = getPrescription(2);
                            prescriptionBean.setMode(2);
                            trainingfragment_layout_frequencyArrow.setVisibility(View.GONE);
                            trainingfragment_layout_pulseArrow.setVisibility(View.GONE);
                            trainingfragment_layout_timeArrow.setVisibility(View.GONE);
                            trainingfragment_layout_intervalArrow.setVisibility(View.GONE);
                            trainingfragment_layout_workArrow.setVisibility(View.GONE);
                            trainingfragment_layout_projectTip.setText(getContext().getString(R.string.training_parameterFinal));
                            trainingfragment_layout_projectTip.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            trainingfragment_layout_projectBg.setImageResource(R.mipmap.training_final_bg_2);
                            trainingfragment_layout_work.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_interval.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_time.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_pulse.setTextColor(Color.parseColor("#ffa8a8a8"));
                            trainingfragment_layout_frequency.setTextColor(Color.parseColor("#ffa8a8a8"));
                            break;
                        // An id that none of the four cases matches leaves the current
                        // prescription and styling as they were.
                        default:
                            break;
                    }
                }
            });
        }
        // Returns the cached view on later calls, with its listeners still attached.
        return rootView;
    }

    /**
     * Dispatches by view id. The five row cases build the same value dialog, differing in the
     * value mapping, seek bar range, title and the bean setter used on Done.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.trainingfragment_layout_frequencyLy:
                // Editing is allowed only for the types loaded by the two adjustable tabs. For
                // types 1 and 2 the click does nothing.
                if(prescriptionBean.getType() == 3 || prescriptionBean.getType() == 4){
                    // Inflated without a parent because the AlertDialog built below hosts the
                    // view.
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setprscription_values_layout, null);
                    final TextView doneView = dialogView.findViewById(R.id.setprscription_values_layout_done);
                    final TextView titleView = dialogView.findViewById(R.id.setprscription_values_layout_title);
                    final TextView cancelView = dialogView.findViewById(R.id.setprscription_values_layout_cancel);
                    final TextView setprscription_values_layout_values = dialogView.findViewById(R.id.setprscription_values_layout_values);
                    final ImageView plusView = dialogView.findViewById(R.id.setprscription_values_layout_plus);
                    final ImageView lessView = dialogView.findViewById(R.id.setprscription_values_layout_less);
                    final SeekBar setprscription_values_layout_seekBar = dialogView.findViewById(R.id.setprscription_values_layout_seekBar);
                    // Registered before setMax and setProgress so that seeding the position below
                    // can update the value label through this callback.
                    setprscription_values_layout_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // Converts the bar position into a real frequency with frequencyValue.
                            // For example, position 9 shows 35.
                            setprscription_values_layout_values.setText(""+frequencyValue(setprscription_values_layout_seekBar.getProgress()));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // Thirteen positions, 0..12, which frequencyValue maps to 10..15 in steps of 1
                    // and then 20..50 in steps of 5.
                    setprscription_values_layout_seekBar.setMax(12);
                    // Seeds the bar from the frequency currently shown, by inverting
                    // frequencyValue.
                    int frequency = Integer.valueOf(trainingfragment_layout_frequency.getText().toString());
                    // Frequencies up to 15 sit one step apart. For example, 13 becomes progress
                    // 13-10 = 3.
                    if(frequency<=15){
                        frequency-=10;
                        setprscription_values_layout_seekBar.setProgress(frequency);
                    }else{
                        // Higher frequencies step by 5 after position 5. For example, 35 gives
                        // 35-15 = 20, then 5+20/5 = 9, and frequencyValue(9) returns 35 again.
                        frequency-=15;
                        setprscription_values_layout_seekBar.setProgress(5+frequency/5);
                    }
                    titleView.setText(getContext().getString(R.string.frequency_text));
                    // Built each time the row is tapped. The local alertDialog is captured by the
                    // Done and Cancel listeners so that they can dismiss it.
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
                    // A transparent window background lets the inflated layout's own background
                    // show without the default dialog frame.
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    RippleUtil.rippleTextView(doneView);
                    RippleUtil.rippleTextView(cancelView);
                    // Step buttons move the bar by one position. SeekBar clamps progress to
                    // 0..max, so pressing past either end keeps the bar at that end.
                    plusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()+1);
                        }
                    });
                    lessView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()-1);
                        }
                    });
                    // Commits the chosen value in three places: the row text (which the next
                    // dialog reads back), the in-memory bean, and the database row via update.
                    doneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trainingfragment_layout_frequency.setText(""+frequencyValue(setprscription_values_layout_seekBar.getProgress()));
                            // The frequency is stored in real units, not as the bar position.
                            prescriptionBean.setFrequency(frequencyValue(setprscription_values_layout_seekBar.getProgress()));
                            // Writes the whole bean back, so any other in-memory change, such as
                            // the mode set on tab switch, is saved too.
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                            alertDialog.dismiss();
                        }
                    });
                    // Cancel only dismisses the dialog. Bar movements never touched the row text
                    // or the bean, so nothing needs undoing.
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            case R.id.trainingfragment_layout_pulseLy:
                // Same type gate as the frequency row. Only prescriptions of type 3 or 4 open the
                // pulse dialog.
                if(prescriptionBean.getType() == 3 || prescriptionBean.getType() == 4){
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setprscription_values_layout, null);
                    final TextView doneView = dialogView.findViewById(R.id.setprscription_values_layout_done);
                    final TextView titleView = dialogView.findViewById(R.id.setprscription_values_layout_title);
                    final TextView cancelView = dialogView.findViewById(R.id.setprscription_values_layout_cancel);
                    final TextView setprscription_values_layout_values = dialogView.findViewById(R.id.setprscription_values_layout_values);
                    final ImageView plusView = dialogView.findViewById(R.id.setprscription_values_layout_plus);
                    final ImageView lessView = dialogView.findViewById(R.id.setprscription_values_layout_less);
                    final SeekBar setprscription_values_layout_seekBar = dialogView.findViewById(R.id.setprscription_values_layout_seekBar);
                    setprscription_values_layout_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            setprscription_values_layout_values.setText(""+pulseValue(setprscription_values_layout_seekBar.getProgress()));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    // Five positions, 0..4, which pulseValue maps to widths 100..300.
                    setprscription_values_layout_seekBar.setMax(4);
                    // Inverts pulseValue. A width of 200 gives (200-100)/50 = 2. A width above 300
                    // would clamp to position 4 because setProgress limits values to max.
                    setprscription_values_layout_seekBar.setProgress((Integer.valueOf(trainingfragment_layout_pulse.getText().toString())-100)/50);
                    titleView.setText(getContext().getString(R.string.Pulse_width_text));
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    RippleUtil.rippleTextView(doneView);
                    RippleUtil.rippleTextView(cancelView);
                    plusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()+1);
                        }
                    });
                    lessView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()-1);
                        }
                    });
                    doneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trainingfragment_layout_pulse.setText(""+pulseValue(setprscription_values_layout_seekBar.getProgress()));
                            // The width is saved in real units as computed by pulseValue.
                            prescriptionBean.setWidth(pulseValue(setprscription_values_layout_seekBar.getProgress()));
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                            alertDialog.dismiss();
                        }
                    });
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            case R.id.trainingfragment_layout_timeLy:
                // Same type gate as the other rows.
                if(prescriptionBean.getType() == 3 || prescriptionBean.getType() == 4){
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setprscription_values_layout, null);
                    final TextView doneView = dialogView.findViewById(R.id.setprscription_values_layout_done);
                    final TextView titleView = dialogView.findViewById(R.id.setprscription_values_layout_title);
                    final TextView cancelView = dialogView.findViewById(R.id.setprscription_values_layout_cancel);
                    final TextView setprscription_values_layout_values = dialogView.findViewById(R.id.setprscription_values_layout_values);
                    final ImageView plusView = dialogView.findViewById(R.id.setprscription_values_layout_plus);
                    final ImageView lessView = dialogView.findViewById(R.id.setprscription_values_layout_less);
                    final SeekBar setprscription_values_layout_seekBar = dialogView.findViewById(R.id.setprscription_values_layout_seekBar);
                    setprscription_values_layout_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // The contraction time is the position plus one, so positions 0..4
                            // give 1..5.
                            setprscription_values_layout_values.setText(""+(setprscription_values_layout_seekBar.getProgress()+1));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    setprscription_values_layout_seekBar.setMax(4);
                    // Inverts the offset: a shown time of 3 seeds position 2.
                    setprscription_values_layout_seekBar.setProgress(Integer.valueOf(trainingfragment_layout_time.getText().toString())-1);
                    titleView.setText(getContext().getString(R.string.contraction_time_text));
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    RippleUtil.rippleTextView(doneView);
                    RippleUtil.rippleTextView(cancelView);
                    plusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()+1);
                        }
                    });
                    lessView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()-1);
                        }
                    });
                    doneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trainingfragment_layout_time.setText(""+(setprscription_values_layout_seekBar.getProgress()+1));
                            // Stores the 1-based value shown to the user, not the bar position.
                            prescriptionBean.setDuration(setprscription_values_layout_seekBar.getProgress()+1);
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                            alertDialog.dismiss();
                        }
                    });
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            case R.id.trainingfragment_layout_intervalLy:
                // Same type gate as the other rows.
                if(prescriptionBean.getType() == 3 || prescriptionBean.getType() == 4){
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setprscription_values_layout, null);
                    final TextView doneView = dialogView.findViewById(R.id.setprscription_values_layout_done);
                    final TextView titleView = dialogView.findViewById(R.id.setprscription_values_layout_title);
                    final TextView cancelView = dialogView.findViewById(R.id.setprscription_values_layout_cancel);
                    final TextView setprscription_values_layout_values = dialogView.findViewById(R.id.setprscription_values_layout_values);
                    final ImageView plusView = dialogView.findViewById(R.id.setprscription_values_layout_plus);
                    final ImageView lessView = dialogView.findViewById(R.id.setprscription_values_layout_less);
                    final SeekBar setprscription_values_layout_seekBar = dialogView.findViewById(R.id.setprscription_values_layout_seekBar);
                    setprscription_values_layout_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // The relaxation time uses the same plus-one mapping as the
                            // contraction time, covering 1..5.
                            setprscription_values_layout_values.setText(""+(setprscription_values_layout_seekBar.getProgress()+1));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    setprscription_values_layout_seekBar.setMax(4);
                    // A shown interval of 4 seeds position 3.
                    setprscription_values_layout_seekBar.setProgress(Integer.valueOf(trainingfragment_layout_interval.getText().toString())-1);
                    titleView.setText(getContext().getString(R.string.relaxation_time_text));
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    RippleUtil.rippleTextView(doneView);
                    RippleUtil.rippleTextView(cancelView);
                    plusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()+1);
                        }
                    });
                    lessView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()-1);
                        }
                    });
                    doneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trainingfragment_layout_interval.setText(""+(setprscription_values_layout_seekBar.getProgress()+1));
                            // Saved through setStop, the same field getPrescription and the reset
                            // handler read back into this row.
                            prescriptionBean.setStop(setprscription_values_layout_seekBar.getProgress()+1);
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                            alertDialog.dismiss();
                        }
                    });
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            case R.id.trainingfragment_layout_workLy:
                // Same type gate as the other rows.
                if(prescriptionBean.getType() == 3 || prescriptionBean.getType() == 4){
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.setprscription_values_layout, null);
                    final TextView doneView = dialogView.findViewById(R.id.setprscription_values_layout_done);
                    final TextView titleView = dialogView.findViewById(R.id.setprscription_values_layout_title);
                    final TextView cancelView = dialogView.findViewById(R.id.setprscription_values_layout_cancel);
                    final TextView setprscription_values_layout_values = dialogView.findViewById(R.id.setprscription_values_layout_values);
                    final ImageView plusView = dialogView.findViewById(R.id.setprscription_values_layout_plus);
                    final ImageView lessView = dialogView.findViewById(R.id.setprscription_values_layout_less);
                    final SeekBar setprscription_values_layout_seekBar = dialogView.findViewById(R.id.setprscription_values_layout_seekBar);
                    setprscription_values_layout_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                            // The training time is the position plus five, so positions 0..25 give
                            // 5..30.
                            setprscription_values_layout_values.setText(""+(setprscription_values_layout_seekBar.getProgress()+5));
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                    setprscription_values_layout_seekBar.setMax(25);
                    // Inverts the offset: a shown value of 20 seeds position 15.
                    setprscription_values_layout_seekBar.setProgress(Integer.valueOf(trainingfragment_layout_work.getText().toString())-5);
                    titleView.setText(getContext().getString(R.string.training_time_text));
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    RippleUtil.rippleTextView(doneView);
                    RippleUtil.rippleTextView(cancelView);
                    plusView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()+1);
                        }
                    });
                    lessView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setprscription_values_layout_seekBar.setProgress(setprscription_values_layout_seekBar.getProgress()-1);
                        }
                    });
                    doneView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            trainingfragment_layout_work.setText(""+(setprscription_values_layout_seekBar.getProgress()+5));
                            // Saved through setTime in the same units the row displays.
                            prescriptionBean.setTime(setprscription_values_layout_seekBar.getProgress()+5);
                            PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(prescriptionBean);
                            alertDialog.dismiss();
                        }
                    });
                    cancelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                break;
            // Reset has no type check, so it runs on every tab, including the fixed ones.
            case R.id.trainingfragment_layout_projectTip:
                // Looks up the default entry with the same type in the bundled JSON. If none
                // matches, a freshly constructed bean comes back.
                PrescriptionBean defaultBean = getDefaultPrescription(prescriptionBean.getType());
                // Copying the id makes the DAO update overwrite the existing row for this
                // prescription instead of targeting a different key.
                defaultBean.setId(prescriptionBean.getId());
                // Persists before swapping the field, so the stored row and the in-memory bean
                // hold the same defaults afterwards.
                PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().update(defaultBean);
                // The default bean becomes the current prescription. Its mode is whatever the JSON
                // entry carries, because setMode is not called here.
                prescriptionBean = defaultBean;
                // Refreshes all five rows, because the edit dialogs take their starting values
                // from these TextViews.
                trainingfragment_layout_frequency.setText(""+prescriptionBean.getFrequency());
                trainingfragment_layout_pulse.setText(""+prescriptionBean.getWidth());
                trainingfragment_layout_time.setText(""+prescriptionBean.getDuration());
                trainingfragment_layout_interval.setText(""+prescriptionBean.getStop());
                trainingfragment_layout_work.setText(""+prescriptionBean.getTime());
                break;
            // Two checks run in order: the device connection flag first, then the client
            // connection flag.
            case R.id.trainingfragment_layout_start:
                if(PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()){
                    if(PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()){
                        Intent intent = new Intent(getContext(), TrainingActivity.class);
                        // The current bean, including any edits made in the dialogs, is passed to
                        // TrainingActivity under PRESCRIPTION_INFO.
                        intent.putExtra(PRESCRIPTION_INFO, prescriptionBean);
                        startActivity(intent);
                    } else {
                        // The device is connected but the second flag is not set, so only a long
                        // toast is shown and the screen stays as it is.
                        showToast(getString(R.string.disconnect_hostTip), Toast.LENGTH_LONG);
                    }
                }else {
                    // With no device connection, a dialog is shown instead of starting training.
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.disconnect_layout, null);
                    final TextView callView = dialogView.findViewById(R.id.disconnect_layout_call);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // Back presses and outside taps cannot close this dialog, so its single button
                    // is the only way out.
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    RippleUtil.rippleTextView(callView);
                    callView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            // Opens the scan screen and finishes the hosting activity, so
                            // returning from the scan screen does not lead back here.
                            startActivity(new Intent(getActivity(), ScanDeviceActivity.class));
                            getActivity().finish();
                        }
                    });
                    alertDialog.show();
                }
                break;
            default:break;
        }
    }

    /**
     * Queries rows whose device type is "EA" and whose type equals the argument, and takes the
     * first match. As a side effect it writes that bean's five values into the row TextViews.
     */
    private PrescriptionBean getPrescription(int type){
        PrescriptionBean bean = new PrescriptionBean();
        // More than one matching row is not rejected here; only the first one returned is used.
        List<PrescriptionBean> rows = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().queryBuilder()
                .where(PrescriptionBeanDao.Properties.DeviceType.eq("EA"), PrescriptionBeanDao.Properties.Type.eq(type)).list();

        // An empty result makes get(0) throw IndexOutOfBoundsException. The catch logs it and
        // keeps the freshly constructed bean as the fallback.
        try {
            bean =  rows.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The TextViews must already be bound before this runs, which is why onCreateView calls
        // this only after all findViewById lookups.
        trainingfragment_layout_frequency.setText(""+bean.getFrequency());
        trainingfragment_layout_pulse.setText(""+bean.getWidth());
        trainingfragment_layout_time.setText(""+bean.getDuration());
        trainingfragment_layout_interval.setText(""+bean.getStop());
        trainingfragment_layout_work.setText(""+bean.getTime());
        // Returns either the stored row or the fallback bean. Callers then set its mode in memory.
        return bean;
    }

    /**
     * Reads the bundled "default.json" asset, parses it with Gson into a list of PrescriptionBean,
     * and returns the first entry whose type matches.
     */
    private PrescriptionBean getDefaultPrescription(int type){
        PrescriptionBean bean = new PrescriptionBean();
        String json = "";
        try {
            InputStream is = getActivity().getAssets().open("default.json");
            // available() is used as the buffer size, so the whole asset is read into one array.
            int size = is.available();

            // read the asset into a byte buffer, then into a string
            byte[] buffer = new byte[size];

            // A single read call fills the buffer, and the stream is closed right after.
            is.read(buffer);
            is.close();

            // Decodes the bytes with the platform default charset.
            json = new String(buffer);

            List<PrescriptionBean> list;
            Gson gson = new Gson();
            // The TypeToken carries the generic List type, so Gson can build PrescriptionBean
            // elements rather than untyped maps.
            list = gson.fromJson(json, new TypeToken<List<PrescriptionBean>>(){}.getType());

            // A linear scan in which the first match wins. Later entries with the same type are
            // ignored.
            for(int i=0; i<list.size(); i++){
                if(list.get(i).getType() == type){
                    return list.get(i);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught here. An unchecked parse exception from Gson is not
            // caught and propagates to the caller.
            e.printStackTrace();
        }
        // Reached when reading fails or no entry has the requested type. It returns a new bean
        // with no values assigned here.
        return bean;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any toast still showing once the fragment is destroyed.
        cancelToast();
    }

    /**
     * Maps a seek-bar position 0..12 to a frequency: steps of 1 up to position 5, then steps of 5.
     * Position 3 gives 3+10 = 13, position 5 gives 15, position 6 gives (6-5)*5+15 = 20, and
     * position 12 gives 50.
     */
    private int frequencyValue(int uiValue){
        // Positions above 5 count in steps of 5 starting from 15.
        if(uiValue > 5){
            return (uiValue-5)*5 + 15;
        }else if(uiValue <= 5){
            // Positions 0..5 map straight onto 10..15.
            return uiValue+10;
        }
        return 10;
    }

    /**
     * Maps positions 0..4 to widths in steps of 50: 0 gives 100, 2 gives 200 and 4 gives 300. The
     * pulse dialog seeds its bar with the inverse, (width-100)/50.
     */
    private int pulseValue(int uiValue){
        return uiValue*50 + 100;
    }
}
