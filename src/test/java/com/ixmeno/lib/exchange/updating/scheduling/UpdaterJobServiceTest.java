/*
 * Robolectric test chaining boot, scheduling and the update check. A boot intent to
 * StartServiceReceiver must leave UpdaterJobService as the pending job. The test stores server
 * version 5 and starts the job by hand. The job must end with ACTION_UPDATE heard on a local
 * receiver carrying ver 5, and with exactly one job still pending.
 */
package com.ixmeno.lib.exchange.updating.scheduling;

import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixmeno.lib.utils.SimpleDataCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import lib.core.app.common.updates.UpdateScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdaterJobServiceTest
{
	/** boot schedules the daily check; the job finds a newer server version and its broadcast reaches the app */
	@Test
	public void bootSchedulesCheckAndJobAnnouncesNewerVersion() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		new StartServiceReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(UpdaterJobService.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

		// This value must exceed the test app's installed versionCode for runUpdate to announce an
		// update.
		SimpleDataCommon.getInstance(app).setUpVersion(5);
		final List<Intent> announced = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				announced.add(intent);
			}
		}, new IntentFilter(UpdateScheduler.ACTION_UPDATE));
		UpdaterJobService job = Robolectric.buildService(UpdaterJobService.class).create().get();
		// true means the work goes on elsewhere, so the loop waits for both the announcement and
		// the job reporting itself finished.
		assertTrue(job.onStartJob(null));
		// Up to 300 rounds of idling the main looper and sleeping 10 ms, about 3 s.
		for (int i = 0; i < 300 && (announced.isEmpty() || !shadowOf(job).getIsJobFinished()); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(5, announced.get(0).getLongExtra("ver", 0));
		// Still one pending job, so running the check scheduled no duplicate.
		assertEquals(1, jobs.getAllPendingJobs().size());
	}
}
