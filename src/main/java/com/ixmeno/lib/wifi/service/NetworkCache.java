package com.ixmeno.lib.wifi.service;

import android.content.Context;
import android.location.Location;

import com.ixmeno.lib.exchange.common.Dispatcher;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.utils.DbNetworkCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

//класс, управляющий всеми повторно используемыми сведениями о сетях

public class NetworkCache
{
	/**
	 * Networks held in memory, keyed by getKey(). The two key sets below hold only keys and are
	 * resolved through this map.
	 */
	private HashMap<String, Network> oNetworks = new HashMap<String, Network>();	//список сетей
	private TreeSet<String> oVisibleNetworks = new TreeSet<String>();				//видимые сети в виде набора ключей
	private TreeSet<String> oConnectNetworks = new TreeSet<String>();	//видимые сети, отсортированных в очередь автоматического подключения
	/**
	 * Walks oConnectNetworks. It is replaced on every visible-networks update, so the connection
	 * queue restarts from the top after each scan.
	 */
	private Iterator<String> oConnectIterator = null;

	private Location oLocation = null;
	/**
	 * Wall time of the last dump that found the DB online. It starts at construction, so the first
	 * dump can run no earlier than 10 minutes after that.
	 */
	private long nLastDumpTimestamp;

	private Context oContext;										//контекст приложения

	//сравнение для попадания в класс видимых сетей
	Comparator<String> oVisibleComparator = new Comparator<String>()
	{
		@Override
		public int compare(String lhs, String rhs)
		{
			Network oLeft = oNetworks.get(lhs);
			Network oRight = oNetworks.get(rhs);
			// Orders keys by descending signal level, so iteration starts from the strongest. A
			// key missing from the map is treated as level -200. Example: levels -50 and -80 give
			// -80 - (-50) = -30, so -50 comes first. Equal levels are ordered by key, so the set
			// keeps both.
			int nRes = ((oRight == null? -200 : oRight.getSysLevel()) - (oLeft == null? -200 : oLeft.getSysLevel()));
			return (nRes != 0)? nRes : lhs.compareTo(rhs);
		}
	};

	//сравнение для определения очередности автоматического подключения
	Comparator<String> oConnectComparator = new Comparator<String>()
	{
		@Override
		public int compare(String lhs, String rhs)
		{
			Network oLeft = oNetworks.get(lhs);
			Network oRight = oNetworks.get(rhs);
			// Orders keys by descending connection priority. A key missing from the map is treated
			// as priority -1000. Equal priorities are ordered by key, so the set keeps both.
			int nRes = ((oRight == null? -1000 : oRight.getConnectionPrio()) - (oLeft == null? -1000 : oLeft.getConnectionPrio()));
			return (nRes != 0)? nRes : lhs.compareTo(rhs);
		}
	};

	/**
	 * Конструктор
	 * @param context - контекст приложения
	 */
	public NetworkCache(Context context)
	{
		nLastDumpTimestamp = Dates.getTimeNow();
		oContext = context;
	}

	/**
	 * Уничтожение
	 */
	public void destroy()
	{
		DbNetworkCache.destroy();
	}

	/**
	 * Обновление/добавление сети.
	 * @param oNetwork	- данные о сети
	 */
	public synchronized void updateNetwork(Network oNetwork)
	{
		// An existing entry is merged in place, so references already handed out stay attached to
		// the cached object.
		Network oOldNetwork = oNetworks.get(oNetwork.getKey());
		if(oOldNetwork != null)
			oOldNetwork.updateBy(oNetwork, true);
		else
			oNetworks.put(oNetwork.getKey(), oNetwork);
	}

