/*
 * Base for list or grid entries that carry a type code, a text key, an expanded flag, one main
 * image, an image array with its own count, and an icon; subclasses build the row view in getView.
 * getState writes the fields to a Bundle and the Bundle constructor reads them back, but the
 * expanded flag is not saved. The image array and nImageCount are set separately (setImages,
 * setImageCount, setImageToImages), and getImages, getState and the restore all trust nImageCount
 * as the number of entries to use.
 */
package com.ixmeno.lib.gui.items;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixmeno.lib.files.Image;

/**
 * Базовый класс элемента списка или сетки: тип, ключ, изображения и иконка элемента.
 *
 */
public abstract class Item {

	protected int 	i_eType 	= 0;	//тип объекта
	protected boolean 	i_bExpanded = false; 
	protected String		i_sKey 			= ""; //дополнительная информация к объекту в текстовом виде
	protected Image i_oImage;
	protected Image [] i_oImages;           // array of images 
	protected int nImageCount;             //  amount of images
	protected Image i_oIcon;

	public interface OnClickListener {
		void onClick(ItemTag oTag);
	}
	public interface OnLongClickListener {
		void onLongClick(ItemTag oTag);
	}

	public int getType() {return i_eType;}
	public String getKey() {return i_sKey;}
	public boolean getExpanded() {return i_bExpanded;}
	public void setExpanded(boolean bExpanded) {i_bExpanded = bExpanded;}

	public Item() {}
	/*
	 * Восстановление объекта из bundle, сохраненного в getState()
	 */
	public Item(Bundle oItem) {
		i_eType = oItem.getInt("i_eType");
		i_sKey	= oItem.getString("i_sKey");
		if(oItem.containsKey("oImage")) {
			i_oImage 	= new Image(oItem.getBundle("oImage"));
		}
		
		if(oItem.containsKey("oImageListSize")) {
			nImageCount	= oItem.getInt("oImageListSize");
			i_oImages = new Image[nImageCount];
			int nRealCount = 0;
			for (int i=0; i<nImageCount; i++) {
				Bundle oImState = oItem.getBundle("oImage"+i);
				if( oImState != null ) {
					i_oImages[nRealCount++] = new Image(oImState);					
				}
			}
			nImageCount = nRealCount;
		}
		
		if(oItem.containsKey("oIcon")) {
			i_oIcon 	= new Image(oItem.getBundle("oIcon"));
		}
	}


	/**
	 * Non-null images are packed under consecutive keys, while oImageListSize holds nImageCount
	 * including nulls. With images {A, null, B}, the Bundle gets oImageListSize 3, oImage0=A and
	 * oImage1=B.
	 */
	public Bundle getState() {
		Bundle oRes = new Bundle();
		oRes.putInt("i_eType", 	i_eType);
		oRes.putString("i_sKey", 	i_sKey);
		if (i_oImage != null) oRes.putBundle("oImage", 	i_oImage.getState());
		
		if (i_oImages != null && nImageCount>0  ) {
			oRes.putInt("oImageListSize", nImageCount);
			int num = 0;
			for (int i=0; i<nImageCount; i++) {
				Image item = i_oImages[i];
				if ( item != null ) {
					oRes.putBundle("oImage"+num, item.getState());
					++num;
				}
			}
		}
		if (i_oIcon != null) oRes.putBundle("oIcon", 	i_oIcon.getState());
		return oRes;
	}
	
	public abstract View getView(int nPosition, View oConvertView, ViewGroup oParent, 
			View.OnClickListener oClickListener,
			View.OnLongClickListener oLongClickListener,
			boolean bFirst,
			boolean bLast);

	
	public Image getImage() {return i_oImage;}
	/**
	 * Returns a new array holding the first nImageCount entries, not the whole backing array.
	 */
	public Image[] getImages() {
		Image [] oRes = new Image[nImageCount];
		for (int i=0; i<nImageCount; i++) {
			oRes[i] = i_oImages[i];
		}
		
		return oRes;
	}
	public Image getIcon() {return i_oIcon;}
	public void setImage(Image oImage) {i_oImage 	= oImage;}
	
	
	public void setImageCount(int i) {
		nImageCount = i;
	}
	public void setImageToImages(Image oImage, int nPos) {
		i_oImages[nPos] 	= oImage;
	}
	
	
	public void setImages(Image[] oImages) {i_oImages = oImages;}
	public void setIcon(Image oIcon)      {i_oIcon 	= oIcon;}
	
	

	/**
	 * The view stays VISIBLE in both cases; collapsing only sets a negative bottom margin. With a
	 * height of 48 the margin becomes -47, so following views overlap all but one pixel. The
	 * view's layout params must be LinearLayout.LayoutParams.
	 */
	public void expandToolbar(View v)
	{
		final LinearLayout.LayoutParams oLParams = (LinearLayout.LayoutParams)v.getLayoutParams();

		if (i_bExpanded)
		{
			//нужно сделать видимым
			v.setVisibility(View.VISIBLE);
			oLParams.bottomMargin = 0;
		
		} 
		
			
		else
		{
			//нужно убрать
			v.setVisibility(View.VISIBLE);
			oLParams.bottomMargin = -oLParams.height + 1;
		}
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public Item setImageSize(Image.EImageSize eSize) {
		if (i_oImage != null) 	i_oImage.setSize(eSize);
		if (i_oImages != null && i_oImages.length > 0) {
			for (Image oImage: i_oImages) if (oImage != null) oImage.setSize(eSize);
		}
		return this;
	}

	@Override
	public int hashCode() {
		// Starts at 527, which is 17*31. The loop below covers every slot of the array, not just
		// nImageCount. i_sKey must be non-null, or hashCode() throws.
		int hash = 	527 + i_eType;
		
		hash = 31 * hash + i_sKey.hashCode();
		hash = 31 * hash + (i_oImage != null ? i_oImage.getKey().hashCode() : 0);
		hash = 31 * hash + (i_oIcon != null ? i_oIcon.getKey().hashCode() : 0);
		hash = 31 * hash + nImageCount;
		
		if (i_oImages != null ) {
			for( Image item : i_oImages ) {
				hash = 31 * hash + (item != null ? item.getKey().hashCode() : 0);
			}
		}
		
		return hash;
	}

}
