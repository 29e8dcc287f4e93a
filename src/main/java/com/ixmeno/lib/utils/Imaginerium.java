/*
 * Decodes images from file paths, content Uris and the app cache, shrinking them toward the
 * MAX_X/MAX_Y limits and rotating them by EXIF or MediaStore orientation. It also turns bitmaps
 * into JPEG bytes, Base64 strings or a JPEG file in the public downloads folder. The file loaders
 * first read only the image bounds, derive a sample size, then decode, and retry with a coarser
 * sample when memory runs out. getImageRotation supplies the angle that readImageFromFile passes
 * on to scaleDownImage. requestImages splits an ImageCollection on a worker thread into cache
 * hits, returned on the UI thread, and misses, requested from the server.
 */
package com.ixmeno.lib.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.ixmeno.lib.R;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.common.IActivity1Connection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Процедуры для работы с изображениями
 *
 */
public class Imaginerium {
    
	/**
	 * максимальные размеры файла
	 */
	final static int MAX_X = SettingsCommon.IMAGE_MAXIMUM_X;
	/**
	 * Size limits read from SettingsCommon; used as the longer-side and shorter-side bounds in
	 * scaleDownImage and as sample-size targets in the loaders.
	 */
	final static int MAX_Y = SettingsCommon.IMAGE_MAXIMUM_Y;
	
	/**
	 * Прочитать изображение из файла
	 * @param sPath путь к файлу
	 * @param rotation угол поворота изображения
	 * @return
	 */
	public static Bitmap readImageFromFile(String sPath, int rotation)
	{
		BitmapFactory.Options oOptions = new BitmapFactory.Options();
		// A bounds-only decode allocates no pixels and only fills outWidth and outHeight, so the
		// real size is known before memory is spent.
		oOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sPath, oOptions);
		int nOldX = oOptions.outWidth;
		int nOldY = oOptions.outHeight;
		
		// Each axis gets its own ratio and the larger one wins. With limits of 1000 by 1000, a
		// 4000x3000 photo gives 4.0 and 3.0, so fScale is 4.0.
		float fScaleX = nOldX * 1.f / MAX_X;
		float fScaleY = nOldY * 1.f / MAX_Y;
		
		float fScale = (fScaleX > fScaleY) ? fScaleX : fScaleY;
		
		// Flooring keeps the sample no coarser than the ratio (4.0 gives 4, 2.7 gives 2), and
		// scaleDownImage removes the rest. A ratio below 1 floors to 0, which BitmapFactory treats
		// as 1.
		int nScale = (int)Math.floor(fScale);
		int nStart = nScale;
		// Each failed decode tries the next sample size up to 16. A ratio that floors above 16
		// skips the loop and reaches the null return directly.
		int nStop = 16;
		for (int i = nStart; i <= nStop; i++)
			try
			{
				BitmapFactory.Options oSampleOptions = new BitmapFactory.Options();
				oSampleOptions.inSampleSize = i;
				
				Bitmap oSampledBmp = BitmapFactory.decodeFile(sPath, oSampleOptions);
				// scaleDownImage catches only Exception, so an OutOfMemoryError from its
				// createBitmap also lands in the catch below and retries with a larger sample.
				// A null result, for example from an undecodable file, is returned at once and is
				// not retried.
				return scaleDownImage(oSampledBmp, MAX_X, MAX_Y, rotation);
			}
			catch(OutOfMemoryError e)
			{
				Log.e(e.getMessage());
			}

