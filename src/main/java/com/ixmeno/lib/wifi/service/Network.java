package com.ixmeno.lib.wifi.service;

import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;

import java.util.Locale;

import org.json.JSONObject;

/** класс, описывающий сеть */
public class Network
{
	/**
	 * Priority range enforced by updatePrio, updatePrioInc and updatePrioDec.
	 */
	public static final byte	PRIO_MIN = -1;
	public static final byte	PRIO_MAX = 5;

	public static final int		TYPE_UNKNOWN	= 0;
	public static final int		TYPE_PRIVATE	= 1;
	public static final int		TYPE_OPEN		= 2;
	public static final int		TYPE_COMMERCIAL	= 3;

	public static final int		CHECK_UNKNOWN	= 0;
	public static final int		CHECK_SUCCESS	= 1;
	public static final int		CHECK_FAIL		= 2;
	public static final int		CHECK_PASSWORD_INCORRECT = 3;

	/**
	 * dBm floor shared by auto-connect and geolocation acceptance.
	 */
	public static final int		MINIMUM_SIGNAL_STRENGTH = -90;

	/**
	 * Written on every accepted fix and sent to the server as "glv".
	 */
	private static final int	GEOLOC_VER = 2; //версия геолокации

	private String		sSSID;
	private String		sBSSID;
	private String		sSysSec; //security, как его понимает система
	private String		sSysSec_src; //security, как его описывает сканирование
	private	long		nSysSecTimestamp; //временная метка системного security

	private int			nSysLevel; // системный уровень сигнала
	private long		nSysLevelTimestamp; //временная метка системного уровня

	private boolean		bGeoPresent; //наличие координат
	private double		fGeoAcc, fGeoX, fGeoY; //координаты и точность
	private String		sGeoProv = ""; //метод получения координат
	private int			nGeoSpeed = -1; //скорость при получении геолокации
	private String		sAddress = ""; //адрес
	private	long		nGeoTimestamp; //временная метка координат

	private int			nType; //тип (неизвестный/приватный/открытый/коммерческий)
	private long		nTypeTimestamp; //временная метка типа

	private int			nLastCheck; //результат последней проверки
	private long		nLastCheckTimestamp; //временная метка последней проверки

	/**
	 * Boxed, but never null: it is initialised to 0 and only assigned ints.
	 */
	private Integer		nLastCheckCounter = 0; //счетчик последних попыток подключения

	private Boolean		bOwnerPrivate = null; //приватность
	private boolean		bOwner = false; //принадлежит ли точка этому пользователю

	private int			nGeoLevel; //уровень приема метки геолокации

	private boolean		bDontConnect = false; //флаг, предписывающий не использовать данную точку
	private boolean		bHasAdditionalInfo = false; //наличие дополнительной информации
	private String		sPassword; //пароль

	private long		nLastTimeConnected = 0; //время последнего подключения
	private long		nLastTimeUpdated = 0; //последнее обновление сведений (локальное!)
	
	private boolean		bRemoveFromConfig = false; //применяется в конфигураторе для удаления из конфигурации
	private boolean		bUpdate = false; //необходимо ли обновить сервере

	private String		sPasswordCandidate = null; //предполагаемый пароль
	private Boolean		bOwnerPrivateCandidate = null; //предполагаемый статус приватности
	private Byte		nPrio = null; //приоритет подключения
	private int			nGeoLocVer = 0; //версия геолокации

	private	Network()
	{
	}

	/** конструктор по результатам сканирования
	 * @param oScan результат сканирования
	 */
	public Network(ScanResult oScan)
	{
		sSSID = oScan.SSID;
		// Lower-cased with a fixed locale so the BSSID part of getKey does not depend on the
		// device language. The other constructor keeps the BSSID as passed.
		sBSSID = oScan.BSSID.toLowerCase(Locale.ENGLISH);
		sSysSec_src = oScan.capabilities;
		// WEP is tested first. Any capabilities string containing "WPA", including plain WPA, is
		// treated as "WPA2".
		if(sSysSec_src.contains("WEP"))
			sSysSec = "WEP";
		else
		if(sSysSec_src.contains("WPA"))
			sSysSec = "WPA2";
		else
			sSysSec = "OPEN";
		nSysSecTimestamp = Dates.getTimeNow();
		nSysLevel = oScan.level;
		nSysLevelTimestamp = Dates.getTimeNow();
		if(sSysSec.equals("OPEN"))
		{
			nType = Network.TYPE_UNKNOWN;
			// Timestamp 0 lets any later updateType with a positive timestamp set the type of an
			// open network.
			nTypeTimestamp = 0;
		}
		else
		{
			nType = Network.TYPE_PRIVATE;
			nTypeTimestamp = Dates.getTimeNow();
		}
		nLastTimeUpdated = Dates.getTimeNow();
	}

	/** конструктор по SSID и BSSID
	 * @param sNewSSID SSID
	 * @param sNewBSSID BSSID
	 */
	public Network(String sNewSSID, String sNewBSSID)
	{
		sSSID = RemoveQuotation(sNewSSID);
		sBSSID = sNewBSSID;
		nLastTimeUpdated = Dates.getTimeNow();
		nLastTimeConnected = 0;
	}

	/** возвращает ключ для точки
	 * @return ключ
	 */
	public String getKey()
	{
		return sSSID +":"+sBSSID;
	}

	/** возвращает геолокацию
	 * @return геолокация
	 */
	public String getLatLngString()
	{
		// Latitude first: updateLocation stores longitude in X and latitude in Y.
		return fGeoY+","+fGeoX;
	}

