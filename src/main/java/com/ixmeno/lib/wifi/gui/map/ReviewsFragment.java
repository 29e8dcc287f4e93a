/*
 * Controls the map activity's reviews panel, which shows one of three views: the review list, the
 * user's own review form, or a photo list. eViewReviewMode holds the current mode. refresh reads
 * it to set visibility, title and the header button icon, and asks the activity to reload reviews.
 * The header button toggles between the list and the own review. show and hide animate the panel
 * in and out. getState and setState save and restore the mode and the paid flag in a Bundle. The
 * IReviewsListNotify methods let callers toggle the empty notice and the wait indicator.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.StreetViewActivity;
import com.ixmeno.lib.wifi.gui.common.IReviewsListNotify;
import com.ixmeno.lib.wifi.utils.StreetViewPhoto;

/** фрагмент, содержащий в себе вьюшки, связанные с отзывами */
@SuppressLint("ValidFragment")
public class ReviewsFragment implements IReviewsListNotify
{
	private MainMapActivity oMainMapActivity;
	/**
	 * Public and saved by its ordinal in getState, so the order of the enum constants is part of
	 * the saved state.
	 */
	public EViewReviewsMode eViewReviewMode = EViewReviewsMode.VRM_REVIEWS;
	private View oMainView, oReviewsList, oReviewsMy, oPbWait, oTvNoReviews;
	private ImageButton oBtnRev;
	private ListView oPicturesList;
	private TextView oTvTitle;
	private StreetViewPhoto  oStreetPhoto;
	
	public enum EViewReviewsMode
	{
		VRM_REVIEWS,	//отзывы
		VRM_MY,			//мой отзыв
		VRM_PICS		//фотографии
	};
	
	/** обработчик нажатия на кнопки панели отзывов то, что вверху отзывов **/
	View.OnClickListener onReviewsButtonClickListener = new View.OnClickListener() 
	{
		
		public void onClick(View v) 
		{
			// The back button hands off to the activity; every other click ends in refresh.
			if(v.getId() == R.id.btn_reviews_back) 					//нажатие кнопки назад
			{
				oMainMapActivity.onBackPressed();
			}
			else
			{
				if(v.getId() == R.id.btn_reviews_my)
				{
					// From the list this opens the own review; from the own review or the photo
					// list it returns to the list.
					if(eViewReviewMode!=EViewReviewsMode.VRM_REVIEWS)
						eViewReviewMode = EViewReviewsMode.VRM_REVIEWS;
					else
						eViewReviewMode = EViewReviewsMode.VRM_MY;
				}
				refresh();
			}
		}
	};
	
