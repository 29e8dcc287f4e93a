/*
 * Maps a permission name to the title, text and icon resource ids of its row in the permissions
 * dialog. Location, phone state, storage and camera each have their own strings and share one
 * icon. Any other name leaves all three fields at 0.
 */
package com.ixmeno.lib.wifi.permissions;

import com.ixmeno.lib.wifi.R;

public class PermissionsListItem
{

    public int nResIcon;
    public int nResText;
    public int nResTitle;

    public PermissionsListItem(String sPermission)
    {
	// The checks are separate ifs rather than else-ifs. The permission names all differ, so at
	// most one branch sets the fields.
	if (sPermission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION))
	{
	    nResTitle = R.string.permissions_tile_location;
	    nResText = R.string.permissions_text_locaton;
	    nResIcon = R.drawable.ic_jog_dial_answer;
	}

	if (sPermission.equals(android.Manifest.permission.READ_PHONE_STATE))
	{
	    nResTitle = R.string.permissions_tile_phone;
	    nResText = R.string.permissions_text_phone;
	    nResIcon = R.drawable.ic_jog_dial_answer;
	}

	if (sPermission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
	{
	    nResTitle = R.string.permissions_tile_storage;
	    nResText = R.string.permissions_text_storage;
	    nResIcon = R.drawable.ic_jog_dial_answer;
	}

	if (sPermission.equals(android.Manifest.permission.CAMERA))
	{
	    nResTitle = R.string.permissions_tile_camera;
	    nResText = R.string.permissions_text_camera;
	    nResIcon = R.drawable.ic_jog_dial_answer;
	}
    }

}
