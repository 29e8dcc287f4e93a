// Stand-in for Google Play services Maps' SupportMapFragment, on the support-library
// Fragment its host (a support FragmentActivity) uses: its view is an empty frame that holds the
// stand-in GoogleMap's info window, and getMap() hands out that map once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment
{
	private GoogleMap oMap;

	@Override
	public View onCreateView(LayoutInflater oInflater, ViewGroup oContainer, Bundle savedInstanceState)
	{
		FrameLayout oView = new FrameLayout(getActivity());
		oMap = new GoogleMap(oView);
		return oView;
	}

	public GoogleMap getMap()
	{
		return oMap;
	}
}
