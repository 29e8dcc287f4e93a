/*
 * Maps three item type codes to item classes: connect passes each code with this factory to
 * ItemFactory.addItem, and create(Bundle) reads the "i_eType" int from a saved bundle and builds
 * the matching ItemWifiNetwork, Review or Point from that same bundle.
 */
package com.ixmeno.lib.wifi.gui.items;

import android.os.Bundle;

import com.ixmeno.lib.gui.items.IItemFactory;
import com.ixmeno.lib.gui.items.Item;
import com.ixmeno.lib.gui.items.ItemFactory;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Review;

import org.json.JSONObject;

/** фабрика Итемов для основного коннекта*/
public class ItemFactoryWifi implements IItemFactory
{

	/**
	 * Network is 200, review 201 and point 202, and create matches the stored type against exactly
	 * these values.
	 */
	private static final int IT_WIFI_BASE = 200;

//	базовые
	public static final int IT_WIFI_NETWORK = IT_WIFI_BASE;	//сеть или точка доступа
	public static final int IT_WIFI_REVIEW = IT_WIFI_BASE+1;	//отзыв
	public static final int IT_WIFI_POINT = IT_WIFI_BASE+2;	//точка на карте
	
	
	@Override
	public void connect()
	{
		ItemFactory.addItem(IT_WIFI_NETWORK, this);
		ItemFactory.addItem(IT_WIFI_REVIEW, this);
		ItemFactory.addItem(IT_WIFI_POINT, this);
	}

	@Override
	public Item create(Bundle oItem)
	{
		Item oiRet = null;
		// A type code not handled below leaves oiRet null, so the caller gets null for any other
		// type.
		int i_eType = oItem.getInt("i_eType");
		switch(i_eType)
		{
		case IT_WIFI_NETWORK:
			oiRet = new ItemWifiNetwork(oItem);
			break;
		case IT_WIFI_REVIEW:
			oiRet = new Review(oItem);
			break;
		case IT_WIFI_POINT:
			oiRet = new Point(oItem);
			break;
		}
		return oiRet;
	}

	
	@Override
	public Item create(JSONObject oItem)
	{
		Item oiRet = null;
		return oiRet;
	}

}
