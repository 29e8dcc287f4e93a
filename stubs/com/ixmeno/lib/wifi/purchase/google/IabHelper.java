// Stand-in for Google Play in-app billing (the IabHelper sample helper over the Play billing
// service, not served). It answers as the store does for an unpaid user: setup succeeds, the
// inventory holds only purchases recorded by recordPurchase (a test's own call), and a purchase
// flow ends without a purchase unless a test's own call to completeNextPurchase pays for it.
package com.ixmeno.lib.wifi.purchase.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IabHelper
{
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	/** purchases owned by the user, by sku */
	private static final Map<String, Purchase> owned = new LinkedHashMap<String, Purchase>();
	/** skus whose next purchase flow is paid */
	private static final Set<String> paying = new HashSet<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The key is ignored; the sample helper checks purchase signatures against it.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {}

	public void enableDebugLogging(boolean enable) {}

	/** Records a purchase as owned (the store's record after a payment). */
	public static synchronized void recordPurchase(String sku, String developerPayload)
	{
		owned.put(sku, new Purchase(sku, "order." + (owned.size() + 1), developerPayload));
	}

	/** The user pays in the next purchase flow of the sku. */
	public static synchronized void completeNextPurchase(String sku)
	{
		paying.add(sku);
	}

	public static synchronized void clearPurchases()
	{
		owned.clear();
		paying.clear();
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		handler.post(new Runnable() { public void run() { listener.onIabSetupFinished(new IabResult(0, "Setup successful.")); } });
	}

	/**
	 * There is no setup check and no one-operation-at-a-time check here; the sample helper throws
	 * IllegalStateException before setup or during another async operation.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		final Inventory inv;
		synchronized (IabHelper.class) { inv = new Inventory(owned); }
		handler.post(new Runnable() { public void run() { listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv); } });
	}

	/** The flow ends as cancelled by the user, unless completeNextPurchase paid for the sku: it is then owned, with the flow's payload. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData)
	{
		final Purchase purchase;
		synchronized (IabHelper.class)
		{
			purchase = paying.remove(sku) ? new Purchase(sku, "order." + (owned.size() + 1), extraData) : null;
			if (purchase != null) owned.put(sku, purchase);
		}
		// The result comes back through the handler, where the sample helper delivers it through
		// handleActivityResult after the store screen.
		handler.post(new Runnable() { public void run() { listener.onIabPurchaseFinished(purchase == null ? new IabResult(-1005, "User canceled.") : new IabResult(0, "Success."), purchase); } });
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		synchronized (IabHelper.class) { owned.remove(purchase.getSku()); }
		if (listener != null)
			handler.post(new Runnable() { public void run() { listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku())); } });
	}

	/** The flow starts no store screen, so no activity result is the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
