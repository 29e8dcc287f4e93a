package com.ixmeno.lib.wifi.utils.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmeno.lib.files.FileBase;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.items.Item;
import com.ixmeno.lib.gui.items.ItemTag;
import com.ixmeno.lib.utils.Crypto;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SimpleDataCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.items.ItemFactoryWifi;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName Review.java
 * @Description Класс, содержащий в себе описание одного отзыва - он может быть как свой, так и чужой
 * 
 */

public class Review extends Item {
	/**
	 * Максимальное количество фотографий в отзыве
	 */
	public static int MAX_PIC_COUNT = 3;
	//PROPERTIES
	public Point.NetID		oNetID;			//данные о точке
	public Point.NetProfile	oProfile;		//данные для рейтинга, имя и тип точки

	
	//TODO: Избавится от вообще public, чтобы они всегда проходили через get
	private String		sSign;			//подпись отзыва
	private String		sText;			//текст отзыва
	private long		nTimestamp;		//дата и время последнего изменения
	private EReviewStatus eStatus;		//статус отзыва
	private Image		i_oThumbImages[];
	private long		nAuthor = 0;
	private long		nTopStart;
	private int			nTopDays;
	private boolean		bOnTop = false;
	protected ViewHolder	oVH = null;
	//PROPERTIES END
	
	
	public static class ViewHolder
	{
		public View		oItemRoot;
		public View		oImagePanel;
		public TextView	oTextName;
		public String	sTextNameTitle;
		public TextView	oTextText;
		public TextView	oTextSign;
		public TextView	oTextSignDate;
		public ImageView oImage1;
		public ImageView oImage2;
		public ImageView oImage3;
		public boolean	bOnTop = false;
		public ImageView oImComf1;
		public ImageView oImComf2;
		public ImageView oImComf3;
		public ImageView oImComf4;
		public ImageView oImComf5;
		public ImageView oImSpeed1;
		public ImageView oImSpeed2;
		public ImageView oImSpeed3;
		public ImageView oImSpeed4;
		public ImageView oImSpeed5;
		public ImageView oIconAvatar;
	}
	
	
	/**
	 * рецензия может быть в одном из трех состояний:
	 * RS_OK - новый (получен с сервера)
	 * RS_MOD - на проверке
	 * RS_BAN - отклонен 
	 */
	enum	EReviewStatus
	{
		RS_OK, RS_MOD, RS_BAN
	}
	
	/**
	 * Упаковывает оригинальную рецензию
	 */
	public	Review(Bundle oItem)
	{
		super(oItem);
		
		oNetID = new Point.NetID();
		oNetID.setState( oItem.getString("oNetID") );
		
		oProfile = new Point.NetProfile();
		oProfile.setState( oItem.getString("oProfile") );
		
		sText = oItem.getString("text");
		sSign = oItem.getString("sign");
		nTimestamp = oItem.getLong("ts");
		
		// The stored int is used directly as an index into values(), so it must be an ordinal that
		// getState wrote.
		eStatus = EReviewStatus.values()[ oItem.getInt("status") ];
		
		nAuthor = oItem.getLong("author");
		
		bOnTop = oItem.getBoolean("ontop");
		nTopStart = oItem.getLong("top_from");
		nTopDays = oItem.getInt("top_ttl");

		
		// The full pictures and their count come restored by Item; the array is widened to
		// MAX_PIC_COUNT slots, so pictures can still be added.
		i_oImages = Arrays.copyOf(i_oImages != null ? i_oImages : new Image[0], MAX_PIC_COUNT);
		i_oThumbImages = new Image[MAX_PIC_COUNT];
		if (oItem.containsKey("oThumbImageListSize")) {
			int nThumbCount = oItem.getInt("oThumbImageListSize");
			for (int i = 0; i < nThumbCount; i++) {
				try {
					i_oThumbImages[i] = new Image( oItem.getBundle("oThumbImage"+i) );
				} catch (Exception e) {
					i_oThumbImages[i] = null;
				}
			}
		}

		// The cache key is author, then ":", then the net key. For author 42 and net key "k" this
		// gives "42:k".
		i_sKey = nAuthor + ":" + getNetKey();
	}
	/**
	 * Конструктор нового отзыва (для создания)
	 */
	public Review(Point.NetID oNetID)
	{
		super();
		
		i_eType = ItemFactoryWifi.IT_WIFI_REVIEW;
		this.oNetID = oNetID;
		oProfile = new Point.NetProfile();
		eStatus = EReviewStatus.RS_MOD;
		nImageCount = 0;
		i_oImages = new Image[MAX_PIC_COUNT];
		i_oThumbImages = new Image[MAX_PIC_COUNT];
		
		i_sKey = nAuthor + ":" + getNetKey();
	}
	
