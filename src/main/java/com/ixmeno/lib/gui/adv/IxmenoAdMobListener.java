package com.ixmeno.lib.gui.adv;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.ixmeno.lib.utils.EventCollector;

public class IxmenoAdMobListener extends AdListener {
	protected Context oContext;
	private final String	sClassName;
	private final String	sShortClassName;
	/**
	 * Set to true by the first successful load and never reset in this class.
	 */
	public boolean bShown; 
	
	public IxmenoAdMobListener(Context context) {
		bShown = false;
		oContext = context;
		sClassName = oContext.getClass().getName();
		sShortClassName = oContext.getClass().getSimpleName();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
	}
	
	@Override
	public void onAdLeftApplication() {
		// Clicks that leave the app are logged as "adv.click" with the short class name of the
		// hosting context.
		EventCollector.createEvent(oContext.getApplicationContext(), "adv.click", sShortClassName);
		super.onAdLeftApplication();
	}
	
	@Override
	public void onAdLoaded() {
		bShown = true;
		super.onAdLoaded();
	}

    /** Запрос на показ рекламы гугла
     */
    public static AdRequest getAdMobRequest()
    {
    	// Banners and interstitials both use this request, so they share the same fixed test
    	// devices.
    	return new AdRequest.Builder()
    	.addTestDevice("45726B40BF7FBB115B6247FCECD1806D")
    	.addTestDevice("C8D1C56E5A4272B0232659F583620E15")
    	.addTestDevice("8CE99820D5796AE1DD18B1F529289F96")
    	.addTestDevice("22680BC44BB3E419D74D36C1244FC9AA")
    	
    	.build();
    }
}
