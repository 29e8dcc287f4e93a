/*
 * Holds one Wi-Fi network's display state (name, key, signal level, connection status and password
 * flags) and renders it as a list row. getState writes that state to a Bundle and the Bundle
 * constructor reads it back, which is how ItemFactoryWifi.create rebuilds the item. getView calls
 * createView first, which points the shared oVH field at a holder: either the one stored in a
 * recycled row's ItemTag or a fresh one for a newly inflated row. getView then fills that holder
 * and tags the row with it, so the next reuse finds it.
 */
package com.ixmeno.lib.wifi.gui.items;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.gui.items.Item;
import com.ixmeno.lib.gui.items.ItemTag;
import com.ixmeno.lib.service.IxmenoServiceBase.ENetworkStatus;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.service.Network;

/** Итем сети --- представление в списке */
public class ItemWifiNetwork extends Item
{
	public		String 	sName;					//название сети
	
	/**
	 * Holds the holder of the row last passed through createView; getView reads it right after
	 * that call.
	 */
	protected ViewHolder oVH;
	private String 	sKey;				//уникальный идентификатор сети (для определения смены сети)
	private 	int 	nStrength;
	private 	ENetworkStatus 	eStatus;
	private 	boolean bOpen;
	private 	boolean bCommercial;
	private 	boolean bPasswordPresent;
	private 	boolean bPasswordCandidate;
	private 	int nType;
	
	static public class ViewHolder {
		public TextView oTvName = null, oTvAddr = null, oTvDist = null;
		public ImageView oImLevel = null, oImArrow = null;
	}

	//тестовый
	public ItemWifiNetwork(String sName, ENetworkStatus eStatus)
	{
		i_eType = ItemFactoryWifi.IT_WIFI_NETWORK;
		sKey = "test"+sName;
		this.sName = sName;
		this.eStatus = eStatus;
		bOpen = true;
		nStrength = -85;
		bCommercial = false;
		nType = 2;
	}
	
	@Override
	public Bundle getState()
	{
		Bundle oBundle = super.getState();
		oBundle.putString("sKey", sKey);
		oBundle.putString("sName", sName);
		oBundle.putInt("nStrength", nStrength);
		// The status is stored by its ordinal, so the ENetworkStatus constant order must be the
		// same when the bundle is read back.
		oBundle.putInt("eStatus", eStatus.ordinal());
		oBundle.putBoolean("bOpen", bOpen);
		oBundle.putBoolean("bCommercial", bCommercial);
		oBundle.putBoolean("bPasswordPresent", bPasswordPresent);
		oBundle.putBoolean("bPasswordCandidate", bPasswordCandidate);
		oBundle.putInt("nType", nType);
		return oBundle;
	}
	
	public ItemWifiNetwork(Bundle oItem)
	{
		super(oItem);
		i_eType = ItemFactoryWifi.IT_WIFI_NETWORK;
		sKey = oItem.getString("sKey");
		sName = oItem.getString("sName");
		nStrength = oItem.getInt("nStrength");
		// Rebuilds the enum by index; an ordinal out of range for values() throws
		// ArrayIndexOutOfBoundsException.
		eStatus = ENetworkStatus.values()[oItem.getInt("eStatus")];
		bOpen = oItem.getBoolean("bOpen");
		bCommercial = oItem.getBoolean("bCommercial");
		bPasswordPresent = oItem.getBoolean("bPasswordPresent");
		bPasswordCandidate = oItem.getBoolean("bPasswordCandidate");
		nType = oItem.getInt("nType");
	}
	
	@Override
	public String getKey() {
		return sKey;
	}

	public boolean isOpen() {
		return bOpen;
	}
	
	public boolean isCommercial() {
		return bCommercial;
	}
	
	public boolean isPasswordPresent() {
		return bPasswordPresent;
	}

	public ENetworkStatus getStatus() {
		return eStatus;
	}

