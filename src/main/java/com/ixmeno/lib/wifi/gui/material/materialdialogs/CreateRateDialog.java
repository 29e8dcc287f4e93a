/*
 * Asks the user to rate the app with a RatingBar and a cancel button, in a dialog with no title
 * bar and a transparent background. A rating change logs an analytics event when
 * SettingsCommon.bUseGoogleAnalytics is set, then launches either the store or a mail app through
 * rateUs or mailFeedback. It then notifies the optional RateDialogListener and dismisses. Cancel
 * logs its own event, calls onCancelClick and dismisses.
 */
package com.ixmeno.lib.wifi.gui.material.materialdialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.SettingsCommon;
import com.ixmeno.lib.wifi.R;

/**
 * High ratings open the store page and low ones open a feedback mail. Either way onRateClick fires
 * (when a listener is set) and the dialog closes.
 */
public class CreateRateDialog extends DialogFragment
{
	private RateDialogListener mCallbacks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Window window = getDialog().getWindow();

		// The window has to be set up before the layout is inflated, since requestFeature must
		// come before content is added to the window.
		window.requestFeature( Window.FEATURE_NO_TITLE );
		window.setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT) );

		// Инфлейт наш xml в наш макет диалога
		View v = inflater.inflate(R.layout.create_rate_dialog, container);
		// Находим в нашей вьюшке textViews и устанавливаем текст
		TextView title = (TextView) v.findViewById(R.id.rate_dialog_title);
		title.setText(R.string.rate_dialog_text_title);

		RatingBar ratingBar = (RatingBar) v.findViewById(R.id.rate_dialog_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			// fromUser is not checked, so any rating change, including one set from code, runs a
			// branch and closes the dialog.
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// The split is at 4 stars: 4.0 and above goes to the store, anything lower goes to
				// mail. The event value truncates the rating, so 4.5 is logged as 4 under rate_4_5
				// and 3.5 as 3 under rate_1_3.
				if( rating >= 4.0f)
				{
					if( SettingsCommon.bUseGoogleAnalytics)
						EventCollector.createGAEvent("helpers", "ratings_request", "rate_4_5", (long)rating);

					rateUs();
					// A dialog the system recreated (after a rotation) has no listener: it only
					// does its own part and closes.
					if (mCallbacks != null)
						mCallbacks.onRateClick();
					CreateRateDialog.this.dismiss();

				} else if( rating < 4.0f )
				{
					if( SettingsCommon.bUseGoogleAnalytics)
						EventCollector.createGAEvent("helpers", "ratings_request", "rate_1_3", (long)rating);

					mailFeedback();
					if (mCallbacks != null)
						mCallbacks.onRateClick();
					CreateRateDialog.this.dismiss();
				}
			}
		});

		Button btnCancel = (Button) v.findViewById(R.id.rate_dialog_btn_cancel);
		btnCancel.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v)
			{
				// Cancel logs rate_cancel with value 0 and reports onCancelClick rather than
				// onRateClick.
				if( SettingsCommon.bUseGoogleAnalytics)
					EventCollector.createGAEvent("helpers", "ratings_request", "rate_cancel", 0L);

				if (mCallbacks != null)
					mCallbacks.onCancelClick();

				CreateRateDialog.this.dismiss();
			}
		});

		return v;
	}

    private void rateUs()
    {
        // The market URI names this app's own package, so the store opens its listing. If no
        // installed app handles the scheme, the ActivityNotFoundException is swallowed and the
        // caller still dismisses the dialog.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e)
        {}
    }

	private void mailFeedback()
	{
        // ACTION_SENDTO with a mailto URI restricts the chooser to apps that handle mail. The
        // subject text comes from the rate_dialog_report_problem string.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto", "feedback@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.rate_dialog_report_problem) );
        startActivity(Intent.createChooser(emailIntent, "Email"));
	}

	/**
	 * Returns this for chaining. The listener lives only in this field, so it must be set on each
	 * new instance before the user acts.
	 */
	public CreateRateDialog setClickListener(RateDialogListener mCallbacks) {
	    this.mCallbacks = mCallbacks;
	    return this;
	}

	public interface RateDialogListener
	{
		/**
		 * Fires for both high and low ratings, so the listener cannot tell which path was taken.
		 */
		void onRateClick();
		void onCancelClick();
	}
}