		// Reached only when every sample size from nStart to 16 ran out of memory, or when the
		// loop never ran.
		return null;
	}

	
	/**
	 * Преобразовать картинку в набор байт (новый формат)
	 * @param oContext - Context, в котором проводятся преобразования
	 * @param bmp исходная картинка
	 * @return 
	 */
	public static byte[] getBitmapFile(Context oContext, Bitmap bmp)
	{
		// Stays null if compress reports failure or the buffer runs out of memory, so callers must
		// check for null.
		byte[] img_data = null; 
        try
		{
			// The stream starts with a 1 MiB buffer to cut regrowth for typical JPEGs at quality
			// 90. oContext is not read.
			ByteArrayOutputStream stream = new ByteArrayOutputStream(1024*1024);
			if (bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream))
				img_data = stream.toByteArray();
		}
		catch(OutOfMemoryError e)
		{
			Log.e(e.getMessage());
		}
		return img_data;
	}
	
	/**
	 * Уменьшение изображения до заданных размеров с поворотом
	 * @param bmpSource	исходное изображение
	 * @param newX новый размер по X
	 * @param newY новый размер по Y
	 * @param nRotation угол поворота изображения
	 * @return
	 */
	public static Bitmap scaleDownImage(Bitmap bmpSource, int newX, int newY, int nRotation) {

		Bitmap bmsTemp = null; 
		if (bmpSource == null)
			return null;
		try
		{
			Matrix m = new Matrix();
			int nOldX = bmpSource.getWidth();
			int nOldY = bmpSource.getHeight();
			
			// The longer side is always checked against newX and the shorter against newY,
			// whatever the orientation. So a portrait and a landscape photo of the same size get
			// the same factor.
			int nMinX = (nOldY > nOldX) ? nOldX : nOldY;  
			int nMaxX = (nOldY > nOldX) ? nOldY : nOldX;  
			
			float fScaleX = nMaxX * 1.f / newX;
			float fScaleY = nMinX * 1.f / newY;
			
			// The tighter limit decides. For 3000x2000 with newX 1500 and newY 1200, the ratios
			// are 2.0 and 1.67, so fScale is 1500/3000 = 0.5 and the result is 1500x1000.
			float fScale = (fScaleX > fScaleY) ? newX * 1.f / nMaxX : newY * 1.f / nMinX;
			
			// A factor of 1 or more is never applied, so images are never enlarged. Only rotation,
			// if any, changes them then.
			if (fScale < 1)
				m.setScale(fScale, fScale);
			
			// post: the rotation keeps the downscale set above
			if (nRotation != 0)
				m.postRotate(nRotation);
			
			// filter=true smooths the downscale with bilinear sampling. An exception here yields
			// null through the catch below.
			bmsTemp = Bitmap.createBitmap(bmpSource, 0, 0, nOldX, nOldY, m, true);
			Log.d("resize: newX: "+bmsTemp.getWidth()+" newY: "+bmsTemp.getHeight());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.e(e.getMessage());
			bmsTemp = null;
		}

		return bmsTemp;
	}

	
	/**
	 * Пересчитать коэффициент уменьшения
	 * @param options опции массива байтов (получаются через BitmapFactory.Options oOptions; oOptions.inJustDecodeBounds = true;)
	 * @param reqWidth новый размер по X
	 * @param reqHeight новый размер по Y
	 * @return коэффициент уменьшения
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    // Integer division on the larger side only. For a height of 3000 and a width of 2000
	    // against 1000x1000, height wins and 3000/1000 gives 3. An image already within both
	    // limits keeps 1.
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        if (height > width) {
	            inSampleSize = height / reqHeight;
	        } else {
	            inSampleSize = width / reqWidth;
	        }
	    }
	    return inSampleSize;
	}
	
	/**
	 * Преобразование Bitmap в строку для хранения в БД
	 * @param bitmap исходное изображение
	 * @return строка в Base64
	 */
	static public String bitmapToString(Bitmap bitmap)
	{
		if (bitmap==null)
			return null;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        // Quality 85. The bitmap is recycled right after, so callers must not draw or reuse it
        // once it has been converted.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        bitmap.recycle();
        byte [] oData = baos.toByteArray();
        // Base64 DEFAULT wraps lines, so the stored string contains newlines.
        return  android.util.Base64.encodeToString(oData, android.util.Base64.DEFAULT);
	}
	
	/** Загрузка фото с SD */
	public static Bitmap loadPhotoFromSD(String path)
	{
		Bitmap oBitmap = null;
		File f = new File(path);
		// A missing path or a directory skips decoding and returns null.
		if (f.exists()&&!f.isDirectory())
		{
			Bitmap oBmpTemp = null;
			try
			{
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);

				// First attempt samples toward the full limits. For a 3000-pixel height against a
				// limit of 1000, the sample is 3.
				options.inSampleSize = calculateInSampleSize(options, MAX_X, MAX_Y);
				options.inJustDecodeBounds = false;
				
				
				oBmpTemp = BitmapFactory.decodeFile(path, options);
			}
			catch(OutOfMemoryError e)
			{
				try
				{
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(path, options);

					// Halved limits roughly double the sample, so the same 3000-pixel height
					// against 500 gives 6. If this also runs out of memory, oBmpTemp stays null.
					options.inSampleSize = calculateInSampleSize(options, MAX_X/2, MAX_Y/2);
					options.inJustDecodeBounds = false;
					
					
					oBmpTemp = BitmapFactory.decodeFile(path, options);
				}
				catch(OutOfMemoryError e0)
				{
					
				}
				
			}
			
			if (oBmpTemp != null)
			{
				try
				{
					ExifInterface exif = new ExifInterface(path);
					// Values 3, 6 and 8 are the EXIF codes for 180, 90 and 270 degree rotation,
					// matching ExifInterface's ORIENTATION_ROTATE constants. Any other value,
					// including mirrored orientations, leaves the bitmap unrotated.
					int orientation = exif.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
                    
                    Matrix m = new Matrix();
			        if (orientation == 3) {
			            m.postRotate(180);
			            oBitmap = Bitmap.createBitmap(oBmpTemp, 0, 0, oBmpTemp.getWidth(), oBmpTemp.getHeight(),
			                                        m, true);
			        } else
			        if (orientation == 6) {
			            m.postRotate(90);
			            oBitmap = Bitmap.createBitmap(oBmpTemp, 0, 0, oBmpTemp.getWidth(), oBmpTemp.getHeight(),
			                                        m, true);
			        } else
			        if (orientation == 8) {
			            m.postRotate(270);
			            oBitmap = Bitmap.createBitmap(oBmpTemp, 0, 0, oBmpTemp.getWidth(), oBmpTemp.getHeight(),
			                                        m, true);
			        }
			        else oBitmap = oBmpTemp;
				}
				catch (Exception ex) {
					// If EXIF cannot be read, the decoded but unrotated bitmap is returned instead
					// of null.
					return oBmpTemp;
				}
			}
		}
		return oBitmap;
		
	}
		
	
	/** Преобразовать ссылку на изображение в Bitmap */
	public static Bitmap getImageFromUri(Context oContext, Uri oUri)
	{
		try
		{
			// Opened read-only. It is closed only on the normal path below, and every decode
			// reuses this one descriptor.
			ParcelFileDescriptor parcelFileDescriptor = oContext.getContentResolver().openFileDescriptor(oUri, "r");
		    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		    
		    BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

			options.inSampleSize = calculateInSampleSize(options, MAX_X, MAX_Y);
			options.inJustDecodeBounds = false;
			Bitmap image = null;
			try
			{
				image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
			}
			catch(OutOfMemoryError e)
			{
				// The retry reruns the bounds pass and samples toward half the limits, as
				// loadPhotoFromSD does. A failure here leaves image null.
				options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

				options.inSampleSize = calculateInSampleSize(options, MAX_X/2, MAX_Y/2);
				options.inJustDecodeBounds = false;
				
				image = null;
				try
				{
					image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				}
				catch(Exception e0)
				{
					
				}
			}
		    parcelFileDescriptor.close();
		    return image;
		} 
		catch (FileNotFoundException e) {
		    e.printStackTrace();
		} 
		catch (IOException e) {
		    e.printStackTrace();
		}
		// Reached when the Uri cannot be opened or closing fails; decode failures instead return a
		// null image from inside the try.
		return null;
	}
	
	
    /** Получить разворот изображения */
	public static int getImageRotation(Context oContext, String sPath, long captureTime)
	{
		// -1 marks that no rotation has been found yet. It is still returned if neither MediaStore
		// nor EXIF yields a value.
		int rotation = -1;
		
		//compute file size
		File oFile = new File(sPath);
		// File.length gives 0 for a missing file, which then matches only a MediaStore row of size
		// 0.
		long size = oFile.length();
		
		String sFileName = sPath.substring(sPath.lastIndexOf("/")+1);
		Log.d("sFileName:"+sFileName);
		Cursor mediaCursor = null;
		ContentResolver cr = oContext.getContentResolver();
		
		// captureTime is in milliseconds and date_added in seconds. A captureTime of 5,000,500
		// queries rows with date_added of 4999 or more, newest first. Those rows are then matched
		// by file size, and smaller times fall back to matching by file name.
		if (captureTime > 2000)
		{
			mediaCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "orientation", "_size", "_display_name" }, "date_added>=?", new String[] { String.valueOf(captureTime/1000 - 1) }, "date_added desc");
		}
        else mediaCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "orientation", "_size", "_display_name" }, "_display_name=?", new String[] { sFileName }, "date_added desc");
        
	    // A captureTime of 0 still runs the name query, but its rows are ignored and rotation
	    // comes from EXIF only.
	    if(mediaCursor != null && captureTime != 0 && mediaCursor.getCount() != 0){
	        while(mediaCursor.moveToNext()){
	            if (captureTime > 2000)
	            {
	            	long nSize = mediaCursor.getLong(1);
	            	Log.d("Media found by size:"+mediaCursor.getString(2));
					if (nSize == size)
					{
						rotation = mediaCursor.getInt(0);
						break;
					}
	            }
	            else
	            {
	            	String sName = mediaCursor.getString(2);
	            	Log.d("Media found by name:"+mediaCursor.getString(2));
					if (sFileName.equals(sName))
					{
						rotation = mediaCursor.getInt(0);
						break;
					}
	            	
	            }
	        }
	    }
	    
	    if (rotation == -1)
	    {
	    	try {
			     ExifInterface exif = new ExifInterface(sPath);
			     String sOrient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			     // A missing orientation tag makes Integer.valueOf throw, which the catch logs,
			     // leaving rotation at -1.
			     int nOrient = Integer.valueOf(sOrient);
			     switch(nOrient)
			     {
			     case ExifInterface.ORIENTATION_ROTATE_90:
			    	 rotation = 90;
			    	 break;
			     case ExifInterface.ORIENTATION_ROTATE_180:
			    	 rotation = 180;
			    	 break;
			     case ExifInterface.ORIENTATION_ROTATE_270:
			    	 rotation = 270;
			    	 break;
			     default:
			    	 rotation = 0;
			     }
			     Log.d("EXIF: "+rotation);
			} catch (Exception e) {
				Log.e(e.getMessage());
			}
	    }

	    Log.d("rotation:"+rotation);
	    return rotation;
	}
	
	/**
	 * Хранилище с разбросом широты-долготы
	 *
	 */
	public static class geoDegree
	{
		Double Latitude;
		Double Longitude;
		private boolean valid = false;
		
		geoDegree(ExifInterface exif)
		{
			String attrLATITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			String attrLATITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			String attrLONGITUDE = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			String attrLONGITUDE_REF = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

			// valid is set only when all four GPS tags are present. Otherwise Latitude and
			// Longitude stay null.
			if((attrLATITUDE !=null)
					&& (attrLATITUDE_REF !=null)
					&& (attrLONGITUDE != null)
					&& (attrLONGITUDE_REF !=null))
			{
				valid = true;
				// Any reference other than "N" (or "E" below) is treated as south (or west) and
				// negated.
				if(attrLATITUDE_REF.equals("N")){
					Latitude = convertToDegree(attrLATITUDE);
				}
				else{
					Latitude = 0 - convertToDegree(attrLATITUDE);
				}
	                 
				if(attrLONGITUDE_REF.equals("E")){
					Longitude = convertToDegree(attrLONGITUDE);
				}
				else{
					Longitude = 0 - convertToDegree(attrLONGITUDE);
				}
			}
		}
		 
		private Double convertToDegree(String stringDMS){
			Double result;
			// EXIF stores degrees, minutes and seconds as three rationals. "55/1,45/1,3000/100"
			// gives 55 + 45/60 + 30/3600 = 55.7583.
			String[] DMS = stringDMS.split(",", 3);
	              
			String[] stringD = DMS[0].split("/", 2);
			Double D0 = Double.valueOf(stringD[0]);
			Double D1 = Double.valueOf(stringD[1]);
			Double FloatD = D0/D1;

			String[] stringM = DMS[1].split("/", 2);
			Double M0 = Double.valueOf(stringM[0]);
			Double M1 = Double.valueOf(stringM[1]);
			Double FloatM = M0/M1;

			String[] stringS = DMS[2].split("/", 2);
			Double S0 = Double.valueOf(stringS[0]);
			Double S1 = Double.valueOf(stringS[1]);
			Double FloatS = S0/S1;

			result = FloatD + (FloatM/60) + (FloatS/3600);

			return result;
 
		};
		/**
		 * Проверка допустимости значений
		 * @return
		 */
		public boolean isValid()
		{
			return valid;
		}
	              
		@Override
		public String toString(){
			
			return String.valueOf(Latitude) + ", " + 
				String.valueOf(Longitude);
		}
		
		/**
		 * Unboxes Latitude, so call it only after isValid returns true. The same holds for
		 * getLongitude.
		 */
		public float getLatitude()
		{
			return Latitude.floatValue();
		}

		public float getLongitude()
		{
			return Longitude.floatValue();
		}
	}

	/** Получить геопозицию по изображению  */
	public static geoDegree getGeoFromImage(String imgPath)
	{
		// null when ExifInterface throws on the path. Otherwise the result may still be invalid,
		// so check isValid.
		geoDegree result = null;
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			result = new geoDegree(exif);
		} catch (Exception e) {
			Log.e(e.getMessage());
		    e.printStackTrace();
		}
	     
		return result;
	 }
	
	/** Возвратить изображение из кэша */
	public static Bitmap getCachedImage(Image oImage)
	{
		Bitmap oBmp = null;
		// The cache holds encoded image bytes keyed by getFullKey. A miss or a failed decode
		// returns null, which routes the image to the server request.
		byte[] oData = IxmenoApplication.oCache.get(oImage.getFullKey());
		if (oData!=null)
		{
			try
			{
				BitmapFactory.Options oOptions = new BitmapFactory.Options();
				// These options let the system drop and re-decode pixel memory. Newer platform
				// versions ignore them.
				oOptions.inPurgeable = true;
				oOptions.inInputShareable = true;
				oBmp = BitmapFactory.decodeByteArray(oData, 0, oData.length, oOptions);
			}
			catch(Exception e)
			{
				Log.d(e.getMessage());
			}
		}
		return oBmp;
	}
	
	
	/**
	 * Запросить изображения: найденные в кэше возвращаются сразу, остальные запрашиваются с сервера
	 * @param oJobLists - список картинок
	 */
	public static void requestImages(final IActivity1Connection oMainActivity, final Activity activity, ImageCollection oJobLists)
	{
		// Returns at once. The work runs on a new thread and the result arrives later through
		// onImagesReceived on the UI thread.
		Thread thread = new Thread(new ReturnFilesRunnable(activity, oMainActivity, oJobLists));
		thread.start();
	}
	
	public static class ReturnFilesRunnable implements Runnable
	{
		private ImageCollection oImageCollection;
		IActivity1Connection oMainActivity;
		private Activity oActivity;
		public ReturnFilesRunnable(Activity activity, IActivity1Connection MainActivity, ImageCollection oJobLists)
		{
			oActivity = activity;
			oMainActivity = MainActivity;
			oImageCollection = oJobLists;
		}
		public void run() 
		{
			ImageCollection oRequest = oImageCollection;

			final ImageCollection oRes = new ImageCollection();
			ImageCollection oRequestToServer = new ImageCollection(); 
			// Hits get their bitmap attached and go to oRes. Misses are collected for a single
			// server request.
			for (int i=0; i<oRequest.size(); i++)
			{
				Image oReqImage = oRequest.get(i);
				Bitmap bmp = getCachedImage(oReqImage);
		        if (bmp!=null)
		        	oRes.add(oReqImage.setBitmap(bmp));
		        else
		        	oRequestToServer.add(oReqImage);
			}
			
			// The request is skipped when every image came from the cache. Server replies are
			// handled elsewhere and are not part of oRes.
			if (oRequestToServer.size()>0)
				PacketsCommon.sendFileGetImages(oMainActivity.getIxmenoService(), oRequestToServer);
			
	        // onImagesReceived runs on the UI thread, so it may touch views. It receives only
	        // cache hits, possibly an empty collection.
	        oActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try
					{
						oMainActivity.onImagesReceived(oRes);
					}
					catch(Exception e)
					{
						Log.e(e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * Same cache-or-server split as ReturnFilesRunnable, done in doInBackground, with
	 * onPostExecute delivering the cache hits on the UI thread.
	 */
	private class ReturnFilesTask extends AsyncTask<ImageCollection, Integer, ImageCollection>
	{
		IActivity1Connection oMainActivity;
		
		public ReturnFilesTask(IActivity1Connection oMainActivity)
		{
			this.oMainActivity = oMainActivity;
		}
		
		protected ImageCollection doInBackground(ImageCollection... oLists) 
		{
			ImageCollection oRequest = oLists[0];

			ImageCollection oRes = new ImageCollection();
			ImageCollection oRequestToServer = new ImageCollection(); 
			for (int i=0; i<oRequest.size(); i++)
			{
				Image oReqImage = oRequest.get(i);
				
				Bitmap bmp = getCachedImage(oReqImage);
		        if (bmp!=null)
		        	oRes.add(oReqImage.setBitmap(bmp));
		        else
		        	oRequestToServer.add(oReqImage);
			}
			
			if (oRequestToServer.size()>0)
				PacketsCommon.sendFileGetImages(oMainActivity.getIxmenoService(), oRequestToServer);
			
			return oRes;
		}
		//по окончании потока
		protected void onPostExecute(ImageCollection oImages) 
		{
			try
			{
				oMainActivity.onImagesReceived(oImages);
			}
			catch(Exception e)
			{
				Log.e(e.getMessage());
			}
		}

	}

	/** Сохранить изображение в файл */
	public static void saveImage(Context oContext, Bitmap oBmp, String sFileName)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) 
		{
			// Доступно внешнее хранилище с возможностью записи
			String sDirPath;
			try
			{	
				// If the public downloads lookup throws anything, including an Error, a "download"
				// folder under the storage root is used.
				sDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
			}
			catch(Exception | Error e1)
			{
				sDirPath = Environment.getExternalStorageDirectory()+"/download/";
			}
			
			// Ensures the separator is there, because the file name is appended by plain
			// concatenation.
			if (!sDirPath.endsWith("/")) 
				sDirPath += "/";
			
			try 
			{
				File oDirectory = new File(sDirPath);
				// The mkdirs result is ignored. If the folder is missing, the stream below fails
				// and the exception is only printed.
				oDirectory.mkdirs();
				
				// An existing file with the same name is overwritten.
				FileOutputStream out = new FileOutputStream(sDirPath+sFileName);
				// Written at JPEG quality 97. The confirmation dialog is shown before the stream
				// is closed.
				oBmp.compress(Bitmap.CompressFormat.JPEG, 97, out);
				
				//сообщение о выгрузке
				Dialogs.showDialog(oContext,
						oContext.getResources().getString(android.R.string.dialog_alert_title),
						String.format(
								oContext.getResources().getString(
										R.string.warning_file_saved),
								sFileName,
								sDirPath));

				out.close();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		} 
		else 
		{
			// Внешнее хранилище недоступно
			Dialogs.showDialog(oContext,
					oContext.getResources().getString(android.R.string.dialog_alert_title),
					oContext.getResources().getString(R.string.warning_sd_not_mounted));
		}
	}
	
	/**
	 * Получить путь по Uri-пути
	 * @param uri
	 * @return путь
	 */
	public static String getPath(Activity activity, Uri uri) 
	{
		String sPath = null;
		//пробуем найти в медиа-коллекции
		String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity's lifecycle. A provider with no DATA
        // column gives null.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        if (cursor != null) 
        {
        	// -1 means the provider has no DATA column. Only the first row is read, and sPath
        	// stays null otherwise.
        	int nColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        	if (nColumnIndex != -1 && cursor.moveToFirst())
        		sPath = cursor.getString(nColumnIndex);
        }

        return sPath;
	}
}
