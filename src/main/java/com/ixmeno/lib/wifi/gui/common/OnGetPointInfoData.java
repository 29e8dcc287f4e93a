package com.ixmeno.lib.wifi.gui.common;

import android.graphics.Bitmap;

public interface OnGetPointInfoData
{
	public void onGetInfo(String sPoint, Bitmap oPointIcon);
}
