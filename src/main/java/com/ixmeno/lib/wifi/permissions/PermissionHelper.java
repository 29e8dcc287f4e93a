package com.ixmeno.lib.wifi.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for work with permissions. Used in android >= 6.0
 */
public class PermissionHelper {

    /** Preference key of the first permission request. */
    private static final String FIRST_START = "permission_first_start";

    /**
     * Context of the app.
     */
    private Context oContext = null;

    /**
     * Activity, which send permission ARRAY request.
     */
    private Activity oGrandActivity;
    
    /**
     * This is set only by the Activity constructor. requestPermissionsArray writes to it, so that
     * method needs a helper built from an Activity.
     */
    private SharedPreferences sPref;
    
    /**
     * Constructor of Permission Helper with Context parametr.
     *
     * @param oContext Activity Context
     */
    public PermissionHelper(Context oContext) {
	this.oContext = oContext;
    }

    /**
     * Constructor of Permission Helper with Activity parametr.
     *
     * @param oActivity Activity
     */
    public PermissionHelper(Activity oActivity) {
	oGrandActivity = oActivity;
	sPref = oGrandActivity.getSharedPreferences("kstr", Context.MODE_PRIVATE);
    }

    public boolean requestPermissionsArray(String[] permissionsArray, String tag){
	// Temporary array to save permissions, that app can not get
	ArrayList<String> tempArray = new ArrayList<>();
	// Array of permissions, that need to be asked
	String[] checkedArray;
	// Checking permissions, that are unable to get
	for (String permission : permissionsArray) {
	    if (oGrandActivity != null) { 
		// && binds tighter than ||. A permission is queued when it is not granted and either the
		// system wants a rationale shown or this is the first request of the process. A denied
		// permission with no rationale is skipped after the first call.
		if (ContextCompat.checkSelfPermission(oGrandActivity, permission) != PackageManager.PERMISSION_GRANTED 
			&& ActivityCompat.shouldShowRequestPermissionRationale(oGrandActivity, permission) || (ContextCompat.checkSelfPermission(oGrandActivity, permission) != PackageManager.PERMISSION_GRANTED 
			&& CommonData.bPermissionFirstStart)){
		    tempArray.add(permission);
		}
	    }
	}
	// Inserting all values into an array
	checkedArray = new String[tempArray.size()];
	// The list is copied into a String[] because the intent extra is read back as a string array.
	int i = 0;
	for (String string : tempArray) {
	    checkedArray[i] = string;
	    i++;
	}
	// Start the permission activity
	if (checkedArray.length > 0) {
	    Intent intent = new Intent(oGrandActivity, PermissionActivity.class);
	    intent.putExtra(CommonData.EXTRA_PERMISSION_CODE, CommonData.ARRAY_REQUEST_CODE);
	    intent.putExtra(CommonData.EXTRA_PERMISSION_NAME_ARRAY, checkedArray);
	    intent.putExtra(CommonData.EXTRA_PERMISSION_TAG, tag);
	    oGrandActivity.startActivityForResult(intent, CommonData.ACTIVITY_REQUEST_CODE);
	}

        // The flag is cleared after every call, even when nothing was asked. Only the first call
        // in a process treats not-yet-asked permissions as askable.
        CommonData.bPermissionFirstStart = false;
	SharedPreferences.Editor sPrefEdt = sPref.edit();
	sPrefEdt.putBoolean(FIRST_START, CommonData.bPermissionFirstStart);
	sPrefEdt.commit();
	// true when the permission screen was opened
	return checkedArray.length > 0;
    }

    /**
     * Below API 23 permissions are granted at install time, so the result stays true. oContext is
     * used if present, otherwise the Activity.
     */
    public boolean isPermissionGranted(String permissionName) {
	// Boolean answer of the permission
	boolean bGranted = true;
	// Checking permission on OS API LEVEL >= 23
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    if (oContext != null) {
		bGranted = ContextCompat.checkSelfPermission(oContext, permissionName) == PackageManager.PERMISSION_GRANTED;
	    } else {
		bGranted = ContextCompat.checkSelfPermission(oGrandActivity, permissionName) == PackageManager.PERMISSION_GRANTED;

	    }

	}
	return bGranted;
    }
    
    /**
     * response is a JSON object mapping permission names to booleans. Malformed JSON or a missing
     * key yields false.
     */
    public boolean getPermissionFromResponce(String response, String permissionName) {
	
	JSONObject jObject;
	boolean bRes = false;
	
	try {
	    jObject = new JSONObject(response);
	    bRes = jObject.getBoolean(permissionName);
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return bRes;
    }

}
