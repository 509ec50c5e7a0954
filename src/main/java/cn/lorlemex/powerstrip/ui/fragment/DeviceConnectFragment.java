/*
 * Lets the user pick one device access point from a Wi-Fi scan and returns its BSSID and SSID to
 * the host activity as an OK result. On creation it turns Wi-Fi on through WifiAdmin. When the
 * view is built, the device list comes either from the fragment arguments or from a fresh scan
 * filtered by AlnetroApi.alnetroApList, and it feeds DeviceListAdapter. mDeviceList and mDeviceNum
 * are shared state: refresh() replaces both, pushes the new list into the adapter and updates the
 * header summary. initData must run before initView because the scan path uses mWifiAdmin.
 */
package cn.lorlemex.powerstrip.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorlemex.powerstrip.NetCode;
import cn.lorlemex.powerstrip.R;
import cn.lorlemex.powerstrip.helper.ViewHolder;
import cn.lorlemex.powerstrip.helper.WifiAdmin;
import cn.lorlemex.powerstrip.ui.BaseFragment;
import cn.lorlemex.powerstrip.ui.widget.CommonTitleBar;
import cn.lorlemex.powerstrip.ui.widget.DialogUtil;
import cn.lorlemex.powerstrip.ui.widget.LimitClickOnClickListener;
import cn.lorlemex.powerstrip.ui.widget.ProcessDialogWrapper;
import cn.lorlemex.seaingapi.AlnetroApi;
import cn.lorlemex.utils.ResUtil;
import cn.lorlemex.utils.StatisticsUtil;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.alnetro.linkus.sdk.bean.RosterItem;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

public class DeviceConnectFragment extends BaseFragment {
    private ProcessDialogWrapper mPDWConnectDevice;

