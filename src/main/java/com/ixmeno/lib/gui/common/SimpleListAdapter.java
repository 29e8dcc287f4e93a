package com.ixmeno.lib.gui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixmeno.lib.R;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.items.Item;
import com.ixmeno.lib.gui.items.ItemFactory;
import com.ixmeno.lib.gui.items.ItemTag;

import java.util.ArrayList;
import java.util.HashMap;

public class SimpleListAdapter extends BaseAdapter

{
	/** массив итемов для списка */
	private ArrayList<Item>			vItems 		= new ArrayList<Item>();

	/** onClick события для прицепления к каждому элементу списка */
	private Item.OnClickListener 	onItemClick;
	private Item.OnLongClickListener		onItemLongClick;

	/** onClick событие для корневого листа */
	private View.OnClickListener	onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ItemTag oItemTag = (ItemTag)v.getTag();
			
			onItemClick.onClick(oItemTag);
		}
	};

	/** onLongClick событие для корневого листа */
	private View.OnLongClickListener	onLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			ItemTag oItemTag = (ItemTag)v.getTag();
			
			onItemLongClick.onLongClick(oItemTag);
			// Returning true consumes the long press, so no ordinary click follows it.
			return true;
		}
	};

	/** хранилище битмапов под локальные нужды */
	BitmapCache oCacheBitmap = new BitmapCache();

	/** хранилище запросов на битмапы под локальные нужды */
	RequestedImagesCache oCacheRequest = new RequestedImagesCache();
	
	/** ссылка на родительскую активити */
	private IActivity3ListView 		oGrandAct;
	
	/** раскрытый итем списка, если таковой есть*/
	private Item					oExpandedItem;
	
	/** раскрытый вью таковой, если таковой есть*/
	private View					oExpandedView;
	
	/** пустая картинка */
	private Bitmap					oVoidBitmap;
	
	public SimpleListAdapter(IActivity3ListView i_oGrandAct) {
		oGrandAct = i_oGrandAct;
		onItemClick = oGrandAct.getListViewItemClickListener();
		onItemLongClick = oGrandAct.getListViewItemLongClickListener();
		// The activity must also be a Context, or this cast throws.
		oVoidBitmap = BitmapFactory.decodeResource(((Context)i_oGrandAct).getResources(), R.drawable.icon_image);
	}
	
	public SimpleListAdapter(IActivity3ListView i_oGrandAct, Bundle i_oBundle) {
		oGrandAct = i_oGrandAct;
		onItemClick = i_oGrandAct.getListViewItemClickListener();
		onItemLongClick = i_oGrandAct.getListViewItemLongClickListener();
		// The "records" key matches the one written by getState. Without it the adapter starts
		// empty.
		ArrayList<Bundle> oRecords = i_oBundle.getParcelableArrayList("records");
		if (oRecords != null) {
			for (int i = 0; i < oRecords.size(); i++) {
				Item oItem = ItemFactory.create(oRecords.get(i));
				// Restored items queue requests for any bitmaps not in the cache.
				processItemForImage(oItem, true);
				vItems.add(oItem);
			}
		}
		oVoidBitmap = BitmapFactory.decodeResource(((Context)i_oGrandAct).getResources(), R.drawable.icon_image);
	}
	
	public int size() {
		return vItems.size();
	}
	
	public Bundle getState() {
		Bundle oRes = new Bundle();
		ArrayList<Bundle> oRecords = new ArrayList<Bundle>();
		for (int i = 0; i < vItems.size(); i++)	{
			oRecords.add(vItems.get(i).getState());
		}
		oRes.putParcelableArrayList("records", oRecords);
		return oRes;
	}

	/** добавляет итем.
	 * Если в итеме есть не_бан картинка на втрой позиции, а в первой позиции бан, перемещает ее на первое
	 */
	public void addItem(Item i_oItem) {
		// Bans are cleared from the back (index 2, then 1, then 0) so each later check sees the
		// count already shrunk, and the remaining images are shifted left with no gap. For keys
		// [ban, a, b] the result is [a, b, null] with count 2; for [a, ban, b] it is [a, b, null]
		// with count 2. Only the first three slots are examined.
		try {
			Image [] i_oImages = i_oItem.getImages();
			int nImageCount = i_oImages.length;
			if ((nImageCount > 2) && (i_oImages[2] != null) && (i_oImages[2].getKey().equalsIgnoreCase("ban"))) {
				nImageCount = 2;
				i_oItem.setImageToImages(null, 2);
			}
			if ((nImageCount > 1) && (i_oImages[1] != null) && (i_oImages[1].getKey().equalsIgnoreCase("ban"))) {
				if (nImageCount > 2) {
					nImageCount = 2;
					i_oItem.setImageToImages(i_oImages[2], 1);
					i_oItem.setImageToImages(null, 2);
				}
				else {
					nImageCount = 1;
					i_oItem.setImageToImages(null, 1);
				}
			}
			if ((nImageCount > 0) && (i_oImages[0] != null) && (i_oImages[0].getKey().equalsIgnoreCase("ban"))) {
				if (nImageCount > 2) {
					nImageCount = 2;
					i_oItem.setImageToImages(i_oImages[1], 0);
					i_oItem.setImageToImages(i_oImages[2], 1);
					i_oItem.setImageToImages(null, 2);
				}
				else if (nImageCount > 1) 						{
					nImageCount = 1;
					i_oItem.setImageToImages(i_oImages[1], 0);
					i_oItem.setImageToImages(null, 1);
				}
				else {
					nImageCount = 0;
					i_oItem.setImageToImages(null, 0);
				}
			}
			i_oItem.setImageCount(nImageCount);
		} catch (Exception e) {
		}
		processItemForImage(i_oItem, true);
		vItems.add(i_oItem);
	}

	/** добавляет или заменяет итем. Итемы с бан-картинкой не добавляются
	 */
	public void addOrReplaceItem(Item i_oItem) {
		// One image keyed "ban" in any slot drops the whole item. If reading the images throws,
		// the item is kept.
		try {
			Image [] i_oImages = i_oItem.getImages();
			for(int i = 0; i < i_oImages.length; i++) {
				Image i_oImage = i_oImages[i];
				if (i_oImage != null && i_oImage.getKey().equalsIgnoreCase("ban")) return;
			}
			
		} catch (Exception e) {
		}
		
		processItemForImage(i_oItem, true);
		int nPos = searchByKey(i_oItem.getType(), i_oItem.getKey());
		// Replacing in place keeps the item's position in the list.
		if (nPos >= 0) {
			vItems.remove(nPos);
			vItems.add(nPos, i_oItem);
		}
		else
			vItems.add(i_oItem);
	}

	/** вставляет итем на нужную позицию  */
	public void insertItem(int i_nPos, Item i_oItem) {
		processItemForImage(i_oItem, true);
		vItems.add(i_nPos, i_oItem);
	}

	/** вставляет итем на нужную позицию или делает на него "собачий скоч";
	 * то есть ставит его на эту позицию, а исходный перед этим удаляет.
	 * Если позиция выходит за атласы массива, то ставит элемент последним
	 */
	public void insertOrReplaceItem(int i_nPos, Item i_oItem) {
		processItemForImage(i_oItem, true);

		// The old copy is removed before clamping, so i_nPos indexes the list without it and may
		// equal the new size, which appends.
		int nFoundPos = searchByKey(i_oItem.getType(), i_oItem.getKey());
		if (nFoundPos >= 0) {
			vItems.remove(nFoundPos);
		}
		
		if (i_nPos > vItems.size()) i_nPos = vItems.size();
		
		vItems.add(i_nPos, i_oItem);
	}

	/** удаляет итем со списка */
	public void removeItem(int i_nPos) {
		// Positions out of range are ignored.
		if ((i_nPos >= 0) && (i_nPos <= vItems.size()-1))
			vItems.remove(i_nPos);
	}

	/** поиск вперед по типу. Не находит -1 */
	public int searchForward(int i_nPos, int i_eType) {
		boolean bFound = false;
		for(int i = i_nPos; i < vItems.size(); i++)	{
			if (vItems.get(i).getType() == i_eType) {
				bFound = true;
				i_nPos = i;
				break;
			}
		}
		if (!bFound) i_nPos = -1;
		return i_nPos;
	}

	/** поиск вперед по типу с ограничением количества проверяемых записей. Не находит -1 */
	public int searchForward(int i_nPos, int i_eType, int i_nDeeper) {
		boolean bFound = false;
		for(int i = i_nPos; i < vItems.size(); i++)	{
			// i_nDeeper is the number of items examined, starting at i_nPos. From 5 with depth 3
			// only 5, 6 and 7 are checked; a depth of 0 or less always returns -1.
			if (i_nDeeper > 0) --i_nDeeper;
			else break;
			
			if (vItems.get(i).getType() == i_eType) {
				bFound = true;
				i_nPos = i;
				break;
			}
		}
		if (!bFound) i_nPos = -1;
		return i_nPos;
	}

	/** поиск назад по типу с ограничением количества проверяемых записей. Не находит -1.
	 * Если i_nPos == -1, то считает от последней записи 
	 */
	public int searchBackward(int i_nPos, int i_eType, int i_nDeeper) {
		boolean bFound = false;
		// Only -1 means "from the end"; any other negative start skips the loop and returns -1.
		if (i_nPos == -1) i_nPos = vItems.size()-1;
		for(int i = i_nPos; i >= 0; i--)	{
			if (i_nDeeper>0) --i_nDeeper;
			else break;
			
			if (vItems.get(i).getType() == i_eType) {
				bFound = true; 
				i_nPos = i;
				break;
			}
		}
		if (!bFound) i_nPos = -1;
		return i_nPos;
	}

	/** поиск с последнего до первого по типу. Не находит -1 */
	public int searchBackward(int i_eType) {
		boolean bFound = false;
		int i_nPos = vItems.size()-1;
		for(int i = i_nPos; i >= 0; i--)	{
			if (vItems.get(i).getType() == i_eType) {
				bFound = true; 
				i_nPos = i;
				break;
			}
		}
		if (!bFound) i_nPos = -1;
		return i_nPos;
	}

	/** поиск с последнего до первого по типу с ограничением количества проверяемых записей. Не находит -1 */
	public int searchBackward(int i_eType, int i_nDeeper) {
		boolean bFound = false;
		int i_nPos = vItems.size()-1;
		for(int i = i_nPos; i >= 0; i--)	{
			if (i_nDeeper>0) --i_nDeeper;
			else break;
			
			if (vItems.get(i).getType() == i_eType) {
				bFound = true; 
				i_nPos = i;
				break;
			}
		}
		if (!bFound) i_nPos = -1;
		return i_nPos;
	}

	/** поиск по ключу. Начиная с первой записи */
	public int searchByKey(int i_eType, String i_sKey) {
		boolean bFound = false;
		int nPos = -1;
		int nMaxPos = vItems.size();

		for(int i = 0 ; i < nMaxPos; i++)	{
			// A null key never matches, so the result is -1. Only the first item with this type
			// and key is found.
			if (i_sKey == null) break;
			
			if (	(vItems.get(i).getType() == i_eType) && 
					(i_sKey.equals(vItems.get(i).getKey())) ) {
				bFound = true;
				nPos = i;
				break;
			}
		}
		
		if (bFound) return nPos;
		else return -1;
	}

	/** отдает итем из списка по позиции */
	public Item get(int i_nPos) {
		Item oRes = null;
		// A position past the end yields null.
		if (i_nPos < vItems.size())
			oRes = vItems.get(i_nPos);
		return oRes;
	}
	
	/** сворачивает/разворачивает итем */
	public void expandItem(Item i_oItem, View i_oView) {
		ItemAnimationExpand oAnimation;
		oAnimation = new ItemAnimationExpand(i_oView, 500);
		i_oView.invalidate();
		i_oView.startAnimation(oAnimation);
		
		boolean bExpanded = i_oItem.getExpanded();
		if (bExpanded) {
			i_oItem.setExpanded(false);
			oExpandedItem = null;
			oExpandedView = null;
		}
		else {
			i_oItem.setExpanded(true);
			// Only one item stays expanded: opening a new one collapses and animates the previous
			// one.
			if (oExpandedItem != null) {
				if (oExpandedView != null) {
					ItemAnimationExpand oCollapse;
					oCollapse = new ItemAnimationExpand(oExpandedView, 500);
					oExpandedView.startAnimation(oCollapse);
				}
				oExpandedItem.setExpanded(false);
			}
			oExpandedItem = i_oItem;
			oExpandedView = i_oView;
		}
	}

	@Override
	public int getCount() {
		return vItems.size();
	}

	@Override
	public Object getItem(int position) {
		return vItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when items are inserted or removed before them.
		return position;
	}

	@Override
	public View getView(int i_nPosition, View i_oConvertView, ViewGroup i_oParent) {
		boolean bHeader = false;
		boolean bFooter = false;
		
		// тип 2 - заголовок раздела
		if ((i_nPosition == 0)  ||  (vItems.get(i_nPosition-1).getType() == 2))  bHeader = true;
		if ((i_nPosition == vItems.size()-1)  ||  (vItems.get(i_nPosition+1).getType() == 2))  bFooter = true;
		
		Item oItem = vItems.get(i_nPosition);
		
		// Drawing never queues downloads; requests are made only when items are added, inserted or
		// restored.
		processItemForImage(oItem, false);

		View oResView = oItem.getView(i_nPosition, i_oConvertView, i_oParent, onClick, onLongClick, bHeader, bFooter);
		
		// Row views are recycled, so the stored toolbar view is refreshed every time the expanded
		// item is bound.
		if (oItem == oExpandedItem)
			oExpandedView = oResView.findViewById(R.id.toolbar);			

		return oResView;
	}
	
	@Override
	public int getViewTypeCount() {
		return ItemFactory.getItemTypesCount();
	}
	
	@Override
	public int getItemViewType(int i_nPosition) {
		// Item types (200, 201…) are mapped to view types 0..getViewTypeCount()-1.
		return ItemFactory.getItemViewType(vItems.get(i_nPosition).getType());
	}
	
	/** обрабатывает итем, вытаскивает из него картинку, если в кэше она уже есть,
	 * или формирует запрос если ее нет. Также учитывает установку "показывать картинки вообще"
	 * 
	 */
	 private void processItemForImage(Item i_oItem, boolean i_bPutInRequestIfFailed) {
			
		 	Image oImage = i_oItem.getImage();
			Image oIcon = i_oItem.getIcon();
			Image oBitmapImage;

			// A cache hit swaps in the cached Image object. With images turned off the image gets
			// the placeholder bitmap and is never requested.
			if ( (oImage != null) && (oImage.getBitmap() == null) ) {
				oBitmapImage = oCacheBitmap.getBitmap(oImage);
				if (oBitmapImage != null) {
					i_oItem.setImage(oBitmapImage);
				}
				else {
					if (!oGrandAct.getImagesOn())	{
						oImage.setBitmap(oVoidBitmap);
					}					
					else if(i_bPutInRequestIfFailed)
						oCacheRequest.setRequest(oImage);
				}
			}

			// Icons get no placeholder when images are off; they stay without a bitmap.
			if ( (oIcon != null) && (oIcon.getBitmap() == null) ) {
				oBitmapImage = oCacheBitmap.getBitmap(oIcon);
				if (oBitmapImage != null) {
					i_oItem.setIcon(oBitmapImage);
				}
				else {
					if ((oGrandAct.getImagesOn()) && (i_bPutInRequestIfFailed)) 
						oCacheRequest.setRequest(oIcon);
				}
			}

			Image [] oImages = i_oItem.getImages();
			if (oImages != null) {
				for (int i = 0; i < oImages.length; i++) {
					Image image = oImages[i];
					if ((image != null) && (image.getBitmap() == null)){ 
						oBitmapImage = oCacheBitmap.getBitmap(image);
						if (oBitmapImage != null) {
							i_oItem.setImageToImages(oBitmapImage, i);
						}
						else {
							if (!oGrandAct.getImagesOn())	{
								image.setBitmap(oVoidBitmap);
							}					
							else if(i_bPutInRequestIfFailed)
								oCacheRequest.setRequest(image);
						}					
					}
				}
			}
	 }

	
	/**
	 * инъектирует в локальный кэш картинки из коллекции
	 * @param oImages коллекция картинок
	 */
	public void injectImages(ImageCollection oImages) 
	{
		Image oImage;
		
		for(int i = 0; i < oImages.size(); i++) 
		{
			oImage = oImages.get(i);
			// Only images that were requested are cached, and each request is cleared once
			// answered. An image already cached keeps its first bitmap.
			if (oCacheRequest.removeRequest(oImage.getFullKey())) 
			{
				if (oCacheBitmap.getBitmap(oImage) == null)
					oCacheBitmap.setBitmap(oImage);
			}
		}
	}
	
	public ImageCollection getRequestedImages() {
		return oCacheRequest.getRequested();
	}
	
	/** класс кэширования битмапов  */
	private class BitmapCache
	{
		private HashMap<String, Image> oCache = new HashMap<String, Image>();
		
		public void setBitmap(Image i_oImage) {
			oCache.put(i_oImage.getFullKey(), i_oImage);
		}

		public Image getBitmap(Image i_oImage) {
			Image oCashedImage = oCache.get(i_oImage.getFullKey());
			if (oCashedImage != null) return oCashedImage;
			return null;
		}
	}
	
	
	/** класс хранения кэша идетификаторов картинок, которые были запрошены, 
	 * но еще не закэшированы
	 */
	private class RequestedImagesCache
	{
		/**
		 * Keyed by full key, so repeated requests for the same image collapse into one entry.
		 */
		private HashMap<String,Image> oCache = new HashMap<String,Image>();
		
		/** добавляет информацию о заапросе битмапа. Get не выдает идентификатор, если запроса не было ранее */
		public void setRequest(Image i_oImage) {
			oCache.put(i_oImage.getFullKey(), i_oImage);
		}
		
		public ImageCollection getRequested() {
			ImageCollection oRes = new ImageCollection();
			oRes.addAll(oCache.values());
			return oRes;
		}
		
		public boolean removeRequest(String i_sFullKey) {
			return (oCache.remove(i_sFullKey) != null);
		}
	}
}
