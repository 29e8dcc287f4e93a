/*
 * Point models either a single Wi‑Fi network or a counted group of networks at a map position,
 * with its identity, profile, address, last review and its distance and bearing from the user. It
 * is built from a server JSON packet or a saved Bundle and written back by getJson or getState;
 * the nested NetID and NetProfile do the same round trip through JSON strings. On a Google map,
 * addToMap stores the created Marker in oTag and removeFromMap clears it, so the two calls must
 * alternate. In a list, getView reuses a ViewHolder kept in the row's ItemTag, and
 * calculateLocationFrom refreshes the distance text and arrow and reports whether the row needs
 * redrawing.
 */
package com.ixmeno.lib.wifi.utils.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.OverlayItem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.gui.items.Item;
import com.ixmeno.lib.gui.items.ItemTag;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Images;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.common.OnGetPointInfoData;
import com.ixmeno.lib.wifi.gui.items.ItemFactoryWifi;
import com.ixmeno.lib.wifi.utils.StreetViewPhoto;

import org.json.JSONException;
import org.json.JSONObject;

public class Point extends Item
{
	
	/**
	 * A "t" value of "b" in JSON gives PT_BULK, which is drawn as a group icon sized by nCount;
	 * "p" or no "t" gives PT_NETWORK; any other letter leaves PT_UNKNOWN.
	 */
	public enum EPointType {PT_UNKNOWN, PT_NETWORK, PT_BULK};
	/**
	 * Ordinals of this enum are saved in JSON ("spot type"), so reordering or inserting constants
	 * changes the meaning of stored data; an out-of-range ordinal makes values()[...] throw.
	 */
	public enum EPointSpotType {PST_UNKNOWN, PST_CAFE, PST_CINEMA, PST_HOTEL, PST_HOME,
								PST_BUSINESS, PST_AIRPORT, PST_SHOP, PST_BAR, PST_CONCERT, 
								PST_FITNESS, PST_LIBRARY, PST_MUSEUM, PST_PARK, PST_POST, 
								PST_RAILWAY, PST_SALON, PST_SCHOOL, PST_BANK }
	

	public static Integer nScaleDensity;
	
	/**
	 * fX is the longitude and fY the latitude: every conversion (LatLng, Location, GeoPoint)
	 * passes fY first as latitude.
	 */
	public double 	fX;		//X
	public double 	fY; 	//Y
	/**
	 * Kept in 0..3 by the JSON constructor; getView draws 1 and 2 green, 3 orange and 0 gray.
	 */
	public int		nType = 2;
	public int		nCount = 0;
	public String	sText;
	/**
	 * Signal level 1..3; the JSON constructor resets any other value to 3.
	 */
	public int		nStrength = 3;
	public EPointType eType = EPointType.PT_UNKNOWN;
	/**
	 * Holds the Marker returned by GoogleMap.addMarker while the point is on the map and null
	 * otherwise; addToMap and removeFromMap use it to refuse a double add or remove.
	 */
	public Object	oTag = null;
	public NetID	oID = new NetID();
	public NetProfile	oProfile = new NetProfile();
	public Review	oLastReview = null;
	public Integer	nIconW = 0;
	public Integer	nIconH = 0;
	
	/**
	 * Milliseconds from Dates.getTimeNow; the initial 0 means never updated, so isTimeToRequest is
	 * true until setUpdated is called.
	 */
	private long nLastUpdate = 0;
	
	public String sAddress = "", sShortAddress = "...";
	public boolean bIsNewAddress = false;
	
	/**
	 * Shown in the list row as-is until calculateLocationFrom formats a real distance.
	 */
	public String sDist = "--";
	public float  fDist; //distance to current location, m
	/**
	 * -1000 means no angle computed yet; getView only builds an arrow when fAngle differs from it.
	 */
	public double fAngle = -1000; //angle to the current location, degrees
	public BitmapDrawable oArrow = null;  //rotated arrow
	
	/**
	 * Built once by getAmazonOverlayItem and then reused, so later coordinate changes do not reach
	 * it.
	 */
	private OverlayItem oAmazonOverlayItem = null;//amazon overlay item
	
