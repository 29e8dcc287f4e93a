package com.ixmeno.lib.gui.adv;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.ixmeno.lib.R;

public class IxmenoAdLayout extends FrameLayout {
	private AdView oAdMobView;
	public enum EAdSizes{
		AS_BANNER,
		AS_BIG_BANNER,
		AS_MEDIUM,
		AS_AUTO
	}
	

	
	
	
	
	
	/**
	 * Built this way the layout holds no AdView, so every lifecycle and load call below does
	 * nothing.
	 */
	public IxmenoAdLayout(Context context) {
		super(context);
	}

	/**
	 * The ad unit id comes from R.string.banner_id; the listener receives the load and click
	 * events.
	 */
	public IxmenoAdLayout(Activity oActivity, IxmenoAdMobListener oAdListener, AdSize oAdSize) {
		super(oActivity);

		// Create an ad.
		oAdMobView = new AdView(oActivity);
		oAdMobView.setAdUnitId(oActivity.getString(R.string.banner_id));
		oAdMobView.setAdListener(oAdListener);
		oAdMobView.setAdSize(oAdSize);
		addView(oAdMobView);
	}

	public void onStart(){
	}
	
	public void onResume(){
		if(oAdMobView != null)
			oAdMobView.resume();
	}
	
	public void onPause(){
		if(oAdMobView != null)
			oAdMobView.pause();
	}
	
	public void onDestroy(){
		if(oAdMobView != null)
			oAdMobView.destroy();
	}

	public void onStop(){
	}

	public void load(){
		loadAd();
	}

	public boolean loadAd() {
		if(oAdMobView != null)
			oAdMobView.loadAd(IxmenoAdMobListener.getAdMobRequest());
		return false;
	}
	/**
	 * Takes the AdView out of its parent view first, then destroys it.
	 */
	public void remove(){
		if(oAdMobView != null){
			((ViewGroup) oAdMobView.getParent()).removeView(oAdMobView);
			oAdMobView.destroy();
		}
	}
}
