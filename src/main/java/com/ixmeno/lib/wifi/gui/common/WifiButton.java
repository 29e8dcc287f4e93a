/*
 * Drives a Wi-Fi toggle made of an image button, a background image and a label, found by id in
 * the activity. Each EWifiStatus maps to an icon, background, text and colour, all loaded once in
 * the constructor. While searching, a Timer posts icon frames to the UI thread every 500 ms and
 * switches to an eco icon when the battery check fails. Clicks on the icon or the label report the
 * current state to one listener, but only while the button is enabled.
 */
package com.ixmeno.lib.wifi.gui.common;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.service.BatteryUnit;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Кнопка WiFi с элементарной анимацией 
 */
public class WifiButton 
{
	//Графические ресурсы
	private ImageButton oImageButton;
	private ImageView oImageButtonBg;
	private TextView oTextView;
	private GrandActivityBase oActivity;
	
	//Описание графического ресурса
	private final static int nImageView = R.id.imgWifi;
	private final static int nImageViewBg = R.id.imgWifiBg;
	private final static int nTextView = R.id.tvWifi;
	
	//Графические ресурсы
	private final static int nDrawOff = R.drawable.button_wifi_off;
	private final static int nDrawOn = R.drawable.button_wifi_on;
	private final static int nDrawMid0 = R.drawable.button_wifi_searching0;
	private final static int nDrawMid1 = R.drawable.button_wifi_searching1;
	private final static int nDrawMid2 = R.drawable.button_wifi_searching2;
	private final static int nDrawMid3 = R.drawable.button_wifi_searching3;
	private final static int nDrawEco = R.drawable.button_wifi_econom;
	private Drawable oIconOff;
	private Drawable oIconOn;
	private Drawable oIconMid0;
	private Drawable oIconMid1;
	private Drawable oIconMid2;
	private Drawable oIconMid3;
	private Drawable oIconEco;

	//Работа с текстом
	private final static int nTextOff = R.string.wifi_off;
	private final static int nTextOn = R.string.wifi_on;
	private final static int nTextMidle = R.string.wifi_midle;
	private final static int nTextEco = R.string.wifi_eco;
	private String sOff;
	private String sOn;
	private String sMidle;
	private String sEco;

	//Цвета
	private final static int nColorOff = R.color.wifi_text_off;
	private final static int nColorOn = R.color.wifi_text_on;
	private final static int nColorMidle = R.color.wifi_text_midle;	
	private int nColOff;
	private int nColOn;
	private int nColMidle;
	
	/**
	 * Gates click forwarding only; state changes and redraws still happen while it is false.
	 */
	private boolean bEnabled = true;
	
	/**
	 * Set by the timer task when the battery check fails, so a later search redraw shows the eco
	 * text instead of the searching text.
	 */
	private boolean bEcoMode = false;
	
	private OnWifiButtonClickListener onClickListener;
	
