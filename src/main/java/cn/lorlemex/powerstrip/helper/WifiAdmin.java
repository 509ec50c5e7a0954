/*
 * Wraps the system WifiManager to turn Wi-Fi on, start scans and read the current connection.
 * getSortedWifiList returns whatever the latest completed scan produced, so the list changes only
 * after startScan has run and finished.
 */
package cn.lorlemex.powerstrip.helper;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Wi-Fi 开关、扫描与当前连接信息
 */
public class WifiAdmin {
    private final WifiManager mWifiManager;

    public WifiAdmin(Context context) {
        // Uses the application context so the service reference does not hold on to an Activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    /**
     * 最近一次扫描结果，信号由强到弱
     */
    public List<ScanResult> getSortedWifiList() {
        List<ScanResult> list = mWifiManager.getScanResults();
        // Copied so that sorting never reorders the manager's list; a null result becomes an empty
        // list.
        list = list == null ? new ArrayList<ScanResult>() : new ArrayList<ScanResult>(list);
        Collections.sort(list, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult lhs, ScanResult rhs) {
                // Levels are dBm values, so -40 sorts before -70: compare(-70, -40) returns 30.
                return rhs.level - lhs.level;
            }
        });
        return list;
    }

    public String getSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info == null ? null : info.getSSID();
    }

    public String getBSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info == null ? null : info.getBSSID();
    }

    /**
     * 本机 IP，点分形式
     */
    public String getIPAddressStr() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        return (ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 24 & 0xFF);
    }
}
