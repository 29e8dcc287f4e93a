/*
 * Lets the user attach photos to their own review and pick an avatar for it. A click on the add
 * button or the avatar records the clicked view's id in nPressedBtn and opens a chooser that
 * offers both a gallery pick and a camera capture, started from the parent's activity. gotImage
 * takes the returned Intent, turns it into a Bitmap and stores it in the parent's review, either
 * as the icon or as an image with a thumbnail. refreshThumbs then matches the image row's child
 * buttons to the review's stored thumbnails. A click on a thumbnail button deletes the matching
 * image. nPressedBtn is the only link between a click and its later result.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.utils.map.Review;

import java.io.File;

/**
 * Форма заполнения отзыва пользователя. Фрагмент для работы с фотографиями
 *
 */
@SuppressLint("ValidFragment")
public class MyReviewImagesFragment
{
	/**
	 * Fallback thumbnail edge in pixels, used when the image row reports a height of 0, as it does
	 * before layout.
	 */
	private static final int THUMB_DEFAULT_SIZE = 128;
	private MyReviewFragment oParent;
	private Context oContext;
	private LinearLayout oView;
	/**
	 * Written by both listeners and read by gotImage, which uses it to choose between the avatar
	 * and a review image, so it must still hold the id of the last click when the result arrives.
	 */
	private int nPressedBtn;
	private ImageView oMyAvatar;
	private static String mTempFileName;
	
	/** Обработчик нажатия кнопки "добавить картинку"*/
	private View.OnClickListener onAddClickListener = new View.OnClickListener()
	{
		
		public void onClick(View v)
		{
			// Stored before the chooser starts because the picked image only comes back later,
			// through gotImage.
			nPressedBtn = v.getId();		
			Intent pickIntent = new Intent();
			pickIntent.setType("image/*");
			pickIntent.setAction(Intent.ACTION_GET_CONTENT);
			Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
			String pickTitle = oContext.getResources().getString(R.string.dialog_select_image);
			Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
			// EXTRA_INITIAL_INTENTS puts the camera capture into the chooser next to the apps that
			// answer the gallery pick.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
			// Request code 1 is raised on the parent's activity, so the activity receives the
			// result, not this object.
			oParent.oGrandActivity.startActivityForResult(chooserIntent, 1);	
		}
	};
	
	
	/** Обработчик нажатия кнопки "Отменить"*/
	private View.OnClickListener onRemoveClickListener = new View.OnClickListener()
	{
		
		public void onClick(View v)
		{	
			nPressedBtn = v.getId();	
			// The three thumbnail button ids map to image indexes 0, 1 and 2; any other id keeps
			// MAX_PIC_COUNT and passes it unchanged to deleteImage.
			int nNumPic = Review.MAX_PIC_COUNT;
			if(nPressedBtn == R.id.btn_rev_add_pic1) 
			{
				nNumPic = 0;	
			} else
			if(nPressedBtn == R.id.btn_rev_add_pic2) 
			{
				nNumPic = 1;	
			} else
			if(nPressedBtn == R.id.btn_rev_add_pic3) 
			{
				nNumPic = 2;		
			}
			oParent.oMyReview.deleteImage(nNumPic);
			Log.d("TEST onRemoveClickListener onClick");
			// Redraws the row so the remaining thumbnails shift and the freed slot is hidden.
			refreshThumbs();
		}
	};
	
