/*
 * Drives the banner and interstitial ads of one Activity through IxmenoAds. initAdsOnCreate starts
 * the first interstitial load and IxmenoAds.init, and only after init completes are notification
 * extras and the remove-ad button handled. Each successful show at once loads a fresh interstitial
 * into mIxmenoIntAd, and when an ad closes, its listener either finishes the activity
 * (isFinishing, set by showIntAdAtFinish) or starts the activity recorded by showIntAdAtTransfer.
 * onPause, onStop and onResume forward to the banner, and SettingsCommon.bNoAdvPurchased gates
 * init, banner visibility and the transfer and finish ads.
 */
package com.ixmeno.lib.wifi.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ixmeno.ads.IxmenoAds;
import com.ixmeno.ads.common.IIxmenoAdsListener;
import com.ixmeno.ads.common.IIxmenoIntAdsListener;
import com.ixmeno.lib.adv.AdvancedAd;
import com.ixmeno.lib.adv.common.ConnectivityUnit;
import com.ixmeno.lib.gui.adv.IxmenoAdLayout;
import com.ixmeno.lib.gui.adv.IxmenoInterstitialAd;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;

public class AdsHelper
{

	private final Activity oActivity;
	private adsCallback oAdsCallback;
	protected IxmenoAdLayout oBanner;
	private boolean bAdsInitiated = false;
	/**
	 * Taken from the "act_pend_ad2" extra; when true, showIntAdAtFinish shows a loaded ad without
	 * checking connectivity or the finish flags.
	 */
	private boolean bFinishIntGrantedFromNotification = false;
	/**
	 * Set right before a finish-time show and never reset here, so from then on every interstitial
	 * close finishes the activity instead of launching a pending one.
	 */
	private boolean isFinishing = false;
	/**
	 * Recorded by showIntAdAtTransfer and started when the ad closes; cleared after the launch so
	 * a later close does not start it again.
	 */
	private Class<? extends Activity> oCurrentLaunchingActivityClass;
	private IxmenoInterstitialAd mIxmenoIntAd;
	private String tag, where;
	/**
	 * Once an offline-mode interstitial is clicked, offline interstitials at transfer and finish
	 * stay off for the life of this helper.
	 */
	private boolean bOfflineClicked = false;

	public AdsHelper(Activity oActivity)
	{
		this.oActivity = oActivity;
	}

	public void registerCallback(adsCallback callback)
	{
		oAdsCallback = callback;
	}

	/**
	 * Does nothing once ad removal is purchased. The first interstitial load starts at once, while
	 * the notification handling and the block-button update wait until IxmenoAds.init reports
	 * completion.
	 */
	public void initAdsOnCreate(final boolean isCameFromNotification, @Nullable final Bundle bundle)
	{
		if (!SettingsCommon.bNoAdvPurchased)
		{
			loadInterstitial(false, false);
			IxmenoAds.init(oActivity, new IxmenoAds.InitCompleteListener()
			{
				@Override
				public void onComplete()
				{
					bAdsInitiated = true;
					initInterstitial(isCameFromNotification, bundle);
					processAdBlockButton();
				}
			});
		}
	}
	
	public void adBlockButton(boolean show) {
		// Only a PortalActivity has the button, and the "freemarket" edition never touches it; in
		// all other cases the call does nothing.
		if(oActivity instanceof PortalActivity&&!SettingsCommon.IDENT_EDITION.equals("freemarket"))
		{
			((PortalActivity)oActivity).setRemoveAdVisible(show);
		}
	}
	
	private void processAdBlockButton()
	{
		if (shouldWeShowBlockAdButton())
		{
			adBlockButton(true);
		}
		else
		{
			adBlockButton(false);
		}
	}

	
	
