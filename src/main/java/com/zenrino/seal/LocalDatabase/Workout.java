/*
 * Workout holds one recorded swim session: its identifying times, status and version strings,
 * per-lap data and the summary figures derived from them. summarizeWorkout reads the session's
 * JSON file, located from SwimTime and SyncTime, and fills the sensor maps, the lap list and the
 * totals that the getters return. Until that call, those getters return their field defaults,
 * mostly -1. lookupVideoClips scans a video folder for .mp4 files whose time range overlaps the
 * swim and keeps them sorted by start. EndTime, which summarizeWorkout sets, decides which clips
 * overlap. Only some fields travel through the Parcelable methods, and both sides must keep one
 * field order.
 */
package com.zenrino.seal.LocalDatabase;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenrino.seal.CustomTypes.PoolLength;
import com.zenrino.seal.CustomTypes.SwimStyle;
import com.zenrino.seal.Helper.StorageHelper;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.text.MatchResult;
import kotlin.text.Regex;

import org.json.JSONArray;
import org.json.JSONObject;

public class Workout implements Parcelable {

    private final static String TAG = Workout.class.getSimpleName();

    public static final String MONTH_SEPARATOR = "month_separator";

    /**
     * Left-side locations take even codes and the right-side ones the next odd code, from 0 to 5;
     * TORSO is 6 and HEAD is 7. The codes are read as indexes into the label array in
     * sensorTypeToString.
     */
    public static class SensorType {
        public static int RIGHT_HAND = 1, LEFT_HAND = 0, RIGHT_FOOT = 3, LEFT_FOOT = 2, RIGHT_FOREARM = 5, LEFT_FOREARM = 4, HEAD = 7, TORSO = 6;
    }

    /**
     * Keys of the workout JSON read by summarizeWorkout: top-level timeRes, avgImpulse,
     * isHeadFake, isTorsoFake, sensors and lengths, then per-length and per-sensor keys. The
     * remaining keys in this class are not read in this file.
     */
    public static class JsonKey {
        public static final String timeRes = "timeRes";
        public static final String avgImpulse = "avgImpulse";
        public static final String sensors = "sensors";
        public static final String id = "id";
        public static final String type = "type";
        public static final String lengths = "lengths";
        public static final String strokeDetails = "strokeDetails";
        public static final String sensorData = "sensorData";
        public static final String strokeDuration = "strokeDuration";
        public static final String lengthSummary = "lengthSummary";
        public static final String lengthDuration = "lengthDuration";
        public static final String pace = "pace";
        public static final String strokeCnt = "strokeCnt";
        public static final String style = "style";
        public static final String forceLists = "forceLists";
        public static final String strokeSummaries = "strokeSummaries";
        public static final String strokeStartTime = "strokeStartTime";
        public static final String strokeDetailOffset = "strokeDetailOffset";
        public static final String strokeDetailLength = "strokeDetailLength";

        public static class StrokeSummarySensorDataIndex {
            public static final int id = 0;
            public static final int avgAvgForce = 1;
            public static final int avgMaxForce = 2;
            public static final int avgAngleZ = 3;
            public static final int avgAngleX = 4;
            public static final int avgAngleY = 5;
            public static final int avgRangZ = 6;
            public static final int avgRangX = 7;
            public static final int avgRangY = 8;
        }

        /**
         * Unlike StrokeSummarySensorDataIndex, this layout has no id slot: force sits at 0 and
         * power at 7.
         */
        public static class StrokeDetailSensorDataIndex {
            public static final int force = 0;
            public static final int avgAngleZ = 1;
            public static final int avgAngleX = 2;
            public static final int avgAngleY = 3;
            public static final int avgRangZ = 4;
            public static final int avgRangX = 5;
            public static final int avgRangY = 6;
            public static final int power = 7;
        }