    private TextView mTvSummary;
    private ArrayList<RosterItem> mMyRosterItems;
    private WifiAdmin mWifiAdmin;
    /**
     * Device count shown in the header summary; it is set from the list size after a scan, or
     * taken as given from the "deviceNum" argument.
     */
    private int mDeviceNum;
    /**
     * Current device access points; the adapter holds this same reference until refresh() swaps in
     * a new list.
     */
    private List<ScanResult> mDeviceList;
    private DeviceListAdapter mListAdapter;
    private View mHeaderView;



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_connect;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatisticsUtil.onEvent(getContext(), "pv_device_connect");
        initData();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
    }

    /**
     * Called from onCreate, so mWifiAdmin exists before onViewCreated calls initView, which may
     * scan with it.
     */
    private void initData() {
        mMyRosterItems = ManagerFactory.getRosterManager().getAllRosterItem();
        mWifiAdmin = new WifiAdmin(getContext());
        mWifiAdmin.openWifi();
    }

    private void initView() {
        ListView alnetroList = (ListView) findViewById(R.id.list_devices);
        alnetroList.setDivider(null);

        // The header and footer each take one ListView position, which is why the click handler
        // offsets positions by one.
        mHeaderView = View.inflate(getContext(), R.layout.device_find_header, null);
        alnetroList.addHeaderView(mHeaderView);
        View footer = View.inflate(getContext(), R.layout.device_find_footer, null);
        footer.setEnabled(false);
        alnetroList.addFooterView(footer);

        // Arguments, when present, carry an earlier scan's list under "deviceList" and its count
        // under "deviceNum"; without arguments the fragment scans itself.
        Bundle bundle = getArguments();
        if (bundle == null) {
            mWifiAdmin.startScan();
            mDeviceList = AlnetroApi.alnetroApList(mWifiAdmin.getSortedWifiList());
            mDeviceNum = mDeviceList.size();
        } else {
            mDeviceList = bundle.getParcelableArrayList("deviceList");
            mDeviceNum = bundle.getInt("deviceNum");
        }

        mListAdapter = new DeviceListAdapter(getContext(), mDeviceList);
        if (mListAdapter != null) {
            alnetroList.setAdapter(mListAdapter);
        }

        alnetroList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int headerCnt = 1;
                int footerCnt = 1;
                // The header sits at position 0, devices at 1..size and the footer at size+1. For
                // example, with 3 devices positions 1-3 are devices and 4 is the footer (3-1+1+1),
                // so only device rows pass.
                if (position > 0 && position != mDeviceList.size() - 1 + headerCnt + footerCnt) {
                    mPDWConnectDevice = DialogUtil.showSocketConnectionProcess(getActivity(), null);
                    // Subtract the single header row to index into mDeviceList.
                    ScanResult sr = mDeviceList.get(position - 1);

                    if (mPDWConnectDevice != null) {
                        try {
                            mPDWConnectDevice.finish(true);
                        } catch (Exception ignored) {
                        }
                    }

                    Intent intent = new Intent();
                    intent.putExtra("BSSID", sr.BSSID);
                    intent.putExtra("SSID", sr.SSID);

                    // The chosen access point's BSSID and SSID go back to the caller, and then the
                    // fragment closes.
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });

        // The summary TextView lives in the inflated header, so it is looked up on mHeaderView
        // rather than through findViewById.
        mTvSummary = (TextView) mHeaderView.findViewById(R.id.tv_title_summary);
        updateTvSummary();

        CommonTitleBar titleBar = (CommonTitleBar) findViewById(R.id.title_layout);
        titleBar.setLeftBtnOnclickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                backPressed();
            }
        });

        titleBar.setRightBtnOnclickListener(new LimitClickOnClickListener() {
            @Override
            public void onLimitClick(View v) {
                // The progress indicator is shown and the list is rescanned on this thread. A
                // one-shot timer dismisses the indicator after 1000 ms, and the task cancels its
                // own timer so the timer thread ends.
                showUnCancelableProgress();
                refresh();
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        dismissProgress();
                        timer.cancel();
                    }
                }, 1000);
            }
        });


        SimpleDraweeView simpleDraweeView = (SimpleDraweeView) findViewById(R.id.sd_mac_address);
        // The explanatory image is loaded from the CDN host returned by NetCode.
        simpleDraweeView.setImageURI(Uri.parse(NetCode.cdnHost() + "/images/mac_address_presentation.png"));


    }


    /**
     * Picks the summary text by count: zero or less uses the none string and one uses the singular
     * string. Any other count is formatted into the plural template, so 5 is inserted into that
     * template as 5.
     */
    private void updateTvSummary() {
        if (mDeviceNum <= 0) {
            mTvSummary.setText(R.string.device_scan_summary_0);
        } else if (mDeviceNum == 1){
            mTvSummary.setText(R.string.device_scan_summary_1);
        } else {
            mTvSummary.setText(String.format(ResUtil.getString(R.string.device_scan_summary), mDeviceNum));
        }
    }

    /**
     * Rescans only when mWifiAdmin exists. The adapter is then pointed at mDeviceList and told to
     * redraw, and the summary is updated, so the header text and rows stay in step.
     */
    private void refresh() {
        if (mWifiAdmin != null) {
            mWifiAdmin.startScan();
            mDeviceList = AlnetroApi.alnetroApList(mWifiAdmin.getSortedWifiList());
            mDeviceNum = mDeviceList.size();
        }
        if (mListAdapter != null) {
            mListAdapter.setDeviceList(mDeviceList);
            mListAdapter.notifyDataSetChanged();
        }
        updateTvSummary();
    }



    /**
     * Adapter over a ScanResult list that reports zero rows for a null list; its positions exclude
     * the ListView header and footer.
     */
    public class DeviceListAdapter extends BaseAdapter {
        private List<ScanResult> mDeviceList;
        private Context mContext;

        public DeviceListAdapter(Context context, List<ScanResult> deviceList) {
            mDeviceList = deviceList;
            mContext = context;
        }

        public void setDeviceList(List<ScanResult> deviceList) {
            this.mDeviceList = deviceList;
        }

        @Override
        public int getCount() {
            return mDeviceList == null ? 0 : mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceList != null ? mDeviceList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = ViewHolder.get(getContext(), convertView, parent, R.layout.device_find_item, position);
            TextView tvName = viewHolder.getView(R.id.tv_device_name);
            ScanResult sr = (ScanResult) getItem(position);
            if (sr != null) {
                // Each row reads as the brand string followed directly by the access point's
                // BSSID.
                tvName.setText(ResUtil.getString(R.string.brand) + sr.BSSID);
            }
            return viewHolder.getConvertView();
        }
    }
}