	/** преобразовать строку
	 * @param sInStr строка
	 * @return строка с удаленными ковычками
	 */
	public static String RemoveQuotation(String sInStr)
	{
		if(!TextUtils.isEmpty(sInStr) && sInStr.startsWith("\"") && sInStr.endsWith("\""))
		{
			return sInStr.substring(1, sInStr.length() - 1);
		}
		else
			return sInStr;
	}

	/** условие автоматического подключения
	 * @return true, если условия удовлетворены
	 */
	public boolean canAutoConnect()
	{
		boolean f_autoconnect = false;

		// Assignment, not comparison: the result starts as the signal check, so a level below -90
		// dBm returns false with no further checks.
		if(f_autoconnect = (nSysLevel >= Network.MINIMUM_SIGNAL_STRENGTH))
		{
			if(sSysSec == null)
				f_autoconnect = false;
			else if(sSysSec.equals("OPEN"))
			{
				if(nType == TYPE_OPEN)
					f_autoconnect	= !((nLastCheckTimestamp >= (Dates.getTimeNow() - 10*60*1000L)) && (nLastCheckCounter > 1));
				else
				{
					f_autoconnect	= !((nLastCheckTimestamp >= (Dates.getTimeNow() - 7*24*60*60*1000L)) && (nLastCheckCounter > 1));
				}
			}
			else
			{
				if (sPassword == null)
				{
					f_autoconnect = false;
				}
				else if (nLastCheck == CHECK_PASSWORD_INCORRECT)
				{
					f_autoconnect = false;
				}
				else
					f_autoconnect	= !((nLastCheckTimestamp >= (Dates.getTimeNow() - 3*60*1000L)) && (nLastCheckCounter > 1));
			}

			// Side effect: once the retry window has passed, the attempt counter is cleared here.
			// This happens before bDontConnect is applied, so a network marked do-not-connect
			// still gets its counter cleared.
			if(f_autoconnect && (nLastCheckCounter > 1))
			{
				Log.d("обнуляю счетчик подключений");
				nLastCheckCounter = 0;
			}
			f_autoconnect = f_autoconnect && !bDontConnect;
		}

		return f_autoconnect;
	}

	/** проверяет наличие информации для подключения
	 * @return true, если информация есть
	 */
	public boolean haveConnectionInfo()
	{
		// Same rule as canAutoConnect uses: open, or a password not rejected by the last check.
		return (sSysSec != null && sSysSec.equals("OPEN"))||(sPassword != null && nLastCheck != CHECK_PASSWORD_INCORRECT);
	}
	
	/** проверяет, определена ли сеть в неподключаемый список
	 * @return true, если определена
	 */
	public boolean isInBannedList()
	{
		String[] arrBannedBySSIDStart = new String[]{
				"HP"
		};
		for (String bannedSSID : arrBannedBySSIDStart) {
			// Prefix match is case-sensitive.
			if(sSSID.startsWith(bannedSSID))
				return true;
		}
		
		return false;
	}

	/** получить описание сети
	 * @return описание
	 */
	public String getNetworkDesc()
	{
		return 	getKey()+" "+sSysSec_src;
	}
	
	/** получить полное описание сети
	 * @return полное описание сети
	 */
	public String getNetworkFullDesc()
	{
		String sRes = getKey() + " SEC: " + sSysSec + "\n";
		sRes += " Level: " + nSysLevel + " type: " + nType + "\n";
		sRes += " check: " + nLastCheck + "(" + nLastCheckCounter + ")" + " geo: " + bGeoPresent + "\n";
		sRes += " update: " + bUpdate + " own/private " + bOwner + "/" + bOwnerPrivate + "\n";
		sRes += " LastCheck: " + String.format("%tF %<tT", nLastCheckTimestamp) + " LastConnect: " + String.format("%tF %<tT", nLastTimeConnected) + "\n";
		sRes += " pwd: " + sPassword + " pwd_c: " + sPasswordCandidate + "\n";
		sRes += " prio: " + getConnectionPrio() + " add-info: " + bHasAdditionalInfo + "\n";
		sRes += " dont: " + bDontConnect + "\n";
		sRes += "\n";
		return sRes;
	}

