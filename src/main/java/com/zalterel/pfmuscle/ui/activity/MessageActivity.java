/*
 * Lists messages fetched from the server and opens one in a detail screen when it is tapped.
 * onCreate builds the list view and then asks for page 1 of the message list with the logged-in
 * user's token. Fetched items are appended to responseList, which the adapter binds from and the
 * click handler indexes, and the adapter is then told to redraw. The top-right button opens the
 * message settings screen and the back button closes this one.
 */
package com.zalterel.pfmuscle.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.response.MessageResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.SlidrBaseActivity;
import com.zalterel.pfmuscle.util.GlideApp;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends SlidrBaseActivity implements View.OnClickListener {


    private ImageView messageactivity_layout_back;
    private RecyclerView messageactivity_layout_recyclerView;
    private ImageView messageactivity_layout_more;
    /**
     * Holds every message fetched so far; the adapter and the item click handler both use indices
     * into this list, so it must only be changed together with a notify call on the adapter.
     */
    private List<MessageResponse.ListBean> responseList = new ArrayList<>();
    private CommonAdapter commonAdapter;
    /**
     * Page number sent to the server as a string, for example 1 becomes "1"; this class never
     * changes it, so only the first page is requested.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messageactivity_layout);
        initView();
        getMessageList();
    }

    private void initView() {
        messageactivity_layout_back = findViewById(R.id.messageactivity_layout_back);
        messageactivity_layout_more = findViewById(R.id.messageactivity_layout_more);
        messageactivity_layout_recyclerView = findViewById(R.id.messageactivity_layout_recyclerView);
        messageactivity_layout_more.setOnClickListener(this);
        messageactivity_layout_back.setOnClickListener(this);

        // Each row shows the message's time and title and loads its image URL into the row's
        // ImageView, scaled with fitCenter.
        commonAdapter = new CommonAdapter<MessageResponse.ListBean>(this, R.layout.messageactivity_layout_item, responseList) {
            @Override
            protected void convert(ViewHolder holder, MessageResponse.ListBean listBean, int position) {
                holder.setText(R.id.messageactivity_layout_item_date, listBean.getTime());
                holder.setText(R.id.messageactivity_layout_item_title, listBean.getTitle());
                GlideApp.with(MessageActivity.this).load(listBean.getImg_path()).fitCenter().into((ImageView)holder.getView(R.id.messageactivity_layout_item_image));

            }
        };
        messageactivity_layout_recyclerView.setLayoutManager(new LinearLayoutManager(this));
        messageactivity_layout_recyclerView.setAdapter(commonAdapter);
        commonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                // Passes the tapped message's HTML path, title and image path under the keys that
                // MessageInfoActivity reads in its onCreate.
                Intent intent = new Intent(MessageActivity.this, MessageInfoActivity.class);
                intent.putExtra(MessageInfoActivity.WEB_URL, responseList.get(position).getHtml_path());
                intent.putExtra(MessageInfoActivity.TITLE, responseList.get(position).getTitle());
                intent.putExtra(MessageInfoActivity.IMAGE_RUL, responseList.get(position).getImg_path());
                startActivity(intent);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, int position) {
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messageactivity_layout_back:
                //返回
                finish();
                break;
            case R.id.messageactivity_layout_more:
                //设置
                startActivity(new Intent(MessageActivity.this, MessageSettingsActivity.class));
                break;
            default:
                break;
        }
    }

    private void getMessageList() {
        // Needs a RegisterResponse on the application object to supply the token, so this screen
        // relies on registration or login having already stored one.
        NetWorkManager.getRequest().getMessageList(PFMuscleApplication.getInstance().getRegisterResponse().getToken(), page + "")
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<MessageResponse>() {
                    @Override
                    public void accept(MessageResponse messageResponse) throws Exception {
                        // Results are added to the end of the list rather than replacing it, and
                        // notifyDataSetChanged makes the RecyclerView bind the new rows.
                        responseList.addAll(messageResponse.getList());
                        commonAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the list is left as it was and only the stack trace is
                        // printed, so the user sees no error.
                        throwable.printStackTrace();
                    }
                });

    }

}
