/*
 * Runs a network speed test through a bound SpeedTesterService and shows its progress and result.
 * Each resume binds the service and registers a local receiver for "local_speed_broadcast". The
 * service's broadcasts are dispatched by their "typename" extra to handlers that update the status
 * text, the live speed and the gauge animation. A test starts on a tap, or automatically 300 ms
 * after the view is created, and asks for confirmation when not on Wi-Fi. Download completion
 * stores its average in a static field; upload completion then shows the rated download result,
 * reports it on a background thread and records it locally. Because the instance is retained, its
 * arguments bundle carries UI state from onPause to onResume.
 */
package com.ixmeno.lib.wifi.speedtest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmeno.lib.exchange.common.ConnectionUnit;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.exchange.common.SERVERS;
import com.ixmeno.lib.wifi.R;
import com.ixmeno.lib.wifi.gui.SpeedTestActivity;
import com.ixmeno.lib.wifi.utils.DbNotifications;
import com.ixmeno.lib.wifi.utils.PacketsWifi;
import com.ixmeno.lib.wifi.utils.SimpleDataWifi;

public class SpeedTestFragment extends Fragment implements View.OnClickListener, ServiceConnection
{
	/**
	 * Static, so the download average written by onDownloadCompleted is still there when
	 * onUploadCompleted hands it to showResult, and every instance shares it. It is -1 until the
	 * first download completes.
	 */
	private static long mSpeedDown = -1;
	private static long mSpeedUp = -1;
	/**
	 * Set true when an upload completes; this class never sets it back to false.
	 */
	public static boolean TEST_FINISH = false;
	/**
	 * Keys into the arguments bundle: onPause writes them and onResume reads them back.
	 */
	private static final String CURRENT_STATUS_UNDER = "pb_progress";
	private static final String CURRENT_SPEED = "current_speed";
	private static final String IS_WORKING = "b_isworking";
	private static final String SAVED = "saved";
	private static final String IS_DOWNLOAD_COMPLETE = "b_download_complete";
	private static String TAG;

	/**
	 * True from a returned startSpeedTest() call until upload completes or an error broadcast
	 * arrives. It stops test() and both click paths from starting a second test.
	 */
	boolean isWorking = false;
    boolean isDownloadComplete = true;

    public boolean TEST_COMPLETED = false;
    boolean testFailed = false;

	private SpeedTesterService oSpeedTesterService;

	private View oRootView;
	
	// view
	private TextView 					tvStatus;
	private TextView 					oCurrentSpeed;
	private LinearLayout oInformationLayout;
	private TextView tvDownloadResult;
	private LinearLayout 		llResultContainer;
	private TextView tvDownloadHint;
	private RelativeLayout oResultLayout;
	private RelativeLayout 		oSpeedTestContainer;
	private ImageView 			oButtonStart;
	
	//view anim
	private ImageView ivArrow;
	private ImageView ivSpeedBg;
	private Animation oArrowAnim;
	private Button btn_testAnim;
	private FrameLayout fl_btn_speedtest;
	