	/** обновить информацию об этой сети на основе другой
	 * @param oNewNetwork сеть
	 * @param bUpdateGeo обновить информацию о геолокации
	 */
	public void updateBy(Network oNewNetwork, boolean bUpdateGeo)
	{
		//обновить стандарт безопасности
		if(oNewNetwork.nSysSecTimestamp > nSysSecTimestamp)
		{
			sSysSec_src = oNewNetwork.sSysSec_src;
			sSysSec = oNewNetwork.sSysSec;
			nSysSecTimestamp = oNewNetwork.nSysSecTimestamp;
		}
		//обновить уровень системный
		if(oNewNetwork.nSysLevelTimestamp > nSysLevelTimestamp)
		{
			nSysLevel = oNewNetwork.nSysLevel;
			nSysLevelTimestamp = oNewNetwork.nSysLevelTimestamp;
		}
		//обновить статус проверки
		updateCheckData(oNewNetwork.nLastCheck, oNewNetwork.nLastCheckTimestamp, oNewNetwork.nLastCheckCounter);
		//обновить тип
		updateType(oNewNetwork.nType, oNewNetwork.nTypeTimestamp);
		//обновить пароль
		if( (oNewNetwork.sPassword != null) && (sPassword == null || !sPassword.equals(oNewNetwork.sPassword)))
		{
			bUpdate = true;
			sPassword = oNewNetwork.sPassword;
		}
		//обновить флаг о наличии доп. информации
		if( (oNewNetwork.bHasAdditionalInfo != false) && (bHasAdditionalInfo != oNewNetwork.bHasAdditionalInfo))
		{
			bUpdate = true;
			bHasAdditionalInfo = oNewNetwork.bHasAdditionalInfo;
		}
		//обновить статус приватности
		if( (oNewNetwork.bOwnerPrivate != null) && (bOwnerPrivate == null || (bOwnerPrivate.booleanValue() != oNewNetwork.bOwnerPrivate.booleanValue())))
		{
			bUpdate = true;
			bOwnerPrivate = oNewNetwork.bOwnerPrivate;
		}
		//обновить владельца
		if( (oNewNetwork.bOwner != false) && (bOwner != oNewNetwork.bOwner))
		{
			bUpdate = true;
			bOwner = true;
		}
		//обновить геолокацию
		if( (oNewNetwork.bGeoPresent) && bUpdateGeo)
		{
			updateGeoInfo(oNewNetwork.fGeoX, oNewNetwork.fGeoY, oNewNetwork.fGeoAcc, oNewNetwork.sGeoProv,
					oNewNetwork.nGeoSpeed, oNewNetwork.nGeoLevel, oNewNetwork.nGeoTimestamp);
		}
		//обновить время последнего коннекта
		if (oNewNetwork.nLastTimeConnected > nLastTimeConnected)
		{
			nLastTimeConnected = oNewNetwork.nLastTimeConnected;
		}
		
		// Refreshed on every merge, which feeds the recency digit of getConnectionPrio.
		nLastTimeUpdated = Dates.getTimeNow();

		//обновить признак приватности-кандидата
		if( (oNewNetwork.bOwnerPrivateCandidate != null))
			bOwnerPrivateCandidate = oNewNetwork.bOwnerPrivateCandidate;
		//обновить парол-кандидат
		if( (oNewNetwork.sPasswordCandidate != null))
			sPasswordCandidate = oNewNetwork.sPasswordCandidate;
		//обновить приоритет
		if (oNewNetwork.nPrio != null)
		{
			updatePrio(oNewNetwork.nPrio);
		}
		//обновить адрес
		if (!TextUtils.isEmpty(oNewNetwork.sAddress))
		{
			bUpdate = true;
			sAddress = oNewNetwork.sAddress;
		}
		//обновить флаг не подключаться
		if ( !bDontConnect && (bDontConnect != oNewNetwork.bDontConnect) )
		{
			bUpdate = true;
			bDontConnect = oNewNetwork.bDontConnect;
		}
		//обновить версию геолокации
		if (nGeoLocVer < oNewNetwork.nGeoLocVer)
		{
			bUpdate = true;
			nGeoLocVer = oNewNetwork.nGeoLocVer;
		}
	}

	/** удалить геолокацию
	 */
	public void clearGeo()
	{
		bUpdate = true;
		// Coordinates stay in memory, but nothing here writes or reports them while the flag is
		// off.
		bGeoPresent = false;
	}

	/** обновить приоритет
	 * @param nNewPrio приоритет
	 */
	private void updatePrio(byte nNewPrio)
	{
		// Clamped to PRIO_MIN..PRIO_MAX, for example 9 becomes 5 and -3 becomes -1.
		byte nNewPrio_loc = (byte)Math.max(Math.min(nNewPrio, PRIO_MAX), PRIO_MIN);
		// A missing priority counts as 0 and is stored as such from here on.
		nPrio = getPrio();
		if (nPrio != nNewPrio_loc)
		{
			nPrio = nNewPrio_loc;
			bUpdate = true;
		}
	}

	/** увеличить приоритет
	 */
	public void updatePrioInc()
	{
		nPrio = getPrio();
		// Stops at PRIO_MAX, so repeated successes cannot overflow the byte.
		if (nPrio < Network.PRIO_MAX)
		{
			nPrio = (byte)(nPrio + 1);
			bUpdate = true;
		}
	}

	/** уменьшить приоритет
	 */
	public void updatePrioDec()
	{
		nPrio = getPrio();
		if (nPrio > Network.PRIO_MIN)
		{
			nPrio = (byte)(nPrio - 1);
			bUpdate = true;
		}
	}

	/** обновить информацию о геолокации
	 * @param oNewNetwork сеть-источник
	 */
	public void updateGeoInfo(Network oNewNetwork)
	{
		updateGeoInfo(oNewNetwork.fGeoX, oNewNetwork.fGeoY, oNewNetwork.fGeoAcc, oNewNetwork.sGeoProv,
				oNewNetwork.nGeoSpeed, oNewNetwork.nGeoLevel, oNewNetwork.nGeoTimestamp);
	}

