/*
 * Shows a help-offer dialog with no title bar and a transparent window background, holding the app
 * name, a question and two buttons. onCreateView inflates the layout, fills its texts and wires
 * both buttons. Each button calls the optional ClickListener set through setClickListener, then
 * dismisses the dialog.
 */
package com.ixmeno.lib.wifi.gui.material.materialdialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixmeno.lib.wifi.R;

public class CreateHelpDialog extends DialogFragment
{
	private ClickListener mCallbacks;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Window window = getDialog().getWindow();

		// The window is set up before inflating because requestFeature has to be called before any
		// content is added to the window. The transparent background lets the layout draw its own
		// shape instead of the default dialog frame.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// Инфлейт наш xml в наш макет диалога
		View v = inflater.inflate(R.layout.create_help_dialog, container);
		// Находим в нашей вьюшке textViews и устанавливаем текст
		TextView title = (TextView) v
				.findViewById(R.id.help_dialog_title);
		TextView content = (TextView) v
				.findViewById(R.id.help_dialog_content);

		title.setText(R.string.app_name);
		content.setText(R.string.helpers_ask_help_needed);

		Button btn_Ok = (Button) v.findViewById(R.id.help_dialog_btn_ok);
		btn_Ok.setText(R.string.helpers_ask_help_needed_btn_yes);
		btn_Ok.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A dialog the system recreated (after a rotation) has no listener: it only closes.
				if (mCallbacks != null)
					mCallbacks.onConfirmClick();
				CreateHelpDialog.this.dismiss();
			}
		});

		Button btn_Cancel = (Button) v.findViewById(R.id.help_dialog_btn_cancel);
		btn_Cancel.setText(R.string.helpers_ask_help_needed_btn_skip);
		btn_Cancel.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v)
			{
				// Skip reports onCancelClick and, like the confirm button, closes the dialog
				// whether or not a listener is set.
				if (mCallbacks != null)
					mCallbacks.onCancelClick();
				CreateHelpDialog.this.dismiss();
			}
		});

		return v;
	}

	/**
	 * Returns this so the call can be chained into show().
	 */
	public CreateHelpDialog setClickListener(ClickListener mCallbacks) {
	    this.mCallbacks = mCallbacks;
	    return this;
	}

	public interface ClickListener
	{
		void onConfirmClick();
		void onCancelClick();
	}
}
