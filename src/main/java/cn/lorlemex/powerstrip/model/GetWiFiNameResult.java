/*
 * Holds a Wi-Fi name and a raw night-mode code, and turns that code into a yes/no flag.
 */
package cn.lorlemex.powerstrip.model;

public class GetWiFiNameResult {

    public static final int MODE_CLOSE = 0;
    public static final int MODE_NO_FIND = -1;

    private int mNightMode;
    private String wifiName;

    /**
     * Only MODE_CLOSE (0) and MODE_NO_FIND (-1) count as off; any other code, such as 1 or 5,
     * reads as night mode on.
     */
    public boolean isNightMode() {
        if (mNightMode == MODE_CLOSE || mNightMode == MODE_NO_FIND) {
            return false;
        } else {
            return true;
        }

    }

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public int getmNightMode() {
        return mNightMode;
    }

    public void setmNightMode(int mNightMode) {
        this.mNightMode = mNightMode;
    }
}
