/*
 * Serializable holder for a device's id, password, extension, LID, MAC and numeric type; mac
 * starts as null.
 */
package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

public class DeviceQrInfo implements Serializable{

	private static final long serialVersionUID = -6734222106912946010L;
	public String deviceid;
	public String password;
	public String extension;
	public String LID;
	public String mac = null;
	public int devicetype;
}