	/** обновить информацию о геолокации
	 * @param fNewX долгота нового местоположения
	 * @param fNewY широта нового местоположения
	 * @param fNewAcc точность нового местоположения
	 * @param sNewProv провайдер нового местоположения
	 * @param nNewSpeed скорость нового местоположения
	 * @param nNewLevel уровень сигнала нового местоположения
	 * @param nNewTs временная метка нового местоположения
	 */
	private void updateGeoInfo(double fNewX, double fNewY, double fNewAcc, String sNewProv, int nNewSpeed, int nNewLevel, long nNewTs)
	{
		// Fixes received below -90 dBm are ignored entirely.
		if(nNewLevel >= Network.MINIMUM_SIGNAL_STRENGTH)
		{
			// A new fix replaces the stored one when there is none yet, or when it is more than 24
			// hours newer, or more precise (smaller accuracy value), or equally precise but
			// received at a stronger level.
			boolean f_newloc_is_better = (!bGeoPresent) || (nNewTs - nGeoTimestamp) > 24*3600*1000L
					|| (fGeoAcc > fNewAcc)
					|| ( (fGeoAcc == fNewAcc) && (nGeoLevel < nNewLevel) );

			if(f_newloc_is_better)
			{
				bGeoPresent = true;
				fGeoAcc = fNewAcc;
				fGeoX = fNewX;
				fGeoY = fNewY;
				sGeoProv = sNewProv;
				nGeoLevel = nNewLevel;
				nGeoSpeed = nNewSpeed;
				nGeoTimestamp = nNewTs;
				if(nType == Network.TYPE_PRIVATE)
				{
					if(sPassword != null)
						bUpdate = true;
				}
				else
					bUpdate = true;
				// The address belonged to the old coordinates, so it is cleared until a new one is
				// set.
				sAddress = ""; //ждем нового адреса
				nGeoLocVer = GEOLOC_VER;
			}
		}
	}

	/** обновить тип
	 * @param nType тип
	 * @param nTypeTimestamp временная метка типа
	 */
	public void updateType(int nType, long nTypeTimestamp)
	{
		//обновить тип
		if(nTypeTimestamp > this.nTypeTimestamp)
		{
			if (nType != this.nType)
			{
				this.nType = nType;
				if(this.nType == Network.TYPE_PRIVATE)
				{
					if(sPassword != null)
						bUpdate = true;
				}
				else
				if(bGeoPresent)
					bUpdate = true;
			}
			// The timestamp advances even when the type is unchanged.
			this.nTypeTimestamp = nTypeTimestamp;
		}
	}

	/** обновить статус проверки
	 * @param nCheck статус проверки
	 * @param nCheckTimeStamp временная метка статуса проверки
	 */
	public void updateCheck(int nCheck, long nCheckTimeStamp)
	{
		updateCheckData(nCheck, nCheckTimeStamp, 1);
		Log.d("Это была попытка подключения № " + nLastCheckCounter);
	}

	/** обновить сведения о проверке из другой сети
	 * @param nCheck статус проверки
	 * @param nCheckTimeStamp временная метка статуса проверки
	 * @param nLastCheckCounter счетчик подключений
	 */
	private void updateCheckData(int nCheck, long nCheckTimeStamp, int nLastCheckCounter)
	{
		if(nCheckTimeStamp > nLastCheckTimestamp)
		{
			//после некорректного пароля не обновляем статус на неудачный
			if (nLastCheck == CHECK_PASSWORD_INCORRECT && nCheck == CHECK_FAIL)
				Log.d("после некорректного пароля не обновляем неудачный статус проверки");
			else
			//пароль-кандидат не пустой и не подошел
			if (nCheck == CHECK_PASSWORD_INCORRECT && sPasswordCandidate != null)
			{
				Log.d("пароль-кандидат некорректный");
				resetCandidate();
			}
			else
			{
				if( (nLastCheck != nCheck))
				{
					nLastCheck = nCheck;
					// For a private network, the server is flagged only when a password is known.
					if(nType == Network.TYPE_PRIVATE)
					{
						if(sPassword != null)
							bUpdate = true;
					}
					else
						bUpdate = true;
				}
				nLastCheckTimestamp = nCheckTimeStamp;
				// Success clears the attempt counter and raises the priority by one. Any other
				// result adds to the counter and lowers the priority by one.
				if (nCheck == CHECK_SUCCESS)
				{
					this.nLastCheckCounter = 0;
					updatePrioInc();
				}
				else
				{
					this.nLastCheckCounter += nLastCheckCounter;
					updatePrioDec();
				}
			}
		}
	}

	/** обновить временную метку посденего подключения
	 * @param nConnectTimeStamp временная метка подключения
	 */
	public void updateLastTimeConnected(long nConnectTimeStamp)
	{
		if (nConnectTimeStamp > nLastTimeConnected)
		{
			// The server is flagged only for a non-owned network with coordinates, and only when
			// the gap since the last connection exceeds 14 days.
			if (!bOwner && (nConnectTimeStamp - nLastTimeConnected) > 14*24*3600*1000L && bGeoPresent)
				bUpdate = true;
		}
		// Stored even when older than the current value. The attempt counter is cleared on every
		// call.
		nLastTimeConnected = nConnectTimeStamp;
		nLastCheckCounter = 0;
	}

	/** обновить местоположение
	 * @param location местоположение
	 */
	public void updateLocation(Location location)
	{
		updateGeoInfo(	location.getLongitude(), location.getLatitude(), location.getAccuracy(),
				location.getProvider(), location.hasSpeed() ? (int)location.getSpeed() : -1,
				nSysLevel, location.getTime());
	}

	/** обновить адрес
	 * @param sNewAddress адрес
	 */
	public void updateAddress(String sNewAddress)
	{
		sAddress = sNewAddress;
	}

	/** возвращает адрес
	 * @return адрес
	 */
	public String getAddress()
	{
		return sAddress;
	}

	/** задать пароль-кандидат
	 * @param sPassword пароль
	 * @param bPrivate статус приватности
	 */
	public void setPasswordCandidate(String sPassword, boolean bPrivate)
	{
		this.sPasswordCandidate = sPassword;
		this.bOwnerPrivateCandidate = bPrivate;
	}