        public static final String isTorsoFake = "isTorsoFake";
        public static final String isHeadFake = "isHeadFake";
        public static final String strokeType = "strokeType";
        public static final String dateTime = "dateTime";
        public static final String avgPower = "avgPower";
        public static final String avgAngleX = "avgAngleX";
        public static final String avgAngleY = "avgAngleY";
        public static final String avgAngleZ = "avgAngleZ";
        public static final String avgRangX = "avgRangX";
        public static final String avgRangY = "avgRangY";
        public static final String avgRangZ = "avgRangZ";
        public static final String avgForce = "avgForce";
        public static final String avgMaxForce = "avgMaxForce";
    }

    public static class Status {
        public static final String PENDING = "PENDING";
        public static final String PROCESSING = "PROCESSING";
        public static final String ERROR = "ERROR";
        public static final String DONE = "DONE";
    }

    /**
     * Whole seconds, not milliseconds: getLocalizedDateString and lookupVideoClips multiply it by
     * 1000, and EndTime is derived from it in the same unit.
     */
    private long SwimTime;
    private String Title;

    /**
     * -1 means not yet synced; the path getters return null while it is negative, so
     * summarizeWorkout needs it set before it can build its File.
     */
    private long SyncTime = -1;
    private long LastEditTime = -1, EndTime;

    private String UserID, Status, FWVersion, AppVersion, Error,
            SwimType, Style;
    private int Laps;
    private double AvgLapTime, AvgStrokes;

    private byte sensorLocation = 0;
    private Map<String, Float> videoOffsetMap = new HashMap<>();

    /**
     * -1 marks a figure not yet computed by summarizeWorkout. timeRes is the sampling rate in Hz,
     * and 50 is also the fallback when the JSON omits it.
     */
    private int totalTime = -1, totalDistance = -1, totalCalories = -1, power = -1, avgPace = -1, timeRes = 50, avgImpulse = -1, avgPower = -1;
    /**
     * True until a JSON file says otherwise; summarizeWorkout also falls back to true when a key
     * is absent.
     */
    private boolean isTorsoFake = true, isHeadFake = true;
    private boolean isUploadedToCloud = false;
    /**
     * Stays null unless set directly or read from a parcel with at least one key; an empty set
     * written to a parcel comes back as null.
     */
    private Set<String> videoS3Keys;

    /**
     * Indexed by sensor id (16 slots), with 999 marking an id that no entry in the JSON's sensor
     * list has filled. This array is returned live by getSensorTypeArray, so writes by a caller
     * change this workout.
     */
    private int[] sensorType = {999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999, 999};

    /**
     * Same id-to-type pairs as sensorType, but sparse, so any non-negative id fits.
     */
    private SparseIntArray sensorIdType = new SparseIntArray();

    /**
     * Despite the name, summarizeWorkout indexes this by position in each lap's sensorData array,
     * not by sensor id. Each slot holds that position's time-weighted average power.
     */
    private double[] sensorIdPower = new double[10];

    private ArrayList<Lap> lapList = new ArrayList<>();

    private SparseArray<int[]> forceLists = new SparseArray<>();

    /**
     * Index into PoolLength's options; 0 is used until a setter changes it.
     */
    private int poolLengthIndex = 0;

    /**
     * Replaced wholesale on each lookupVideoClips call.
     */
    private ArrayList<VideoClip> videoClips = new ArrayList<>();

