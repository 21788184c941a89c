/*
 * Lists the "EB" device prescriptions stored in the app's DAO session, as two sets (Type 0 default
 * and Type 1 custom) shown one at a time in a single RecyclerView. onCreate finds the views, then
 * initData queries both sets and builds one adapter for each; the default adapter is attached
 * first. The two tab TextViews swap which adapter is attached. onResume re-reads the custom set so
 * edits made in CustomPrescriptionActivity appear on return. A default item opens TrainingActivity
 * only when both connection flags are set; a custom item always opens the editor.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.bean.PrescriptionBean;
import com.zalterel.pfmuscle.bean.PrescriptionBeanDao;
import com.zalterel.pfmuscle.ui.BaseActivity;
import com.zalterel.pfmuscle.util.RippleUtil;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView prescriptionactivity_layout_recyclerView;
    private TextView prescriptionactivity_layout_custom, prescriptionactivity_layout_default;
    private ImageView prescriptionactivity_layout_back;
    /**
     * Both lists start empty and initData replaces them with query results; after that the custom
     * list object must stay the same one its adapter was built with.
     */
    private List<PrescriptionBean> defaultPrescriptionBeans = new ArrayList<>();
    private List<PrescriptionBean> customPrescriptionBeans = new ArrayList<>();
    private CommonAdapter defaultCommonAdapter, customCommonAdapter;
    private Toast mToast = null;

    /**
     * Reuses one Toast, so a new message replaces the shown text instead of queuing a second toast
     * behind it.
     */
    private void showToast(String text, int duration) {

        if (mToast == null) {
            mToast = Toast.makeText(this, text, duration);
        } else {
            mToast.setText(text);
            mToast.setDuration(duration);
        }
        mToast.show();
    }

    private void cancelToast() {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prescriptionactivity_layout);
        // initView must run first, because initData calls setLayoutManager and setAdapter on the
        // RecyclerView found here.
        initView();
        initData();
    }

    private void initView() {
        prescriptionactivity_layout_recyclerView = findViewById(R.id.prescriptionactivity_layout_recyclerView);
        prescriptionactivity_layout_custom = findViewById(R.id.prescriptionactivity_layout_custom);
        prescriptionactivity_layout_default = findViewById(R.id.prescriptionactivity_layout_default);
        prescriptionactivity_layout_back = findViewById(R.id.prescriptionactivity_layout_back);

        prescriptionactivity_layout_back.setOnClickListener(this);
        prescriptionactivity_layout_default.setOnClickListener(this);
        prescriptionactivity_layout_custom.setOnClickListener(this);
    }

    private void initData() {
        // DeviceType "EB" and Type 0 select the default set; the query below differs only in Type
        // 1, which selects the custom set.
        defaultPrescriptionBeans = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EB"),
                PrescriptionBeanDao.Properties.Type.eq(0)).list();
        customPrescriptionBeans = PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EB"),
                PrescriptionBeanDao.Properties.Type.eq(1)).list();
        prescriptionactivity_layout_recyclerView.setLayoutManager(new LinearLayoutManager(this));
        LogUtils.e("show default adapter-------");
        defaultCommonAdapter = new CommonAdapter<PrescriptionBean>(PrescriptionActivity.this, R.layout.prescriptionactivity_layout_item, defaultPrescriptionBeans) {
            @Override
            protected void convert(ViewHolder holder, final PrescriptionBean prescriptionBean, int position) {
                holder.setText(R.id.prescriptionactivity_layout_item_title, prescriptionBean.getPrescriptionName());
                // Time is shown with a "min" suffix; the other numbers are joined to "" to turn
                // them into text for setText.
                holder.setText(R.id.prescriptionactivity_layout_item_time, prescriptionBean.getTime() + "min");
                holder.setText(R.id.prescriptionactivity_layout_item_frequency, "" + prescriptionBean.getFrequency());
                holder.setText(R.id.prescriptionactivity_layout_item_width, "" + prescriptionBean.getWidth());
                holder.setText(R.id.prescriptionactivity_layout_item_duration, "" + prescriptionBean.getDuration());
                holder.setText(R.id.prescriptionactivity_layout_item_stop, "" + prescriptionBean.getStop());
                LogUtils.e("show default adapter finished-------");
            }
        };
        LogUtils.e("show custom adapter-------");
        customCommonAdapter = new CommonAdapter<PrescriptionBean>(PrescriptionActivity.this, R.layout.prescriptionactivity_layout_item, customPrescriptionBeans) {
            @Override
            protected void convert(ViewHolder holder, final PrescriptionBean prescriptionBean, int position) {
                // An unnamed custom entry is shown as an "add" slot
                if (!TextUtils.isEmpty(prescriptionBean.getPrescriptionName())) {
                    // Both views are set on every bind because rows are recycled: a row that last
                    // showed an add slot must hide it again when reused for a named entry, and the
                    // reverse.
                    holder.setVisible(R.id.prescriptionactivity_layout_item_add, false);
                    holder.setVisible(R.id.prescriptionactivity_layout_item_toalLy, true);
                    holder.setText(R.id.prescriptionactivity_layout_item_title, prescriptionBean.getPrescriptionName());
                    holder.setText(R.id.prescriptionactivity_layout_item_time, prescriptionBean.getTime() + "min");
                    holder.setText(R.id.prescriptionactivity_layout_item_frequency, "" + prescriptionBean.getFrequency());
                    holder.setText(R.id.prescriptionactivity_layout_item_width, "" + prescriptionBean.getWidth());
                    holder.setText(R.id.prescriptionactivity_layout_item_duration, "" + prescriptionBean.getDuration());
                    holder.setText(R.id.prescriptionactivity_layout_item_stop, "" + prescriptionBean.getStop());
                } else {
                    holder.setVisible(R.id.prescriptionactivity_layout_item_add, true);
                    holder.setVisible(R.id.prescriptionactivity_layout_item_toalLy, false);
                }
                LogUtils.e("show custom adapter finished-------");
            }
        };
        defaultCommonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Two flags are checked in order: with no device connection a blocking dialog is
                // shown, and with the device connected but the client not, only a toast is shown.
                if (PFMuscleApplication.getInstance().getDeviceInfoBean().isDeviceConnect()) {
                    if (PFMuscleApplication.getInstance().getDeviceInfoBean().isClentConnect()) {
                        Intent intent = new Intent(PrescriptionActivity.this, TrainingActivity.class);
                        // The position indexes the same list the adapter shows, so the tapped bean
                        // is passed to TrainingActivity under "prescriptionInfo"; the bean must be
                        // storable as an Intent extra.
                        intent.putExtra("prescriptionInfo", defaultPrescriptionBeans.get(position));
                        startActivity(intent);
                    } else {
                        showToast(getString(R.string.disconnect_hostTip), Toast.LENGTH_LONG);
                    }
                } else {
                    View contentView = LayoutInflater.from(PrescriptionActivity.this).inflate(R.layout.disconnect_layout, null);
                    TextView disconnect_layout_call = contentView.findViewById(R.id.disconnect_layout_call);
                    final AlertDialog disconnectDialog = new AlertDialog.Builder(PrescriptionActivity.this).setView(contentView).create();
                    // The transparent window background lets the inflated layout's own shape show
                    // instead of the dialog's default frame.
                    disconnectDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    // The dialog cannot be dismissed by back or outside touches, so its call
                    // button is the only way out.
                    disconnectDialog.setCancelable(false);
                    disconnectDialog.setCanceledOnTouchOutside(false);
                    RippleUtil.rippleTextView(disconnect_layout_call);
                    disconnect_layout_call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            disconnectDialog.dismiss();
                            Intent intent = new Intent(PrescriptionActivity.this, ScanDeviceActivity.class);
                            startActivity(intent);
                            // Finishing here means back from ScanDeviceActivity does not return to
                            // this list.
                            finish();
                        }
                    });
                    disconnectDialog.show();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unhandled.
                return false;
            }
        });
        customCommonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // No connection check is made here, and unnamed "add" slot entries are passed too,
                // so the editor gets either an existing custom prescription or an empty one to
                // fill in.
                Intent intent = new Intent(PrescriptionActivity.this, CustomPrescriptionActivity.class);
                intent.putExtra("prescriptionInfo", customPrescriptionBeans.get(position));
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        // The default tab is the one shown first; its select drawable is set in onClick only when
        // the tabs are switched.
        prescriptionactivity_layout_recyclerView.setAdapter(defaultCommonAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.prescriptionactivity_layout_back:
                finish();
                break;
            case R.id.prescriptionactivity_layout_custom:
                // Swapping adapters replaces all rows; the custom set may have been refilled in
                // onResume while the default adapter was shown.
                prescriptionactivity_layout_recyclerView.setAdapter(customCommonAdapter);
                customCommonAdapter.notifyDataSetChanged();
                // The chosen tab gets white text and its "select" drawable, and the other tab gets
                // grey text and its "unselect" drawable; the default case below mirrors this.
                prescriptionactivity_layout_default.setTextColor(Color.parseColor("#ff5e5e5e"));
                prescriptionactivity_layout_custom.setTextColor(Color.parseColor("#ffffffff"));
                prescriptionactivity_layout_default.setBackgroundResource(R.drawable.prescription_default_corner_unselect);
                prescriptionactivity_layout_custom.setBackgroundResource(R.drawable.prescription_custom_corner_select);
                break;
            case R.id.prescriptionactivity_layout_default:
                prescriptionactivity_layout_recyclerView.setAdapter(defaultCommonAdapter);
                defaultCommonAdapter.notifyDataSetChanged();
                prescriptionactivity_layout_custom.setTextColor(Color.parseColor("#ff5e5e5e"));
                prescriptionactivity_layout_default.setTextColor(Color.parseColor("#ffffffff"));
                prescriptionactivity_layout_default.setBackgroundResource(R.drawable.prescription_default_corner_select);
                prescriptionactivity_layout_custom.setBackgroundResource(R.drawable.prescription_custom_corner_unselect);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared and refilled in place rather than reassigned, so customCommonAdapter keeps
        // reading this same list object; onResume runs after onCreate, so the adapter already
        // exists.
        customPrescriptionBeans.clear();
        customPrescriptionBeans.addAll(PFMuscleApplication.getInstance().getDaoSession().getPrescriptionBeanDao().queryBuilder().where(PrescriptionBeanDao.Properties.DeviceType.eq("EB"),
                PrescriptionBeanDao.Properties.Type.eq(1)).list());
        customCommonAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the shared toast stops a long message from staying on screen after the
        // activity is gone.
        cancelToast();
    }
}