	/** обновить пароль и статус приватности из кандидата
	 * @return при смене статуса приватности - true, если сеть не приватна; иначе true, если пароль обновился
	 */
	public boolean updateFromCandidate()
	{
		boolean f_updated = false;
		if ((sPasswordCandidate != null) && ( (sPassword == null) || !sPassword.equals(sPasswordCandidate)))
		{
			bUpdate = true;
			sPassword = sPasswordCandidate;
			f_updated = true;
		}
		if ((bOwnerPrivateCandidate != null) && ( (bOwnerPrivate == null) || (bOwnerPrivateCandidate.booleanValue() != bOwnerPrivate.booleanValue())) )
		{
			bUpdate = true;
			bOwnerPrivate = bOwnerPrivateCandidate;
			// When privacy changes, the return value reports whether the network is now
			// non-private, replacing the password-change result. Taking a privacy candidate also
			// marks the network as the user's own.
			f_updated = !bOwnerPrivate;
			bOwner = true;
		}

		return f_updated;
	}

	/**
	 * Обнулить кандидаты пароля и статуса приватности
	 */
	public void resetCandidate()
	{
		this.sPasswordCandidate = null;
		this.bOwnerPrivateCandidate = null;
	}

	/** получить конфиг подключения
	 * @return конфиг подключения
	 */
	public WifiConfiguration getWifiConfig() {
        WifiConfiguration tConfig = new WifiConfiguration();
        tConfig.status = WifiConfiguration.Status.ENABLED;
        // WifiConfiguration expects the SSID in double quotes.
        tConfig.SSID = "\"" + sSSID + "\"";
        tConfig.priority = 32;

        if(sSysSec.equals("OPEN"))
            tConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        else if(sSysSec.equals("WEP"))
        {
        	tConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            tConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            tConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

    		// A non-empty candidate takes precedence over the saved password, so a candidate can
    		// be tried before it is accepted.
    		String pswd = (sPasswordCandidate == null || sPasswordCandidate.length() == 0)?sPassword:sPasswordCandidate;

    		if(!TextUtils.isEmpty(pswd)) {
    			int length = pswd.length();
    			// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
    	    	tConfig.wepTxKeyIndex = 0;
    			// 10, 26 or 58 hex digits are passed as a raw WEP key. Anything else is quoted and
    			// treated as an ASCII key.
    			if ((length == 10 || length == 26 || length == 58)
    					&& pswd.matches("[0-9A-Fa-f]*")) {
    				tConfig.wepKeys[0] = pswd;
    			} else {
    				tConfig.wepKeys[0] = '"' + pswd + '"';
    			}
    		}
        }
        else if(sSysSec.equals("WPA2"))
        {
            tConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

    		String pswd = (sPasswordCandidate == null || sPasswordCandidate.length() == 0)?sPassword:sPasswordCandidate;

            if (!TextUtils.isEmpty(pswd))
            {
            	// Exactly 64 hex digits is a raw pre-shared key. Anything else is quoted as a
            	// passphrase.
            	if (pswd.matches("[0-9A-Fa-f]{64}"))
                {
                	tConfig.preSharedKey = pswd;
                }
                else
                {
                	tConfig.preSharedKey = '"' + pswd + '"';
                }
            }
        }

        Log.d("TO: "+tConfig.toString());

        return tConfig;
	}

	/** проверяет приватность сети
	 * @return true, если сеть приватна
	 */
	public boolean isPrivate()
	{
		return (bOwnerPrivate != null) && bOwnerPrivate.booleanValue();
	}

	/** проверяет, принадлежит ли сеть текущему пользователю
	 * @return true, если принадлежит
	 */
	public boolean isOwn()
	{
		return bOwner;
	}

	/** возвращает флаг, указывающий на необходимость обновления сервера
	 * @return статус
	 */
	public boolean isUpdate()
	{
		return bUpdate;
	}
	
	/** устанавливает статус обновления
	 * @param newUpdate статус обновления
	 * @return вновь установленный статус обновления
	 */
	public boolean setUpdate(boolean newUpdate)
	{
		bUpdate = newUpdate;
		return bUpdate;
	}

	/** возвращает SSID
	 * @return SSID
	 */
	public String getSSID()
	{
		return sSSID;
	}

	/** возвращает BSSID
	 * @return BSSID
	 */
	public String getBSSID()
	{
		return sBSSID;
	}

	/** возвращает системный уровень сигнала
	 * @return уровень сигнала
	 */
	public int getSysLevel()
	{
		return nSysLevel;
	}

	/** задает системный уровень сигнала
	 * @param newLevel уровень сигнала
	 * @return новый уровень сигнала
	 */
	public int setSysLevel(int newLevel)
	{
		// Stamped with the current time so a merge from an older scan does not overwrite it.
		nSysLevelTimestamp = Dates.getTimeNow();
		nSysLevel = newLevel;
		return nSysLevel;
	}

	/** проверяет наличие геолокации
	 * @return true, если есть
	 */
	public boolean hasGeo()
	{
		return bGeoPresent;
	}

