/*
 * Connects one shared review store to the current activity's review list and its notify callbacks.
 * getReviews clears the list, reads cached review JSON on a background thread from either the
 * archive cache or the current cache, fills the list on the UI thread, and then asks the server
 * through PacketsWifi. Reviews that come back through the inject methods are written to a cache
 * and shown in the list. The activity passed to getInstance is cast to IActivity1Connection and
 * IActivity3ListView, so it must implement both. close() closes the three caches and drops the
 * instance, so the next getInstance builds a new one.
 */
package com.ixmeno.lib.wifi.utils.map;

import android.app.Activity;
import android.content.Context;

import com.ixmeno.lib.gui.common.IActivity1Connection;
import com.ixmeno.lib.gui.common.IActivity3ListView;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.common.IReviewsListNotify;
import com.ixmeno.lib.wifi.utils.DbMyReviewCache;
import com.ixmeno.lib.wifi.utils.DbReviewArchiveCache;
import com.ixmeno.lib.wifi.utils.DbReviewCache;
import com.ixmeno.lib.wifi.utils.IDbReviewsCache;
import com.ixmeno.lib.wifi.utils.PacketsWifi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewManager
{
	/**
	 * The single instance. After the first getInstance, later arguments are ignored until close()
	 * clears it.
	 */
	private static ReviewManager	oSelf = null;
	
	public static ReviewManager getInstance(Activity i_oActivity, IReviewsListNotify i_iReviewsListNotify)
	{
		if (oSelf == null) oSelf = new ReviewManager(i_oActivity, i_iReviewsListNotify);
		return oSelf;
	}
	
	public static void close()
	{
		// destroy() also sets oSelf to null; the line after it covers the case where no instance
		// existed.
		if (oSelf != null) oSelf.destroy();
		oSelf = null;
	}
	
	/**
	 * Called after each list change so other views can react.
	 */
	private OnListChangeListener	oListChangeListener = null;
	private IReviewsListNotify		iActivity;
	private Activity				oActivity;
	/**
	 * Application context, not the activity, is handed to the cache getInstance calls.
	 */
	private Context					oContext;
	/**
	 * Indexed by the ordinal of Point.EPointSpotType.
	 */
	private String[]				oSpotTypeNames;
	private String					sSpotTypeComment;
	
	private ReviewManager(Activity i_oActivity, IReviewsListNotify i_iReviewsListNotify)
	{
		oActivity	= i_oActivity;
		oContext	= i_oActivity.getApplicationContext();
		iActivity	= i_iReviewsListNotify;
		
		oSpotTypeNames	= i_oActivity.getResources().getStringArray(R.array.spottypes);
		sSpotTypeComment= i_oActivity.getResources().getString(R.string.reviews_my_spottype_unknw);
	}
	
	public Review getLastReview(Point i_oPoint)
	{
		// The method returns null in every case; it only sends a profile request, and only when
		// the point reports that it is time to request.
		if (i_oPoint.isTimeToRequest())
		{
			PacketsWifi.sendWifiProfileGet(((IActivity1Connection)oActivity).getIxmenoService(), i_oPoint.oID);
		}
		return null;
	}
	
	public String getSpotTypeName(Point.EPointSpotType i_eType)
	{
		// Example: with 3 names in the array, ordinal 3 or higher yields "" instead of throwing.
		return i_eType.ordinal() < oSpotTypeNames.length ? oSpotTypeNames[i_eType.ordinal()] : "";
	}
	
	public String getSpotTypeNameWithComment(Point.EPointSpotType i_eType)
	{
		// PST_UNKNOWN gets the reviews_my_spottype_unknw text instead of an array entry.
		return i_eType != Point.EPointSpotType.PST_UNKNOWN ? getSpotTypeName(i_eType) : sSpotTypeComment;
	}
	
	//Получили список отзывов
	public void injectReviews(JSONObject i_oPacket)
	{
		//Если это не новые данные - ничего не делаем
		if (i_oPacket.isNull("reviews")) return;
		
		try
		{
			//получаем в json
			final JSONArray		oArray		;
			oArray		= i_oPacket.getJSONArray("reviews");

			//получаем БД
			final DbReviewCache	oDb;
			oDb			= DbReviewCache.getInstance(oContext);
			// Caches are opened lazily on first use; each method here repeats this check.
			if (!oDb.isOnline()) oDb.open();
			
			//разбираем отзывы из пакета
			final List<Review> oReviews = new ArrayList<Review>(oArray.length());
			// Parsing and cache writes run on the calling thread. A JSONException at element i
			// stops the loop: earlier elements are already cached, but the UI runnable is never
			// posted.
			for(int i = 0; i < oArray.length(); i++)
			{
				Review oReview = new Review(oArray.getJSONObject(i));
				oReviews.add(oReview);
				oDb.insertReview(oReview.getKey(), oReview.getNetKey(), oArray.getJSONObject(i).toString(), oReview.getTimestamp());
			}
			
			//теперь причешем данные на главном потоке
			Log.d("Need to refresh reviews list.");
			// All list changes are posted to the UI thread because they touch views.
			oActivity.runOnUiThread(new Runnable()
			{
				
				@Override
				public void run()
				{
					//сначала добавим к списку
					for (Review oReview : oReviews)
					{
						((IActivity3ListView)oActivity).addOrReplace(oReview);
					}
					
					//затем обновим сам список
					Log.d("Refresh reviews list.");
					((IActivity3ListView)oActivity).refresh();
					// The empty notice depends on the whole list's size after the merge, not on
					// this batch alone.
					if(((IActivity3ListView)oActivity).getListViewSize() > 0) clearNoReviewNotify(); else showNoReviewNotify();
					clearWaitNotify();
					
					//и уведомим об изменении данных
					if (oListChangeListener != null) oListChangeListener.onChange();
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	//Получили 1 отзыв
	public void injectReview(Review i_oReview)
	{
		final DbReviewCache	oDb;
		oDb			= DbReviewCache.getInstance(oContext);
		if (!oDb.isOnline()) oDb.open();
		injectReview(i_oReview, oDb);
	}
	
	
	public void injectReview(final Review i_oReview, final DbReviewCache i_oDb)
	{
		// The list update is queued, while the cache insert below runs at once on the caller's
		// thread, so the insert can finish before the review appears.
		oActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				//сначала добавим к списку
				((IActivity3ListView)oActivity).addOrReplace(i_oReview);
				if (oListChangeListener != null) oListChangeListener.onChange();
			}
		});
		Log.d("LIST inserted review "+i_oReview);
		//отправляем отзыв в кэш
		try
		{
			// A failed insert is only printed; the queued list update still runs.
			i_oDb.insertReview(i_oReview.getKey(), i_oReview.getNetKey(), i_oReview.getJson().toString(), i_oReview.getTimestamp());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}				
	}

	/**
	 * The review goes into both the general cache and the own-review cache; the second argument's
	 * static type picks the overload.
	 */
	public void injectMyReview(Review i_oReview)
	{
		final DbReviewCache	oDb;
		oDb			= DbReviewCache.getInstance(oContext);
		if (!oDb.isOnline()) oDb.open();
		injectMyReview(i_oReview, oDb);
		
		final DbMyReviewCache	oMyDb;
		oMyDb 		= DbMyReviewCache.getInstance(oContext);
		if (!oMyDb.isOnline()) oMyDb.open();
		injectMyReview(i_oReview, oMyDb);
	}	
	
	public void injectMyReview(final Review i_oReview, final DbReviewCache i_oDb)
	{
		//сначала добавим к списку
		((IActivity3ListView)oActivity).insertOrReplace(0,i_oReview);
		if (oListChangeListener != null) oListChangeListener.onChange();
		Log.d("LIST inserted review "+i_oReview);
		//отправляем отзыв в кэш
		try
		{
			i_oDb.insertReview(i_oReview.getKey(), i_oReview.getNetKey(), i_oReview.getJson().toString(), i_oReview.getTimestamp());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}				
	}
	
	
	public void injectMyReview(final Review i_oReview, final DbMyReviewCache i_oDb)
	{
		try
		{
			//обновляем отзыв в локальной БД
			i_oDb.updateReview(i_oReview);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}				
	}

	public Review getMyReview(Point.NetID i_oNetID)
	{
		Review	oRes = null;
		try
		{
			DbMyReviewCache	oDb;
			oDb			= DbMyReviewCache.getInstance(oContext);
			if (!oDb.isOnline()) oDb.open();
			// A missing entry or a thrown exception both leave oRes null for the fallback below.
			oRes = oDb.getReadItem(i_oNetID.getKey());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		if (oRes == null)
		{
			// The fallback builds a review from the net id and processMyReviewData.
			oRes = new Review(i_oNetID).processMyReviewData(oContext);
		}
		
		//обновляем данные при любом варианте (если надо)
		if (((IActivity1Connection)oActivity).getIxmenoService() != null)
		{
			PacketsWifi.sendWifiMyReviewGet(((IActivity1Connection)oActivity).getIxmenoService(), i_oNetID);
		}
		
		return oRes;
	}
	
	
	public void getReviews(final Point.NetID i_oNetID, final boolean i_bArcMode)
	{
		//выполняем в фоновом потоке, чтобы не тормозить интерфейс по возможности
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				//очищаем список
				Log.d("Need to clear reviews list.");
				// runOnUiThread from this background thread queues the clear before the fill
				// runnable posted later, so the list is cleared before being refilled.
				oActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Log.d("Clear reviews list.");
						((IActivity3ListView)oActivity).clear();
						showWaitNotify();
					}
				});

				//читаем из БД записанные оценки
				final IDbReviewsCache	oDb;
				// Archive mode reads only the archive cache and never asks the server.
				if (i_bArcMode) oDb = DbReviewArchiveCache	.getInstance(oContext);
				else 			oDb = DbReviewCache			.getInstance(oContext);
				
				if (!oDb.isOnline()) oDb.open();
				String[] arrJsons = oDb.getReadItems(i_oNetID.getKey());
				
				//если ничего не найдено- то все оценки получим от сервера, а пока ничего
				final HashSet<Review> oReviews = new HashSet<Review>(arrJsons != null ? arrJsons.length : 0);
				if (arrJsons != null)
				{
					//обрабатываем все записи
					for(String sReview : arrJsons)
					{
						try
						{
							JSONObject	oJson;
							oJson		= new JSONObject(sReview);
							Log.d("got json string "+oJson.toString());
							Review oReview = new Review(oJson);
							// Each cached review gets the requested net id.
							oReview.oNetID = i_oNetID;
							oReviews.add(oReview);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				oActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						//добавим к списку по очереди
						for (Review oReview : oReviews)
						{
							((IActivity3ListView)oActivity).add(oReview);
						}
						
						//затем обновим сам список
						Log.d("Refresh reviews list.");
						((IActivity3ListView)oActivity).refresh();
						if(((IActivity3ListView)oActivity).getListViewSize() > 0) clearNoReviewNotify(); else showNoReviewNotify();
						clearWaitNotify();
						
						if (oListChangeListener != null) oListChangeListener.onChange();
					}
				});

				//теперь пошлем запрос на сервер за актуальными данными по сети, но только в базовом режиме
				if (!i_bArcMode && ((IActivity1Connection)oActivity).getIxmenoService() != null)
				{
					PacketsWifi.sendWifiReviewsGet(((IActivity1Connection)oActivity).getIxmenoService(), i_oNetID);
				}
			}
		}).start();
		
		
	}
	
	
	private void showNoReviewNotify()
	{
		if (iActivity != null) iActivity.showNoReviewsNotify();
	}

	private void clearNoReviewNotify()
	{
		if (iActivity != null) iActivity.clearNoReviewsNotify();
	}

	private void showWaitNotify()
	{
		if (iActivity != null) iActivity.showReviewsWaitNotify();
	}

	private void clearWaitNotify()
	{
		if (iActivity != null) iActivity.clearReviewsWaitNotify();
	}

	private void destroy()
	{
		// Each of the three caches is closed, even ones this instance never opened.
		DbMyReviewCache.getInstance(oContext).close();
		DbReviewCache.getInstance(oContext).close();
		DbReviewArchiveCache.getInstance(oContext).close();
		oSelf = null;
	}

	public void setOnListChangeListener(OnListChangeListener i_oListChangeListener)
	{
		oListChangeListener = i_oListChangeListener;
	}
	
	/**
	 * Listener for list changes, set by setOnListChangeListener.
	 */
	public static abstract class OnListChangeListener
	{
		public abstract void onChange();
	}
	
}
