package com.ixmeno.lib.wifi.gui.common;

/**
 * Интерфейс обработки Progress Bar в активити
 */
public interface IActivityPB
{
	/**
	 * Установка Progress Bar в старне на карте.
	 * @param nState: -1 - неопределенное, 0 - не дорисовывается, 1 - дорисовка 100%, 2..99 - процент дорисовки.</br>
	 */
	public void setMapPB(int nState);
	
	/**
	 * Запуск и остановка Progress Bar в панели отзывов 
	 */
	public void setReviewsPB(boolean bIsWait);
}
