/*
 * Main-screen contract covering the current point (an untyped Object) and routing to it, the
 * paid-post and loading flags, and review setup.
 */
package com.ixmeno.lib.wifi.gui.common;

public interface IMainActivity
{
	public Object getCurPoint();
	public void createRouteToPoint(Object oPoint);
	public void setCurPoint(Object oPoint);
	public boolean hasPaidPost();
	public void setPaidPost(boolean bSet);
	public void initReviews();
	public boolean isLoading();
	public void setLoading(boolean bLoading);
}
