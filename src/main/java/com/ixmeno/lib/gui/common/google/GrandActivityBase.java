/*
 * Gives library screens a list backed by SimpleListAdapter and routes three event sources into one
 * onNotify call: the opening intent, commands broadcast by sendCommand, and connection changes.
 * The opening extras are held back until the service is bound and then delivered once, as tracked
 * by bIntentDelivered, which is saved with the screen state and reset by onNewIntent. Messages of
 * the service module come through a CUT_GUI ServiceClient. A subclass calls initList with its
 * ListView id once its layout is set, and then fills the list through add and the replace methods.
 */
package com.ixmeno.lib.gui.common.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.ixmeno.lib.common.ServiceClient;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.gui.common.IActivity3ListView;
import com.ixmeno.lib.gui.common.SimpleListAdapter;
import com.ixmeno.lib.gui.items.Item;
import com.ixmeno.lib.gui.items.ItemTag;
import com.ixmeno.lib.service.IxmenoServiceBase;
import com.ixmeno.lib.service.ServiceEvent;

/**
 * Base of the library screens: a list with its adapter, and one event hook onNotify, which gets
 * the extras of the intent that opened the screen (once, when bound to the service), the
 * commands other screens send with sendCommand, and the connection changes. Text events of the
 * service module arrive in onServiceEvent (the data string under "data" in the extras).
 */
public abstract class GrandActivityBase extends GrandActivity2GetPicture implements IActivity3ListView
{
	/**
	 * A different action from ServiceClient's, so commands between screens never reach the service
	 * module.
	 */
	private static final String ACTION_COMMAND = "com.ixmeno.lib.gui.COMMAND";

	public SimpleListAdapter adapter;
	protected ListView oListView;
	protected Context context = this;

	private ServiceClient oServiceClient;
	/** extras of the opening intent already passed to onNotify */
	private boolean bIntentDelivered = false;