    public Workout() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field on one
     * side without the other shifts every later read. The sensor maps, totals, pool length, flags
     * and clips are not in the parcel, so a copy built here starts with their defaults.
     */
    protected Workout(Parcel in) {
        UserID = in.readString();
        SwimTime = in.readLong();
        Status = in.readString();
        AppVersion = in.readString();
        Error = in.readString();
        FWVersion = in.readString();
        Laps = in.readInt();
        SwimType = in.readString();
        AvgLapTime = in.readDouble();
        AvgStrokes = in.readDouble();
        Style = in.readString();
        SyncTime = in.readLong();
        lapList = in.createTypedArrayList(Lap.CREATOR);
        timeRes = in.readInt();
        LastEditTime = in.readLong();
        Title = in.readString();
        EndTime = in.readLong();

        List<String> videoS3Keys = new ArrayList<>();
        in.readStringList(videoS3Keys);
        // An empty list leaves the field null rather than holding an empty set.
        if(!videoS3Keys.isEmpty()) {
            this.videoS3Keys = new HashSet<>(videoS3Keys);
        }
        copiedFrom = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(UserID);
        dest.writeLong(SwimTime);
        dest.writeString(Status);
        dest.writeString(AppVersion);
        dest.writeString(Error);
        dest.writeString(FWVersion);
        dest.writeInt(Laps);
        dest.writeString(SwimType);
        dest.writeDouble(AvgLapTime);
        dest.writeDouble(AvgStrokes);
        dest.writeString(Style);
        dest.writeLong(SyncTime);
        dest.writeTypedList(lapList);
        dest.writeInt(timeRes);
        dest.writeLong(LastEditTime);
        dest.writeString(Title);
        dest.writeLong(EndTime);
        // A null set is written as an empty list so the reader always finds a list at this
        // position.
        dest.writeStringList(videoS3Keys != null ? new ArrayList<String>(videoS3Keys) : new ArrayList<String>());
        dest.writeString(copiedFrom);
    }

    public static final Creator<Workout> CREATOR = new Creator<Workout>() {
        @Override
        public Workout createFromParcel(Parcel in) {
            return new Workout(in);
        }

        @Override
        public Workout[] newArray(int size) {
            return new Workout[size];
        }
    };

    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    public void setSwimTime(long SwimTime) {
        this.SwimTime = SwimTime;
    }

    public void setStatus(String Status) {
        this.Status = Status;
    }

    public void setAppVersion(String AppVersion) {
        this.AppVersion = AppVersion;
    }

    public void setError(String Error) {
        this.Error = Error;
    }

    public void setFWVersion(String FWVersion) {
        this.FWVersion = FWVersion;
    }

    public void setLaps(int Laps) {
        this.Laps = Laps;
    }

    public void setSwimType(String SwimType) {
        this.SwimType = SwimType;
    }

    public void setAvgLapTime(double AvgLapTime) {
        this.AvgLapTime = AvgLapTime;
    }

    public void setAvgStrokes(double AvgStrokes) {
        this.AvgStrokes = AvgStrokes;
    }

    public void setStyle(String Style) {
        this.Style = Style;
    }

    public String getUserID() {
        return UserID;
    }

    public long getSwimTime() {
        return SwimTime;
    }

    public String getStatus() {
        return Status;
    }

    public String getAppVersion() {
        return AppVersion;
    }

    public String getError() {
        return Error;
    }

    public String getFWVersion() {
        return FWVersion;
    }

    public int getLaps() {
        return Laps;
    }

    public String getSwimType() {
        return SwimType;
    }

    public double getAvgLapTime() {
        return AvgLapTime;
    }

    public double getAvgStrokes() {
        return AvgStrokes;
    }

    public String getStyle() {
        return Style;
    }

    public long getSyncTime() {
        return SyncTime;
    }

    public void setSyncTime(long syncTime) {
        SyncTime = syncTime;
    }

    public long getLastEditTime() {
        return LastEditTime;
    }

    public void setLastEditTime(long lastEditTime) {
        LastEditTime = lastEditTime;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    /**
     * StorageHelper builds the file name from both SwimTime and SyncTime, so the path exists only
     * after a sync time is known.
     */
    public String getDataPath(Context context) {
        if (SyncTime < 0) return null;
        return StorageHelper.jsonFile(context, SwimTime, SyncTime).getAbsolutePath();
    }

    public String getSealFilePath(Context context) {
        if (SyncTime < 0) return null;
        return StorageHelper.sealFile(context, SwimTime, SyncTime).getAbsolutePath();
    }

    public File getSealFile(Context context) {
        if (SyncTime < 0) return null;
        return StorageHelper.sealFile(context, SwimTime, SyncTime);
    }

    public int getSensorTypeById(int id) {
        // A key that was never put yields 0.
        return sensorIdType.indexOfKey(id) < 0 ? 0 : sensorIdType.get(id);
    }

    public int[] getSensorTypeArray() {
        return this.sensorType;
    }

    public SparseIntArray getSensorIdType() {
        return sensorIdType;
    }

    /**
     * Clip files are listed from StorageHelper.videoDir for copiedFrom and are named by their
     * start and end timestamps in milliseconds. A clip is kept when its range overlaps the swim,
     * from SwimTime to EndTime. Each kept file is opened to read its duration and size, and the
     * result also replaces videoClips.
     */
    public ArrayList<VideoClip> lookupVideoClips(Context context) {
        ArrayList<VideoClip> clips = new ArrayList<>();

        File[] files = StorageHelper.videoDir(context, copiedFrom).listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));

