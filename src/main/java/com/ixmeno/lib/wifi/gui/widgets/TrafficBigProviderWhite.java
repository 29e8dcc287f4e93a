/*
 * Home-screen widget that keeps a running daily tally of cellular and total traffic and shows the
 * today, week, month or all-time figures on the white layout. Redraws go through updateViews,
 * either from onUpdate or through refresh. updateViews adds the growth of the system byte counters
 * since the last reading into DbTraffic, stores the new readings, and paints the selected period.
 * Taps on the period titles carry a mode number that onReceive saves before redrawing. It shares
 * the mode and baseline preference keys with TrafficBigProviderBlack but has its own install flag
 * and analytics labels.
 */
package com.ixmeno.lib.wifi.gui.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PortalActivity;
import com.ixmeno.lib.wifi.utils.DbTraffic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//виджет: трафик
@SuppressLint("NewApi")
public class TrafficBigProviderWhite extends AppWidgetProvider
{
	/**
	 * Install-flag key, kept apart from the black widget's key so that each variant tracks its own
	 * install and delete.
	 */
	public static String installedKey = "TrafficBig1_event";	//ключ флага установки виджета
	/**
	 * Built into the go-button broadcast by portalIntent and matched in onReceive.
	 */
	public static String actionWifiGo = "ActionWifiReceiver_Go2";	//действие для кнопки перехода в приложение
	
	/**
	 * Lazily fetched default preferences that hold the selected mode and the counter baselines.
	 */
	private SharedPreferences prefs = null;
	
	//конструктор
	public TrafficBigProviderWhite()
	{
	}
		
	@Override
	public void onEnabled(Context context) 
	{// установка первого экземпляра виджета - размещение на рабочем столе
		super.onEnabled(context);
		// Draws all placed instances at once, then handles the install flag.
		refresh(context, true);	        

		// The install event is logged only while the flag is false, which means after a fresh
		// install or after onDeleted.
		if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(installedKey, false))
		{
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(installedKey, true).commit();
			if(SettingsCommon.bUseGoogleAnalytics)EventCollector.createGAEvent( "widgets", "install", "traffic_big_w_install", 1l);	//tracker install
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds)
	{			
		// Every redraw also records new traffic into the shared daily totals, whichever ids are
		// passed in.
		updateViews(context, appWidgetManager, appWidgetIds, false);
	}

