/*
 * Robolectric test of Item restored from a saved Bundle that records two images but has only an
 * oImage1 entry and no oImage0. setImageSize must leave getImages()[0] reporting the new size
 * IS_BIG. The anonymous subclass supplies a getView that the test never calls.
 */
package com.ixmeno.lib.gui.items;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ixmeno.lib.files.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ItemTest
{
	/** an item restored with one of its two pictures missing takes a new picture size */
	@Test
	public void restoredItemWithMissingPictureTakesImageSize()
	{
		Bundle saved = new Bundle();
		saved.putInt("oImageListSize", 2);
		saved.putBundle("oImage1", new Image("photo", Image.EImageSize.IS_SMALL).getState());
		Item item = new Item(saved)
		{
			@Override
			public View getView(int nPosition, View oConvertView, ViewGroup oParent, View.OnClickListener oClickListener,
					View.OnLongClickListener oLongClickListener, boolean bFirst, boolean bLast)
			{
				return null;
			}
		};

		item.setImageSize(Image.EImageSize.IS_BIG);
		assertEquals(Image.EImageSize.IS_BIG, item.getImages()[0].getSize());
	}
}