	protected ViewHolder oVH; //используется как  внутренний view holder
	
    
	/**
	 * Identifies a network by SSID plus BSSID.
	 */
	public static class NetID	//network identification
	{
		public String sSSID;
		public String sBSSID;
		
		/**
		 * Joins the two parts with a colon; a null part prints as "null", so SSID "Home" with no
		 * BSSID gives "Home:null".
		 */
		public String getKey()
		{
			return sSSID + ":" + sBSSID;
		}
		
		/**
		 * Only keys present in the packet overwrite fields; a failure is logged and any field
		 * already read is kept. Returns this for chaining.
		 */
		public NetID parseJson(JSONObject oPacket)
		{
			try 
			{
				if(oPacket.has("ssid"))
					this.sSSID = oPacket.getString("ssid");
				if(oPacket.has("bssid"))
					this.sBSSID = oPacket.getString("bssid");
			}
			catch (Exception e) 
			{
				Log.e(e.getMessage());
				e.printStackTrace(); 		
			}
			return this;
		}
		
		/**
		 * A null BSSID is written as an empty string, so after a getState/setState round trip it
		 * comes back as "" and getKey changes from "X:null" to "X:".
		 */
		public JSONObject getJson()
		{
			JSONObject oRes = new JSONObject();
			try
			{
				oRes.put("ssid", sSSID);
				oRes.put("bssid", (sBSSID == null)? "" : sBSSID);
			}
			catch (JSONException e)
			{
				Log.e(e.getMessage());
				e.printStackTrace(); 		
			}

			return oRes;
		}
		
		public String getState()
		{
			return getJson().toString();
		}
		
		/**
		 * A malformed string is ignored and the current values stay.
		 */
		public void setState(String sValue)
		{
			try
			{
				parseJson(new JSONObject(sValue));
			} catch (JSONException e)
			{}
		}
		
		public NetID setSSID(String sNewSSID) 
		{
			sSSID = sNewSSID;
			return this;
		}
		
		public NetID setBSSID(String sNewBSSID)
		{
			sBSSID = sNewBSSID;
			return this;
		}
		
		/**
		 * Both sSSID and sBSSID must be non-null here, otherwise hashCode throws
		 * NullPointerException.
		 */
		@Override
		public int hashCode() 
		{
			int result = 0;
			result = sSSID.hashCode();
			result = 31 * result + sBSSID.hashCode();
			return result;
		}
		
	}
	
	/**
	 * Ratings (0..5 after parsing), spot category and optional spot name of a network.
	 */
	public static class NetProfile	//network profile, readed from network
	{
		public short	nWifiRate = 0;
		public short	nSpotRate = 0;
		public EPointSpotType eSpotType = EPointSpotType.PST_UNKNOWN;
		public String sSpotName = "";
		
		/**
		 * Ratings are capped at 5 only from above, e.g. 7 becomes 5 while -1 stays -1. A bad
		 * spot-type ordinal throws, and the catch then skips "spot name", which is read after it.
		 */
		public NetProfile parseJson(JSONObject oPacket)
		{
			try 
			{
				if(oPacket.has("wifi rate"))
					this.nWifiRate = (short) Math.min(oPacket.getInt("wifi rate"), 5);
				if(oPacket.has("spot rate"))
					this.nSpotRate = (short) Math.min(oPacket.getInt("spot rate"), 5);
				if(oPacket.has("spot type"))
					this.eSpotType = EPointSpotType.values()[oPacket.getInt("spot type")];
				if(oPacket.has("spot name"))
					this.sSpotName = oPacket.getString("spot name");
			}
			catch (Exception e) 
			{
				Log.e(e.getMessage());
				e.printStackTrace(); 		
			}
			return this;
		}
		
		/**
		 * Returns null instead of a partial object if any put fails.
		 */
		public JSONObject getJson()
		{
			JSONObject oRes = new JSONObject();
			try 
			{
				oRes.put("wifi rate", nWifiRate);
				oRes.put("spot rate", nSpotRate);
				oRes.put("spot type", eSpotType.ordinal());
				oRes.put("spot name", sSpotName);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
				oRes = null;
			}
			return oRes;
		}
		
