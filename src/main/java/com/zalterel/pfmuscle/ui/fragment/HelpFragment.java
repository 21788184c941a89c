/*
 * Shows help content in four tabs, each with its own list and adapter, all sharing one
 * RecyclerView. A RadioGroup swaps the adapter on the RecyclerView and restores that tab's saved
 * scroll position. A scroll listener records the first visible item and its pixel offset for
 * whichever tab checkId names. initData, run once when the view is first built, sends four network
 * requests whose results are appended to the lists and announced to the adapters, and failures
 * carrying an ApiException become toasts. The pending requests are held together so onDestroy can
 * drop them.
 */
package com.zalterel.pfmuscle.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.zalterel.pfmuscle.PFMuscleApplication;
import com.zalterel.pfmuscle.R;
import com.zalterel.pfmuscle.network.NetWorkManager;
import com.zalterel.pfmuscle.network.exception.ApiException;
import com.zalterel.pfmuscle.network.response.GuideResponse;
import com.zalterel.pfmuscle.network.response.ManualResponse;
import com.zalterel.pfmuscle.network.response.PrecautionsResponse;
import com.zalterel.pfmuscle.network.response.QuestionResponse;
import com.zalterel.pfmuscle.network.response.ResponseTransformer;
import com.zalterel.pfmuscle.network.schedulers.SchedulerProvider;
import com.zalterel.pfmuscle.ui.BaseFragment;
import com.zalterel.pfmuscle.util.GlideApp;
import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

//帮助界面Fragment
public class HelpFragment extends BaseFragment {
    private RecyclerView helpfragment_layout_recyclerView;
    private RadioGroup helpfragment_layout_tabs_rg;

    /**
     * Four adapters, one per tab; the RadioGroup listener chooses which one the RecyclerView
     * shows.
     */
    private CommonAdapter problemAdapter;
    private CommonAdapter guideAdapter;
    private CommonAdapter precautionsAdapter;
    private CommonAdapter manualAdapter;
    /**
     * Id of the currently checked tab. getPositionAndOffset uses it to pick which pair of saved
     * fields to update, so it must change together with the adapter.
     */
    private int checkId;
    private View rootView;

    /**
     * Each list is handed to one adapter in onCreateView and filled later by the matching request
     * in initData.
     */
    private List<QuestionResponse.ListBean> questList = new ArrayList<>();
    private List<GuideResponse.ListBean> guideList = new ArrayList<>();
    private List<ManualResponse.ListBean> manualList = new ArrayList<>();
    private List<PrecautionsResponse.ListBean> precautionsList = new ArrayList<>();

    /**
     * Saved scroll state per tab. Position is the adapter index of the first laid-out item, and
     * Offset is that item's top in pixels relative to the RecyclerView, negative when the item is
     * partly scrolled off. Both start at 0, so a tab never scrolled opens at its top.
     */
    private int precautionsLastOffset;
    private int manualLastOffset;
    private int guideLastOffset;
    private int problemLastOffset;
    private int precautionsLastPosition;
    private int manualLastPosition;
    private int guideLastPosition;
    private int problemLastPosition;

    private List<String> stringList = new ArrayList<>();
    // The four help requests, disposed when the page goes.
    private final CompositeDisposable requests = new CompositeDisposable();

    //帮助界面创建时回调的方法
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view and everything built below are created only on the first call. Later calls
        // return the cached rootView, so listeners, adapters and requests are not set up again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.helpfragment_layout, container, false);

            helpfragment_layout_tabs_rg = rootView.findViewById(R.id.helpfragment_layout_tabs_rg);
            helpfragment_layout_recyclerView = rootView.findViewById(R.id.helpfragment_layout_recyclerView);

            // Starts on the precautions tab id to match the precautions adapter installed below.
            // Scroll positions recorded before any tab change therefore go into the precautions
            // fields.
            checkId = R.id.helpfragment_layout_tabPrecautions;

