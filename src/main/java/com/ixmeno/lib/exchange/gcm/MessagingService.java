/*
 * Receives push messages and tokens and routes each message to one of three outcomes: dropped,
 * delivered inside the app as a local hidden-message broadcast, or shown as a system notification.
 * If no local receiver takes a hidden message, it is written as a JSON row to a small SQLite table
 * through the MessageStore singleton. When the ready-to-obtain action arrives,
 * OnReadyToObtainMessagesReceiver makes the store replay unsent rows as the same broadcast and
 * mark delivered ones as sent. Database writes and replay run as tasks posted to the Dispatcher.
 */
package com.ixmeno.lib.exchange.gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixmeno.lib.R;
import com.ixmeno.lib.application.IxmenoApplication;
import com.ixmeno.lib.exchange.common.Dispatcher;
import com.ixmeno.lib.utils.Dates;
import com.ixmeno.lib.utils.Intents;
import com.ixmeno.lib.utils.SettingsCommon;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {
    /** the served Firebase hands new tokens here (FirebaseInstanceIdService is gone) */
    @Override
    public void onNewToken(String token) {
        // New tokens take the same throttled send-and-broadcast path as InstanceIDService.
        InstanceIDService.sendTokenToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // a data-only message has no notification part: title and body stay null
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification == null ? null : notification.getTitle();
        String body = notification == null ? null : notification.getBody();
        try {
            Log.d("MessagingService", "Message: " + remoteMessage.toString());
            Log.d("MessagingService", "Notification From: " + remoteMessage.getFrom());
            Log.d("MessagingService", "Notification Title: " + remoteMessage.getNotification().getTitle());
            Log.d("MessagingService", "Notification Message Body: " + remoteMessage.getNotification().getBody());
            Log.d("MessagingService", "Notification Message Data: " + remoteMessage.getData());
        } catch (Exception e){
            e.printStackTrace();
        }
        boolean hidden = false;
        Map<String, String> data = remoteMessage.getData();
        // Data keys act as flags, checked in order. check_only ends handling with nothing shown.
        // read_config reloads the config and suppresses the notification. hidden turns the message
        // into a local broadcast instead of a notification.
        if(data != null && data.size() > 0){
            if(data.containsKey("check_only"))
                return;
            if(data.containsKey("read_config")){
                IxmenoApplication.readConfig();
                hidden = true;
            }
            if(data.containsKey("hidden")){
                hidden = true;
                Intent intent = new Intent(Intents.INTENT_HIDDEN_MESSAGE);
                intent.putExtra("message.from", remoteMessage.getFrom());
                intent.putExtra("message.title", title);
                intent.putExtra("message.body", body);
                // Data pairs are copied after the message.* extras, so a data key with the same
                // name overrides them.
                for(String dataKey: data.keySet()){
                    intent.putExtra(dataKey, data.get(dataKey));
                }

                // nobody is listening yet: keep the message until a receiver is ready
                if(!LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent))
                    MessageStore.getInstance(getApplicationContext()).saveMessage(intent);
            }
        }
        // Messages with neither suppressing flag, or with an empty data map, get a notification;
        // title and body are null for data-only messages.
        if(!hidden)
            showNotification(title, body, data);
    }

    private void showNotification(String title, String body, Map<String, String> data){
        // Tapping the notification opens the configured main activity; CLEAR_TOP brings an
        // existing instance forward by closing the activities above it.
        Intent intent = new Intent(this, SettingsCommon.cMainActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets the tap intent fire only once, and FLAG_IMMUTABLE prevents whoever
        // fires it from filling in or changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9999, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The data map rides on the notification as extras, not on the tap intent, so the opened
        // activity gets no data from here.
        Bundle extras = new Bundle();
        if(data != null) {
            for (String dataKey : data.keySet()) {
                extras.putString(dataKey, data.get(dataKey));
            }
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26 (O); creating the existing "PUSH" channel again on later
        // messages leaves it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("PUSH", "PUSH", NotificationManager.IMPORTANCE_DEFAULT));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "PUSH")
                .setSmallIcon(R.drawable.icon_for_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setExtras(extras);

        // The fixed id 11112 makes each new notification replace the previous one rather than
        // stack.
        notificationManager.notify(11112, notificationBuilder.build());
    }

    /**
     * A lazy singleton that owns one open database handle; saveMessage and sendSavedMessages use
     * it from Dispatcher tasks.
     */
    private static class MessageStore{

        private static MessageStore instance;
        private MessageDbHelper dbHelper;
        private SQLiteDatabase database;

        public static MessageStore getInstance(Context context){
            if(instance == null){
                // open() must run before any query because database stays null until then;
                // getInstance does both in one step.
                instance = new MessageStore(context).open();
            }
            return instance;
        }

        public MessageStore(Context context) {
            // Database version 2; raising it makes onUpgrade drop all stored messages.
            dbHelper = new MessageDbHelper(context, "ixmeno_msgs.db", null, 2);
        }

        public MessageStore open() {
            database = dbHelper.getReadableDatabase();
            return this;
        }

        private int countUnsent(){
            // count(*) yields a single row, so the loop adds one value; a null cursor counts as
            // zero.
            Cursor cursor = database.rawQuery("select count(*) from messages where sent = 0;", null);
            int res = 0;
            if (cursor != null&& cursor.moveToFirst()) {
                do {
                    res += cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            if(cursor != null)
                cursor.close();
            return res;
        }

        public void saveMessage(final Intent intent){
            Log.d("MessagingService", "SAVE MESSAGE: " + intent.toString() + " -- " + intent.getExtras().toString());
            Dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    // The current time from Dates.getTimeNow is the primary key, and each row
                    // starts as unsent (sent = 0).
                    database.execSQL("insert into messages (id, data, sent) values (?, ?, 0)",
                            new Object[]{Dates.getTimeNow(), intentToJson(intent)});
                }
            }, 0);
        }

        /**
         * Writes every extra, read with getString, into a flat JSON object; this is the form
         * cursorToIntent reads back.
         */
        private String intentToJson(Intent intent) {
            JSONObject jObject = new JSONObject();
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                for (String key : bundle.keySet()) {
                    try {
                        jObject.put(key, bundle.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return jObject.toString();
        }

        public void sendSavedMessages(final Context context){
            Dispatcher.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("MessagingService", "SEND SAVED MESSAGES");
                    // A row is marked sent only when sendBroadcast reports at least one receiver,
                    // so undelivered rows stay for the next ready signal.
                    if (countUnsent() > 0) {
                        Cursor cursor = database
                                .query("messages", new String[]{"id, data"}, "sent = 0", null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                // Column 0 is id and column 1 is the JSON data, following the
                                // order in the projection string "id, data".
                                Intent intent = cursorToIntent(cursor);
                                if (LocalBroadcastManager.getInstance(context).sendBroadcast(intent))
                                    database.execSQL("update messages set sent=1 where id=?",
                                            new Object[]{cursor.getLong(0)});
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null)
                            cursor.close();
                    }
                }
            }, 1000);
        }

        /**
         * Rebuilds the hidden-message intent from the JSON in column 1; a row that fails to parse
         * yields an intent with only the action set.
         */
        private Intent cursorToIntent(Cursor c) {
            if (c == null) {
                return null;
            } else {
                Intent intent = new Intent(Intents.INTENT_HIDDEN_MESSAGE);
                try {
                    JSONObject jObject = new JSONObject(c.getString(1));

                    Iterator<?> keys = jObject.keys();

                    while(keys.hasNext() ) {
                        String key = (String)keys.next();
                        intent.putExtra(key, jObject.optString(key));
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }

                return intent;
            }
        }

        private static class MessageDbHelper extends SQLiteOpenHelper{


            public MessageDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase database) {
                // id is the primary key; sent holds 0 or 1, written by saveMessage and
                // sendSavedMessages.
                database.execSQL("CREATE TABLE messages (id int8 PRIMARY KEY, data text, ts   int8, sent byte);");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
                // Any version change discards stored messages instead of migrating them.
                recreateTables(database);
            }

            public void recreateTables(SQLiteDatabase database){
                database.execSQL("DROP TABLE IF EXISTS messages");
                onCreate(database);
            }
        }
    }

    /**
     * Only INTENT_READY_TO_OBTAIN_MESSAGES triggers replay; any other action is just logged.
     */
    public static class OnReadyToObtainMessagesReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("MessagingService", "Intent: " + intent);
            if(Intents.INTENT_READY_TO_OBTAIN_MESSAGES.equals(intent.getAction())){
                MessageStore.getInstance(context).sendSavedMessages(context);
            }
        }
    }
}
