/*
 * Runs the "my review" form for a WiFi spot inside a host activity. It binds three text fields,
 * two rows of five rating stars, a spot-type button, a send button and a paid-post label in an
 * existing layout, and it copies each user edit into a Review object. The review is loaded by init
 * or setState, or replaced by onReviewReceive; refresh then copies it back into the widgets.
 * Sending posts the review through PacketsWifi and may open a purchase screen first. After that
 * the host activity either closes or the form is redrawn. setSpotType, setPaidPost, onPayPostSent
 * and gotImage take in the outcomes of the screens this class starts.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Dialogs;
import com.ixmeno.lib.utils.Imaginerium;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.PostReviewModule;
import com.ixmeno.lib.wifi.gui.SpotTypeDialogActivity;
import com.ixmeno.lib.wifi.gui.common.GrandActivity2PB;
import com.ixmeno.lib.wifi.gui.material.materialdialogs.CreateRateDialog;
import com.ixmeno.lib.wifi.utils.DbMyReviewCache;
import com.ixmeno.lib.wifi.utils.DelayedStarter;
import com.ixmeno.lib.wifi.utils.PacketsWifi;
import com.ixmeno.lib.wifi.utils.map.Point;
import com.ixmeno.lib.wifi.utils.map.Review;
import com.ixmeno.lib.wifi.utils.map.ReviewManager;

import java.util.Date;

/**
 * Класс экрана создания отзыва
 *
 */
public class MyReviewFragment
{
	/**
	 * Null until init, setState or onReviewReceive runs. The click handlers use it directly, so
	 * one of those has to run before the form takes input.
	 */
	public Review oMyReview = null; 
	/**
	 * Starts true so the watcher ignores any text set during construction. It is cleared at the
	 * end of the constructor and set around the setText calls in refresh.
	 */
	boolean bIsRefreshing = true;
	public GrandActivity2PB oGrandActivity;
	private View oMainView;
	private EditText oMyReviewName;
	private EditText oMyReviewText;
	private EditText oMyReviewSign;
	private MyReviewImagesFragment oImagesFragment;
	/**
	 * Set only by init. setState and onReviewSent use it as the key for ReviewManager lookups.
	 */
	private Point.NetID oNetID; 
	/**
	 * Decides whether sending opens the purchase screen, and which background colour refresh
	 * draws.
	 */
	boolean bIsMyPaidPost = false;
	
	private ReviewManager oReviewManager;
	
	/**
	 * Keyed "time_to_rate". Its isActionTime check is one of the gates in showRateDialog.
	 */
	private DelayedStarter rateTimer;
	
	
	