	/** возвращает объект drawable в зависимости от уровня сигнала
	 * @param eStatus результат соединения
	 * @param nStrength уровень сигнала
	 * @param nType тип сети
	 * @param bOpen флаг открытости сети
	 * @param bPasswordPresent наличие пароля
	 * @return объект drawable
	 */
	public static int getSignalDrawable(IxmenoServiceBase.ENetworkStatus eStatus, int nStrength, int nType, boolean bOpen, boolean bPasswordPresent)
	{
		int nRes = R.drawable.icon_wifi_green_level_3;

		boolean bConnected = (eStatus == IxmenoServiceBase.ENetworkStatus.NS_CONNECTED);

		// The connected state overrides type. After that, commercial is checked before
		// private-without-password, and private networks with a password share green with open
		// ones.
		if (bConnected)
		{
			// Thresholds are strict: -70 falls into level 3 and -90 into level 1.
			if		(nStrength > -70)	nRes = R.drawable.icon_wifi_connected_level_4;
			else if	(nStrength > -80)	nRes = R.drawable.icon_wifi_connected_level_3;
			else if	(nStrength > -90)	nRes = R.drawable.icon_wifi_connected_level_2;
			else nRes = R.drawable.icon_wifi_connected_level_1;
		}
		else
		{
			if (nType == TYPE_COMMERCIAL)
			{
				if		(nStrength > -70)	nRes = R.drawable.icon_wifi_orange_level_4;
				else if	(nStrength > -80)	nRes = R.drawable.icon_wifi_orange_level_3;
				else if	(nStrength > -90)	nRes = R.drawable.icon_wifi_orange_level_2;
				else nRes = R.drawable.icon_wifi_orange_level_1;
			}
			else
			if (nType == TYPE_PRIVATE && !bPasswordPresent)
			{
				if		(nStrength > -70)	nRes = R.drawable.icon_wifi_red_level_4;
				else if	(nStrength > -80)	nRes = R.drawable.icon_wifi_red_level_3;
				else if	(nStrength > -90)	nRes = R.drawable.icon_wifi_red_level_2;
				else nRes = R.drawable.icon_wifi_red_level_1;
			}
			else
			if (nType == TYPE_UNKNOWN)
			{
				if		(nStrength > -70)	nRes = R.drawable.icon_wifi_gray_level_4;
				else if	(nStrength > -80)	nRes = R.drawable.icon_wifi_gray_level_3;
				else if	(nStrength > -90)	nRes = R.drawable.icon_wifi_gray_level_2;
				else nRes = R.drawable.icon_wifi_gray_level_1;
			}
			else //иначе по-дефолту зеленые (для приватных с паролем и открытых)
			{
				if		(nStrength > -70)	nRes = R.drawable.icon_wifi_green_level_4;
				else if	(nStrength > -80)	nRes = R.drawable.icon_wifi_green_level_3;
				else if	(nStrength > -90)	nRes = R.drawable.icon_wifi_green_level_2;
				else nRes = R.drawable.icon_wifi_green_level_1;
			}
		}
		return nRes;
	}

	/** возвращает временную метку последнего отновления сведений о сети
	 * @return временная метка
	 */
	public long getLastTimeUpdated() {
		return nLastTimeUpdated;
	}

	/** возвращает временную метку последнего подключения к сети
	 * @return временная метка
	 */
	public long getLastTimeConnected() {
		return nLastTimeConnected;
	}

	/** возвращает наличие пароля у сети
	 * @return true, если пароль есть
	 */
	public boolean hasPassword() {
		return sPassword != null;
	}

	/** возвращает наличие пароля-кандидата
	 * @return true, если он есть
	 */
	public boolean hasPasswordCandidate() {
		return sPasswordCandidate != null;
	}

	/** возвращает тип сети
	 * @return тип
	 */
	public int getType() {
		return nType;
	}

	/**
	 * возвращает приоритет подключения
	 * @return приоритет
	 */
	public byte getPrio() {
		return (nPrio == null) ? 0 : nPrio;
	}

	/** проверяет, открыта ли сеть
	 * @return true, если открыта
	 */
	public boolean isOpen()
	{
		return sSysSec != null && sSysSec.equals("OPEN");
	}

	/** возвращает приоритет подключения
	 * @return приоритет
	 */
	public int getConnectionPrio()
	{
		// Ranking score packed as decimal digits: commercial flag in the thousands, recency of the
		// last local update in the hundreds, priority plus one in the tens, signal in the units.
		// For example, a non-commercial network updated 5 minutes ago, with priority 2 and level
		// -65, gives 1000 + 900 + 30 + 3 = 1933. A commercial network gets 0 in the thousands
		// digit, so it always ranks below a non-commercial one.
		int nDigits[] = new int[4];
		nDigits[0] = (nType == TYPE_COMMERCIAL) ? 0 : 1;
		long nFromLastTry = (Dates.getTimeNow() - getLastTimeUpdated())/(1000*60);
		if (nFromLastTry < 10) //сеть обновлялась недавно
			nDigits[1] = 9;
		else
		if (nFromLastTry < 20) //сейчас не на этой точке, но и не слишком давно
			nDigits[1] = 5;
		else
		if (nFromLastTry < 30) //сейчас не на этой точке, но и не слишком давно
			nDigits[1] = 2;
		else
			nDigits[1] = 0;
		// With the priority kept in PRIO_MIN..PRIO_MAX, this digit stays in 0..6 and cannot carry
		// into the hundreds digit.
		nDigits[2] = ((nPrio == null) ? 0 : nPrio) + 1;
		// Level -100 or below gives 0, and -10 or above is clamped to 9. For example, -65 gives
		// 35/10 = 3.
		nDigits[3] = Math.max(Math.min((nSysLevel + 100)/10, 9), 0);
		return nDigits[0]*1000 + nDigits[1]*100 + nDigits[2]*10 + nDigits[3];
	}

