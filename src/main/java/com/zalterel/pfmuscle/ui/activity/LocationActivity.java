/*
 * Lets the user pick a location by drilling down a country, state, city and region tree that is
 * parsed from a bundled JSON resource. Every level is shown in the same RecyclerView, and a tap
 * swaps in the adapter for the next level down. The tapped positions are kept in countryIndex,
 * stateIndex and cityIndex, while the adapter currently attached records which level is on screen.
 * A save runs when a tapped item has no children or a region is tapped. The save sends the
 * positions to the server as a "|"-joined string. On success the activity returns RESULT_OK and
 * closes.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.alibaba.fastjson.JSON;
import com.apkfuns.logutils.LogUtils;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.LocalBean;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.RegisterResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.DialogUtils;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.functions.Consumer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LocationActivity extends BaseActivity implements View.OnClickListener {

    private RecyclerView personalInfo_location_recyclerView;
    private ImageView locationactivity_layout_back;
    private LocalBean localBean;
    /**
     * Each list is the backing data of one adapter, and the adapter holds this same instance. So
     * the lists are cleared and refilled in place, never reassigned, and the adapter is then
     * notified.
     */
    private List<LocalBean.LocationBean.CountryRegionBean> countryRegionBeans = new ArrayList();
    private List<LocalBean.LocationBean.CountryRegionBean.StateBean> stateBeans = new ArrayList();
    private List<LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean> cityBeans = new ArrayList();
    private List<LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean.RegionBean> regionBeans = new ArrayList();
    private CommonAdapter<LocalBean.LocationBean.CountryRegionBean> countryRegionCommonAdapter;
    private CommonAdapter<LocalBean.LocationBean.CountryRegionBean.StateBean> stateCommonAdapter;
    private CommonAdapter<LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean> cityCommonAdapter;
    private CommonAdapter<LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean.RegionBean> regionCommonAdapter;
    /**
     * The tapped country, state and city positions. -1 means that level is not chosen.
     */
    private int countryIndex = -1;
    private int stateIndex = -1;
    private int cityIndex = -1;
    /**
     * Progress dialog shown while the save request is in flight.
     */
    private ACProgressFlower progressFlower;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationactivity_layout);
        progressFlower = DialogUtils.getProgressDialog(this);
        // initData runs before initView, so countryRegionBeans is already filled when the country
        // adapter is built and attached; no notify is needed for the first list.
        initData();
        initView();
    }

    private void initView() {
        personalInfo_location_recyclerView = findViewById(R.id.personalInfo_location_recyclerView);
        locationactivity_layout_back = findViewById(R.id.locationactivity_layout_back);
        locationactivity_layout_back.setOnClickListener(this);
        personalInfo_location_recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // All four adapters use the same item layout and only set the item's name text.
        countryRegionCommonAdapter = new CommonAdapter<LocalBean.LocationBean.CountryRegionBean>(this, R.layout.locationactivity_layout_item, countryRegionBeans) {
            @Override
            protected void convert(ViewHolder holder, LocalBean.LocationBean.CountryRegionBean countryRegionBean, int position) {
                holder.setText(R.id.locationactivity_layout_item_text,countryRegionBean.getName());
            }
        };
        countryRegionCommonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // The list is cleared first so no state from a previously tapped country is left
                // behind.
                countryIndex = position;
                stateBeans.clear();
                // A country with no states is itself the answer, so it is saved at once. The
                // deeper positions are still -1 here, so tapping position 2 sends "2|-1|-1".
                if (localBean.getLocation().getCountryRegion().get(countryIndex).getState() == null || localBean.getLocation().getCountryRegion().get(countryIndex).getState().size() == 0){
                    checkValue();
                } else if (localBean.getLocation().getCountryRegion().get(countryIndex).getState().size() == 1 &&
                        localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(0).getName() == null){
                    stateIndex = 0;
                    cityBeans.clear();
                    cityBeans.addAll(localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(stateIndex).getCity());
                    personalInfo_location_recyclerView.setAdapter(cityCommonAdapter);
                    cityCommonAdapter.notifyDataSetChanged();
                } else {
                    stateBeans.addAll(localBean.getLocation().getCountryRegion().get(countryIndex).getState());
                    personalInfo_location_recyclerView.setAdapter(stateCommonAdapter);
                    stateCommonAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        stateCommonAdapter = new CommonAdapter<LocalBean.LocationBean.CountryRegionBean.StateBean>(this, R.layout.locationactivity_layout_item, stateBeans) {
            @Override
            protected void convert(ViewHolder holder, LocalBean.LocationBean.CountryRegionBean.StateBean stateBean, int position) {
                holder.setText(R.id.locationactivity_layout_item_text,stateBean.getName());
            }
        };
        stateCommonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                stateIndex = position;
                cityBeans.clear();
                // A state with no cities is saved directly; for example country 2, state 1 gives
                // "2|1|-1".
                if (localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(stateIndex).getCity() == null || localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(stateIndex).getCity().size() == 0) {
                    checkValue();
                } else {
                    cityBeans.addAll(localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(stateIndex).getCity());
                    personalInfo_location_recyclerView.setAdapter(cityCommonAdapter);
                    cityCommonAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        cityCommonAdapter = new CommonAdapter<LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean>(this, R.layout.locationactivity_layout_item, cityBeans) {
            @Override
            protected void convert(ViewHolder holder, LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean cityBean, int position) {
                holder.setText(R.id.locationactivity_layout_item_text,cityBean.getName());
            }
        };
        cityCommonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                cityIndex = position;
                regionBeans.clear();
                // A city with no regions is saved directly; for example country 2, state 0, city 4
                // gives "2|0|4".
                if (localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(stateIndex).getCity().get(cityIndex).getRegion() == null
                        || localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(stateIndex).getCity().get(cityIndex).getRegion().size() == 0){
                    checkValue();
                } else {
                    regionBeans.addAll(localBean.getLocation().getCountryRegion().get(countryIndex).getState().get(stateIndex).getCity().get(cityIndex).getRegion());
                    personalInfo_location_recyclerView.setAdapter(regionCommonAdapter);
                    regionCommonAdapter.notifyDataSetChanged();
                }

            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        regionCommonAdapter = new CommonAdapter<LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean.RegionBean>(this, R.layout.locationactivity_layout_item, regionBeans) {
            @Override
            protected void convert(ViewHolder holder, LocalBean.LocationBean.CountryRegionBean.StateBean.CityBean.RegionBean regionBean, int position) {
                holder.setText(R.id.locationactivity_layout_item_text,regionBean.getName());
            }
        };
        regionCommonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // A region tap saves the country, state and city positions already held. The
                // tapped region's own position is not part of the address, so every region of one
                // city sends the same string.
                checkValue();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The country level is shown first. onBackPressed compares the attached adapter against
        // the four adapters to know which level is on screen.
        personalInfo_location_recyclerView.setAdapter(countryRegionCommonAdapter);
    }

    /**
     * Reads the raw loclist resource line by line and joins the lines without line breaks. It then
     * parses the text with fastjson into the whole location tree. If any step throws, the stack
     * trace is printed, localBean stays null and the country list stays empty.
     */
    private void initData() {
        try {
            //获取文本输入流
            InputStream inputStream = getResources().openRawResource(R.raw.loclist);
            //放入BufferedReader
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            //定义一个StringBuffer对象，用来存放数据
            StringBuffer sb = new StringBuffer();
            //定义一个字符串，用来临时存放读取的一行
            String line = "";
            //循环读取数据，直到无数据可读，即读完
            while ((line = reader.readLine()) != null) {
                //每读完一次就追加一行
                sb.append(line);
            }
            // The reader is closed only on the success path; an exception before this skips the
            // close.
            reader.close();
            localBean = JSON.parseObject(sb.toString(), LocalBean.class);
            // Only the top level is copied up front. The lower levels are copied out of localBean
            // when an item is tapped.
            countryRegionBeans.addAll(localBean.getLocation().getCountryRegion());
            LogUtils.d("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back image behaves exactly like the system back key, stepping up one level at a
            // time.
            case R.id.locationactivity_layout_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back, and the back button, step up one level and reset the positions picked on the
        // level they leave and below, so a later save does not carry a stale position.
        if (personalInfo_location_recyclerView.getAdapter() == regionCommonAdapter){
            personalInfo_location_recyclerView.setAdapter(cityCommonAdapter);
            cityIndex = -1;
        } else if (personalInfo_location_recyclerView.getAdapter() == cityCommonAdapter){
            cityIndex = -1;
            // An empty stateBeans means the city list was reached through a placeholder state, so
            // back skips the state level and returns to the countries.
            if (stateBeans.size() == 0){
                personalInfo_location_recyclerView.setAdapter(countryRegionCommonAdapter);
                countryIndex = -1;
                stateIndex = -1;
            } else {
                personalInfo_location_recyclerView.setAdapter(stateCommonAdapter);
                stateIndex = -1;
            }
        } else if (personalInfo_location_recyclerView.getAdapter() == stateCommonAdapter){
            personalInfo_location_recyclerView.setAdapter(countryRegionCommonAdapter);
            countryIndex = -1;
            stateIndex = -1;
        } else if (personalInfo_location_recyclerView.getAdapter() == countryRegionCommonAdapter){
            // Back from the country level leaves the screen without saving.
            super.onBackPressed();
            finish();
        }
    }

    /** 确定传回
     *
     */
    private void checkValue(){
        // Unchosen levels stay -1, so the string always has three parts; for example country 0
        // with no states gives "0|-1|-1".
        final String address = countryIndex + "|" + stateIndex + "|" + cityIndex;
        if (address == null){
            return;
        }
        // Both callbacks below dismiss the dialog, so it closes whether the save succeeds or
        // fails.
        progressFlower.show();
        // The request carries the token of the registered user held by the application, plus the
        // address; the remaining seven arguments are null.
        NetWorkManager.getRequest()
                .modifyPersonalInfo(PFMuscleApplication.getInstance().getRegisterResponse().getToken(),address,null,null,null,null,null,null,null)
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<RegisterResponse>() {
                    @Override
                    public void accept(RegisterResponse registerResponse) throws Exception {
                        progressFlower.dismiss();
                        // The in-memory register response is updated to the address that was sent.
                        PFMuscleApplication.getInstance().getRegisterResponse().setAddress(address);
                        Toast.makeText(LocationActivity.this, getString(R.string.saved_hint), Toast.LENGTH_LONG).show();
                        // RESULT_OK tells the calling activity the address was saved before this
                        // one finishes.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        progressFlower.dismiss();
                        // On failure the activity stays on the current list with its positions
                        // kept, so the user can tap again to retry.
                        Toast.makeText(LocationActivity.this, getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                        throwable.printStackTrace();
                    }
                });
    }
}
