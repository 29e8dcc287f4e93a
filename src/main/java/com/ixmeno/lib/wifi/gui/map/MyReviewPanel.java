/*
 * Edits the user's own review of a network: spot name, comments, signature, comfort and speed
 * stars, spot type and images. A MyReview comes in through setNetID, setReview or setState. The
 * text fields and star taps write into it, and refresh copies it back into the views. Pressing add
 * normalizes the review and, if it is not empty, broadcasts a send intent. The panel then waits
 * for a local "review.sent" broadcast carrying the same network key, saves the review, refreshes
 * the spot and reports the outcome on the main thread. The refreshing flag stops refresh's own
 * setText calls from writing back into the review.
 */
package com.ixmeno.lib.wifi.gui.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.core.app.common.Broadcasts;
import lib.core.app.common.data.Spot;
import lib.core.app.ui.Dialogs;

import com.ixmeno.lib.exchange.common.DeviceInfo;
import com.ixmeno.lib.exchange.common.Logger;
import com.ixmeno.lib.wifi.service.IntentFactory;
import com.ixmeno.lib.wifi.utils.Config;
import com.ixmeno.lib.wifi.utils.ReviewCache;
import com.ixmeno.lib.wifi.utils.RateTimer;
import com.ixmeno.lib.wifi.utils.reviews.MyReview;
import com.ixmeno.lib.wifi.utils.reviews.ReviewManager;
import com.ixmeno.lib.wifi.utils.reviews.network.NetworkId;
import com.ixmeno.wifilight.R;

public class MyReviewPanel extends FrameLayout {