	private final BroadcastReceiver oCommandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context oContext, Intent oIntent)
		{
			deliver(oIntent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so a screen gets commands, its own included,
		// for its whole life, also while paused.
		LocalBroadcastManager.getInstance(this).registerReceiver(oCommandReceiver, new IntentFilter(ACTION_COMMAND));
		oServiceClient = new ServiceClient(this, ServiceClient.ClientType.CUT_GUI);
		oServiceClient.addListener(new ServiceClient.ServiceListener()
		{
			@Override
			public void onServiceMessage(String sAction, String sData, Bundle oExtras)
			{
				// Copies the extras before adding "data", so the broadcast's own bundle stays
				// unchanged; without extras an empty bundle is used.
				Bundle oEventExtras = (oExtras != null) ? new Bundle(oExtras) : new Bundle();
				oEventExtras.putString("data", sData);
				onServiceEvent(new ServiceEvent(sAction, oEventExtras));
			}
		});
	}

	/** a new intent reaches a screen already bound to the service */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Only when the service is already bound; otherwise onIxmenoServiceConnected delivers the
		// intent, and the flag in deliverIntent keeps the second path from repeating it.
		if (ga_Service != null) deliverIntent();
	}

	/** the opening intent waits for the service (binding is asynchronous), so what the screen asks
	 * of it at opening reaches it; an intent with no action comes as "open" */
	@Override
	protected void onIxmenoServiceConnected()
	{
		super.onIxmenoServiceConnected();
		deliverIntent();
	}

	private void deliverIntent()
	{
		if (!bIntentDelivered) {
			// Set before delivering, so onResume and the service connection together deliver the
			// opening intent only once.
			bIntentDelivered = true;
			// An intent without "sAction" arrives as "open", with null strings and -2 for both
			// numbers.
			deliver(getIntent().hasExtra("sAction") ? getIntent() : new Intent().putExtra("sAction", "open"));
		}
	}

	@Override
	protected void onNewIntent(Intent oIntent)
	{
		super.onNewIntent(oIntent);
		// Replaces the stored intent and clears the flag, so the onResume that follows delivers
		// the new extras if the service is bound.
		setIntent(oIntent);
		bIntentDelivered = false;
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(oCommandReceiver);
		// Stops service messages from reaching a destroyed screen.
		oServiceClient.disconnect();
		super.onDestroy();
	}

	@Override
	protected void onGetState(Bundle oState)
	{
		// Saved so that a recreated screen does not get its opening intent a second time.
		oState.putBoolean("ga_bIntentDelivered", bIntentDelivered);
		super.onGetState(oState);
	}

	@Override
	protected void onSetState(Bundle oState)
	{
		bIntentDelivered = oState.getBoolean("ga_bIntentDelivered");
		super.onSetState(oState);
	}

	@Override
	public void onConnected()
	{
		super.onConnected();
		// Connection changes reach onNotify as "connected" or "not connected", with no data.
		deliver(new Intent().putExtra("sAction", "connected"));
	}

	@Override
	public void onNotConnected()
	{
		super.onNotConnected();
		deliver(new Intent().putExtra("sAction", "not connected"));
	}

	private void deliver(Intent oIntent)
	{
		// Missing numbers come as -2 and missing strings as null; the connection status is read at
		// delivery time, not when the event was sent.
		onNotify(oIntent.getStringExtra("sAction"), isConnected(), oIntent.getStringExtra("sData1"), oIntent.getStringExtra("sData2"),
				oIntent.getLongExtra("nData1", -2L), oIntent.getLongExtra("nData2", -2L));
	}

	/**
	 * An event for this screen: opening extras, a command of another screen or a connection change
	 */
	protected void onNotify(String sAction, IxmenoServiceBase.EConnectionStatus eConnectionStatus, String sData1, String sData2, long nData1, long nData2) {}

	/** a message of the service module (ServiceClient) */
	public void onServiceEvent(ServiceEvent oEvent) {}

	/** images of the list arrived */
	protected void onDataChanged() {}

	/** a tap on a list row */
	protected void onEntryClick(ItemTag oTag) {}

	private static Intent putData(Intent oIntent, String sAction, String sData1, String sData2, long nData1, long nData2)
	{
		// Writes exactly the keys that deliver reads, so the two must stay in step.
		return oIntent.putExtra("sAction", sAction).putExtra("sData1", sData1).putExtra("sData2", sData2)
				.putExtra("nData1", nData1).putExtra("nData2", nData2);
	}

	/** intent to open a screen; its onNotify gets these values once */
	public static Intent createIntent(Context oContext, Class<?> cActivity, String sAction, String sData1, String sData2, long nData1, long nData2)
	{
		return putData(new Intent(oContext, cActivity), sAction, sData1, sData2, nData1, nData2);
	}

	public void startForm(Class<?> cActivity, String sAction, String sData1, String sData2, long nData1, long nData2)
	{
		startActivity(createIntent(this, cActivity, sAction, sData1, sData2, nData1, nData2));
	}

	/** passes a command to onNotify of every live screen */
	public void sendCommand(String sAction, String sData1, String sData2, long nData1, long nData2)
	{
		// Reaches every registered screen, including the one that sends it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(putData(new Intent(ACTION_COMMAND), sAction, sData1, sData2, nData1, nData2));
	}

	protected void initList(int nListViewId)
	{
		oListView = (ListView) findViewById(nListViewId);
		// Creates a new adapter and attaches it to the list just found, so any earlier rows are
		// dropped.
		clear();
	}

	@Override
	public void onImagesReceived(ImageCollection oImages)
	{
		if (adapter != null) {
			// The adapter places the images into its rows, and refresh redraws them; onDataChanged
			// is called even when no adapter exists.
			adapter.injectImages(oImages);
			refresh();
		}
		onDataChanged();
	}

	@Override
	public void refresh()
	{
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	public void clear()
	{
		// A new adapter each time, so every row goes away with the old one.
		adapter = new SimpleListAdapter(this);
		if (oListView != null) oListView.setAdapter(adapter);
	}

	@Override
	public void add(Item oItem)
	{
		// Needs the adapter made by initList or clear; before either runs, adapter is null.
		adapter.addItem(oItem);
	}

	@Override
	public void addOrReplace(Item oItem)
	{
		adapter.addOrReplaceItem(oItem);
	}

	@Override
	public void insertOrReplace(int nIndex, Item oItem)
	{
		adapter.insertOrReplaceItem(nIndex, oItem);
	}

	@Override
	public Item.OnClickListener getListViewItemClickListener()
	{
		return new Item.OnClickListener()
		{
			@Override
			public void onClick(ItemTag oTag)
			{
				onEntryClick(oTag);
			}
		};
	}

	@Override
	public Item.OnLongClickListener getListViewItemLongClickListener()
	{
		return new Item.OnLongClickListener()
		{
			@Override
			public void onLongClick(ItemTag oTag) {}
		};
	}

	@Override
	public ImageCollection getRequestedImages()
	{
		// Without an adapter an empty collection is returned, so no images are requested.
		return (adapter != null) ? adapter.getRequestedImages() : new ImageCollection();
	}

	@Override
	public int getListViewSize()
	{
		return (adapter != null) ? adapter.size() : 0;
	}

	@Override
	public boolean getImagesOn()
	{
		// Images are on by default; a subclass overrides this to turn them off.
		return true;
	}
}
