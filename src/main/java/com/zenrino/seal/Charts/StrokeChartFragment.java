/*
 * Shows one stroke from one lap of the stored workout, or in the new format a span of per-sample
 * stroke details, as force and power line charts plus two 3D hand views, each drawn by a
 * HandRenderer inside a HandGLSurfaceView. onCreate finds which data format the lap uses and fills
 * forceLists and powerLists. onViewCreated builds the charts, starts InitRendererTask for the hand
 * views when OpenGL ES 3 is available, and links chart selection to the highlighted sample in
 * those views. The host activity drives the fragment through ChartFragmentListener callbacks for
 * previous, next, play, view angle and chart selection. The fragment sets the play icon back
 * through WorkoutChartActivityInteractionListener, and playback and delayed UI work run on
 * mHandler, which onDestroyView clears.
 */
package com.zenrino.seal.Charts;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zenrino.seal.ChartSelectViewFragment;
import com.zenrino.seal.Helper.LineChartPlotter;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * StrokeChartFragment corresponds to one stroke.
 */
public class StrokeChartFragment extends Fragment implements WorkoutChartActivity.ChartFragmentListener {

    /**
     * Log tag for the parse, data-size and OpenGL messages below.
     */
    private static final String TAG = StrokeChartFragment.class.getSimpleName();

    /**
     * Argument keys. The offset and length keys are set only by the six-argument factory, and
     * onCreate treats their joint presence as the sign that a span of strokeDetailsJsonArray is
     * shown rather than one old-format stroke object.
     */
    private static final String ARG_LENGTH_IDX = "arg_length_idx";
    private static final String ARG_STROKE_IDX = "arg_stroke_idx";
    private static final String ARG_DETAIL_OFFSET = "arg_detail_offset";
    private static final String ARG_DETAIL_LENGTH = "arg_detail_length";
    private static final String ARG_SENSOR_ID = "arg_sensor_id";

    private static final String ARG_WORKOUT = "arg_workout";

    /**
     * Main-thread handler that carries playback steps, the delayed back-stack pop and the posted
     * visibility changes; pauseStroke and onDestroyView drop everything queued on it.
     */
    private Handler mHandler;
    /**
     * Separate handler for the once-a-second FPS refresh, so clearing mHandler in pauseStroke
     * leaves that loop running.
     */
    private Handler fpsHandler;
    private FragmentManager fm;

    // Context
    private Context mContext;
    /**
     * Set in onAttach, whose cast means the host context must be an Activity; InitRendererTask
     * reads window metrics and builds the renderers with it.
     */
    private Activity mActivity;

    // Workout data
    private Workout mWorkout;

    /**
     * Index into the workout's lap list; both data formats are read from this lap.
     */
    private int lengthIndex = 0;
    /**
     * Stroke position within the lap; -1 means no stroke was given, and the old-format branch of
     * getForceAndPowerList then reads nothing.
     */
    private int strokeIndex = -1;
    /**
     * -1 marks the old format: getForceAndPowerList reads strokeDetailsJsonArray only when this is
     * 0 or more.
     */
    private int detailOffset = -1;
    /**
     * Number of samples taken from strokeDetailsJsonArray from detailOffset on; it is also the
     * size of every new-format force and power array and the number of playback steps.
     */
    private int detailLength = 0;
    /**
     * Old format: one JSON object per stroke with "strokeSummary" and "strokeDetails"; parsed only
     * when the lap has no stroke-details string.
     */
    private JSONArray strokesJsonArray;
    /**
     * New format: one entry per sample for the whole lap, each entry an array of per-sensor
     * arrays, reached through detailOffset and detailLength.
     */
    private JSONArray strokeDetailsJsonArray = null;
    /**
     * Per-stroke summaries holding "strokeDetailOffset" and "strokeDetailLength", which prev and
     * next use to find the neighbouring span; set only by the six-argument factory and outside the
     * arguments bundle, so it is null in any instance that factory did not create.
     */
    private JSONArray strokeSummariesJsonArray = null;
    /**
     * Keyed by sensor slot, each array holding one value per sample; powerLists uses the same
     * keys, and new-format arrays in both have detailLength elements.
     */
    private SparseArray<int[]> forceLists;
    private SparseArray<int[]> powerLists;
    /**
     * Passed to highlightValue in seekToIndex as the data-set index; stays 0 when the argument is
     * absent.
     */
    private int sensorID = 0;

    // Renderer
    private HandGLSurfaceView ptGLSurfaceView;
    /**
     * Built off the main thread by InitRendererTask, so it is null until that task finishes and
     * stays null without OpenGL ES 3; code that reads it checks for null first.
     */
    private HandRenderer ptRenderer;
    private HandGLSurfaceView ppGLSurfaceView;
    private HandRenderer ppRenderer;

    /**
     * Sensor type of the old-format stroke, handed to the old-format HandRenderer constructor and
     * to the setData calls.
     */
    private int sensorType;

    /**
     * Containers for ptGLSurfaceView and ppGLSurfaceView; each surface view is added only while
     * its container is visible and is removed when the container is hidden.
     */
    private RelativeLayout pathTimeView;
    private RelativeLayout pathPositionView;

    private LineChart forceChart;
    private LineChart powerChart;
    /**
     * Force at index 0 and power at index 1, the numbering the chart-select panel and its listener
     * share.
     */
    private LineChart[] chartArray;

    private TextView textViewStrokeIndex;

    /**
     * Camera angle for both hand views; for ptGLSurfaceView it also chooses the matching
     * HandGraphType.
     */
    enum ViewAngle {
        SIDE, TOP, FRONT
    }

    /**
     * Remembered so the angle can be reapplied each time a surface view is attached or gets its
     * renderer.
     */
    private ViewAngle currentViewAngle = ViewAngle.SIDE;

    /**
     * Seconds per sample and so the x step of every chart entry; onCreate replaces this default
     * with the workout's period over 1000, e.g. 20 ms gives 0.02 s.
     */
    private float sampleCountToSec = 0.02f;

    // Color settings
    int sensorTypeColors[] = new int[0];