	private View.OnClickListener onClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The listener receives the state shown at click time, not a next state, so the caller
			// decides the new state.
			if (onClickListener != null && bEnabled)
				onClickListener.onClick(eState);
		}
	};
	
	@SuppressLint("NewApi")
	public WifiButton(GrandActivityBase oActivity)
	{
		this.oActivity = oActivity;
		Resources oRes = oActivity.getResources();
		// From API 21 the two-argument getDrawable is called with a null theme, and the older
		// overload is used below that; the lint suppression covers this branch.
		final int nSdk = Build.VERSION.SDK_INT; 
		
		oBatteryUnit = new BatteryUnit(oActivity.getApplicationContext());
		
		// The activity's content view must already contain these ids, because a missing button or
		// label makes the listener setup below throw.
		oImageButton = (ImageButton) oActivity.findViewById(nImageView);
		oImageButtonBg = (ImageView) oActivity.findViewById(nImageViewBg);
		oTextView = (TextView) oActivity.findViewById(nTextView);
		
		//заранее грузим иконки кнопки (типа)
		if (nSdk >= 21)
		{
			oIconOff = oRes.getDrawable(nDrawOff, null);
			oIconOn = oRes.getDrawable(nDrawOn, null);
			oIconMid0 = oRes.getDrawable(nDrawMid0, null);
			oIconMid1 = oRes.getDrawable(nDrawMid1, null);
			oIconMid2 = oRes.getDrawable(nDrawMid2, null);
			oIconMid3 = oRes.getDrawable(nDrawMid3, null);
			oIconEco = oRes.getDrawable(nDrawEco, null);
		}
		else
		{
			oIconOff = oRes.getDrawable(nDrawOff);
			oIconOn = oRes.getDrawable(nDrawOn);
			oIconMid0 = oRes.getDrawable(nDrawMid0);
			oIconMid1 = oRes.getDrawable(nDrawMid1);
			oIconMid2 = oRes.getDrawable(nDrawMid2);
			oIconMid3 = oRes.getDrawable(nDrawMid3);
			oIconEco = oRes.getDrawable(nDrawEco);
		}
		
		//считываем текст с ресурсов
		sOff = oRes.getString(nTextOff);
		sOn = oRes.getString(nTextOn);
		sMidle = oRes.getString(nTextMidle);
		sEco = oRes.getString(nTextEco);
		
		//цвета
		nColOff = oRes.getColor(nColorOff);
		nColOn = oRes.getColor(nColorOn);
		nColMidle = oRes.getColor(nColorMidle);
		
		//обработка нажатий
		oImageButton.setOnClickListener(onClick);
		oTextView.setOnClickListener(onClick);
	}
	
	/**
	 * Перерисовывает состояние кнопки Wi-Fi
	 */
	private void renewState()
	{
		// Every branch stops the timer first, so at most one search timer exists; only the search
		// branch starts a new one.
		switch (eState)
		{
			case WS_SEARCH:
				stopMidTimer();
				// The search branch leaves the icon to the timer, whose first tick runs at once
				// because its delay is 0.
				oImageButtonBg.setBackgroundResource(R.drawable.searching_bg);
				oImageButtonBg.setAnimation(AnimationUtils.loadAnimation(oActivity, R.anim.btn_bg_anim));
				if (bEcoMode)
					oTextView.setText(sEco);
				else
					oTextView.setText(sMidle);
				oTextView.setTextColor(nColMidle);	
				startMidTimer();
				break;
			case WS_CONNECTED:
				stopMidTimer();
				oImageButton.setImageDrawable(oIconOn);
				// Connected and off use the colour resource id directly as the background and
				// clear the search animation.
				oImageButtonBg.setBackgroundResource(nColorOn);
				oImageButtonBg.setAnimation(null);
				oTextView.setText(sOn);
				oTextView.setTextColor(nColOn);
				break;
			case WS_OFF:
				stopMidTimer();
				oImageButton.setImageDrawable(oIconOff);
				oImageButtonBg.setBackgroundResource(nColorOff);
				oImageButtonBg.setAnimation(null);
				oTextView.setText(sOff);
				oTextView.setTextColor(nColOff);
				break;
			default:
				break;				
		}
	}//renewState()
	
	/**
	 * Переключение на следующее состояние
	 * OFF>>>>>>>SEARCH>>>>>>>ON
	 */
	public void nextState()
	{
		// Wraps CONNECTED back to OFF and always redraws; any other status is left as it is.
		switch (eState)
		{
			case WS_SEARCH:
				eState = IxmenoServiceBase.EWifiStatus.WS_CONNECTED;
				break;
			case WS_CONNECTED:
				eState = IxmenoServiceBase.EWifiStatus.WS_OFF;
				break;
			case WS_OFF:
				eState = IxmenoServiceBase.EWifiStatus.WS_SEARCH;
				break;
			default:
				break;				
		}	
		renewState();
	}//nextState()
	
	/**
	 * Разрешает или запрещает нажатие на кнопку Wi-Fi
	 */
	public void setEnabled(boolean bEnabled)
	{
		this.bEnabled = bEnabled;
	}
	
	/**
	 * Прямая установка состояния WiFi. Перерисовывает состояние WiFi, если
	 * оно изменилось.
	 * @param eState состояние Wi-Fi
	 */
	public void setState(IxmenoServiceBase.EWifiStatus eState)
	{
		// Equal states are skipped so that repeated search reports don't restart the timer and
		// animation. Because the constructor draws nothing, an initial setState(WS_OFF) leaves the
		// layout's own look in place.
		if (this.eState != eState)
		{
			this.eState = eState;
			renewState();
		}
	}
	
	/**
	 * Возвращает состояние Wi-Fi
	 */
	public IxmenoServiceBase.EWifiStatus getState()
	{
		return eState;
	}//getState()
	
	public void setOnClickListener(OnWifiButtonClickListener onWifiButtonClickListener)
	{
		onClickListener = onWifiButtonClickListener;
	}
	
	public static abstract class OnWifiButtonClickListener
	{
		public abstract void onClick(IxmenoServiceBase.EWifiStatus eOperation);
	}
	
	//Режим
	private IxmenoServiceBase.EWifiStatus eState = IxmenoServiceBase.EWifiStatus.WS_OFF;
	
	/**
	 * Runs on the Timer thread and posts its work to the UI thread. nCounter starts at -1 and is
	 * incremented before use, so ticks at 0, 500, 1000 and 1500 ms show frames 0 to 3, and the
	 * tick at 2000 ms wraps back to frame 0.
	 */
	private class MidTimerTask extends TimerTask 
	{
		private int nCounter = -1;
		public void run()
		{
			oActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// The state is checked again on the UI thread, so a tick queued before a
					// switch away from search changes nothing.
					if(eState == IxmenoServiceBase.EWifiStatus.WS_SEARCH)
					{
						// After a failed battery check the eco icon stays up and the timer stops,
						// so frames freeze until search is left and entered again.
						if(!oBatteryUnit.isOk())
						{
							oImageButton.setImageDrawable(oIconEco);
							if (!bEcoMode)
								bEcoMode = true;
							stopMidTimer();
							oTextView.setText(sEco);
						}
						else
						{
							if (bEcoMode)
								bEcoMode = false;
							nCounter++;
							switch(nCounter)
							{
								case 0: oImageButton.setImageDrawable(oIconMid0); break;
								case 1: oImageButton.setImageDrawable(oIconMid1); break;
								case 2: oImageButton.setImageDrawable(oIconMid2); break;
								case 3: oImageButton.setImageDrawable(oIconMid3); nCounter = -1; break; 
							}
						}
					}
				}
			});
		}//run()
	}//class      

	/**
	 * Период смены кадров анимации поиска в миллисекундах.
	 */
	private static final long UPDATE_TIMER = 500;
	/**
	 * Таймер анимации поиска
	 */
	private Timer oMidTimer;  
	/** stops the search animation; the screen calls it when it is destroyed */
	public void stopMidTimer()
	{
		if (oMidTimer!=null)
		{
			oMidTimer.cancel();
			oMidTimer = null;
		}
	}//stopMidTimer()
	/**
	 * A new Timer is created each time because a cancelled Timer cannot schedule again; callers
	 * stop the old one first.
	 */
	private void startMidTimer()
	{
		oMidTimer = new Timer();
		oMidTimer.schedule(new MidTimerTask(), 0, UPDATE_TIMER);
	}//startMidTimer()
	
    private BatteryUnit oBatteryUnit;

  /**
   * One Animation instance drives both the icon and its background, so the two move in step.
   */
  public void startStartAnimation()
  {
	  Animation oAnim = AnimationUtils.loadAnimation(oActivity, R.anim.btn_main_start);
	  oImageButton.startAnimation(oAnim);
	  oImageButtonBg.startAnimation(oAnim);
  }
  
  public void startFinishAnimation()
  {
	  
  }

}//class WifiButton
