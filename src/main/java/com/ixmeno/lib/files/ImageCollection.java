/*
 * A plain list of images, with a constructor that makes a list of a single image.
 */
package com.ixmeno.lib.files;

import java.util.ArrayList;

public class ImageCollection extends ArrayList<Image>
{
	public ImageCollection() {}

	public ImageCollection(Image oImage)
	{
		add(oImage);
	}
}
