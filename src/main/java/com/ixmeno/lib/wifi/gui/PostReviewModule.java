/*
 * An empty FragmentActivity subclass with no behaviour of its own.
 */
package com.ixmeno.lib.wifi.gui;

import android.support.v4.app.FragmentActivity;

public class PostReviewModule extends FragmentActivity
{
}