	public void setStatus(ENetworkStatus eStatus) {
		// A null status is stored as NS_NOT_CONNECTED, so the later switch in getView and the
		// ordinal call in getState get a value.
		this.eStatus = (eStatus == null) ? ENetworkStatus.NS_NOT_CONNECTED : eStatus;
	}
	
	public void setLevel(int nLevel) {
		nStrength = nLevel;
	}
	
	public int getLevel() {
		return nStrength;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent, 
			View.OnClickListener onClick, View.OnLongClickListener onLongClick, boolean bFirst, boolean bLast)
	{
		// Must run before any oVH access, since this call is what points oVH at this row's holder.
		View view = createView(convertView, parent);
		Resources oRes = parent.getContext().getResources();
		
		oVH.oTvName.setText(sName);

		switch (eStatus) {
		case NS_CONNECTED:
			oVH.oTvName.setTextColor(oRes.getColor(R.color.wifi_network_item_connected));
			oVH.oTvAddr.setTextColor(oRes.getColor(R.color.wifi_network_item_connected));
			oVH.oTvAddr.setText(R.string.networks_item_connected);
			break;
		case NS_NOT_CONNECTED:
			oVH.oTvName.setTextColor(oRes.getColor(R.color.wifi_network_item_regular));
			oVH.oTvAddr.setTextColor(oRes.getColor(R.color.wifi_network_item_regular));
			// Subtitle priority when not connected is open, then password being checked, then
			// stored password, then need password. For example, bOpen false, bPasswordCandidate
			// false and bPasswordPresent true shows the have-password text.
			if (bOpen)
			{
				oVH.oTvAddr.setText(oRes.getString(R.string.networks_item_open));
			}
			else if (bPasswordCandidate)
			{
				oVH.oTvAddr.setText(oRes.getString(R.string.networks_item_checking_password));
			}
			else
			{
				if (bPasswordPresent)
				{
					oVH.oTvAddr.setText(oRes.getString(R.string.networks_item_have_password));
				}
				else
				{
					oVH.oTvAddr.setText(oRes.getString(R.string.networks_item_need_password));
				}
			}
			break;
		case NS_CONNECTING:
			oVH.oTvName.setTextColor(oRes.getColor(R.color.wifi_network_item_connecting));
			oVH.oTvAddr.setTextColor(oRes.getColor(R.color.wifi_network_item_connecting));
			oVH.oTvAddr.setText(R.string.networks_item_connecting);
			break;
		}

		// The icon is picked from status, level, type and the open and password flags, not from
		// the level alone.
		oVH.oImLevel.setImageResource(Network.getSignalDrawable(eStatus, nStrength, nType, bOpen, bPasswordPresent));
		
		// Arrow and distance views are hidden in every network row.
		oVH.oImArrow.setVisibility(View.GONE);
		oVH.oTvDist.setVisibility(View.GONE);

		// The tag carries oVH so createView can take the holder back when this row is recycled.
		view.setTag(new ItemTag(view, oVH, null, i_eType, this, null, null, 0, 0));
		view.setOnClickListener(onClick);
		view.setOnLongClickListener(onLongClick);

		return view;
	}

	protected View createView(View convertView, ViewGroup parent)
	{
		if (convertView != null) {
			// Assumes the recycled row was tagged by getView with an ItemTag holding a ViewHolder;
			// any other tag fails these casts.
			oVH = (ViewHolder) ((ItemTag) convertView.getTag()).oViewHolder;
		} else {
			LayoutInflater inflater = (LayoutInflater) parent
					.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_network, null);
			oVH = new ViewHolder();
			oVH.oTvName = (TextView)convertView.findViewById(R.id.tv_name);
			oVH.oTvAddr = (TextView)convertView.findViewById(R.id.tv_addr);
			oVH.oTvDist = (TextView)convertView.findViewById(R.id.tv_dist);
			oVH.oImLevel = (ImageView)convertView.findViewById(R.id.im_level);
			oVH.oImArrow = (ImageView)convertView.findViewById(R.id.im_arrow);
		}
		
		return convertView;
	}

}