	/**
	 * The retained instance keeps its fields across activity recreation. The empty bundle set here
	 * gives onPause somewhere to write its snapshot.
	 */
	public SpeedTestFragment()
	{
		setRetainInstance(true);
		setArguments(new Bundle());
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		TAG = getClass().getSimpleName();
		oRootView = inflater.inflate(R.layout.fragment_speedtest_new, container, false);
		tvStatus = (TextView)oRootView.findViewById(R.id.tv_speedtest_status); 
		oCurrentSpeed = (TextView)oRootView.findViewById(R.id.tv_current_speed_digit);
		oInformationLayout = (LinearLayout) oRootView.findViewById(R.id.ll_speedtest_legend);	
		llResultContainer = (LinearLayout) oRootView.findViewById(R.id.tv_results_container_near);	
		tvDownloadResult = (TextView) oRootView.findViewById(R.id.tv_speedtest_download_result);	
		tvDownloadHint = (TextView) oRootView.findViewById(R.id.tv_speedtest_r);	
		ivArrow = (ImageView) oRootView.findViewById(R.id.iv_speed_arrow);
		ivSpeedBg = (ImageView) oRootView.findViewById(R.id.iv_round_bg);
		fl_btn_speedtest = (FrameLayout) oRootView.findViewById(R.id.speedometr_container);
		// Tapping the gauge goes through onClick, the same checks the delayed automatic start
		// uses.
		fl_btn_speedtest.setOnClickListener(this);
		btn_testAnim = (Button) oRootView.findViewById(R.id.btn_anim_test);
		// This button only plays the gauge animation; it starts no test.
		btn_testAnim.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				startArrowAnim();
				
			}
		});

		return oRootView;
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{	
		super.onViewCreated(view, savedInstanceState);
		// If the service has not connected within 300 ms, oSpeedTesterService is still null and
		// fakeButtonClick does nothing, leaving the start to a tap.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				fakeButtonClick();
				
			}
		}, 300);
	
	}
	
	private void fakeButtonClick()
	{
		// Same checks as onClick: start at once on Wi-Fi, otherwise ask before using cellular
		// traffic; the negative button only dismisses the dialog.
		if(!isWorking && oSpeedTesterService!=null)
		{
			if (oSpeedTesterService.isConnectedToWifi())
			{
				test();
			} else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.speedtest_cell_traffic_warning_title)
						.setMessage(R.string.speedtest_cell_traffic_warning_text).setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								test();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});

				builder.create().show();
			}
		}
	}

	private void startArrowAnim(){
		oArrowAnim  = AnimationUtils.loadAnimation(getActivity(), R.anim.arrrow_anim);
		final Animation oArrowMove  = AnimationUtils.loadAnimation(getActivity(), R.anim.arrrow_move_anim);
		Animation bgAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.btn_bg_anim);
		// When the opening arrow animation ends, the moving animation follows only if a test is
		// still running, so a test that finished or failed by then does not chain into it.
		oArrowAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if(isWorking)
				{
					ivArrow.startAnimation(oArrowMove);
				}
			}
			
		});
		ivSpeedBg.startAnimation(bgAnim);
		ivArrow.startAnimation(oArrowAnim);
	}
	private void stopArrowAnim(){
		// Stops both gauge animations when results are shown.
		ivArrow.clearAnimation();
		ivSpeedBg.clearAnimation();
	}
	private void setSpeedtestCenterInparent(Boolean bCenter){
		// Does nothing while oSpeedTestContainer is null.
		if(oSpeedTestContainer!=null)
		{
			if (bCenter)
			{

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)oSpeedTestContainer.getLayoutParams();
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				oSpeedTestContainer.setLayoutParams(layoutParams);
			}
			else
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)oSpeedTestContainer.getLayoutParams();
				// addRule with 0 as the anchor removes the CENTER_IN_PARENT rule instead of adding
				// it.
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
				oSpeedTestContainer.setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		
		Log.d("devlog", "devlog speedtest onPause");
		// While unregistered, broadcasts sent by the service never reach the handlers.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(oMessageReceiver);
		// SAVED marks the bundle as holding a snapshot; showResult clears it, so a resume after
		// results does not restore a running display.
		getArguments().putBoolean(SAVED, true);
		getArguments().putBoolean(IS_WORKING, isWorking);
		getArguments().putCharSequence(CURRENT_STATUS_UNDER, tvStatus.getText());
		getArguments().putCharSequence(CURRENT_SPEED, oCurrentSpeed.getText());
		getArguments().putBoolean(IS_DOWNLOAD_COMPLETE, isDownloadComplete);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("service","onserviceconnected service on resume");
		Intent intent = new Intent(getActivity(), SpeedTesterService.class);	
		// The connection arrives asynchronously in onServiceConnected, so oSpeedTesterService can
		// still be null during the rest of this method.
		getActivity().getApplicationContext().bindService(intent, this, Context.BIND_AUTO_CREATE);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(oMessageReceiver, new IntentFilter("local_speed_broadcast"));
		
		Bundle mySaveInstanceState = getArguments();

		// On the first resume SAVED is absent and reads as false, so nothing is restored.
		if (mySaveInstanceState!=null && mySaveInstanceState.getBoolean(SAVED))
		{
			// a test that ended while paused, its broadcast unheard, no longer holds the screen
			this.isWorking = mySaveInstanceState.getBoolean(IS_WORKING) && (oSpeedTesterService == null || oSpeedTesterService.running);
			Log.d("devlog", "devlog isWorking = " + isWorking);
			this.isDownloadComplete = mySaveInstanceState.getBoolean(IS_DOWNLOAD_COMPLETE);
			// Only a running test gets its status text and live speed restored.
			if (isWorking)
			{
				if(getActivity() instanceof SpeedTestActivity)
				{
					((SpeedTestActivity) getActivity()).setSpeedTesterService(this.oSpeedTesterService);
					Log.d("service","on resume service is: " + oSpeedTesterService);
				}
				tvStatus.setText(mySaveInstanceState.getCharSequence(CURRENT_STATUS_UNDER));
				oCurrentSpeed.setVisibility(View.VISIBLE);
				oCurrentSpeed.setText(mySaveInstanceState.getCharSequence(CURRENT_SPEED));
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// the binding of every resume ends here: one unbind releases the connection
		getActivity().getApplicationContext().unbindService(this);
		super.onDestroy();
	}

 	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Cleared so the click paths and the delayed start do nothing while unbound.
		oSpeedTesterService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		// The cast expects the service's LocalBinder, which holds a direct reference to the
		// service object.
		SpeedTesterService.LocalBinder oBinder = (SpeedTesterService.LocalBinder) service;
		this.oSpeedTesterService = oBinder.getService();
		Log.d("servicesss","onserviceconnected"+ oSpeedTesterService);
		// While a test is running, onResume hands the service to the activity instead.
		if (!isWorking)
		{
			if(getActivity() instanceof SpeedTestActivity)
			{
				((SpeedTestActivity) getActivity()).setSpeedTesterService(this.oSpeedTesterService);
				Log.d("service","on resume service is: " + oSpeedTesterService);
			}
		}
	}

	public void onDownloadCompleted(final long averageDownloadSpeed)
	{
	    // Marks the download phase done and switches the status to uploading while the service
	    // continues.
	    isDownloadComplete = true;
		tvStatus.setText(R.string.speedtest_uploading);
		mSpeedDown = averageDownloadSpeed;
	}

	public void onUploadCompleted(final long averageUploadSpeed)
	{
		// Releases the keep-screen-on flag set by test().
		oRootView.setKeepScreenOn(false);
		
	    isDownloadComplete = true;
		isWorking = false;
		oCurrentSpeed.setVisibility(View.INVISIBLE);
		TEST_FINISH = true;
		showResult(averageUploadSpeed, mSpeedDown);
	} 

	private synchronized void showResult(final long upload, final long download)
	{
		stopArrowAnim();
		getArguments().putBoolean(SAVED, false);
		Log.d("devlog", "devlog showing result");
		// For a download of 2,500,000: exp is 2 and the text is "2.5 Mbps", split into "2.5" and
		// "Mbps" and shown as "2.5 MBPS". Values under 1000 give, for example, "800" and "bps".
		String[] dwnlSplited = humanReadableByteCounttoString(download, true).split("\\s+");
		oCurrentSpeed.setText("");
		llResultContainer.setVisibility(View.VISIBLE);
		//set result
		tvDownloadResult.setText(dwnlSplited[0] + " " + dwnlSplited[1].toUpperCase());
		// Rated with the unit before upper-casing, because checkSpeedResult compares it against
		// "Mbps".
		tvDownloadHint.setText(checkSpeedResult(download, dwnlSplited[1]));
		// Sent divided by 1024: 2,500,000 becomes 2441.
		sendResultToServer(download / 1024);
		notifyCheck(download);
	}

	public void onCurrentSpeed(final long speed)
	{
		// Same formatting as the result: 750,000 gives "750.0 kbps", shown as "750.0 KBPS".
		String[] splited = humanReadableByteCounttoString(speed, true).split("\\s+");
		oCurrentSpeed.setText(splited[0] + " " + splited[1].toUpperCase()); 
	}

	public void onFailed(String cause)
	{
		Toast.makeText(getActivity(), cause, Toast.LENGTH_SHORT).show();
		Log.d("devlog", "devlog speedtest on Failed");
		oRootView.setKeepScreenOn(false);
		// Clearing isWorking lets a later tap start a new test.
		isWorking = false;
		oInformationLayout.setVisibility(View.INVISIBLE);
		oCurrentSpeed.setVisibility(View.INVISIBLE);
	} 

	public void onFastestServerFound(String stringExtra) {
		}

	private void onPing(long longExtra)
	{
		// The ping value fills the format argument of the speedtest_ping string.
		tvStatus.setText(getString(R.string.speedtest_ping, longExtra));
	}

	private void onPercent(String extra) { }

	private void onProvider(String stringExtra) { }

	private void test()
	{
		// Callers check oSpeedTesterService for null before calling here or showing the dialog
		// that leads here.
		if (!isWorking)
		{
			startArrowAnim();
			llResultContainer.setVisibility(View.INVISIBLE);
			// The screen stays on for the whole test; onUploadCompleted and onFailed clear the
			// flag.
			oRootView.setKeepScreenOn(true);
			isDownloadComplete = false;
			oInformationLayout.setVisibility(View.VISIBLE);
			tvStatus.setText(R.string.speedtest_downloading);
			oCurrentSpeed.setVisibility(View.VISIBLE);
			oSpeedTesterService.startSpeedTest();
			// isWorking is set only after the service call returns, so a failure thrown by startSpeedTest()
			// leaves the fragment idle.
			isWorking = true;
		}
	}
	
	private void setSpeedToNetwork()
	{
	}

	
	@Override
	public void onClick(View v)
	{
		// Ignored while a test runs or before the service connects.
		if(!isWorking && oSpeedTesterService!=null)
		{
			if (oSpeedTesterService.isConnectedToWifi())
			{
				test();
			} else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.speedtest_cell_traffic_warning_title)
						.setMessage(R.string.speedtest_cell_traffic_warning_text).setCancelable(true)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								test();
							}
						}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.cancel();
							}
						});

				builder.create().show();
			}
		}
	}

	private String checkSpeedResult(long speed, String speedType)
	{
		// The value is truncated after scaling. 2,500,000 gives 2 with unit "Mbps", rated medium;
		// 5,000,000 gives 5, rated high. Whenever the unit is Mbps the value is at least 1, so one
		// of the two branches matches; any other unit string is rated low.
		long speedMb = humanReadableByteCount(speed, true);
		Log.d(TAG,"devlog speed "+speedMb + speedType);
		String checkState = null;
		if(speedType.equals("Mbps"))
		{
			if(speedMb > 4)
			{
				checkState = getActivity().getResources().getString(R.string.speedtest_high_speed);
			}
			else if(speedMb >= 1 && speedMb <= 4)
			{
				checkState = getActivity().getResources().getString(R.string.speedtest_medium_speed);
			}
		}
		else
			checkState = getActivity().getResources().getString(R.string.speedtest_low_speed);

		return checkState;
		
	}
	
	/**
	 * scales bytes down to the largest fitting unit and returns the truncated number
	 */
	@SuppressLint("DefaultLocale")
	private long humanReadableByteCount(long bytes, boolean si)
	{
		// exp is the base-unit logarithm, truncated. For 2,500,000 with si set, the logarithm is
		// about 2.13, so exp is 2 and the result is 2.
		int unit = si ? 1000 : 1024;
		if (bytes < unit) 
			return bytes;
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		return (long) (bytes / Math.pow(unit, exp));
	}
	
	@SuppressLint("DefaultLocale")
	public static String humanReadableByteCounttoString(long bytes, boolean si)
	{
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " bps";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		// exp - 1 indexes the prefix letters, so exp 1 gives k and exp 2 gives M; with si false an
		// "i" follows, as in "Ki".
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// Uses the default locale, so the decimal separator can be a comma; splitting on
		// whitespace still yields two parts.
		return String.format("%.1f %sbps", bytes / Math.pow(unit, exp), pre);
	}

	private void notifyCheck(final long speed)
	{
		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled())
		{
			WifiInfo oWifiInfo = wifiManager.getConnectionInfo();
			// Quotes are stripped so the bare SSID keys the stored record.
			String sSSID = oWifiInfo.getSSID().replaceAll("\"", ""); // Unquote SSID
			if (sSSID != null && !sSSID.isEmpty())
			{
				DbNotifications.getInstance(getActivity()).putData(sSSID, Dates.getTimeNow(), speed);
				// After each stored result the notification period is set to 86,400,000 ms, one
				// day.
				SimpleDataWifi.getInstance(getActivity()).setSpeedNotifyPeriod(86400000L);
			}
		}
	}

	private void sendResultToServer(final long speed)
	{
		final String sSSID;
		final String sBSSID;

		WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled())
		{
			WifiInfo oWifiInfo = wifiManager.getConnectionInfo();
			sSSID = oWifiInfo.getSSID().replaceAll("\"", ""); // Unquote SSID
			sBSSID = oWifiInfo.getBSSID();
			if (sSSID != null && !sSSID.isEmpty())
			{
				// Runs off the main thread so sending the packet does not block the UI.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// One packet carries the SSID, the BSSID and the speed already divided by
						// 1024.
						ConnectionUnit.sendPacket(SERVERS.SRV_WIFI,
								PacketsWifi.prepareSpeedPacket(sSSID, sBSSID, speed));
					}
				}).start();
			}
		}
	}
	/**
	 * Receives only while registered, between onResume and onPause.
	 */
	private BroadcastReceiver oMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Intents without extras are ignored.
			if(intent.getExtras()!=null)
			{
				// The "typename" extra picks the handler. Long values default to 0 when missing,
				// and type names not listed here are ignored.
				if (intent.getStringExtra("typename").equals("average_download"))
					onDownloadCompleted(intent.getLongExtra("value", 0));
				else if(intent.getStringExtra("typename").equals("current_speed"))
					onCurrentSpeed(intent.getLongExtra("value", 0));
				else if(intent.getStringExtra("typename").equals("best_server"))
					onFastestServerFound(intent.getStringExtra("value"));
				else if(intent.getStringExtra("typename").equals("error"))
					onFailed(intent.getStringExtra("value"));
				else if(intent.getStringExtra("typename").equals("average_upload"))
				{
					onUploadCompleted(intent.getLongExtra("value", 0));
				}
				else if(intent.getStringExtra("typename").equals("ping"))
				{
					onPing(intent.getLongExtra("value", 0));
				}
				else if(intent.getStringExtra("typename").equals("percents"))
				{
					onPercent(intent.getStringExtra("value"));
				}
				else if(intent.getStringExtra("typename").equals("provider"))
				{
					onProvider(intent.getStringExtra("value"));
				}
			}
		}
	};
}