	/** конструктор фрагмента*/
	public MyReviewImagesFragment(MyReviewFragment parent) 
	{
		oParent = parent;
		oContext = oParent.oGrandActivity.getApplicationContext();
		oView =  (LinearLayout)oParent.oGrandActivity.findViewById(R.id.area_rev_images);
		for(int i=0; i < oView.getChildCount() - 1; i++) //-1 потому что последней всегда стоит кнопка "+"
		{
			oView.getChildAt(i).setOnClickListener(onRemoveClickListener);
		}
		// The add button is looked up by id rather than by position, so it gets only the add
		// listener.
		oView.findViewById(R.id.btn_rev_add_pic).setOnClickListener(onAddClickListener);
		Log.d("TEST MyReviewImagesFragment");
		// The thumbnails are drawn at once, so images already in the review show when the form
		// opens.
		refreshThumbs();
		oMyAvatar = (ImageView)oParent.oGrandActivity.findViewById(R.id.im_my_avatar);
		// The avatar shares the add listener; its id in nPressedBtn makes gotImage store the
		// result with setIcon instead of adding it as an image.
		oMyAvatar.setOnClickListener(onAddClickListener);
	} 
	
	
	/**
	 * Returns the app's internal cache directory, creating it if it is missing, or null if it
	 * cannot be written.
	 */
	private File getInternalCacheDirectory()
	{
		File cacheDir;
        cacheDir = new File(oContext.getCacheDir(), "");
        if (!cacheDir.exists()) 
        {
        	cacheDir.mkdirs();
        }
        if(!cacheDir.canWrite())
        	cacheDir = null; 
        return cacheDir;
	}
	
	
	/**
	 * Returns Android/data/<package>/cache under the external storage root, creating it if needed,
	 * or null when storage is not mounted or the directory cannot be written.
	 */
	private File getExternalCacheDirectory()
	{
		File sdDir;
        boolean sdPresent = Environment.getExternalStorageState().equals(
                        android.os.Environment.MEDIA_MOUNTED);
        
        if (sdPresent) 
        {
	        sdDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/"+ oContext.getPackageName() + "/cache");
	
	        if (!sdDir.exists()) 
	        {
	        	sdDir.mkdirs();
	        }	        	
	        if(!sdDir.canWrite())
	        	sdDir = null;        	
        
        } else { sdDir = null; }
        
        
        return sdDir;
	}
	
	@SuppressLint("NewApi")
	public void gotImage(Intent data)
	{
		// Three sources are tried in order until one gives a bitmap: the "data" extra, a
		// MediaStore lookup by document id on API 19 and up, then a file path taken from the Uri.
		Bitmap bitmap = null;
		
 		if (data != null) 
		{
			Bundle extras = data.getExtras();
			if (extras != null && extras.containsKey("data")) 
			{
				bitmap = (Bitmap) extras.get("data");
			} 
		}

		if (data != null && bitmap == null) 
		{ // если выбрана файл с SD-карты
			Uri selectedImageUri = data.getData();			
			if(Build.VERSION.SDK_INT >= 19)
			{ 
				if(selectedImageUri != null)
				{
					try 
					{ 
						// Document ids take the form "type:number", so the part after ':' is used
						// as the MediaStore _ID. A Uri that is no document, or an id without ':',
						// throws here; the catch leaves bitmap null, so the path branch below tries it.
						String wholeID = DocumentsContract.getDocumentId(data.getData()); 
						String mediaId = wholeID.split(":")[1];    
						if(mediaId != null)
						{
							String sel = MediaStore.Images.Media._ID + "=?"; 							
							String[] column = { MediaStore.Images.Media.DATA }; 							
	  
					        // getUri picks the internal or external image table by storage state;
					        // the query asks for the DATA column of the row whose _ID equals
					        // mediaId.
					        Cursor cursor = oContext.getContentResolver().query(getUri(),column, sel, new String[]{ mediaId }, null); 
					  
					        if(cursor != null)
					        { 
					            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
					  
					            // An empty cursor leaves bitmap null, so the path branch below
					            // still runs.
					            if(cursor.moveToFirst()) 
					                bitmap = Imaginerium.loadPhotoFromSD(cursor.getString(columnIndex)); 
					  
					            cursor.close(); 
					        }
						}
					}
			        catch(Exception e){
			        	
			        }
				}
			}
			// Fallback when nothing has loaded yet: Imaginerium.getPath is tried first, then the
			// Uri's own path; a null or empty path loads nothing.
			if(bitmap == null && selectedImageUri != null)
			{
					String sPath = Imaginerium.getPath(oParent.oGrandActivity, selectedImageUri);
					if(sPath==null)
						sPath = selectedImageUri.getPath();
					if(!TextUtils.isEmpty(sPath))
						bitmap = Imaginerium.loadPhotoFromSD(sPath);
			}
		}
			
		// If no source gave a bitmap, nothing is stored and the view does not change.
		if(bitmap != null) // если данные пришли
		{
			Log.d("TEST (nPressedBtn == R.id.im_my_avatar) "+(nPressedBtn == R.id.im_my_avatar));
			if(nPressedBtn == R.id.im_my_avatar)
			{
				oParent.oMyReview.setIcon(bitmap);
				refreshMyAvatar();
			} else
			{
				// The thumbnail is a square as tall as the row; for example a height of 0 before
				// layout gives a 128 by 128 thumbnail.
				int nThumbSize = oView.getHeight();
				if(nThumbSize <= 0) nThumbSize = THUMB_DEFAULT_SIZE;
				
				Bitmap oThumb = Imaginerium.scaleDownImage(bitmap, nThumbSize, nThumbSize, 0);
				
				// Both the full bitmap and its thumbnail are passed to the review.
				oParent.oMyReview.addBitmapsToImages(bitmap, oThumb);
				Log.d("TEST oThumb? "+(oThumb!=null)+" bitmap? "+(bitmap!=null));
				refreshThumbs();
			}
		}
	}
	
