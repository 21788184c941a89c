/*
 * Shows the user's training records for one day, fetched from the server. onCreate builds the
 * list, calendar and buttons, then requests today's records. Picking a date or tapping the today
 * button clears the shared list and requests that day's records. Every request goes through
 * getUsageRecordsList, which disposes any earlier request, appends the response to usageRecordList
 * and refreshes the adapter bound to that same list. Rows show English titles for four known
 * prescription names when the locale language is English, and a tap on a row toggles its detail
 * panel.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.response.UsageResponse;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zalterel.pfmuscle.util.TimeUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks for the back, calendar and today controls through its own onClick.
 */
public class UsageRecordActivity extends SlidrBaseActivity implements View.OnClickListener {
    private ImageView usagerecordactivity_layout_back, usagerecordactivity_layout_calendar,usagerecordactivity_layout_nodata;
    private RecyclerView usagerecordactivity_layout_recyclerView;
    private CommonAdapter commonAdapter;
    private CalendarView usagerecordactivity_layout_calendarView;
    private TextView usagerecordactivity_layout_today;
    private RelativeLayout usagerecordactivity_layout_calendarLy;
    /**
     * The adapter is built on this same list instance, so clearing or adding here and then
     * notifying is how the screen's rows change.
     */
    private List<UsageResponse.ListBean> usageRecordList = new ArrayList<>();
    /**
     * Sent as the page argument in string form; it stays 1 in this screen.
     */
    private int page = 1;
    /**
     * The request in flight, kept so a newer request or onDestroy can cancel it.
     */
    private Disposable recordsDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usagerecordactivity_layout);
        initView();
        // Loads today's records as soon as the views are ready.
        getUsageRecordsList(TimeUtil.getDateString(TimeUtil.currentTimeInMills()));
    }

    private void initView() {
        usagerecordactivity_layout_recyclerView = findViewById(R.id.usagerecordactivity_layout_recyclerView);
        usagerecordactivity_layout_calendar = findViewById(R.id.usagerecordactivity_layout_calendar);
        usagerecordactivity_layout_back = findViewById(R.id.usagerecordactivity_layout_back);
        usagerecordactivity_layout_calendarView = findViewById(R.id.usagerecordactivity_layout_calendarView);
        usagerecordactivity_layout_today = findViewById(R.id.usagerecordactivity_layout_today);
        usagerecordactivity_layout_calendarLy = findViewById(R.id.usagerecordactivity_layout_calendarLy);
        usagerecordactivity_layout_nodata = findViewById(R.id.usagerecordactivity_layout_nodata);


        usagerecordactivity_layout_back.setOnClickListener(this);
        usagerecordactivity_layout_calendar.setOnClickListener(this);
        usagerecordactivity_layout_today.setOnClickListener(this);

        RippleUtil.rippleImageView(usagerecordactivity_layout_back);
        RippleUtil.rippleImageView(usagerecordactivity_layout_calendar);

        // Binds one record per row: the title, the training time, the date and the hidden detail
        // fields.
        commonAdapter = new CommonAdapter<UsageResponse.ListBean>(this, R.layout.usagerecordactivity_layout_item, usageRecordList) {
            @Override
            protected void convert(ViewHolder holder, UsageResponse.ListBean listBean, int position) {
                // On Android N and later, the first entry of the user's locale list is used; older
                // versions use the default locale.
                Locale locale;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = LocaleList.getDefault().get(0);
                } else {
                    locale = Locale.getDefault();
                }
                // Builds language-country, for example "en-GB" or "zh-CN"; startsWith("en")
                // matches any English region, so "en-GB" gets the mapped titles and "zh-CN" shows
                // the raw name.
                String language = locale.getLanguage() + "-" + locale.getCountry();
                if (language.startsWith("en")) {
                    // Four known server names map to string resources; a null name would throw
                    // NullPointerException in this String switch.
                    switch (listBean.getRecipel_name()) {
                        case "晚风":
                            holder.setText(R.id.usagerecordactivity_layout_item_title, getString(R.string.training_training_title_1));
                            break;
                        case "细雨":
                            holder.setText(R.id.usagerecordactivity_layout_item_title, getString(R.string.training_training_title_2));
                            break;
                        case "定制1":
                            holder.setText(R.id.usagerecordactivity_layout_item_title, getString(R.string.training_training_title_3));
                            break;
                        case "定制2":
                            holder.setText(R.id.usagerecordactivity_layout_item_title, getString(R.string.training_training_title_4));
                            break;
                        // Any other name is shown exactly as the server sent it.
                        default:
                            holder.setText(R.id.usagerecordactivity_layout_item_title, listBean.getRecipel_name());
                            break;
                    }
                } else {
                    holder.setText(R.id.usagerecordactivity_layout_item_title, listBean.getRecipel_name());
                }
                holder.setText(R.id.usagerecordactivity_layout_item_time, listBean.getTrain_time());
                // Keeps the text before the first space, for example "A B" becomes "A"; a value
                // with no space is shown whole.
                holder.setText(R.id.usagerecordactivity_layout_item_date, listBean.getCure_time().split(" ")[0]);
                holder.setText(R.id.usagerecordactivity_layout_item_info_date, getString(R.string.record_time_hint) + listBean.getCure_time());
                holder.setText(R.id.usagerecordactivity_layout_item_shrink, getString(R.string.record_hint_1) + listBean.getShrink_time());
                holder.setText(R.id.usagerecordactivity_layout_item_relax, getString(R.string.record_hint_2) + listBean.getRelax_time());
                holder.setText(R.id.usagerecordactivity_layout_item_frequency, getString(R.string.record_hint_3) + listBean.getFrequency());
                holder.setText(R.id.usagerecordactivity_layout_item_pulse, getString(R.string.record_hint_4) + listBean.getPulse_width());
            }
        };
        // A tap flips the row's detail panel between VISIBLE and GONE; any other visibility state
        // is left unchanged.
        commonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (view.findViewById(R.id.usagerecordactivity_layout_item_infoLy).getVisibility() == View.VISIBLE) {
                    view.findViewById(R.id.usagerecordactivity_layout_item_infoLy).setVisibility(View.GONE);
                } else if (view.findViewById(R.id.usagerecordactivity_layout_item_infoLy).getVisibility() == View.GONE) {
                    view.findViewById(R.id.usagerecordactivity_layout_item_infoLy).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }
        });
        usagerecordactivity_layout_recyclerView.setLayoutManager(new LinearLayoutManager(this));
        usagerecordactivity_layout_recyclerView.setAdapter(commonAdapter);

        // Capping the calendar at the current moment stops future days from being picked.
        usagerecordactivity_layout_calendarView.setMaxDate(System.currentTimeMillis());
        usagerecordactivity_layout_calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                usagerecordactivity_layout_calendarLy.setVisibility(View.GONE);
                Calendar c = Calendar.getInstance();
                c.set(year, month, dayOfMonth);
                // The old rows are cleared and shown empty before the request, because the success
                // handler appends rather than replaces.
                usageRecordList.clear();
                commonAdapter.notifyDataSetChanged();
                getUsageRecordsList(TimeUtil.getDateString(c.getTimeInMillis()));
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.usagerecordactivity_layout_back:
                finish();
                break;
            case R.id.usagerecordactivity_layout_calendar:
                // Only shows the calendar panel; it hides again once a date is picked or the today
                // button is tapped.
                usagerecordactivity_layout_calendarLy.setVisibility(View.VISIBLE);
                break;
            case R.id.usagerecordactivity_layout_today:
                usageRecordList.clear();
                commonAdapter.notifyDataSetChanged();
                // Moves the calendar back to today before hiding it, so the next open starts from
                // the current date.
                usagerecordactivity_layout_calendarView.setDate(System.currentTimeMillis());
                usagerecordactivity_layout_calendarLy.setVisibility(View.GONE);
                getUsageRecordsList(TimeUtil.getDateString(TimeUtil.currentTimeInMills()));
                break;
        }
    }

    private void getUsageRecordsList(String currentTime) {
        // Only the latest day's answer fills the list.
        if (recordsDisposable != null && !recordsDisposable.isDisposed()) {
            recordsDisposable.dispose();
        }
        // The token comes from the register response the splash stored in the application,
        // together with the page, the day string and the connected device type's name.
        recordsDisposable = NetWorkManager.getRequest().getUseRecords(PFMuscleApplication.getInstance().getRegisterResponse().getToken(), page + "", currentTime, PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType().getName())
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<UsageResponse>() {
                    @Override
                    public void accept(UsageResponse usageResponse) throws Exception {
                        // The records are appended to the cleared list; an empty result shows the
                        // no-data image, and any rows hide it.
                        usageRecordList.addAll(usageResponse.getList());
                        if(usageRecordList.size()==0){
                            usagerecordactivity_layout_nodata.setVisibility(View.VISIBLE);
                        }else {
                            usagerecordactivity_layout_nodata.setVisibility(View.GONE);
                        }
                        commonAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // API errors are shown as a long toast; other errors are only printed, and
                        // the list stays empty.
                        if (throwable instanceof ApiException) {
                            ApiException e = ((ApiException) throwable);
                            Toast.makeText(UsageRecordActivity.this, e.getDisplayMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling here stops a late response from touching this screen's views after it is
        // destroyed.
        if (recordsDisposable != null && !recordsDisposable.isDisposed()) {
            recordsDisposable.dispose();
        }
    }
}
