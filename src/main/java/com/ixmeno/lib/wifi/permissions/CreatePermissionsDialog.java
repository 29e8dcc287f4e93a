/*
 * Shows a dialog that cannot be cancelled and that lists the permissions about to be requested.
 * Each row of the list is built from a PermissionsListItem. The permission names travel in the
 * fragment arguments, so an instance the system recreates through the empty constructor can
 * rebuild the same list. The listener lives only in a field and must be set with setClickListener
 * before a button is pressed. Next calls onNextClick and then closes the dialog. Details makes the
 * list visible, hides its own button and calls onDetailsClick.
 */
package com.ixmeno.lib.wifi.permissions;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;

public class CreatePermissionsDialog extends DialogFragment
{

    public interface PermissionsDialogListener
    {
	public void onDetailsClick();

	public void onNextClick();
    }

    private String[] permissionsArray;
    private PermissionsDialogListener mCallbacks;
    private PermissionsListAdapter oAdapter;
    private ListView oListView;

    public CreatePermissionsDialog()
    {
	// the system recreates the dialog through this constructor: the permissions come back with the arguments
    }

    /**
     * The array is stored under "permissions". initListView reads it back from the arguments, not
     * from the field.
     */
    public CreatePermissionsDialog(String[] permissonsArray)
    {
	permissionsArray = permissonsArray;
	Bundle args = new Bundle();
	args.putStringArray("permissions", permissonsArray);
	setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
	// Removes the title bar and makes the window background transparent before the content view is
	// returned.
	Window window = getDialog().getWindow();
	window.requestFeature(Window.FEATURE_NO_TITLE);
	window.setBackgroundDrawable(new ColorDrawable(0));
	setCancelable(false);
	View v = inflater.inflate(R.layout.create_permissions_dialog, container);
	TextView title = (TextView) v.findViewById(R.id.permissions_dialog_title);
	title.setText(R.string.app_name);
	TextView tv_preview = (TextView) v.findViewById(R.id.permissions_preview_text);
	tv_preview.setText(R.string.permissions_text_preview);
	// The adapter has to exist before initListView, because initListView fills it.
	oAdapter = new PermissionsListAdapter();
	initListView();
	oListView = (ListView) v.findViewById(R.id.permissions_listview);
	oListView.setAdapter(oAdapter);
	Button btnNext = (Button) v.findViewById(R.id.permissions_dialog_btn_next);
	btnNext.setOnClickListener(new Button.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		mCallbacks.onNextClick();
		dismiss();
	    }
	});
	final Button btnDetails = (Button) v.findViewById(R.id.permissions_dialog_btn_details);
	btnDetails.setOnClickListener(new Button.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
		oListView.setVisibility(View.VISIBLE);
		// INVISIBLE hides the button but keeps its space in the layout.
		btnDetails.setVisibility(View.INVISIBLE);
		mCallbacks.onDetailsClick();
	    }
	});
	return v;
    }

    private void initListView()
    {
	permissionsArray = getArguments().getStringArray("permissions");

	// Adds one row per name, in array order. A permission that PermissionsListItem does not know
	// still gets an item, with all its resource ids left at 0.
	for (String permission : permissionsArray)
	{
	    oAdapter.add(new PermissionsListItem(permission));
	}
    }

    /**
     * Returns this, so it can be chained onto the constructor, e.g. new
     * CreatePermissionsDialog(arr).setClickListener(l).
     */
    public CreatePermissionsDialog setClickListener(PermissionsDialogListener mCallbacks)
    {
	this.mCallbacks = mCallbacks;
	return this;
    }

}
