/*
 * Keeps per-mode caches of map squares keyed by id, works out which squares a map view needs, and
 * fills the gaps. It first reads a local DB cache on a background thread, then sends the server
 * batched requests for whatever is still missing. processNewPosition compares the old and new
 * visible sets and starts a LoadSquaresRunnable. That loader hands each DB row to onProgressUpdate
 * and then injectSquare on the UI thread, and passes the remaining ids to onPostExecute, which
 * sends them with PacketsWifi.sendMapGet. Arriving squares are drawn if visible and in the current
 * mode, and are also matched against waited point keys and the nearest-square set so the listeners
 * get them. oAskedSquares records outstanding server requests and drives the activity's progress
 * bar.
 */
package com.ixmeno.lib.wifi.utils.map;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.ixmeno.lib.gui.common.IActivity1Connection;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.gui.common.IActivityPB;
import com.ixmeno.lib.wifi.utils.DbGeoCache;
import com.ixmeno.lib.wifi.utils.PacketsWifi;
import com.ixmeno.wifilight.map.Buratino;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** класс заведует поиском, расчетом, загрузкой с сервера квадратов
 * 
 */
public class GeoManager {
	/**
	 * Used for main-looper handlers, runOnUiThread and DB instances; the code casts it to
	 * IActivity1Connection and IActivityPB, so the activity must implement both whenever server
	 * requests or progress updates happen.
	 */
	private Activity oActivity;
	/**
	 * Stays null with the single-argument constructor; every add/remove checks it, so squares are
	 * then only cached and never drawn.
	 */
	private GoogleMap oMap = null;

	/** перечень видимых квадратов */
	private HashSet<String> oVisibles = new HashSet<String>();
	/** перечень ближайших квадратов. их приоритетная загрузка */
	private HashSet<String> oNearest = new HashSet<String>();
	
	/**
	 * One cache per show mode, keyed by square id: a square with nPointShowMode equal to
	 * SM_GREEN's ordinal goes to Act, SM_REV's ordinal to Rev, and anything else to All.
	 */
	private final HashMap<String, Square> oSquaresModeAll = new HashMap<String, Square>();
	private final HashMap<String, Square> oSquaresModeRev = new HashMap<String, Square>();
	private final HashMap<String, Square> oSquaresModeAct = new HashMap<String, Square>();
	/**
	 * Squares already handed to onSquareGetListener as nearest; written only in injectSquare.
	 */
	private final HashMap<String, Square> oSquaresNearest = new HashMap<String, Square>();
	/**
	 * Square id mapped to the time it was last sent to the server; it is touched by loader
	 * threads, the timer thread and the UI thread. When it becomes empty, the progress bar is
	 * reset.
	 */
	private final ConcurrentHashMap<String, Long> oAskedSquares = new ConcurrentHashMap<String, Long>();
	
	/** перечень точек, которых ожидаем. если поступят - реагируем */
	private HashSet<String> oWaitingForKeys = new HashSet<String>();

	/** текущий режим отображения точек */
	public EPointShowModes ePointShowMode = EPointShowModes.SM_ALL;
	
	/**
	 * Once a mode cache exceeds 500 entries, each clearOldSquares pass drops up to 50 of its
	 * oldest non-visible squares.
	 */
	private static final int MAX_SQUARES_TO_HOLD = 500;
	private static final int SQUARES_TO_REMOVE = 50;
	
	/**
	 * Invoked on the main thread after processNewPosition changes the map, and at the end of every
	 * injectSquare; null with the list constructor.
	 */
	private OnRedrawCallback onRedrawCallback;

	/** обработчик колбэков 
	 */
	OnPointGetListener onPointGetListener = null; 
	OnSquareGetListener onSquareGetListener = null;

	public void setOnPointGetListener(OnPointGetListener oListener)
	{
		onPointGetListener = oListener;
	}

	public void setOnSquareGetListener(OnSquareGetListener oListener)
	{
		onSquareGetListener = oListener;
	}
	
	/** конструктор при работе из списка ближайших точек
	 */
	public GeoManager(Activity oActivity)
	{
		this.oActivity = oActivity;
	}
	
	/** конструктор при работе из карты
	 */
	public GeoManager(GoogleMap oMap, Activity oAct, OnRedrawCallback redrawCallback)
	{
		this.oMap = oMap;
		oActivity = oAct;
		onRedrawCallback = redrawCallback;
	}
	
