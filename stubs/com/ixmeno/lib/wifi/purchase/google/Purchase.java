// Stand-in for Google Play in-app billing (IabHelper sample's purchase record, not served).
package com.ixmeno.lib.wifi.purchase.google;

public class Purchase
{
	private final String sku, orderId, developerPayload;

	Purchase(String sku, String orderId, String developerPayload)
	{
		this.sku = sku;
		this.orderId = orderId;
		this.developerPayload = developerPayload;
	}

	public String getSku() { return sku; }
	public String getOrderId() { return orderId; }
	public String getDeveloperPayload() { return developerPayload; }
	public String toString() { return "Purchase:" + sku + "/" + orderId; }
}
