/*
 * Supplies permission rows to a list: add filters and stores the items, and getView inflates or
 * reuses a row and fills its icon, title and text.
 */
package com.ixmeno.lib.wifi.permissions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;

import java.util.ArrayList;

/**
 * Rows of the permission dialog: icon, title and text of each asked permission. A permission
 * without a row of its own (all ids 0, e.g. fine location next to coarse) is not listed.
 */
public class PermissionsListAdapter extends BaseAdapter
{
    private final ArrayList<PermissionsListItem> oItems = new ArrayList<PermissionsListItem>();

    public void add(PermissionsListItem oItem)
    {
	// Items with title 0 are dropped; the list is refreshed either way.
	if (oItem.nResTitle != 0) oItems.add(oItem);
	notifyDataSetChanged();
    }

    @Override
    public int getCount() { return oItems.size(); }

    @Override
    public PermissionsListItem getItem(int nPos) { return oItems.get(nPos); }

    @Override
    public long getItemId(int nPos) { return nPos; }

    @Override
    public View getView(int nPos, View oView, ViewGroup oParent)
    {
	// A recycled row is reused, and all three fields are set again below, so no text or icon from
	// an earlier item stays visible.
	if (oView == null)
	    oView = LayoutInflater.from(oParent.getContext()).inflate(R.layout.item_permission, oParent, false);
	PermissionsListItem oItem = oItems.get(nPos);
	((ImageView) oView.findViewById(R.id.permission_icon)).setImageResource(oItem.nResIcon);
	((TextView) oView.findViewById(R.id.permission_title)).setText(oItem.nResTitle);
	((TextView) oView.findViewById(R.id.permission_text)).setText(oItem.nResText);
	return oView;
    }
}
