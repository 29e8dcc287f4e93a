package com.ixmeno.lib.gui.adv;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.ixmeno.lib.R;
import com.ixmeno.lib.adv.AdvancedAd;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;

public class IxmenoInterstitialAd {
	private InterstitialAd oGoogleIntAd = null;
	private Activity oContext;
	/**
	 * When true, the ad is shown as soon as it loads. show() clears it, so later reloads wait for
	 * an explicit show().
	 */
	public boolean showOnLoad = true;
	private boolean bAmazonAdLoaded = false; 
	private Intent oIntentToStartOnAdClose = null;
	private AdListener oAdListener = new AdListener() {};
	
	/**
	 * Reads the outer showOnLoad, pending intent and activity, so it has to stay a non-static
	 * inner class.
	 */
	public class IxmenoInterstitialAdMobListener extends AdListener {
		@Override
		public void onAdLoaded() {
			Log.i("INT.AD: onAdLoaded");
			oAdListener.onAdLoaded();
			// The base listener is notified only while Google Analytics is enabled in
			// SettingsCommon; the same applies below.
			if(SettingsCommon.bUseGoogleAnalytics)
				super.onAdLoaded();
			if(showOnLoad)
				show();
		}
		
		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log.i("INT.AD: onAdFailedToLoad");
			oAdListener.onAdFailedToLoad(errorCode);
			if(SettingsCommon.bUseGoogleAnalytics)
				super.onAdFailedToLoad(errorCode);
		}
		
		@Override
		public void onAdLeftApplication() {
			Log.i("INT.AD: onAdLeftApplication");
			oAdListener.onAdLeftApplication();
			String sAction = "exit"; 
			// The logged action stays "exit" unless a close intent for a screen is pending.
			if (oIntentToStartOnAdClose != null && oIntentToStartOnAdClose.getComponent() != null)
				sAction = oIntentToStartOnAdClose.getComponent().getShortClassName();
			if(SettingsCommon.bUseGoogleAnalytics)
				EventCollector.createEvent(oContext.getApplicationContext(), "adv_int.click", sAction);
			super.onAdLeftApplication();
		}

		@Override
		public void onAdOpened() {
			Log.i("INT.AD: onAdOpened");
			oAdListener.onAdOpened();
			super.onAdOpened();
		}

		@Override
		public void onAdClosed() {
			Log.i("INT.AD: onAdClosed");
			oAdListener.onAdClosed();
			super.onAdClosed();
			// Closing the ad starts any pending intent and then preloads the next ad.
			onAdDismiss();
		}
	}

	/**
	 * 
	 * @param oContext - активити, в которой показывается реклама
	 */
	public IxmenoInterstitialAd(Activity oContext){
		Log.i("INT.AD: creating");
		this.oContext = oContext;
		oGoogleIntAd = new InterstitialAd(oContext);
		oGoogleIntAd.setAdUnitId(oContext.getString(R.string.banner_id_big));

		oGoogleIntAd.setAdListener(new IxmenoInterstitialAdMobListener());
	}
	
	/**
	 * Загрузка рекламы, если активити жива
	 */
	public boolean load(){
		Log.i("INT.AD: loading");
		boolean bResult = false;
		// Returns false without any request when there is no activity or it is finishing.
		if((oContext == null) || oContext.isFinishing())
			return bResult;
		if(oGoogleIntAd != null){
			Log.i("INT.AD: loading google ad");
			oGoogleIntAd.loadAd(IxmenoAdMobListener.getAdMobRequest());
			bResult = true;
		}
		return bResult;
	}
	
	public boolean isLoaded(){
		if(oGoogleIntAd != null)
			return oGoogleIntAd.isLoaded();
		return false;
	}
	
	public void show(){
		if(oGoogleIntAd != null)
			oGoogleIntAd.show();
		showOnLoad = false;
	}
	
	/** the ad SDK's listener: gets every event of the ad */
	public void setAdListener(AdListener oListener){
		oAdListener = oListener;
	}

	/** AdMob ads are loaded online */
	public AdvancedAd.AdConnState getNMode(){
		return AdvancedAd.AdConnState.ONLINE;
	}

	public void setOnCloseIntent(Intent oIntent){
		oIntentToStartOnAdClose = oIntent; 
	} 
	
	private void onAdDismiss() {
		if(oIntentToStartOnAdClose != null){
			Log.i("INT.AD: start intent " + oIntentToStartOnAdClose);
			oContext.startActivity(oIntentToStartOnAdClose);
			// Cleared after starting, so a later close does not launch the same intent again.
			oIntentToStartOnAdClose = null;
		}
		load();
	}
}