	/**
	 * Chooses the external MediaStore image table when storage is mounted and the internal one
	 * otherwise.
	 */
	private Uri getUri() { 
        String state = Environment.getExternalStorageState(); 
        if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) 
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI; 
  
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI; 
    } 
	
	/**
	 * Child i+1 shows thumbnail i. For example, with 2 images, children 1 and 2 get bitmaps and
	 * children 3 up to MAX_PIC_COUNT are hidden.
	 */
	public void refreshThumbs()
	{
		int i;
		int nCount = 0;
		if(oParent.oMyReview!=null)
		{
			nCount = oParent.oMyReview.getImageCount();
		}
		Log.d("всего (oParent.oMyReview != null)? "+(oParent.oMyReview!=null));
		Log.d("всего "+nCount+" превьюшек.");
		Log.d("TEST всего "+nCount+" превьюшек.");
		ImageButton oBtn;
		Image oThumb; 
		for(i=0; i<nCount; i++)
		{
			oBtn = (ImageButton)(oView.getChildAt(i+1));
			oThumb = oParent.oMyReview.getThumbs()[i];
			Log.d("TEST oView.getChildAt(i + 1) "+(i+1));
			Log.d("TEST oThumb "+(oThumb!=null));
			// A null thumbnail leaves its button as it was.
			if(oThumb != null)
			{
				Log.d("TEST oThumb.getBitmap() "+(oThumb.getBitmap()!=null));
				oBtn.setImageBitmap(oThumb.getBitmap());
				Log.d("TEST (oBtn.getVisibility() != View.VISIBLE) "+(oBtn.getVisibility() != View.VISIBLE));
				if(oBtn.getVisibility() != View.VISIBLE)
				{
					oBtn.setVisibility(View.VISIBLE);
				}
			}
		}
		//удаляем превьюшки, если их стало меньше
		for(i = nCount + 1; i <= Review.MAX_PIC_COUNT; i++)
		{
			Log.d("TEST oView.getChildAt(i): " + i);
			oView.getChildAt(i).setVisibility(View.GONE);
		}
		
		//скрываем кнопку "+", если уже количество картинок достигло максимума
		if(nCount == Review.MAX_PIC_COUNT)
			oView.findViewById(R.id.btn_rev_add_pic).setVisibility(View.GONE);
		else
		if(oView.findViewById(R.id.btn_rev_add_pic).getVisibility() != View.VISIBLE)
			oView.findViewById(R.id.btn_rev_add_pic).setVisibility(View.VISIBLE);	
		
	}
		

	/**
	 * With no icon set, the avatar keeps whatever image it already shows.
	 */
	public void refreshMyAvatar() 
	{
		if (oParent.oMyReview.getIcon()!=null) 
		{
			Bitmap bmp = oParent.oMyReview.getIcon().getBitmap();
			oMyAvatar.setImageBitmap(bmp);
		}
	}
}
