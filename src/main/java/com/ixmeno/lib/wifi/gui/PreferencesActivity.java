package com.ixmeno.lib.wifi.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ixmeno.lib.core.AppFlags;
import com.ixmeno.lib.exchange.stats.Analytics;
import com.ixmeno.lib.exchange.util.EventLog;
import com.ixmeno.lib.exchange.util.TimeUtils;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity;
import com.ixmeno.lib.wifi.utils.Thresholds;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_wifi);

		if (AppFlags.noAdvPurchased)
		{
			findPreference("purchase").setEnabled(false);
			findPreference("purchase").setTitle(R.string.purchase_no_adv_ok);
		}
		else
		{
			if (findPreference("purchase") != null)
			{
				findPreference("purchase").setOnPreferenceClickListener(purchaseClickListener);
			}
			findPreference("purchase").setTitle(R.string.purchase_no_adv);
		}
		
		
		Preference pref = findPreference("com.ixmeno.wifi.preference.conn_notify_mode");
        pref.setOnPreferenceChangeListener(this);
        SharedPreferences sharedPrefs = pref.getSharedPreferences();
        String notifyMode = sharedPrefs.getString(pref.getKey(), "0");
        setNotifyModeTitle(pref, notifyMode);
        
        if (AppFlags.marketType == AppFlags.MarketType.MT_AMAZON)
        {
        	findPreference("purchase").setEnabled(false);
        }
	}


	private void setNotifyModeTitle(Preference pref, Object value)
	{
		String[] lNM = getResources().getStringArray(R.array.notify_modes);
        pref.setTitle(lNM[Integer.valueOf((String) value)]);
		
	}
	
	private Preference.OnPreferenceClickListener purchaseClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent intent = new Intent(PreferencesActivity.this, PurchaseNoAdvActivity.class);
			startActivityForResult(intent, 1);

			return true;
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();

		if (AppFlags.analyticsEnabled)
		{
			EventLog.log("GA Activity start " + this.getClass().getCanonicalName());
			Analytics.activityStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (AppFlags.analyticsEnabled)
		{
			EventLog.log("GA Activity stop " + this.getClass().getCanonicalName());
			Analytics.activityStop(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			findPreference("purchase").setEnabled(false);
			findPreference("purchase").setTitle(R.string.purchase_no_adv_ok);

			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
			.putString("valer", "T42cGV9hNtOLomr").commit();
			AppFlags.noAdvPurchased = true;
		}
		else if (requestCode == 6)
		{
			if (data == null || !data.getBooleanExtra("purchased", false))
			{
				AppFlags.adBlockedUntil = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("st", -1) * 1000;
				if (AppFlags.adBlockedUntil > TimeUtils.now())
				{
					findPreference("purchase").setEnabled(false);
					findPreference("purchase").setTitle(R.string.purchase_no_adv_ok);
				}
			}
			else
			{
				findPreference("purchase").setEnabled(false);
				findPreference("purchase").setTitle(R.string.purchase_no_adv_ok);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		if (preference.getKey().equals("com.ixmeno.wifi.preference.conn_notify_mode"))
		{
			setNotifyModeTitle(preference, newValue);
			Thresholds.notifyMode = Thresholds.NotifyMode.values()[Integer.valueOf((String) newValue)];
		}
		return true;
	}
}
