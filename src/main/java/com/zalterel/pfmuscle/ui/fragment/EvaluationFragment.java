/*
 * Runs a device-led evaluation screen. A start tap sends setting and mode commands as Bluetooth
 * write events over EventBus, and the device then answers with instruction entities that
 * onInstructionEntityEvent turns into screen phases, sound cues and RxJava timers. A DeviceAirbag
 * report carries a state byte and a pressure byte, and each change of state starts one phase:
 * inflation done, a 30 s countdown, hints, a 5 s countdown, two evaluation blocks, rest countdowns
 * and the end text. DeviceRequest bytes handle inflation end, restart and leak, and a
 * DeviceAirbagRespone opens the result screen. onCreateView must run first, because it creates the
 * sound pool, loads the cues in a fixed index order and registers on the bus; onDestroy undoes all
 * three.
 */
package com.zalterel.pfmuscle.ui.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bluetooth.BluetoothEvent;
import com.zalterel.pfmuscle.bluetooth.BluetoothType;
import com.zalterel.pfmuscle.bluetooth.instruction.InstructionEntity;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneRequest;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneSetMode;
import com.zalterel.pfmuscle.bluetooth.instruction.request.PhoneSettings;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbag;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceAirbagRespone;
import com.zalterel.pfmuscle.bluetooth.instruction.response.DeviceRequest;
import com.zalterel.pfmuscle.ui.BaseFragment;
import com.zalterel.pfmuscle.ui.activity.EvaluationResultActivity;
import com.zalterel.pfmuscle.ui.activity.MainActivity;
import com.zalterel.pfmuscle.ui.activity.ScanDeviceActivity;
import com.zalterel.pfmuscle.util.GlideApp;
import com.zalterel.pfmuscle.util.RippleUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * View references are looked up once and kept in fields. Every handler below uses them and
 * soundPool without null checks, so it relies on onCreateView having run.
 */