		public String toString()
		{
			return getJson().toString();
		}
		
		public String getState()
		{
			return toString();
		}
		
		public void setState(String sValue)
		{
			try
			{
				parseJson(new JSONObject(sValue));
			} catch (JSONException e)
			{}
		}
		
		/**
		 * sSpotName must be non-null; it defaults to "" but parseJson can replace it.
		 */
		@Override
		public int hashCode() 
		{
			int result = 0;
			result = nWifiRate;
			result = 31 * result + nSpotRate;
			result = 31 * result + eSpotType.ordinal();
			result = 31 * result + sSpotName.hashCode();
			
			return result;
		}
	}
     
	
	
	/**
	 * "x" and "y" are required: if either is missing the outer catch leaves every later field at
	 * its default. Each optional scalar has its own try, so a missing one just keeps its field
	 * default.
	 */
	public 	Point(JSONObject oPacket) //parse point from json
	{
		super();
		i_eType = ItemFactoryWifi.IT_WIFI_POINT;
		try 
		{
			this.fX = oPacket.getDouble("x");
			this.fY = oPacket.getDouble("y");
			try
			{
				String sType = oPacket.optString("t", "p");
				if(sType.equals("b"))
					this.eType = EPointType.PT_BULK;
				else
				if(sType.equals("p"))
					this.eType = EPointType.PT_NETWORK;
			} catch(Exception e)
			{
				Log.e("Exception:" + e.getMessage());
			}
			
			try
			{
				this.nStrength = oPacket.getInt("r");
			}catch(Exception e)
			{}
			
			try
			{
				this.nType = oPacket.getInt("p");
			}catch(Exception e)
			{}
			
			try
			{
				this.nCount = oPacket.getInt("c");
			}catch(Exception e)
			{}			
			try
			{
				// The name also seeds the SSID, which "id" below overrides when present.
				this.sText = oPacket.getString("n");
				this.oID.sSSID = this.sText;
			}catch(Exception e)
			{}
			
			// Clamp out-of-range values from the server before they pick icons.
			if(nStrength < 1 || nStrength > 3)
				nStrength = 3;
			
			if(nType < 0 || nType > 3)
				nType = 0;
			
			// Without an "id" object the SSID falls back to the "n" text, which may be null.
			if(oPacket.has("id"))
				oID.parseJson(oPacket.getJSONObject("id"));
			else
				oID.sSSID = sText;
			
			if(oPacket.has("pr"))
				oProfile.parseJson(oPacket.getJSONObject("pr"));
			
			if(oPacket.has("addr"))
				this.sAddress = oPacket.getString("addr");
			if(oPacket.has("saddr"))
				this.sShortAddress = oPacket.getString("saddr");	
			
			if(oPacket.has("lr"))
				this.oLastReview = new Review(oPacket.getJSONObject("lr"));
		}
		catch (Exception e) 
		{
			Log.e("Exception:" + e.getMessage());
			e.printStackTrace(); 
		}
		
	}
	
	/**
	 * Reads exactly the keys written by getState, so key names must change in both places
	 * together; "etype" is an ordinal and must fit EPointType.
	 */
	public Point(Bundle oItem)	//значения из bundle
	{
		super(oItem);
		i_eType = ItemFactoryWifi.IT_WIFI_POINT;
		
		sText = oItem.getString("text");
		fX = oItem.getDouble("x");
		fY = oItem.getDouble("y");
		nType = oItem.getInt("type");
		nCount = oItem.getInt("cnt");
		nStrength = oItem.getInt("strength");
		eType = EPointType.values()[oItem.getInt("etype")];
		sAddress = oItem.getString("addr");
		sShortAddress = oItem.getString("saddr");
		sDist = oItem.getString("sdist");
		fDist = oItem.getFloat("fdist");
		fAngle = oItem.getDouble("angle");
		bIsNewAddress = oItem.getBoolean("newaddr");
		nLastUpdate = oItem.getLong("last_update");
		
		// NetID and NetProfile are stored as JSON strings, so a bad string silently leaves their
		// defaults.
		oID.setState(oItem.getString("oNetID"));
		oProfile.setState(oItem.getString("oProfile"));
		if(oItem.containsKey("oLastReview"))
			oLastReview = new Review(oItem.getBundle("oLastReview"));
	}
	