	/**
	 * Конструктор формирует экземпляр отзыва из пакета, полученного от сервера
	 * @param oPacket
	 */
	public	Review(JSONObject oPacket)
	{
		super();
		i_eType = ItemFactoryWifi.IT_WIFI_REVIEW;
		
		oNetID = new Point.NetID();
		oProfile = new Point.NetProfile();
		i_oImages = new Image[MAX_PIC_COUNT];
		i_oThumbImages = new Image[MAX_PIC_COUNT];

		try 
		{
			sText = oPacket.optString("text");
			sSign = oPacket.optString("sign");
			nTimestamp = oPacket.optLong("ts");
			
		    int status = oPacket.optInt("status");
		    // A status outside the enum range falls back to RS_MOD. A missing "status" reads as 0
		    // through optInt and so becomes RS_OK.
		    if(status >= 0 && status < EReviewStatus.values().length)
		    	eStatus = EReviewStatus.values()[status];
		    else
		    	eStatus = EReviewStatus.RS_MOD;
			
			if(oPacket.has("point"))
				oNetID.parseJson(oPacket.getJSONObject("point"));
			
			if(oPacket.has("profile"))
				oProfile.parseJson(oPacket.getJSONObject("profile"));
			
			if(oPacket.has("top"))
			{
				int nTop = oPacket.getInt("top");
					// Only the exact value 1 marks the review as on top.
					bOnTop = nTop == 1;
			}
			else
				bOnTop = false;
			
			// Absent values reset to 0, so isActivePayment then compares against the epoch start.
			if (oPacket.has("top_from"))
				nTopStart = oPacket.getLong("top_from");
			else
				nTopStart = 0;
			if (oPacket.has("top_ttl"))
				nTopDays = oPacket.getInt("top_ttl");
			else
				nTopDays = 0;

				
			if(oPacket.has("avatar")) {
				JSONObject oFile = oPacket.getJSONObject("avatar");
				i_oIcon = new Image(oFile.getString("key"), Image.EImageSize.IS_SMALL);
			}
			nImageCount = 0;
			if (oPacket.has("files")) 
			{
				JSONArray oFiles = oPacket.getJSONArray("files");
				Log.d("Будет массив с файлами");
				// The image array holds MAX_PIC_COUNT slots. With more entries, the write past the
				// end throws inside the try, and "author" is then never read.
				nImageCount = oFiles.length();
				for (int i = 0; i < nImageCount; i++) 
				{
					JSONObject oFile = oFiles.getJSONObject(i);
					i_oImages[i] = new Image(oFile.getString("key"), Image.EImageSize.IS_MED);
				}
			}
			if(oPacket.has("author"))
				nAuthor = oPacket.getLong("author");
		} catch (Exception e) {
			// Any parse failure stops at that field. Fields read before it keep their values,
			// fields after it keep their defaults, and the key and trimming below still run.
			e.printStackTrace();
		}
		
		i_sKey = nAuthor + ":" + getNetKey();
		trimText();
	}