public class EvaluationFragment extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private TextView evaluationfragment_layout_evluationHint;
    private TextView evaluationfragment_layout_countdownHint;
    private RelativeLayout evaluationfragment_layout_imageLy;
    private ImageView evaluationfragment_layout_start_btn;
    private RelativeLayout evaluationfragment_layout_evaluationProgressLy;
    private RelativeLayout evaluationfragment_layout_inflatableLy;
    private TextView evaluationfragment_layout_inflatableHint;
    private ImageView evaluationfragment_layout_inflatableImage;
    private TextView evaluationfragment_layout_progressBarSecond;
    private ProgressBar evaluationfragment_layout_progressBar;
    private ImageView evaluationfragment_layout_centerShrink;
    private ImageView evaluationfragment_layout_centerArrow;
    private RelativeLayout evaluationfragment_layout_inflatableProgressLy;
    private DonutProgress evaluationfragment_layout_inflatableProgress;
    private ProgressBar evaluationfragment_layout_allProgressBar;
    /**
     * Created in onCreateView with room for 11 streams on the music stream, and released in
     * onDestroy.
     */
    private SoundPool soundPool;
    /**
     * Last state byte taken from a DeviceAirbag report. A phase starts only when a report's state
     * differs from this value, so repeated reports of one state just refresh the pressure donut.
     * Because it starts at 0, a first report whose state is 0 starts nothing.
     */
    private int currentState = 0;
    /**
     * Sample IDs in load order. Every play call picks its cue by position (for example 5 for
     * shrink, 6 for relax, 7 and 10 for the two rest cues), so reordering or inserting a load in
     * onCreateView changes which sound each phase plays.
     */
    private List<Integer> soundId = new ArrayList<>();
    /**
     * Holds the per-second timer of whichever phase is running: the 30 s countdown, the shrink
     * countdown, the second block script or the 5 s countdown. Each phase disposes the old one
     * before it assigns a new one, so two timers never write the same text.
     */
    private Disposable timeDisposable;
    /**
     * Drives the progress bar fill of the 30 s phase and of the first evaluation block. It is
     * disposed together with timeDisposable at the start of the 30 s phase.
     */
    private Disposable processDisposable;
    /**
     * Holds the ten-second rest countdown started by states 0x09, 0x0D and 0x0B. It is kept apart
     * from timeDisposable, so a rest countdown does not cancel a phase timer.
     */
    private Disposable countdownDisposable;
    /**
     * Set when a DeviceRequest with first byte 0x20 calls endInflatable, so repeats of that
     * request are ignored. State 0x04 clears it again.
     */
    private boolean inflatable = false;
    /**
     * True while the leak dialog is up, so further leak requests are ignored. The dialog button
     * sets it back to false.
     */
    private boolean exitFlags = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment instance can outlive its view and get onCreateView again. Caching rootView
        // means the sound pool, view lookups and listeners are built once and the same view is
        // returned each time. The lines after this block run on every call.
        if (rootView == null) {
            LogUtils.getLogConfig()
                    .configAllowLog(true)
                    .configShowBorders(false);
            // load returns a sample ID at once while decoding goes on in the background, so the
            // IDs can be stored in order before any cue is ready.
            soundPool = new SoundPool(11, AudioManager.STREAM_MUSIC, 0);
            soundId.add(soundPool.load(getContext(), R.raw.inflatable_end, 1));//充气完成提示音缓存
            soundId.add(soundPool.load(getContext(), R.raw.thirty_seconds, 1));//30S测试提示音
            soundId.add(soundPool.load(getContext(), R.raw.hint_1, 1));//测试提示音1
            soundId.add(soundPool.load(getContext(), R.raw.five_seconds_countdown, 1));//5.4.3.2.1 倒计时
            soundId.add(soundPool.load(getContext(), R.raw.hint_2, 1));//测试提示音2
            soundId.add(soundPool.load(getContext(), R.raw.shrink, 1));//收缩提示音
            soundId.add(soundPool.load(getContext(), R.raw.relax, 1));//放松提示音
            soundId.add(soundPool.load(getContext(), R.raw.rest_for_ten_seconds, 1));//休息10秒提示音
            soundId.add(soundPool.load(getContext(), R.raw.evaluation_end, 1));//评估结束提示音
            soundId.add(soundPool.load(getContext(), R.raw.report, 1));//请查收报告提示音
            soundId.add(soundPool.load(getContext(), R.raw.rest_for_ten_seconds_ready, 1));//休息10秒准备提示音
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(R.layout.evaluationfragment_layout, container, false);
            evaluationfragment_layout_evluationHint = rootView.findViewById(R.id.evaluationfragment_layout_evluationHint);
            evaluationfragment_layout_countdownHint = rootView.findViewById(R.id.evaluationfragment_layout_countdownHint);

            evaluationfragment_layout_imageLy = rootView.findViewById(R.id.evaluationfragment_layout_imageLy);
            evaluationfragment_layout_start_btn = rootView.findViewById(R.id.evaluationfragment_layout_start_btn);
            evaluationfragment_layout_evaluationProgressLy = rootView.findViewById(R.id.evaluationfragment_layout_evaluationProgressLy);
            evaluationfragment_layout_inflatableLy = rootView.findViewById(R.id.evaluationfragment_layout_inflatableLy);
            evaluationfragment_layout_inflatableHint = rootView.findViewById(R.id.evaluationfragment_layout_inflatableHint);
            evaluationfragment_layout_inflatableImage = rootView.findViewById(R.id.evaluationfragment_layout_inflatableImage);
            evaluationfragment_layout_progressBarSecond = rootView.findViewById(R.id.evaluationfragment_layout_progressBarSecond);
            evaluationfragment_layout_progressBar = rootView.findViewById(R.id.evaluationfragment_layout_progressBar);
            evaluationfragment_layout_centerShrink = rootView.findViewById(R.id.evaluationfragment_layout_centerShrink);
            evaluationfragment_layout_centerArrow = rootView.findViewById(R.id.evaluationfragment_layout_centerArrow);
            evaluationfragment_layout_inflatableProgressLy = rootView.findViewById(R.id.evaluationfragment_layout_inflatableProgressLy);
            evaluationfragment_layout_inflatableProgress = rootView.findViewById(R.id.evaluationfragment_layout_inflatableProgress);
            evaluationfragment_layout_allProgressBar = rootView.findViewById(R.id.evaluationfragment_layout_allProgressBar);

            evaluationfragment_layout_start_btn.setOnClickListener(this);
            // Tapping the center image sends the same PhoneSettings write that startInflatable
            // sends, but it sends no mode command and leaves the screen as it is.
            rootView.findViewById(R.id.evaluationfragment_layout_centerImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
                    bluetoothEvent.setBuffer(new PhoneSettings((byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00).getBuffer());
                    EventBus.getDefault().post(bluetoothEvent);
                }
            });
        }
        // The two GIFs are loaded again on every onCreateView, so the animations restart when a
        // cached view is shown again.
        GlideApp.with(this).asGif().load(R.raw.shrink_30).into(evaluationfragment_layout_centerShrink);
        GlideApp.with(this).asGif().load(R.raw.shrink_left_right).into(evaluationfragment_layout_centerArrow);
        // onCreateView can run more than once for one instance, and EventBus throws when the same
        // subscriber registers twice, so registration is checked first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the keep-screen-on flag that the start tap adds, so leaving the page lets the
        // screen time out again.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView. Events are still delivered while the
        // fragment is only paused.
        EventBus.getDefault().unregister(this);
        // No timer may reach the views or the sounds once the page is gone.
        disposeTimers();
        // Runs after disposeTimers, so no later timer callback tries to play on a released pool.
        soundPool.release();
    }

    /**
     * Stops the phase, progress and rest timers, so that no cue or view update outlives the phase.
     */
    private void disposeTimers() {
        // Each timer is checked for null because it is only created when its phase first starts.
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();
        }
        if (processDisposable != null && !processDisposable.isDisposed()) {
            processDisposable.dispose();
        }
        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
            countdownDisposable.dispose();
        }
    }

    @Override
    public void onClick(View v) {
        // The start button is the only view given this listener.
        if (v.getId() == R.id.evaluationfragment_layout_start_btn) {
            // With a device connected, the activity gets callback(false), the screen is kept on
            // for the run and inflation starts. callback(true) is passed later when a run ends in
            // a leak or a result.
            if (PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                ((MainActivity) getActivity()).callback(false);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                startInflatable();
            } else {
                // Without a connection, a dialog that can't be cancelled by back or an outside
                // touch is shown. Its only button closes it and opens ScanDeviceActivity.
                final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.disconnect_layout, null);
                final TextView callView = dialogView.findViewById(R.id.disconnect_layout_call);
                final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
                // The window background is made transparent so that only the inflated layout's own
                // drawing shows.
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                RippleUtil.rippleTextView(callView);
                callView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        startActivity(new Intent(getContext(), ScanDeviceActivity.class));
                    }
                });
                alertDialog.show();
            }
        }
    }

    /**
     * 充气
     */
    private void startInflatable() {
        // Swaps the start image for the inflation panel. The donut shows "10" until the first
        // DeviceAirbag report replaces it with the pressure value.
        evaluationfragment_layout_inflatableHint.setText(getString(R.string.evaluation_inflateding));
        evaluationfragment_layout_imageLy.setVisibility(View.GONE);
        evaluationfragment_layout_inflatableLy.setVisibility(View.VISIBLE);
        evaluationfragment_layout_inflatableProgressLy.setVisibility(View.VISIBLE);
        // The GIF plays once because onResourceReady sets its loop count to 1. Returning false
        // lets Glide still put the drawable into the view. Disk caching is turned off for this
        // load.
        GlideApp.with(getContext())
                .asGif()
                .load(R.raw.inflatable_progress)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (resource != null) {
                            resource.setLoopCount(1);
                        }
                        return false;
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(evaluationfragment_layout_inflatableImage);
        evaluationfragment_layout_inflatableProgress.setText("10");
        // Two writes are posted in order: the PhoneSettings buffer and then PhoneSetMode 0x01.
        // Restart and leak handling send mode 0x03 instead.
        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        bluetoothEvent.setBuffer(new PhoneSettings((byte) 0x01, (byte) 0x00, (byte) 0x00, (byte) 0x00).getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
        BluetoothEvent evaluation = new BluetoothEvent(BluetoothType.WRITE);
        evaluation.setBuffer(new PhoneSetMode((byte) 0x01).getBuffer());
        EventBus.getDefault().post(evaluation);
    }

    /**
     * 充气结束
     */
    private void endInflatable() {
        // Shows the done text and swaps the GIF for a still image. It then writes a PhoneRequest
        // whose first byte is 0x20, the same byte the handler matches for inflation end on an
        // incoming DeviceRequest.
        evaluationfragment_layout_inflatableHint.setText(getContext().getString(R.string.evaluation_inflateded));
        GlideApp.with(getContext())
                .load(R.mipmap.inflatable_progress)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(evaluationfragment_layout_inflatableImage);
        BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
        bluetoothEvent.setBuffer(new PhoneRequest((byte) 0x20, (byte) 0x00, (byte) 0x00).getBuffer());
        EventBus.getDefault().post(bluetoothEvent);
    }

    /**
     * 30S测试
     */
    private void startThirtySecond() {
        // Hides the inflation panel and shows the progress layout with its fill bar, seconds text
        // and arrow animation.
        evaluationfragment_layout_inflatableLy.setVisibility(View.GONE);
        evaluationfragment_layout_evaluationProgressLy.setVisibility(View.VISIBLE);
        evaluationfragment_layout_progressBar.setVisibility(View.VISIBLE);
        evaluationfragment_layout_progressBar.setProgress(1);
        evaluationfragment_layout_progressBarSecond.setVisibility(View.VISIBLE);
        evaluationfragment_layout_centerArrow.setVisibility(View.VISIBLE);
        GlideApp.with(this).asGif().load(R.raw.shrink_30).into(evaluationfragment_layout_centerShrink);
        GlideApp.with(this).asGif().load(R.raw.shrink_left_right).into(evaluationfragment_layout_centerArrow);
        evaluationfragment_layout_progressBar.setMax(30);
        // A repeated state 0x05 disposes the old counters first, so only one pair of timers writes
        // the bar and the text.
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();
        }
        if (processDisposable != null && !processDisposable.isDisposed()) {
            processDisposable.dispose();
        }

        // The bar has 3000 steps and the ticker below adds one every 10 ms, so it takes 30 s to
        // cover them. For example, tick 1500 comes at 15 s and fills the bar halfway.
        evaluationfragment_layout_progressBar.setMax(3000);
        // intervalRange(start 0, count 3000, delay 0, period 10 ms). observeOn moves each tick to
        // the main thread, which setProgress needs.
        processDisposable = Observable
                .intervalRange(0, 30 * 100, 0, 10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        evaluationfragment_layout_progressBar.setProgress(tick.intValue());
                    }
                })
                .subscribe();
        // One tick per second for 30 s. tick 0 shows "30 s" and tick 29 shows "1 s", and nothing
        // is written after that.
        timeDisposable = Observable
                .intervalRange(0, 30, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        evaluationfragment_layout_progressBarSecond.setText((30 - tick) + " s");
                    }
                })
                .subscribe();
    }

    /**
     * 一类块评估
     * 2s放松，[6s收缩 2s放松]
     */
    private void startFirstEvaluation() {
        // allProgressBar is set to 1 for this block, and the second block later moves it through 2
        // to 6.
        evaluationfragment_layout_allProgressBar.setVisibility(View.VISIBLE);
        evaluationfragment_layout_allProgressBar.setProgress(1);
        evaluationfragment_layout_evaluationProgressLy.setVisibility(View.VISIBLE);
        evaluationfragment_layout_progressBar.setVisibility(View.GONE);
        evaluationfragment_layout_progressBarSecond.setVisibility(View.VISIBLE);
        // The relax cue and text run at once, covering the 2 s before both timers begin.
        soundPool.play(soundId.get(6), 1, 1, 0, 0, 1);
        evaluationfragment_layout_progressBarSecond.setText(getContext().getString(R.string.relax_two_seconds));
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();
        }
        // The bar has 6000 steps at one per millisecond after a 2000 ms delay. It fills from 2 s
        // to 8 s after the block starts, reaching 3000 at 5 s. Tick 0 makes the bar visible, since
        // it was hidden a few lines up.
        evaluationfragment_layout_progressBar.setMax(2 * 3 * 1000);
        processDisposable = Observable.intervalRange(0, 2 * 3 * 1000, 2 * 1000, 1, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        if (tick == 0) {
                            evaluationfragment_layout_progressBar.setVisibility(View.VISIBLE);
                        }
                        evaluationfragment_layout_progressBar.setProgress(tick.intValue());
                    }
                })
                .subscribe();
        // Starts after the same 2 s delay and ticks 6 times, once per second. The text counts 5 s
        // down to 0 s (tick 0 gives 5, tick 5 gives 0). The last tick fires 7 s after start, and
        // completion follows at once, switching to the relax cue.
        timeDisposable = Observable.intervalRange(0, 3 * 2, 2, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // Tick 0 comes 2 s after the start. It plays the shrink cue, shows the
                        // arrow and loads the six-second shrink GIF.
                        if (tick == 0) {
                            soundPool.play(soundId.get(5), 1, 1, 0, 0, 1);
                            evaluationfragment_layout_centerArrow.setVisibility(View.VISIBLE);
                            GlideApp.with(getContext()).asGif().load(R.raw.shrink_6).into(evaluationfragment_layout_centerShrink);
                        }
                        evaluationfragment_layout_progressBarSecond.setText(getContext().getString(R.string.shrink_text) + (2 * 3 - tick - 1) + " s");
                    }
                })
                .doOnComplete(new Action() {
                    // Completion puts the relax cue and text back, hides the bar and arrow, and
                    // shows the still shrink image again.
                    @Override
                    public void run() throws Exception {
                        soundPool.play(soundId.get(6), 1, 1, 0, 0, 1);
                        evaluationfragment_layout_progressBarSecond.setText(getContext().getString(R.string.relax_two_seconds));
                        evaluationfragment_layout_progressBar.setVisibility(View.GONE);
                        evaluationfragment_layout_centerArrow.setVisibility(View.GONE);
                        GlideApp.with(getContext()).load(R.mipmap.shrink).into(evaluationfragment_layout_centerShrink);
                    }
                })
                .subscribe();
    }

    /**
     * 二类块评估
     * 2s放松，[1s收缩 2s放松]*5
     */
    private void startSecondEvaluation() {
        // Hides the hint and the fill bar. This block shows only the seconds text, the arrow and
        // the shrink animation.
        evaluationfragment_layout_evluationHint.setVisibility(View.GONE);
        evaluationfragment_layout_evaluationProgressLy.setVisibility(View.VISIBLE);
        evaluationfragment_layout_progressBar.setVisibility(View.GONE);
        evaluationfragment_layout_progressBarSecond.setVisibility(View.VISIBLE);
        evaluationfragment_layout_centerArrow.setVisibility(View.VISIBLE);
        GlideApp.with(getContext()).load(R.raw.shrink_15).into(evaluationfragment_layout_centerShrink);
        // As in the first block, the relax cue and text come first. Here the timer starts at once,
        // so they stay until the first shrink tick 1 s later.
        soundPool.play(soundId.get(6), 1, 1, 0, 0, 1);
        evaluationfragment_layout_progressBarSecond.setText(getContext().getString(R.string.relax_two_seconds));
        if (timeDisposable != null && !timeDisposable.isDisposed()) {
            timeDisposable.dispose();
        }
        // intervalRange(1, 15, 0, 1 s) emits ticks 1 to 15, where tick t comes t − 1 seconds after
        // the start. Completion follows straight after tick 15, at 14 s.
        timeDisposable = Observable.intervalRange(1, 3 * 5, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        // Ticks run in cycles of three. The tick after a multiple of three does
                        // nothing, the next plays shrink, and each multiple of three plays relax.
                        // For example, tick 2 at 1 s shows the one-second shrink and tick 3 at 2 s
                        // shows relax. That makes five 1 s shrinks, each followed by a 2 s relax.
                        switch (tick.intValue()) {
                            case 2:
                            case 5:
                            case 8:
                            case 11:
                            case 14:
                                soundPool.play(soundId.get(5), 1, 1, 0, 0, 1);
                                evaluationfragment_layout_progressBarSecond.setText(getContext().getString(R.string.shrink_one_second));
                                break;
                            case 3:
                            case 6:
                            case 9:
                            case 12:
                            case 15:
                                // Each relax tick moves the overall bar one step, to tick / 3 + 1:
                                // tick 3 gives 2 and tick 15 gives 6.
                                if (tick == 3) {
                                    evaluationfragment_layout_allProgressBar.setProgress(2);
                                } else if (tick == 6) {
                                    evaluationfragment_layout_allProgressBar.setProgress(3);
                                } else if (tick == 9) {
                                    evaluationfragment_layout_allProgressBar.setProgress(4);
                                } else if (tick == 12) {
                                    evaluationfragment_layout_allProgressBar.setProgress(5);
                                } else if (tick == 15) {
                                    evaluationfragment_layout_allProgressBar.setProgress(6);
                                }
                                soundPool.play(soundId.get(6), 1, 1, 0, 0, 1);
                                evaluationfragment_layout_progressBarSecond.setText(getContext().getString(R.string.relax_two_seconds));
                                break;
                            default:
                                break;
                        }
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // At the end the arrow is hidden and the still shrink image replaces the
                        // animation.
                        evaluationfragment_layout_centerArrow.setVisibility(View.GONE);
                        GlideApp.with(getContext()).load(R.mipmap.shrink).into(evaluationfragment_layout_centerShrink);
                    }
                })
                .subscribe();
    }

    /**
     * True from the moment a result screen opens until a 5 s timer clears it, so result events
     * arriving in that window don't open more screens.
     */
    private boolean resulted = false;

    /**
     * ThreadMode.MAIN makes EventBus deliver on the main thread, so the view and sound calls below
     * are allowed even when the post comes from a background thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInstructionEntityEvent(InstructionEntity instructionEntity) throws InterruptedException {
        LogUtils.e("onInstructionEntityEvent -------");
        if (instructionEntity instanceof DeviceRequest) {
            DeviceRequest deviceRequest = (DeviceRequest) instructionEntity;
            // Each DeviceRequest branch reads byte 0 of the command content, so a request needs at
            // least one content byte.
            if (deviceRequest.getCommandContent()[0] == 0x20) {//充气结束
                if (!inflatable) {
                    inflatable = true;
                    endInflatable();
                }
            } else if (deviceRequest.getCommandContent()[0] == 0x21) {//开始充气指令
                // A restart writes mode 0x03, stops all phase timers, puts back the start layout
                // and then calls startInflatable. That method writes its own settings and mode
                // 0x01, so the device receives 0x03 first and then 0x01.
                BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
                bluetoothEvent.setBuffer(new PhoneSetMode((byte) 0x03).getBuffer());
                EventBus.getDefault().post(bluetoothEvent);
                // The phase that was running ends here with its timers.
                disposeTimers();
                evaluationfragment_layout_imageLy.setVisibility(View.VISIBLE);
                evaluationfragment_layout_inflatableLy.setVisibility(View.GONE);
                evaluationfragment_layout_evluationHint.setVisibility(View.GONE);
                evaluationfragment_layout_countdownHint.setVisibility(View.GONE);
                evaluationfragment_layout_evaluationProgressLy.setVisibility(View.GONE);
                evaluationfragment_layout_inflatableProgressLy.setVisibility(View.GONE);
                evaluationfragment_layout_allProgressBar.setVisibility(View.GONE);
                startInflatable();
            } else if (deviceRequest.getCommandContent()[0] == 0x22) {//漏气
                // A leak is handled once per dialog. The device gets mode 0x03, the activity gets
                // callback(true), and the screen returns to the start layout.
                if (!exitFlags) {
                    exitFlags = true;
                    BluetoothEvent bluetoothEvent = new BluetoothEvent(BluetoothType.WRITE);
                    bluetoothEvent.setBuffer(new PhoneSetMode((byte) 0x03).getBuffer());
                    EventBus.getDefault().post(bluetoothEvent);
                    ((MainActivity) getActivity()).callback(true);
                    // Stops playing cues and running timers before the start screen and dialog are
                    // shown.
                    pause();
                    disposeTimers();
                    evaluationfragment_layout_imageLy.setVisibility(View.VISIBLE);
                    evaluationfragment_layout_inflatableLy.setVisibility(View.GONE);
                    evaluationfragment_layout_evluationHint.setVisibility(View.GONE);
                    evaluationfragment_layout_countdownHint.setVisibility(View.GONE);
                    evaluationfragment_layout_evaluationProgressLy.setVisibility(View.GONE);
                    evaluationfragment_layout_inflatableProgressLy.setVisibility(View.GONE);
                    evaluationfragment_layout_allProgressBar.setVisibility(View.GONE);
                    final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.disconnect_layout, null);
                    final TextView callView = dialogView.findViewById(R.id.disconnect_layout_call);
                    final TextView contentView = dialogView.findViewById(R.id.disconnect_layout_content);
                    // The disconnect layout is reused for the leak message with larger text and a
                    // new button label. Unlike the disconnect dialog, its button only closes the
                    // dialog and clears exitFlags, so a later leak can show it again.
                    contentView.setTextSize(20f);
                    contentView.setText(R.string.device_air_leak);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    RippleUtil.rippleTextView(callView);
                    callView.setText(R.string.setprscription_dialog_confirm);
                    callView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            exitFlags = false;
                        }
                    });
                    alertDialog.show();
                }
            } else {
                if (deviceRequest.getCommandContent()[0] == 0x2F) {//结束指令
                }
            }
        } else if (instructionEntity instanceof DeviceAirbagRespone) {//评估结果
            // Opens EvaluationResultActivity with the response as an extra, but only once per 5 s
            // window.
            if (!resulted){
                resulted = true;
                DeviceAirbagRespone deviceRespone = (DeviceAirbagRespone) instructionEntity;
                Intent intent = new Intent(getContext(), EvaluationResultActivity.class);
                intent.putExtra("AIRBAG_RESPONE", deviceRespone);
                startActivity(intent);
                // Observable.timer runs on RxJava's computation scheduler by default. After 5 s it
                // sets resulted back to false so that a later result can open the screen again.
                Observable.timer(5, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        resulted = false;
                    }
                });
            }
            ((MainActivity) getActivity()).callback(true);
            pause();
            disposeTimers();
            evaluationfragment_layout_imageLy.setVisibility(View.VISIBLE);
            evaluationfragment_layout_inflatableLy.setVisibility(View.GONE);
            evaluationfragment_layout_evluationHint.setVisibility(View.GONE);
            evaluationfragment_layout_countdownHint.setVisibility(View.GONE);
            evaluationfragment_layout_evaluationProgressLy.setVisibility(View.GONE);
            evaluationfragment_layout_inflatableProgressLy.setVisibility(View.GONE);
            evaluationfragment_layout_allProgressBar.setVisibility(View.GONE);
        } else if (instructionEntity instanceof DeviceAirbag) {
            DeviceAirbag deviceAirbag = (DeviceAirbag) instructionEntity;
            // Byte 1 is the donut value and byte 0 the state, so the content needs at least two
            // bytes. The pressure byte is read as 0..255.
            evaluationfragment_layout_inflatableProgress.setText("" + (deviceAirbag.getCommandContent()[1] & 0xFF));
            evaluationfragment_layout_inflatableProgress.setProgress(deviceAirbag.getCommandContent()[1] & 0xFF);
            // Only a change of state reaches the switch. Byte 0 is stored signed in currentState,
            // so the comparison uses the same signed value the next time.
            if (currentState != deviceAirbag.getCommandContent()[0]) {
                currentState = deviceAirbag.getCommandContent()[0];
                switch (deviceAirbag.getCommandContent()[0]) {
                    case 0x03://充气完成
                        LogUtils.d("状态3 充气完成");
                        soundPool.play(soundId.get(0), 1, 1, 0, 0, 1);

                        // Delays endInflatable by 800 ms after the completion sound starts,
                        // without holding up the main thread meanwhile.
                        rootView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The 800 ms delay can outlast the fragment. isAdded skips
                                // endInflatable once it is detached, because that method uses
                                // getContext.
                                if (isAdded()) {
                                    endInflatable();
                                }
                            }
                        }, 800);
                        break;
                    case 0x04://语音播报，30秒
                    {
                        // Clearing the flag lets a later DeviceRequest 0x20 call endInflatable
                        // again.
                        inflatable = false;
                        soundPool.play(soundId.get(1), 1, 1, 0, 0, 1);
                        LogUtils.d("语音播报，30秒");
                        evaluationfragment_layout_evluationHint.setText(getContext().getString(R.string.thirty_seconds_hint));
                        evaluationfragment_layout_evluationHint.setVisibility(View.VISIBLE);
                        evaluationfragment_layout_inflatableLy.setVisibility(View.GONE);
                    }
                    break;
                    case 0x05://30秒倒计时UI
                        LogUtils.d("30秒倒计时");
                        evaluationfragment_layout_evluationHint.setVisibility(View.GONE);
                        startThirtySecond();
                        break;
                    case 0x06:
                        LogUtils.d("请按提示收缩或放松 语音文字显示");
                        // Plays hint 1 and shows its text. The progress views and arrow are hidden
                        // and the still image is shown while the device waits before the
                        // countdown.
                        soundPool.play(soundId.get(2), 1, 1, 0, 0, 1);
                        evaluationfragment_layout_evluationHint.setText(R.string.evaluation_hint_1);
                        evaluationfragment_layout_evluationHint.setVisibility(View.VISIBLE);
                        evaluationfragment_layout_progressBar.setVisibility(View.GONE);
                        evaluationfragment_layout_progressBarSecond.setVisibility(View.GONE);
                        evaluationfragment_layout_centerArrow.setVisibility(View.GONE);
                        GlideApp.with(this).load(R.mipmap.shrink).into(evaluationfragment_layout_centerShrink);
                        break;
                    case 0x07:
                        LogUtils.d("5.4.3.2.1倒计时显示");
                        soundPool.play(soundId.get(3), 1, 1, 0, 0, 1);
                        evaluationfragment_layout_allProgressBar.setVisibility(View.VISIBLE);
                        // The overall bar goes back to 0 before the countdown. The first block
                        // then sets it to 1 and the second moves it up to 6.
                        evaluationfragment_layout_allProgressBar.setProgress(0);
                        evaluationfragment_layout_progressBar.setVisibility(View.GONE);
                        evaluationfragment_layout_progressBarSecond.setVisibility(View.GONE);
                        evaluationfragment_layout_centerArrow.setVisibility(View.GONE);

                        evaluationfragment_layout_evluationHint.setVisibility(View.GONE);
                        evaluationfragment_layout_countdownHint.setVisibility(View.VISIBLE);
                        GlideApp.with(this).load(R.mipmap.shrink).into(evaluationfragment_layout_centerShrink);
                        if (timeDisposable != null && !timeDisposable.isDisposed()) {
                            timeDisposable.dispose();
                        }
                        // intervalRange(0, 6, 0, 1 s): ticks 0 to 5 show 5 down to 0, each with a
                        // one-second zoom. Completion comes right after tick 5, at 5 s, and shows
                        // the start text.
                        timeDisposable = Observable
                                .intervalRange(0, 6, 0, 1, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .doOnNext(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long tick) throws Exception {
                                        LogUtils.d("aLong" + tick);
                                        evaluationfragment_layout_countdownHint.setText("" + (5 - tick));
                                        YoYo.with(Techniques.ZoomIn).duration(1000).repeat(0).playOn(evaluationfragment_layout_countdownHint);
                                    }
                                })
                                .doOnComplete(new Action() {
                                    @Override
                                    public void run() throws Exception {
                                        evaluationfragment_layout_countdownHint.setText(getContext().getString(R.string.trainingactivity_startHint));
                                        // Once the start text's zoom ends, about 1 s later, the
                                        // hint is hidden.
                                        YoYo.with(Techniques.ZoomIn).duration(1000).repeat(0).onEnd(new YoYo.AnimatorCallback() {
                                            @Override
                                            public void call(Animator animator) {
                                                evaluationfragment_layout_countdownHint.setVisibility(View.GONE);
                                            }
                                        }).playOn(evaluationfragment_layout_countdownHint);
                                    }
                                })
                                .subscribe();
                        break;
                    case 0x08:
                        evaluationfragment_layout_countdownHint.setVisibility(View.GONE);
                        LogUtils.d("评估I类放松 2s 评估I类收缩 6S 评估I类放松 2S  UI显示");
                        startFirstEvaluation();
                        break;
                    // States 0x09 and 0x0D share this rest screen and play cue 7. State 0x0B
                    // differs only in its cue (10) and in showing the bare number.
                    case 0x09:
                    case 0x0D:
                        LogUtils.d("休息10秒UI显示");
                        soundPool.play(soundId.get(7), 1, 1, 0, 0, 1);
                        evaluationfragment_layout_evluationHint.setVisibility(View.VISIBLE);
                        evaluationfragment_layout_progressBarSecond.setVisibility(View.GONE);
                        evaluationfragment_layout_progressBar.setVisibility(View.GONE);

                        // Any rest countdown still running is disposed first, so two countdowns
                        // never write the hint together.
                        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
                            countdownDisposable.dispose();
                            countdownDisposable = null;
                        }
                        // Ticks 0 to 9 show the rest text with 10 down to 1 on a new line. There
                        // is no completion handler, so "1" stays until a later state changes the
                        // hint.
                        countdownDisposable = Observable
                                .intervalRange(0, 10, 0, 1, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .doOnNext(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long tick) throws Exception {
                                        LogUtils.d("休息一下\n" + (10 - tick));
                                        evaluationfragment_layout_evluationHint.setText(getContext().getString(R.string.reset_text) + "\n" + (10 - tick));
                                    }
                                })
                                .subscribe();
                        break;
                    case 0x0A:
                        // Plays hint 2 and shows its text.
                        soundPool.play(soundId.get(4), 1, 1, 0, 0, 1);
                        LogUtils.d("请继续按提示进行收缩或放松 语音 文字显示");
                        evaluationfragment_layout_evluationHint.setText(R.string.evaluation_hint_2);
                        evaluationfragment_layout_evluationHint.setVisibility(View.VISIBLE);
                        break;
                    case 0x0B:
                        LogUtils.d("休息10秒UI显示");
                        soundPool.play(soundId.get(10), 1, 1, 0, 0, 1);
                        evaluationfragment_layout_evluationHint.setVisibility(View.VISIBLE);
                        evaluationfragment_layout_progressBarSecond.setVisibility(View.GONE);
                        evaluationfragment_layout_progressBar.setVisibility(View.GONE);
                        if (countdownDisposable != null && !countdownDisposable.isDisposed()) {
                            countdownDisposable.dispose();
                            countdownDisposable = null;
                        }
                        countdownDisposable = Observable
                                .intervalRange(0, 10, 0, 1, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(AndroidSchedulers.mainThread())
                                .doOnNext(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long tick) throws Exception {
                                        LogUtils.d("休息一下\n" + (10 - tick));
                                        // Only the number is shown, padded with two spaces on each
                                        // side. Tick 3, for example, shows "  7  ".
                                        evaluationfragment_layout_evluationHint.setText("  " + (10 - tick) + "  ");
                                    }
                                })
                                .subscribe();
                        break;
                    case 0x0C:
                        LogUtils.d("1S 收缩，2S放松，重复5次共 15s  UI显示");
                        startSecondEvaluation();
                        break;
                    case 0x0E:
                        LogUtils.d("评估结束 请查看您的评估报告！3S  UI显示");
                        // Plays the end cue and shows the result hint. The result screen itself
                        // opens on the DeviceAirbagRespone event.
                        soundPool.play(soundId.get(8), 1, 1, 0, 0, 1);
                        evaluationfragment_layout_evluationHint.setText(R.string.evaluation_result_hint);
                        evaluationfragment_layout_evluationHint.setVisibility(View.VISIBLE);
                        break;
                    case 0x0F:
                        LogUtils.d("显示结束");
                        break;
                    // State 0x10 falls through into default, so it only logs.
                    case 0X10:
                        LogUtils.d("状态 16");
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Posts a scripted run of DeviceAirbag states from 0x03 to 0x10, DeviceRequest bytes 0x20 and
     * 0x2F, and a DeviceAirbagRespone. These pass through the bus handler above in the order a
     * full evaluation would take.
     */
    private void testThread() {
        final InstructionEntity instructionEntity = new DeviceAirbag();
        final InstructionEntity evaluation = new DeviceRequest();
        evaluation.setCommandContent(new byte[]{0x20});
        // The same two entity objects have their content replaced and are posted again each time.
        // Each has a state byte and a pressure byte, so the handler's two-byte read works.
        instructionEntity.setCommandContent(new byte[]{0x03, 50});
        EventBus.getDefault().post(instructionEntity);
        // The first post happens at once on the calling thread. The rest run on a new thread after
        // 2 s, where Thread.sleep does not block the main thread.
        Observable.timer(2000, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.newThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        EventBus.getDefault().post(evaluation);
                        Thread.sleep(1000);
                        instructionEntity.setCommandContent(new byte[]{0x03, 50});
                        EventBus.getDefault().post(instructionEntity);
                        Thread.sleep(1000);
                        instructionEntity.setCommandContent(new byte[]{0x04, 51});
                        EventBus.getDefault().post(instructionEntity);
                        Thread.sleep(6 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x05, 52});
                        EventBus.getDefault().post(instructionEntity);
                        // The sleeps follow the phase lengths: 30 s after state 0x05 covers the 30
                        // s timer, and 15 s after 0x0C covers the second block.
                        Thread.sleep(30 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x06, 53});
                        EventBus.getDefault().post(instructionEntity);
                        Thread.sleep(4 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x07, 54});
                        EventBus.getDefault().post(instructionEntity);
                        Thread.sleep(6 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x08, 55});
                        EventBus.getDefault().post(instructionEntity);
                        Thread.sleep(10 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x09, 56});
                        EventBus.getDefault().post(instructionEntity);
                        Thread.sleep(10 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x0A, 57});
                        EventBus.getDefault().post(instructionEntity);

                        Thread.sleep(3 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x0B, 58});
                        EventBus.getDefault().post(instructionEntity);

                        Thread.sleep(10 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x0C, 59});
                        EventBus.getDefault().post(instructionEntity);

                        Thread.sleep(15 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x0D, 60});
                        EventBus.getDefault().post(instructionEntity);

                        Thread.sleep(10 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x0E, 61});
                        EventBus.getDefault().post(instructionEntity);


                        Thread.sleep(3 * 1000);
                        instructionEntity.setCommandContent(new byte[]{0x0F, 62});
                        EventBus.getDefault().post(instructionEntity);
                        evaluation.setCommandContent(new byte[]{0x2F, 0x00, 0x00});
                        EventBus.getDefault().post(evaluation);
                        DeviceAirbagRespone deviceAirbagRespone = new DeviceAirbagRespone((byte) 0x05, (byte) 0x04, (byte) 0x31, (byte) 0x35);
                        EventBus.getDefault().post(deviceAirbagRespone);
                        Thread.sleep(1000);
                        instructionEntity.setCommandContent(new byte[]{0x10, 50});
                        EventBus.getDefault().post(instructionEntity);
                    }
                })
        ;
    }

    /**
     * Pauses every stream that is playing.
     */
    private void pause() {
        // autoPause pauses every stream this pool is playing, so a cue still sounding does not
        // play over the reset screen or the leak dialog.
        soundPool.autoPause();
    }
}
