package net.alnetro.linkus.sdk.listener;

import net.alnetro.linkus.sdk.LinkusException;

/**
 * Called with the exception that ended a request.
 */
public interface ErrorListener {
	/**
	 * e is the exception that ended the request; nothing else reports why it ended.
	 */
	public void onError(LinkusException e);
}