	@Override
	public Bundle	getState()
	{
		Bundle oRes = super.getState();
		
		oRes.putString("oNetID", oNetID.getState());
		oRes.putString("oProfile", oProfile.getState());
		oRes.putString("text", sText);
		oRes.putString("sign", sSign);
		oRes.putLong("ts", nTimestamp);
		
		if (eStatus != null) {
			// The status is stored as an enum ordinal, here and in getJson. Reordering
			// EReviewStatus changes the meaning of every saved or sent value.
			oRes.putInt("status", eStatus.ordinal());
		}		
		
		oRes.putLong("author", nAuthor);
		oRes.putBoolean("ontop", bOnTop);
		oRes.putLong("top_from",nTopStart);
		oRes.putInt("top_ttl", nTopDays);
		
		try {
			if (i_oThumbImages != null && nImageCount > 0) {
				int nSaved = 0;
				// Null slots are skipped, so the saved thumbnail keys stay contiguous from
				// "oThumbImage0".
				oRes.putInt("oThumbImageListSize", nImageCount);
				for (int i = 0; i < nImageCount; i++) {
					Image oCurr = i_oThumbImages[i];
					if (oCurr != null) {
						oRes.putBundle("oThumbImage"+(nSaved++), oCurr.getState());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return oRes;
	}

	
	
	/**
	 * возвращает массив уменьшенных картинок
	 * до 3 штук
	 * @return
	 */
	public Image[] getThumbs() {
		return i_oThumbImages;
	}
	
	/**
	 * возвращает ключ отзыва
	 */
	@Override
	public String	getKey()
	{
		return oNetID.getKey() + "_" + nAuthor; 
	}
	
	/**
	 * возвращает ключ только сети, по которому отзыв может быть определен
	 * @return
	 */
	public String	getNetKey() {
		return oNetID.getKey();
	}
	
	/**
	 * возвращает текст рецензии
	 * @return
	 */
	public String	getText()
	{
		return sText;
	}
	
	/**
	 * возвращает подпись
	 * @return
	 */
	public String	getSign()
	{
		return sSign;
	}

	/**
	 * возвращает имя, введенное пользователем (для его же отзывов)
	 * @return
	 */
	public String	getSpotName()
	{
		return oProfile.sSpotName;
	}
	
	public EReviewStatus getStatus()
	{
		return eStatus;
	}
	
	
	/**
	 * возвращает тип точки, введенное пользователем (для его же отзывов)
	 * @return
	 */
	public Point.EPointSpotType getSpotType()
	{
		return oProfile.eSpotType;
	}
	
	/**
	 * возвращает рейтинг точки, введенное пользователем (для его же отзывов)
	 * @return
	 */
	public short	getSpotRate()
	{
		return oProfile.nSpotRate;
	}

	/**
	 * возвращает рейтинг Wi-Fi, введенное пользователем (для его же отзывов)
	 * @return
	 */
	public short	getWifiRate()
	{
		return oProfile.nWifiRate;
	}
	
	/**
	 * возвращает стандартное описание для отзыва - подпись и дату добавления или изменения
	 * @return
	 */
	public String getInfo()
	{
		// The sign and ", " are prepended only when a sign exists. "%<" reuses the one timestamp
		// for day of month, short month name and four-digit year, and the long is read as
		// milliseconds.
		return (TextUtils.isEmpty(sSign) ? "" : sSign + ", ") + String.format(java.util.Locale.getDefault(), "%te %<tb %<tY", nTimestamp);
	}
	
	/**
	 * возвращает только дату изменения
	 * @return
	 */
	public String getDate()
	{
		return String.format(Locale.getDefault(), "%te %<tb %<tY", nTimestamp);
	}
	
	/**
	 * возвращает время отзыва
	 * @return
	 */
	public long getTimestamp()
	{
		return nTimestamp;
	}
	
	/**
	 * устанавливает время отзыва
	 * @param nNewTimestamp
	 */
	public void setTimestamp(long nNewTimestamp)
	{
		nTimestamp = nNewTimestamp; 
	}
	
	/**
	 * Убирает лишние и пробелы в начале и в конце
	 */
	public void	trimText()
	{
		if(sText != null)
			sText = sText.trim();
		if(sSign != null)
			sSign = sSign.trim();
		if (oProfile != null && oProfile.sSpotName != null)
			oProfile.sSpotName = oProfile.sSpotName.trim();  
	}
	
	/**
	 * обновляет поля при коррекции тэга пользователем
	 * @param nSpotType
	 */
	public void	update(Integer nSpotType)
	{
		//обработка изменения профиля
		if(nSpotType != null)	
			oProfile.eSpotType = Point.EPointSpotType.values()[nSpotType];
		nTimestamp = Dates.getTimeNow();
	}
	
	/**
	 * обновляет рейтинги точки
	 * @param nWifiRate
	 * @param nSpotRate
	 */
	public void update(Short nWifiRate, Short nSpotRate)
	{
		if(nSpotRate != null)
			oProfile.nSpotRate = nSpotRate;
		if(nWifiRate != null)	
			oProfile.nWifiRate = nWifiRate;
		nTimestamp = Dates.getTimeNow();
	}
	

	/**
	 * обновляет поля при коррекции рецензии
	 * @param sName
	 * @param sText
	 * @param sSign
	 */
	public void update(String sName, String sText, String sSign)
	{
	//обработка изменения отзыва
		if(sName != null)
			oProfile.sSpotName = sName;
		if(sText != null)
			this.sText = sText;
		if(sSign != null)
			this.sSign = sSign;
		nTimestamp = Dates.getTimeNow();
	}
	
	/**
	 * постобработка данных своего отзыва после считывания его с диска
	 * !!! длительная!
	 * @param oContext
	 */
	public Review	processMyReviewData(Context oContext)
	{
		if (i_oImages != null) {	//это мои изображения, которые есть всегда
			i_oThumbImages = new Image[MAX_PIC_COUNT];
		}
		// Each thumbnail is a separate Image copied from its full picture, so changing the
		// thumbnail's size leaves the full image at IS_BIG.
		for (int i = 0; i < nImageCount; i++) {
				i_oThumbImages[i] = new Image(i_oImages[i]);		//отдельная картинка
				i_oThumbImages[i].setSize(Image.EImageSize.IS_SMALL);
				i_oImages[i].setSize(Image.EImageSize.IS_BIG);
		}
		
		//получить подпись из настроек
        SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(oContext);
		//прочитать аватарку из папки приложения, если она там есть
		{
			Log.d("reading my AVATAR from " + getMyAvatarPath(oContext));
			// This reads from disk, which is why the method is slow and should stay off the UI
			// thread.
			Bitmap bmp = Imaginerium.readImageFromFile(getMyAvatarPath(oContext), 0);
			if (bmp != null) {
				Log.d("got my AVATAR");
				i_oIcon = new Image("", Image.EImageSize.IS_NO);
				// The data goes with the bitmap, so the avatar survives getState and can be hashed.
				i_oIcon.setBitmap(bmp).setData(Imaginerium.getBitmapFile(null, bmp));
			}
		}

		sSign = oPrefs.getString("avatar_sign", "");
		// The author changes here, so the key must be rebuilt after it.
		nAuthor = SimpleDataCommon.getInstance(oContext).getUid();
		i_sKey = nAuthor + ":" + getNetKey();
		return this;
	}
	
	/**
	 * сохранить подпись в настройках
	 * @param oContext
	 */
	public void saveMySign(Context oContext)
	{
		SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(oContext);
        SharedPreferences.Editor oEditor = oPrefs.edit();
		oEditor.putString("avatar_sign", sSign);
		// commit writes synchronously, so the sign is stored before the avatar file is written.
		oEditor.commit();
		
		//сохранить аватарку в папку приложения
		if (i_oIcon != null) {
			try {
				Bitmap bmp = i_oIcon.getBitmap();
				FileOutputStream out = new FileOutputStream( getMyAvatarPath(oContext) );
			    // JPEG quality is 97 on a 0 to 100 scale.
			    bmp.compress(Bitmap.CompressFormat.JPEG, 97, out);
			    out.close();
			} catch (Exception e) {
				Log.e("ERROR IN AVATAR PICTURE SAVING");
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param oContext
	 * @return путь до картинки аватара, сохраненной в папке приложения
	 */
	public String getMyAvatarPath(Context oContext) {
		// The path is the package folder under the system data directory, ending in a fixed
		// "avatar.jpg".
		return Environment.getDataDirectory() + "/data/" + oContext.getPackageName() + "/avatar.jpg";
	}
	
	/**
	 * Удаляет картинку по номеру
	 * @param nNumPic
	 */
	public void		deleteImage(int nNumPic)
	{
		// The pictures after nNumPic shift one slot left and the last slot is cleared. nNumPic
		// must be below nImageCount, and calling this with no pictures drives the count negative.
		for (int i = nNumPic; i < MAX_PIC_COUNT - 1; i++) {
			i_oImages[i] = i_oImages[i+1];
			if (i_oThumbImages != null)
				i_oThumbImages[i] = i_oThumbImages[i+1];
		}
		i_oImages[MAX_PIC_COUNT - 1] = null;
		if (i_oThumbImages != null)
			i_oThumbImages[MAX_PIC_COUNT - 1] = null;
		nImageCount--;
	}
	
	/**
	 * добавить картинки по битмапам к своему отзыву
	 * 
	 * @param oMidImage
	 * 	картинка среднего размера
	 * @param oSmImage
	 *  картинка миниатюра
	 */
	public void addBitmapsToImages(Bitmap oMidImage, Bitmap oSmImage)
	{
		try {

			// The count is raised first, so the new picture lands at index nImageCount-1. Callers
			// must keep the count below MAX_PIC_COUNT before calling.
			nImageCount++;
			Log.d("Теперь " + nImageCount + " картинок.");
			{
				byte[] vFileIm = Imaginerium.getBitmapFile(null, oMidImage);
				i_oImages[nImageCount-1] = new Image("", Image.EImageSize.IS_BIG);
				i_oImages[nImageCount-1].setData(vFileIm);
			}
			
			//теперь миниатюру
			if (i_oThumbImages == null) {
				i_oThumbImages = new Image[MAX_PIC_COUNT];
			}
			
			byte[] vFileTh = Imaginerium.getBitmapFile(null, oSmImage);
			i_oThumbImages[nImageCount-1] = new Image("",Image.EImageSize.IS_SMALL);
			i_oThumbImages[nImageCount-1].setData(vFileTh);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * setter
	 * @param oBitmap
	 */
	public void setIcon(Bitmap oBitmap)
	{
		byte[] vFileIm = Imaginerium.getBitmapFile(null, oBitmap);
		i_oIcon = new Image("", Image.EImageSize.IS_BIG);
		i_oIcon.setData(vFileIm);	
	}
	
	public JSONObject getJson()
	{
		JSONObject oRes = new JSONObject();
		
		try {
			oRes.put("point", oNetID.getJson());
			oRes.put("profile", oProfile.getJson());
			oRes.put("text", sText);
			oRes.put("sign", sSign);
			if (eStatus != null) {
				oRes.put("status", eStatus.ordinal());
			} else {
				oRes.put("status", EReviewStatus.RS_MOD.ordinal());
			}
			oRes.put("ts", nTimestamp);
			oRes.put("author", nAuthor);
			if (i_oIcon != null) 
			{
				JSONObject oIconJson = i_oIcon.getJson();
				if(TextUtils.isEmpty(i_oIcon.getKey()))
					oIconJson.put("key", Crypto.getHash(i_oIcon.getData())); 
				oRes.put("avatar", oIconJson);
			}
			if (getImageCount() > 0) {
				JSONArray oFiles = new JSONArray();
				Image[] oPicArr = getImages();
				for(FileBase oFile: oPicArr)
				{
       				JSONObject oFileJson = oFile.getJson();
       				if(TextUtils.isEmpty(oFile.getKey()))
       					oFileJson.put("key", Crypto.getHash(oFile.getData())); 
       				oFiles.put(oFileJson);
				}
				oRes.put("files", oFiles);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return oRes;
	}
	
	
	/**
	 * возвращате идентификаторы отзыва в виде Json-пакета
	 * @return
	 */
	public Object getLinkJson()
	{
		JSONObject oRes = new JSONObject();
		
		try {
			oRes.put("point", oNetID.getJson());
			// Unlike getJson, there is no null fallback, so eStatus must be set before calling
			// this.
			oRes.put("status", eStatus.ordinal());
			oRes.put("author", nAuthor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return oRes;
	}
	
	@Override
	public String toString()
	{
		return getJson().toString();
	}
	
	/**
	 * возвращает, пуст ли отзыв
	 * @return
	 * false, если есть фотка или хотя бы один из ключевых полей не в нулях
	 * true, если отзыва на самом деле нет
	 */
	public boolean	isEmpty()
	{
		// String concatenation turns a null part into "null". The text test is therefore true only
		// when the name, text and sign are all non-null and empty.
		return 	!hasFiles() && 
				oProfile.eSpotType == Point.EPointSpotType.PST_UNKNOWN&&
				oProfile.nSpotRate == 0 &&
				oProfile.nWifiRate == 0 &&
				TextUtils.isEmpty(getSpotName() + getText() + getSign());
	}
	/**
	 * возвращает, пуст ли отзыв
	 * @return
	 * false, если есть фотка или хотя бы один из ключевых полей не в нулях
	 * true, если отзыва на самом деле нет
	 */
	public boolean	isEmptyToPost()
	{
		// Unlike isEmpty, the sign and the avatar are ignored here, so a review with only those
		// counts as empty to post.
		return 	getImageCount() <= 0 && 
				oProfile.eSpotType.ordinal() == Point.EPointSpotType.PST_UNKNOWN.ordinal()&&
				oProfile.nSpotRate == 0 &&
				oProfile.nWifiRate == 0 &&
				TextUtils.isEmpty(getSpotName()) &&
				TextUtils.isEmpty(getText());
	}

	public boolean isPaid() {
		return bOnTop;
	}
	
	public boolean isActivePayment() {
		// nTopDays is multiplied as a long so it cannot overflow int. For example, 30 days is
		// 2,592,000,000 ms, which is above the int maximum of 2,147,483,647. Payment stays active
		// up to and including the last millisecond of the period.
		return (nTopStart + nTopDays * 24L*60*60*1000 >= Dates.getTimeNow()); 
	}
	
	/**
	 * возвращает количество фотографий
	 * @return
	 */
	public int	getImageCount()
	{
		return nImageCount;
	}
	
	public boolean hasFiles() 
	{
		return nImageCount > 0 || i_oIcon != null;
	}
	
	/**
	 * возвращает число файлов, которые нужно передать на сервер
	 * @return
	 */
	public int	countFilesToTransmit()
	{
		// The loop conditions must match getFilesToTransmit exactly, because this count sizes that
		// method's result array.
		int nCount = 0; 
		for(int i = 0; i < nImageCount; i++)
		{
			if(TextUtils.isEmpty(i_oImages[i].getKey()))
				nCount++;
		}
		if(i_oIcon != null && TextUtils.isEmpty(i_oIcon.getKey()))
			nCount++;
		return nCount;
	}
	
	/**
	 * возвращает массив файлов, которые нужно передать на сервер
	 * @return
	 */
	public Image[]	getFilesToTransmit()
	{
		Image[] oRes = new Image[countFilesToTransmit()];
		int nIndex = 0;
		for(int i = 0; i < nImageCount; i++)
		{
			if(TextUtils.isEmpty(i_oImages[i].getKey()))
			{
				// The key here must be computed the same way as in getJson, or the uploaded file
				// and its JSON entry will not match.
				oRes[nIndex] = new Image(Crypto.getHash(i_oImages[i].getData()), i_oImages[i].getSize());
				oRes[nIndex++].setBitmap(i_oImages[i].getBitmap());
			}
		}
		if(i_oIcon != null && TextUtils.isEmpty(i_oIcon.getKey()))
		{
			// The avatar always takes the last slot, after the pictures.
			oRes[nIndex] = new Image(Crypto.getHash(i_oIcon.getData()), i_oIcon.getSize());
			oRes[nIndex].setBitmap(i_oIcon.getBitmap());
		}
		return oRes;
	}

	/**
	 * Возвращает массив файлов, которые нужно скачать
	 * @return
	 */
	public ImageCollection getFilesToRequest() 
	{
		ImageCollection oRequest = new ImageCollection();
		if (i_oImages != null)
			for(Image oIm: i_oImages) {
				// Only entries with no data loaded in memory are requested.
				if(oIm != null && oIm.getData() == null)
				{ 
					oRequest.add(oIm);
				}
			}
		if (i_oThumbImages != null)
			for(Image oIm: i_oThumbImages) {
				if(oIm != null && oIm.getData() == null)
				{ 
					oRequest.add(oIm);
				}
			}
		
		// The avatar is listed whenever it has a server key, even if its data is already present.
		if(i_oIcon != null && !TextUtils.isEmpty(i_oIcon.getKey()))
		{
			oRequest.add(i_oIcon);
		}
		return oRequest;
	}
	
	public ArrayList<URI> getSavedPics(String sPath) {
		ArrayList<URI> oRes = new ArrayList<URI>(nImageCount);
		int nCnt = 0;
		if (i_oImages != null)
			for(Image oIm: i_oImages)
			{
				if(oIm == null || oIm.getData() == null) continue;
				
				// Files are numbered pic1, pic2 and so on, counting only images with data. sPath
				// is concatenated directly, so it must end with a separator.
				String sFileName = sPath + "pic" + (++nCnt) + ".png";
				Log.d("FileName: " + sFileName);
				
				try {
					// Создаем поток для записи в файл
					BufferedOutputStream bos = new BufferedOutputStream(
				      new FileOutputStream(sFileName));
		
					bos.write(oIm.getData());
					bos.flush();
					bos.close();
					// A failed write is skipped, so the list can be shorter than nImageCount.
					oRes.add(URI.create(sFileName));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		return oRes;
	}
	
	/**
	 * Ищет картинки данного отзуыва среди присланных и подставляет их сюда
	 * @param oReceivedImages
	 * коллекция картинок от сервера
	 * @return
	 * true, если что-то положили
	 */
	public boolean injectImages(ImageCollection oReceivedImages)
	{
		Log.d("inject files to my review");
		boolean bRes = false;
		for(Image oReceivedImage: oReceivedImages)
		{
			// One received image can fill several slots when the full image, thumbnail and avatar
			// share a full key.
			for (Image image: i_oImages) {
				if(image != null && oReceivedImage.getFullKey().equals( image.getFullKey()))
				{
					image.setBitmap(oReceivedImage.getBitmap());
					bRes = true;
					Log.d("inject to my review " + oReceivedImage.getFullKey());
				}
			}
			for (Image image: i_oThumbImages) {
				if(image != null && oReceivedImage.getFullKey().equals( image.getFullKey()))
				{
					image.setBitmap(oReceivedImage.getBitmap());
					bRes = true;
					Log.d("inject to my review " + oReceivedImage.getFullKey());
				}
			}
			
			if(i_oIcon != null && oReceivedImage.getFullKey().equals( i_oIcon.getFullKey()))
			{
				i_oIcon.setBitmap(oReceivedImage.getBitmap());
				Log.d("inject avatar to review " + oReceivedImage.getFullKey());
				bRes = true;
			}
		}
		return bRes;
	}
	
	@Override
	public View  		getView(int nPosition, View oConvertView, ViewGroup oParent, View.OnClickListener oOnClickListener, View.OnLongClickListener oOnLongClickListener, boolean bShowHead, boolean bShowTail)
	{
		if(oConvertView != null)
		{
			// A recycled row already carries its holder in its tag, so the views are not looked up
			// again.
			ItemTag oTag = (ItemTag) oConvertView.getTag();
			oVH = (ViewHolder) oTag.oViewHolder;
		}
		else
		{
			Context oContext = oParent.getContext();
			LayoutInflater oInflater = (LayoutInflater)oContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			oConvertView = oInflater.inflate(R.layout.item_review, null);
			
			oVH = new ViewHolder();
			
			oVH.oItemRoot = oConvertView.findViewById(R.id.rev_root);
			
			oVH.oImComf1 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_comfortrate_star_1);
			oVH.oImComf2 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_comfortrate_star_2);
			oVH.oImComf3 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_comfortrate_star_3);
			oVH.oImComf4 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_comfortrate_star_4);
			oVH.oImComf5 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_comfortrate_star_5);
			oVH.oImSpeed1 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_speedrate_star_1);
			oVH.oImSpeed2 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_speedrate_star_2);
			oVH.oImSpeed3 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_speedrate_star_3);
			oVH.oImSpeed4 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_speedrate_star_4);
			oVH.oImSpeed5 = (ImageView) oConvertView.findViewById(R.id.im_info_rev_speedrate_star_5);

			oVH.oImagePanel = oConvertView.findViewById(R.id.images_panel);
			
			oVH.oImage1 = 	(ImageView) oConvertView.findViewById(R.id.im_image1);
			oVH.oImage2 =	(ImageView) oConvertView.findViewById(R.id.im_image2);
			oVH.oImage3 =	(ImageView) oConvertView.findViewById(R.id.im_image3);
			oVH.oImage1.setOnClickListener(oOnClickListener);
			oVH.oImage2.setOnClickListener(oOnClickListener);
			oVH.oImage3.setOnClickListener(oOnClickListener);
			
			oVH.oIconAvatar = (ImageView) oConvertView.findViewById(R.id.im_avatar);
			oVH.oIconAvatar.setOnClickListener(oOnClickListener);
			
			oVH.oTextName =  (TextView) oConvertView.findViewById(R.id.tv_rev_name); 
			oVH.oTextText =  (TextView) oConvertView.findViewById(R.id.tv_rev_comments); 
			oVH.oTextSign =  (TextView) oConvertView.findViewById(R.id.tv_rev_sign); 
			oVH.oTextSignDate=  (TextView) oConvertView.findViewById(R.id.tv_rev_sign_date); 
			oVH.sTextNameTitle = oContext.getResources().getString(R.string.reviews_my_spotname) + ": ";
			oConvertView.setOnClickListener(oOnClickListener);
		}
		
		// The holder remembers the last background applied, so a recycled row changes the resource
		// only when the on-top state differs.
		if(bOnTop != oVH.bOnTop)
		{
			if(bOnTop)
				oVH.oItemRoot.setBackgroundResource(R.color.reviews_bg_ontop);
			else
				oVH.oItemRoot.setBackgroundResource(R.color.reviews_bg);
			oVH.bOnTop = bOnTop;
		}
		
		int nRate = oProfile.nSpotRate;
		// Stars fill cumulatively. A rate of 3 selects stars 1 to 3, and star 5 needs exactly 5.
		oVH.oImComf5.setSelected(nRate == 5);
		oVH.oImComf4.setSelected(nRate >= 4);
		oVH.oImComf3.setSelected(nRate >= 3);
		oVH.oImComf2.setSelected(nRate >= 2);
		oVH.oImComf1.setSelected(nRate >= 1);

		nRate = oProfile.nWifiRate;
		oVH.oImSpeed5.setSelected(nRate == 5);
		oVH.oImSpeed4.setSelected(nRate >= 4);
		oVH.oImSpeed3.setSelected(nRate >= 3);
		oVH.oImSpeed2.setSelected(nRate >= 2);
		oVH.oImSpeed1.setSelected(nRate >= 1);

		oVH.oTextName.setText(oVH.sTextNameTitle + getSpotName());
		oVH.oTextText.setText(getText());
		oVH.oTextSign.setText(getSign());
		oVH.oTextSignDate.setText(getDate());
		
		//отзыв содержит аватарку
		if(i_oIcon != null && i_oIcon.getBitmap() != null)
		{
			oVH.oIconAvatar.setImageBitmap(i_oIcon.getBitmap());
			oVH.oIconAvatar.setTag(new ItemTag(oConvertView, oVH, null, 0, this, "image", i_oIcon.getKey(), 0, 0));
		}
		else
		{
			// The tag is cleared so the click listener can tell that no real avatar is shown.
			oVH.oIconAvatar.setImageResource(R.drawable.ava);
			oVH.oIconAvatar.setTag(null);
		}
		
		// All three slots are hidden first, so a recycled row never shows the previous review's
		// pictures. A slot reappears only once its bitmap is loaded.
		oVH.oImage1.setVisibility(View.GONE);
		oVH.oImage2.setVisibility(View.GONE);
		oVH.oImage3.setVisibility(View.GONE);
		//картинки подставлять по мере их хранения
		oVH.oImagePanel.setVisibility(nImageCount > 0 ? View.VISIBLE : View.GONE);
		if (i_oImages != null && nImageCount > 0) {
			Image oImage = i_oImages[0];
			if (oImage.getBitmap() != null)
			{
				oVH.oImage1.setImageBitmap(oImage.getBitmap());
				oVH.oImage1.setVisibility(View.VISIBLE);
				oVH.oImage1.setTag(new ItemTag(oConvertView, oVH, null, 0, this, "image", oImage.getKey(), 0, 0));
			}
		}
		if (i_oImages != null && nImageCount > 1) {
			Image oImage = i_oImages[1];
			if (oImage.getBitmap() != null)
			{
				oVH.oImage2.setImageBitmap(oImage.getBitmap());
				oVH.oImage2.setVisibility(View.VISIBLE);
				oVH.oImage2.setTag(new ItemTag(oConvertView, oVH, null, 0, this, "image", oImage.getKey(), 0, 0));
			}
		}
		if (i_oImages != null && nImageCount > 2) {
			Image oImage = i_oImages[2];
			if (oImage.getBitmap() != null)
			{
				oVH.oImage3.setImageBitmap(oImage.getBitmap());
				oVH.oImage3.setVisibility(View.VISIBLE);
				oVH.oImage3.setTag(new ItemTag(oConvertView, oVH, null, 0, this, "image", oImage.getKey(), 0, 0));
			}
		}

		// The row tag is rebuilt every time so it points at this review, not at the one the view
		// last showed.
		oConvertView.setTag(new ItemTag(oConvertView, oVH, null, 0, this, null, null, 0, 0));
		return  oConvertView;
	}
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The hash uses the same two parts as getKey, the network and the author. The long author
		// is folded to an int by XORing its two halves.
		result = prime * result + oNetID.hashCode();
		result = prime * result + (int) (nAuthor ^ (nAuthor >>> 32));
		return result;
	}
}