	//обновить все экземпляры виджета
	public void refresh(Context context, boolean force)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Collects the ids of all placed instances of this provider.
		int ids[] = manager.getAppWidgetIds(new ComponentName(context, TrafficBigProviderWhite.class));
		updateViews(context, manager, ids, force);
	}
	
	//обновить виджет: пересчитать и показать счётчики трафика
	public void updateViews(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, boolean force)
	{		
		if(prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		}
			
		// Mode 0 is today, 1 week, 2 month and 3 all time, as set by the title taps; the default
		// is 0.
		int mode = prefs.getInt("mode", 0);
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_traffic_big_white);
		
		//проставить нажатия для заголовков
	    PendingIntent pendingIntent = modeIntent(context, 0);
	    // The four titles send distinct mode numbers back to this provider.
	    updateViews.setOnClickPendingIntent(R.id.tv_title_today, pendingIntent);
	    
	    pendingIntent = modeIntent(context, 1);
	    updateViews.setOnClickPendingIntent(R.id.tv_title_week, pendingIntent);
	    
	    pendingIntent = modeIntent(context, 2);
	    updateViews.setOnClickPendingIntent(R.id.tv_title_month, pendingIntent);
	    
	    pendingIntent = modeIntent(context, 3);
	    updateViews.setOnClickPendingIntent(R.id.tv_title_alltime, pendingIntent);
	    
	    Resources res = context.getResources();
	    int color = res.getColor(R.color.widget_traffic_title_w);
	    int color_sel = res.getColor(R.color.widget_traffic_title_w_sel);
	    
	    // Only the title of the current mode gets the selected colour.
	    updateViews.setTextColor(R.id.tv_title_today, mode == 0 ? color_sel : color);
	    updateViews.setTextColor(R.id.tv_title_week, mode == 1 ? color_sel : color);
	    updateViews.setTextColor(R.id.tv_title_month, mode == 2 ? color_sel : color);
	    updateViews.setTextColor(R.id.tv_title_alltime, mode == 3 ? color_sel : color);
		
		// These are transmitted plus received bytes since boot, for cellular and for all
		// interfaces.
		long trafMobile = TrafficStats.getMobileTxBytes() + TrafficStats.getMobileRxBytes();
		long trafTotal = TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes();
		Log.d("COUNTER TOTAL = " + trafTotal);
		
		// Previous readings, or zero on the very first run, in which case the whole count since
		// boot is added.
		long trafMobileStart = prefs.getLong("traf_cell", 0);
		long trafTotalStart = prefs.getLong("traf_total", 0);
		long lastDate = prefs.getLong("traf_date", 0);
		
		Log.d("COUNTER SAVED TOTAL = " + trafTotalStart);
		// A live total below the saved one means the counters restarted, so the baselines become
		// zero. For example, saved 900 and live 120 adds 120, while saved 100 and live 400 adds
		// 300.
		if(trafTotalStart > trafTotal)
		{
			trafMobileStart = 0;
			trafTotalStart = 0; //счетчик обнулился (ребут)
		}
		else
		{
			if(Dates.dayStart(lastDate) != Dates.dayStart(Dates.getTimeNow()))
			{
				//новый день!
			}
		}
		
		DbTraffic appTraffic = DbTraffic.getInstance(context);
		// Today's array holds cellular bytes at index 0 and total bytes at index 2; only those two
		// get the delta and are saved back.
		long trafNow[] = appTraffic.getToday();
		Log.d("oTrafToday[2] = " + trafNow[2]);
		trafNow[0] += trafMobile - trafMobileStart;
		trafNow[2] += trafTotal - trafTotalStart;
		Log.d("oTrafToday[2] = " + trafNow[2]);
		appTraffic.putToday(trafNow[0], trafNow[2]);
		
		// The live readings become the next baseline, so the following redraw adds only newer
		// bytes.
		prefs.edit().putLong("traf_cell", trafMobile).putLong("traf_total", trafTotal).putLong("traf_date", Dates.dayStart(Dates.getTimeNow())).commit();
	    
	    //в зависимости от режима
	    long [] myTraffic = null;
	    
	    // Reading happens after putToday, so the today figures include the delta just stored.
	    switch(mode)
	    {
	    case 0:
		    myTraffic = appTraffic.getToday();
	    	break;
	    case 1:
		    myTraffic = appTraffic.getWeek();
	    	break;
	    case 2:
		    myTraffic = appTraffic.getMonth();
	    	break;
	    case 3:
		    myTraffic = appTraffic.getAll();
	    	break;
		default:
			break;
	    }
	    
	    // Divides twice by 1024 to get mebibytes, and negative values show as 0.
	    double cell = Math.max(1.0 * myTraffic[0] / 1024 / 1024, 0.0);
	    double wifi = Math.max(1.0 * myTraffic[1] / 1024 / 1024, 0.0);
	    double total = Math.max(1.0 * myTraffic[2] / 1024 / 1024, 0.0);
	    Log.d("SHOW TOTAL = " + myTraffic[2]);

		String s_celltype = "Mb";
		// Values from 1000 upward are shown in Gb after another division by 1024, so 2048 Mb shows
		// as 2.0.
		if(cell >= 1000)
		{
			s_celltype = "Gb";
			cell /= 1024;
		}
		
		String s_wifitype = "Mb";
		if(wifi >= 1000)
		{
			s_wifitype = "Gb";
			wifi /= 1024;
		}
		
		String s_totaltype = "Mb";
		if(total >= 1000)
		{
			s_totaltype = "Gb";
			total /= 1024;
		}

	    // Shows one decimal with a leading space for non-negative values, so 7.06 shows as " 7.1".
	    updateViews.setTextViewText(R.id.tv_cell_cnt, String.format("% .1f", cell));
	    updateViews.setTextViewText(R.id.tv_wifi_cnt, String.format("% .1f", wifi));
	    updateViews.setTextViewText(R.id.tv_total_cnt, String.format("% .1f", total));

	    // Widget size options need API 16. The first id's minimum width decides the font size for
	    // every instance in this call.
	    if(appWidgetIds.length > 0 && Build.VERSION.SDK_INT >= 16)
	    {//если версия >= 4.1, получение размера виджета
	    	Bundle opts = appWidgetManager.getAppWidgetOptions(appWidgetIds[0]);
	    	int minWidth = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
	    	
	    	// Narrow widgets under 320 dp get 24sp counters, and wider ones get 38sp.
	    	if(minWidth < 320)
	    	{//узкий виджет - шрифт меньше
	    		updateViews.setTextViewTextSize(R.id.tv_cell_cnt, TypedValue.COMPLEX_UNIT_SP, 24f);
	    	    updateViews.setTextViewTextSize(R.id.tv_wifi_cnt, TypedValue.COMPLEX_UNIT_SP, 24f);
	    	    updateViews.setTextViewTextSize(R.id.tv_total_cnt, TypedValue.COMPLEX_UNIT_SP, 24f);
	    	}
	    	else
	    	{
	    		updateViews.setTextViewTextSize(R.id.tv_cell_cnt, TypedValue.COMPLEX_UNIT_SP, 38f);
	    	    updateViews.setTextViewTextSize(R.id.tv_wifi_cnt, TypedValue.COMPLEX_UNIT_SP, 38f);
	    	    updateViews.setTextViewTextSize(R.id.tv_total_cnt, TypedValue.COMPLEX_UNIT_SP, 38f);
	    	}
	    }
		
	    // Each label carries the unit chosen for its own counter.
	    updateViews.setTextViewText(R.id.tv_cell_summ, res.getString(R.string.wid_traf_cellular) + " (" + s_celltype + ")");
	    updateViews.setTextViewText(R.id.tv_wifi_summ, res.getString(R.string.wid_traf_wifi) + " (" + s_wifitype + ")");
	    updateViews.setTextViewText(R.id.tv_total_summ, res.getString(R.string.wid_traf_total) + " (" + s_totaltype + ")");
	    
		//к обновлению
	    pendingIntent = updateIntent(context);
	    // A root tap sends the update action with no mode extra and only triggers a redraw.
	    updateViews.setOnClickPendingIntent(R.id.l_root, pendingIntent);

	    //к приложению
	    pendingIntent = portalIntent(context);
	    // The go button goes through onReceive, which starts PortalActivity.
	    updateViews.setOnClickPendingIntent(R.id.btn_go, pendingIntent);
	    
	    //время обновления	    
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy", Locale.getDefault());   
		// Redraw time in the device locale.
		updateViews.setTextViewText(R.id.tv_time, sdfTime.format(new Date()));
    	
    	
		// Pushes the same views to every id given.
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
	}

