/*
 * Stores swim workouts in a single SQLite table and gives the rest of the app one WorkoutTable
 * object for reading and writing them. A row is identified by the pair of user ID and swim time;
 * put looks that pair up first and then inserts or updates, since the table has no key of its own.
 * The list queries take the user from the cached email in UserSetting and return newest first,
 * except the date range, which runs oldest first. Video keys and per-video offsets are kept as
 * JSON text and parsed back when a row becomes a Workout. Existing databases gain columns through
 * onUpgrade, while fresh installs get the full table from onCreate.
 */
package com.zenrino.seal.LocalDatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.zenrino.seal.Settings.UserSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "seal.db";
    /**
     * Raising this runs onUpgrade on existing installs; each step from the old version to the new
     * one needs its row in AlterSQL, which has one for each of versions 1 to 4.
     */
    private static final int DB_VERSION = 5;

    public static class WorkoutTable {

        private static final String TableName = "workout_table";

        private static final String COLUMN_id = "id";
        private static final String COLUMN_UserID = "UserID";
        private static final String COLUMN_SwimTime = "SwimTime";
        private static final String COLUMN_Status = "Status";
        private static final String COLUMN_AppVersion = "AppVersion";
        private static final String COLUMN_Error = "Error";
        private static final String COLUMN_FWVersion = "FWVersion";
        private static final String COLUMN_Laps = "Laps";
        private static final String COLUMN_SwimType = "SwimType";
        private static final String COLUMN_AvgLapTime = "AvgLapTime";
        private static final String COLUMN_AvgStrokes = "AvgStrokes";
        private static final String COLUMN_Style = "Style";
        private static final String COLUMN_SyncTime = "SyncTime";
        private static final String COLUMN_Title = "Title";
        private static final String COLUMN_SensorLocation = "SensorLocation";
        private static final String COLUMN_PoolLengthIndex = "PoolLengthIndex";
        private static final String COLUMN_VideoS3Keys = "VideoS3Keys";
        private static final String COLUMN_CopiedFrom = "CopiedFrom";
        private static final String COLUMN_VideoOffsetMap = "VideoOffsetMap";
        private static final String COLUMN_IsUploadedToCloud = "IsUploadedToCloud";

        /**
         * Columns are declared without types or constraints, which SQLite accepts; this is the
         * latest schema, so it must list every column the AlterSQL rows add.
         */
        private static final String CreateSQL =
                "create table "
                + TableName
                + "("
                + COLUMN_id + ", "
                + COLUMN_UserID + ", "
                + COLUMN_SwimTime + ", "
                + COLUMN_Status + ", "
                + COLUMN_AppVersion + ", "
                + COLUMN_Error + ", "
                + COLUMN_FWVersion + ", "
                + COLUMN_Laps + ", "
                + COLUMN_SwimType + ", "
                + COLUMN_AvgLapTime + ", "
                + COLUMN_AvgStrokes + ", "
                + COLUMN_Style + ", "
                + COLUMN_SyncTime + ", "
                + COLUMN_Title + ", "
                + COLUMN_SensorLocation + ", "
                + COLUMN_PoolLengthIndex + ", "
                + COLUMN_VideoS3Keys + ", "
                + COLUMN_CopiedFrom + ", "
                + COLUMN_VideoOffsetMap + ", "
                + COLUMN_IsUploadedToCloud
                + ");";

        /**
         * Row i - 1 holds the statements that move version i to i + 1: 1 to 2 adds VideoS3Keys and
         * 4 to 5 adds IsUploadedToCloud, whose default 1 marks rows that existed before that step
         * as uploaded.
         */
        private static final String[][] AlterSQL = {
            {"ALTER TABLE " + TableName + " ADD COLUMN " + COLUMN_VideoS3Keys + ";"},
            {"ALTER TABLE " + TableName + " ADD COLUMN " + COLUMN_CopiedFrom + ";"},
            {"ALTER TABLE " + TableName + " ADD COLUMN " + COLUMN_VideoOffsetMap + ";"},
            {"ALTER TABLE " + TableName + " ADD COLUMN " + COLUMN_IsUploadedToCloud + " default 1" + ";"},
        };

        /**
         * Used only to build UserSetting for the cached user email in the list queries.
         */
        private Context context;
        private LocalDatabaseHelper dbhelper;

        /**
         * Private, so only the enclosing helper creates it, bound to that helper's database.
         */
        private WorkoutTable(LocalDatabaseHelper dbhelper, Context context) {
            this.dbhelper = dbhelper;
            this.context = context;
        }

        /**
         * Reads columns by name, so their order in the table does not matter; the id column is not
         * read. The two JSON columns are parsed in separate try blocks, so a bad value in one
         * leaves only that setter uncalled while everything else still loads.
         */
        private Workout createWorkoutFromCursor(Cursor cursor) {
            Workout workout = new Workout();

                workout.setUserID(cursor.getString(cursor.getColumnIndex(COLUMN_UserID)));
                workout.setSwimTime(cursor.getLong(cursor.getColumnIndex(COLUMN_SwimTime)));
                workout.setStatus(cursor.getString(cursor.getColumnIndex(COLUMN_Status)));
                workout.setAppVersion(cursor.getString(cursor.getColumnIndex(COLUMN_AppVersion)));
                workout.setError(cursor.getString(cursor.getColumnIndex(COLUMN_Error)));
                workout.setFWVersion(cursor.getString(cursor.getColumnIndex(COLUMN_FWVersion)));
                workout.setLaps(cursor.getInt(cursor.getColumnIndex(COLUMN_Laps)));
                workout.setSwimType(cursor.getString(cursor.getColumnIndex(COLUMN_SwimType)));
                workout.setAvgLapTime(cursor.getDouble(cursor.getColumnIndex(COLUMN_AvgLapTime)));
                workout.setAvgStrokes(cursor.getDouble(cursor.getColumnIndex(COLUMN_AvgStrokes)));
                workout.setStyle(cursor.getString(cursor.getColumnIndex(COLUMN_Style)));
                workout.setSyncTime(cursor.getLong(cursor.getColumnIndex(COLUMN_SyncTime)));
                workout.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_Title)));
                // Stored as an integer and cut back to a byte here.
                workout.setSensorLocation((byte)cursor.getInt(cursor.getColumnIndex(COLUMN_SensorLocation)));
                workout.setPoolLengthIndex(cursor.getInt(cursor.getColumnIndex(COLUMN_PoolLengthIndex)));
                workout.setCopiedFrom(cursor.getString(cursor.getColumnIndex(COLUMN_CopiedFrom)));
                // Any nonzero value reads as uploaded.
                workout.setUploadedToCloud(cursor.getInt(cursor.getColumnIndex(COLUMN_IsUploadedToCloud)) != 0);

                try {
                    String videoS3KeysJsonStr = cursor.getString(cursor.getColumnIndex(COLUMN_VideoS3Keys));
                    // A NULL column skips the setter; repeated keys in the array collapse into one
                    // set entry.
                    if (videoS3KeysJsonStr != null) {
                        JSONArray videoS3KeysJsonArray = new JSONArray(videoS3KeysJsonStr);
                        Set<String> videoS3Keys = new HashSet<>();

                        for (int i = 0; i < videoS3KeysJsonArray.length(); i++) {
                            String videoS3Key = videoS3KeysJsonArray.optString(i);

                            if (videoS3Key != null) {
                                videoS3Keys.add(videoS3Key);
                            }
                        }

                        workout.setVideoS3Keys(videoS3Keys);
                    }
                }
                catch (Exception e) {
                    Log.e(LocalDatabaseHelper.class.getSimpleName(), e.getMessage());
                }

                try {
                    String videoOffsetMapJsonStr = cursor.getString(cursor.getColumnIndex(COLUMN_VideoOffsetMap));

                    if (videoOffsetMapJsonStr != null) {
                        JSONObject jsonObject = new JSONObject(videoOffsetMapJsonStr);
                        HashMap<String, Float> videoOffsetMap = new HashMap<>();

                        Iterator iterator = jsonObject.keys();

                        while (iterator.hasNext()) {
                            String videoId = (String)iterator.next();

                            if (TextUtils.isEmpty(videoId)) {
                                continue;
                            }

                            // A zero value, or one optDouble cannot read as a number, is dropped
                            // along with empty video IDs; e.g. {"a":1.5,"b":0} yields only a
                            // mapped to 1.5.
                            double offset = jsonObject.optDouble(videoId, 0);

                            if (offset != 0) {
                                videoOffsetMap.put(videoId, (float)offset);
                            }
                        }

                        workout.setVideoOffsetMap(videoOffsetMap);
                    }
                }
                catch (Exception e) {
                    Log.e(LocalDatabaseHelper.class.getSimpleName(), e.getMessage());
                }

                // Reads the title column again only to log it.
                Log.d("workout title", ((cursor.getString(cursor.getColumnIndex(COLUMN_Title)) == null) ? "null" : cursor.getString(cursor.getColumnIndex(COLUMN_Title))));

            return workout;
        }

        /**
         * Uses only the user ID and swim time of the argument; returns null when no row matches.
         */
        public Workout get(Workout workoutQuerying) {

            SQLiteDatabase db = dbhelper.getReadableDatabase();
            // UserID is bound as an argument, while SwimTime is concatenated as a number. Only the
            // first matching row is returned.
            Cursor cursor = db.rawQuery("select * from " + TableName
                                        + " where " + COLUMN_UserID + " = ?"
                                        + " and " + COLUMN_SwimTime + " = " + workoutQuerying.getSwimTime(),
                                        new String[] { String.valueOf(workoutQuerying.getUserID()) });

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                Workout workout = createWorkoutFromCursor(cursor);

                // The cursor is closed on both branches before returning.
                cursor.close();

                return workout;
            }
            else {
                cursor.close();
                return null;
            }
        }

        /**
         * BETWEEN includes both ends, so a workout at exactly from or to is returned; rows come
         * oldest first and belong to the cached user email, not to a user passed in.
         */
        public ArrayList<Workout> listDateRange(long from, long to) {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TableName
                    + " where " + COLUMN_UserID + " = ?"
                    + " and " + COLUMN_SwimTime + " between " + from + " and " + to + " order by " + COLUMN_SwimTime + " asc",
                    new String[] { String.valueOf(new UserSetting(context).getCacheUserEmail()) });

            ArrayList<Workout> workouts = new ArrayList<>();

            // moveToFirst is false on an empty result, so an empty list comes back.
            if (cursor.moveToFirst()) {
                do {
                    workouts.add(createWorkoutFromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            return workouts;
        }

        public ArrayList<Workout> listAll() {
            // An end of -1 is below the from of 0, which lifts the upper bound and returns every
            // row.
            return listPart(0, -1);
        }

        /**
         * from and end are zero-based positions in the newest-first list, both inclusive:
         * listPart(10, 19) returns up to ten workouts, the 11th through the 20th newest. A from
         * past the last row returns an empty list.
         */
        public ArrayList<Workout> listPart(final int from, final int end) {

            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TableName
                                      + " where " + COLUMN_UserID + " = ?"
                                      + " order by " + COLUMN_SwimTime + " desc",
                                      new String[] { String.valueOf(new UserSetting(context).getCacheUserEmail()) });

            ArrayList<Workout> workouts = new ArrayList<>();

            if (cursor.moveToPosition(from)) {

                // an end before from means no upper bound
                do {
                    // After the row at position end is added, moveToNext lands on end + 1 and the
                    // check stops the loop; with no bound it runs to the last row.
                    workouts.add(createWorkoutFromCursor(cursor));
                } while (cursor.moveToNext() && !(end >= from && cursor.getPosition() > end));
            }

            cursor.close();

            return workouts;
        }

        /**
         * Matches an upload flag of exactly 0; a NULL flag matches neither this query nor the != 0
         * test in listPending, since SQL comparisons with NULL are not true.
         */
        public ArrayList<Workout> listNotUploadedToCloud() {

            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TableName
                    + " where " + COLUMN_UserID + " = ?"
                    + " and " + COLUMN_IsUploadedToCloud + " = " + 0
                    + " order by " + COLUMN_SwimTime + " desc",
                    new String[] { String.valueOf(new UserSetting(context).getCacheUserEmail()) });

            ArrayList<Workout> workouts = new ArrayList<>();

            if (cursor.moveToPosition(0)) {

                do {
                    workouts.add(createWorkoutFromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            return workouts;
        }

        /**
         * Status must be the exact text PENDING and the upload flag nonzero.
         */
        public ArrayList<Workout> listPending() {

            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TableName
                                     + " where " + COLUMN_UserID + " = ?"
                                     + " and " + COLUMN_Status + " = " + "'PENDING'"
                                     + " and " + COLUMN_IsUploadedToCloud + " != " + 0
                                     + " order by " + COLUMN_SwimTime + " desc",
                                     new String[] { String.valueOf(new UserSetting(context).getCacheUserEmail()) });

            ArrayList<Workout> workouts = new ArrayList<>();

            if (cursor.moveToPosition(0)) {

                do {
                    workouts.add(createWorkoutFromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            return workouts;
        }

        /**
         * Matches the status PROCESSING whatever the upload flag is.
         */
        public ArrayList<Workout> listProcessing() {

            SQLiteDatabase db = dbhelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TableName
                    + " where " + COLUMN_UserID + " = ?"
                    + " and " + COLUMN_Status + " = " + "'PROCESSING'"
                    + " order by " + COLUMN_SwimTime + " desc",
                    new String[] { String.valueOf(new UserSetting(context).getCacheUserEmail()) });

            ArrayList<Workout> workouts = new ArrayList<>();

            if (cursor.moveToPosition(0)) {

                do {
                    workouts.add(createWorkoutFromCursor(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();

            return workouts;
        }

        /**
         * Inserts when get finds no row for the workout's user ID and swim time and updates that
         * row otherwise, writing every column except id. Returns false only when the insert fails;
         * update reports a row count, never -1, so that branch returns true.
         */
        public boolean put(Workout workout) {
            Workout queriedWorkout = get(workout);
            SQLiteDatabase db = dbhelper.getWritableDatabase();

            long result;

            ContentValues values = new ContentValues();

            values.put(COLUMN_UserID, workout.getUserID());
            values.put(COLUMN_SwimTime, workout.getSwimTime());
            values.put(COLUMN_Status, workout.getStatus());
            values.put(COLUMN_AppVersion, workout.getAppVersion());
            values.put(COLUMN_Error, workout.getError());
            values.put(COLUMN_FWVersion, workout.getFWVersion());
            values.put(COLUMN_Laps, workout.getLaps());
            values.put(COLUMN_SwimType, workout.getSwimType());
            values.put(COLUMN_AvgLapTime, workout.getAvgLapTime());
            values.put(COLUMN_AvgStrokes, workout.getAvgStrokes());
            values.put(COLUMN_Style, workout.getStyle());
            values.put(COLUMN_SyncTime, workout.getSyncTime());
            values.put(COLUMN_Title, workout.getTitle());
            values.put(COLUMN_SensorLocation, workout.getSensorLocation());
            values.put(COLUMN_PoolLengthIndex, workout.getPoolLengthIndex());
            values.put(COLUMN_CopiedFrom, workout.getCopiedFrom());
            values.put(COLUMN_IsUploadedToCloud, workout.isUploadedToCloud() ? 1 : 0);

            // A null key set is written as an empty array, so reading the row back yields an empty
            // set rather than no set.
            JSONArray videoS3KeysJsonArray = new JSONArray();

            if (workout.getVideoS3Keys() != null) {
                for (String videoS3Key : workout.getVideoS3Keys()) {
                    videoS3KeysJsonArray.put(videoS3Key);
                }
            }

            values.put(COLUMN_VideoS3Keys, videoS3KeysJsonArray.toString());

            JSONObject videoOffsetMapJson = new JSONObject();

            // Each entry that JSONObject rejects is logged and left out while the rest are stored;
            // a null map is written as an empty object.
            if (workout.getVideoOffsetMap() != null) {
                for (Map.Entry<String, Float> videoOffsetMapEntry : workout.getVideoOffsetMap().entrySet()) {
                    try {
                        videoOffsetMapJson.put(videoOffsetMapEntry.getKey(), videoOffsetMapEntry.getValue());
                    } catch (JSONException e) {
                        Log.e(LocalDatabaseHelper.class.getSimpleName(), e.getMessage());
                    }
                }
            }

            values.put(COLUMN_VideoOffsetMap, videoOffsetMapJson.toString());

            if (queriedWorkout == null) {
                result = db.insert(TableName, null, values);
            }
            else {
                // Same match as get, so the row found above is the one rewritten, along with any
                // other row sharing that user and swim time.
                String whereClause = COLUMN_UserID + " = ?"
                        + " and " + COLUMN_SwimTime + " = " + workout.getSwimTime();
                result = db.update(TableName, values, whereClause, new String[] { String.valueOf(workout.getUserID()) });
            }

            return (result != -1);
        }

        /** Writes every field of the workout into its stored row; false when it has none. */
        public boolean update(Workout workout) {
            // put runs get again, so the row is looked up twice.
            return get(workout) != null && put(workout);
        }

        /**
         * Writes the video keys and video offsets of fields into the stored row of match's user
         * and swim time, which keeps its other columns; false when there is no such row.
         */
        public boolean updateVideos(Workout match, Workout fields) {
            // put writes back through stored, whose user ID and swim time come from the matched
            // row, so those of fields are never used.
            Workout stored = get(match);
            if (stored == null) return false;
            stored.setVideoS3Keys(fields.getVideoS3Keys());
            stored.setVideoOffsetMap(fields.getVideoOffsetMap());
            return put(stored);
        }

        /**
         * Deletes every row with this user ID and swim time; a missing row is not reported.
         */
        public void remove(Workout workout) {
            SQLiteDatabase db = dbhelper.getReadableDatabase();

            String whereClause = COLUMN_UserID + " = ?"
                                + " and " + COLUMN_SwimTime + " = " + workout.getSwimTime();
            db.delete(TableName, whereClause, new String[] { String.valueOf(workout.getUserID()) });
        }

        /**
         * Deletes the rows of every user, not only the cached one; the table itself stays.
         */
        public void clear() {
            SQLiteDatabase db = dbhelper.getReadableDatabase();
            db.execSQL("delete from " + TableName);
        }
    }

    /**
     * Created once in the constructor, so every caller of getWorkoutTable shares it.
     */
    private WorkoutTable workoutTable;
    private Context context;

    /**
     * Passes a null cursor factory, so the default SQLite cursors are used.
     */
    public LocalDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        workoutTable = new WorkoutTable(this, context);
    }

    public WorkoutTable getWorkoutTable() {
        return workoutTable;
    }

    /**
     * SQLiteOpenHelper calls this only for a new database file; the table is made at the latest
     * schema, so no AlterSQL row runs for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(WorkoutTable.CreateSQL);
    }

    /**
     * Applies AlterSQL rows oldVersion - 1 through newVersion - 2, each statement in order: from
     * version 3 to 5 it runs rows 2 and 3, adding VideoOffsetMap and then IsUploadedToCloud.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
            String AlterSQL[] = WorkoutTable.AlterSQL[i - 1];

            for (String sql : AlterSQL) {
                db.execSQL(sql);
            }
        }
    }
}
