/*
 * Maps item type numbers to the factories that rebuild them, and to compact view-type indexes for
 * list adapters. Indexes are given in registration order and kept when a type is registered again,
 * so they always stay within 0..count-1.
 */
package com.ixmeno.lib.gui.items;

import android.os.Bundle;
import android.util.SparseArray;
import android.util.SparseIntArray;

/** реестр фабрик итемов по типам; тип итема переводится в номер вида для адаптера */
public class ItemFactory
{
	private static final SparseArray<IItemFactory> oFactories = new SparseArray<IItemFactory>();
	private static final SparseIntArray oViewTypes = new SparseIntArray();

	public static void addItem(int nType, IItemFactory oFactory)
	{
		// Only new types get an index: registering 5 and then 9 gives 0 and 1, and registering 5
		// again swaps its factory but keeps index 0.
		if (oFactories.indexOfKey(nType) < 0) oViewTypes.put(nType, oViewTypes.size());
		oFactories.put(nType, oFactory);
	}

	/** итем из состояния getState(), по типу "i_eType" */
	public static Item create(Bundle oItem)
	{
		IItemFactory oFactory = oFactories.get(oItem.getInt("i_eType"));
		// Unknown or missing types give null.
		return oFactory == null ? null : oFactory.create(oItem);
	}

	public static int getItemTypesCount()
	{
		// At least 1, since a list adapter must report at least one view type, even before any
		// type is registered.
		return Math.max(1, oViewTypes.size());
	}

	/** номер вида (0..getItemTypesCount()-1) для типа итема */
	public static int getItemViewType(int nType)
	{
		// Types that were never registered share index 0.
		return oViewTypes.get(nType, 0);
	}
}
