package com.ixmeno.lib.gui.common.google;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.ixmeno.lib.R;
import com.ixmeno.lib.gui.common.IActivity2GetPicture;
import com.ixmeno.lib.utils.Log;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Abstract representant of the grand activity, which can obtain images from the 
 * device camera or gallery, chosen via the context menu
 */
abstract public class GrandActivity2GetPicture extends GrandActivity1Connection implements IActivity2GetPicture
{
	/**
	 * ECM_PICTURE_GETTER is set just before showContextMenu and reset once the menu is inflated,
	 * so only that one menu gets the image items.
	 */
	private enum EContextMenuType {ECM_PICTURE_GETTER, ECM_NONE};
	private EContextMenuType eContextMenuType = EContextMenuType.ECM_NONE;
	
	/** path to the capture images from camera */
	private String ga_sCameraPath;
	
	/** time of the capture images from camera */
	private long ga_nCaptureTime;
	
	/** is camera application available */
	protected boolean ga_bCameraAvailable = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Checked once per creation; it decides whether getPictureWithSelector shows the menu or
		// goes straight to the gallery.
		ga_bCameraAvailable = isIntentAvailable(MediaStore.ACTION_IMAGE_CAPTURE);
		super.onCreate(savedInstanceState);
	}


	/**
	 * Save current objects states
	 * @param oState
	 */
	@Override
	protected void onGetState(Bundle oState)
	{
		// Kept across recreation, so onActivityResult can still report the camera file and its
		// capture time.
		oState.putString("ga_sCameraPath", ga_sCameraPath);
		oState.putLong("ga_nCaptureTime", ga_nCaptureTime);
		super.onGetState(oState);
	}

	
	/** {@inheritDoc} */
	@Override
	protected void onSetState(Bundle oState)
	{
		ga_sCameraPath = oState.getString("ga_sCameraPath");
		ga_nCaptureTime = oState.getLong("ga_nCaptureTime");
		super.onSetState(oState);
	}
	
	
	/**  {@inheritDoc} */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		switch(eContextMenuType) {
			case ECM_PICTURE_GETTER:
				menu.clear();
				MenuInflater inflater = getMenuInflater();				
				inflater.inflate(R.menu.context_menu_get_image, menu);
				menu.setHeaderTitle(R.string.menu_get_image);
				eContextMenuType = EContextMenuType.ECM_NONE;
				break;
			case ECM_NONE:
				break;
		}
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	
	/** {@inheritDoc} */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int nId = item.getItemId();
		
		if (nId == R.id.cm_camera) {
			getPictureFromCamera();
		} else if (nId == R.id.cm_memory) {
			getPictureFromDevice();
		}
		
		return super.onContextItemSelected(item);
	}

	
	/**  {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// A gallery result needs the returned Uri. The camera branch below needs no data, because
    	// the image was written to the EXTRA_OUTPUT path.
    	if (requestCode == (R.id.result_select_picture & 0xffff) && data!=null) {
    		String sImagePath = null;
    			//RESULT FROM GALLERY APPLICATION
				try {
	                Uri selectedImageUri = data.getData();
					sImagePath = getPath(selectedImageUri);
				} catch (Exception e) {
					Log.e(e.getMessage());
					e.printStackTrace();
					
				}
                if (sImagePath != null) {
                	onContentPicked(sImagePath, ga_nCaptureTime);
                }
    	} else if (requestCode == (R.id.result_camera_get_picture & 0xffff)) {
    			//RESULT FROM CAMERA
			onContentPicked(ga_sCameraPath, ga_nCaptureTime);
			Log.d("CAMERA RESULT");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
    
    
    /**
     * Run new image obtaining dialod
     * @param oView
     */
    protected void getPictureWithSelector(View oView)
    {
    	if (ga_bCameraAvailable) {
	    	registerForContextMenu(oView);
	    	eContextMenuType = EContextMenuType.ECM_PICTURE_GETTER;
	    	oView.showContextMenu();
    	} else {
    		getPictureFromDevice();
    	}
    }

    
    /** 
     * run gallery and select imgae
     */
    protected void getPictureFromDevice()
	{
    	// This value marks a gallery pick, as onContentPicked documents. A camera pick passes the
    	// current time in milliseconds.
    	ga_nCaptureTime = 2000;
    	Intent oIntent = new Intent(Intent.ACTION_GET_CONTENT);
        oIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(oIntent, "Select Picture"), (R.id.result_select_picture & 0xffff));
	}


    /**
     * Capture new image
     */
    protected void getPictureFromCamera()
	{
    	// Taken before the camera starts, so the picked file can be compared with this time.
    	ga_nCaptureTime = getCaptureTime();
    	
    	// The external cache is preferred and the internal cache is the fallback. If neither is
    	// writable, nothing is launched.
    	File usedCachePath = getExternalCacheDirectory();
    	if (usedCachePath == null) {
    		usedCachePath = getInternalCacheDirectory();
    	}
    	if (usedCachePath != null) {
		    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(usedCachePath));
		    
		    ga_sCameraPath = usedCachePath.getPath();
		    // mkdirs leaves a directory at this path. Deleting it frees the path, so the camera
		    // app can write the image file there.
		    usedCachePath.delete();
		    startActivityForResult(takePictureIntent, (R.id.result_camera_get_picture & 0xffff));
    	}
	}

    
    /**
     * Get time of capture an image from CAMERA - to verify if it was captured now
     * @return
     */
    private long getCaptureTime()
    {
    	return new Date().getTime();
    }
    

    /** 
     * @return File object "photo.jpg" in the internal cache directory, where the camera app
     * puts the captured image, or null if it can't be written
     */
    private File getInternalCacheDirectory()
    {
    	File path = new File(getCacheDir(), "photo.jpg");
    	// mkdirs creates photo.jpg itself as a directory, and canWrite then tests that directory.
    	if ( !path.exists() ) path.mkdirs();
    	return path.canWrite() ? path : null;
    }

    
    /** 
     * @return File object "photo.jpg" in Android/data/PACKAGENAME/cache on the external storage,
     * where the camera app puts the captured image, or null if the storage is not mounted
     * or the file can't be written
     */
    private File getExternalCacheDirectory()
    {
    	File path = null;
    	
    	if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
    		path = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/cache/photo.jpg");
    		if ( !path.exists() ) path.mkdirs();
    		if ( !path.canWrite() ) path = null;
    	}    	
    	
    	return path;
    }
    
    
    /** 
     * get picture path from uri, received from the gallery 
     * @param uri
     * @return
     */
    @SuppressWarnings("deprecation")
    @Override
	public final String getPath(Uri uri)
    {
    	String o_return = null;
		String[] projection = { MediaStore.Images.Media.DATA };
    	// Below API 11 managedQuery is used. Above it, loadInBackground is called directly and
    	// runs synchronously on this thread.
    	if (Build.VERSION.SDK_INT < 11) {
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// -1 means the provider has no DATA column. The method then returns null, and
			// onActivityResult skips the pick.
			if (column_index!=-1) {
				cursor.moveToFirst();
				o_return = cursor.getString(column_index);
			}
			cursor.close();
    	} else {
			CursorLoader cursorLoader = new CursorLoader(this.getBaseContext(), uri, projection, null, null, null);
			Cursor cursor = cursorLoader.loadInBackground();
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index!=-1) {
				cursor.moveToFirst();
				o_return = cursor.getString(column_index);
			}
			cursor.close();
		}
    	return o_return;
    }

    
    /** check if application is available
     * @param action
     * @return
     */
    public boolean isIntentAvailable(String action) {
        final PackageManager packageManager = getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY counts only activities that accept an implicit intent in the default
        // category.
        return list.size() > 0;
    }
    
    
    /**
     * New image picked 
     * @param sPath - path to the file of the picture
     * @param nCaptureTime - time of capture with camera or 2000 if it was from gallery
     */
    protected void onContentPicked(String sPath, long nCaptureTime)
    {
    }
}