//---------------------------------- вспомогательные callback'и ----------------------------------
	
	//сделать intent к update	
	private PendingIntent updateIntent(Context context)
	{
	    Intent intent = new Intent(context, TrafficBigProviderWhite.class);
	    intent.setAction("com.ixmeno.wifil.intents.UPDATE_BIG_WIDGET");
	    // Shares request code 99 with portalIntent, but the action differs, so the two
	    // PendingIntents do not collide.
	    return PendingIntent.getBroadcast(context, 99, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	
	//сделать intent к порталу	
	private PendingIntent portalIntent(Context context)
	{
	    Intent intent = new Intent(context, TrafficBigProviderWhite.class);
	    intent.setAction(actionWifiGo);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    return PendingIntent.getBroadcast(context.getApplicationContext(), 99, intent, PendingIntent.FLAG_IMMUTABLE);
	}

	//сделать intent к режиму	
	private PendingIntent modeIntent(Context context, int mode)
	{
	    Intent intent = new Intent(context, TrafficBigProviderWhite.class);
	    intent.setAction("com.ixmeno.wifil.intents.UPDATE_BIG_WIDGET");
	    intent.putExtra("title", mode);
	    // Request codes 100 to 103 keep the four mode intents separate, since PendingIntent
	    // matching ignores extras.
	    return PendingIntent.getBroadcast(context, mode + 100, intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
		
	
//---------------------------------- вспомогательные callback'и ----------------------------------

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Standard widget broadcasts reach onUpdate through the base class first, and refresh
		// below then redraws once more.
		super.onReceive(context, intent);

		String action = intent.getAction();
		
		// Covers a missing action and every action except the update action.
		if(TextUtils.isEmpty(action) || !action.equals("com.ixmeno.wifil.intents.UPDATE_BIG_WIDGET"))
		{
			if(actionWifiGo.equals(action))
			{
				if(SettingsCommon.bUseGoogleAnalytics)EventCollector.createGAEvent( "widgets", "trafcounter_go", "trafcounter: open portal", 1l);
				Intent portal = new Intent(context, PortalActivity.class);
				// A new task is required to start an activity from a receiver context.
				portal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(portal);
			}
		}	
		else
		{
			// An update broadcast with a title extra stores that mode, and one without it keeps
			// the current mode.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if(intent.hasExtra("title"))
			{//событие тапа
				Log.d("got extra title = " + intent.getIntExtra("title", -1));
				prefs.edit().putInt("mode", intent.getIntExtra("title", 0)).commit();
			}
		}
		
		// Any broadcast ends in a full redraw.
		refresh(context, intent.getBooleanExtra("force", false));
	}
	

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		super.onDeleted(context, appWidgetIds);
		// Clearing the flag lets the next onEnabled log an install again.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(installedKey, false).commit();
		
		if(SettingsCommon.bUseGoogleAnalytics)EventCollector.createGAEvent( "widgets", "delete", "traffic_big_w_delete", 1l);	//tracker delete
	}
}