	/**
	 * Assigned only in setNetID. It is read by the sent receiver and by setState when no saved
	 * bundle exists.
	 */
	private NetworkId netId;
	public MyReview review = null;
	private ReviewManager manager;
	private EditText spotNameField, commentsField, signField;
	private ImagesController imagesPanel;
	private View waitView;
	/**
	 * Starts true so the text watcher ignores changes during construction. bindViews sets it to
	 * false at the end, and refresh sets it true around its setText calls.
	 */
	boolean refreshing = true;

	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Any change in any of the three fields rewrites all three texts of the review at
			// once. Changes are skipped while no review is set.
			if(!refreshing && review != null) {
				review.setTexts(spotNameField.getText().toString(), 
						commentsField.getText().toString(), 
						signField.getText().toString());
			}
		}
	};
	private RateTimer rateTimer;
	private BroadcastReceiver sentReceiver;
	private ResultListener resultListener = null;

	private OnClickListener starClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the ten star views get this listener, so each tap sets exactly one of the two
			// values and passes the other as null. For example, speed star 3 calls setRatings(3,
			// null); note that speed comes first in the argument order.
			Short comforRate = null;
			Short speedRate = null; 
			if(v.getId() == R.id.im_rev_comfortrate_star_1)
				comforRate = 1;
			else if(v.getId() == R.id.im_rev_comfortrate_star_2)
				comforRate = 2;
			else if(v.getId() == R.id.im_rev_comfortrate_star_3)
				comforRate = 3;
			else if(v.getId() == R.id.im_rev_comfortrate_star_4)
				comforRate = 4;
			else if(v.getId() == R.id.im_rev_comfortrate_star_5)
				comforRate = 5;
			else if(v.getId() == R.id.im_rev_speedrate_star_1)
				speedRate = 1;
			else if(v.getId() == R.id.im_rev_speedrate_star_2)
				speedRate = 2;
			else if(v.getId() == R.id.im_rev_speedrate_star_3)
				speedRate = 3;
			else if(v.getId() == R.id.im_rev_speedrate_star_4)
				speedRate = 4;
			else if(v.getId() == R.id.im_rev_speedrate_star_5)
				speedRate = 5;

			review.setRatings(speedRate, comforRate);
			Logger.debug("Profile = "+review.profile);
			
			// refresh re-selects the stars from the ratings now stored in the review.
			refresh();
		}
	};
	
	public MyReviewPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.main_map_activity_myreview, this);
		manager = ReviewManager.getInstance(getContext());
		rateTimer = new RateTimer(getContext(), "time_to_rate");
		// Config.timeToRate is static, so building any panel reloads it from the "kstr"
		// preferences for all readers.
		Config.timeToRate = getContext().getSharedPreferences("kstr", Context.MODE_PRIVATE).getBoolean("time_to_rate", false);
		bindViews();
	}

	private void bindViews() {
		spotNameField = findViewById(R.id.ed_rev_spotname);
		commentsField = findViewById(R.id.ed_rev_comments);
		signField = findViewById(R.id.ed_rev_sign);
		spotNameField.addTextChangedListener(textWatcher);
		commentsField.addTextChangedListener(textWatcher);
		signField.addTextChangedListener(textWatcher);
		waitView = findViewById(R.id.pb_wait);
		waitView.setVisibility(View.GONE);

		findViewById(R.id.im_rev_comfortrate_star_1).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_comfortrate_star_2).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_comfortrate_star_3).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_comfortrate_star_4).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_comfortrate_star_5).setOnClickListener(starClickListener);
		
		findViewById(R.id.im_rev_speedrate_star_1).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_speedrate_star_2).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_speedrate_star_3).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_speedrate_star_4).setOnClickListener(starClickListener);
		findViewById(R.id.im_rev_speedrate_star_5).setOnClickListener(starClickListener);

		// The dialog request carries the current spot type's ordinal.
		findViewById(R.id.btn_rev_spottype).setOnClickListener(v -> Broadcasts.sendIntent(
				IntentFactory.create(
						"com.ixmeno.internal.show_spottype_dialog", review.getSpotType().ordinal()
				)));
		findViewById(R.id.btn_rev_add).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.debug("My Review: "+review);
				// Normalizing first means the emptiness check sees the normalized content. An
				// empty review only shows a warning dialog.
				review.normalize();
				if(!review.isEmpty()){
					waitView.setVisibility(View.VISIBLE);
					review.setDeviceId(DeviceInfo.getId());
					// The receiver is registered before the send broadcast, so the reply is
					// already listened for when the send is dispatched. If a receiver is already
					// registered, this call does nothing, so repeated taps do not stack receivers.
					registerSentReceiver();
					Broadcasts.sendIntent(
							IntentFactory.create("com.ixmeno.internal.review.send", review.toBundle(), review.getPayload()));
					// The review is saved as sent right after dispatch, before any result arrives.
					review.saveSent(getContext());
					
					requestMapRefreshIfRateTime();					
					refresh();
				}
				else{
					showEmptyWarning();
				}
			}
		});
		
		TextView tvPaid = findViewById(R.id.tv_paid);
		tvPaid.setPaintFlags(tvPaid.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		
		imagesPanel = new ImagesController(this, (LinearLayout) findViewById(R.id.area_rev_images),
				(ImageView) findViewById(R.id.im_my_avatar));
		
		// Text-watcher updates are enabled only after all views are bound.
		refreshing = false;
	}

	/**
	 * Called from the sent receiver. The review is saved and the spot refreshed on the calling
	 * thread, while the view changes are posted to the main looper. On success, the listener, a
	 * toast and a back action follow. On failure, a dialog is shown and the listener runs when it
	 * closes.
	 */
	private void onReviewSent(boolean success){
		manager.saveReview(review);
		manager.refreshSpot(netId, false);

		new Handler(Looper.getMainLooper()).post(() -> {

            waitView.setVisibility(View.GONE);
            if (success) {
                if (resultListener != null) resultListener.onFinished();
                Toast.makeText(getContext(), R.string.reviews_my_sent_text, Toast.LENGTH_SHORT).show();
                Broadcasts.sendAction("com.ixmeno.internal.back");
            }else {
                Dialogs.showDialog(getContext(), getContext().getString(R.string.reviews_my_sent_title),
                        getContext().getString(R.string.warning_no_connection_to_send_review), () -> {
                            if (resultListener != null) resultListener.onFinished();
                        });
            }
        });
	}

	private void registerSentReceiver(){
		if(sentReceiver == null){
			sentReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Replies for other network keys are ignored and leave the receiver
					// registered. A reply without a "success" extra counts as success.
					if(TextUtils.equals(netId.getKey(), intent.getStringExtra("net")) ){
						onReviewSent(intent.getBooleanExtra("success", true));
						// The receiver is dropped after the first matching reply.
						unregisterSentReceiver();
					}

				}
			};			
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(sentReceiver, 
					new IntentFilter("com.ixmeno.internal.review.sent"));
		}
	}

	private boolean requestMapRefreshIfRateTime() {
		// True only when rating is not locked, timeToRate is not already set, and the timer
		// reports that it is time to rate. In that case it asks the map to refresh its info view.
		if(!Config.rateLocked && !Config.timeToRate && rateTimer != null && rateTimer.isTimeToRate()){
			Broadcasts.sendAction("com.ixmeno.internal.map.infoview_refresh");
			return true;
		}
		return false;
	}
	

	private void unregisterSentReceiver(){
		if(sentReceiver != null){
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sentReceiver);
			// Clearing the field lets registerSentReceiver create a new receiver for the next
			// send.
			sentReceiver = null;
		}
	}
	
	public void refresh(){
		Logger.error("TEST refresh "+(review != null));
		
		// Until a review is set, refresh leaves the views untouched.
		if(review == null) return;
		
		Logger.error("TEST refresh oMyReview.getImageCount() "+review.getImageCount());
		
		((Button) findViewById(R.id.btn_rev_spottype))
				.setText(manager.getSpotTypeName(review.getSpotType()));

		short comfortRate = review.getComfortRate();
		// Stars fill cumulatively: rating 3 selects stars 1 to 3 and clears 4 and 5, and rating 0
		// clears all five.
		findViewById(R.id.im_rev_comfortrate_star_5).setSelected(comfortRate == 5); 
		findViewById(R.id.im_rev_comfortrate_star_4).setSelected(comfortRate >= 4);
		findViewById(R.id.im_rev_comfortrate_star_3).setSelected(comfortRate >= 3);
		findViewById(R.id.im_rev_comfortrate_star_2).setSelected(comfortRate >= 2);
		findViewById(R.id.im_rev_comfortrate_star_1).setSelected(comfortRate >= 1);

		short speedRate = review.getSpeedRate();
		findViewById(R.id.im_rev_speedrate_star_5).setSelected(speedRate == 5); 
		findViewById(R.id.im_rev_speedrate_star_4).setSelected(speedRate >= 4);
		findViewById(R.id.im_rev_speedrate_star_3).setSelected(speedRate >= 3);
		findViewById(R.id.im_rev_speedrate_star_2).setSelected(speedRate >= 2);
		findViewById(R.id.im_rev_speedrate_star_1).setSelected(speedRate >= 1);
		
		// Raised so the three setText calls below do not pass through the text watcher into the
		// review.
		refreshing = true;
		spotNameField.setText(review.getSpotName());
		commentsField.setText(review.getComments());
		signField.setText(review.getSign());
		refreshing = false;

		Logger.error("TEST refresh oImagesFragment.refreshThumbs()");
		imagesPanel.refreshThumbs();
		imagesPanel.refreshAvatar();
		
		setBackgroundResource(R.color.reviews_bg);
	}

	
	public void saveState(Bundle outState) {
		// The bundle is written only when a review exists, under the same "myreview" key that
		// setState reads.
		if(review != null) outState.putBundle("myreview", review.toBundle());
	}
	

	public void onImageResult(Intent data) {
		imagesPanel.addImage(data);
	}

	public void onSpotUpdated(Spot spot) {
		// The panel refreshes only when the review is linked and updateFromSpot reports that it
		// changed.
		if(review.isLinked() && review.updateFromSpot(spot)){
			Logger.debug("refresh my review.");
			refresh();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Removes any pending sent receiver so a reply arriving after detach does not reach this
		// view.
		unregisterSentReceiver();
		super.onDetachedFromWindow();
	}

	public void showEmptyWarning() {
		Dialogs.showDialog(getContext(), getContext().getString(R.string.reviews_my_sent_title),
				getContext().getString(R.string.reviews_my_empty_text), null);
	}

	public void setReview(MyReview review) {
		this.review = review;
		// Only setReview also puts the review into ReviewCache; setNetID and setState do not.
		review.attach(getContext());
		ReviewCache.getInstance(getContext()).put(this.review);
		Logger.debug("got MyReview: "+this.review);
		refresh();		
	}


	public void setNetID(NetworkId net) {
		netId = net;
		// Replaces any review already held with the manager's review for this network.
		review = manager.getReview(net);
		review.attach(getContext());
        refresh();
        Logger.error("TEST init "+review.getImageCount());		
	}
	

	public void setOnResultListener(ResultListener listner) {
		resultListener = listner;
	}

	public void setSpottype(int spotType) {
		review.setSpotType(spotType);
		refresh();
	}

    public void setState(Bundle savedInstanceState) {
        // Restores from the saved bundle when one exists, otherwise reloads by netId, which
        // setNetID must have set. Views are not refreshed here.
        if(savedInstanceState.containsKey("myreview")) {
            review = new MyReview(savedInstanceState.getBundle("myreview"));
            review.attach(getContext());
        }else{
        	review = manager.getReview(netId);
			review.attach(getContext());
		}
    }

    /**
     * onFinished runs after a successful send, or when the failure dialog closes.
     */
    public static abstract class ResultListener{
		public abstract void onFinished();
	}

}
