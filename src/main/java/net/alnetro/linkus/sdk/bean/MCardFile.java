package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

public class MCardFile implements Serializable {

	private static final long serialVersionUID = -8096541327739458214L;
	/** Milliseconds. */
	public long time;
}
