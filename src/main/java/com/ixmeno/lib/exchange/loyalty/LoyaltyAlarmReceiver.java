/*
 * Builds and posts a loyalty-progress notification when an alarm broadcast arrives. It reads the
 * left and total counts from LoyaltyManager and fills the %left% and %total% placeholders in the
 * title and content strings. A separate text and icon are chosen when exactly one step is left.
 * Click and delete PendingIntents both carry a "from_X_to_Y" type tag, and the delete intent goes
 * to LoyaltyDeleteNotification. After posting, a "shown_" analytics event is logged with the same
 * tag, and any exception is caught and printed so the receiver does not crash.
 */
package com.ixmeno.lib.exchange.loyalty;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixmeno.lib.R;
import com.ixmeno.lib.utils.EventCollector;
import com.ixmeno.lib.utils.Log;
import com.ixmeno.lib.utils.SettingsCommon;

public class LoyaltyAlarmReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Loyalty alarm fired");

		// Every later call, including LoyaltyManager.getInstance, receives the application context
		// instead of the receiver's own.
		context = context.getApplicationContext();
		try {
			LoyaltyManager oLoyalty = LoyaltyManager.getInstance(context);

			String s_title = context.getString(R.string.loyalty_notif_title);
			if(s_title.contains("%left%")){
				s_title = s_title.replace("%left%", String.valueOf(oLoyalty.getLeft()));
			}
			if(s_title.contains("%total%")){
				s_title = s_title.replace("%total%", String.valueOf(oLoyalty.getTotal()));
			}

			String s_content = ""; 
			int i_icon = R.drawable.icon_for_notification_common;
			// With one step left, the content switches to the tada text and the premium large
			// icon, with no placeholder substitution. Otherwise the content shows getLeft()-1: for
			// left 3 and total 10, the title gets 3 and 10 and the content gets 2 and 10.
			if(oLoyalty.getLeft()==1){
				s_content = context.getString(R.string.loyalty_notif_tada_content);
				i_icon = R.drawable.icon_for_notification_premium;
			}else{
				s_content = context.getString(R.string.loyalty_notif_content);
				if(s_content.contains("%left%")){
					s_content = s_content.replace("%left%", String.valueOf(oLoyalty.getLeft()-1));
				}
				if(s_content.contains("%total%")){
					s_content = s_content.replace("%total%", String.valueOf(oLoyalty.getTotal()));
				}
			}

			Bitmap icon = BitmapFactory.decodeResource(context.getResources(), i_icon);

			// For left 3 the tag is "from_3_to_2". The same tag goes into the click extra, the
			// delete extra and the shown event, so the three analytics events can be matched.
			String s_type = String.format("from_%d_to_%d", oLoyalty.getLeft(), oLoyalty.getLeft()-1);

			Intent oIntentClick = new Intent(context, SettingsCommon.cMainActivityClass);
			oIntentClick.setAction("com.ixmeno.loyalty.notif.clicked");
			oIntentClick.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			oIntentClick.putExtra("type", s_type);
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// the latest type tag is the one delivered. FLAG_IMMUTABLE keeps the intent from being
			// altered by the receiving side.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, oIntentClick, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent oIntentDelete = new Intent(context, LoyaltyDeleteNotification.class);
			oIntentDelete.putExtra("type", s_type);
			PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 1, oIntentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Without a notification service the method returns before posting, so no shown event
			// is logged either.
			if(notificationManager==null){
				return;
			}

			NotificationCompat.Builder mBuilder;
			// From Android O, a notification must name a channel. The "LOYALTY" channel is created
			// before notify, and creating an existing id again keeps a single channel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				CharSequence name = "LOYALTY";
				String description = "LOYALTY";
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel mChannel = new NotificationChannel("LOYALTY", name, importance);
				mBuilder = new NotificationCompat.Builder(context, "LOYALTY");
				mChannel.setDescription(description);
				mChannel.enableLights(true);
				notificationManager.createNotificationChannel(mChannel);
			}else{
				mBuilder = new NotificationCompat.Builder(context);
			}
			mBuilder.setSmallIcon(R.drawable.icon_for_notification);
			mBuilder.setContentTitle(s_title);
			mBuilder.setContentText(s_content);
			NotificationCompat.BigTextStyle oTextStyle = new NotificationCompat.BigTextStyle();
			oTextStyle.bigText(s_content);
			mBuilder.setStyle(oTextStyle);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mBuilder.setLargeIcon(icon);
			mBuilder.setDeleteIntent(deleteIntent);
			mBuilder.setColor(Color.parseColor("#635282"));
			// The fixed id 154 makes each new loyalty notification replace any earlier one that is
			// still displayed.
			notificationManager.notify(154, mBuilder.build());

			// The shown event carries value 1, while the matching deleted event from
			// LoyaltyDeleteNotification carries 0.
			EventCollector.createGAEvent("loyalty", "notifications", "shown_"+s_type, 1L);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
