/*
 * Paired show and clear calls for the no-reviews and waiting notices.
 */
package com.ixmeno.lib.wifi.gui.common;

public interface IReviewsListNotify
{
	public void showNoReviewsNotify();
	public void clearNoReviewsNotify();
	public void showReviewsWaitNotify();
	public void clearReviewsWaitNotify();
}
