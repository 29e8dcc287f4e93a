package com.ixmeno.lib.gui.common;

public interface IActivitySearch {
	/**
	 * Search calls this only while connected, after hiding the keyboard.
	 */
	public void onSearchClick(String sSearch);
}
