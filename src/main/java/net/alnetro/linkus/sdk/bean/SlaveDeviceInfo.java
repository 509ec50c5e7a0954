package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

public class SlaveDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1836409152237781530L;
	public String Type;
	public String Version;
	public String SN;
}
