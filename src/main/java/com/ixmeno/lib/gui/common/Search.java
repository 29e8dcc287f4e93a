package com.ixmeno.lib.gui.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ixmeno.lib.R;
import com.ixmeno.lib.service.IxmenoServiceBase;

import java.util.List;

/**
 * The activity must implement IActivity1Connection and IActivitySearch, because search and voice
 * clicks cast it to both.
 */
public class Search {
	protected EditText etSearch;
	private ImageButton butVoice;
	private ImageButton butSearch;
	private Activity oActivity;
	private String sText = "";
	private boolean bSearchPresent = false;
	
	/** Конструктор, находим поле поиска в активити и настраиваем кнопки поиска и голосового поиска
	 * @param oMActivity
	 */
	public Search(Activity oMActivity){
		oActivity = oMActivity;
		etSearch = (EditText) oActivity.findViewById(R.id.etSearch); 
		// Without etSearch no button is set up; setText and getText then work only on the stored
		// sText.
		if (etSearch == null) {
			bSearchPresent = false;
		} else {
			etSearch.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean bResult = false;
					// Enter is consumed on key down and the search runs on key up, so one press
					// searches once. butSearch is assigned below, but it is read only when a key
					// arrives.
					if((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						bResult = true;
					else if((event.getAction() == KeyEvent.ACTION_UP) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						butSearch.performClick();
						bResult = true;
					}
					return bResult;
				}
			});

	    	//нажатие на поиск
	    	butSearch = (ImageButton) oActivity.findViewById(R.id.btnSearch);
	    	butSearch.setOnClickListener(new View.OnClickListener() 
	    	{
	    		@Override
	    		public void onClick(View v) 
	    		{
	    			// Button clicks pass trimmed text, while search(String) itself does not trim.
	    			final String sText = etSearch.getText().toString().trim();
	    			search(sText);
	    		}
	    	});
	        
	    	//голосовой поиск
	    	butVoice = (ImageButton) oActivity.findViewById(R.id.btnVoice);
	    	PackageManager pm = oActivity.getPackageManager();
	    	// Voice search is offered only if some activity handles ACTION_RECOGNIZE_SPEECH.
	    	// Otherwise the button is hidden and the input gets a background drawn without it.
	    	List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	    	if (activities.size() != 0) {
	    		butVoice.setOnClickListener(new View.OnClickListener() 
	    		{
	    			@Override
	    			public void onClick(View v) {
	    				if(((IActivity1Connection) oActivity).isConnected() != IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED)
	    					((IActivity1Connection) oActivity).onNotConnected();
	    				else{
	    					hideKeyboard();
	    					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
	    					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
	    					// Only the top match is requested. The result comes back to the
	    					// activity's onActivityResult under request code
	    					// R.id.result_voice_search.
	    					oActivity.startActivityForResult(intent, R.id.result_voice_search);
	    				}
	    			}
	    		});
	    	}
	    	else {
	    		butVoice.setEnabled(false);
	    		butVoice.setVisibility(View.GONE);
	    		etSearch.setBackgroundResource(R.drawable.mc_search_input);
	    	}
	    	
	    	//если пришел интент со строкой поиска - дописываем ее
	    	String sSearch = oActivity.getIntent().getStringExtra("sSearch");
	    	// Text from the "sSearch" extra fills the field; a missing or empty extra leaves it as
	    	// it is.
	    	if(!TextUtils.isEmpty(sSearch)){
	    		etSearch.setText(sSearch);
	    	}
	    	bSearchPresent = true;

	    	setFocus();
		}

    }


	public void setFocus() {
		if(butSearch != null){
			etSearch.clearFocus();
		}
	}

	/**
	 * @param sText
	 */
	public void search(final String sText) {
		if(((IActivity1Connection) oActivity).isConnected() != IxmenoServiceBase.EConnectionStatus.ECS_CONNECTED)
			((IActivity1Connection) oActivity).onNotConnected();
		else {
			hideKeyboard();
			((IActivitySearch) oActivity).onSearchClick(sText);
		}
	}


	/**
	 * @param sText
	 */
	public void setText(String sText) {
		// The text is kept even without a search field, so that getText can still return it.
		this.sText = sText;
		if(bSearchPresent)
			etSearch.setText(sText);		
	}
	
	public String getText() {
		String sText = this.sText;
		if(bSearchPresent){
			sText = etSearch.getText().toString();
			if(sText == null)
				sText = this.sText; 
		}
		return sText;
	}

	public void hideKeyboard() {
		if(bSearchPresent){
			InputMethodManager inputManager = (InputMethodManager) oActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); 
		}
	}


	/**
	 * Requires the search field to exist in the layout; returns this for chaining.
	 */
	public Search setHint(int nHintId ){
		etSearch.setHint(nHintId);
		return this;
	}
}
