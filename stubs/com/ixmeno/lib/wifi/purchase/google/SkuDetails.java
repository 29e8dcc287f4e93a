// Stand-in for Google Play in-app billing (IabHelper sample's product details, not served).
package com.ixmeno.lib.wifi.purchase.google;

public class SkuDetails
{
	private final String price;

	public SkuDetails(String price) { this.price = price; }

	public String getPrice() { return price; }
}