            //注册点击选择监听器
            helpfragment_layout_tabs_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // checkId is updated before the swap, so scroll events raised afterwards are
                    // saved against the new tab.
                    checkId = checkedId;
                    switch (checkedId) {
                        //各种不同tab的处理
                        case R.id.helpfragment_layout_tabProblem:
                            //设置RecyclerView的适配器
                            helpfragment_layout_recyclerView.setAdapter(problemAdapter);
                            // The saved pair for this tab is applied right after the swap, so the
                            // tab reopens where its last recorded scroll stopped.
                            scrollToPosition(problemLastPosition, problemLastOffset);
                            break;
                        case R.id.helpfragment_layout_tabPrecautions:
                            helpfragment_layout_recyclerView.setAdapter(precautionsAdapter);
                            scrollToPosition(precautionsLastPosition, precautionsLastOffset);
                            break;
                        case R.id.helpfragment_layout_tabManual:
                            helpfragment_layout_recyclerView.setAdapter(manualAdapter);
                            scrollToPosition(manualLastPosition, manualLastOffset);
                            break;
                        case R.id.helpfragment_layout_tabGuide:
                            helpfragment_layout_recyclerView.setAdapter(guideAdapter);
                            scrollToPosition(guideLastPosition, guideLastOffset);
                            break;
                        default:
                            break;
                    }
                }
            });

            stringList.add("");
            stringList.add("");
            stringList.add("");
            stringList.add("");

            // The adapters are built before initData subscribes, so the response callbacks find a
            // non-null adapter to notify.
            precautionsAdapter = new CommonAdapter<PrecautionsResponse.ListBean>(getContext(), R.layout.helpfragment_layout_item_precaution,
                    precautionsList) {
                @Override
                protected void convert(ViewHolder holder, PrecautionsResponse.ListBean listBean, int position) {
                    holder.setText(R.id.helpfragment_layout_item_precaution_title, listBean.getTitle());
                    holder.setText(R.id.helpfragment_layout_item_precaution_content, listBean.getContent());
                }
            };

            manualAdapter = new CommonAdapter<ManualResponse.ListBean>(getContext(), R.layout.helpfragment_layout_item_manual,
                    manualList) {
                @Override
                protected void convert(ViewHolder holder, ManualResponse.ListBean listBean, int position) {
                    holder.setText(R.id.helpfragment_layout_item_manual_title, listBean.getTitle());
                    holder.setText(R.id.helpfragment_layout_item_manual_content, listBean.getContent());
                    // Manual and guide items also load an image from img_path with Glide, scaled
                    // with fitCenter into the item's ImageView.
                    GlideApp.with(getContext()).load(listBean.getImg_path()).fitCenter().into((ImageView) holder.getView(R.id.helpfragment_layout_item_manual_image));
                }
            };

            guideAdapter = new CommonAdapter<GuideResponse.ListBean>(getContext(), R.layout.helpfragment_layout_item_guide,
                    guideList) {
                @Override
                protected void convert(ViewHolder holder, GuideResponse.ListBean listBean, int position) {
                    holder.setText(R.id.helpfragment_layout_item_guide_title, listBean.getTitle());
                    holder.setText(R.id.helpfragment_layout_item_guide_content, listBean.getContent());
                    GlideApp.with(getContext()).load(listBean.getImg_path()).fitCenter().into((ImageView) holder.getView(R.id.helpfragment_layout_item_guide_image));
                }
            };

            problemAdapter = new CommonAdapter<QuestionResponse.ListBean>(getContext(), R.layout.helpfragment_layout_item_problem,
                    questList) {
                @Override
                protected void convert(ViewHolder holder, QuestionResponse.ListBean listBean, int position) {
                    holder.setText(R.id.helpfragment_layout_item_problem_title, listBean.getTitle());
                    holder.setText(R.id.helpfragment_layout_item_problem_content, listBean.getContent());
                }
            };

            //设置RecyclerView的适配器
            helpfragment_layout_recyclerView.setAdapter(precautionsAdapter);
            //设置RecyclerView的布局管理器
            helpfragment_layout_recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            //添加RecyclerView的滚动监听器
            helpfragment_layout_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Positions are saved on each scroll state change, such as a drag starting or
                    // the list settling, not on every scrolled pixel. The null check guards the
                    // cast inside getPositionAndOffset.
                    if (recyclerView.getLayoutManager() != null) {
                        //获取RecyclerView的当前第一条item展示位置和偏移量
                        getPositionAndOffset();
                    }
                }
            });


            initData();
        }
        return rootView;
    }

    //获取当前第一条item展示的位置和偏移量
    private void getPositionAndOffset() {
        // Child 0 of the layout manager is the topmost laid-out item view. For example, if item 5
        // shows with its top 40 px above the list edge, the current tab stores position 5 and
        // offset -40, which scrollToPosition later restores. With no children, nothing is saved
        // and the earlier values stay.
        LinearLayoutManager manager = (LinearLayoutManager) helpfragment_layout_recyclerView.getLayoutManager();

        //获取可视区域第一条view
        View topView = manager.getChildAt(0);
        if (topView != null) {
            // Only the tab named by checkId is updated. An id outside the four cases leaves all
            // saved values unchanged.
            switch (checkId) {
                case R.id.helpfragment_layout_tabProblem:
                    problemLastOffset = topView.getTop();
                    problemLastPosition = manager.getPosition(topView);
                    break;
                case R.id.helpfragment_layout_tabPrecautions:
                    precautionsLastOffset = topView.getTop();
                    precautionsLastPosition = manager.getPosition(topView);
                    break;
                case R.id.helpfragment_layout_tabManual:
                    manualLastOffset = topView.getTop();
                    manualLastPosition = manager.getPosition(topView);
                    break;
                case R.id.helpfragment_layout_tabGuide:
                    guideLastOffset = topView.getTop();
                    guideLastPosition = manager.getPosition(topView);
                    break;
            }
        }
    }

    /**
     * Restores a saved pair through scrollToPositionWithOffset, which places the item at position
     * with its top offset pixels from the list top. It does nothing without a layout manager or
     * for a negative position. Both casts assume the LinearLayoutManager set in onCreateView.
     */
    private void scrollToPosition(int position, int offset) {
        if (helpfragment_layout_recyclerView.getLayoutManager() != null && position >= 0) {
            ((LinearLayoutManager) helpfragment_layout_recyclerView.getLayoutManager()).
                    scrollToPositionWithOffset(position, offset);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Answers that come after the page is gone reach neither its lists nor a toast without a
        // context.
        requests.clear();
    }

    /**
     * Sends the four help requests independently, so the lists can fill in any order. Each passes
     * the registered token, the literal "1" and the current device type name. These are read from
     * PFMuscleApplication without checks, so a register response and device info must already be
     * stored there. Each chain is added to requests at subscribe time, so clearing in onDestroy
     * reaches all four.
     */
    private void initData() {
        //系统问题帮助
        requests.add(NetWorkManager.getRequest()
                .getProblemData(PFMuscleApplication.getInstance().getRegisterResponse().getToken(),
                        "1",
                        PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType().getName())
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<QuestionResponse>() {
                    @Override
                    public void accept(QuestionResponse questionResponse) throws Exception {
                        Log.d("BaseFragment", "accept: ");
                        // Results are appended to the same list object the problem adapter was
                        // built with, after any items already there, and the adapter is then told
                        // to redraw all items.
                        questList.addAll(questionResponse.getList());
                        problemAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    // A failure anywhere in the chain, including the result handling step, ends in
                    // this Consumer.
                    @Override
                    public void accept(Throwable throwable) {
                        // An ApiException supplies a display message and becomes a long toast; any
                        // other failure is only printed as a stack trace.
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Toast.makeText(getContext(), apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                }));

        //准备动作帮助
        requests.add(NetWorkManager.getRequest()
                .getGuidData(PFMuscleApplication.getInstance().getRegisterResponse().getToken(),
                        "1", PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType().getName())
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<GuideResponse>() {
                    @Override
                    public void accept(GuideResponse guideResponse) throws Exception {
                        // The guide tab follows the same pattern: append to guideList, then
                        // refresh guideAdapter.
                        guideList.addAll(guideResponse.getList());
                        guideAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Toast.makeText(getContext(), apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                }));


        //操作手册帮助
        requests.add(NetWorkManager.getRequest().getManualData(
                PFMuscleApplication.getInstance().getRegisterResponse().getToken(),
                "1",
                PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType().getName())
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<ManualResponse>() {
                    @Override
                    public void accept(ManualResponse manualResponse) throws Exception {
                        // Manual results follow the same append-and-notify pattern.
                        manualList.addAll(manualResponse.getList());
                        manualAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Toast.makeText(getContext(), apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                }));

        //注意事项帮助
        requests.add(NetWorkManager.getRequest()
                .getPrecautionsData(PFMuscleApplication.getInstance().getRegisterResponse().getToken(), "1",
                        PFMuscleApplication.getInstance().getDeviceInfoBean().getDeviceType().getName())
                .compose(ResponseTransformer.handleResult())
                .compose(SchedulerProvider.getInstance().applySchedulers())
                .subscribe(new Consumer<PrecautionsResponse>() {
                    @Override
                    public void accept(PrecautionsResponse precautionsResponse) throws Exception {
                        // Precautions results fill the tab shown when the page opens, so a user
                        // still on that tab sees them as soon as they arrive.
                        precautionsList.addAll(precautionsResponse.getList());
                        precautionsAdapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            Toast.makeText(getContext(), apiException.getDisplayMessage(), Toast.LENGTH_LONG).show();
                        } else {
                            throwable.printStackTrace();
                        }
                    }
                }));


    }
}
