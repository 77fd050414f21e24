/*
 * Pulls a user's workouts from the cloud into the local database when started with a user ID. The
 * work runs on a background thread. It queries the DynamoDB workout table by user, limited to
 * items changed since the last cloud sync when one is cached. For each finished workout, it finds
 * the newest raw-data JSON in S3 and starts a download to a local file. It then stores the workout
 * with the sync time taken from that key. Last, it advances the cached sync times and posts
 * DATA_INIT_DONE on the EventBus.
 */
package com.zenrino.seal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.zenrino.seal.Helper.MessageEvent;
import com.zenrino.seal.Helper.StorageHelper;
import com.zenrino.seal.LocalDatabase.LocalDatabaseHelper;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.Settings.AppCache;
import com.zenrino.seal.aws.AWSMobileClient;
import com.zenrino.seal.aws.DynamoDB.SealWorkoutTable;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.greenrobot.eventbus.EventBus;

// Synchronizes the user's workouts from the cloud
public class UserDataInitService extends Service {

    private static final String TAG = UserDataInitService.class.getSimpleName();
    /**
     * Extra key for the user ID; a start without it does no work and posts no event.
     */
    public static final String INTENT_USERID = "UserID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; then nothing runs and the superclass's start
        // mode is returned.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String userID = intent.getStringExtra(INTENT_USERID);
        if (userID != null) {
            // Network and database work stay off the main thread; each start with a user ID
            // launches its own thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LocalDatabaseHelper db = new LocalDatabaseHelper(getApplicationContext());
                    DynamoDBMapper dynamoDBMapper =
                            AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
                    TransferUtility transferUtility =
                            AWSMobileClient.defaultMobileClient().getTransferUtility(getApplicationContext());

                    // The query matches only items whose partition key is this user ID.
                    SealWorkoutTable wPartitionKey = new SealWorkoutTable();
                    wPartitionKey.setUserID(userID);

                    DynamoDBQueryExpression<SealWorkoutTable> query = new DynamoDBQueryExpression<SealWorkoutTable>()
                            .withHashKeyValues(wPartitionKey);

                    // Only load new swimming data
                    long last_sync_cloud = AppCache.getCacheLastSyncCloud(UserDataInitService.this);

                    // When the cached value is zero or less, no filter is set and every workout of
                    // the user is returned.
                    if (last_sync_cloud > 0) {
                        // SyncTime is compared in milliseconds, LastEditTime in seconds
                        query.setFilterExpression("SyncTime > :st OR LastEditTime > :lsc");
                        // Example: last_sync_cloud 1000 gives :lsc = 1000 and :st = 1000000.
                        HashMap<String, AttributeValue> eav = new HashMap<>();
                        eav.put(":lsc", new AttributeValue().withN(String.valueOf(last_sync_cloud)));
                        eav.put(":st", new AttributeValue().withN(String.valueOf(last_sync_cloud * 1000)));
                        query.setExpressionAttributeValues(eav);
                    }

                    // Largest sync time parsed from a chosen JSON key in this run; stays 0 if none
                    // was stored.
                    long last_sync_time = 0;
                    // In seconds, and taken before the query, so the next run's filter reaches
                    // back to the start of this one.
                    long this_sync_time = System.currentTimeMillis() / 1000;
                    // A failed query or listing ends this run: nothing more is stored, the cloud
                    // sync time stays, so the next run asks again, and the event below is posted.
                    try {
                        for (final SealWorkoutTable w : dynamoDBMapper.query(SealWorkoutTable.class, query)) {

                            // Item discovered
                            Workout my_workout = new Workout();
                            // Every cloud item is copied into a Workout, but only finished
                            // workouts with a matching JSON key are stored below.
                            my_workout.setUserID(w.getUserID());
                            my_workout.setSwimTime(w.getSwimTime());
                            my_workout.setStatus(w.getStatus());
                            my_workout.setAppVersion(w.getAppVersion());
                            my_workout.setError(w.getError());
                            my_workout.setFWVersion(w.getFWVersion());
                            // Missing numbers default to 0, while SyncTime and LastEditTime
                            // default to -1.
                            my_workout.setLaps(w.getLaps() == null? 0 : w.getLaps());
                            my_workout.setSwimType(w.getSwimType());
                            my_workout.setAvgLapTime(w.getAvgLapTime() == null? 0 : w.getAvgLapTime());
                            my_workout.setAvgStrokes(w.getAvgStrokes() == null? 0 : w.getAvgStrokes());
                            my_workout.setStyle(w.getStyle());
                            my_workout.setSyncTime(w.getSyncTime() == null? -1 : w.getSyncTime());
                            my_workout.setLastEditTime(w.getLastEditTime() == null? -1 : w.getLastEditTime());
                            my_workout.setTitle(w.getTitle());
                            // The sensor location is narrowed to a byte for the local record.
                            my_workout.setSensorLocation((byte) (w.getSensorLocation() == null? 0 : w.getSensorLocation()));
                            my_workout.setVideoS3Keys(w.getVideoS3Keys());
                            my_workout.setCopiedFrom(w.getCopiedFrom());
                            my_workout.setVideoOffsetMap(w.getVideoOffsetMap());
                            // Marked as uploaded because the record already exists in the cloud.
                            my_workout.setUploadedToCloud(true);

                            // download the newest raw data json file of finished workouts
                            if (my_workout.getStatus() != null && my_workout.getStatus().equals("DONE")) {

                                // Example: user "u1" and swim time 42 give prefix
                                // "u1/RAWDATA/42_". The trailing underscore keeps swim time 4 from
                                // also matching keys of 42.
                                String s3_raw_dir = my_workout.getUserID() + "/RAWDATA/" + my_workout.getSwimTime() + "_";

                                List<S3ObjectSummary> s3ObjectSummaries =
                                        AWSMobileClient.defaultMobileClient().getAmazonS3Client()
                                                .listObjects("sealapp", s3_raw_dir)
                                                .getObjectSummaries();

                                S3ObjectSummary jsonObjectSummary = null;
                                for (S3ObjectSummary summary : s3ObjectSummaries) {

                                    String summaryKey = summary.getKey();
                                    // Keys not ending in .json are ignored.
                                    if (!summaryKey.matches(".*\\.json$")) continue; // skip non-json files

                                    // Keeps the most recently modified JSON; on equal times the
                                    // first one seen stays.
                                    if (jsonObjectSummary == null) jsonObjectSummary = summary;
                                    else if (summary.getLastModified().after(jsonObjectSummary.getLastModified())) {
                                        jsonObjectSummary = summary;
                                    }
                                }

                                if (jsonObjectSummary != null) {

                                    String objectKey = jsonObjectSummary.getKey();
                                    // Extracts swim time and sync time from the key. Example:
                                    // "u1/RAWDATA/42_100.json" gives 42 and 100. A key with
                                    // non-digit parts yields no match, and the workout is not
                                    // stored.
                                    Regex fp = new Regex(".+\\/RAWDATA\\/([0-9]+)_([0-9]+)\\.json");
                                    MatchResult mr = fp.find(objectKey, 0);

                                    if (mr != null) {
                                        try {
                                            // A number too large for a long throws here; the catch
                                            // below then skips this workout.
                                            long swimTime = Long.parseLong(mr.getGroupValues().get(1));
                                            long syncTime = Long.parseLong(mr.getGroupValues().get(2));

                                            // The local file path is derived from both times taken
                                            // from the key.
                                            File jsonFile = StorageHelper.jsonFile(UserDataInitService.this, swimTime, syncTime);

                                            // The download runs asynchronously; the database write
                                            // below does not wait for it to finish.
                                            TransferObserver observer =
                                                    transferUtility.download("sealapp", jsonObjectSummary.getKey(), jsonFile);

                                            Log.d(TAG, "Start download file: " + objectKey);

                                            // The listener only logs the outcome; a failed
                                            // download does not undo the stored workout.
                                            observer.setTransferListener(new TransferListener() {
                                                @Override
                                                public void onStateChanged(int id, TransferState state) {
                                                    switch (state) {
                                                        case COMPLETED:
                                                            Log.d(TAG, "Completed download file: " + objectKey);
                                                            break;
                                                        case FAILED:
                                                            Log.e(TAG, "Failed download file: " + objectKey);
                                                            break;
                                                    }
                                                }

                                                @Override
                                                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                                                }

                                                @Override
                                                public void onError(int id, Exception ex) {
                                                    Log.e(TAG, "S3Error:" + ex.getMessage());
                                                }
                                            });

                                            // record the newest sync time
                                            if (syncTime > last_sync_time) last_sync_time = syncTime;

                                            // Replaces the cloud SyncTime with the one from the
                                            // key, tying the record to the downloaded file.
                                            my_workout.setSyncTime(syncTime);
                                            // The put result is only logged.
                                            boolean ok = db.getWorkoutTable().put(my_workout);
                                            Log.d(TAG, "db.getWorkoutTable().put(w) = " + ok);

                                        } catch (Exception e) {
                                            // Any failure for one workout is logged, and the loop
                                            // goes on with the next item.
                                            Log.e(TAG, e.getMessage());
                                        }
                                    }
                                }
                            }
                        } // for each dynamoDB items

                        // update last updated time
                        if (last_sync_time > AppCache.getCacheLastSyncTimeNumeric(UserDataInitService.this)) {
                            // The cached numeric sync time only moves forward, never back.
                            AppCache.setCacheLastSyncTimeNumeric(UserDataInitService.this, last_sync_time);
                        }
                        // Recorded even when nothing was stored, but not after a failure.
                        AppCache.setCacheLastSyncCloud(UserDataInitService.this, this_sync_time);
                    } catch (Exception e) {
                        // A failed query or listing lands here.
                        Log.e(TAG, "Cloud sync failed: " + e.getMessage());
                    }

                    // Posted whether the sync succeeded or failed, so listeners always hear that
                    // the run ended.
                    EventBus.getDefault().post(MessageEvent.DATA_INIT_DONE);
                } // run()
            }).start();
        }

        // Sticky, so the system may restart the service after it is killed; that restart is the
        // null-intent case above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start commands.
        return null;
    }
}