	/**
	 * Empty body, so threads and timers already started keep running after it.
	 */
	public void destroy()
	{
		
	}
	
	/**
	 * Maps the integer onto an enum ordinal and falls back to SM_ALL when out of range: 2 gives
	 * SM_GREEN, 5 or -1 give SM_ALL. Ordinals are also what goes to the server and DB, so constant
	 * order matters. Returns VISIBLE for a filtered mode and GONE for SM_ALL.
	 */
	public int setPointShowMode(int nNewMode) {
		Log.d("setPointShowMode " + nNewMode);
		// The snapshot is needed because oVisibles is emptied below; the same ids are then fed
		// back as the new visible set.
		HashSet<String> oldVisibles = (HashSet<String>) oVisibles.clone();
		// Must run before the mode changes, because removeFromMap looks squares up in the current
		// mode's cache.
		removeFromMap(oVisibles);
		
		if(nNewMode >= 0 && nNewMode < EPointShowModes.values().length) {
			ePointShowMode = EPointShowModes.values()[nNewMode];
		} else {
			ePointShowMode = EPointShowModes.SM_ALL;
		}
		
		// With the current set empty, processNewPosition treats every old id as new, so each one
		// is drawn from the new mode's cache or requested.
		oVisibles.clear();
		processNewPosition(oldVisibles);
		
		return (ePointShowMode != EPointShowModes.SM_ALL) ? View.VISIBLE : View.GONE;
	}

