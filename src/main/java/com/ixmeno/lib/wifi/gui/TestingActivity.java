/*
 * Offers debug buttons that each send one fixed command string to the service through a
 * ServiceClient created in onCreate. When the service replies with a "show text" message, it opens
 * ShowTextActivity with the reply data. The client is disconnected in onDestroy.
 */
package com.ixmeno.lib.wifi.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.gui.common.google.GrandActivityBase;
import com.ixmeno.lib.wifi.R;

public class TestingActivity extends GrandActivityBase {

	private ServiceClient serviceClient;
	private Button rescanButton;
	private Button getDbButton;
	private Button getVisibleButton;
	private Button getMemoryButton;
	private Button clearDbButton;
	private Button dumpButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_testing);
		
		serviceClient = new ServiceClient(this, ServiceClient.ClientType.CUT_GUI);
		// listener is a field initializer, so it is already assigned when onCreate runs and can be
		// registered here.
		serviceClient.addListener(listener);
		
		dumpButton = (Button)findViewById(R.id.btnDump);
		rescanButton = (Button)findViewById(R.id.btnRescan);
		getDbButton = (Button)findViewById(R.id.btnGetDb);
		getVisibleButton = (Button)findViewById(R.id.btnGetVisible);
		getMemoryButton = (Button)findViewById(R.id.btnGetMemory);
		clearDbButton = (Button)findViewById(R.id.btnClearDb);
		
		dumpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Each button sends only its action string, with null data and null args; any
				// reply arrives later through listener.
				serviceClient.send("dump", null, null);
			}
		});

		rescanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				serviceClient.send("rescan", null, null);
			}
		});
		
		getDbButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				serviceClient.send("get db", null, null);
			}
		});

		getVisibleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				serviceClient.send("get visible", null, null);
			}
		});

		getMemoryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				serviceClient.send("get memory", null, null);
			}
		});
		
		clearDbButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				serviceClient.send("clear db", null, null);
			}
		});
	}
	
	@Override
	public void onBackPressed() 
	{
		finish();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() 
	{
		// Disconnecting before super.onDestroy releases the client connection that was opened in
		// onCreate.
		serviceClient.disconnect();
		
		super.onDestroy();
	}
	
	ServiceClient.ServiceListener listener = new ServiceClient.ServiceListener()
	{	
		
		@Override
		public void onServiceMessage(String action, String data, Bundle args)
		{
			// Replies with any other action are ignored.
			if(action.equals("show text"))
			{
				// The action passed is the same "show text" string that ShowTextActivity checks in
				// onNotify, and the reply data becomes the text shown.
				startForm(ShowTextActivity.class, "show text", data, null, -2L, -2L);
			}
		}
	};
}
