// Stand-in for Google Play in-app billing (IabHelper sample's inventory, not served): the
// purchases owned when it was queried; it carries no sku details.
package com.ixmeno.lib.wifi.purchase.google;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> owned)
	{
		purchases = new HashMap<String, Purchase>(owned);
	}

	public Purchase getPurchase(String sku) { return purchases.get(sku); }
	/** The stand-in store lists no product details. */
	public SkuDetails getSkuDetails(String sku) { return null; }
}
