/*
 * Holds the points of one map square, keyed by each point's key, in a map plus a key set that
 * fillPoints keeps in step. It is built from cached JSON text or a server packet and serialized
 * back as an object with "square" and "points". It adds all its points to a GoogleMap or removes
 * them. equals compares the id and every point.
 */
package com.ixmeno.lib.wifi.utils.map;

import com.google.android.gms.maps.GoogleMap;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Square
{
	public String					sId;
	/**
	 * Set to now only by the packet constructor; a square built from cached text keeps 0.
	 */
	public long						nTimestamp = 0;
	
	/**
	 * -1 until setPointShowMode is called.
	 */
	public int						nPointShowMode = -1;

	//служебные механизмы
	public boolean					bIsModified = false;
	
	public HashMap<String, Point>	oPoints		= new HashMap<String, Point>();
	public HashSet<String>			oPointsList	= new HashSet<String>();//внутренние ключи точек
	
	public Square(String i_sId, String i_sPoints)
	{
		sId = i_sId;
		try
		{
			// On a parse error the square keeps its id but has no points.
			fillPoints(new JSONArray(i_sPoints));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public Square(JSONObject i_oPacket)
	{
		//Обрабатываем пакет
		try
		{
			// A missing "square" key throws before the timestamp is set, leaving sId null.
			sId		= i_oPacket.getString("square");
			nTimestamp	= Dates.getTimeNow();
			
			if (!i_oPacket.isNull("points"))
			{
				fillPoints(i_oPacket.getJSONArray("points"));
			}
		}
		catch (Exception e)
		{
			Log.e("Exception: "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	public void fillPoints(JSONArray i_oArray)
	{
		for (int i = 0; i < i_oArray.length(); i++)
		{
			try
			{
				//пробегаем точки
				JSONObject	oNode;
				oNode = i_oArray.getJSONObject(i);
				// A point that fails to parse is skipped; a repeated key replaces the earlier
				// point, and the set holds the key once.
				Point oPoint = new Point(oNode);
				
				//добавляем ключ в список
				oPointsList.add(oPoint.getKey());
				//добавляем к списку точек
				oPoints.put(oPoint.getKey(), oPoint);
			}
			catch (Exception e)
			{
				Log.e("Exception: "+e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public String serializeToDB()
	{
		JSONObject oItem = new JSONObject();
		try
		{
			oItem.put("square", sId);
			JSONArray oArr = new JSONArray();
			// Points come out in the key set's unspecified order.
			for (String idx : oPointsList)
			{
				oArr.put(oPoints.get(idx).getJson());
			}
			
			oItem.put("points", oArr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return oItem.toString();
	}
	
	
	public void addToMap(GoogleMap i_oMap)
	{
		for (String idx : oPointsList)
		{
			oPoints.get(idx).addToMap(i_oMap);
		}
	}
	
	public void removeFromMap(GoogleMap i_oMap)
	{
		for (String idx : oPointsList)
		{
			oPoints.get(idx).removeFromMap(i_oMap);
		}
	}

	@Override
	public boolean equals(Object i_obj)
	{
		if (this == i_obj)
		{
			return true;
		}
		if (i_obj == null)
		{
			return false;
		}
		if (getClass() != i_obj.getClass())
		{
			return false;
		}
		Square other = (Square) i_obj;
		if (!sId.equals(other.sId))
		{
			return false;
		}else
		{
			// Example: same id, 2 points each, but one key missing from the other square returns
			// false at the contains check.
			if (oPoints.size() != other.oPoints.size()) return false;
			for (String idx : oPointsList)
			{
				//В основном списке каждая точка должна быть и в другом списке
				if (!other.oPointsList.contains(idx)) return false;
				//А сами точки - должны равняться
				if (!oPoints.get(idx).equals(other.oPoints.get(idx))) return false;
			}
		}
		return true;
	}
	
	public void setPointShowMode(int i_nMode)
	{
		nPointShowMode	= i_nMode;
	}
	
}