	/**
	 * Replaces any earlier banner: the old one is removed, and the new one is added hidden at
	 * index 0 of ad_container and made visible in onAdLoaded only when ads are not purchased and
	 * the device is connected.
	 */
	@SuppressWarnings("deprecation")
	public void showBanner() {
		if (oBanner != null) {
			oBanner.remove();
		}

		oBanner = IxmenoAds.getBanner(oActivity, new IIxmenoAdsListener() {
			@Override
			public void onAdLoaded() {

				if (!SettingsCommon.bNoAdvPurchased) {
					if (ConnectivityUnit.hasConnected(oActivity)) {
						oBanner.setVisibility(View.VISIBLE);

						// isShown also checks every ancestor, so the block button appears only
						// when the banner is really on screen, not merely marked visible.
						if (oBanner.isShown()) { // is visible on the screen
							adBlockButton(true);
						} else {
							adBlockButton(false);
						}
					} else {
						adBlockButton(false);
						oBanner.setVisibility(View.GONE);
					}
				}

				if (SettingsCommon.toLog) {
					Toast.makeText(oActivity, "banner onAdLoaded", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAdFailedToLoad() {
				if (SettingsCommon.toLog) {
					Toast.makeText(oActivity, "banner onAdFailedToLoad", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onAdClicked() {
				if (SettingsCommon.toLog) {
					Toast.makeText(oActivity, "banner onAdClicked", Toast.LENGTH_SHORT).show();
				}
			}
		});
		// When getBanner returns null, nothing is attached or loaded, and isBannerShown reports
		// false.
		if (oBanner != null) {
			FrameLayout.LayoutParams oLp = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			oBanner.setVisibility(View.GONE);

			// add to layout
			((FrameLayout) oActivity.findViewById(R.id.ad_container)).addView(oBanner, 0, oLp);
			oBanner.load();
		}

	}
	
	public boolean isBannerShown()
	{
		return oBanner != null && oBanner.isShown();
	}
	
	/**
	 * Each call replaces mIxmenoIntAd with a fresh ad. "forced" is passed to IxmenoAds, while
	 * showImmediatly is only logged here.
	 */
	private void loadInterstitial(boolean showImmediatly, boolean forced)
	{
		final long timeStart = Dates.getTimeNow();
		if (SettingsCommon.toLog) Toast.makeText(oActivity, "start load AD", Toast.LENGTH_SHORT).show();
		Log.d("trying to load interstitial, show immediatly = " + showImmediatly + " forced = " + forced);
		// Each load gets its own listener, which captures timeStart so the debug toast shows how
		// long this particular load took.
		mIxmenoIntAd = IxmenoAds.getInterstitial(oActivity, "ca-app-pub-0000000000000000/0000000000",
				new IIxmenoIntAdsListener()
				{

					@Override
					public void onAdOpened()
					{
					}

					@Override
					public void onAdLoaded()
					{
						Log.d("interstitial loaded");
						if (SettingsCommon.toLog)
							Toast.makeText(oActivity, "onAdLoaded time = " + (Dates.getTimeNow() - timeStart), Toast.LENGTH_SHORT).show();
						if (oAdsCallback != null)
							oAdsCallback.adsLoadedCallback();
					}

					@Override
					public void onAdFailedToLoad()
					{
						Log.d("interstitial failed to load");
						if (SettingsCommon.toLog)
							Toast.makeText(oActivity, "onAdFailedToLoad", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onAdClosed()
					{

						// A finish-time show closes the activity; otherwise, a transfer-time show
						// opens the recorded activity.
						if (isFinishing)
						{
							oActivity.finish();
						}
						else
						{
							if (oCurrentLaunchingActivityClass != null)
							{
								oActivity.startActivity(new Intent(oActivity, oCurrentLaunchingActivityClass));
								oCurrentLaunchingActivityClass = null;
							}

						}
						if (SettingsCommon.toLog)
							Toast.makeText(oActivity, "onAdClosed", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onAdClicked()
					{
						EventCollector.createGAEvent("adv", "int_click", where + "_" + tag, 0L);
						// In the two on-connect open modes, a click on an offline ad is handled
						// like a close, so the pending finish or launch still happens; either way,
						// the click is recorded to block further offline interstitials.
						if (mIxmenoIntAd != null && mIxmenoIntAd.getNMode() == AdvancedAd.AdConnState.OFFLINE)
						{
							if (AdvancedAd.eOpenMode == AdvancedAd.AdNotifMode.NOTIBAR_ONCONN || AdvancedAd.eOpenMode == AdvancedAd.AdNotifMode.OPEN_GP_ONCONN)
							{
							onAdClosed();
							}
							clickOnOfflineAd();
						}

						if (SettingsCommon.toLog)
							Toast.makeText(oActivity, "onAdClicked", Toast.LENGTH_SHORT).show();
					}
				}, forced);

		if (mIxmenoIntAd != null)
			mIxmenoIntAd.load();
	}

	private void clickOnOfflineAd()
	{
		bOfflineClicked = true;
	}

	private boolean didWeClickedOfflineInt()
	{
		return bOfflineClicked;
	}

	/**
	 * With notification extras it defers to handleNotification; otherwise it only reads
	 * connectivity and the start flags for the log.
	 */
	private void initInterstitial(boolean isCameFromNotification, @Nullable Bundle bundle)
	{
		if (isCameFromNotification)
		{
			handleNotification(bundle);
		}
		else
		{
			boolean connected = ConnectivityUnit.hasConnected(oActivity);
			Log.d("init interstitial, connected = " + connected + " IxmenoAds.getIsOnlineIntEnabled_AtStart() = " + IxmenoAds.getIsOnlineIntEnabled_AtStart()
					+ " IxmenoAds.getIsOfflineIntEnabled_AtStart() = " + IxmenoAds.getIsOfflineIntEnabled_AtStart());
			if (connected && IxmenoAds.getIsOnlineIntEnabled_AtStart())
			{
			}
			if (!connected && IxmenoAds.getIsOfflineIntEnabled_AtStart())
			{
			}
		}
	}

	private void handleNotification(Bundle bundle)
	{
		boolean isIxmenoIntEnabled = false;
		boolean isIxmenoFinishEnabled = false;

		String sLink = null;

		// A null bundle leaves the earlier finish grant unchanged. Only act_pend_ad2 changes
		// behaviour: it allows the finish interstitial whatever the connectivity and the IxmenoAds
		// flags.
		if (bundle != null)
		{
			isIxmenoIntEnabled = bundle.getBoolean("act_pend_ad1");
			isIxmenoFinishEnabled = bundle.getBoolean("act_pend_ad2");
			sLink = bundle.getString("act_pend_link");

			if (sLink != null && !sLink.isEmpty())
			{
				if (sLink.contains("activity://") && !"activity://portal".equals(sLink))
				{
				}
			}
			bFinishIntGrantedFromNotification = isIxmenoFinishEnabled;
		}
	}

	public void showInterstitial()
	{
		// Does nothing when no ad is loaded. After show, the reference is replaced by a new load,
		// while the shown ad's own listener still handles its close by reading the shared fields.
		if (mIxmenoIntAd != null && mIxmenoIntAd.isLoaded())
		{
			mIxmenoIntAd.show();
			if (SettingsCommon.toLog) Toast.makeText(oActivity, "AdShown", Toast.LENGTH_SHORT).show();
			loadInterstitial(false, false);
		}
	}

	public void showInterstitial(String tag, String sWhere)
	{
		if (mIxmenoIntAd != null && mIxmenoIntAd.isLoaded())
		{
			mIxmenoIntAd.show();
			// The label joins place and tag, e.g. where "activity" and tag "PortalActivity" give
			// "activity_PortalActivity".
			EventCollector.createGAEvent("adv", "int_show", sWhere + "_" + tag, 0L);
			if (SettingsCommon.toLog) Toast.makeText(oActivity, "AdShown", Toast.LENGTH_SHORT).show();
			loadInterstitial(false, false);
		}
	}

	public void showInterstitialOnModuleActivity()
	{
		Log.d("show on module activity connected");
		// Passes forced=true to IxmenoAds; nothing is shown directly from this method.
		loadInterstitial(true, true);
	}

	/**
	 * Returns true only when an ad was shown and the target will start when it closes; on false
	 * nothing was shown and no launch was recorded. Example: connected, ad loaded, online transfer
	 * flag off, so the code falls through to a reload and returns false.
	 */
	public boolean showIntAdAtTransfer(final Class<? extends Activity> activityToLaunch)
	{
		boolean bResult = false;

		if (!SettingsCommon.bNoAdvPurchased && mIxmenoIntAd != null)
		{
			boolean connected = ConnectivityUnit.hasConnected(oActivity);
			Log.d("show interstitial transfer connected = " + connected
					+ " loaded = " + mIxmenoIntAd.isLoaded()
					+ " IxmenoAds.getIsOnlineIntEnabled_AtTrans " + IxmenoAds.getIsOnlineIntEnabled_AtTrans()
					+ " IxmenoAds.getIsOfflineIntEnabled_AtTrans " + IxmenoAds.getIsOfflineIntEnabled_AtTrans());
			if (mIxmenoIntAd.isLoaded())
			{
				if (connected && IxmenoAds.getIsOnlineIntEnabled_AtTrans())
				{
					oCurrentLaunchingActivityClass = activityToLaunch;
					tag = activityToLaunch.getSimpleName();
					where = "activity";
					showInterstitial(tag, where);
					bResult = true;
					return bResult;
				}
				else if (!connected && IxmenoAds.getIsOfflineIntEnabled_AtTrans() && !didWeClickedOfflineInt())
				{
					oCurrentLaunchingActivityClass = activityToLaunch;
					tag = activityToLaunch.getSimpleName();
					where = "activity";
					showInterstitial(tag, where);
					bResult = true;
					return bResult;
				}
			}
			// Reached when the ad is not loaded or neither branch allowed a show, so a new load
			// replaces the current ad.
			loadInterstitial(false, false);
		}
		return bResult;
	}

	/**
	 * Checks in order the notification grant, then connected with the online finish flag, then
	 * offline with the offline flag and no earlier offline click; unlike transfer, a refusal
	 * starts no reload.
	 */
	public boolean showIntAdAtFinish()
	{
		boolean bResult = false;

		boolean connected = ConnectivityUnit.hasConnected(oActivity);

		if (!SettingsCommon.bNoAdvPurchased && mIxmenoIntAd != null && mIxmenoIntAd.isLoaded())
		{
			Log.d("show interstitial finish connected = " + connected
					+ " loaded = " + mIxmenoIntAd.isLoaded()
					+ " IxmenoAds.getIsOnlineIntEnabled_AtFinish " + IxmenoAds.getIsOnlineIntEnabled_AtFinish()
					+ " IxmenoAds.getIsOfflineIntEnabled_AtFinish " + IxmenoAds.getIsOfflineIntEnabled_AtFinish());


			if (bFinishIntGrantedFromNotification)
			{
				isFinishing = true;
				showInterstitial();
				bResult = true;
			}
			else if (connected && IxmenoAds.getIsOnlineIntEnabled_AtFinish())
			{
				isFinishing = true;
				showInterstitial();
				bResult = true;
			}
			else if (!connected && IxmenoAds.getIsOfflineIntEnabled_AtFinish() && !didWeClickedOfflineInt())
			{
				isFinishing = true;
				showInterstitial();
				bResult = true;
			}
		}
		return bResult;
	}

	/**
	 * Called on every successful interstitial load, including reloads after each show.
	 */
	public interface adsCallback
	{
		void adsLoadedCallback();
	}

	public void hideBanner()
	{
		if (oBanner != null)
		{
			oBanner.setVisibility(View.GONE);
		}
	}

	public void showAdsAfterDisclaimer()
	{
		if (mIxmenoIntAd != null && mIxmenoIntAd.isLoaded())
		{
			showInterstitial();
		}
		else
		{
			// The loaded ad is not shown from here; the caller learns of the load through
			// adsLoadedCallback.
			loadInterstitial(true, false);
		}

	}

	public void onStop()
	{
		if (oBanner != null)
		{
			oBanner.onStop();
		}

	}

	public void onPause()
	{
		if (oBanner != null)
		{
			oBanner.onPause();
		}

	}

	public void onResume(boolean handlingNotification, Bundle extras)
	{
		if (handlingNotification)
		{
			// Re-reading the extras on resume lets a newer notification set or clear the finish
			// grant before the banner resumes.
			handleNotification(extras);
		}
		if (oBanner != null)
		{
			oBanner.onResume();
		}

	}

	public boolean shouldWeShowBlockAdButton()
	{
		Log.d("Should we show block button start - " + IxmenoAds.getIsOnlineIntEnabled_AtStart() +
				" finish - " + IxmenoAds.getIsOnlineIntEnabled_AtFinish() + " transfer - " + IxmenoAds.getIsOnlineIntEnabled_AtTrans());
		// Needs a connection and at least one online flag; the offline flags never make the button
		// appear.
		return ConnectivityUnit.hasConnected(oActivity) &&
				(IxmenoAds.getIsOnlineIntEnabled_AtStart()
				|| IxmenoAds.getIsOnlineIntEnabled_AtFinish()
				|| IxmenoAds.getIsOnlineIntEnabled_AtTrans());
	}

}
