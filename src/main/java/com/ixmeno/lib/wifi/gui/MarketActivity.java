/*
 * Lets the user spend coins to hide ads for a chosen period, claim a daily free award, or start
 * the paid ad-free purchase. The coin balance is held by the service: this screen only sends
 * get-balance and update-balance packets through PacketsCommon. It redraws when a "balance" packet
 * reaches onPacketReceived, which stores the coins and enables each spend button whose cost the
 * balance covers. The three parallel arrays are indexed by AdPeriod ordinal. The static
 * applyAdPeriod turns a spend reason back into an ad-free end time, kept in the default
 * preferences and SettingsCommon.nTsNoAdv. UI work from other threads goes through the shared
 * handler.
 */
package com.ixmeno.lib.wifi.gui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.PacketsCommon;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketActivity extends GrandActivityBase 
{
	/**
	 * Last balance reported by the service; 0 until the first "balance" packet arrives, so all
	 * spend buttons stay disabled until then.
	 */
	private int coins = 0;
	
	/**
	 * The order matters: the ordinal indexes spendCosts, spendReasons and spendDurations, and
	 * findAdPeriod maps a reason back through values()[n].
	 */
	public enum AdPeriod {SP_AD_FOREVER, SP_AD_365, SP_AD_180, SP_AD_90, SP_AD_30, SP_AD_7}
	/**
	 * Prices in coins, in the same order as AdPeriod; e.g. SP_AD_30 costs 100.
	 */
	public static int[] spendCosts = {500, 400, 300, 200, 100, 30};
	/**
	 * Sent as the reason of a balance change and matched against the "reason" of incoming balance
	 * packets, so each entry must be unique.
	 */
	public static String[] spendReasons = {"ad forever", "ad 365", "ad 180", "ad 90", "ad 30", "ad 7"};
	/**
	 * Durations in seconds, added to the start time in applyAdPeriod; e.g. SP_AD_7 gives 7 * 86400
	 * = 604800.
	 */
	public static int[] spendDurations = {0, 60 * 60 * 24 * 365, 60 * 60 * 24 * 187, 60 * 60 * 24 * 90, 60 * 60 * 24 * 30, 60 * 60 * 24 * 7};

	/**
	 * Set by the first requestBalance and never cleared in this class, so later calls send no
	 * further request.
	 */
	private boolean balanceRequested = false;
	
	private SharedPreferences prefsPublic;
	
	private View moneyWait;

	/**
	 * Ticks every second toward the next daily award; updateFreeAward cancels the old one and
	 * starts a new one each time it runs.
	 */
	private Timer timerFreeAward;

	private TextView tvMoneyCounter;

	private TextView btnFreeAward;

	private View btnSpendAdForever;

	private View btnSpendAd365;

	private View btnSpendAd180;

	private View btnSpendAd090;

	private View btnSpendAd030;

	private View btnSpendAd007;

	private TextView tvFreeAwardTimer;

	private View containerFreeAward;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market);
		// The default result is cancelled; only a successful purchase in onActivityResult replaces
		// it with RESULT_OK and "purchased".
		setResult(Activity.RESULT_CANCELED);

		prefsPublic = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		findViewById(R.id.btn_purchase).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (SettingsCommon.bUseGoogleAnalytics)
				{
					EventCollector.createGAEvent("purchases", "no adv", "want to purchase", 1L);
				}
				

				Intent intent = new Intent(MarketActivity.this, PurchaseNoAdvActivity.class);
				// Request code 0 is the one onActivityResult checks for this purchase.
				startActivityForResult(intent, 0);
			}
		});
		
		tvMoneyCounter	 		 = (TextView) findViewById(R.id.tv_money_counter);
		moneyWait = findViewById(R.id.pb_money_wait);
		btnFreeAward = (TextView) findViewById(R.id.btn_coins_get_free);
		btnSpendAdForever = findViewById(R.id.btn_coins_spend_ad_inf);
		btnSpendAd365 = findViewById(R.id.btn_coins_spend_ad_365);
		btnSpendAd180 = findViewById(R.id.btn_coins_spend_ad_180);
		btnSpendAd090 = findViewById(R.id.btn_coins_spend_ad_090);
		btnSpendAd030 = findViewById(R.id.btn_coins_spend_ad_030);
		btnSpendAd007 = findViewById(R.id.btn_coins_spend_ad_007);
		tvFreeAwardTimer = (TextView) findViewById(R.id.tv_market_coins_get_free_timer);
		containerFreeAward = findViewById(R.id.l_get_free_counter);
		
		// setupViews uses every view field, so all the lookups above must come first.
		setupViews();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		//запросить баланс через 2 секунды
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				requestBalance();
			}
			
		}, 2000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Code 0 is the PurchaseNoAdvActivity started from btn_purchase.
		if (requestCode == 0)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// commit() writes the marker and the purchase flag synchronously, before the
				// screen finishes.
				PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.edit()
						.putString("valer",
								"T42cGV9hNtOLomr")
						.commit();

				SettingsCommon.bNoAdvPurchased = true;

				Intent intent = new Intent();
				intent.putExtra("purchased", true);
				// The caller learns of the successful purchase through the "purchased" extra.
				setResult(Activity.RESULT_OK, intent);

				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private View.OnClickListener spendClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Maps the clicked button's id to an AdPeriod, then sends a debit with that period's
			// cost and reason.
			int id = v.getId();
			AdPeriod type = null;
			if (id == R.id.btn_coins_spend_ad_inf) type = AdPeriod.SP_AD_FOREVER;
			else if (id == R.id.btn_coins_spend_ad_365) type = AdPeriod.SP_AD_365;
			else if (id == R.id.btn_coins_spend_ad_180) type = AdPeriod.SP_AD_180;
			else if (id == R.id.btn_coins_spend_ad_090) type = AdPeriod.SP_AD_90;
			else if (id == R.id.btn_coins_spend_ad_030) type = AdPeriod.SP_AD_30;
			else if (id == R.id.btn_coins_spend_ad_007) type = AdPeriod.SP_AD_7;
			spendCoins(spendCosts[type.ordinal()], spendReasons[type.ordinal()]);
			// All spend buttons stay disabled until the next balance packet, when runUpdateCoins
			// re-enables those the new balance covers.
			btnSpendAdForever.setEnabled(false);
			btnSpendAd365.setEnabled(false);
			btnSpendAd180.setEnabled(false);
			btnSpendAd090.setEnabled(false);
			btnSpendAd030.setEnabled(false);
			btnSpendAd007.setEnabled(false);
			
		}
	};
	/**
	 * Linear search of spendReasons for an exact match that returns the period at the same index;
	 * null text or unknown text returns null. E.g. "ad 30" is at index 4, giving SP_AD_30.
	 */
	public static MarketActivity.AdPeriod findAdPeriod(String s)
	{
		MarketActivity.AdPeriod result = null;
		if (s != null)
		{
			result = null;
			for (int n = 0; n < spendReasons.length; n++)
			{
				if (spendReasons[n].equals(s))
				{
					result = AdPeriod.values()[n];
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * A "balance" packet with a spend reason: the ad-free period goes into the default preferences
	 * and SettingsCommon.nTsNoAdv. BalancePlugin calls it for every such packet the service gets.
	 */
	public static void applyAdPeriod(Context oContext, JSONObject jsonObj)
	{
		AdPeriod period = jsonObj.has("error") ? null : findAdPeriod(jsonObj.optString("reason"));
		if (period == null)
			return;
		SharedPreferences prefsPublic = PreferenceManager.getDefaultSharedPreferences(oContext);
		
		// Starts from whichever is later, the stored end "st" (in seconds) or now, so a new period
		// extends one still running. E.g. st = now + 86400 with a 7-day period gives a new st of
		// now + 86400 + 604800.
		long nTs = Math.max(prefsPublic.getLong("st", 0), System.currentTimeMillis() / 1000);
		// Check string built from the reason and the time range; only its hashCode is stored,
		// under "hide".
		String sHide = "acme_check_" + spendReasons[period.ordinal()] + "_" + nTs + "to" + (nTs + spendDurations[period.ordinal()]);
		prefsPublic.edit()
			.putString("ad_bl", spendReasons[period.ordinal()])
			.putLong("st", nTs + spendDurations[period.ordinal()])  // unix-time
			.putString("-", "-")
			.putInt("hide", sHide.hashCode())
			.apply();
		
		// nTsNoAdv is in milliseconds, so the end time in seconds is multiplied by 1000.
		SettingsCommon.nTsNoAdv = (nTs + spendDurations[period.ordinal()]) * 1000;
		if (SettingsCommon.bUseGoogleAnalytics)
		{
			EventCollector.createGAEvent("coins", "coins spend", spendReasons[period.ordinal()], (long)spendCosts[period.ordinal()]);
		}
	}

	
	private void setupViews()
	{
		// Spend buttons start disabled; runUpdateCoins enables them once a balance is known.
		btnSpendAdForever.setEnabled(false);
		btnSpendAd365.setEnabled(false);
		btnSpendAd180.setEnabled(false);
		btnSpendAd090.setEnabled(false);
		btnSpendAd030.setEnabled(false);
		btnSpendAd007.setEnabled(false);
		((TextView)findViewById(R.id.tv_ad_inf)).setText("" + spendCosts[AdPeriod.SP_AD_FOREVER.ordinal()]);
		((TextView)findViewById(R.id.tv_ad_365)).setText("" + spendCosts[AdPeriod.SP_AD_365.ordinal()]);
		((TextView)findViewById(R.id.tv_ad_180)).setText("" + spendCosts[AdPeriod.SP_AD_180.ordinal()]);
		((TextView)findViewById(R.id.tv_ad_090)).setText("" + spendCosts[AdPeriod.SP_AD_90.ordinal()]);
		((TextView)findViewById(R.id.tv_ad_030)).setText("" + spendCosts[AdPeriod.SP_AD_30.ordinal()]);
		((TextView)findViewById(R.id.tv_ad_007)).setText("" + spendCosts[AdPeriod.SP_AD_7.ordinal()]);
		
		btnSpendAdForever.setOnClickListener(spendClickListener);
		btnSpendAd365.setOnClickListener(spendClickListener);
		btnSpendAd180.setOnClickListener(spendClickListener);
		btnSpendAd090.setOnClickListener(spendClickListener);
		btnSpendAd030.setOnClickListener(spendClickListener);
		btnSpendAd007.setOnClickListener(spendClickListener);
		
		// While an ad-free period is still running, hides the spend section and shows its end
		// date.
		updateAdBlockedNotice();
		tvMoneyCounter.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				requestBalance();
			}
		});
		
		// настройка daily award
		btnFreeAward.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// время следующего получения
				prefsPublic.edit().putLong("getDayAward", (System.currentTimeMillis() + 1000 * 60 * 60 * 24) / 1000).commit();
				// The next allowed claim time, now + 86400 seconds, is stored first;
				// updateFreeAward below then swaps the button for the countdown.
				addCoins(10, "day_award");
				
				// отправить broadcast через сутки
				AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				// With request code 0 and FLAG_UPDATE_CURRENT, repeated claims reuse one
				// PendingIntent, so AlarmManager replaces the pending alarm instead of adding
				// another.
				Intent intentAlarm = new Intent(getPackageName() + ".intents.DAY_AWARD");
				PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
				
				am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000 * 60 * 60 * 24, pi);
				
				updateFreeAward();
			}
		});
		
		updateFreeAward();
	}
	
	/**
	 * Created together with the activity on the main thread, so runnables posted here run on the
	 * UI thread; the timer and packet callbacks use it to touch views.
	 */
	final Handler handler = new Handler();

	final Runnable runShowWait = new Runnable() {
		@Override
		public void run() {
			moneyWait.setVisibility(View.VISIBLE);
		}
	};


	final Runnable runHideWait = new Runnable() {
		@Override
		public void run() {
			moneyWait.setVisibility(View.INVISIBLE);
		}
	};


	/**
	 * Shows the balance and enables each button whose cost is covered; e.g. 250 coins enables only
	 * the 200, 100 and 30 buttons.
	 */
	final Runnable runUpdateCoins = new Runnable() {
		@Override
		public void run() {
			tvMoneyCounter.setText(String.valueOf(coins));
			
			btnSpendAdForever.setEnabled(coins >= spendCosts[AdPeriod.SP_AD_FOREVER.ordinal()]);
			btnSpendAd365.setEnabled	(coins >= spendCosts[AdPeriod.SP_AD_365.ordinal()]);
			btnSpendAd180.setEnabled	(coins >= spendCosts[AdPeriod.SP_AD_180.ordinal()]);
			btnSpendAd090.setEnabled	(coins >= spendCosts[AdPeriod.SP_AD_90.ordinal()]);
			btnSpendAd030.setEnabled	(coins >= spendCosts[AdPeriod.SP_AD_30.ordinal()]);
			btnSpendAd007.setEnabled	(coins >= spendCosts[AdPeriod.SP_AD_7.ordinal()]);
		}
	};
	
	
	protected void spendCoins(int nCoins, String sReason) 
	{
		// A debit is the same update-balance packet with a negative amount; the result comes back
		// later as a "balance" packet.
		PacketsCommon.sendUpdateBalance(getIxmenoService(), -nCoins, sReason);
	}
	
	

	protected void addCoins(int nCoins, String sReason) 
	{
		PacketsCommon.sendUpdateBalance(getIxmenoService(), nCoins, sReason);
	}

	
	private void updateAdBlockedNotice()
	{
		// Views are only touched on the main thread; a call from any other thread re-posts itself
		// to handler.
		if (Looper.myLooper() == getMainLooper())
		{
			// Shows the notice only while the stored end time is in the future; this method never
			// hides it again.
			if (SettingsCommon.nTsNoAdv > Dates.getTimeNow())
			{
				findViewById(R.id.l_spend).setVisibility(View.GONE);
				TextView tvBlocked = (TextView) findViewById(R.id.tv_ad_blocked_before);
				tvBlocked.setVisibility(View.VISIBLE);
				tvBlocked.setText(getString(R.string.market_ad_blocked) + "\n" + DateUtils.formatDateTime(getApplicationContext(), SettingsCommon.nTsNoAdv, 0));
			}
		}
		else
		{
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					updateAdBlockedNotice();
				}
			});
		}
		
	}
	
	
	private void updateFreeAward() 
	{
		// -1 means no award is pending, so the claim button shows; otherwise the countdown to the
		// stored time (in seconds) shows.
		if (prefsPublic.getLong("getDayAward", -1) == -1)
		{
			btnFreeAward.setVisibility(View.VISIBLE);
			containerFreeAward.setVisibility(View.GONE);
		}
		else
		{
			final long nTsGetDayAward = prefsPublic.getLong("getDayAward", -1);
			Log.d("nTsGetDayAward = " + nTsGetDayAward);
			
			btnFreeAward.setVisibility(View.GONE);
			containerFreeAward.setVisibility(View.VISIBLE);
	
			// Cancelling the previous timer keeps only one countdown running.
			if (timerFreeAward != null)
				timerFreeAward.cancel();
			
			timerFreeAward = new Timer();
			// Runs on the Timer's own thread every second after a 300 ms delay. While the award
			// time is still ahead, it posts the remaining seconds to the label, e.g. 3725 shows as
			// 1:02:05.
			timerFreeAward.schedule(new TimerTask() {				
				@Override
				public void run() 
				{
					
					if (nTsGetDayAward > System.currentTimeMillis() / 1000)
					{
						// обновление таймера
						handler.post(new Runnable() 
						{
							@Override
							public void run() {
								tvFreeAwardTimer.setText(DateUtils.formatElapsedTime(nTsGetDayAward - (System.currentTimeMillis() / 1000)));								
							}
						});
					}
					else
					{
						// Re-reads the preference instead of using the captured value, and only
						// clears it while it is still set and already past; updateFreeAward then
						// brings the claim button back on the main thread.
						long nTsStored = prefsPublic.getLong("getDayAward", -1);
						long nTimeNow = System.currentTimeMillis() / 1000;
						if (nTsStored != -1 && nTsStored < nTimeNow)
						{
							timerFreeAward.cancel();
							prefsPublic.edit().remove("getDayAward").commit();
							handler.post(new Runnable() 
							{
								@Override
								public void run() {
									updateFreeAward();
								}
							});
						}
					}
					
				}
			}, 300, 1000);
		}
	}
	
	
	public void requestBalance()
	{
		// Shows the spinner and sends one get-balance packet; send failures are printed and go no
		// further.
		if (!balanceRequested)
		{
			balanceRequested = true;
			handler.post(runShowWait);
			
			try
			{
				PacketsCommon.sendGetBalance(getIxmenoService());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	@Override
	protected void onPacketReceived(String sMsg, JSONObject jsonObj) 
		throws Exception 
	{
		//при хелло надо запросить баланс
		if (sMsg.equals("hello ok"))
		{
			requestBalance();
		}
		else if (sMsg.equals("balance"))
		{
			// Any balance reply hides the spinner, including an error reply.
			handler.post(runHideWait);
			if (!jsonObj.has("error"))
			{
				// optInt returns 0 when "value" is missing.
				coins = jsonObj.optInt("value");
				handler.post(runUpdateCoins);
			
				// A reason means this reply follows a balance change that this screen or another
				// sent.
				if (jsonObj.has("reason"))
				{
					// the service's BalancePlugin puts the ad-free period in place (applyAdPeriod)
					if (findAdPeriod(jsonObj.optString("reason")) == null)
						return;
					
					try
					{
						// пауза перед обновлением надписи
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					// If the packet arrives off the main thread, updateAdBlockedNotice re-posts
					// itself to handler.
					updateAdBlockedNotice();
				}
			}
		}
		
		// Every packet is passed on to the base class, except when an unknown reason returns early
		// above.
		super.onPacketReceived(sMsg, jsonObj);
	}
}