	/**
	 * Обновление набора видимых сетей
	 * @param oNetworks	- данные о сетях
	 */
	public synchronized void updateVisibleNetworks(HashSet<Network> oNetworks)
	{
		long nTimeOfUpdate = Dates.getTimeNow();	//время по часам, как у местоположения

		// Both sets are built fresh on each scan and swapped in at the end, so networks absent
		// from this scan drop out of the visible and connect sets.
		TreeSet<String> oNewVisibles = new TreeSet<String>(oVisibleComparator);
		TreeSet<String> oNewConnect = new TreeSet<String>(oConnectComparator);

		for (Network oNewNet : oNetworks)
		{
			// Looks in memory first, then in the DB. A network found only in the DB is put back
			// into memory before the scan data is merged into it.
			Network oOld = this.oNetworks.get(oNewNet.getKey());
			if(oOld == null)
				oOld = readFromDB(oNewNet.getKey());

			if(oOld != null)
			{
				this.oNetworks.put(oOld.getKey(), oOld);
				oOld.updateBy(oNewNet, true);
			}
			else
				this.oNetworks.put(oNewNet.getKey(), oNewNet);

			// Every scanned key, including brand new networks, goes into both sets.
			oNewVisibles.add(oNewNet.getKey());
			oNewConnect.add(oNewNet.getKey());
		}

		oVisibleNetworks = oNewVisibles;

		oConnectNetworks = oNewConnect;
		oConnectIterator = oConnectNetworks.iterator();

		// Must run after oVisibleNetworks is replaced, because the location is applied to the
		// current visible set.
		updateLocationsIfGeoIsFresh(nTimeOfUpdate);

		dumpNetworksIfItsTime();
	}

	/**
	 * Получение следующей сети из очереди для подключения
	 */
	public synchronized Network getNextToConnect()
	{
		if((oConnectIterator != null) && oConnectIterator.hasNext())
			return oNetworks.get(oConnectIterator.next());
		return null;
	}

	/**
	 * Получение информации по определенной сети
	 * @param sKey	- ключ сети
	 */
	public synchronized Network getNetwork(String sKey)
	{
		return oNetworks.get(sKey);
	}

	/**
	 * Для последующего использования в обновлении геоинформации
	 * @param location - служебная геоинформация
	 */
	public void setTemporaryLocation(Location location)
	{
		// Locations without accuracy, or worse than 70 m, are ignored, and any previously stored
		// location is kept.
		if(!location.hasAccuracy() || (location.getAccuracy() > 70)) //толькго точность не хуже 70 метров
			return;

		oLocation = location;
	}

	/**
	 * обновление геоданных.
	 * @param nTimeofUpdate - время обновления списка сетей, милисекунды, меньше которых принимается геоинформация
	 */
	private synchronized void updateLocationsIfGeoIsFresh(long nTimeofUpdate)
	{
		if(oLocation != null)
		{
			long nLocationTime = oLocation.getTime();
			Log.d("loc: " + oLocation.getTime() + " time: " + nTimeofUpdate);
			if(nTimeofUpdate - nLocationTime < 10000) //в прошлом не более 10 секунд
				for(String sKey : oVisibleNetworks)
					(oNetworks.get(sKey)).updateLocation(oLocation);
		}
		// A stored location is used at most once, whether or not it was fresh enough.
		oLocation = null;
	}

	/**
	 * чтение сведений о сети из БД
	 */
	private Network readFromDB(String sKey)
	{
		return DbNetworkCache.getInstance(oContext).readNetwork(sKey);
	}

	/**
	 * запускает выгрузку данных в БД, если время выгрузки в БД истекло
	 */
	private void dumpNetworksIfItsTime()
	{
		// 600000 ms is 10 minutes. Only a dump that finds the DB online advances the timestamp, so
		// while the DB is offline every update schedules another attempt.
		if(Dates.getTimeNow() - nLastDumpTimestamp > 600000)
		{
			Dispatcher.post(new Runnable()
			{
				@Override
				public void run()
				{
					dumpNetworksNow();
				}
			}, 30 * 1000L);
		}
	}