    /**
     * Receives choices from ChartSelectViewFragment. Index 0 and 1 map to chartArray, 2 to
     * pathTimeView and 3 to pathPositionView, the same order in which onBtnViewClick builds its
     * arrays.
     */
    ChartSelectViewFragment.ChartViewSelectedListener chartViewSelectedListener = new ChartSelectViewFragment.ChartViewSelectedListener() {
        @Override
        public void onChartSelected(int chartIndex, boolean onSelected) {
            switch (chartIndex) {
                case 0:
                case 1:
                    chartArray[chartIndex].setVisibility(onSelected ? View.VISIBLE : View.GONE);
                    break;
                case 2:
                    pathTimeView.setVisibility(onSelected ? View.VISIBLE : View.GONE);
                    setPathTimeViewEnabled(onSelected);
                    break;
                case 3:
                    pathPositionView.setVisibility(onSelected ? View.VISIBLE : View.GONE);
                    setPathPositionViewEnabled(onSelected);
                    break;
            }
            // After any show or hide, the remaining line charts get their left offsets realigned
            // so their x axes start at the same place.
            tidyAxis();
        }

        @Override
        public void onSensorTypeForChartSelected(int chartIndex, boolean sensorTypeSelected[]) {
            // For the two line charts the flags are applied by data-set position, so the flag
            // array must not be longer than the chart's data-set count, or get() throws.
            if (chartIndex < 2) {
                LineChart whichChart = chartArray[chartIndex];
                for (int sti = 0; sti < sensorTypeSelected.length; sti++) {
                    whichChart.getLineData().getDataSets().get(sti).setVisible(sensorTypeSelected[sti]);
                }
                whichChart.invalidate();
            } else if (chartIndex < 4) {
                // For a hand view each flag is written to the key at the same position in the
                // renderer's SparseBooleanArray; the panel's row for this view was built from that
                // map in key order, so positions line up.
                HandRenderer whichRenderer = chartIndex == 2 ? ptRenderer : ppRenderer;
                for (int sti = 0; sti < whichRenderer.getSensorTypeVisible().size(); sti++) {
                    for (int vi = 0; vi < sensorTypeSelected.length; vi++) {
                        whichRenderer.getSensorTypeVisible().put
                                (whichRenderer.getSensorTypeVisible().keyAt(vi), sensorTypeSelected[vi]);
                    }
                }
            }
        }
    };

    /**
     * Host callbacks for the play-button icon; assigned in onAttach only when the host implements
     * them and cleared in onDetach.
     */
    private WorkoutChartActivityInteractionListener workoutChartActivityInteractionListener;
    /**
     * True while playback steps are queued; prev and next are ignored while it is set, and a play
     * press then pauses instead.
     */
    private boolean isPlaying = false;
    private boolean isPaused = false;
    /**
     * Playback rate: each step waits the sampling period divided by 0.5, so a 20 ms period plays
     * one sample every 40 ms, half of real time.
     */
    private final float playSpeed = 0.5f;

