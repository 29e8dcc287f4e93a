/*
 * Popup menu built from parallel arrays: one inflated row per text, tagged with its id and marked
 * selected when that id equals nCurId, with separators only between rows. The window measures
 * itself during construction. A row click dismisses the window before reporting the clicked view,
 * whose tag holds the item id.
 */
package com.ixmeno.lib.wifi.gui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;

public class MenuPopupWindow extends PopupWindow
{
	private LayoutInflater oInflater;
	private View oMenuView;
	private LinearLayout oMenuLV;
	private int nHeight;
	private OnClick onClick;
	
	public static abstract class OnClick
	{
		public abstract void onClick(View v);
	}
	
	/**
	 * A callback must be set through setOnClick before any row is clicked, because it is called
	 * without a null check.
	 */
	private View.OnClickListener listener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			dismiss();
			onClick.onClick(v);
		}
	};
	
	/**
	 * aItemId, and aItemText2 when it is not null, must be at least as long as aItemText, since
	 * the index i walks all of them together.
	 */
	public MenuPopupWindow(Context oContext, int nMenuLayout, int nItemLayout, String[] aItemText, String aItemText2[], int[] aItemId, int nCurId)
	{
		super(oContext);
		oInflater = (LayoutInflater) oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		oMenuView = oInflater.inflate(nMenuLayout, null);
		oMenuLV = (LinearLayout)oMenuView.findViewById(R.id.list);
		int i = 0;
		for(String sItem : aItemText)
		{
			View oMenuItem = oInflater.inflate(nItemLayout, null);
			oMenuItem.setTag(aItemId[i]);
			((TextView)oMenuItem.findViewById(R.id.tv1)).setText(sItem);
			if(aItemText2!=null) ((TextView)oMenuItem.findViewById(R.id.tv2)).setText(aItemText2[i]);
			oMenuItem.setSelected(aItemId[i]==nCurId);
			oMenuItem.setOnClickListener(listener);
			oMenuLV.addView(oMenuItem);
			// разделитель только между пунктами
			if(i<aItemText.length - 1)
			{
				oMenuLV.addView(oInflater.inflate(R.layout.menu_item_sep, null));
			}
			i++;
		}//for
		setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setContentView(oMenuView);
		oMenuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		nHeight = oMenuView.getMeasuredHeight();
	}//MenuPopupWindow()
	
	public int getMenuHeight()
	{
		return nHeight;
	}
	
	public void setOnClick(OnClick listener)
	{
		onClick = listener;
	}
	
}
