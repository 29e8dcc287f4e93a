/*
 * In-memory bitmap cache keyed by string, holding at most five photos and shared through a lazily
 * created instance.
 */
package com.ixmeno.lib.wifi.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixmeno.lib.utils.Log;

import java.util.LinkedHashMap;

public class StreeViewCache 
{
    private LinkedHashMap <String, Bitmap> oPhotos;
    
    private static StreeViewCache oSelf;

    /**
     * The context is unused, and the public constructor also allows separate caches.
     */
    public static StreeViewCache getInstance(Context context)
    {
    	if(oSelf == null)
    	{
    		oSelf = new StreeViewCache();
    	}
    	return oSelf;
    }
    
    public StreeViewCache()
    {
    	oPhotos = new LinkedHashMap <String, Bitmap>(5);
    }
    
    /**
     * Returns null on a miss.
     */
    public Bitmap getPhoto(String sKey)
    {
    	Bitmap bmp = null;
        Log.d("check to get photo " + sKey);
    	synchronized (oPhotos) 
    	{
    		if (oPhotos.containsKey(sKey))
    		{
    			bmp = oPhotos.get(sKey);
    		}
		}
    	return bmp;
    }
    
    public void putPhoto(String sKey, Bitmap oPhoto)
    {
    	synchronized (oPhotos) 
    	{
    		if(oPhotos.containsKey(sKey))
    		{
    			oPhotos.remove(sKey);
    		}
    		// Reaching five entries empties the whole map before the new photo goes in, so the
    		// sixth put leaves one entry.
    		if(oPhotos.size() >= 5) oPhotos.clear();
			oPhotos.put(sKey, oPhoto);
		}
    }


}
