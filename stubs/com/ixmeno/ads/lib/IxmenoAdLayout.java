// Stand-in for the maker's ad SDK (com.ixmeno.ads, not served): an empty banner view that
// never fills.
package com.ixmeno.ads.lib;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixmeno.ads.common.IIxmenoAdsListener;

public class IxmenoAdLayout extends FrameLayout
{
	private final IIxmenoAdsListener oListener;

	public IxmenoAdLayout(Context oContext, IIxmenoAdsListener oListener)
	{
		super(oContext);
		this.oListener = oListener;
	}

	public void load()
	{
		oListener.onAdFailedToLoad();
	}

	public void remove()
	{
		if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
	}

	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
}