	/**
	 * oTag, oArrow, the Amazon overlay item and icon sizes are not saved, so a restored point is
	 * off the map and rebuilds its arrow in getView.
	 */
	@Override
	public Bundle getState() 
	{
		Bundle oRes = super.getState();
		oRes.putString("text", sText);
		oRes.putDouble("x", fX);
		oRes.putDouble("y", fY);
		oRes.putInt("type", nType);
		oRes.putInt("cnt", nCount);
		oRes.putInt("strength", nStrength);
		oRes.putInt("etype", eType.ordinal());
		oRes.putString("addr", sAddress);
		oRes.putString("saddr", sShortAddress);

		oRes.putString("sdist", sDist);
		oRes.putFloat("fdist", fDist);
		oRes.putDouble("angle", fAngle);
		oRes.putBoolean("newaddr", bIsNewAddress);

		oRes.putLong("last_update", nLastUpdate);
		
		oRes.putString("oNetID", oID.getState());
		oRes.putString("oProfile", oProfile.getState());
		if(oLastReview != null)
			oRes.putBundle("oLastReview", oLastReview.getState());
		
		return oRes;
	}


	/**
	 * Writes the keys read by the JSON constructor; PT_UNKNOWN is written as "p", so it reads back
	 * as PT_NETWORK.
	 */
	public JSONObject getJson() //convert object to json
	{
		JSONObject oRes = new JSONObject();
		try 
		{
			oRes.put("x", this.fX);
			oRes.put("y", this.fY);
			oRes.put("t", (this.eType == EPointType.PT_BULK)? "b" : "p");
			oRes.put("r", nStrength);
			oRes.put("p", nType);
			oRes.put("c", nCount);
			oRes.put("n", sText);
			oRes.put("id", oID.getJson());
			oRes.put("pr", oProfile.getJson());
			oRes.put("saddr", sShortAddress);
			oRes.put("addr", sAddress);
			if(null != oLastReview)
				oRes.put("lr", oLastReview.getJson());
		} 
		catch (Exception e) 
		{
			e.printStackTrace(); 
		}
		
		return oRes;
	}
	
	@Override
	public String toString()
	{
		return getJson().toString();
	}

	/**
	 * добавить точку на google-карту
	 * @param oMap карта, на которую надо добавить
	 */
	public void addToMap(GoogleMap oMap)
	{
		if(null != oTag)
		{
			Log.e("Tag not Empty, may be point is already on map?");
			return;
		}
		
		MarkerOptions oOpts = new MarkerOptions(); 
		// LatLng takes latitude first, hence fY before fX.
		LatLng oCoords = new LatLng(fY, fX);
		oOpts.position(oCoords);
		
		if(eType == EPointType.PT_NETWORK)
		{
			MapBitmapFactory oMapBitmapFactory = MapBitmapFactory.getInstance(null);
			oOpts.icon(oMapBitmapFactory.getNetworkImageDescriptor(oProfile.eSpotType, nType, nStrength));
			
			MapBitmapFactory.BmpSize oSize = oMapBitmapFactory.getNetworkImageSize(oProfile.eSpotType, nType, nStrength);
			// Stores the on-screen icon size, e.g. a 20×30 bitmap at density 1.5 gives nIconW 30
			// and nIconH 45, truncated to int.
			nIconH  = (int) (oSize.H * MapBitmapFactory.fScaleDensity);
			nIconW = (int) (oSize.W * MapBitmapFactory.fScaleDensity);
			
			// Network markers carry the NetID key in the snippet; bulk markers get an empty
			// snippet, matching getAmazonOverlayItem.
			oOpts.snippet(oID.getKey());
		}
		else
		{
			// Bulk icons lie flat and are centred on the position rather than anchored at their
			// default point.
			oOpts.flat(true);
			oOpts.icon(MapBitmapFactory.getInstance(null).getBulkImageDescriptor(nCount));
			oOpts.anchor(0.5f, 0.5f);
			oOpts.snippet("");
		}
		
		oTag = oMap.addMarker(oOpts);
	}
	