    /**
     * Old-format factory: with no offset or length in the arguments, detailOffset stays -1 and
     * getForceAndPowerList takes the old-format branch.
     */
    public static StrokeChartFragment newInstance(int lengthIdx, int strokeIdx) {
        StrokeChartFragment fragment = new StrokeChartFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LENGTH_IDX, lengthIdx);
        args.putInt(ARG_STROKE_IDX, strokeIdx);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * New-format factory: offset and length choose the span of strokeDetailsJsonArray to show, and
     * the summaries array goes straight into the field.
     */
    public static StrokeChartFragment newInstance(int lengthIdx, int sensorId, JSONArray strokeSummariesJsonArray, int strokeIdx, int offset, int length) {
        StrokeChartFragment fragment = new StrokeChartFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LENGTH_IDX, lengthIdx);
        args.putInt(ARG_STROKE_IDX, strokeIdx);
        args.putInt(ARG_DETAIL_OFFSET, offset);
        args.putInt(ARG_DETAIL_LENGTH, length);
        args.putInt(ARG_SENSOR_ID, sensorId);
        fragment.setArguments(args);
        fragment.strokeSummariesJsonArray = strokeSummariesJsonArray;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the fragment can pop itself when the workout or stroke is missing.
        fm = getParentFragmentManager();
        mHandler = new Handler();
        if (getArguments() != null) {
            // The workout comes from SystemHelper, not from the arguments; without it the fragment
            // removes itself at once, and the early return also leaves sensorTypeColors empty.
            mWorkout = SystemHelper.retrieveWorkout();
            if (mWorkout == null) {
                Toast.makeText(mContext, "Workout not found.", Toast.LENGTH_LONG).show();
                fm.popBackStackImmediate();
                return;
            }
            sampleCountToSec = mWorkout.getSamplingPeriodMillis() / 1000f;
            lengthIndex = getArguments().getInt(ARG_LENGTH_IDX);
            // Both detail keys present means the new-format factory was used; strokeIndex then
            // only labels the view and steps through the summaries.
            if (getArguments().containsKey(ARG_DETAIL_OFFSET) && getArguments().containsKey(ARG_DETAIL_LENGTH)) {
                strokeIndex = getArguments().getInt(ARG_STROKE_IDX);
                detailOffset = getArguments().getInt(ARG_DETAIL_OFFSET);
                detailLength = getArguments().getInt(ARG_DETAIL_LENGTH);
            } else if (getArguments().containsKey(ARG_STROKE_IDX)) {
                strokeIndex = getArguments().getInt(ARG_STROKE_IDX);
            }
            if (getArguments().containsKey(ARG_SENSOR_ID)) {
                sensorID = getArguments().getInt(ARG_SENSOR_ID);
            }

            // Only one format is parsed: a non-null stroke-details string wins, else the old
            // strokes string. A parse failure is logged and leaves both arrays null, which
            // onViewCreated reports as "Stroke not found".
            try {
                String strokeDetailsJsonStr = mWorkout.getLapList().get(lengthIndex).getStrokeDetailsJsonStr();
                String strokesJSONstr = mWorkout.getLapList().get(lengthIndex).getStrokesJSONstr();
                if (strokeDetailsJsonStr != null) {
                    // new format
                    strokeDetailsJsonArray = new JSONArray(strokeDetailsJsonStr);
                } else {
                    // old format
                    strokesJsonArray = new JSONArray(strokesJSONstr);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
            // Calculate force and power
            forceLists = new SparseArray<>();
            powerLists = new SparseArray<>();
            // The lists are filled only when the stroke index or detail offset lies inside the
            // parsed array; otherwise they stay empty and the charts get no series.
            if ((strokesJsonArray != null && strokesJsonArray.length() > strokeIndex) ||
                    (strokeDetailsJsonArray != null && detailOffset >= 0 && detailOffset < strokeDetailsJsonArray.length())) {
                getForceAndPowerList();
                Log.d(TAG, "forceLists size = " + forceLists.size());
            }
        }

        // Colours indexed by sensor type, read later by getSensorColorByType when onViewCreated
        // builds the charts.
        sensorTypeColors = getResources().getIntArray(R.array.sensor_type_colors);
    }

    public StrokeChartFragment() {
    }

    /**
     * Returns four rows in the chart-select order: data-set visibility for the force and power
     * charts, then renderer visibility for the two hand views in key order. A renderer that is not
     * built yet gives an empty row.
     */
    private boolean[][] getSensorTypeSelected() {
        boolean sensorTypeSelected[][] = new boolean[4][];
        sensorTypeSelected[0] = new boolean[forceChart.getLineData().getDataSetCount()];

        for (int i = 0; i < sensorTypeSelected[0].length; i++) {
            sensorTypeSelected[0][i] = forceChart.getLineData().getDataSetByIndex(i).isVisible();
        }
        sensorTypeSelected[1] = new boolean[powerChart.getLineData().getDataSetCount()];
        for (int i = 0; i < sensorTypeSelected[1].length; i++) {
            sensorTypeSelected[1][i] = powerChart.getLineData().getDataSetByIndex(i).isVisible();
        }
        if (ptRenderer != null) {
            SparseBooleanArray visibleSensorType = ptRenderer.getSensorTypeVisible();
            sensorTypeSelected[2] = new boolean[visibleSensorType.size()];
            for (int i = 0; i < visibleSensorType.size(); i++) {
                int sensorType = visibleSensorType.keyAt(i);
                boolean isVisible = visibleSensorType.get(sensorType, true);
                sensorTypeSelected[2][i] = isVisible;
            }
        } else {
            sensorTypeSelected[2] = new boolean[]{};
        }
        if (ppRenderer != null) {
            SparseBooleanArray visibleSensorType = ppRenderer.getSensorTypeVisible();
            sensorTypeSelected[3] = new boolean[visibleSensorType.size()];
            for (int i = 0; i < visibleSensorType.size(); i++) {
                int sensorType = visibleSensorType.keyAt(i);
                boolean isVisible = visibleSensorType.get(sensorType, true);
                sensorTypeSelected[3][i] = isVisible;
            }
        } else {
            sensorTypeSelected[3] = new boolean[]{};
        }
        return sensorTypeSelected;
    }

    /**
     * Opens the chart-select panel with chart names, current visibility, series names per chart
     * and current flags, all four arrays in the same slot order that chartViewSelectedListener
     * decodes.
     */
    @Override
    public void onBtnViewClick() {
        String chartNames[] = new String[]{getString(R.string.Force), getString(R.string.Power),
                getString(R.string.path_vs_time), getString(R.string.path_vs_position)};
        boolean chartVisible[] = new boolean[]{forceChart.getVisibility() == View.VISIBLE,
                powerChart.getVisibility() == View.VISIBLE, pathTimeView.getVisibility() == View.VISIBLE, pathPositionView.getVisibility() == View.VISIBLE};

        String[][] sensorTypeNames = new String[4][];
        sensorTypeNames[0] = forceChart.getLineData().getDataSetLabels();
        sensorTypeNames[1] = powerChart.getLineData().getDataSetLabels();
        // Hand-view rows are labelled from the keys of the renderer's visibility map, which are
        // sensor types, in the same key order getSensorTypeSelected uses for their flags.
        if (ptRenderer != null) {
            SparseBooleanArray visibleSensorType = ptRenderer.getSensorTypeVisible();
            sensorTypeNames[2] = new String[visibleSensorType.size()];
            for (int i = 0; i < visibleSensorType.size(); i++) {
                int sensorType = visibleSensorType.keyAt(i);
                sensorTypeNames[2][i] = Workout.sensorTypeToString(mContext, sensorType);
            }
        } else {
            sensorTypeNames[2] = new String[]{};
        }
        if (ppRenderer != null) {
            SparseBooleanArray visibleSensorType = ppRenderer.getSensorTypeVisible();
            sensorTypeNames[3] = new String[visibleSensorType.size()];
            for (int i = 0; i < visibleSensorType.size(); i++) {
                int sensorType = visibleSensorType.keyAt(i);
                sensorTypeNames[3][i] = Workout.sensorTypeToString(mContext, sensorType);
            }
        } else {
            sensorTypeNames[3] = new String[]{};
        }

        ChartSelectViewFragment f = ChartSelectViewFragment.newInstance(chartNames, sensorTypeNames, chartVisible, getSensorTypeSelected());
        // The panel slides in from the end edge over content_frame and is added to the back stack,
        // so back closes only the panel.
        f.setEnterTransition(new Slide(Gravity.END));
        f.setListener(chartViewSelectedListener);
        getParentFragmentManager()
                .beginTransaction()
                .add(R.id.content_frame, f, ChartSelectViewFragment.class.getSimpleName())
                .addToBackStack(ChartSelectViewFragment.class.getSimpleName())
                .commit();
    }

    /**
     * Parse the data to get a list of force, time and a list of power, time in order to draw a chart in the next step
     */
    private void getForceAndPowerList() {
        // Both lists are rebuilt from scratch so no sensor of the previous stroke or span lingers.
        forceLists.clear();
        powerLists.clear();

        // New format: sample i of the span is entry detailOffset + i, and within it position j is
        // the sensor slot used as the key; element 0 of the slot's array is force and element 7
        // power, each 0 when absent. E.g. offset 100, length 3 and slots 0 and 1 give forceLists
        // {0: three values, 1: three values}.
        if (detailOffset >= 0 && detailLength >= 0) {
            for (int i = 0; i < detailLength; i++) {
                // Stops at the end of the lap data; the rest of each array sized detailLength
                // stays 0, as does any sample where a slot is missing.
                if (detailOffset + i >= strokeDetailsJsonArray.length()) break;
                JSONArray detailJsonArray = strokeDetailsJsonArray.optJSONArray(detailOffset + i);
                if (detailJsonArray != null) {
                    for (int j = 0; j < detailJsonArray.length(); j++) {
                        JSONArray sensorJsonArray = detailJsonArray.optJSONArray(j);
                        if (sensorJsonArray != null) {
                            if (forceLists.indexOfKey(j) < 0) {
                                forceLists.put(j, new int[detailLength]);
                            }
                            forceLists.get(j)[i] = sensorJsonArray.optInt(0, 0);
                            if (powerLists.indexOfKey(j) < 0) {
                                powerLists.put(j, new int[detailLength]);
                            }
                            powerLists.get(j)[i] = sensorJsonArray.optInt(7, 0);
                        }
                    }
                }
            }
        } else if (strokeIndex >= 0) {

            // Old format: one stroke object carries its own per-sample "strokeDetails", and its
            // sensor id is the first element of strokeSummary.sensorData. Only force, element 0,
            // is read, so powerLists stays empty.
            JSONObject strokeJsonObject = strokesJsonArray.optJSONObject(strokeIndex);
            if (strokeJsonObject != null) {
                JSONObject strokeSummaryJsonObject = strokeJsonObject.optJSONObject("strokeSummary");
                JSONArray strokeDetailsJsonArray = strokeJsonObject.optJSONArray("strokeDetails");
                JSONArray sensorDataJsonArray = strokeSummaryJsonObject.optJSONArray("sensorData");
                int sensorId = sensorDataJsonArray.optInt(0, 0);
                // The path views draw the model of this stroke's sensor.
                sensorType = mWorkout.getSensorTypeById(sensorId);
                if (forceLists.indexOfKey(sensorId) < 0) {
                    forceLists.put(sensorId, new int[strokeDetailsJsonArray.length()]);
                }
                for (int i = 0; i < strokeDetailsJsonArray.length(); i++) {
                    JSONArray sensorJsonArray = strokeDetailsJsonArray.optJSONArray(i);
                    if (sensorJsonArray != null) {
                        forceLists.get(sensorId)[i] = sensorJsonArray.optInt(0, 0);
                    }
                }
            }
        }
    }

    /**
     * Moves the new-format view to another span. The label shows two stroke numbers while a
     * summary follows strokeIndex, matching prev and next, which widen the span over two strokes.
     */
    public void setLengthIndexStrokeInterval(int lengthIdx, int strokeIdx, int offset, int duration) {
        lengthIndex = lengthIdx;
        strokeIndex = strokeIdx;
        detailOffset = offset;
        detailLength = duration;
        if (strokeIndex + 1 < strokeSummariesJsonArray.length()) {
            textViewStrokeIndex.setText(getString(R.string.stroke_d_d, strokeIndex + 1, strokeIndex + 2));
        } else {
            textViewStrokeIndex.setText(getString(R.string.stroke_d, strokeIndex + 1));
        }
        // The lap's details are parsed again; when the string is null the current array is kept.
        try {
            String strokeDetailsJsonStr = mWorkout.getLapList().get(lengthIdx).getStrokeDetailsJsonStr();
            if (strokeDetailsJsonStr != null) {
                // new format
                strokeDetailsJsonArray = new JSONArray(strokeDetailsJsonStr);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        getForceAndPowerList();

        boolean sensorTypeSelected[][] = getSensorTypeSelected();
        // The renderer visibility maps are copied before the views get new data, so the user's
        // per-sensor choices carry over to the new interval. Before InitRendererTask has built the
        // renderers (or without OpenGL ES 3) there are none.
        SparseBooleanArray ptSensorTypeVisible = ptRenderer != null ? ptRenderer.getSensorTypeVisible().clone() : null;
        SparseBooleanArray ppSensorTypeVisible = ppRenderer != null ? ppRenderer.getSensorTypeVisible().clone() : null;

        setupForceAndPowerChart();
        ppGLSurfaceView.setData(strokeDetailsJsonArray, offset, duration, -1, mWorkout.getSensorTypeArray(), ppSensorTypeVisible);
        ptGLSurfaceView.setData(strokeDetailsJsonArray, offset, duration, -1, mWorkout.getSensorTypeArray(), ptSensorTypeVisible);

        // Chart visibility captured before the rebuild is reapplied by position; only rows 0 and 1
        // have charts, and j stops at the new data-set count when the span has fewer series.
        for (int i = 0; i < sensorTypeSelected.length && i < chartArray.length; i++) {
            for (int j = 0; j < sensorTypeSelected[i].length && j < chartArray[i].getLineData().getDataSetCount(); j++) {
                chartArray[i].getLineData().getDataSetByIndex(j).setVisible(sensorTypeSelected[i][j]);
            }
        }
    }

    /**
     * Old-format counterpart: loads the stroke object at strokeIdx, rebuilds the charts and hands
     * both hand views that stroke's details and sensor type.
     */
    public void setLengthStrokeIndex(int lengthIdx, int strokeIdx) {
        lengthIndex = lengthIdx;
        strokeIndex = strokeIdx;
        textViewStrokeIndex.setText(getString(R.string.stroke_d, strokeIndex + 1));
        try {
            strokesJsonArray = new JSONArray(mWorkout.getLapList().get(lengthIndex).getStrokesJSONstr());
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        getForceAndPowerList();
        setupForceAndPowerChart();

        JSONObject summary = strokesJsonArray.optJSONObject(strokeIndex).optJSONObject("strokeSummary");
        // sensorType falls back to 0 when the summary or its sensorData is missing.
        sensorType = 0;
        if (summary != null) {
            JSONArray sensorData = summary.optJSONArray("sensorData");
            if (sensorData != null) {
                int id = sensorData.optInt(0);
                sensorType = mWorkout.getSensorTypeById(id);
            }
        }

        ppGLSurfaceView.setData(strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"), sensorType);
        ptGLSurfaceView.setData(strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"), sensorType);
    }

    /**
     * Builds both HandRenderers on a background thread, then on the main thread gives each surface
     * view its renderer and shows those whose containers are visible; progress bars cover both
     * views meanwhile.
     */
    private class InitRendererTask extends AsyncTask<Void, Void, Void> {

        final DisplayMetrics displayMetrics = new DisplayMetrics();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBarPP(true);
            showProgressBarPT(true);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The display density read here is passed to setRenderer in onPostExecute.
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Same format test as onCreate: the new-format constructor is used when the offset
            // points into strokeDetailsJsonArray, else the old one with the stroke's details and
            // sensorType.
            if (strokeDetailsJsonArray != null && detailOffset >= 0 && detailOffset < strokeDetailsJsonArray.length()) {
                ptRenderer = new HandRenderer(mActivity, HandRenderer.HandGraphType.PATH_TIME_SIDE,
                        strokeDetailsJsonArray, detailOffset, detailLength, mWorkout.getSensorTypeArray());
                ppRenderer = new HandRenderer(mActivity, HandRenderer.HandGraphType.PATH_POSITION,
                        strokeDetailsJsonArray, detailOffset, detailLength, mWorkout.getSensorTypeArray());
            } else if (strokesJsonArray != null && strokesJsonArray.optJSONObject(strokeIndex) != null) {
                ptRenderer = new HandRenderer(mActivity,
                        strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"),
                        sensorType, HandRenderer.HandGraphType.PATH_TIME_SIDE);

                ppRenderer = new HandRenderer(mActivity,
                        strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"),
                        sensorType, HandRenderer.HandGraphType.PATH_POSITION);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A renderer is set only when the view has none yet; if neither branch built one, null
            // is handed over.
            if (ppGLSurfaceView.getRenderer() == null) ppGLSurfaceView.setRenderer(ppRenderer, displayMetrics.density);
            ppGLSurfaceView.initScaleGestureDetector(mContext);
            // The view is detached from any earlier parent before it is placed, since
            // ViewGroup.addView rejects a child that already has a parent.
            if (ppGLSurfaceView.getParent() != null) {
                ((ViewGroup) ppGLSurfaceView.getParent()).removeView(ppGLSurfaceView);
            }
            // Added only if its container is visible; otherwise setPathPositionViewEnabled adds it
            // once the container is shown.
            if (pathPositionView.getVisibility() == View.VISIBLE) {
                pathPositionView.addView(ppGLSurfaceView);
            }
            showProgressBarPP(false);

            if (ptGLSurfaceView.getRenderer() == null) ptGLSurfaceView.setRenderer(ptRenderer, displayMetrics.density);
            ptGLSurfaceView.initScaleGestureDetector(mContext);
            if (ptGLSurfaceView.getParent() != null) {
                ((ViewGroup) ptGLSurfaceView.getParent()).removeView(ptGLSurfaceView);
            }
            if (pathTimeView.getVisibility() == View.VISIBLE) {
                pathTimeView.addView(ptGLSurfaceView);
            }
            // Reapplies the remembered angle now that both views have renderers.
            changeViewAngle(currentViewAngle);
            showProgressBarPT(false);
        }
    }

    /**
     * Every queued mHandler message is dropped, the finishing callback too, so highlights stay at
     * the last played sample; other delayed mHandler work is dropped as well.
     */
    private void pauseStroke() {
        if (isPlaying == false) return;
        isPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_play_arrow));
    }

    /**
     * New format: one delayed seekToIndex per sample, sample i at i times the delay, then a final
     * callback at detailLength times the delay clears highlights and resets the icon. With a 20 ms
     * period the delay is 40 ms, so 50 samples step from 0 to 1960 ms and end at 2000 ms.
     */
    public void playStroke() {
        if (isPlaying) return;
        int delayInMillis = (int) (mWorkout.getSamplingPeriodMillis() / playSpeed);
        if (strokeDetailsJsonArray != null) { // new format
            isPlaying = true;
            workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_pause));
            for (int i = 0; i < detailLength; i++) {
                // Steps stop at the end of the lap data, but the finishing callback still waits
                // the full detailLength times the delay.
                if (detailOffset + i >= strokeDetailsJsonArray.length()) break;
                final int highlight = i;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seekToIndex(highlight);
                    }
                }, delayInMillis * i);
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelSeek(null);
                    isPlaying = false;
                    workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_play_arrow));
                }
            }, delayInMillis * detailLength);
        } else { // old format
            // Old format steps through the stroke's own details, highlighting each sample in both
            // hand views and in every force data set.
            JSONObject oneStrokeJsonObject = strokesJsonArray.optJSONObject(strokeIndex);
            JSONArray strokeDetailsJsonArray = oneStrokeJsonObject.optJSONArray("strokeDetails");
            if (strokeDetailsJsonArray != null) {
                isPlaying = true;
                for (int i = 0; i < strokeDetailsJsonArray.length(); i++) {
                    // Steps are posted only when the stroke's sensor, the one key of forceLists, has
                    // a type below 10. A missing id maps to 999 and is skipped.
                    if (mWorkout.getSensorIdType().get(forceLists.keyAt(0), 999) < 10) {
                        final int highlight = i;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ppGLSurfaceView.setDataWithHighlight(strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"),
                                        highlight, sensorType);
                                ptGLSurfaceView.setDataWithHighlight(strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"),
                                        highlight, sensorType);
                                for (int i = 0; i < forceChart.getLineData().getDataSets().size(); i++) {
                                    forceChart.highlightValue(highlight * sampleCountToSec, i);
                                }
                            }
                        }, delayInMillis * i);
                    }
                }
                // After the last step, both views get plain data again and the force highlight is
                // cleared.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ppGLSurfaceView.setData(strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"), sensorType);
                        ptGLSurfaceView.setData(strokesJsonArray.optJSONObject(strokeIndex).optJSONArray("strokeDetails"), sensorType);
                        forceChart.highlightValue(null);
                        isPlaying = false;
                        workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_play_arrow));
                    }
                }, delayInMillis * strokeDetailsJsonArray.length());
            }
        }
    }

    /**
     * Rebuilds both charts from forceLists and powerLists. A sensor is skipped when its type in
     * getSensorIdType is 10 or more or missing (999), or when it is a head or torso sensor the
     * workout marks fake. Both charts get the same titles and colours, so data set i is the same
     * sensor in each.
     */
    private void setupForceAndPowerChart() {
        ArrayList<ArrayList<Entry>> forceGraphList = new ArrayList<>();
        ArrayList<ArrayList<Entry>> powerGraphList = new ArrayList<>();
        ArrayList<Integer> colorList = new ArrayList<>();
        ArrayList<String> seriesTitles = new ArrayList<>();
        LineChart chartArrayForSetup[] = new LineChart[]{forceChart, powerChart};

        // powerLists is read by the sensor id of forceLists. Old-format strokes carry no power,
        // which then reads as 0.
        for (int i = 0; i < forceLists.size(); i++) {
            int sensorId = forceLists.keyAt(i);
            if (mWorkout.getSensorIdType().get(sensorId, 999) < 10) {
                int sensorType = mWorkout.getSensorTypeById(sensorId);
                if (sensorType == Workout.SensorType.HEAD && mWorkout.isHeadFake() ||
                        sensorType == Workout.SensorType.TORSO && mWorkout.isTorsoFake())
                    continue;
                int[] forceList = forceLists.valueAt(i);
                int[] powerList = powerLists.get(sensorId, new int[forceList.length]);
                ArrayList<Entry> forceGraph = new ArrayList<>();
                ArrayList<Entry> powerGraph = new ArrayList<>();
                for (int j = 0; j < forceList.length; j++) {
                    // x is in seconds: sample 25 at 0.02 s per sample sits at x = 0.5, labelled
                    // "0.5s" by the axis formatter.
                    forceGraph.add(new Entry(j * sampleCountToSec, forceList[j]));
                    powerGraph.add(new Entry(j * sampleCountToSec, powerList[j]));
                }
                forceGraphList.add(forceGraph);
                powerGraphList.add(powerGraph);
                seriesTitles.add(Workout.sensorTypeToString(mContext, sensorType));
                colorList.add(getSensorColorByType(sensorType));
            }
        }

        // Shared setup for both charts: the description sits 8 dp in and 14 dp down, with an 8 dp
        // extra top offset above the plot.
        for (LineChart lineChart : chartArrayForSetup) {
            LineChartPlotter.lineChartInit(lineChart);
            lineChart.getLegend().setEnabled(true);
            lineChart.getDescription().setEnabled(true);
            lineChart.getDescription().setPosition(8 * getResources().getDimensionPixelSize(R.dimen.one_dp), 14 * getResources().getDimensionPixelSize(R.dimen.one_dp));
            lineChart.setExtraTopOffset(8 * getResources().getDimensionPixelSize(R.dimen.one_dp));
            XAxis xAxis = lineChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return String.format(Locale.getDefault(), "%.1fs", value);
                }
            });
            lineChart.fitScreen();
            lineChart.invalidate();
        }
        Description forceDescription = forceChart.getDescription();
        forceDescription.setText(getString(R.string.Force));
        Description powerDescription = powerChart.getDescription();
        powerDescription.setText(getString(R.string.Power));
        boolean animate = true;
        // Data is set last, after axis formatting, through LineChartPlotter with the shared titles
        // and colours.
        LineChartPlotter.setLineChartDataSet(forceChart, forceGraphList, seriesTitles, colorList, true, true, animate);
        LineChartPlotter.setLineChartDataSet(powerChart, powerGraphList, seriesTitles, colorList, true, true, animate);
    }

    /**
     * Indexes the resource colour array by sensor type; a type outside it, and any type while the
     * array is still empty, draws white.
     */
    private int getSensorColorByType(int sensorType) {
        if (sensorType >= 0 && sensorType < sensorTypeColors.length) {
            return sensorTypeColors[sensorType];
        } else {
            return Color.WHITE;
        }
    }

    /**
     * Builds force data directly as filled cubic lines with the same sensor filter as
     * setupForceAndPowerChart, taking the x step from the workout each time; the description's
     * styling is posted 100 ms after the first invalidate.
     */
    private void setupForceChart(LineChart chart) {
        LineData forceChartData = new LineData();
        for (int i = 0; i < forceLists.size(); i++) {
            int sensorId = forceLists.keyAt(i);
            if (mWorkout.getSensorIdType().get(sensorId, 999) < 10) {
                int sensorType = mWorkout.getSensorTypeById(sensorId);
                if (sensorType == Workout.SensorType.HEAD && mWorkout.isHeadFake() ||
                        sensorType == Workout.SensorType.TORSO && mWorkout.isTorsoFake())
                    continue;
                int[] forceList = forceLists.valueAt(i);
                ArrayList<Entry> forceGraph = new ArrayList<>();
                for (int j = 0; j < forceList.length; j++) {
                    float force = forceList[j];
                    forceGraph.add(new Entry(j * (mWorkout.getSamplingPeriodMillis() / 1000f), force));
                }
                LineDataSet forceSet = new LineDataSet(forceGraph, Workout.sensorTypeToString(mContext, sensorType));
                forceSet.setColor(getSensorColorByType(sensorType));
                forceSet.setDrawValues(false);
                forceSet.setFillColor(getSensorColorByType(sensorType));
                forceSet.setFillAlpha(128);
                forceSet.setDrawFilled(true);
                forceSet.setLineWidth(1f);
                forceSet.setDrawCircles(false);
                forceSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                forceChartData.addDataSet(forceSet);
            }
        }

        chart.setData(forceChartData);
        chart.fitScreen();
        chart.setExtraTopOffset(8 * getResources().getDimensionPixelSize(R.dimen.one_dp));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend legend = chart.getLegend();
        legend.setTextColor(Color.WHITE);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setDrawInside(true);
        legend.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);

        YAxis leftVerticalAxis = chart.getAxisLeft();
        leftVerticalAxis.setTextColor(Color.WHITE);
        leftVerticalAxis.setAxisLineWidth(1.5f);
        leftVerticalAxis.setAxisLineColor(Color.WHITE);
        leftVerticalAxis.resetAxisMaximum();
        leftVerticalAxis.resetAxisMinimum();

        XAxis xHorizontalAxis = chart.getXAxis();
        xHorizontalAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xHorizontalAxis.setAxisLineColor(Color.WHITE);
        xHorizontalAxis.setTextColor(Color.WHITE);
        xHorizontalAxis.setAxisLineWidth(1.5f);
        xHorizontalAxis.setDrawGridLines(false);
        xHorizontalAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "%.1fs", value);
            }
        });

        chart.setPinchZoom(false);

        chart.setDrawGridBackground(false);

        chart.invalidate();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float centerX = chart.getCenter().getX();
                Description description = chart.getDescription();
                description.setTextSize(14f);
                description.setTextAlign(Paint.Align.LEFT);
                description.setTextColor(Color.WHITE);
                description.setPosition(8 * getResources().getDimensionPixelSize(R.dimen.one_dp), 14 * getResources().getDimensionPixelSize(R.dimen.one_dp));
                description.setText(getString(R.string.Force));
                chart.invalidate();
            }
        }, 100);
        chart.getOnTouchListener();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stroke_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pathTimeView = (RelativeLayout) view.findViewById(R.id.pathVsTimeView);
        pathPositionView = (RelativeLayout) view.findViewById(R.id.pathVsPositionView);

        // The surface views are created in code, not inflated, and enter their containers only
        // when a renderer exists.
        ppGLSurfaceView = new HandGLSurfaceView(mContext);
        ptGLSurfaceView = new HandGLSurfaceView(mContext);

        forceChart = (LineChart) view.findViewById(R.id.force_chart);
        powerChart = (LineChart) view.findViewById(R.id.power_chart);

        textViewStrokeIndex = (TextView) view.findViewById(R.id.stroke_index);

        chartArray = new LineChart[]{forceChart, powerChart};

        textViewStrokeIndex.setText(getString(R.string.stroke_d, strokeIndex + 1));
        // Only the six-argument factory hands over the summaries; without them one stroke is named.
        if (strokeSummariesJsonArray != null && strokeIndex + 1 < strokeSummariesJsonArray.length()) {
            textViewStrokeIndex.setText(getString(R.string.stroke_d_d, strokeIndex + 1, strokeIndex + 2));
        } else {
            textViewStrokeIndex.setText(getString(R.string.stroke_d, strokeIndex + 1));
        }

        // Same availability tests as onCreate plus a negative detailLength; the back-stack pop
        // then runs 500 ms later on mHandler.
        if ((strokesJsonArray == null || strokesJsonArray.length() <= strokeIndex) &&
                (strokeDetailsJsonArray == null || detailOffset < 0 || detailOffset >= strokeDetailsJsonArray.length() || detailLength < 0)) {
            Toast.makeText(mContext, "Stroke not found.", Toast.LENGTH_LONG).show();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fm.popBackStackImmediate();
                }
            }, 500);
        } else {
            ActivityManager activityManager =
                    (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

            if (activityManager != null) {
                // Check if the system supports OpenGL ES 3.0.
                final ConfigurationInfo configurationInfo =
                        activityManager.getDeviceConfigurationInfo();

                boolean supportsEs3 = configurationInfo.reqGlEsVersion >= 0x30000;

                // Both views get their EGL setup before any renderer exists; only ptGLSurfaceView
                // has rotation turned off.
                if (supportsEs3) {
                    ppGLSurfaceView.setEGLContextClientVersion(3);
                    ppGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                    ppGLSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
                    ptGLSurfaceView.setEGLContextClientVersion(3);
                    ptGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
                    ptGLSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);

                    ptGLSurfaceView.setRotationEnabled(false);

                    new InitRendererTask().execute();
                } else {
                    // Without ES 3 no renderer is built, so setPathTimeViewEnabled and
                    // setPathPositionViewEnabled never attach the surface views.
                    Log.e(TAG, ", version:" + String.format("0x%X", configurationInfo.reqGlEsVersion));
                }
            }

            // The charts are built and aligned even when the hand views are unavailable.
            setupForceAndPowerChart();
            tidyAxis();

            // Each chart is given the other one through CoupleChartGestureListener.
            forceChart.setOnChartGestureListener(new CoupleChartGestureListener(forceChart, new Chart[]{powerChart}));
            powerChart.setOnChartGestureListener(new CoupleChartGestureListener(powerChart, new Chart[]{forceChart}));

            // Two posts run in order: all four panels hide, then only the force chart returns,
            // with tidyAxis queued behind that change, so the first screen shows the force chart
            // alone.
            mHandler.post(() -> {
                forceChart.setVisibility(View.GONE);
                powerChart.setVisibility(View.GONE);
                pathTimeView.setVisibility(View.GONE);
                pathPositionView.setVisibility(View.GONE);
            });

            mHandler.post(() -> {
                forceChart.setVisibility(View.VISIBLE);
                mHandler.post(() -> tidyAxis());
            });
        }

        // Called without a null check, so the host must implement
        // WorkoutChartActivityInteractionListener.
        workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_play_arrow));

        // FPS
        final TextView txtFps = (TextView) view.findViewById(R.id.fps);
        txtFps.setVisibility(View.GONE); // gone in normal cases
        // The FPS text refreshes every second while the view lasts, even while the label is
        // hidden.
        fpsHandler = new Handler();
        fpsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ppRenderer != null) {
                    String fpsStr = String.valueOf(ppRenderer.getFps());
                    txtFps.setText(fpsStr);
                }
                fpsHandler.postDelayed(this, 1000);
            }
        }, 1000);

        // Selecting a chart point moves the hand-view highlight to that time; clearing the
        // selection removes the hand highlights and the other chart's highlight.
        forceChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                seekToSec(forceChart, e.getX());
            }

            @Override
            public void onNothingSelected() {
                cancelSeek(forceChart);
            }
        });

        powerChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                seekToSec(powerChart, e.getX());
            }

            @Override
            public void onNothingSelected() {
                cancelSeek(powerChart);
            }
        });
    }

    /**
     * Passing null clears both charts; a chart passed in is left alone, since its own selection
     * was just cleared.
     */
    private void cancelSeek(LineChart fromWhichChart) {
        ppGLSurfaceView.setHighLightIndex(-1);
        ptGLSurfaceView.setHighLightIndex(-1);
        if (fromWhichChart != forceChart) forceChart.highlightValue(null);
        if (fromWhichChart != powerChart) powerChart.highlightValue(null);
    }

    /**
     * Index to seconds: index 25 at 0.02 s gives 0.5, and both charts highlight that x in the data
     * set whose index is sensorID.
     */
    private void seekToIndex(int idx) {
        float xValue = idx * sampleCountToSec;
        ppGLSurfaceView.setHighLightIndex(idx);
        ptGLSurfaceView.setHighLightIndex(idx);
        forceChart.highlightValue(xValue, sensorID);
        powerChart.highlightValue(xValue, sensorID);
    }

    /**
     * Seconds back to a sample index by truncation, e.g. 0.51 / 0.02 gives 25; only the hand views
     * move.
     */
    private void seekToSec(LineChart fromWhichChart, float xValue) {
        int idx = (int) (xValue / sampleCountToSec);
        ppGLSurfaceView.setHighLightIndex(idx);
        ptGLSurfaceView.setHighLightIndex(idx);
    }

    /**
     * getView() is null before the view exists and after it is destroyed, so a late task callback
     * does nothing then.
     */
    private void showProgressBarPP(boolean visible) {
        final View v = getView();
        if (v != null) {
            v.findViewById(R.id.progress_bar_pp).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void showProgressBarPT(boolean visible) {
        final View v = getView();
        if (v != null) {
            v.findViewById(R.id.progress_bar_pt).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = (Activity) context;
        if (context instanceof WorkoutChartActivityInteractionListener) {
            workoutChartActivityInteractionListener = (WorkoutChartActivityInteractionListener) context;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Playback steps and the FPS refresh update this view and the activity, so they end here.
        mHandler.removeCallbacksAndMessages(null);
        fpsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        workoutChartActivityInteractionListener = null;
    }

    /**
     * Toggles only the force chart, without realigning axes.
     */
    @Override
    public void onSideBtn1Clicked(View view, boolean onSelected) {
        forceChart.setVisibility(onSelected ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSideBtn2Clicked(View view, boolean onSelected) {
        setPathTimeViewEnabled(onSelected);
    }

    @Override
    public void onSideBtn3Clicked(View view, boolean onSelected) {
    }

    /**
     * Showing attaches ptGLSurfaceView only if it has a renderer and no parent, then reapplies the
     * angle; before InitRendererTask ends, onPostExecute attaches it instead. Hiding removes it
     * only from this container.
     */
    private void setPathTimeViewEnabled(boolean enabled) {
        pathTimeView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            if (ptGLSurfaceView.getParent() == null && ptGLSurfaceView.getRenderer() != null) {
                pathTimeView.addView(ptGLSurfaceView);
                changeViewAngle(currentViewAngle);
            }
        } else {
            if (ptGLSurfaceView.getParent() == pathTimeView) {
                pathTimeView.removeView(ptGLSurfaceView);
            }
        }
    }

    /**
     * Same attach and detach rules as setPathTimeViewEnabled, for ppGLSurfaceView in
     * pathPositionView.
     */
    private void setPathPositionViewEnabled(boolean enabled) {
        pathPositionView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            if (ppGLSurfaceView.getParent() == null && ppGLSurfaceView.getRenderer() != null) {
                pathPositionView.addView(ppGLSurfaceView);
                changeViewAngle(currentViewAngle);
            }
        } else {
            if (ppGLSurfaceView.getParent() == pathPositionView) {
                pathPositionView.removeView(ppGLSurfaceView);
            }
        }
    }

    /**
     * Stepping back makes the span cover the previous stroke and the current one: offset of stroke
     * i-1, length through the end of stroke i. E.g. previous at 60 with length 40 and current at
     * 100 with length 40 give 100 - 60 + 40 = 80 samples from 60; if the current summary lacks
     * either key, only the previous length is used.
     */
    @Override
    public void onBtnPrevClicked(View view, boolean onSelected) {
        if (isPlaying) {
            return;
        }
        if (strokeDetailsJsonArray != null) { // New format
            if (strokeIndex > 0) { // Check boundary
                try {
                    JSONObject strokeSummaryJsonObject = strokeSummariesJsonArray.optJSONObject(strokeIndex - 1);
                    if (strokeSummaryJsonObject != null) {
                        int offset = strokeSummaryJsonObject.optInt("strokeDetailOffset");
                        int length = strokeSummaryJsonObject.optInt("strokeDetailLength");
                        strokeSummaryJsonObject = strokeSummariesJsonArray.optJSONObject(strokeIndex);
                        if (strokeSummaryJsonObject != null && strokeSummaryJsonObject.has("strokeDetailOffset") && strokeSummaryJsonObject.has("strokeDetailLength")) {
                            length = strokeSummaryJsonObject.optInt("strokeDetailOffset") - offset + strokeSummaryJsonObject.optInt("strokeDetailLength");
                        }
                        setLengthIndexStrokeInterval(lengthIndex, strokeIndex - 1, offset, length);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else { // Old format
            // Old format stays on the first stroke when already there.
            setLengthStrokeIndex(lengthIndex, strokeIndex > 0 ? strokeIndex - 1 : strokeIndex);
        }
    }

    @Override
    public void onBtnPlayClicked(View view, boolean onSelected) {
        if (isPlaying) {
            pauseStroke();
        } else {
            playStroke();
        }
    }

    /**
     * Forward step with the same two-stroke span: offset of stroke i+1, length through stroke i+2
     * when it exists. E.g. 100 with length 40 and 140 with length 50 give 140 - 100 + 50 = 90. At
     * the last summary nothing happens.
     */
    @Override
    public void onBtnNextClicked(View view, boolean onSelected) {
        if (isPlaying) {
            return;
        }
        if (strokeDetailsJsonArray != null) { // New format
            if (strokeIndex < strokeSummariesJsonArray.length() - 1) { // Check boundary
                try {
                    JSONObject strokeSummaryJsonObject = strokeSummariesJsonArray.optJSONObject(strokeIndex + 1);
                    if (strokeSummaryJsonObject != null) {
                        int offset = strokeSummaryJsonObject.optInt("strokeDetailOffset");
                        int length = strokeSummaryJsonObject.optInt("strokeDetailLength");
                        strokeSummaryJsonObject = null;
                        if (strokeIndex + 2 < strokeSummariesJsonArray.length()) {
                            strokeSummaryJsonObject = strokeSummariesJsonArray.optJSONObject(strokeIndex + 2);
                            if (strokeSummaryJsonObject != null && strokeSummaryJsonObject.has("strokeDetailOffset") && strokeSummaryJsonObject.has("strokeDetailLength")) {
                                length = strokeSummaryJsonObject.optInt("strokeDetailOffset") - offset + strokeSummaryJsonObject.optInt("strokeDetailLength");
                            }
                        }
                        setLengthIndexStrokeInterval(lengthIndex, strokeIndex + 1, offset, length);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        } else { // Old format
            // Old format stays on the last stroke when already there.
            setLengthStrokeIndex(lengthIndex, strokeIndex < strokesJsonArray.length() - 1 ? strokeIndex + 1 : strokeIndex);
        }
    }

    @Override
    public void onSideviewClicked(View view, boolean onSelected) {
        // Each view button stores the angle first, so a later attach restores it.
        currentViewAngle = ViewAngle.SIDE;
        changeViewAngle(currentViewAngle);
    }

    @Override
    public void onTopviewClicked(View view, boolean onSelected) {
        currentViewAngle = ViewAngle.TOP;
        changeViewAngle(currentViewAngle);
    }

    @Override
    public void onFrontViewClicked(View view, boolean onSelected) {
        currentViewAngle = ViewAngle.FRONT;
        changeViewAngle(currentViewAngle);
    }

    /**
     * ppGLSurfaceView only changes camera; ptGLSurfaceView also switches to the HandGraphType of
     * that angle, so its graph type follows the angle.
     */
    private void changeViewAngle(ViewAngle viewAngle) {
        switch (viewAngle) {
            case SIDE:
                ppGLSurfaceView.sideView();
                ptGLSurfaceView.sideView();
                ptGLSurfaceView.setHandGraphType(HandRenderer.HandGraphType.PATH_TIME_SIDE);
                break;
            case TOP:
                ppGLSurfaceView.topView();
                ptGLSurfaceView.topView();
                ptGLSurfaceView.setHandGraphType(HandRenderer.HandGraphType.PATH_TIME_TOP);
                break;
            case FRONT:
                ppGLSurfaceView.frontView();
                ptGLSurfaceView.frontView();
                ptGLSurfaceView.setHandGraphType(HandRenderer.HandGraphType.PATH_TIME_FRONT);
                break;
        }
    }

    /**
     * Finds the largest left offset among the charts and gives it to all, keeping their other
     * offsets; e.g. left offsets 40 and 55 both become 55, so both plot areas start at the same x.
     */
    private void tidyAxis() {
        float maxOffsetLeft = 0;
        for (Chart c : chartArray) {
            if (c != null && c.getViewPortHandler() != null && c.getViewPortHandler().offsetLeft() > maxOffsetLeft) {
                maxOffsetLeft = c.getViewPortHandler().offsetLeft();
            }
        }
        for (Chart c : chartArray) {
            if (c != null && c.getViewPortHandler() != null) {
                if (c instanceof BarChart) {
                    BarChart tempChart = (BarChart) c;
                    ViewPortHandler vph = tempChart.getViewPortHandler();
                    tempChart.setViewPortOffsets(maxOffsetLeft, vph.offsetTop(), vph.offsetRight(), vph.offsetBottom());
                    tempChart.invalidate();
                } else if (c instanceof LineChart) {
                    LineChart tempChart = (LineChart) c;
                    ViewPortHandler vph = tempChart.getViewPortHandler();
                    tempChart.setViewPortOffsets(maxOffsetLeft, vph.offsetTop(), vph.offsetRight(), vph.offsetBottom());
                    tempChart.invalidate();
                }
            }
        }
    }

}
