package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

	private static final long serialVersionUID = 3170262452911093475L;
	public String manufacturer;
	public String modelname;
	public String serialnumber;
	public String firmwareversion;
	public String mac_address;
	public String connect_wifi_ssid;
	public int upgradeStatus;
	public int upgradeProgress;
}
