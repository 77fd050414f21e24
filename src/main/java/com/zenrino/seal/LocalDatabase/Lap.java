/*
 * Holds one swim lap's numbers (index, duration in ticks of timeRes per second, pace, stroke
 * count), its per-sensor averages and three JSON strings of stroke data, and derives time, pace,
 * calories and stroke lengths from them. Durations become seconds by dividing by timeRes, and
 * getPace and calories both build on getTime. getStrokeLengthLists parses the stroke summary and
 * detail strings on its first call and caches the map it builds. A Lap moves between Android
 * components as a Parcelable, whose constructor must read the fields in exactly the order
 * writeToParcel writes them. The cached stroke length map is not parcelled and is rebuilt on
 * demand after unparcelling.
 */
package com.zenrino.seal.LocalDatabase;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.zenrino.seal.CustomTypes.PoolLength;
import com.zenrino.seal.CustomTypes.SwimStyle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lap implements Parcelable {

    private final static String TAG = Lap.class.getSimpleName();

    private int index;    // Each lap has an index

    private int duration; // in units of (timeRes / second). this is the total duration of the lap.

    private int pace; // the lap pace

    private int stroke; // total strokes of the lap.

    /**
     * Divides duration in getTime and 1000 in getSamplingPeriodMillis, so it must not be zero: the
     * integer division in getSamplingPeriodMillis would throw.
     */
    private int timeRes = 50; // the divider we used to calculate time from duration.
                              // default is 50

    private ArrayList<SensorData> sensorData;

    /**
     * Kept as text and parcelled unchanged; only the summary and detail strings are parsed here,
     * in getStrokeLengthLists.
     */
    private String strokesJSONstr;
    private String strokeSummariesJsonStr;
    private String strokeDetailsJsonStr;

    private SwimStyle style;
    /**
     * Left out of the parcel, so an unparcelled lap starts with null here.
     */
    private SparseArray<ArrayList<Integer>> strokeLengthLists; // summary index -> list of stroke lengths, built lazily

    /**
     * Starts with an empty sensor list and the freestyle style; the JSON strings stay null until
     * set.
     */
    public Lap(int index, int timeRes, int duration, int pace, int stroke) {
        sensorData = new ArrayList<>();
        style = SwimStyle.FREESTYLE;

        this.index = index;
        this.duration = duration;
        this.pace = pace;
        this.stroke = stroke;
        this.timeRes = timeRes;
    }

    /**
     * Reads in the same order writeToParcel writes: five ints, the sensor list, three strings,
     * then the style's raw value, for which SwimStyle.fromIndex gets UNKNOWN as its fallback. The
     * first two assignments are replaced by the reads below.
     */
    protected Lap(Parcel in) {
        sensorData = new ArrayList<>();
        style = SwimStyle.FREESTYLE;

        index = in.readInt();
        duration = in.readInt();
        pace = in.readInt();
        stroke = in.readInt();
        timeRes = in.readInt();
        sensorData = in.createTypedArrayList(SensorData.CREATOR);
        strokesJSONstr = in.readString();
        strokeSummariesJsonStr = in.readString();
        strokeDetailsJsonStr = in.readString();
        style = SwimStyle.fromIndex(in.readInt(), SwimStyle.UNKNOWN);

        strokeLengthLists = null;
    }

    public void setIndex(int index) { this.index = index; }

    public void setDuration(int duration) { this.duration = duration; }

    public void setPace(int pace) { this.pace = pace; }

    public void setStroke(int stroke) { this.stroke = stroke; }

    public int getIndex() {
        return index;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Seconds of the lap, e.g. duration 1500 at timeRes 50 gives 30.0; the cast makes the division
     * fractional.
     */
    public double getTime() { return (double)duration / timeRes; }

    /**
     * Integer division: at timeRes 50 each tick is 1000 / 50 = 20 ms, and a timeRes that does not
     * divide 1000 is truncated, e.g. 30 gives 33.
     */
    public int getSamplingPeriodMillis() {
        return 1000 / timeRes;
    }

    /**
     * Seconds per 100 meters: 30.0 s in a pool whose getMeter is 25 gives 30 * 100 / 25 = 120.
     */
    public double getPace(PoolLength len) { return getTime() * 100 / len.getMeter();  }

    public int getStroke() { return stroke; }

    /**
     * Integer arithmetic on the stored pace: duration 1500 and pace 60 give 1500 * 100 / 60 =
     * 2500; a zero or negative pace gives 0 so nothing is divided by zero.
     */
    @Deprecated
    public int getDistance() {  // distance derived from duration and pace
        return (pace > 0) ? ((duration * 100) / pace) : 0;
    }

    /**
     * A null array leaves the current list as it is; otherwise the list is replaced. Elements that
     * are not objects are skipped, yet each id is the element's JSON position k, so ids can have
     * gaps, and a missing field reads as 0.
     */
    public void setSensorData(JSONArray sensor) {
        if (sensor != null) {

            sensorData.clear();

            for (int k = 0; k < sensor.length(); k++) {
                JSONObject obj = sensor.optJSONObject(k);

                if (obj != null) {
                    SensorData data = new SensorData();

                    data.setId(k);
                    data.setAvgForce(obj.optInt("avgForce", 0));
                    data.setAvgMaxForce(obj.optInt("avgMaxForce", 0));
                    data.setAvgAngleX(obj.optInt("avgAngleX", 0));
                    data.setAvgAngleY(obj.optInt("avgAngleY", 0));
                    data.setAvgAngleZ(obj.optInt("avgAngleZ", 0));
                    data.setAvgRangX(obj.optInt("avgRangX", 0));
                    data.setAvgRangY(obj.optInt("avgRangY", 0));
                    data.setAvgRangZ(obj.optInt("avgRangZ", 0));
                    data.setAvgPower(obj.optInt("avgPower", 0));

                    sensorData.add(data);
                }
            }
        }
    }

    /**
     * Returns the live list, so changes made by the caller show up in this lap and in its parcel.
     */
    public ArrayList<SensorData> getSensorData() { return sensorData; }

    public String getStrokesJSONstr() { return strokesJSONstr; }

    public void setStrokesJSONstr(String strokesJSONstr) { this.strokesJSONstr = strokesJSONstr; }

    public String getStrokeSummariesJsonStr() { return strokeSummariesJsonStr; }

    public void setStrokeSummariesJsonStr(String strokeSummariesJsonStr) { this.strokeSummariesJsonStr = strokeSummariesJsonStr; }

    public String getStrokeDetailsJsonStr() { return strokeDetailsJsonStr; }

    public void setStrokeDetailsJsonStr(String strokeDetailsJsonStr) { this.strokeDetailsJsonStr = strokeDetailsJsonStr; }

    public SwimStyle getStyle() { return style; }

    public void setStyle(SwimStyle style) { this.style = style; }

    /**
     * On the first call, parses strokeSummariesJsonStr as an array indexed by group i and
     * strokeDetailsJsonStr as rows j, each row holding one stroke array per group i. Only groups
     * with a key in strokeTypes are read. Each summary object's offset and length pick detail
     * rows; the group's stroke arrays in those rows give a min and max of positions 5 and 6, and
     * one spread divided by 6 becomes a stroke length. Later calls return the cached map without
     * reading strokeTypes.
     */
    public SparseArray<ArrayList<Integer>> getStrokeLengthLists(SparseIntArray strokeTypes) {
        if (strokeLengthLists != null) {
            return strokeLengthLists;
        }
        else {
            // Assigned before parsing, so a failed parse still caches the partial or empty map.
            strokeLengthLists = new SparseArray<>();

            try {

                JSONArray jsonLapSummaries = new JSONArray(strokeSummariesJsonStr);
                JSONArray jsonLapStrokes = new JSONArray(strokeDetailsJsonStr);

                for (int i = 0; i < jsonLapSummaries.length(); i++) {
                    // Groups without a type in strokeTypes are skipped and get no entry.
                    if (strokeTypes.indexOfKey(i) < 0) {
                        continue;
                    }

                    int type = strokeTypes.get(i);

                    JSONArray jsonStrokeSummaries = jsonLapSummaries.optJSONArray(i);

                    for (int s = 0; s < jsonStrokeSummaries.length(); s++) {
                        JSONObject jsonStrokeSummary = jsonStrokeSummaries.optJSONObject(s);

                        if (jsonStrokeSummary == null)
                            continue;

                        // Both keys are required, since optInt alone would turn a missing key into
                        // 0.
                        if (!jsonStrokeSummary.has("strokeDetailOffset") || !jsonStrokeSummary.has("strokeDetailLength")) {
                            continue;
                        }

                        int offset = jsonStrokeSummary.optInt("strokeDetailOffset");
                        int length = jsonStrokeSummary.optInt("strokeDetailLength");

                        Integer fmax = null, fmin = null, smax = null, smin = null;

                        // Rows run from offset to offset + length - 1, clipped at the end of the
                        // detail array; e.g. offset 4 and length 3 read rows 4, 5 and 6.
                        for (int j = offset; j < offset + length && j < jsonLapStrokes.length(); j++) {
                            JSONArray jsonStrokes = jsonLapStrokes.optJSONArray(j);

                            if (jsonStrokes == null) {
                                continue;
                            }

                            JSONArray jsonStroke = jsonStrokes.optJSONArray(i);

                            if (jsonStroke == null) {
                                continue;
                            }

                            // Positions 5 and 6 are read below, so shorter arrays are skipped.
                            if (jsonStroke.length() < 7) {
                                continue;
                            }

                            int first = jsonStroke.optInt(5);
                            int second = jsonStroke.optInt(6);

                            // The first usable stroke sets both bounds; later ones only widen
                            // them.
                            if (fmin == null || fmax == null) {
                                fmin = fmax = first;
                            }
                            else {
                                fmax = Math.max(first, fmax);
                                fmin = Math.min(first, fmin);
                            }

                            if (smin == null || smax == null) {
                                smin = smax = second;
                            }
                            else {
                                smax = Math.max(second, smax);
                                smin = Math.min(second, smin);
                            }
                        }

                        Integer strokeLength = null;

                        // Types 0 and 1 (and any negative) and types 4 and 5 use the spread of
                        // position 5, types 2 and 3 that of position 6; type 6 or higher adds
                        // nothing. Example: a position-5 max of 130 and min of 100 give round(30 /
                        // 6.0) = 5.
                        if (type < 2) {
                            if (fmax != null && fmin != null) {
                                strokeLength = (int) Math.round((fmax - fmin) / 6.0);
                            }
                        }
                        else if (type < 4) {
                            if (smax != null && smin != null) {
                                strokeLength = (int) Math.round((smax - smin) / 6.0);
                            }
                        }
                        else if (type < 6) {
                            if (fmax != null && fmin != null) {
                                strokeLength = (int) Math.round((fmax - fmin) / 6.0);
                            }
                        }

                        // A summary whose rows gave no usable stroke adds nothing, so a list may
                        // be shorter than its group's summary count, and a group with none has no
                        // entry.
                        if (strokeLength != null) {

                            if (strokeLengthLists.get(i) == null) {
                                strokeLengthLists.put(i, new ArrayList<Integer>());
                            }

                            strokeLengthLists.get(i).add(strokeLength);
                        }
                    }
                }

            }
            catch (Exception e) {
                // Any failure, including unparsable JSON, is logged and ends parsing; the lengths
                // collected so far are kept.
                Log.e(TAG, e.getMessage());
            }

            return strokeLengthLists;
        }
    }

    /* a gross estimate of burned calories from body weight, pace and lap time (in seconds) */
    public double calories(double weight, PoolLength len) {

        double pace = getPace(len); // in unit of second per 100 meters

        // A zero pace comes from a zero lap time, and every branch below scales by time, so it
        // returns 0 early; butterfly, which ignores pace, also ends here.
        if (pace == 0)
            return 0;

        double time;
        double cal = 0;

        // Freestyle example with weight 70, pace 120 and 30 s: (14.32 - 0.046 * 120) * 70 * 30 /
        // 3600 = 8.8 * 2100 / 3600, about 5.13.
        switch (style) {
            case FREESTYLE: /* (14.32 - 0.046 x pace) x weight x time / 3600 */
                time = getTime();
                cal = (14.32 - pace * 0.046) * weight * time / 3600.0;
                break;

            case BACK: /* (12.49 - 0.043 x pace) x weight x time / 3600 */
                time = getTime();
                cal = (12.49 - pace * 0.043) * weight * time / 3600.0;
                break;

            case BREAST: /* (13.48 - 0.045 x pace) x weight x time / 3600 */
                time = getTime();
                cal = (13.48 - pace * 0.045) * weight * time / 3600.0;
                break;

            case BUTTERFLY: /* 13.8 x weight x time / 3600 */
                cal = weight * 13.8 * getTime() / 3600.0;
                break;

            // Any style not listed above gets no estimate.
            default:
                return 0;
        }

        // A slow pace can make the bracket negative, e.g. freestyle above about 311 s per 100 m,
        // so negative results are clamped to 0.
        return !(cal < 0) ? cal : 0;
    }

    /**
     * Used by Parcel to rebuild laps through the protected constructor and to size arrays of them.
     */
    public static final Creator<Lap> CREATOR = new Creator<Lap>() {
        @Override
        public Lap createFromParcel(Parcel in) {
            return new Lap(in);
        }

        @Override
        public Lap[] newArray(int size) {
            return new Lap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Parcel constructor field by field; style must not be null here, since
     * rawValue is called on it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(duration);
        dest.writeInt(pace);
        dest.writeInt(stroke);
        dest.writeInt(timeRes);
        dest.writeTypedList(sensorData);
        dest.writeString(strokesJSONstr);
        dest.writeString(strokeSummariesJsonStr);
        dest.writeString(strokeDetailsJsonStr);
        dest.writeInt(style.rawValue());
    }

}
