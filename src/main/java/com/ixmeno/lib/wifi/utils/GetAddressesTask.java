/*
 * Fills in missing short addresses for the points of one map square on a background thread. For
 * each point without an address, it requests an address by the point's coordinates and keeps the
 * first street-type result. Points are changed in place in the square's map. After every five
 * newly found addresses the square is re-injected into the GeoManager through publishProgress, and
 * onPostExecute re-injects it once more if any address was found. Injection runs on the UI thread
 * while the worker may still be writing points.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.service.WifiUnit;
import com.ixmeno.lib.wifi.utils.map.GeoManager;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Square;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAddressesTask extends AsyncTask<Void, Void, Void> 
{
    private Square oSquare;
    private GeoManager oGeoManager;
    private int nCounterGlob;
    /**
     * Total of non-empty addresses found in this run; only onPostExecute reads it.
     */
    private Context oContext;

    public GetAddressesTask(Context oContext, GeoManager oGeoManager, Square oSquare) 
    {
        this.oSquare = oSquare;
        this.oGeoManager = oGeoManager;
        this.nCounterGlob = 0;
        this.oContext = oContext;
    }

    @Override
    protected Void doInBackground(Void... params) 
    {
        int nCounter = 0;
        for (String sPointId: oSquare.oPointsList)
        {
            Point oPoint = oSquare.oPoints.get(sPointId);
            // Only points whose address is empty or exactly "..." are queried. A lookup that
            // yields "" leaves the point empty, so a later run will query it again.
            if(TextUtils.isEmpty(oPoint.sShortAddress) || oPoint.sShortAddress.equals("..."))
            {
                String sAddresses = WifiUnit.getAddressesByCoordinates(oPoint.fY + "," + oPoint.fX);
                String sAddr = obtainAddrFromResponse(sAddresses);
                Log.d("Point: " + oPoint.getKey() + " ADDR: " + sAddr);
                oPoint.sShortAddress = sAddr;
                // The point is flagged as new and stored back even when the lookup gave an empty
                // string.
                oPoint.bIsNewAddress = true;
                oSquare.oPoints.put(sPointId, oPoint);
                if(!TextUtils.isEmpty(oPoint.sShortAddress))
                {
                    nCounter++;
                    nCounterGlob++;
                }
                // nCounter counts only non-empty results. With 12 addresses found, progress is
                // published after the 5th and the 10th, and the last 2 are delivered by
                // onPostExecute.
                if(nCounter >= 5)
                {
                    this.publishProgress((Void [])null);
                    nCounter = 0;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns "" when status is not "OK", when no result matches, or when parsing throws. "types"
     * is read as text, so any result whose types text contains "street" matches, and the first
     * such result wins.
     */
    private String obtainAddrFromResponse(String sResp)
    {
        String sAddr = "";
        try {
            JSONObject oResp = new JSONObject(sResp);
            String sStatus = oResp.getString("status");
            if (sStatus.equals("OK"))
            {
                JSONArray oArr = oResp.getJSONArray("results");
                for(int i = 0; i < oArr.length(); i++)
                {
                    JSONObject oResItem = oArr.getJSONObject(i);
                    String sTypes = oResItem.getString("types");
                    if(sTypes.contains("street"))
                    {
                        sAddr = oResItem.getString("formatted_address");
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sAddr;
    }

    @Override
    protected void onProgressUpdate(Void... values) 
    {
        if(oGeoManager != null)
        {
            oGeoManager.injectSquareSilently(oSquare);
        }
    }

    @Override
    protected void onPostExecute(Void result) 
    {
        // The final injection covers the results left over after the last group of five, and it is
        // skipped when nothing was found.
        if(oGeoManager != null && nCounterGlob > 0)
        {
            oGeoManager.injectSquareSilently(oSquare);
        }
    }
}
