package com.ixmeno.lib.utils;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import com.ixmeno.lib.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens a SQLiteDatabase in memory, in internal storage or on the external card, chosen by mode
 * and free space. It reopens the database when the card's mount state changes, and subclasses
 * supply the schema through onCreate and onUpgrade.
 */
public abstract class SDSQLiteOpenHelper
{
  /** режим размещения БД: НИГДЕ - только в памяти*/
  public static final int DB_MODE_IN_MEMORY     = 0;
  /** режим размещения БД: предпочтительно на SD */
  public static final int DB_MODE_ON_SD         = 1;
  /** режим размещения БД: только во внутренней памяти*/
  public static final int DB_MODE_ON_DEVICE     = 2;
  /** режим размещения БД: во внутренней или внешней памяти по ситуации */
  public static final int DB_MODE_ON_SD_DEVICE  = 3;
  /** режим размещения БД: во внутренней или известной внешней памяти по ситуации без автоматического подключения при сменах*/
  public static final int DB_MODE_ON_DEVICE_SD  = 4;
  
  /** переметра состояния базы данных: рабочая БД доступна, не заморожена */
  public static final int DB_STATUS_ONLINE      = 0;
  /** переметра состояния базы данных: рабочая БД не доступна, заморожена */
  public static final int DB_STATUS_FREEZED     = 1;

  /** результат определения размещения БД: никуда */
  public static final int DB_STORE_NONE         = 0;

  /** результат определения размещения БД: только в памяти */
  public static final int DB_STORE_MEMORY       = 1;

  /** результат определения размещения БД: предпочтительно на SD */
  public static final int DB_STORE_SD           = 2;
  
  /** результат определения размещения БД: во внутренней памяти*/
  public static final int DB_STORE_DEVICE       = 3;

  private final Context mContext;
  
  /** имя БД*/
  private final String mName;
  
  private final SQLiteDatabase.CursorFactory mFactory;
  private final int mNewVersion;

  private AtomicReference<SQLiteDatabase> mDatabase = new AtomicReference<SQLiteDatabase>(null);
  private boolean mIsInitializing = false;

  /** на карте*/
  private boolean         mIsCardAvailable  = true;          
  /** каталог для БД*/
  private String          mDir              = "";                         
  /** флаг отладочных сообщений*/
  protected boolean       bQuietMode        = false;                      
  private MountStateReceiver oSDreceiver;         
  
  /** параметр размещения БД
   * @see DB_STORE_NONE
   * @see DB_STORE_MEMORY
   * @see DB_STORE_SD
   * @see DB_STORE_DEVICE
   */
  private int mDbPlacement        = -1;
  
  /** параметр размещения БД
   * @see DB_MODE_IN_MEMORY
   * @see DB_MODE_ON_SD
   * @see DB_MODE_ON_DEVICE
   * @see DB_MODE_ON_SD_DEVICE
   */
  private final int mDbPlacementMode;     

  /** время жизни БД в мс для автоматического удаления. При значении меньше минуты удаление не происходит */
  private long nTimeDbOfflineAlive = 24*60*60*1000;
  
  /** максимальный размер БД в МБ*/
  private int nMaxSizeOnDevice = 0;
  
