/*
 * Shows the logged-in account's devices in a side menu and keeps that list current. rosterItems is
 * replaced by a pull-to-refresh, by onResume, by a DeviceListChangeEvent or by a
 * LoginSucceedEvent, and each path then calls refreshDeviceListView, which schedules a delayed
 * update of the RecyclerView. Tapping a device posts CloseLeftEvent and then DeviceClickEvent on
 * the EventBus. The add button and the settings entry open other fragments. The fragment registers
 * on the EventBus in onCreate and unregisters in onDestroy.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.event.CloseLeftEvent;
import cn.lorlemex.powerstrip.event.DeviceClickEvent;
import cn.lorlemex.powerstrip.event.DeviceListChangeEvent;
import cn.lorlemex.powerstrip.event.LoginSucceedEvent;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.adapter.BaseRecyclerAdapter;
import cn.lorlemex.powerstrip.ui.adapter.DeviceListAdapter;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.superrecyclerview.SuperRecyclerView;
import cn.lorlemex.utils.StatisticsUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class MenuLeftFragment extends BaseFragment implements View.OnClickListener{
    private DeviceListAdapter deviceListAdapter;

    /**
     * Runs the delayed list updates; anything still pending is dropped in onDestroy.
     */
    private Handler handler = new Handler();

    private SuperRecyclerView mSRVDeviceList;

    /**
     * Null while logged out; the current value is handed to the adapter each time the delayed
     * update runs.
     */
    private List<RosterItem> rosterItems;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSRVDeviceList = (SuperRecyclerView) findViewById(R.id.list_left_menu);
        findViewById(R.id.btn_add_device).setOnClickListener(this);
        findViewById(R.id.tv_setting).setOnClickListener(this);

        mSRVDeviceList.setLayoutManager(new LinearLayoutManager(getContext()));

        mSRVDeviceList.setRefreshingColorResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_red_light);

        mSRVDeviceList.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh asks the API with true, while onResume passes false.
                rosterItems = AlnetroApi.getDevicesList(true);
                refreshDeviceListView();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(ManagerFactory.getConnectionManager().isLogin()){
            // On resume an existing non-empty list is reused, so the API is asked only when
            // nothing is cached yet.
            if(rosterItems == null || rosterItems.size() == 0)
                rosterItems = AlnetroApi.getDevicesList(false);
            refreshDeviceListView();
        }else{
            // When logged out, the cached list is cleared and the view is refreshed with null.
            rosterItems = null;
            refreshDeviceListView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending update so the runnable cannot touch views after the fragment is
        // gone.
        handler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Created once and then reused, so removeCallbacks can find and cancel the same instance.
     */
    private Runnable initRCRunnable;
    private void refreshDeviceListView() {
        if(initRCRunnable == null){
            initRCRunnable = new Runnable() {
                @Override
                public void run() {
                    // The first run builds the adapter and its click listener; later runs only
                    // swap in the latest list.
                    if (deviceListAdapter == null) {
                        deviceListAdapter = new DeviceListAdapter(rosterItems);
                        deviceListAdapter.setOnRecyclerItemClickListener(new BaseRecyclerAdapter.OnRecyclerItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                EventBus.getDefault().post(new CloseLeftEvent());
                                // The device is looked up through the adapter at click time, so
                                // the position matches the list being shown.
                                EventBus.getDefault().post(new DeviceClickEvent(deviceListAdapter.getDataByIndex(position)));
                            }
                        });
                        mSRVDeviceList.setAdapter(deviceListAdapter);
                    } else {
                        deviceListAdapter.setItemDataList(rosterItems);
                        deviceListAdapter.notifyDataSetChanged();
                    }
                }
            };
        }

        // Cancelling before posting debounces updates: calls at 0 ms and 300 ms give one run at
        // 800 ms, using whatever rosterItems holds then.
        handler.removeCallbacks(initRCRunnable);
        handler.postDelayed(initRCRunnable, 500);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_left_menu;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_add_device:
                // The menu is closed before either fragment is started, whether or not the user is
                // logged in.
                EventBus.getDefault().post(new CloseLeftEvent());
                if(ManagerFactory.getConnectionManager().isLogin())
                    startFragment(DeviceAddFragment.class);
                else
                    startFragment(LoginFragment.class);
                break;

            case R.id.tv_setting:
                startFragment(SettingFragment.class);
                StatisticsUtil.onEvent(getContext(), "pv_setting");
                break;

            default:
                break;
        }
    }

    public void onEventMainThread(DeviceListChangeEvent event){
        // The event's list replaces the cached one outright.
        rosterItems = event.deviceList;
        refreshDeviceListView();
    }

    public void onEventMainThread(LoginSucceedEvent event){
        // Right after login the list is fetched again with true rather than using any cached list.
        rosterItems = AlnetroApi.getDevicesList(true);
        refreshDeviceListView();
    }
}