	/** конструктор */
	public ReviewsFragment(MainMapActivity oGrand)
	{
		oMainMapActivity = oGrand;
		// The views are looked up at once, so the activity must already contain rev_panel when
		// this runs.
		obtainFormViews();
	}
	
	
	/** инициализация вьюшек для формы отзывов */
	private void obtainFormViews()
	{
		oMainView = oMainMapActivity.findViewById(R.id.rev_panel);
		oReviewsList = oMainView.findViewById(R.id.list_reviews);
		oReviewsMy = oMainView.findViewById(R.id.l_reviews_my);
		oPicturesList = (ListView)oMainView.findViewById(R.id.list_photos);
		// Both header buttons share one listener, which tells them apart by id.
		oMainView.findViewById(R.id.btn_reviews_back).setOnClickListener(onReviewsButtonClickListener);
		oMainView.findViewById(R.id.btn_reviews_my).setOnClickListener(onReviewsButtonClickListener);
		oTvTitle = (TextView) oMainView.findViewById(R.id.tv_rev_title);
		// The same header button is kept as an ImageButton so refresh can swap its icon for each
		// mode.
		oBtnRev = (ImageButton) oMainView.findViewById(R.id.btn_reviews_my);
		oTvNoReviews = oMainView.findViewById(R.id.tv_noreviews);
		oPbWait = oMainView.findViewById(R.id.pb_wait);
		oStreetPhoto = (StreetViewPhoto)oMainView.findViewById(R.id.im_streetphoto);
		oStreetPhoto.setMode(2);
		oStreetPhoto.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent oIntent = new Intent(oMainMapActivity, StreetViewActivity.class);
				// The key of the shown street photo is passed to StreetViewActivity as the "key"
				// extra.
				oIntent.putExtra("key", oStreetPhoto.getKey());
				oMainMapActivity.startActivity(oIntent);
			}
		});
	}
	
	/** сохранение текущего состояния на форме отзывов */
	public void getState(Bundle oState)
	{
		try
		{
			// Only the ordinal is saved; for example, VRM_MY is stored as 1.
			oState.putInt("vrm", eViewReviewMode.ordinal());	//в каком режиме - отзы, отзывы или фото
			oState.putBoolean("haspaid", oMainMapActivity.hasPaidPost());
		}
		catch(Exception e) {}
	}
	
	/** загрузка состояния формы отзывов */
	public void setState(Bundle oState)
	{
		try
		{
			// A missing key reads as 0, which is VRM_REVIEWS; an ordinal out of range throws and
			// lands in the catch, which also clears the paid flag.
			eViewReviewMode = EViewReviewsMode.values()[oState.getInt("vrm", 0)];
			oMainMapActivity.setPaidPost(oState.getBoolean("haspaid"));
		}
		catch(Exception e)
		{	//не удалось взять отзывы, 
			eViewReviewMode = EViewReviewsMode.VRM_REVIEWS;
			oMainMapActivity.setPaidPost(false);
		}
	}
	
	/** заполнение формы отзывов */
	public void refresh()
	{
		if(oMainView == null) 
		{ 
			obtainFormViews();
		}
		// The street photo is requested with a "lat,lng" string built from the current point, for
		// example "55.75,37.61".
		if(oMainMapActivity.getCurPoint()!=null)
		{
			LatLng oPos = oMainMapActivity.getCurPoint().getPosition();
			if(oPos!=null)
				oStreetPhoto.requestImage(oPos.latitude+","+oPos.longitude);

		}
		if(eViewReviewMode == EViewReviewsMode.VRM_REVIEWS)
		{
			Log.d("eViewReviewMode == EViewReviewsMode.VRM_REVIEWS");
			oReviewsList.setVisibility(View.VISIBLE);
			oReviewsMy.setVisibility(View.GONE);
			oPicturesList.setVisibility(View.GONE);
			oTvTitle.setText(R.string.reviews_reviews);
			oBtnRev.setImageResource(R.drawable.icon_write);
        	// The empty notice follows the list size before reloading; showNoReviewsNotify and
        	// clearNoReviewsNotify can change it afterwards.
        	oTvNoReviews.setVisibility(oMainMapActivity.getListViewSize() > 0 ? View.GONE : View.VISIBLE);
        	oMainMapActivity.refreshReviews(true);
		}
		else if(eViewReviewMode == EViewReviewsMode.VRM_MY)
		{
			Log.d("eViewReviewMode == EViewReviewsMode.VRM_MY");
			oReviewsList.setVisibility(View.GONE);
			oReviewsMy.setVisibility(View.VISIBLE);
			oPicturesList.setVisibility(View.GONE);
			oTvTitle.setText(R.string.reviews_my_review);
			oBtnRev.setImageResource(R.drawable.icon_mentions);
			oMainMapActivity.refreshReviews(false);
		}
		else if(eViewReviewMode == EViewReviewsMode.VRM_PICS)
		{
			Log.d("eViewReviewMode == EViewReviewsMode.VRM_PICS");
			oReviewsList.setVisibility(View.GONE);
			oReviewsMy.setVisibility(View.GONE);
			oPicturesList.setVisibility(View.VISIBLE);
		}
	}
	
	/** показать панель отзывов*/
	public void show()
	{
		Log.d("LISTVIEW size = "+oMainMapActivity.getListViewSize());
		// The saved mode is replaced: an empty list opens the own review form, otherwise the list
		// is shown.
		if(oMainMapActivity.getListViewSize()==0)
		{
			eViewReviewMode = EViewReviewsMode.VRM_MY;
		}
		else
		{
			eViewReviewMode = EViewReviewsMode.VRM_REVIEWS;
		}
		refresh();
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				-1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(500);
		set.addAnimation(animation);
		// The children fade in over 300 ms while sliding down from one own height above over 500
		// ms; each child starts a tenth of an animation length after the one before.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.1f);
		((ViewGroup) oMainView).setLayoutAnimation(controller);
		oMainView.setVisibility(View.VISIBLE);
	}

	/** скрыть панельку отзывов */
	public void hide()
	{
		// The panel animates only when it is visible: it fades over 300 ms while sliding right by
		// its own width over 700 ms, and it is set to GONE right after the animation starts.
		if (oMainView.getVisibility() == View.VISIBLE)
		{
			AnimationSet set = new AnimationSet(true);
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(300);
			set.addAnimation(animation);
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(700);
			set.addAnimation(animation);
			oMainView.startAnimation(set);
			oMainView.setVisibility(View.GONE);
		}
		Log.v("HIDE");
	}
	
	/** установить режим отображения панели отзывов */
	public void setViewMode(EViewReviewsMode eNewViewMode)
	{
		// Changing the mode redraws the panel at once.
		eViewReviewMode = eNewViewMode;
		refresh();
	}

	@Override
	public void showNoReviewsNotify()
	{
		oTvNoReviews.setVisibility(View.VISIBLE);
	}

	@Override
	public void clearNoReviewsNotify()
	{
		oTvNoReviews.setVisibility(View.GONE);
	}

	@Override
	public void showReviewsWaitNotify()
	{
		// The wait indicator is a separate view and does not change the list's visibility.
		oPbWait.setVisibility(View.VISIBLE);	
	}

	@Override
	public void clearReviewsWaitNotify()
	{
		oPbWait.setVisibility(View.GONE);		
	}
}
