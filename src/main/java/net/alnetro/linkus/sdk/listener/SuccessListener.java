package net.alnetro.linkus.sdk.listener;

/**
 * Called with the result of a request.
 */
public interface SuccessListener<T> {
	/**
	 * T depends on the request. This is called with whatever that request yields.
	 */
	public void onSuccess(T result);
}
