/*
 * Opens or closes a panel inside a LinearLayout by interpolating its bottom margin and requesting
 * layout on every frame. The direction is fixed from the current margin when the animation is
 * built, so the view must already be laid out at that point for getHeight to be meaningful.
 */
package com.ixmeno.lib.gui.common;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/** раскрытие/сворачивание панели итема сдвигом нижнего отступа (как Item.expandToolbar) */
public class ItemAnimationExpand extends Animation
{
	private final View oView;
	private final LinearLayout.LayoutParams oParams;
	private final int nMarginStart;
	private final int nMarginEnd;

	public ItemAnimationExpand(View oView, int nDuration)
	{
		setDuration(nDuration);
		this.oView = oView;
		oParams = (LinearLayout.LayoutParams) oView.getLayoutParams();
		nMarginStart = oParams.bottomMargin;
		// свернутая панель раскрывается до 0, раскрытая уходит под край
		nMarginEnd = (nMarginStart == 0) ? -oView.getHeight() + 1 : 0;
		// Made visible at construction so the motion can be seen; nothing hides the view again
		// when it collapses.
		oView.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float fInterpolatedTime, Transformation t)
	{
		oParams.bottomMargin = nMarginStart + (int) ((nMarginEnd - nMarginStart) * fInterpolatedTime);
		oView.requestLayout();
	}
}