	/**
	 * удалить точку с  google-карты
	 * @param oMap Карта, на которой расположен маркер
	 */
	public void removeFromMap(GoogleMap oMap)
	{
		if(null == oTag)
		{
			Log.e("Tag is Empty, do you tying to remove point that is not on map?");
			return;			
		}
		
		((Marker) oTag).remove();
		
		// Cleared so a later addToMap is accepted again.
		oTag = null;
	}
	
	/**
	 * возвращает инфо-окно
	 * @param oCallback 
	 */
	public View getInfoWindowView(Context context, OnGetPointInfoData oCallback)
	{
		// Builds a fresh info view each call; the callback is passed to the Street View request
		// used when no review picture is available.
		Log.d("get info window for net " + oID.getKey());
		LayoutInflater oInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		View oView = oInflater.inflate(R.layout.map_info_win, null);
		
		// The rating panel is hidden only when both ratings are 0; otherwise star k is selected
		// when the rating is at least k, so a rating of 3 selects stars 1 to 3.
		if(oProfile.nSpotRate == 0 && oProfile.nWifiRate == 0)
			oView.findViewById(R.id.net_reviews_levels).setVisibility(View.GONE);
		else
		{
			oView.findViewById(R.id.im_info_rev_comfortrate_star_5).setSelected(oProfile.nSpotRate >= 5);
			oView.findViewById(R.id.im_info_rev_comfortrate_star_4).setSelected(oProfile.nSpotRate >= 4);
			oView.findViewById(R.id.im_info_rev_comfortrate_star_3).setSelected(oProfile.nSpotRate >= 3);
			oView.findViewById(R.id.im_info_rev_comfortrate_star_2).setSelected(oProfile.nSpotRate >= 2);
			oView.findViewById(R.id.im_info_rev_comfortrate_star_1).setSelected(oProfile.nSpotRate >= 1);
			
			oView.findViewById(R.id.im_info_rev_speedrate_star_5).setSelected(oProfile.nWifiRate >= 5);
			oView.findViewById(R.id.im_info_rev_speedrate_star_4).setSelected(oProfile.nWifiRate >= 4);
			oView.findViewById(R.id.im_info_rev_speedrate_star_3).setSelected(oProfile.nWifiRate >= 3);
			oView.findViewById(R.id.im_info_rev_speedrate_star_2).setSelected(oProfile.nWifiRate >= 2);
			oView.findViewById(R.id.im_info_rev_speedrate_star_1).setSelected(oProfile.nWifiRate >= 1);
		}
		
		// Review picture, if any; stays null when the review has no usable first image.
		Bitmap oPic = null;
		
		if(null == oLastReview)
			oView.findViewById(R.id.net_review).setVisibility(View.GONE);
		else
		{
			Log.d("last review on show info:" + oLastReview.getState());
			oView.findViewById(R.id.tv_blankreview_info).setVisibility(View.GONE);
			// Any failure reading the first image (no images, empty array) is swallowed so the
			// Street View fallback below runs; an image keyed "ban" is also skipped.
			try
			{
				Image oReviewIcon = oLastReview.getImages()[0];
				if(null != oReviewIcon && !oReviewIcon.getKey().equalsIgnoreCase("ban"))
				{
					Log.d("image lastReview oReviewIcon.getKey " + oReviewIcon.getKey());
					oPic = oReviewIcon.getBitmap();
					Log.d("last review pic bmp: " + oPic);
				}
			} catch(Exception e) {}
			
			((TextView) oView.findViewById(R.id.tv_lastreview_text)).setText(oLastReview.getText());
			((TextView) oView.findViewById(R.id.tv_lastreview_info)).setText(oLastReview.getInfo());
		}
		
		// Without a review picture a Street View photo is requested for "lat,lng"; only a bitmap
		// it returns right away is set here.
		if(null == oPic)
		{
			LatLng oPos = getPosition();
			if(null != oPos)
			{
				Log.d("create StreeViewPhoto");
				StreetViewPhoto oPhoto = (StreetViewPhoto) oView.findViewById(R.id.im_lastreview);
				
				oPhoto.setMode(1);
				oPhoto.requestImage(oPos.latitude + "," + oPos.longitude, oCallback);
				oPic = oPhoto.getBitmap();
			}
		}
		
		if(null != oPic)
			((ImageView) oView.findViewById(R.id.im_lastreview)).setImageBitmap(oPic);
		
		// With a spot name, the name becomes the title and the SSID goes into tv_net_password;
		// without one the SSID is the title and that field is hidden.
		if(TextUtils.isEmpty(oProfile.sSpotName))
		{
			((TextView) oView.findViewById(R.id.tv_net_id_name)).setText(oID.sSSID);
			((TextView) oView.findViewById(R.id.tv_net_password)).setVisibility(View.GONE);
		}
		else
		{
			((TextView) oView.findViewById(R.id.tv_net_id_name)).setText(oProfile.sSpotName);
			((TextView) oView.findViewById(R.id.tv_net_password)).setText(oID.sSSID);
		}
		
		return oView;
	}