	/**
	 * выгрузка данных в БД
	 */
	synchronized public void dumpNetworksNow()
	{
		Log.d("DumpNetworksNow started.");
		long nTimeNow = Dates.getTimeNow();
		DbNetworkCache oDb = DbNetworkCache.getInstance(oContext);

		if(oDb.isOnline())
		{
			HashSet<String> oToRemove = new HashSet<String>();
			// Removals are collected and applied after the loop. Removing from the HashMap while
			// iterating its keySet would throw ConcurrentModificationException.
			for(String sKey : oNetworks.keySet())
			{
				Network oNetwork = oNetworks.get(sKey);
				Log.d(" net: " + oNetwork.getNetworkFullDesc());
				if(oNetwork.isUpdate())
				{
					Log.d(" ==> dumping");
					oDb.insertNetwork(oNetwork);
					oNetwork.setUpdate(false);
				}
				// Only entries idle for more than 5 minutes (300000 ms) and not in the current
				// visible set are evicted. Visible entries stay even when stale.
				if(nTimeNow - oNetwork.getLastTimeUpdated() > 300000) //если он уже более 5 мин не апдейтился
				{
					Log.d(" ==> old ");
					if(!oVisibleNetworks.contains(sKey)) //и он не видим, то выгружаем его из кеша
					{
						Log.d(" ==> remove from visible");
						oToRemove.add(sKey);
					}
				}
			}
			for(String sKey : oToRemove)
				oNetworks.remove(sKey);
			nLastDumpTimestamp = Dates.getTimeNow();
		}
		else
		{
			Log.d(" DB is offline. dumpNetworksNow failed.");
		}
	}

	/**
	 * получение списка всех видимых сетей
	 */
	synchronized public ArrayList<Network> getVisibleNetworks()
	{
		ArrayList<Network> oVisible = new ArrayList<Network>();
		for(String sKey : oVisibleNetworks)
			oVisible.add(oNetworks.get(sKey));
		return oVisible;
	}

	/**
	 * получение всех сетей, данные о которых нужно отправить на сервер
	 */
	public HashSet<Network> getNetworksForServerExchange()
	{
		// Flushes changed in-memory networks first, so the DB query below sees them.
		dumpNetworksNow();
		return DbNetworkCache.getInstance(oContext).getNetworksForServerExchenge();
	}

	/**
	 * Сброс обновлений в БД
	 */
	public void clearUpdates()
	{
		DbNetworkCache.getInstance(oContext).clearUpdates();
	}

	/**
	 * Убирает геоинформацию у сетей в оперативной памяти
	 */
	public void clearGeos(final HashSet<Network> oNets)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				for(Network oItem : oNets)
				{
					// The lock is taken per item, so other cache calls can interleave between
					// items.
					synchronized (NetworkCache.this)
					{
						if((oNetworks == null) ||
								(oItem == null) ||
								!oNetworks.containsKey(oItem.getKey()))
							continue;
						Network oNet = oNetworks.get(oItem.getKey());
						oNet.clearGeo();
					}
				}
			}
		}, 0);
	}

	/**
	 * Проверяет, есть ли такие сети в кеше. Если нет - добавляет их в БД,
	 * если есть - обновляет их и убирает геоинформацию
	 */
	public void insertNetworksFromServer(final HashSet<Network> oNets)
	{
		Dispatcher.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Networks already in memory are merged and lose their geo data. Unknown ones go
				// straight to the DB and do not enter the memory cache.
				for(Network oItem : oNets)
				{
					synchronized (NetworkCache.this)
					{
						if(oNetworks.containsKey(oItem.getKey()))
						{
							Network oNet = oNetworks.get(oItem.getKey());
							oNet.updateBy(oItem, false);
							oNet.clearGeo();
						}
						else
						{
							Log.d("INSERTED " + oItem);
							DbNetworkCache.getInstance(oContext).insertNetwork(oItem);
						}
					}
				}
			}
		}, 0);
	}

	public void printVisibleNetworks()
	{
		for(String sIter : oVisibleNetworks)
			Log.d("VN: " + (oNetworks.get(sIter)).getNetworkDesc());
	}

	//текст для отладки
	public String getVisibleNetworksText()
	{
		String sRes = "Visible Networks:\n\n";
		for(String sIter : oVisibleNetworks)
			sRes += (oNetworks.get(sIter)).getNetworkFullDesc();
		return sRes;
	}

	//текст для отладки
	public String getMemoryNetworksText()
	{
		String sRes = "Memory Networks:\n\n";
		for(String sIter : oNetworks.keySet())
		{
			Network oNet = oNetworks.get(sIter);
			sRes += oNet.getNetworkFullDesc();
		}
		return sRes;
	}

	//текст для отладки
	public String getDbNetworksText()
	{
		return DbNetworkCache.getInstance(oContext).getAllRecordsText();
	}

}
