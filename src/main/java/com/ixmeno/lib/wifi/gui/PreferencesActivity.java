/*
 * A settings screen built from prefs_wifi that also handles the ad-free purchase entry. The
 * "purchase" item is disabled and retitled once bNoAdvPurchased is set, when a purchase result
 * comes back, or while a coin-bought ad-free period is still running; when SettingsCommon.eMarket
 * is MT_AMAZON it is always disabled. The notify-mode list shows the chosen entry as its title and
 * copies the choice into SettingsWifi.NOTIFY_MODE. Analytics start and stop events are sent when
 * analytics is enabled.
 */
package com.ixmeno.lib.wifi.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.SettingsWifi;

public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs_wifi);

		if (SettingsCommon.bNoAdvPurchased)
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
        // The stored value is an index string, "0" by default, into the notify_modes array.
        String notifyMode = sharedPrefs.getString(pref.getKey(), "0");
        setNotifyModeTitle(pref, notifyMode);
        
        // Checked after the purchase branch above, so it overrides whatever enable state that
        // branch set.
        if (SettingsCommon.eMarket == SettingsCommon.EMarketType.MT_AMAZON)
        {
        	findPreference("purchase").setEnabled(false);
        }
	}


	private void setNotifyModeTitle(Preference pref, Object value)
	{
		String[] modeTitles = getResources().getStringArray(R.array.notify_modes);
        // The value arrives as an index string; e.g. "2" picks the third title.
        pref.setTitle(modeTitles[Integer.valueOf((String) value)]);
		
	}
	
	private Preference.OnPreferenceClickListener purchaseClickListener = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			Intent intent = new Intent(PreferencesActivity.this, com.ixmeno.lib.wifi.purchase.google.PurchaseNoAdvActivity.class);
			// Request code 1 marks this launch for onActivityResult.
			startActivityForResult(intent, 1);

			return true;
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();

		if (SettingsCommon.bUseGoogleAnalytics)
		{
			Log.d("GA Activity start " + this.getClass().getCanonicalName());
			EventCollector.createGAEventActivityStart(this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (SettingsCommon.bUseGoogleAnalytics)
		{
			Log.d("GA Activity stop " + this.getClass().getCanonicalName());
			EventCollector.createGAEventActivityStop(this);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Writes the same marker and flag as MarketActivity's purchase path, so both screens
		// record a purchase the same way.
		if (requestCode == 1 && resultCode == RESULT_OK)
		{
			findPreference("purchase").setEnabled(false);
			findPreference("purchase").setTitle(R.string.purchase_no_adv_ok);

			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
			.putString("valer", "T42cGV9hNtOLomr").commit();
			SettingsCommon.bNoAdvPurchased = true;
		}
		else if (requestCode == 6)
		{
			if (data == null || !data.getBooleanExtra("purchased", false))
			{
				// Reloads the coin-bought end time "st" (in seconds) as milliseconds; the -1
				// default gives a past time, so the item stays enabled.
				SettingsCommon.nTsNoAdv = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getLong("st", -1) * 1000;
				if (SettingsCommon.nTsNoAdv > Dates.getTimeNow())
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
			// The same index selects the ENotifyMode by ordinal, so the notify_modes array order
			// must match the enum order.
			SettingsWifi.NOTIFY_MODE = SettingsWifi.ENotifyMode.values()[Integer.valueOf((String) newValue)];
		}
		// Returning true lets the preference save the new value.
		return true;
	}
}
