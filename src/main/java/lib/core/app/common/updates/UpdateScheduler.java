/*
 * Keeps one periodic job for the update check and performs that check when the job runs. schedule
 * registers the job once under a fixed id, and isAllowed reports whether any network is connected.
 * runUpdate fetches nothing itself: it compares the installed versionCode with the version
 * SimpleDataCommon already stores. Only when the stored version is larger does it broadcast
 * ACTION_UPDATE to this package, with that version and the stored packet as extras.
 */
package lib.core.app.common.updates;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixmeno.lib.exchange.updating.scheduling.UpdaterJobService;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SimpleDataCommon;

/**
 * Проверка обновления приложения раз в сутки (JobScheduler -> UpdaterJobService): если сервер
 * сообщил версию новее установленной ("update", SimpleDataCommon), рассылается ACTION_UPDATE,
 * который UpdateActionReceiver передаёт в приложение.
 */
public class UpdateScheduler
{
	public static final String ACTION_UPDATE = "com.ixmeno.lib.updates.UPDATE_AVAILABLE";
	/**
	 * schedule finds its own pending job by this id, so a changed id would leave a job under the
	 * old id pending beside a new one.
	 */
	private static final int JOB_ID = 0x1d0a7e;
	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long PERIOD = 86400000L;

	/** ставит задачу, если она ещё не стоит */
	public static void schedule(Context oContext)
	{
		JobScheduler oScheduler = (JobScheduler) oContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Returning early keeps the existing job and its timing, because scheduling again under
		// the same id would replace the pending job.
		for (JobInfo oJob : oScheduler.getAllPendingJobs())
			if (oJob.getId() == JOB_ID)
				return;
		oScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(oContext, UpdaterJobService.class))
				.setPeriodic(PERIOD)
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
				.build());
	}

	/** только при наличии сети */
	public static boolean isAllowed(Context oContext)
	{
		// getActiveNetworkInfo gives null when no network is active, and that counts as not
		// allowed.
		NetworkInfo oInfo = ((ConnectivityManager) oContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return oInfo != null && oInfo.isConnected();
	}

	public static void runUpdate(Context oContext)
	{
		SimpleDataCommon oData = SimpleDataCommon.getInstance(oContext);
		long nInstalled;
		try
		{
			// The app's own package should resolve; if it does not, the check ends quietly and
			// sends no broadcast.
			nInstalled = oContext.getPackageManager().getPackageInfo(oContext.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return;
		}
		Log.d("update check: installed " + nInstalled + ", server " + oData.getUpVersion());
		// For example, installed 3 and stored 5: 5 > 3, so the broadcast goes. An equal or lower
		// stored value sends nothing, and setPackage keeps delivery inside this app.
		if (oData.getUpVersion() > nInstalled)
			oContext.sendBroadcast(new Intent(ACTION_UPDATE).setPackage(oContext.getPackageName())
					.putExtra("ver", oData.getUpVersion()).putExtra("packet", oData.getUpPacket()));
	}
}
