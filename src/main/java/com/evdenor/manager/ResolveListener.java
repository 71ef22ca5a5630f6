package com.evdenor.manager;

/**
 * Listener that can be used to get deep link URL resolution success and failure response.
 */
public interface ResolveListener {
	/**
	 * Callback executed on resolution success.
	 *
	 * @param requestedUrl       Requested URL
	 * @param mobileDeeplinkUrl  Resolved URL
	 * @param webLinkUrl         Web URL
	 */
	public void onResolveSucceeded(String requestedUrl, String mobileDeeplinkUrl, String webLinkUrl);
	/**
	 * Callback executed on resolution failure.
	 *
	 * @param requestedUrl       Requested URL
	 * @param errorMessage       Error Message
	 */
	public void onResolveFailed(String requestedUrl, String errorMessage);
}
