/*
 * Looks up street addresses for the points of a Square whose short address is empty or "...",
 * writing each result back into the point and marking it new. run walks the square's point list,
 * fetches a response through WifiUnit.getAddressesByCoordinates and extracts an address with
 * obtainAddrFromResponse. After every five addresses found, and once at the end, the square is
 * handed to the GeoManager on the activity's UI thread.
 */
package com.ixmeno.lib.wifi.utils;

import android.app.Activity;
import android.text.TextUtils;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.service.WifiUnit;
import com.ixmeno.lib.wifi.utils.map.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Square;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressesRunnable implements Runnable
{
	private GeoManager oGeoManager		= null;
	private Square oSquare;
	/**
	 * Counts non-empty addresses over the whole run. It is read on the UI thread to decide whether
	 * the final refresh is needed.
	 */
	private int nCounterGlob;
	private Activity oActivity;
	
	public GetAddressesRunnable(Activity activity, GeoManager oGeoManager, final Square oSquare)
	{
		this.oGeoManager = oGeoManager;
		this.oSquare = oSquare;
		nCounterGlob = 0;
		oActivity = activity;
	}
	
	private String obtainAddrFromResponse(String sResp)
	{
		String sAddr = "";
		try
		{
			// Returns "" unless status is "OK" and some result's types text contains "street". The
			// first such result wins, and parse errors also give "".
			JSONObject oResp = new JSONObject(sResp);
			if (oResp.getString("status").equals("OK"))
			{
				JSONArray oArr = oResp.getJSONArray("results");
				for (int i=0; i<oArr.length(); i++) {
					JSONObject oResItem = oArr.getJSONObject(i);
					if ( oResItem.getString("types").contains("street") ) {
						sAddr = oResItem.getString("formatted_address");
						break;
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return sAddr;
	}
	
	protected void onProgressUpdate()
	{
		oActivity.runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				if (oGeoManager != null)
				{
					oGeoManager.injectSquareSilently(oSquare);
				}
			}			
		});			
	}
	
	
	protected void onPostExecute()
	{
		oActivity.runOnUiThread(new Runnable(){

			@Override
			public void run()
			{
				// The final refresh is skipped when the whole run found no address.
				if ((oGeoManager != null) && (nCounterGlob>0))
				{
					oGeoManager.injectSquareSilently(oSquare);
				}
			}			
		});		
	}	
	
	@Override
	public void run() {
		int nCounter = 0; // new addresses since the last refresh; the view is refreshed every 5 of them
		for (String sPointId : oSquare.oPointsList) {
			Point oPoint = oSquare.oPoints.get(sPointId);
			
			// current address is empty or old
			if ( ( TextUtils.isEmpty(oPoint.sShortAddress) ) || ( oPoint.sShortAddress.equals("...") ) ) {
				
				// The coordinates are passed as the text "fY,fX".
				String sAddresses = WifiUnit.getAddressesByCoordinates(oPoint.fY + "," + oPoint.fX);
				String sAddr = obtainAddrFromResponse(sAddresses);
				
				Log.d("Point: " + oPoint.getKey() + " ADDR: " + sAddr);
				// An empty result is stored too, and since empty addresses are picked up again by
				// the check above, a later run retries that point.
				oPoint.sShortAddress = sAddr;
				oPoint.bIsNewAddress = true;
				oSquare.oPoints.put(sPointId, oPoint);
				
				if (!TextUtils.isEmpty(oPoint.sShortAddress)) {
					nCounter++;
					nCounterGlob++;
				}
				if (nCounter >= 5) {
					onProgressUpdate();
					nCounter = 0;
				}
			}
		}
		onPostExecute();
	}

}
