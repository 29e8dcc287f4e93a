package com.ixmeno.lib.gui.common;

import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.items.Item;

public interface IActivity3ListView {
	public void refresh();
	public void clear();
	public void add(Item oItem);
	public void addOrReplace(Item oItem);
	public void insertOrReplace(int nIndex, Item oItem);
	public Item.OnClickListener getListViewItemClickListener();
	public Item.OnLongClickListener getListViewItemLongClickListener();
	public ImageCollection getRequestedImages();
	public int  getListViewSize();
	public boolean getImagesOn();
}
