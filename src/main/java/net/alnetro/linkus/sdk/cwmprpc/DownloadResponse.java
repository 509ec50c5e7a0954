package net.alnetro.linkus.sdk.cwmprpc;

public class DownloadResponse {

	public static final String elementName = "DownloadResponse";

	/** 0 when the update is done, 9800 when it failed; any other value while it runs. */
	public int status;
	/** Percent. */
	public int progress;
}