	@Override
	public String getKey() 
	{
		// Network points use the NetID key; others use "x-y", e.g. fX 30.5 and fY 59.9 give
		// "30.5-59.9".
		return (eType == EPointType.PT_NETWORK)? oID.getKey() : fX + "-" + fY;
	}

	/**
	 * количество сетей в кластере
	 * @return
	 */
	public int getCount() 
	{
		return nCount;
	}

	/**
	 * позиция сети на карте
	 * @return
	 */
	public LatLng getPosition()
	{
		return new LatLng(fY, fX);
	}

	public Location getLocation()
	{
		// Provider name is empty; only latitude and longitude are set.
		Location oRes = new Location("");
		oRes.setLatitude(fY);
		oRes.setLongitude(fX);
		return oRes;
	}
	

	/**
	 * Прошло ли больше минуты с последнего обновления данных по точке
	 */
	public boolean isTimeToRequest() 
	{
		// True once more than 60 000 ms have passed since setUpdated, and always true before the
		// first setUpdated.
		return (Dates.getTimeNow() - nLastUpdate > 1000 * 60);
	}

	/**
	 * Установка последнего обновление данных по точке
	 */
	public void setUpdated() 
	{
		nLastUpdate = Dates.getTimeNow();
	}
	
	/**
	 * Возвращает идентификатор ресурса изображения уровня сигнала сети
	 * @param nStrength -уровень сигнала (1..3)
	 * @return
	 */
	public static int getLevelImageId(int nStrength)
	{
		int nImageId;
		// Levels 1..3 map to their pins; any other value falls back to the level-0 pin.
		switch (nStrength)
		{
			case 1: nImageId = R.drawable.net_pin_level_1;	break;  
			case 2: nImageId = R.drawable.net_pin_level_2;	break;  
			case 3: nImageId = R.drawable.net_pin_level_3;	break;
			default:nImageId = R.drawable.net_pin_level_0;	
		}
		return nImageId;
	}
	
	/**
	 * Возвращает идентификатор ресурса изображения для ETypeOfSpot сети
	 * @param eSpotType -тип сети (кафе, больница, и пр.)
	 * @return
	 */
	public static int getSpotImageId(EPointSpotType eSpotType)
	{
		int nImageId;
		// PST_UNKNOWN and any unlisted constant fall to poi_unknown.
		switch (eSpotType)
		{
			case PST_CAFE: 		nImageId = R.drawable.poi_food; break;						
			case PST_CINEMA: 	nImageId = R.drawable.poi_movie; break;
			case PST_HOTEL: 	nImageId = R.drawable.poi_hotel; break;
			case PST_HOME: 		nImageId = R.drawable.poi_home; break;
			case PST_BUSINESS:	nImageId = R.drawable.poi_business; break;
			case PST_AIRPORT: 	nImageId = R.drawable.poi_airport; break;
			case PST_SHOP: 		nImageId = R.drawable.poi_shop; break;
			case PST_BAR: 		nImageId = R.drawable.poi_bar; break;
			case PST_CONCERT: 	nImageId = R.drawable.poi_concert; break;
			case PST_FITNESS: 	nImageId = R.drawable.poi_fitness; break;
			case PST_LIBRARY: 	nImageId = R.drawable.poi_library; break;
			case PST_MUSEUM: 	nImageId = R.drawable.poi_museum; break;
			case PST_PARK: 		nImageId = R.drawable.poi_park; break;
			case PST_POST: 		nImageId = R.drawable.poi_post; break;
			case PST_RAILWAY: 	nImageId = R.drawable.poi_railway; break;
			case PST_SALON: 	nImageId = R.drawable.poi_salon; break;
			case PST_SCHOOL: 	nImageId = R.drawable.poi_school; break;
			case PST_BANK:	 	nImageId = R.drawable.poi_bank; break;
			default:			nImageId = R.drawable.poi_unknown; break;
		}
		return nImageId;
	}

