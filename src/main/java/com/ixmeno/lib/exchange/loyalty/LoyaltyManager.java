/*
 * Counts days from the first start toward a reward. The start time is stored once in private
 * preferences, and getLeft derives the days left from it on every call. While days remain, the
 * constructor arms a daily inexact alarm to LoyaltyAlarmReceiver, first firing one day after the
 * start. A listener added once the count has reached zero is shown the alert at once. There is one
 * instance per process, holding the application context.
 */
package com.ixmeno.lib.exchange.loyalty;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieDrawable;
import com.ixmeno.lib.R;
import com.ixmeno.lib.utils.Dates;

import java.util.ArrayList;
import java.util.List;

/**
 * Программа лояльности: отсчёт дней с первого запуска до награды (премиум). Пока награда не
 * достигнута, раз в день срабатывает напоминание LoyaltyAlarmReceiver; когда награда ждёт,
 * слушатели (кнопка меню) показывают анимацию.
 */
public class LoyaltyManager
{
	public interface Listener
	{
		void hideAlert();
		void showAlert();
		void refreshIcon();
		boolean isInteractive();
		void onFragmentAttached(Fragment oFragment);
	}

	/**
	 * Days needed to reach the reward.
	 */
	private static final int TOTAL = 7;
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 86400000L;

	private static LoyaltyManager oSelf;
	private final Context oContext;
	private final SharedPreferences oData;
	private final List<Listener> vListeners = new ArrayList<Listener>();

	public static synchronized LoyaltyManager getInstance(Context oContext)
	{
		if (oSelf == null)
			oSelf = new LoyaltyManager(oContext.getApplicationContext());
		return oSelf;
	}

	private LoyaltyManager(Context oContext)
	{
		this.oContext = oContext;
		oData = oContext.getSharedPreferences("ixmeno_loyalty", Context.MODE_PRIVATE);
		// Written only when absent, so later starts keep counting from the very first one.
		if (!oData.contains("nStart"))
			oData.edit().putLong("nStart", Dates.getTimeNow()).apply();
		if (getLeft() > 0)
		{
			// The same request code and FLAG_UPDATE_CURRENT reuse one pending intent, so each new
			// instance replaces the alarm instead of adding a second one.
			PendingIntent oAlarm = PendingIntent.getBroadcast(oContext, 0, new Intent(oContext, LoyaltyAlarmReceiver.class),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) oContext.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC,
					oData.getLong("nStart", 0) + DAY, DAY, oAlarm);
		}
	}

	public int getTotal()
	{
		return TOTAL;
	}

	/** дней до награды; 0 - награда ждёт */
	public int getLeft()
	{
		// Integer division drops partial days: a start 3.5 days ago gives 7 - 3 = 4, and after 8
		// days 7 - 8 = -1 is clamped to 0. A clock moved back by more than a day makes the elapsed
		// value negative and gives more than 7.
		return (int) Math.max(0, TOTAL - (Dates.getTimeNow() - oData.getLong("nStart", 0)) / DAY);
	}

	public void addListener(Listener oListener)
	{
		vListeners.add(oListener);
		// A listener that arrives after the count has ended still gets the alert immediately.
		if (getLeft() == 0)
			oListener.showAlert();
	}

	public void removeListener(Listener oListener)
	{
		vListeners.remove(oListener);
	}

	/** значок: повторяется без конца */
	public LottieDrawable getMainAnimation()
	{
		LottieDrawable oDrawable = animation(R.raw.loyalty_main);
		oDrawable.setRepeatCount(LottieDrawable.INFINITE);
		return oDrawable;
	}

	/** "награда ждёт": играет один раз */
	public LottieDrawable getAlertAnimation()
	{
		return animation(R.raw.loyalty_alert);
	}

	private LottieDrawable animation(int nRawId)
	{
		LottieDrawable oDrawable = new LottieDrawable();
		// Loads the animation synchronously on the calling thread.
		oDrawable.setComposition(LottieCompositionFactory.fromRawResSync(oContext, nRawId).getValue());
		return oDrawable;
	}
}
