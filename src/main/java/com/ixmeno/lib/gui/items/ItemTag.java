/*
 * A plain holder for what a list row's handlers need: its root view and holder, the item, its type
 * and kind, a key, and two numbers. The constructor sets every field, and all fields stay public
 * and can be changed later.
 */
package com.ixmeno.lib.gui.items;

import android.view.View;

/** тэг вью строки списка */
public class ItemTag
{
	public View oRoot;
	public Object oViewHolder;
	public Object oExtra;
	public int nType;
	public Item oItem;
	public String sKind;
	public String sKey;
	public long nValue1;
	public long nValue2;

	public ItemTag(View oRoot, Object oViewHolder, Object oExtra, int nType, Item oItem, String sKind, String sKey, long nValue1, long nValue2)
	{
		this.oRoot = oRoot;
		this.oViewHolder = oViewHolder;
		this.oExtra = oExtra;
		this.nType = nType;
		this.oItem = oItem;
		this.sKind = sKind;
		this.sKey = sKey;
		this.nValue1 = nValue1;
		this.nValue2 = nValue2;
	}
}