	/**
	 * Возвращает идентификатор ресурса темного изображения для ETypeOfSpot сети
	 * (сейчас совпадает с getSpotImageId)
	 * @param eSpotType -тип сети (кафе, больница, и пр.)
	 * @return
	 */
	public static int getSpotDarkImageId(EPointSpotType eSpotType)
	{
		return getSpotImageId(eSpotType);
	}

	/**
	 * сравнение объектов
	 */
	@Override
	public boolean equals(Object o) 
	{
		// Two Points are equal only when both are exactly Point and oID.equals holds for their
		// NetIDs.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Point point = (Point) o;

		return oID.equals(point.oID);
	}
	
	
	
    /**
     * возвращает название поинта
     */
	public String getName() 
	{
		// Prefers a non-empty spot name and falls back to the SSID.
		return (oProfile != null && !TextUtils.isEmpty(oProfile.sSpotName))?
				oProfile.sSpotName :
				oID.sSSID;
	}

	public EPointSpotType getSpotType() 
	{
		return (oProfile != null)?
				oProfile.eSpotType :
				EPointSpotType.PST_UNKNOWN;
	}

	
	@Override
	public View getView(int nPosition, View oView, ViewGroup oParent, View.OnClickListener oClickListener, View.OnLongClickListener oLongClickListener, boolean bFirst, boolean bLast) 
	{
		// createView also sets oVH, which the lines below fill.
		View oViewRes = createView(oView, oParent);
		
		
		oVH.sKey = getKey();
		oVH.oTvName.setText(oID.sSSID);
		oVH.oTvAddr.setText(sShortAddress);
		
		// Case 2 falls through to case 1; an nType outside 0..3 leaves whatever icon the recycled
		// row already showed.
		switch(nType)
		{
			case 2:
			case 1: oVH.oImLevel.setImageResource(R.drawable.icon_wifi_green_level_4); break;
			case 3: oVH.oImLevel.setImageResource(R.drawable.icon_wifi_orange_level_4); break;
			case 0: oVH.oImLevel.setImageResource(R.drawable.icon_wifi_gray_level_4); break;
		}
		
		oVH.oTvDist.setText(sDist);
		
		// Builds the arrow lazily when an angle exists but no drawable does, e.g. after restoring
		// from a Bundle; the parent's context must be an Activity for this cast.
		if(fAngle != -1000 && oArrow == null)
			oArrow = Images.rotateAndScaleImageView((Activity) oParent.getContext(), R.drawable.icon_arrow_n, (float) fAngle, 1.0f);
		
		if(oArrow != null)
			oVH.oImArrow.setImageDrawable(oArrow);
		else
			oVH.oImArrow.setImageResource(R.drawable.icon_arrow_n);
		
		// The tag keeps the holder so createView can recover it when this row view is recycled.
		oViewRes.setTag(new ItemTag(oViewRes, oVH, null, i_eType, this, null, null, 0, 0));
		oViewRes.setOnClickListener(oClickListener);
		oViewRes.setOnLongClickListener(oLongClickListener);
		
		return oViewRes;
	}
	