  /** базовый констркутор.
   * запускает определение места для размещения базы
   * @param context
   * @param name имя БД или null для БД в памяти
   * @param factory
   * @param version
   * @param nMode режим размещения БД (предпочтительный)
   * @param nMaxSize максимальный размер БД в директории /data/data/ в МБ
   * @see #DB_MODE_ON_DEVICE
   * @see #DB_MODE_ON_SD
   * @see #DB_MODE_ON_SD_DEVICE
   * @see #DB_MODE_IN_MEMORY
   */
  public SDSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int nMode, int nMaxSize)
  {
    // Version 0 is what a fresh file reports, so a target of at least 1 is what makes
    // getWritableDatabase call onCreate on a new database.
    if (version < 1) throw new IllegalArgumentException("Version must be >= 1, was " + version);

    mContext = context;

    // A null name forces in-memory mode whatever nMode says, and in-memory mode drops any name. So
    // mName is null exactly when the database lives in memory.
    mDbPlacementMode = (name == null ? DB_MODE_IN_MEMORY : nMode);
    mName = (mDbPlacementMode == DB_MODE_IN_MEMORY ? null : name);	//если БД в памяти, то здесь имени нет NULL
    mFactory = factory;
    mNewVersion = version;
    nMaxSizeOnDevice = nMaxSize;
    
    // mIsCardAvailable is still true here, so this result depends only on the permission, mount
    // state and free space. Later media broadcasts update the flag.
    mIsCardAvailable  = canPlaceOnSD();

    // Must run after the name, mode and size are set, because placement uses them. The database is
    // not opened until open().
    init();
  }
  
  /** режим размещения БД (предпочтительный)
   * @see DB_MODE_IN_MEMORY
   * @see DB_MODE_ON_SD
   * @see DB_MODE_ON_DEVICE
   * @see DB_MODE_ON_SD_DEVICE
   */
  public int getDBPlacementMode()
  {
    return mDbPlacementMode;
  }
  
  /** хранилище, где размещена БД сейчас
   * @see DB_STORE_NONE
   * @see DB_STORE_MEMORY
   * @see DB_STORE_SD
   * @see DB_STORE_DEVICE
   * @return
   */
  public int getDBCurrentPlacement()
  {
    return mDbPlacement;
  }
  
  /** Возвращает состояние БД
   * @return 0 - обычное состание: БД открыта;
   * 1 - БД недоступна, необходимо запустить reopen().
   */
  public int getDBStatus()
  {
    SQLiteDatabase db = mDatabase.get();
    // FREEZED covers never opened, failed to open and closed.
    return db != null && db.isOpen() ? DB_STATUS_ONLINE : DB_STATUS_FREEZED;
  }
  
  /** возвращаем БД для работы с ней
   * <br/><font size=+1>хорошим тоном считается работа ТОКЬКО внутри транзакий!
   * <br/>Поскольку работа initialize при выполнении транзакции не имеет эффекта
   * (пересоздание таблиц внутри транзакции приводит к ошибкам), rawQuery('select * from table_name limit 1') тоже можно ту считать lock'ом таблицы.
   * <br/>(особенно хорошо это видно при использовании нескольких БД,
   * при их одновременном переоткрытии и использовании)
   */
  public SQLiteDatabase getDB()
  {
    if(!bQuietMode) Log.d("DB = "+toString());
    return mDatabase.get();
  }
  
  /** подходит ли конкретно эта директория для размещения бд*/
  private boolean canPlaceOnDevice()
  {
	    boolean result = false;
	    
	    boolean b_position_access=true;
	    
	    //для объектов-разрешений (пермишенов приложения)
	    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	      {
	      // From API 23 this check returns false unless ACCESS_COARSE_LOCATION is granted.
	      if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) 
	        b_position_access=true; else b_position_access=false;
	      }		    
	    
	    if (b_position_access) {
	    StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
	    long blockSize, availableBlocks;
	    availableBlocks = stats.getAvailableBlocks();
	    blockSize = stats.getBlockSize();
	    long nFree = availableBlocks*blockSize;
	    
	    // Requires more than twice the maximum size to be free, so nMaxSize 10 needs over 20971520
	    // bytes. The product is computed in int and stays exact only up to nMaxSize 1023. With
	    // nMaxSize 0, any free space passes.
	    if(nFree > nMaxSizeOnDevice * 2 * 1024 * 1024)
	      result = true;
	    }
	    return result;
  }
  
  /** можно ли положить на СД-карту*/
  private boolean canPlaceOnSD()
  {
    boolean result = false;
    
    boolean b_storage_access=true;
    
    //для объектов-разрешений (пермишенов приложения)
    
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
      if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) 
        b_storage_access=true; else b_storage_access=false;
      }            
    
    // After any unmount broadcast clears mIsCardAvailable, the card is refused until a
    // MEDIA_MOUNTED broadcast arrives.
    if (b_storage_access && mIsCardAvailable && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      try
      {
        File sdCard = Environment.getExternalStorageDirectory();
        if(sdCard.exists() && sdCard.isDirectory())
        {
          StatFs stats = new StatFs(sdCard.getPath());
          long blockSize, availableBlocks;
          availableBlocks = stats.getAvailableBlocks();
          blockSize = stats.getBlockSize();
          long nFree = availableBlocks*blockSize;
    
          if(nFree > nMaxSizeOnDevice * 2 * 1024 * 1024)
            result = true;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    
    return result;
  }
  
  /** путь к доппапке на sd*/
  private String getExternalPath()
  {
    File sdCard = Environment.getExternalStorageDirectory();
    String sRes;
    if(sdCard.exists() && sdCard.isDirectory())
    {
      // Gives <card>/Android/data/<package>/databases. If that can't be made a directory, a plain
      // file at the package folder is deleted and creation is tried once more. The path is
      // returned even if the retry fails.
      sRes = ""+sdCard+"/Android/data/"+mContext.getPackageName()+"/databases";
      if (!checkCreateDir(sRes))
      {
        repairPath(sdCard+"/Android/data/"+mContext.getPackageName());
        checkCreateDir(sRes);
      }
    }
    else
      sRes = "";
    
    return sRes;
  }
  
  
  /**
   * если  sRes это файл, то удаляет его
   * если ничего нет то ничего не происходить
   */
  private void repairPath(String sRes)
  {
    File mFolder = new File(sRes);
    
    if(mFolder.exists() && !mFolder.isDirectory())
    {
      if(!bQuietMode) Log.d("УДАЛЯЮ ФАЙЛ "+sRes + " Т.К. ДОЛЖНА бЫТЬ ДИРЕКТОРИЯ");
      mFolder.delete();
    }
  }
  
  /**
   * создает путь если его не существует
   * проверяет является ли путь каталогом
   */
  private boolean checkCreateDir(String sRes)
  {
    File mFolder = new File(sRes);
    if (!mFolder.exists() || !mFolder.isDirectory())
    {
      mFolder.mkdirs();
      mFolder.mkdir();
    }
    // Only whether the path ends up as a directory matters, not the results of mkdirs and mkdir.
    return(mFolder.isDirectory());
  }
  
  public String getDatabaseName()
  {
    return mName;
  }
  
  @Override
  public String toString()
  {
    super.toString();
    String sRes = ""; 
    
    sRes+="Name=" + mDir + (mDir.length() == 0 ? "" : "/") + mName;
    sRes+=",DbPlacementMode=" + mDbPlacementMode;
    sRes+=",mDbPlacement=" + mDbPlacement;
    sRes+=",IsCardAvailable=" + mIsCardAvailable;
    
    return sRes;
  }

  /**
   * Returns the held database if it is open and writable. Otherwise it opens a new one without
   * storing it, and open() stores it. Returns null after trying to show an alert if the file can't
   * be opened.
   */
  private SQLiteDatabase getWritableDatabase()
  {
    SQLiteDatabase db = mDatabase.get();
    
    if (db != null)
    {
    	if(!db.isOpen())
    		mDatabase.set(null);
    	else
    		if (!db.isReadOnly()) return db;  // The database is already open for business
    }

    // Guards against open() being called from onCreate, onUpgrade, onDowngrade or onOpen.
    if (mIsInitializing)
    {
      throw new IllegalStateException("getWritableDatabase called recursively");
    }

    boolean success = false;
    try
    {
      mIsInitializing = true;
      
      if (mName == null) db = SQLiteDatabase.create(null);
      else
      {
        String path = mDir + (mDir.length() == 0 ? "" : "/") + mName;	//если каталога нет, то база создасться рядом

        try
        {
          db = mContext.openOrCreateDatabase(path, 0, mFactory);
        }
        catch(Exception e)
        {
          e.printStackTrace();
          try
          {
            // A dialog needs an Activity context. With any other context show() throws, and that
            // is only printed.
            AlertDialog.Builder buildrSizeWarn = new AlertDialog.Builder(mContext);
            buildrSizeWarn.setTitle(mContext.getString(R.string.warning_sd_error_title))
                          .setMessage(mContext.getString(R.string.warning_sd_error))
                          .setPositiveButton(mContext.getString(android.R.string.ok), null)
            .show();
          }
          catch (Exception e1)
          {
            e1.printStackTrace();
          }
          return null;
        }

        String sFullPath = db.getPath()+"/"+mName;
        
        //если nTimeDbOfflineAlive не меньше минуты и файл БД изменён позже, чем nTimeDbOfflineAlive мс назад
        if (nTimeDbOfflineAlive >= 60000 && Dates.getTimeNow() - nTimeDbOfflineAlive < new File(sFullPath).lastModified())
        {
          if(!bQuietMode) Log.v("Database " + path + " is too old. Deleting it.");

          db.close();
          new File(sFullPath).delete();
          
          db = mContext.openOrCreateDatabase(path, 0, mFactory);
        }
      }

      int version = db.getVersion();
      // Version 0 means a new file and calls onCreate, and a stored version above the target calls
      // onDowngrade, which throws by default. The version is set in the same transaction, so a
      // failed migration keeps the old version, and the finally block closes the database.
      if (version != mNewVersion)
      {
        db.beginTransaction();
        try
        {
          if (version == 0)
          {
            onCreate(db);
          }
          else
          {
            if (version > mNewVersion) onDowngrade(db, version, mNewVersion);
            else onUpgrade(db, version, mNewVersion);
          }
          db.setVersion(mNewVersion);
          db.setTransactionSuccessful();
        }
        finally
        {
          db.endTransaction();
        }
      }
      onOpen(db);
      success = true;
      return db;
    }
    finally
    {
      mIsInitializing = false;
      // On success, a database still held from before is closed before open() stores the new one.
      // On failure, the partly opened database is closed.
      if (success)
      {
        if (mDatabase.get() != null)
        {
          try{mDatabase.get().close();} catch (Exception e) {/*не пытаемся закрыть то что уже закрыто*/}
        }
      }
      else
      {
        if (db != null) db.close();
        db = null;
      }
    }
  }
  
  /** открываем базу на запись*/
  public void open()
  {
    SQLiteDatabase db = getWritableDatabase();
    
    // The cap applies only when nMaxSizeOnDevice is above 0, so 10 becomes 10485760 bytes.
    if(db != null && nMaxSizeOnDevice > 0)
      db.setMaximumSize(1024*1024*nMaxSizeOnDevice);
    
    // A null result is stored as well, which leaves getDBStatus at DB_STATUS_FREEZED.
    mDatabase.set(db);
  }
  
  /** переоткрыть БД*/
  public synchronized void reopen()
  {
    // Placement is worked out again between close and open because the card state may have
    // changed. MountStateReceiver calls this on every media broadcast.
    closeDB();
    
    init();

    open();
        
  }
  
  /**
   * Определяет куда лучше поместить db исходя из настроек, количества места.
   * Если пришла новая сд, и точно установлено что БД хранится на sd, то она переподключается.
   * <br/><font size=+1>Желательно выносить инициализацию в явном виде,
   * поскольку любая последующая транзакция этого getDB() переоткрывает базу,
   * а хорошим тоном как раз считается работа ТОКЬКО внутри транзакций.
   * Поскольку работа initialize при выполнении транзакции не имеет эффекта (пересоздание таблиц внутри транзакции приводит к ошибкам),
   * rawQuery('select * from table_name limit 1') тоже можно ту считать lock'ом таблицы */
  public synchronized void init()
  {
    boolean bToSD = false, bToDev = false;
    
    switch(mDbPlacementMode)
    {
      case DB_MODE_IN_MEMORY:
        mDbPlacement = DB_STORE_MEMORY;
        break;
      case DB_MODE_ON_DEVICE:
        mDbPlacement = DB_STORE_DEVICE;
        break;
      case DB_MODE_ON_SD:
        mDbPlacement = DB_STORE_SD;
        // This mode has no fallback. Without a usable card, placement is DB_STORE_NONE and mDir
        // stays empty.
        bToSD = canPlaceOnSD();
        mDbPlacement = (bToSD ? DB_STORE_SD : DB_STORE_NONE);
        mDir = (mDbPlacement == DB_STORE_SD ? getExternalPath() : "");
        
        // The receiver is created and registered once. Later init calls from reopen skip both
        // steps.
        if (oSDreceiver == null) oSDreceiver = new MountStateReceiver();
        if (!oSDreceiver.registered) oSDreceiver.register(mContext);
        break;
      case DB_MODE_ON_DEVICE_SD: //если есть место во внутренней памяти или доступна СД, то во внутреннюю память, иначе на СД
        bToDev = canPlaceOnDevice();
        bToSD = mIsCardAvailable;// для того чтобы менять в зависимости от состояния сд slot
        // mDir is not changed in this mode, so it keeps the empty value from construction.
        mDbPlacement = (bToDev || bToSD ? DB_STORE_DEVICE : DB_STORE_SD);
        break;
      case DB_MODE_ON_SD_DEVICE:
        bToSD = canPlaceOnSD();
        bToDev = canPlaceOnDevice();
        // The card is tried first and internal storage second. If neither fits, placement is
        // DB_STORE_NONE.
        mDbPlacement = DB_STORE_NONE;
        if (bToSD) mDbPlacement = DB_STORE_SD;
        else
        if (bToDev) mDbPlacement = DB_STORE_DEVICE;
        
        mDir = (mDbPlacement == DB_STORE_SD ? getExternalPath() : "");
        
        if (oSDreceiver == null) oSDreceiver = new MountStateReceiver();
        if (!oSDreceiver.registered) oSDreceiver.register(mContext);
        break;
    }
  }
  
  /** закрываем БД и все подключения*/
  public synchronized void close()
  {
    closeDB();
    
      
    if (oSDreceiver != null)
    {
      try
      {
        oSDreceiver.unregister(mContext);
      }
      catch (Exception e) {if(!bQuietMode) Log.e(e.getMessage());}
    }
  }
  
  private void closeDB()
  {
    // Throws if called while getWritableDatabase is running, for example from onCreate.
    if (mIsInitializing)
    {
      throw new IllegalStateException("Closed during initialization");
    }
    
    SQLiteDatabase db = mDatabase.get();
    if (db != null && db.isOpen())
    {
      db.close();
      mDatabase.set(null);
    }
  }
  
  /**
   * Called when the database is created for the first time.
   *
   * @param db The database.
   */
  public abstract void onCreate(SQLiteDatabase db);
  
  /**
   * Called when the database needs to be upgraded. The implementation
   * should use this method to drop tables, add tables, or do anything else it
   * needs to upgrade to the new schema version.
   *
   * @param db The database.
   * @param oldVersion The old database version.
   * @param newVersion The new database version.
   */
  public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
  
  /**
   * Called when the database needs to be downgraded. This is stricly similar to
   * {@link #onUpgrade} method, but is called whenever current version is newer than requested one.
   * However, this method is not abstract, so it is not mandatory for a customer to
   * implement it. If not overridden, default implementation will reject downgrade and
   * throws SQLiteException
   *
   * @param db The database.
   * @param oldVersion The old database version.
   * @param newVersion The new database version.
   */
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to "
            + newVersion);
  }
  
  /**
   * Called when the database has been opened.  The implementation
   * should check {@link SQLiteDatabase#isReadOnly} before updating the
   * database.
   *
   * @param db The database.
   */
  public void onOpen(SQLiteDatabase db) {};
  
  
  
  /** для работы с подмонтированием/демонтированием карты памяти*/
  private class MountStateReceiver extends BroadcastReceiver
  {
    private boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (!bQuietMode) Log.d("SD card announcement: "+intent.getAction());
      String act = intent.getAction();
      // Any other listed action, such as bad removal, eject or removal, marks the card
      // unavailable. reopen then reruns placement.
      if (Intent.ACTION_MEDIA_MOUNTED.equals(act))//android.intent.action.MEDIA_MOUNTED
        mIsCardAvailable = true;
      else
        mIsCardAvailable = false;
      
      reopen();
    }

    //регистриуем
    public void register(Context context)
    {
      // Registering again first unregisters, so the receiver is never registered twice.
      if(registered) context.unregisterReceiver(this);
      IntentFilter intentFilter = new IntentFilter();
      
      intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
      intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
      intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
      intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
      
      // Media broadcasts carry a file: URI for the volume. A filter with no data scheme would not
      // match intents that carry data.
      intentFilter.addDataScheme("file");
      
      context.registerReceiver(this, intentFilter);
      
      registered = true;
    }

    //разрегистрируем
    public void unregister(Context context)
    {
      if (registered)
        context.unregisterReceiver(this);
    }
  }

}
