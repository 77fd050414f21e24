/*
 * Turns push messages into local workout records and alerts. When a data payload carries userID,
 * swimTime and status, handleNow replaces the stored workout and copies the payload's fields into
 * it. It then saves the record, shows a "process done" notification on its own channel and posts
 * an EventBus event. A notification payload is only logged.
 */
package com.zenrino.seal.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrino.seal.Helper.MessageEvent;
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.R;
import com.zenrino.seal.Settings.UserSetting;
import com.zenrino.seal.SplashActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

public class ZenrinoFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = ZenrinoFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d(TAG, "From: " + message.getFrom());



        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());

            // handleNow runs here, on the thread that delivered the message, so the database
            // writes and the notification finish before this method returns.
            handleNow(message.getData());
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + message.getNotification().getBody());
        }
    }

    private void scheduleJob() {

    }

    /**
     * Three lookups run in order. First it deletes the record stored under masterSwimTime, or
     * under swimTime if that key is absent, together with its two files. Next it takes out the
     * record stored under startTime, or swimTime. That record, or a new one, is then refilled and
     * stored under swimTime.
     */
    private void handleNow(Map<String, String> data) {
        // Only userID, swimTime and status are required; without startTime the row is looked up
        // under swimTime. swimTime and startTime must hold integers, or parseInt throws before
        // anything is written.
        if(data.containsKey("userID") && data.containsKey("swimTime") && data.containsKey("status")) {
            Context context = getApplicationContext();
            LocalDatabaseHelper localDatabaseHelper = new LocalDatabaseHelper(context);
            LocalDatabaseHelper.WorkoutTable workoutTable = localDatabaseHelper.getWorkoutTable();

            String userID = data.get("userID");
            int swimTime = Integer.parseInt(data.get("swimTime"));
            int tempSwimTime = data.containsKey("startTime") ? Integer.parseInt(data.get("startTime")) : swimTime;
            // The masterSwimTime value is parsed with parseInt, so a non-numeric value throws here
            // before any row is deleted.
            String oldSwimTimeStr = data.get("masterSwimTime") == null ? data.get("swimTime") : data.get("masterSwimTime");
            if (oldSwimTimeStr != null) {
                int oldSwimTime = Integer.parseInt(oldSwimTimeStr);
                Workout oldWorkout = new Workout();
                oldWorkout.setUserID(userID);
                oldWorkout.setSwimTime(oldSwimTime);
                // The lookup key is the user ID plus swim time, set on an otherwise blank Workout,
                // and the result is null when no row matches.
                oldWorkout = workoutTable.get(oldWorkout);

                if (oldWorkout != null) {
                    // A failure to delete either file is only logged, and the row is still removed
                    // below, so the row can go while a file stays.
                    try {
                        (new File(oldWorkout.getDataPath(this))).delete();
                        (new File(oldWorkout.getSealFilePath(this))).delete();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }

                    workoutTable.remove(oldWorkout);
                }
            }


            String status = data.get("status");

            Workout tempWorkout = new Workout();
            tempWorkout.setUserID(userID);
            tempWorkout.setSwimTime(tempSwimTime);
            tempWorkout = workoutTable.get(tempWorkout);

            // The row found under the start time is removed but kept as an object, so its other
            // fields carry over. For example, startTime 100 and swimTime 250 take the row out
            // under 100 and put it back under 250.
            if (tempWorkout != null) workoutTable.remove(tempWorkout);


            Workout workout = tempWorkout;

            if (workout == null) workout = new Workout();
            // The stored user ID comes from the cached user email, not from the payload's userID,
            // which is only used for the lookups above.
            workout.setUserID(new UserSetting(context).getCacheUserEmail());
            workout.setSwimTime(swimTime);
            workout.setStatus(status);
            workout.setUploadedToCloud(true);
            // videoS3Keys must be a JSON array string. Duplicates merge in the HashSet, an empty
            // array leaves any keys already on the record, and a parse error is logged while the
            // remaining fields are still applied.
            if(data.containsKey("videoS3Keys")) {
                HashSet<String> keys = new HashSet<>();

                try {
                    JSONArray array = new JSONArray(data.get("videoS3Keys"));
                    for (int i = 0; i < array.length(); i++) keys.add(array.optString(i));
                    if (!keys.isEmpty()) workout.setVideoS3Keys(keys);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if(data.containsKey("title")) workout.setTitle(data.get("title"));
            if(data.containsKey("fwVer")) workout.setFWVersion(data.get("fwVer"));
            if(data.containsKey("appVer")) workout.setAppVersion(data.get("appVer"));
            // Each optional numeric field is parsed in its own try block, so one bad value skips
            // only that field and the record is still stored.
            if(data.containsKey("syncTime")) {
                try {
                    workout.setSyncTime(Long.parseLong(data.get("syncTime")));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if(data.containsKey("laps")) {
                try {
                    workout.setLaps(Integer.parseInt(data.get("laps")));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if(data.containsKey("style")) workout.setStyle(data.get("style"));
            if(data.containsKey("avgLapTime")) {
                try {
                    workout.setAvgLapTime(Double.parseDouble(data.get("avgLapTime")));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if(data.containsKey("avgStrokes")) {
                try {
                    workout.setAvgStrokes(Double.parseDouble(data.get("avgStrokes")));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if(data.containsKey("sensorLocation")) {
                try {
                    // The value is parsed as a long and cast to byte, which keeps only the low 8
                    // bits, so 300 is stored as 44.
                    workout.setSensorLocation((byte) Long.parseLong(data.get("sensorLocation")));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if(data.containsKey("error")) workout.setError(data.get("error"));

            // put runs only after every field is set, so the stored row already has the new swim
            // time.
            workoutTable.put(workout);


            // for swim process done notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                // This channel ID must match the one created below, because from Android O onward
                // a notification posted on an unknown channel is not shown.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.zenrino.Seal.notifyWorktoutProcessDone");
                // Tapping the notification opens SplashActivity rather than a particular workout.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), SplashActivity.class), 0);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(getString(R.string.swim_process_done_notification_text, workout.getLocalizedDateString()));
                bigTextStyle.setBigContentTitle(getString(R.string.swim_process_done_notification_title));
                bigTextStyle.setSummaryText(getString(R.string.swim_process_done_notification_title));

                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setSmallIcon(R.drawable.ic_seal);
                notificationBuilder.setContentTitle(getString(R.string.swim_process_done_notification_title));
                notificationBuilder.setContentText(getString(R.string.swim_process_done_notification_text, workout.getLocalizedDateString()));
                // The priority only affects versions before O. From O onward the channel's default
                // importance applies instead.
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                notificationBuilder.setStyle(bigTextStyle);

                NotificationManager channelManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = "Seal Workout Process Done";
                    NotificationChannel notificationChannel = new NotificationChannel("com.zenrino.Seal.notifyWorktoutProcessDone", name, NotificationManager.IMPORTANCE_DEFAULT);

                    // Returning here exits handleNow, so neither the notification nor the EventBus
                    // event below is sent, although the workout is already stored.
                    if(channelManager == null) {
                        Log.e(TAG, "NotificationChannel is null");
                        return;
                    }
                    channelManager.createNotificationChannel(notificationChannel);
                }

                // The swim time serves as the notification ID, so a later message for the same
                // swim time replaces the earlier notification instead of adding a second one.
                notificationManager.notify(swimTime, notificationBuilder.build());
            }

            // The event fires after the row is stored, and it fires even when the notification
            // manager was null.
            EventBus.getDefault().post(MessageEvent.RECEIVED_POST_PROCESSING_NOTIFICATION);
        }
    }

}
