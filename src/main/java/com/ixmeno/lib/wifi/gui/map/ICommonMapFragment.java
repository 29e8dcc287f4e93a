package com.ixmeno.lib.wifi.gui.map;

import android.os.Bundle;

import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.wifi.utils.map.Point;

import org.json.JSONObject;

/** Общий интерфейс для взаимодействия с фрагментом карты. */
public interface ICommonMapFragment
{

	void showMenu();

	void setMyLocationReset();

	/**
	 * Takes a map type code.
	 */
	void setMapType(int nType);

	/**
	 * Restores the map from a bundle in the form getState writes.
	 */
	void setState(Bundle oState);

	/**
	 * Writes the state into the supplied bundle instead of returning a new one.
	 */
	void getState(Bundle oState);

	/** установить точку, информация которой будет показана при первой инициализации */
	void setPointToShow(Bundle oPoint);

	/** скрываем выноску с информацией о точке */
	void hideInfoWindow();

	/** показываем себя */
	void show();

	/** Закрываем себя */
	void hide();

	void destroy();

	/** установить виды точек, котроые будет показывать */
	void setPointShowType(int nMode);

	/** вставляет изображение в последний показанный отзыв */
	void injectLastReviewImage(ImageCollection oImages);

	/** вставляет профиль юзера в мапу */
	void injectProfile(JSONObject oProfile);

	/**
	 * Receives a JSON result to show on the map.
	 */
	void injectSquare(JSONObject oResult);

	/** строим маршрут до точки */
	void createRouteToPoint(Point oPoint);

}