        // File names carry the clip's start and end timestamps in milliseconds.
        kotlin.text.Regex pattern = new Regex("([0-9]+)_([0-9]+).mp4");

        // listFiles returns null when the folder is missing or unreadable; the result is then an
        // empty list, and videoClips is left unchanged.
        if (files == null) {
            return clips;
        }

        for (File file : files) {
            // find is not anchored, so the timestamps may sit anywhere in the name.
            MatchResult result = pattern.find(file.getName(), 0);
            if (result != null) {
                List<String> groupValues = result.getGroupValues();
                try {
                    long startTs = Long.parseLong(groupValues.get(1));
                    long endTs = Long.parseLong(groupValues.get(2));

                    // Both bounds are in seconds and are scaled to milliseconds before comparing.
                    // Example: SwimTime 100, EndTime 400 and file 50000_150000.mp4 give 50000 ≤
                    // 400000 and 100000 ≤ 150000, so the clip is kept.
                    if (startTs > (EndTime * 1000) || (SwimTime * 1000) > endTs) {
                        // irrelevant.
                        continue;
                    }

                    // Any failure here, such as a missing metadata value making a parse throw, is
                    // logged and that file is skipped.
                    FileInputStream is = new FileInputStream(file);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(is.getFD());

                    long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    int width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    int height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                    // Offset in seconds from the swim start, and it can be negative. In the
                    // example above, (50000 − 100000) / 1000 = −50 s, so the clip began 50 s
                    // before the swim.
                    float startTime = (startTs - SwimTime * 1000) / 1000.0f;
                    // The retriever reports duration in milliseconds; it is stored as seconds, in
                    // the same unit as startTime.
                    float length = duration / 1000.0f;

                    clips.add(new VideoClip(file, startTime, length, width, height));

                    retriever.release();
                    is.close();

                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }

        // Sorted by offset so callers can walk the clips in timeline order.
        Collections.sort(clips, (o1, o2) -> Float.compare(o1.getStartTime(), o2.getStartTime()));

        videoClips = clips;

        return clips;
    }

    /**
     * Returns false only when the file is missing or cannot be loaded. Once the file exists it
     * returns true even if parsing throws part way, and then only the fields set before the
     * exception change. The laps, totals and EndTime are assigned together only after every length
     * has been read.
     */
    public boolean summarizeWorkout(Context context) {
        Log.d(TAG, "Data path:" + getDataPath(context));
        File json = new File(getDataPath(context));

        int totalDis = 0, strokeCnt = 0;
        // These locals shadow the totalTime and avgPower fields; the fields get the rounded or
        // truncated results at the end.
        double totalTime = 0, sensorPower[] = new double[10], avgPower = 0;
        ArrayList<Lap> lapList = new ArrayList<>();
        if (json.exists()) {
            try {
                String loadJSON = SystemHelper.loadJSONFromFile(json);
                if (loadJSON == null) {
                    return false;
                }
                JSONObject jlogs = new JSONObject(loadJSON);

                // Read before the lengths, because each Lap is built with this rate.
                timeRes = jlogs.optInt(Workout.JsonKey.timeRes, 50);

                avgImpulse = jlogs.optInt(Workout.JsonKey.avgImpulse, -1);

                isHeadFake = jlogs.optBoolean(Workout.JsonKey.isHeadFake, true);
                isTorsoFake = jlogs.optBoolean(Workout.JsonKey.isTorsoFake, true);

                JSONArray jSensors = jlogs.optJSONArray(Workout.JsonKey.sensors);
                if (jSensors != null && jSensors.length() > 0) {
                    for (int i = 0; i < jSensors.length(); i++) {
                        JSONObject jSensor = jSensors.optJSONObject(i);
                        // An entry needs both keys, and a negative id is skipped, so only listed,
                        // non-negative ids reach the two sensor maps.
                        if (jSensor != null && jSensor.has(Workout.JsonKey.id) && jSensor.has(Workout.JsonKey.type)) {
                            int sid = jSensor.optInt(Workout.JsonKey.id, -1);
                            int type = jSensor.optInt(Workout.JsonKey.type, 0);
                            if (sid < 0) {
                                continue;
                            }
                            this.sensorType[sid] = type;

                            sensorIdType.put(sid, type);
                        }
                    }
                }

                JSONArray jlengths = jlogs.optJSONArray(Workout.JsonKey.lengths);
                if (jlengths != null && jlengths.length() > 0) {
                    // Counts every entry, including ones skipped below for being null or lacking a
                    // summary, and AvgLapTime and AvgStrokes divide by this count.
                    this.Laps = jlengths.length();

                    for (int i = 0; i < jlengths.length(); i++) {
                        JSONObject jLength = jlengths.optJSONObject(i);
                        if (jLength == null) {
                            Log.e(TAG, this.getSwimTime() + " length " + i + " is null");
                            continue;
                        }


                        JSONObject jsum = jLength.optJSONObject(Workout.JsonKey.lengthSummary);
                        if (jsum == null) {
                            Log.e(TAG, this.getSwimTime() + " length " + i + " has not summary");
                            continue;
                        }

                        int lenDur = jsum.optInt(Workout.JsonKey.lengthDuration, 0);
                        int pace = jsum.optInt(Workout.JsonKey.pace, 0);
                        // Reads the lowercase key first, then "StrokeCnt", then falls back to 0.
                        int strokeCount = jsum.optInt(Workout.JsonKey.strokeCnt, jsum.optInt("StrokeCnt", 0));
                        int style = jsum.optInt(Workout.JsonKey.style, SwimStyle.FREESTYLE.rawValue());

                        // Lap numbers are 1-based.
                        Lap lap = new Lap(i + 1, this.timeRes, lenDur, pace, strokeCount);
                        JSONArray lsData = jsum.optJSONArray(Workout.JsonKey.sensorData);
                        lap.setSensorData(lsData);
                        lap.setStyle(SwimStyle.fromIndex(style, SwimStyle.FREESTYLE));

                        // Each sensor's power is weighted by lap time. Example: laps of 30 and 20
                        // with slot-0 power 100 and 200 give 3000 + 4000 = 7000, and 7000 / 50 =
                        // 140 later. avgPower adds every slot together, so two slots each
                        // averaging 140 give 280, with no division by the sensor count.
                        if (lsData != null) {
                            for (int j = 0; j < lsData.length(); j++) {
                                JSONObject jData = lsData.optJSONObject(j);
                                if (jData != null) {
                                    sensorPower[j] += jData.optInt(Workout.JsonKey.avgPower, 0) * lap.getTime();
                                    avgPower += jData.optInt(Workout.JsonKey.avgPower, 0) * lap.getTime();
                                }
                            }
                        }

                        // Strokes are stored either as one array or as separate summary and detail arrays.
                        if (jLength.has("strokes")) {
                            JSONArray strokeJSONArr = jLength.optJSONArray("strokes");
                            if (strokeJSONArr != null) {
                                lap.setStrokesJSONstr(strokeJSONArr.toString());
                            }
                        } else if (jLength.has(JsonKey.strokeSummaries) && jLength.has(JsonKey.strokeDetails)) {
                            JSONArray strokeSummariesJSONArr = jLength.optJSONArray(Workout.JsonKey.strokeSummaries);
                            JSONArray strokeDetailsJSONArr = jLength.optJSONArray(Workout.JsonKey.strokeDetails);
                            lap.setStrokeSummariesJsonStr(strokeSummariesJSONArr.toString());
                            lap.setStrokeDetailsJsonStr(strokeDetailsJSONArr.toString());
                        }

                        lapList.add(lap);

                        // Only laps that reached the list add to the totals.
                        totalTime += lap.getTime();
                        totalDis += lap.getDistance();
                        strokeCnt += lap.getStroke();
                    }
                    this.totalDistance = totalDis;
                    this.totalTime = (int) Math.round(totalTime);
                    if (totalDis > 0) {
                        // Time per 100 distance units: 120 s over 200 gives round(12000 / 200) =
                        // 60. With no distance, the pace is 0.
                        this.avgPace = (int) Math.round((totalTime * 100.0) / totalDis);
                    } else {
                        this.avgPace = 0;
                    }

                    // When totalTime is zero, power and sensorIdPower keep their earlier values.
                    if (totalTime > 0) {
                        this.power = (int) Math.round(totalCalories / totalTime);

                        for (int i = 0; i < 10; i++) {
                            sensorIdPower[i] = sensorPower[i] / totalTime;
                        }
                    }
                    // Truncated by the cast, unlike the rounded totals.
                    this.avgPower = (int) (totalTime > 0 ? (avgPower / totalTime) : 0);
                    // Divides the rounded total time from getTotalTime, not the exact sum.
                    this.AvgLapTime = this.Laps > 0 ? ((double) getTotalTime() / (double) this.Laps) : 0;
                    this.AvgStrokes = this.Laps > 0 ? ((double) strokeCnt / (double) this.Laps) : 0;
                    this.lapList = lapList;
                    // Rounded seconds are added to SwimTime, so EndTime stays in whole seconds.
                    this.EndTime = this.SwimTime + Math.round(totalTime);
                } else {
                    // With no lengths, none of the laps, totals or EndTime change, and the method
                    // still returns true.
                    Log.e(TAG, this.getSwimTime() + " has no lengths");
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            return true;
        } else {
            Log.e(TAG, getDataPath(context) + " does not exist");
            return false;
        }
    }

    public int getTotalTime() {
        return totalTime;
    }

    @Deprecated
    public int getTotalDistance() {
        return totalDistance;
    }

    /**
     * Sums each lap's calories for the given weight and the current pool length; a null or empty
     * lap list gives 0.
     */
    public double getTotalCalories(double weight) {
        double ret = 0;
        if (lapList != null) {
            for (Lap lap : lapList) {
                ret += lap.calories(weight, getPoolLength());
            }
        }
        return ret;
    }

    public int getPower() {
        return power;
    }

    public int getAvgPace() {
        return avgPace;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setAvgPace(int avgPace) {
        this.avgPace = avgPace;
    }

    public ArrayList<Lap> getLapList() {
        return lapList;
    }

    public void setLapList(ArrayList<Lap> lapList) {
        this.lapList = lapList;
    }

    public String getLocalizedDateString() {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        // SwimTime is scaled to milliseconds for Date, then formatted as a medium date and short
        // time in the default locale.
        return dateFormat.format(new Date(SwimTime * 1000));
    }

    public int getSamplingPeriodMillis() {
        // Integer division truncates: 50 Hz gives 20 ms, and 60 Hz gives 16.
        return 1000 / timeRes;
    }

    public int getSamplingRateHz() {
        return timeRes;
    }

    public int getTimeRes() {
        return timeRes;
    }

    public byte getSensorLocation() {
        return sensorLocation;
    }

    public void setSensorLocation(byte sensorLocation) {
        this.sensorLocation = sensorLocation;
    }

    public PoolLength getPoolLength() {
        return PoolLength.get(poolLengthIndex);
    }

    /**
     * Stores the index of the first option that equals the argument. If nothing matches, the loop
     * ends with index equal to the number of options, and that value is stored.
     */
    public void setPoolLength(PoolLength poolLength) {
        int index = 0;
        for (index = 0; index < PoolLength.getOptions().length; index++) {
            if (PoolLength.get(index).equals(poolLength)) {
                break;
            }
        }
        poolLengthIndex = index;
    }

    public int getPoolLengthIndex() {
        return poolLengthIndex;
    }

    public void setPoolLengthIndex(int poolLengthIndex) {
        this.poolLengthIndex = poolLengthIndex;
    }

    public int getAvgImpulse() {
        return avgImpulse;
    }

    public int getAvgPower() {
        return avgPower;
    }

    public long getEndTime() {
        return EndTime;
    }

    public void setEndTime(long endTime) {
        EndTime = endTime;
    }

    public SparseArray<int[]> getForceLists() {
        return forceLists;
    }

    public void setForceLists(SparseArray<int[]> forceLists) {
        this.forceLists = forceLists;
    }

    public ArrayList<VideoClip> getVideoClips() {
        return videoClips;
    }

    public Set<String> getVideoS3Keys() {
        return videoS3Keys;
    }

    public void setVideoS3Keys(Set<String> videoS3Keys) {
        this.videoS3Keys = videoS3Keys;
    }

    public double[] getSensorIdPower() {
        return sensorIdPower;
    }

    public void setSensorIdPower(double[] sensorIdPower) {
        this.sensorIdPower = sensorIdPower;
    }

    public boolean isTorsoFake() {
        return isTorsoFake;
    }

    public void setTorsoFake(boolean torsoFake) {
        isTorsoFake = torsoFake;
    }

    public boolean isHeadFake() {
        return isHeadFake;
    }

    public void setHeadFake(boolean headFake) {
        isHeadFake = headFake;
    }

    private String copiedFrom;

    public String getCopiedFrom() {
        return copiedFrom;
    }

    public void setCopiedFrom(String copiedFrom) {
        this.copiedFrom = copiedFrom;
    }

    /**
     * copiedFrom holds a user id and a name separated by ';'. This returns the part before the
     * first ';', or the whole string when there is none.
     */
    public String getCopiedFromUserID() {
        if (copiedFrom == null) {
            return null;
        }
        String[] components = copiedFrom.split(";");
        return components[0];
    }

    public String getCopiedFromName() {
        if (copiedFrom == null) {
            return null;
        }

        String[] components = copiedFrom.split(";");
        // split drops trailing empty parts, so both "abc" and "abc;" give a single part and the
        // name comes back as "".
        return components.length > 1 ? components[1] : "";
    }

    /** The workout's files in the cloud: each video's object key to its path in the app's bucket. */
    public Map<String, String> getFilesS3PathList() {
        Map<String, String> paths = new HashMap<>();
        if (videoS3Keys != null) {
            for (String key : videoS3Keys) {
                paths.put(key, "s3://sealapp/" + key);
            }
        }
        return paths;
    }

    public Map<String, Float> getVideoOffsetMap() {
        return videoOffsetMap;
    }

    public void setVideoOffsetMap(Map<String, Float> videoOffsetMap) {
        this.videoOffsetMap = videoOffsetMap;
    }

    public boolean isUploadedToCloud() {
        return isUploadedToCloud;
    }

    public void setUploadedToCloud(boolean uploadedToCloud) {
        isUploadedToCloud = uploadedToCloud;
    }

    public static String sensorTypeToString(Context context, int type) {
        // The type code is used directly as an index into the sensor_location_options resource
        // array. Codes outside it, such as the 999 that marks an unfilled sensorType slot, give
        // the Unknown string.
        String[] labels = context.getResources().getStringArray(R.array.sensor_location_options);

        if (type >= 0 && type < labels.length) {
            return labels[type];
        } else {
            return context.getString(R.string.Unknown);
        }
    }
}