	/** задает статус фильтрации, необходимости удалять сеть из конфигурации WiFi
	 * @param bNewRemoveFromConfig статус
	 */
	public void setRemoveFromConfig(boolean bNewRemoveFromConfig) {
		bRemoveFromConfig = bNewRemoveFromConfig;
	}

	/** возвращает признак удаления сети из конфигурации
	 * @return признак
	 */
	public boolean needRemoveFromConfig() {
		return bRemoveFromConfig;
	}

	public boolean getHasAdditionalInfo() {
		return bHasAdditionalInfo;
	}
	public void setHasAdditionalInfo() {
		// One-way: the flag can only be set, and the server is flagged only on the first change.
		if (!bHasAdditionalInfo)
			bUpdate = true;
		bHasAdditionalInfo = true;
	}

	/** задает признак доступности/недоступности для подключения
	 * @param bNewVal true - недоступна
	 */
	public void setDontConnect(boolean bNewVal)
	{
		if (bDontConnect != bNewVal)
			bUpdate = true;
		bDontConnect = bNewVal;
	}

	/** возвращает признак доступности/недоступности для подключения
	 * @return true - недоступна
	 */
	public boolean isDontConnect()
	{
		return bDontConnect;
	}

	//СЕРИАЛИЗАЦИЯ---------------------------------------------------------------------------------

	/** сериализовать в json
	 * @return строка с данными
	 */
	public String serializeToDB() {
		String result = null;
		try
		{
			JSONObject oItem = new JSONObject();
			oItem.put("ssid", sSSID);
			oItem.put("bssid", sBSSID);
			if(bGeoPresent)
			{
				oItem.put("x", fGeoX);
				oItem.put("y", fGeoY);
				oItem.put("acc", fGeoAcc);
				oItem.put("level", nGeoLevel);
				oItem.put("geoprov", sGeoProv);
				oItem.put("geosp", nGeoSpeed);
				// Version 0 means the fix predates versioning and is not written. fromDbString
				// then leaves it at 0.
				if (nGeoLocVer > 0)
					oItem.put("geover", nGeoLocVer);
				oItem.put("geots", nGeoTimestamp);
			}
			if (nType > Network.TYPE_UNKNOWN) oItem.put("type", nType);
			if (nLastCheck > Network.CHECK_UNKNOWN) oItem.put("check", nLastCheck);
			if (sPassword != null) oItem.put("pass", sPassword);
			if (nPrio != null) oItem.put("prio", nPrio);
			if (bHasAdditionalInfo) oItem.put("addinfo", bHasAdditionalInfo);
			if (!TextUtils.isEmpty(sAddress)) oItem.put("addr", sAddress);
			oItem.put("dont", bDontConnect);

			result = oItem.toString();
		}
		catch(Exception e)
		{
			Log.e("Exception:"+e.getMessage());
		}
		// Null when serialization throws.
		return result;
	}

	/** десериализовать из строки с json
	 * @return сеть
	 */
	public static Network fromDbString(String sItem
			, boolean f_toupdate
			, boolean f_isown
			, boolean f_isprivate
			, long f_lastuse
			, long f_timestamp)
	{
		Network network = null;

		try
		{
			JSONObject oItem = new JSONObject(sItem);
			network = new Network();
			// sSysSec is not stored, so a network restored here stays null for security. Until
			// updateBy brings newer data from a scan, isOpen and canAutoConnect return false and
			// getWifiConfig cannot be used.
			network.sSSID = oItem.getString("ssid");
			network.sBSSID = oItem.getString("bssid");
			if(oItem.has("x")) //значит и остальное должно быть
			{
				try
				{
					// Any error in this block is swallowed, so the geo fields assigned before the
					// failure stay set.
					network.fGeoX = oItem.getDouble("x");
					network.fGeoY = oItem.getDouble("y");
					network.fGeoAcc = oItem.getDouble("acc");
					network.nGeoLevel = oItem.getInt("level");
					network.bGeoPresent = true;

					if(oItem.has("geoprov")) network.sGeoProv = oItem.getString("geoprov");
					if(oItem.has("geosp")) network.nGeoSpeed = oItem.getInt("geosp");
					if(oItem.has("geover")) network.nGeoLocVer = oItem.getInt("geover");
					// Geolocation without "geots" is discarded in full, resetting every geo field
					// to its constructor default.
					if(oItem.has("geots")) network.nGeoTimestamp = oItem.getLong("geots");
					else
					{
						network.fGeoX = 0;
						network.fGeoY = 0;
						network.fGeoAcc = 0;
						network.nGeoLevel = 0;
						network.bGeoPresent = false;
						network.sGeoProv = "";
						network.nGeoSpeed = -1;
						network.nGeoLocVer = 0;
					}
				}
				catch(Exception e)
				{
				}
			}
			if(oItem.has("type"))
			{
				network.nType = oItem.getInt("type");
				// Timestamp 1 means any real timestamp from a later merge will override the stored
				// type. The same holds for the check result below.
				network.nTypeTimestamp = 1;
			}
			if(oItem.has("check"))
			{
				network.nLastCheck = oItem.getInt("check");
				network.nLastCheckTimestamp = 1;
			}
			if(oItem.has("pass")) 	network.sPassword = oItem.getString("pass");
			if(oItem.has("prio"))	network.nPrio = (byte) oItem.getInt("prio");
			if(oItem.has("addinfo"))network.bHasAdditionalInfo = oItem.getBoolean("addinfo");
			if(oItem.has("addr")) 	network.sAddress = oItem.getString("addr");
			if(oItem.has("dont")) 	network.bDontConnect = oItem.getBoolean("dont");


			//установить признак обновления с сервера
			network.bUpdate = f_toupdate;
			network.bOwnerPrivate = f_isprivate;
			network.bOwner = f_isown;
			network.nLastTimeConnected = f_lastuse;
			network.nLastCheckTimestamp = f_timestamp;
		}
		catch (Exception e)
		{
			// Any parse failure yields null rather than a partly filled network.
			network = null;
		}

		return network;
	}