	/**
	 * A recycled view must carry an ItemTag whose holder is a Point.ViewHolder, or the cast
	 * throws.
	 */
	protected View createView(View oView, ViewGroup oParent) 
	{
		if(oView != null)
			oVH = (ViewHolder) ((ItemTag) oView.getTag()).oViewHolder;
		else
		{
			LayoutInflater oLayoutInflater = (LayoutInflater) oParent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			oView = oLayoutInflater.inflate(R.layout.item_network, null);
			oVH = new ViewHolder();
			
			oVH.oTvName = (TextView) 	oView.findViewById(R.id.tv_name);
			oVH.oTvAddr = (TextView) 	oView.findViewById(R.id.tv_addr);
			oVH.oTvDist = (TextView) 	oView.findViewById(R.id.tv_dist);
			oVH.oImLevel = (ImageView) 	oView.findViewById(R.id.im_level);
			oVH.oImArrow = (ImageView) 	oView.findViewById(R.id.im_arrow);
		}
		return oView;
	}

	public static class ViewHolder
	{
		public String sKey;
		public TextView oTvName, oTvDist, oTvAddr;
		public ImageView oImArrow, oImLevel;
	}

	public boolean calculateLocationFrom(Activity oContext, Location oLocation, float fAzimuth) 
	{
		// Starts from bIsNewAddress so a pending address change also reports the row as changed.
		boolean bChanged = bIsNewAddress;
		
		Location oPointLoc = getLocation();
		fDist = oLocation.distanceTo(oPointLoc);
		String sNewDist;
		// Above 200 m rounds to 0.1 km (1234 m gives round(12.34)=12, then 12/10 = "1.2 km");
		// otherwise rounds to 10 m (187 m gives round(18.7)=19, so "190 m").
		if(fDist > 200)
			sNewDist = Math.round(fDist/100.0f) * 1.0f/10 + " km";
		else
			sNewDist = Math.round(fDist/10) * 10 + " m";
		
		if(!sDist.equals(sNewDist))
		{
			bChanged = true;
			sDist = sNewDist;
		}
		
		// Declination at the user's position and fix time turns the magnetic azimuth into a
		// true-north heading.
		GeomagneticField geoField = new GeomagneticField(
				Double.valueOf(oLocation.getLatitude()).floatValue(),
				Double.valueOf(oLocation.getLongitude()).floatValue(),
				Double.valueOf(oLocation.getAltitude()).floatValue(),
				oLocation.getTime());
		
		// Angle of the arrow relative to the device heading; e.g. azimuth 90, bearing 45 and
		// declination 10 give (90+360-45+10) % 360 = 55 degrees.
		float fNewAngle = (fAzimuth + 360 - oLocation.bearingTo(oPointLoc) + geoField.getDeclination()) % 360;
		
		// Turns of 3 degrees or less are ignored to avoid rebuilding the bitmap for small changes;
		// the -1000 start value always passes.
		if(Math.abs(fAngle - fNewAngle) > 3)
		{
			bChanged = true;
			fAngle = fNewAngle;
			oArrow = Images.rotateAndScaleImageView(oContext, R.drawable.icon_arrow_n, (float) fAngle, 1.0f);
		}

		return bChanged;
	}
	
	
	
	/**
	 * @return Имитация google-.Marker для создания amazon.clustaring.NetCluster
	 * для чтения информации методами amazon-карты: getTag(), .....
	 */
	public OverlayItem getAmazonOverlayItem()
	{
		// GeoPoint takes microdegrees, e.g. latitude 59.9 becomes 59900000; built on the first
		// call only.
		if(null == oAmazonOverlayItem)
			oAmazonOverlayItem = new OverlayItem(new GeoPoint((int) (fY * 1e6), (int) (fX * 1e6)), oID.sSSID, ((eType == EPointType.PT_BULK) ? "" : oID.getKey()));
		return oAmazonOverlayItem;
	}
	
	public Drawable getOverlayItemDrawable() 
	{
		// Picks the same bulk or network image as addToMap does for the Google marker.
		return (eType == EPointType.PT_BULK)?
				
				MapBitmapFactory.getInstance(null).getBulkImageDrawable(nCount) : 
				MapBitmapFactory.getInstance(null).getNetworkImageDrawable(oProfile.eSpotType, nType, nStrength);
	}
	

}
