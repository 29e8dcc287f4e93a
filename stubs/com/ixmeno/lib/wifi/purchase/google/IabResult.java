// Stand-in for Google Play in-app billing (IabHelper sample's result type, not served).
package com.ixmeno.lib.wifi.purchase.google;

public class IabResult
{
	private final int response;
	private final String message;

	public IabResult(int response, String message)
	{
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() { return response == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + message + " (response: " + response + ")"; }
}