	/** рассчитывает новый набор точек, которые необходимо отображать. 
	 * если каких-то точек не хватает, запускает асинхронную подгрузку с сервера.
	 * неактуальные убирает.
	 */
	synchronized public void processNewPosition(HashSet<String> oNewVisibles)
	{
		// Three-way split. Example: current {A,B}, new {B,C}, with C not cached in this mode:
		// remove {A}, add nothing, request {C}, and leave B untouched.
		final HashSet<String> oToRemoveFromMap = new HashSet<String>();
		final HashSet<String> oToAddToMap = new HashSet<String>();
		HashSet<String> oToRequest = new HashSet<String>();
		
		//в первую очередь убираем из текущего набора то, что нет в новом
		for(String sId : oVisibles)
		{
			if(!oNewVisibles.contains(sId))
			{
				oToRemoveFromMap.add(sId);
			}
		}
		//потом добавляем на карту то, что нет в текущем, но есть на новой карте
		for(String sId : oNewVisibles)
		{
			if(!oVisibles.contains(sId))
			{
				boolean bContains;
				// Same mode-to-cache mapping used by every lookup in this class; only squares
				// cached for the current mode count as present.
				if(ePointShowMode == EPointShowModes.SM_GREEN) {
					bContains = oSquaresModeAct.containsKey(sId);
				} else {
					if(ePointShowMode == EPointShowModes.SM_REV) {
						bContains = oSquaresModeRev.containsKey(sId);
					} else {
						bContains = oSquaresModeAll.containsKey(sId);
					}
				}
				
				if(bContains)
				{
					oToAddToMap.add(sId);
				} else
				{
					oToRequest.add(sId);
				}
			}
		}
		printHashSet("GEO_MANAGER: old visibles", oVisibles);
		if(oToRequest.size() > 0) {
			// The loader reads the DB first and asks the server only for what remains, off the
			// calling thread.
			new Thread(new LoadSquaresRunnable(ePointShowMode, oToRequest)).start();
		}
		// The caller's set object itself becomes oVisibles, so later changes to it by the caller
		// change this state too.
		oVisibles = oNewVisibles;
		// Runs after the swap so squares now in view get the newest timestamp and sort last for
		// eviction.
		setLatestTimeStampOnVisibles();
		
		// Overlays change only on the activity's main looper. post returns at once, so the logging
		// and eviction below can run before the map is updated.
		new Handler(oActivity.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				removeFromMap(oToRemoveFromMap);
				addToMap(oToAddToMap);
				if(onRedrawCallback != null) {
					onRedrawCallback.onRedraw();
				}
			}
		});
		
		printHashSet("GEO_MANAGER: remove from map", oToRemoveFromMap);
		printHashSet("GEO_MANAGER: add to map", oToAddToMap);
		printHashSet("GEO_MANAGER: visibles", oVisibles);
		printHashSet("GEO_MANAGER: request", oToRequest);
		
		// Called after oVisibles is replaced so eviction skips the squares now on screen.
		clearOldSquares();
	}
	
	/** пишет в лог хешсет идентификаторов квадратов
	 */
	public void printHashSet(String sHeader, HashSet<String> oSet)
	{
		// Joins each id with a trailing ", "; an empty set logs the header followed by nothing.
		String sRes = new String();
		for(String sIt : oSet)
		{
			sRes = sRes + sIt + ", ";
		}
		Log.d(sHeader+": "+sRes);
	}
	
	/** проставляет квадратам из видимого диапазона последнее таймстемп, чтобы эти квадраты не удалялись из хэш-мапа
	 */
	private void setLatestTimeStampOnVisibles() {
		Square square = null;
		// A single timestamp for the whole pass, so all visible squares tie as newest.
		long nTimestamp = Dates.getTimeNow();
		for(String sId: oVisibles) {
			if(ePointShowMode == EPointShowModes.SM_GREEN) {
				square = oSquaresModeAct.get(sId);
			} else if(ePointShowMode == EPointShowModes.SM_REV) {
				square = oSquaresModeRev.get(sId);
			} else {
				square = oSquaresModeAll.get(sId);
			}
			if(square != null) {
				square.nTimestamp = nTimestamp;
			}
		}
	}
	
	/**
	 * Trims all three mode caches, not only the current one.
	 */
	private void clearOldSquares() {
		clearOldSquaresByType(oSquaresModeAct);
		clearOldSquaresByType(oSquaresModeRev);
		clearOldSquaresByType(oSquaresModeAll);
	}
	
	/** при переполнении удаляет самые старые невидимые квадраты
	 */
	private void clearOldSquaresByType(final HashMap<String, Square> oSquares) {
		if(oSquares.size() > MAX_SQUARES_TO_HOLD) {
			// Orders ids by their square's nTimestamp, ascending, so iteration visits the least
			// recently refreshed first; the comparator reads oSquares while the set is built.
			TreeSet<String> oTimeMap = new TreeSet<String>(new Comparator<String>() {

				@Override
				public int compare(String lhs, String rhs) {
					long l1 = oSquares.get(lhs).nTimestamp;
					long l2 = oSquares.get(rhs).nTimestamp;
					return l1==l2 ? 0 : l1 < l2 ? -1: 1;
				}
			});
			oTimeMap.addAll(oSquares.keySet());
			int nCounter = 0;
			// Visible ids are skipped, and removal stops at 50: a cache of 520 loses at most 50
			// entries, leaving at least 470.
			for(String sId: oTimeMap) {
				if(!oVisibles.contains(sId)) {
					oSquares.remove(sId);
					nCounter++;
					if(nCounter >= SQUARES_TO_REMOVE) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Each square goes through the full injectSquare path, so the redraw callback fires once per
	 * square.
	 */
	public void injectSquares(HashSet<Square> oSquares) {
		for(Square oSquare: oSquares) {
			injectSquare(oSquare);
		}
	}
	
	public void injectSquare(Square oSquare) {
		Log.d("INJECTING sqmode:" + oSquare.nPointShowMode + " curmode:" + ePointShowMode.ordinal());
		// Drawing happens only when the square's mode matches the current mode and its id is
		// visible; otherwise it is just cached below.
		if (oSquare.nPointShowMode == ePointShowMode.ordinal())
		{
			if (oVisibles.contains(oSquare.sId))
			{
				if (ePointShowMode == EPointShowModes.SM_ALL &&
						oSquaresModeAll.containsKey(oSquare.sId))
				{
					Square oSqEx = oSquaresModeAll.get(oSquare.sId);
					// An equal square leaves the existing overlay alone; a different one swaps
					// overlays. The cache entry is replaced below in both cases.
					if (!oSqEx.equals(oSquare) && oMap!=null)
					{
						oSqEx.removeFromMap(oMap);
						oSquare.addToMap(oMap);
					}
				}
				else if (ePointShowMode == EPointShowModes.SM_REV &&
						oSquaresModeRev.containsKey(oSquare.sId))
				{
					Square oSqEx = oSquaresModeRev.get(oSquare.sId);
					if (!oSqEx.equals(oSquare) && oMap!=null)
					{
						oSqEx.removeFromMap(oMap);
						oSquare.addToMap(oMap);
					}
				}
				else if (ePointShowMode == EPointShowModes.SM_GREEN &&
						oSquaresModeAct.containsKey(oSquare.sId))
				{
					Square oSqEx = oSquaresModeAct.get(oSquare.sId);
					if (!oSqEx.equals(oSquare) && oMap!=null)
					{
						oSqEx.removeFromMap(oMap);
						oSquare.addToMap(oMap);
					}
				}
				else if (oMap!=null) oSquare.addToMap(oMap);
			}
			else Log.d("Visibles not contained square: "+oSquare.sId);
		}
		// Caching comes after drawing so the previous entry can still be fetched above to take its
		// overlay off.
		if (oSquare.nPointShowMode == EPointShowModes.SM_GREEN.ordinal()) 
		{
			oSquaresModeAct.put(oSquare.sId, oSquare);
		} else
			if (oSquare.nPointShowMode == EPointShowModes.SM_REV.ordinal())
				oSquaresModeRev.put(oSquare.sId, oSquare);
			else
				oSquaresModeAll.put(oSquare.sId, oSquare);
		
		//проверим, не ждет ли кто-то информации из этого кадрата
		Log.d("seeking for network key: "+oWaitingForKeys);
		// Each waited key found in this square is delivered through fireWithPoint on a new thread
		// and removed with the iterator, so it fires once.
		if (oWaitingForKeys.size()>0)
		{
			Iterator<String> oKeyIterator = oWaitingForKeys.iterator();
			while (oKeyIterator.hasNext())
			{
				String sKey = oKeyIterator.next();
				if (oSquare.oPointsList.contains(sKey))
				{
					Log.d("GOT square with network key: "+oWaitingForKeys);
					final Point oPoint = oSquare.oPoints.get(sKey);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							fireWithPoint(oPoint);
							
						}
					}).start();
					
					oKeyIterator.remove();
				}
			}
		}
		
		// Ids enter oNearest in requestNearestSquares and leave on first arrival, so the listener
		// gets each requested nearest square once.
		if (oNearest.contains(oSquare.sId))
		{
			Log.d(oSquare.sId+" is nearest. injecting to interface.");
			oSquaresNearest.put(oSquare.sId, oSquare);
			oNearest.remove(oSquare.sId);
			if (onSquareGetListener!=null) onSquareGetListener.onSquareGet(oSquare);
		}
		
		// When the last outstanding id arrives, the progress bar is set on the main thread: 1 if
		// the service reports ECS_CONNECTED, 0 otherwise.
		if (oAskedSquares.containsKey(oSquare.sId))
		{
			oAskedSquares.remove(oSquare.sId);
			if (oAskedSquares.size()==0 && oActivity!=null)
			{
				new Handler(oActivity.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						((IActivityPB) oActivity).setMapPB(
								((IActivity1Connection) oActivity).isConnected() == IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED ? 1: 0
						);
					}
				});
			}
		}
		if(onRedrawCallback != null) {
			onRedrawCallback.onRedraw();
		}
	}
	
	/**
	 * Marks the square modified, caches it under its own mode and writes it to DbGeoCache with its
	 * mode. There is no drawing, listener call or redraw, so an overlay already on the map stays
	 * as it was.
	 */
	public void injectSquareSilently(Square oSquare) {
		oSquare.bIsModified = true;
		Log.d("INJECTING SILENT sqmode:" + oSquare.nPointShowMode);
		if (oSquare.nPointShowMode == EPointShowModes.SM_GREEN.ordinal()) 
		{
			oSquaresModeAct.put(oSquare.sId, oSquare);
		} else
			if (oSquare.nPointShowMode == EPointShowModes.SM_REV.ordinal())
				oSquaresModeRev.put(oSquare.sId, oSquare);
			else
				oSquaresModeAll.put(oSquare.sId, oSquare);
		DbGeoCache.getInstance(oActivity).insertSquare(oSquare.sId, oSquare.serializeToDB(), oSquare.nPointShowMode);
		
	}
	
	/** убирает перечисленные в аргументе квадраты с карты
	 */
	private void removeFromMap(HashSet<String> oIds) {
		// Looks ids up in the current mode's cache only; ids not cached there are skipped.
		for(String sId: oIds) {
			Square oSquare;
			if(ePointShowMode == EPointShowModes.SM_GREEN) {
				oSquare = oSquaresModeAct.get(sId);
			} else {
				if(ePointShowMode == EPointShowModes.SM_REV) {
					oSquare = oSquaresModeRev.get(sId);
				} else {
					oSquare = oSquaresModeAll.get(sId);
				}
			}
			
			if (oSquare!=null && oMap!=null) oSquare.removeFromMap(oMap);
		}
	}
	
	/** добавляет перечисленные в аргументе квадраты на карту
	 */
	private void addToMap(HashSet<String> oIds) {
		// Runs on the main thread from processNewPosition; ids not yet cached are skipped and
		// drawn later by injectSquare.
		for(String sId: oIds) {
			Square oSquare;
			if(ePointShowMode == EPointShowModes.SM_GREEN) {
				oSquare = oSquaresModeAct.get(sId);
			} else {
				if(ePointShowMode == EPointShowModes.SM_REV) {
					oSquare = oSquaresModeRev.get(sId);
				} else {
					oSquare = oSquaresModeAll.get(sId);
				}
			}
			if (oSquare!=null && oMap!=null) oSquare.addToMap(oMap);
		}
	}
	
	/**
	 * Called from the loader thread for each DB row. Exceptions from injectSquare are only
	 * printed, so one bad square does not stop the later ones.
	 */
	protected void onProgressUpdate(final Square oSquare) {
		oActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d("SQUARE LOADED: " + oSquare.sId);
					injectSquare(oSquare);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Runs on the UI thread. Every id is stamped in oAskedSquares, then sent in chunks of 50: 120
	 * ids go out as 50, 50 and 20. A chunk is flushed when it reaches 50, before the next id is
	 * added, so the last partial chunk is sent after the loop.
	 */
	protected void onPostExecute(final HashSet<String> result, final EPointShowModes eAskMode) {
		oActivity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("REQUESTED FROM SERVER: " + result.size());
				// An empty result sends nothing and leaves the progress bar unchanged.
				if(result.size() > 0) {
					for(String sKey: result)
					{
						oAskedSquares.put(sKey, Dates.getTimeNow());
					}
					if(result.size() > 50) {
						HashSet<String> oAskSet = new HashSet<String>();
						for(String sSquare: result) {
							if(oAskSet.size() >= 50) {
								PacketsWifi.sendMapGet(((IActivity1Connection) oActivity).getIxmenoService(), oAskSet, eAskMode.ordinal());
								oAskSet.clear();
							}
							oAskSet.add(sSquare);
						}
						if(oAskSet.size() > 0) {
							PacketsWifi.sendMapGet(((IActivity1Connection) oActivity).getIxmenoService(), oAskSet, eAskMode.ordinal());
						}
					} else {
						PacketsWifi.sendMapGet(((IActivity1Connection) oActivity).getIxmenoService(), result, eAskMode.ordinal());
					}
					((IActivityPB) oActivity).setMapPB(-1);
					// Checks again after 11000 ms on the timer's own thread. Any UI change is
					// posted back to the main looper, and the try absorbs lookups of ids that
					// another thread has removed in the meantime.
					new Timer().schedule(new TimerTask() {
						
						@Override
						public void run() {
							
							for(String sId: oAskedSquares.keySet())
							{
								try {
									long nWaited = Dates.getTimeNow() - oAskedSquares.get(sId);
									if (nWaited<10000)
										oAskedSquares.remove(sId);
								} catch(Exception e) {
									
								}
							}
							if (oAskedSquares.size()==0 && oActivity!=null 
									&& ((IActivity1Connection) oActivity).getIxmenoService() != null) {
								new Handler(oActivity.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {
										((IActivityPB) oActivity).setMapPB(
												((IActivity1Connection) oActivity).isConnected() == IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED ? 1: 0
										);
									}
								});
							}
						}
					}, 11000);
				}
			}
		});
	};

	/** перечень типов отображения точек 
	 */
	public enum EPointShowModes
	{
		/** 0 - все */
		SM_ALL,
		/** 1 - с отзывом */
		SM_REV,
		/** 2 - с проверкой */
		SM_GREEN;
	}

	/** интерфейс - callback для возврата различных блоков
	 */
	public interface OnRedrawCallback {
		/**
		 * Asks the owner to refresh whatever it draws from the map state.
		 */
		public void onRedraw();
	}
	
	/** возвращает на уровень приложения точку
	 */
	public abstract static class OnPointGetListener
	{
		/**
		 * Receives points found for waited keys; it can be called on a background thread.
		 */
		public abstract void onPointGet(Point oPoint);
	}
	
	/** возвращает на уровень приложения квадрат
	 */
	public abstract static class OnSquareGetListener
	{
		/**
		 * Receives nearest squares and archive squares on the UI thread.
		 */
		public abstract void onSquareGet(Square oSquare);
	}
	
	/** возврат для интерфейса ближайших точек. по запросу возвращает точку
	 */
	public void fireWithPoint(Point oPoint)
	{
		// With no listener set, the point is dropped.
		if (onPointGetListener!=null)
		{
			Log.v("GOT point: "+oPoint.getKey());
			onPointGetListener.onPointGet(oPoint);
		}
	}
	
	/** разобрать профиль, подготовить объект профиля
	 * @param oPacket пакет точки с сервера
	 * @return точка из памяти с обновленным профилем, или null
	 */
	public Point injectProfile(JSONObject oPacket)
	{
		// Takes the key from the "point" object and finds the point only among visible squares of
		// the current mode; the review and profile are updated in place on that cached point.
		// Returns null if there is no "point" field or no match.
		Log.d("inject packet: "+oPacket.toString());
		Point oPoint = null;
		try {
			if (oPacket.has("point"))
			{
				JSONObject oJPoint = oPacket.getJSONObject("point");
				String sKey = (new Point.NetID()).parseJson(oJPoint).getKey();
				oPoint = getNetPoint(sKey);
			}
			
			if (oPoint!=null)
			{
				if (oPacket.has("review"))		oPoint.oLastReview = new Review(oPacket.getJSONObject("review"));
				if (oPacket.has("profile"))		oPoint.oProfile.parseJson(oPacket.getJSONObject("profile"));
				oPoint.setUpdated();
			}
		} catch (JSONException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
		}
		
		return oPoint;
	}
	
	/** возвращает точку из кэша, если есть.
	 * @param sKey ключ точки
	 * @return заданная точка из кэша, если найдена, или null
	 */
	public Point getNetPoint(String sKey)
	{
		// Only the current visible set is searched, in the current mode's cache, and the first
		// square holding the key wins; an empty key returns null.
		Point oPoint = null;
		if (!TextUtils.isEmpty(sKey))
		{
			for(String sId : oVisibles)
			{
				Square oSquare = null;
				if(ePointShowMode == EPointShowModes.SM_GREEN) {
					oSquare = oSquaresModeAct.get(sId);
				} else {
					if(ePointShowMode == EPointShowModes.SM_REV) {
						oSquare = oSquaresModeRev.get(sId);
					} else {
						oSquare = oSquaresModeAll.get(sId);
					}
				}
				
				if (oSquare!=null && oSquare.oPointsList.contains(sKey))
				{
					oPoint = oSquare.oPoints.get(sKey);
					break;
				}
			}
		}
		return oPoint;
	}
	
	/** точка, которую не можем так просто получить из кэша отображаемых квадратов.
	 * проверяем, есть ли она - и тогда отдаем ее на уровень выше.
	 * если нет - добавляем проверенные квадраты в окружении к ожиданию, 
	 * запрашиваем с сервера ключи и ждем, что точка (или новая) придет
	 */
	public void requestNetPointFromBottomLayer(String sKey, double lat, double lng) {
		//ищем точку в кэшах. если нет - качаем квадраты под корень и добавляем в окружение
		if (TextUtils.isEmpty(sKey)) return;
		// A cached point is delivered at once. Otherwise the key waits and squares within 150 are
		// loaded; injectSquare fires it when a square containing the key arrives.
		Point oRes = getNetPoint(sKey);
		if (oRes!=null)
			fireWithPoint(oRes);
		else
		{
			oWaitingForKeys.add(sKey);
			requestNearestSquares(lat, lng, 150, null);
		}
	}
	
	/** добавлям точку такого ключа в кеш точек, сообщающий о ее появлении, если такая точка не найдена сразу.
	 */
	public void putNetPointWaiting(String sKey)
	{
		// Same as requestNetPointFromBottomLayer but loads nothing; the key waits for squares
		// fetched by other calls.
		if (TextUtils.isEmpty(sKey)) return;
		Point oRes = getNetPoint(sKey);
		if (oRes!=null)
			fireWithPoint(oRes);
		else
			oWaitingForKeys.add(sKey);
	}
	
	/** получить ближайшие квадраты, но не запрашивать их с сервера
	 * @param lat широта центра кадра
	 * @param lng долгота центра кадра
	 * @param nDistance расстояние, на которое построен квадрат
	 * @param nSquareSize размер квадрата
	 * @return список идентификаторов квадратов
	 */
	public static HashSet<String> getNearestSquares(double lat, double lng, int nDistance, int nSquareSize)
	{
		// Half-widths of the box in degrees. For nDistance 150 at lat 0, both are
		// 0.15*360/40030.17, about 0.00135. At lat 60, cos is 0.5, so the longitude half-width
		// doubles to about 0.0027; it grows without bound toward the poles.
		float fLngDlt = (float) ((1.f*nDistance/1000.f*360.f)/(40030.173592041145*Math.abs(Math.cos(Math.toRadians(lat)))));
		float fLatDlt = (float) ((1.f*nDistance/1000.f*360.f)/(40030.173592041145));
		
		Log.d("fLngDlt = "+fLngDlt);
		Log.d("fLatDlt = "+fLatDlt);
		
		// Box corners are passed as (lng+, lat+, lng-, lat-) together with the square size.
		HashSet<String> oRes = Buratino.getFitSquares(lng+fLngDlt, lat+fLatDlt, lng-fLngDlt, lat-fLatDlt, nSquareSize);
		Log.d("set size = "+oRes.size());
		
		return oRes;
	}
	
	
	/** запхать в очередь на подгрузку квадратов нужное и вернуть список скачанного
	 * @param lat широта центра круга охвата
	 * @param lng долгота центра круга охвата
	 * @param nDistance радиус охвата
	 * @return список скачанных квадратов для обработки
	 */
	public HashSet<String> requestNearestSquares(double lat, double lng, int nDistance, HashSet<String> oAlreadyGotSquares)
	{
		// Uses a fixed square size of 20, while the archive path takes its size from the archive
		// DB level.
		HashSet<String> oNewNearest = getNearestSquares(lat,lng,nDistance,20);
		
		printHashSet("oNewNearest", oNewNearest);

		// The copy keeps the returned set complete, including squares already received, while the
		// loader thread shrinks only the copy.
		HashSet<String> oWipedNewNearest = new HashSet<>(oNewNearest);
		if (oAlreadyGotSquares!=null && oAlreadyGotSquares.size()>0)
		{
	        // Holds the same lock as processNewPosition while iterating the caller's set.
	        synchronized (this) {
	        	for (String sSquareId : oAlreadyGotSquares)
					oWipedNewNearest.remove(sSquareId);
			}
		}
		
        printHashSet("oNewNearest after wipe", oWipedNewNearest);
		// Entries here are removed only when injectSquare receives that square.
		oNearest.addAll(oWipedNewNearest);
		
		// Loads in the mode current at call time.
		new Thread(new LoadSquaresRunnable(ePointShowMode, oWipedNewNearest)).start();
		return oNewNearest;
	}
	
	/** отдельный поиск ближайших квадратов из архивной БД
	 * @param oAlreadyGotSquares взятые с сервера квадраты, которым не нужно искаться в архиве
	 */
	public HashSet<String> requestArchiveNearestSquares(double lat, double lng, int nDistance, HashSet<String> oAlreadyGotSquares)
	{
		// Square size comes from the archive DB's level, so these ids can differ from the 20-size
		// ids used for live requests.
		HashSet<String> oArchiveNearest = getNearestSquares(lat,lng,nDistance,com.ixmeno.wifilight.db.DbGeoCache.getInstance(oActivity).getLevel());
		
		printHashSet("oNewNearest", oArchiveNearest);

		HashSet<String> oWipedNewNearest = new HashSet<String>(oArchiveNearest);
		if (oAlreadyGotSquares!=null && oAlreadyGotSquares.size()>0)
		{
			for (String sSquareId : oAlreadyGotSquares)
				oWipedNewNearest.remove(sSquareId);
		}
		
        printHashSet("oNewNearest after wipe", oWipedNewNearest);
		
		// The archive loader neither marks oNearest nor contacts the server; results only reach
		// onSquareGetListener.
		new Thread(new LoadArchiveSquaresRunnable(oWipedNewNearest)).start();
		return oArchiveNearest;
	}
	
	/**
	 * Load the square from cache and if it's not there from server
	 */
	public class LoadSquaresRunnable implements Runnable {
		private EPointShowModes eAskMode;
		private HashSet<String> oSquares;
		
		public LoadSquaresRunnable(EPointShowModes eAskMode, HashSet<String> oSquares) {
			this.eAskMode = eAskMode;
			this.oSquares = oSquares;
		}
		
		public void run() {
			// The same set object is shared with the caller; the removals below shrink it to what
			// is finally sent.
			HashSet<String> oRequested = oSquares;

			printHashSet("TASK oRequested", oRequested);
			
			DbGeoCache oDb = DbGeoCache.getInstance(oActivity);
			// If the DB is offline, every requested id goes to the server.
			if (oDb.isOnline()) {
				try {
					Cursor oCursor = oDb.getReadSquaresCursor(oRequested,eAskMode.ordinal());
					// With no cached rows, all ids are requested.
					if(!oCursor.moveToFirst()) {
						oCursor.close();
						Log.d("Didn't find anything. Requesting from server.");
						onPostExecute(oRequested, eAskMode);
						return;
					}
					int nIndexId = oCursor.getColumnIndex("square_id");
					int nIndexMode = oCursor.getColumnIndex("mode");
					int nIndexSquare = oCursor.getColumnIndex("square");
					int nIndexTimestamp = oCursor.getColumnIndex("timestamp");
					do {
						try {
							String sId = oCursor.getString(nIndexId);
							int nMode = oCursor.getInt(nIndexMode);
							String sSquare = oCursor.getString(nIndexSquare);
							long nTimestamp = oCursor.getLong(nIndexTimestamp);
							Square oSquare= new Square(new JSONObject(sSquare));
							oSquare.setPointShowMode(nMode);
							Log.d("loaded from DB: "+sSquare);
							// Every cached row is injected, old ones included, so stale data is
							// shown until the server replies. A row saved 5 hours ago is drawn and
							// still requested; one saved 1 hour ago is only drawn.
							onProgressUpdate(oSquare);
							// квадраты моложе 4 часов с сервера не перезапрашиваем
							if(Dates.getTimeNow() - nTimestamp < 4*60*60*1000) {
								oRequested.remove(sId);
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}
					} while (oCursor.moveToNext());
					oCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
					onPostExecute(oRequested, eAskMode);
					return;
				}
				
				// Ids already sent within the last 30000 ms are dropped: one asked 12 s ago is
				// skipped, one asked 40 s ago is sent again.
				Iterator<String> oIdIterator = oRequested.iterator();
				while (oIdIterator.hasNext()) {
					String sId = oIdIterator.next();
					if(oAskedSquares.containsKey(sId)) {
						long nTimeAgo = Dates.getTimeNow() - oAskedSquares.get(sId);
						if(nTimeAgo < 30000) {
							oIdIterator.remove();
						}
					}
				}

				onPostExecute(oRequested, eAskMode);
			} else {
				Log.d(" DB is offline. LoadSquares failed.");
				onPostExecute(oRequested, eAskMode);
			}
		}
	}
	
	/**
	 * Load the square from archive cache
	 */
	public class LoadArchiveSquaresRunnable implements Runnable {
		private HashSet<String> oSquares;
		
		public LoadArchiveSquaresRunnable(HashSet<String> oSquares) {
			this.oSquares = oSquares;
		}
		
		public void run() {
			HashSet<String> oRequested = oSquares;

			printHashSet("CACHETASK oRequested", oRequested);
			
			com.ixmeno.wifilight.db.DbGeoCache oDb = com.ixmeno.wifilight.db.DbGeoCache.getInstance(oActivity);
			if (oDb.isOnline())
				try {
					// Archive lookup takes only ids, no mode.
					Cursor oCursor = oDb.getReadSquaresCursor(oRequested);
					if(!oCursor.moveToFirst()) {
						oCursor.close();
						Log.d("Didn't find anything. Requesting from server.");
						// A miss ends the task; no server request is made for archive squares.
						return;
					}
					int nIndexSquare = oCursor.getColumnIndex("SQUARE");
					int nIndexSpots = oCursor.getColumnIndex("SPOTS");
					do {
						// Builds the square from the SQUARE and SPOTS column strings.
						Square oSquare= new Square(oCursor.getString(nIndexSquare), oCursor.getString(nIndexSpots));
						Log.d("loaded from DB: "+oSquare.sId);
						onArchiveProgressUpdate(oSquare);
					} while (oCursor.moveToNext());
					oCursor.close();
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure stops the remaining rows; squares already handed to the UI
					// thread are still delivered.
					return;
				}
			else
				Log.d(" DB is offline. LoadSquares failed.");
		}
	}
	
	/**
	 * Archive squares bypass the mode caches and the map and go only to onSquareGetListener, on
	 * the UI thread; exceptions there are printed.
	 */
	protected void onArchiveProgressUpdate(final Square oSquare) {
		oActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Log.d("SQUARE LOADED FROM ARCHIVE: "+oSquare.sId);
					if (onSquareGetListener!=null)
						onSquareGetListener.onSquareGet(oSquare);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