	TextWatcher onTextChangeWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// One watcher serves all three fields. On any change it pushes the current name, text
			// and sign into the review together.
			if (!bIsRefreshing && oMyReview != null) 
			{
				oMyReview.update(oMyReviewName.getText().toString(), oMyReviewText.getText().toString(), oMyReviewSign.getText().toString());
			}
		}
	};
	
	
	/**
	 * Создание экрана
	 * @param oActivity
	 */
	public MyReviewFragment(GrandActivity2PB oActivity)
	{
		oGrandActivity = oActivity;
		oReviewManager = ReviewManager.getInstance(oGrandActivity, null);
		
		rateTimer  = new DelayedStarter(oGrandActivity, "time_to_rate");
		
		// Loaded from the private "kstr" preferences under "time_to_rate", the same key
		// onRateClick writes. Once the user has rated, the dialog stays suppressed after a restart
		// too.
		SettingsCommon.bRateShown = oGrandActivity.getSharedPreferences("kstr", Activity.MODE_PRIVATE).getBoolean("time_to_rate", false); 
		
		// Every view below is looked up inside l_reviews_my, so that layout must already be in the
		// host activity's content view.
		oMainView = oGrandActivity.findViewById(R.id.l_reviews_my);
		
		oMyReviewName = (EditText)oMainView.findViewById(R.id.ed_rev_spotname);
		oMyReviewText = (EditText)oMainView.findViewById(R.id.ed_rev_comments);
		oMyReviewSign = (EditText)oMainView.findViewById(R.id.ed_rev_sign);
		
		oMyReviewName.addTextChangedListener(onTextChangeWatcher);
		oMyReviewText.addTextChangedListener(onTextChangeWatcher);
		oMyReviewSign.addTextChangedListener(onTextChangeWatcher);
		
		// Both star rows share one listener, which tells the stars apart by view id.
		oMainView.findViewById(R.id.im_rev_comfortrate_star_1).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_comfortrate_star_2).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_comfortrate_star_3).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_comfortrate_star_4).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_comfortrate_star_5).setOnClickListener(onReviewStarClickListener);
		
		oMainView.findViewById(R.id.im_rev_speedrate_star_1).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_speedrate_star_2).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_speedrate_star_3).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_speedrate_star_4).setOnClickListener(onReviewStarClickListener);
		oMainView.findViewById(R.id.im_rev_speedrate_star_5).setOnClickListener(onReviewStarClickListener);
		
		oMainView.findViewById(R.id.btn_rev_spottype).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent oIntent = new Intent(oGrandActivity.getApplicationContext(), SpotTypeDialogActivity.class);
				// The current spot type goes out as its enum ordinal under "value", with request
				// code 0.
				oIntent.putExtra("value", oMyReview.getSpotType().ordinal());
				oGrandActivity.startActivityForResult(oIntent, 0);
			}
		});
		

		oMainView.findViewById(R.id.btn_rev_add).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("My Review: " + oMyReview);
				// The text is trimmed before the emptiness check, so the check applies to the
				// trimmed content.
				oMyReview.trimText();
				if (!oMyReview.isEmptyToPost())
				{
					oMyReview.setTimestamp(Dates.getTimeNow());
					PacketsWifi.sendWifiReview(oGrandActivity.ga_Service, oMyReview);
					
					boolean bDialogStarted = false;
					// A paid post that is not yet paid opens the purchase screen with the review
					// key (request code 3). In that case onReviewSent is deferred to
					// onPayPostSent.
					if (bIsMyPaidPost && !oMyReview.isActivePayment())
					{
						Intent intent = new Intent(oGrandActivity, com.ixmeno.lib.wifi.purchase.google.PurchaseActivity.class);
						intent.putExtra("postkey", oMyReview.getKey());
						oGrandActivity.startActivityForResult(intent, 3);
						bDialogStarted = true;
					} else
					{
						onReviewSent();
					}

					
					// Runs on both branches: the sign is saved and the rate dialog is offered
					// whether or not a purchase screen was opened.
					oMyReview.saveMySign(oGrandActivity);
					showRateDialog();
	
					// With no list in the activity the review was opened on its own, so the screen
					// closes (after the payment, in onPayPostSent, when the purchase screen was
					// started). Otherwise the form stays open and is redrawn.
					if (oGrandActivity.findViewById(android.R.id.list) == null && !bDialogStarted) //из инфо
					{
						oGrandActivity.finish();
					} else
					{
						refresh();
					}
				} else
				{
					 onEmptyReviewSend();
				}
			}
		});
		
		// The paid-post label is drawn underlined, as a link to the terms screen (request code 2).
		TextView oTvPaid = (TextView)oMainView.findViewById(R.id.tv_paid);
		oTvPaid.setPaintFlags(oTvPaid.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		oTvPaid.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent oIntent = new Intent(oGrandActivity, com.ixmeno.lib.wifi.purchase.google.PurchaseInfoActivity.class);
				// The purchase info screen (request code 2) gets the current paid flag under
				// "value".
				oIntent.putExtra("value", bIsMyPaidPost);
				oGrandActivity.startActivityForResult(oIntent, 2);
			}
		});
		
		// Created last because it is handed this object. Only after this is the watcher enabled,
		// by clearing bIsRefreshing.
		oImagesFragment = new MyReviewImagesFragment(this);
		
		bIsRefreshing = false;
	}
	
	/**
	 * Показ диалога с просьбой проголосовать.
	 */
	private void showRateDialog()
	{
		// Four gates: not dismissed in this process (bTempRateShown), never rated (bRateShown), a
		// timer exists, and the timer says it is due at the current epoch milliseconds.
		if(!SettingsCommon.bTempRateShown && !SettingsCommon.bRateShown && rateTimer != null && rateTimer.isActionTime(new Date().getTime()))
		{
			CreateRateDialog rateDialog = new CreateRateDialog();
			rateDialog.setClickListener(new CreateRateDialog.RateDialogListener() 
			{
				@Override
				public void onRateClick()
				{
					// Rating is persisted so the prompt stays off across restarts. Cancel sets
					// only the static flag, which lasts for the running process.
					SettingsCommon.bRateShown = true;
					SharedPreferences sPref = oGrandActivity.getSharedPreferences("kstr", Activity.MODE_PRIVATE);
					SharedPreferences.Editor sPrefEdt = sPref.edit();
					sPrefEdt.putBoolean("time_to_rate", SettingsCommon.bRateShown);
					// commit writes the preference synchronously before returning.
					sPrefEdt.commit();
				}
				
				@Override
				public void onCancelClick()
				{
					SettingsCommon.bTempRateShown = true;
				}
			});
			
			rateDialog.show(oGrandActivity.getSupportFragmentManager(), "rate_me");
		}
	}
	
	protected void postToFacebook()
	{
	    // The review's state bundle goes as extras, with request code 0, the same code as the
	    // spot-type dialog.
	    Intent facebookIntent = new Intent(oGrandActivity, PostReviewModule.class);
	    facebookIntent.putExtras(oMyReview.getState());
	    oGrandActivity.startActivityForResult(facebookIntent, 0);
	    
	}
	
	public void getState(Bundle oState)
	{
		// The review bundle is written under "myreview" only when a review exists. The paid flag
		// is always written. setState reads both keys back.
		if (oMyReview != null)
		{
			oState.putBundle("myreview", oMyReview.getState());
		}
		oState.putBoolean("paid", bIsMyPaidPost);
	}
	
	public void setState(Bundle oState)
	{
		// A missing "paid" key resets the flag to false rather than keeping the old value.
		if (oState.containsKey("paid"))
		{
			bIsMyPaidPost = oState.getBoolean("paid");
		} else
		{
			bIsMyPaidPost = false;
		}
		if (oState.containsKey("myreview"))
		{
			oMyReview = new Review(oState.getBundle("myreview"));
		} else
		{
			// With no saved bundle, the review is fetched from ReviewManager by oNetID, which
			// holds whatever the last init set.
			oMyReview = oReviewManager.getMyReview(oNetID);
			oMyReview.processMyReviewData(oGrandActivity);
		}
	}

	/**
	 * Обновление интерфейса отзыва
	 */
	public void refresh()
	{
		Log.e("TEST refresh " + ((oMyReview != null)));
		// Does nothing while no review is loaded.
		if (oMyReview != null)
		{
			Log.e("TEST refresh oMyReview.getImageCount() " + oMyReview.getImageCount());
			((Button)oMainView.findViewById(R.id.btn_rev_spottype)).setText(
					oReviewManager.getSpotTypeNameWithComment(oMyReview.getSpotType()));
			
			short nRate = oMyReview.getSpotRate();
				
			// Star k is selected when the rate is at least k. For example, rate 3 selects stars 1
			// to 3 and clears 4 and 5, and rate 0 clears every star. Star 5 tests equality, which
			// matches ">=" for rates up to 5.
			oMainView.findViewById(R.id.im_rev_comfortrate_star_5).setSelected(nRate == 5);
			oMainView.findViewById(R.id.im_rev_comfortrate_star_4).setSelected(nRate >= 4);
			oMainView.findViewById(R.id.im_rev_comfortrate_star_3).setSelected(nRate >= 3);
			oMainView.findViewById(R.id.im_rev_comfortrate_star_2).setSelected(nRate >= 2);
			oMainView.findViewById(R.id.im_rev_comfortrate_star_1).setSelected(nRate >= 1);
			
			nRate = oMyReview.getWifiRate();
			
			oMainView.findViewById(R.id.im_rev_speedrate_star_5).setSelected(nRate == 5);
			oMainView.findViewById(R.id.im_rev_speedrate_star_4).setSelected(nRate >= 4);
			oMainView.findViewById(R.id.im_rev_speedrate_star_3).setSelected(nRate >= 3);
			oMainView.findViewById(R.id.im_rev_speedrate_star_2).setSelected(nRate >= 2);
			oMainView.findViewById(R.id.im_rev_speedrate_star_1).setSelected(nRate >= 1);
			
			// Without this flag, each setText would fire the watcher. The first call would then
			// store the new name with the old text and sign.
			bIsRefreshing = true;
			oMyReviewName.setText(oMyReview.getSpotName());
			oMyReviewText.setText(oMyReview.getText());
			oMyReviewSign.setText(oMyReview.getSign());
			bIsRefreshing = false;
			
			Log.e("TEST refresh oImagesFragment.refreshThumbs()");
			oImagesFragment.refreshThumbs();
			oImagesFragment.refreshMyAvatar();
			
			if (bIsMyPaidPost)
			{
				// findViewById on a view returns the view itself when its own id matches, so this
				// recolours oMainView.
				oMainView.findViewById(R.id.l_reviews_my).setBackgroundResource(R.color.reviews_bg_my_ontop);
			} else
			{
				oMainView.findViewById(R.id.l_reviews_my).setBackgroundResource(R.color.reviews_bg);
			}
		}
	}
	
	/** тип точки, выбранный в SpotTypeDialogActivity (порядковый номер Point.EPointSpotType) */
	public void setSpotType(int nSpotType)
	{
		// Only the model changes here. The button label follows on the next refresh.
		oMyReview.update(nSpotType);
	}

	public void setPaidPost(boolean bNewValue)
	{
		bIsMyPaidPost = bNewValue;
		refresh();
	}
	
	public void onPayPostSent(int result)
	{
        // On RESULT_OK the top-placement request is sent and the usual after-send steps run.
        // Whatever the result, a standalone screen then closes, which is the close deferred by the
        // send handler.
        if (result == Activity.RESULT_OK)
        {
            PacketsWifi.sendWifiReviewTop(oGrandActivity.ga_Service, oMyReview, 1, 30);
	    	onReviewSent();
        }
        if (oGrandActivity.findViewById(android.R.id.list) == null)
        	oGrandActivity.finish();
	}
	
	public void onEmptyReviewSend()
	{
        Dialogs.showDialog(oGrandActivity, 
        		oGrandActivity.getString(R.string.reviews_my_sent_title), 
	    		oGrandActivity.getString(R.string.reviews_my_empty_text));
	}
	

	/**
	 * Вставка фотки через интент
	 * @param data
	 */
	public void gotImage(Intent data)
	{
		oImagesFragment.gotImage(data);
	}
	
	/**
	 * Колбэк отправки отзыва
	 */
	public void onReviewSent()
	{
    	// Standalone mode (no list in the activity) only warns when offline. List mode puts the
    	// review into the manager, requests images, asks again for my review and the review list,
    	// warns and reconnects when offline, and then notifies the listener.
    	if (oGrandActivity.findViewById(android.R.id.list) == null)
    	{
    		if (oGrandActivity.isConnected() != IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED) 
    		{
    	        Dialogs.showDialog(oGrandActivity, 
    	        		oGrandActivity.getString(R.string.reviews_my_sent_title), 
    		    		oGrandActivity.getString(R.string.warning_no_connection_to_send_review));
    		}
    	} else
    	{
			oReviewManager.injectMyReview(oMyReview);

			ImageCollection coll = oGrandActivity.getRequestedImages();
	        Imaginerium.requestImages(oGrandActivity, oGrandActivity, coll);
			
			oReviewManager.getMyReview(oNetID);
			//запрашиваем отзывы, чтобы обновить мой отзыв
			oReviewManager.getReviews(oNetID, false);
			
			if (oGrandActivity.isConnected() != IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED) 
    		{
    	        Dialogs.showDialog(oGrandActivity, 
    	        		oGrandActivity.getString(R.string.reviews_my_sent_title), 
    		    		oGrandActivity.getString(R.string.warning_no_connection_to_send_review));
    	        // The reconnect is started after the warning dialog is shown.
    	        oGrandActivity.ga_Service.connect();
    		}    			
			
			if (onResultListener != null)
			{
				onResultListener.onResult();
			}
    	}
		
	}
	
	
	/**
	 * Обработчик клика по звезде
	 */
	View.OnClickListener onReviewStarClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Only one of the two gets a value, chosen by the clicked id; the other stays null.
			// For example, speed star 4 gives update(4, null). An unknown id leaves both null.
			Short nNewSpotRate  = null;
			Short nNewWifiRate  = null;
		
			if (v.getId() == R.id.im_rev_comfortrate_star_1) {
				nNewSpotRate = 1;
			} else
			if (v.getId() == R.id.im_rev_comfortrate_star_2) {
				nNewSpotRate = 2;
			} else
			if (v.getId() == R.id.im_rev_comfortrate_star_3) {
				nNewSpotRate = 3;
				} else
			if (v.getId() == R.id.im_rev_comfortrate_star_4) {
				nNewSpotRate = 4;
				} else
			if (v.getId() == R.id.im_rev_comfortrate_star_5) {
				nNewSpotRate = 5;
			} else 
			if (v.getId() == R.id.im_rev_speedrate_star_1) {
				nNewWifiRate = 1;
			} else
			if (v.getId() == R.id.im_rev_speedrate_star_2) {
				nNewWifiRate = 2;
			} else
			if (v.getId() == R.id.im_rev_speedrate_star_3) {
				nNewWifiRate = 3;
			} else
			if (v.getId() == R.id.im_rev_speedrate_star_4) {
				nNewWifiRate = 4;
			} else
			if (v.getId() == R.id.im_rev_speedrate_star_5) {
				nNewWifiRate = 5;
			}
			
			// The wifi rate is passed first, then the spot rate.
			oMyReview.update(nNewWifiRate, nNewSpotRate);
			
			Log.d("Profile = " + oMyReview.oProfile);
			refresh();
			
		}
	};
	
	/*обработчик пришедшего отзыва*/
	public void onReviewReceive(Review oRev)
	{
		// A review arriving from outside replaces the local one wholesale, including the paid flag
		// read from it.
		oMyReview = oRev;
		oMyReview.processMyReviewData(oGrandActivity.getBaseContext());
		ImageCollection coll = oMyReview.getFilesToRequest();
		
		bIsMyPaidPost = oMyReview.isPaid();
		
        // Images the review refers to are requested before the redraw. The review is then stored
        // in the local cache.
        Imaginerium.requestImages(oGrandActivity, oGrandActivity, coll);
		refresh();
		DbMyReviewCache.getInstance(oGrandActivity).updateReview(oMyReview);
		Log.d("got MyReview: " + oMyReview);
	}

	public void injectImages(ImageCollection oImages)
	{
		// Images are offered only when the review has files. The form redraws only when
		// injectImages reports a change.
		if (oMyReview.hasFiles())
		{
			if (oMyReview.injectImages(oImages))
			{
				Log.d("refresh my review.");
				refresh();
			}
		}
	}

	public void init(Point.NetID oNetID)
	{
		// Resets the paid flag and loads the review for the given network but does not redraw; the
		// caller has to call refresh.
		bIsMyPaidPost = false;
		
		this.oNetID = oNetID;
		
		oMyReview = oReviewManager.getMyReview(oNetID);
		oMyReview.processMyReviewData(oGrandActivity.getApplicationContext());
	 
		Log.e("TEST init " + oMyReview.getImageCount());
	}
	
	/**
	 * Слушатель колбэка о том, что отзыв добавлен и обновлен
	 *
	 */
	public static abstract class OnResultListener
	{
		public abstract void onResult(); 
	}
	
	/**
	 * Stays null until setOnResultListener is called; while null, no notification is sent.
	 */
	private OnResultListener onResultListener = null;
	
	/**
	 * Назначение слушателя
	 * @param oListener
	 */
	public void setOnResultListener(OnResultListener oListener)
	{
		onResultListener = oListener; 
	}
}