	/** получить json строку
	 * @return json строку
	 */
	public JSONObject getJson()
	{
		JSONObject oItem = new JSONObject();
		try
		{
			oItem.put("ssid", sSSID);
			oItem.put("bssid", sBSSID);
			if(bGeoPresent)
			{
				oItem.put("x", fGeoX);
				oItem.put("y", fGeoY);
				oItem.put("acc", fGeoAcc);
				oItem.put("level", nGeoLevel);
				// 0 stands for the network location provider, and 1 for any other provider.
				if (!TextUtils.isEmpty(sGeoProv)) oItem.put("glm", sGeoProv.equals(LocationManager.NETWORK_PROVIDER) ? 0 : 1);
				if (nGeoSpeed != -1) oItem.put("glsp", nGeoSpeed);
				if (nGeoLocVer > 0) oItem.put("glv", nGeoLocVer);
			}
			if (nLastCheck != CHECK_UNKNOWN) 	oItem.put("check", nLastCheck);
			if (nType != TYPE_UNKNOWN) 			oItem.put("type", nType);
			if (sPassword != null) 				oItem.put("pass", sPassword);
			if (bHasAdditionalInfo) 			oItem.put("addinfo", bHasAdditionalInfo);
		}
		catch(Exception e)
		{
		}

		return oItem;
	}

	/** получить короткую json строку
	 * @return json строку
	 */
	public JSONObject getJsonShort()
	{
		JSONObject oItem = new JSONObject();
		try
		{
			oItem.put("ssid", sSSID);
			oItem.put("bssid", sBSSID);
		}
		catch(Exception e)
		{
		}

		return oItem;
	}

	/** десериализация точки из json
	 * @param	oItem json-объект, из которого транслируем точку
	 * @return 	точку
	 */
	public static Network fromJson(JSONObject oItem)
	{
		Network oRes = new Network();
		try
		{
			oRes.sSSID 						= oItem.getString("ssid");
			oRes.sBSSID 					= oItem.getString("bssid");
		}
		catch (Exception e)
		{
			Log.e("Exception: "+e.getMessage());
			// Missing ssid or bssid returns a network with those fields null rather than null
			// itself.
			return oRes;
		}
		try
		{
			oRes.nType 						= oItem.getInt("type");
			// Stamped with the current time so it overrides an older type during updateBy.
			oRes.nTypeTimestamp = Dates.getTimeNow();
		}
		catch (Exception e)
		{
		}

		try
		{
			oRes.sPassword						= oItem.getString("pass");
		}
		catch (Exception e)
		{
		}
		return oRes;
	}

	/** создает полную копию сети
	 * @return скопированная сеть
	 */
	public Network getCopy()
	{
		// Copies every field one by one, so a field added to the class must be added here too.
		Network oRes = new Network();

		oRes.bGeoPresent = this.bGeoPresent;
		oRes.bOwnerPrivate = this.bOwnerPrivate;
		oRes.bOwner = this.bOwner;
		oRes.bUpdate = this.bUpdate;
		oRes.fGeoAcc = this.fGeoAcc;
		oRes.fGeoX = this.fGeoX;
		oRes.fGeoY = this.fGeoY;
		oRes.nGeoLevel = this.nGeoLevel;
		oRes.nLastCheck = this.nLastCheck;
		oRes.nLastCheckTimestamp = this.nLastCheckTimestamp;
		oRes.nLastTimeConnected = this.nLastTimeConnected;
		oRes.nLastTimeUpdated = this.nLastTimeUpdated;
		oRes.nSysLevel = this.nSysLevel;
		oRes.nSysLevelTimestamp = this.nSysLevelTimestamp;
		oRes.nSysSecTimestamp = this.nSysSecTimestamp;
		oRes.nType = this.nType;
		oRes.nTypeTimestamp = this.nTypeTimestamp;

		oRes.sBSSID = this.sBSSID;
		oRes.sPassword = this.sPassword;
		oRes.sSSID = this.sSSID;
		oRes.sSysSec = this.sSysSec;
		oRes.sSysSec_src = this.sSysSec_src;
		oRes.bRemoveFromConfig = this.bRemoveFromConfig;

		oRes.bOwnerPrivateCandidate = this.bOwnerPrivateCandidate;
		oRes.sPasswordCandidate = this.sPasswordCandidate;
		oRes.nLastCheckCounter = this.nLastCheckCounter;

		oRes.nPrio = this.nPrio;
		oRes.bHasAdditionalInfo = this.bHasAdditionalInfo;

		oRes.sGeoProv = this.sGeoProv;
		oRes.nGeoSpeed = this.nGeoSpeed;
		oRes.sAddress = this.sAddress;

		oRes.bDontConnect = this.bDontConnect;
		oRes.nGeoLocVer = this.nGeoLocVer;

		oRes.nGeoTimestamp = this.nGeoTimestamp;

		return oRes;
	}
}
