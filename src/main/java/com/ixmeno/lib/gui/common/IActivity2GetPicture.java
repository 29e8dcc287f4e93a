package com.ixmeno.lib.gui.common;

import android.net.Uri;

public interface IActivity2GetPicture {
	/** Функция обработки полученного после выбора в галерее изображения
	 */
	public String getPath(Uri oUri);
}
