/*
 * Shows the loyalty icon as a Lottie animation, with a second alert animation overlaid in the same
 * FrameLayout. The view registers as a LoyaltyManager.Listener while attached to a window and
 * unregisters on detach, so showAlert, hideAlert and refreshIcon reach it only while it is on
 * screen. showAlert hides the main icon and plays the alert in a widened slot. When the alert
 * animation ends, the main icon is restored. The alertActive flag tracks this state and drives the
 * alert's bounds in onLayout.
 */
package com.ixmeno.lib.exchange.loyalty;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieDrawable;

public class LoyaltyMenuView extends FrameLayout implements LoyaltyManager.Listener{

	private LottieDrawable mainAnimation;
	private LottieDrawable alertAnimation;
	private ImageView mainIcon;
	private ImageView alertIcon;
    private boolean alertActive = false;
	/**
	 * Both values start in dp and are converted in place to pixels in init, so they hold pixels
	 * from then on.
	 */
	private int iconSize = 8;
	private int iconMargin = 4;
	
	public LoyaltyMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		
		float scale = getResources().getDisplayMetrics().density;

		iconSize = (int)(iconSize * scale);
		iconMargin = (int)(iconMargin * scale); 

		// The alert is added first, so the main icon, added later, is drawn above it in the
		// FrameLayout.
		alertIcon = new ImageView(context);
		addView(alertIcon);
		alertIcon.setVisibility(GONE);
		mainIcon = new ImageView(context);
		addView(mainIcon);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LoyaltyManager oManager = LoyaltyManager.getInstance(getContext());
		oManager.addListener(this);
		// The main drawable is taken from the manager at each attach. refreshIcon and the alert's
		// end handler fetch it again.
		mainAnimation = oManager.getMainAnimation();
		mainIcon.setImageDrawable(mainAnimation);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		LoyaltyManager.getInstance(getContext()).removeListener(this);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// The main icon is square: its width equals the height left after the margins, inset
		// iconSize from the right. Children are placed in this view's own coordinates: for example,
		// 48 px tall with margin 8, iconSize 16 and width 300 gives a 32 px icon spanning 252 to 284.
		int height = bottom - top - 2*iconMargin;
		int width = right - left;
		// With alertActive false, the alert's left and right edges both equal width - iconSize, so
		// it gets zero width. In the 48/8/16/300 case with the alert playing, the alert spans 156
		// to 284.
		mainIcon.layout(width - height - iconSize, iconMargin, 
				width - iconSize, bottom - top - iconMargin);
		// while the alert plays, its icon stretches over four icon widths
		alertIcon.layout(width - (alertActive ? 4 : 0) * height - iconSize, iconMargin, 
				width - iconSize, bottom - top - iconMargin);
	}
	
	/**
	 * Clicks go only to the main icon, which is GONE while an alert animation plays.
	 */
	public void setOnButtonClickListener(View.OnClickListener l){
		mainIcon.setOnClickListener(l);
	}

	@Override
	public void hideAlert() {
		// hideAlert only restarts the main animation from frame 0. It does nothing while an alert
		// is running and does not touch the alert icon.
		if(!alertActive){
			if(mainAnimation!=null){
				mainAnimation.setFrame(0);
				mainAnimation.playAnimation();
			}
		}
	}

	@Override
	public void showAlert() {
		alertActive = true;
		alertIcon.setVisibility(VISIBLE);
		// The layout request reaches this parent, so onLayout places the alert again with the
		// widened bounds now that alertActive is true.
		alertIcon.requestLayout();
		alertAnimation = LoyaltyManager.getInstance(getContext()).getAlertAnimation();
		alertIcon.setImageDrawable(alertAnimation);
		if(alertAnimation != null){
			alertAnimation.setFrame(0);
			alertAnimation.playAnimation();
			alertAnimation.addAnimatorListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The end handler undoes showAlert: it hides the alert, reloads and shows the
					// main drawable, and clears alertActive.
					alertIcon.setVisibility(GONE);
					mainAnimation = LoyaltyManager.getInstance(getContext()).getMainAnimation();
                    mainIcon.setImageDrawable(mainAnimation);
                    mainIcon.setVisibility(VISIBLE);
                    alertActive = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					
				}
			});
			// The main icon is hidden only when an alert drawable exists. With null, the main icon
			// stays visible.
			mainIcon.setVisibility(GONE);
		}
	}

	@Override
	public void refreshIcon() {
		LoyaltyManager oManager = LoyaltyManager.getInstance(getContext());
		mainAnimation = oManager.getMainAnimation();
		mainIcon.setImageDrawable(mainAnimation);
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public void onFragmentAttached(Fragment oFragment) {
		
	}
	
}
