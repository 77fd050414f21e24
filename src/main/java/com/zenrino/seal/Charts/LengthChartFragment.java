/*
 * Shows one lap ("length") of a workout as force and power line charts over time, a bar chart of
 * per-stroke amplitude for each sensor, and an optional 3D path view. onCreate takes the workout
 * from SystemHelper and parses the lap's JSON, either as separate summary and detail arrays or as
 * one legacy strokes array. getChartData turns that JSON into per-sensor series, and the setup
 * methods build the charts from those series. setLengthIdx repeats the parse and rebuild when the
 * prev or next button changes the lap. Playback, chart taps and the 3D view share currentFrame and
 * a single Handler, so clearing that Handler cancels every scheduled frame at once. Tapping a bar
 * asks the hosting activity to zoom to that stroke.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zenrino.seal.ChartSelectViewFragment;
import com.zenrino.seal.Helper.LineChartPlotter;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.Lap;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host activity calls the ChartFragmentListener methods below for its prev, next, play, side
 * and view-angle buttons.
 */
public class LengthChartFragment extends Fragment implements WorkoutChartActivity.ChartFragmentListener {
    private static final String TAG = "LengthChartFragment";
    private static final String ARG_WORKOUT = "arg_workout";
    /**
     * Bundle key for the zero-based lap index; newInstance puts nothing else into the arguments.
     */
    private static final String ARG_LENGTHIDX = "arg_lengthidx";
    /**
     * Set in onCreate from SystemHelper.retrieveWorkout(), not from the fragment arguments.
     */
    private Workout mWorkout;
    /**
     * Zero-based index into mWorkout.getLapList(); the on-screen label adds 1.
     */
    private int mLengthIndex = 0;
    /**
     * Keyed by sensor and holding one int per sample. In the newer format the key is the sensor's
     * position inside each detail element; in the legacy format it is the sensor type read from
     * the stroke summary. powerLists is only filled for the newer format.
     */
    private SparseArray<int[]> forceLists , powerLists;
    /**
     * Maps a sensor to the amplitude of each of its strokes. The newer format clones this map from
     * the Lap; the legacy format computes it in getChartDataV1.
     */
    private SparseArray<ArrayList<Integer>> strokeLengthLists;
    /**
     * Single-series fallback, drawn by setupStrokeLengthChart only when strokeLengthLists is null.
     */
    private ArrayList<Integer> strokeLengthList;

    private LineChart forceChart, powerChart;
    private BarChart strokeLengthChart;
    private RelativeLayout pathPositionView;
    /**
     * Created in onViewCreated but added to pathPositionView only once it has a renderer.
     */
    private HandGLSurfaceView ppGLSurfaceView;
    /**
     * Built off the main thread by InitRendererTask. It stays null without OpenGL ES 3, for a
     * legacy lap, or until the task finishes.
     */
    private HandRenderer ppRenderer;
    private TextView textViewLengthIndex;
    /**
     * Legacy format: one object per stroke, each holding a "strokeSummary" object and a
     * "strokeDetails" sample array.
     */
    private JSONArray strokesJsonArray = null;
    /**
     * Indexed first by sensor id and then by stroke index. Each object may carry
     * strokeDetailOffset and strokeDetailLength, which point into strokeDetailsJsonArray.
     */
    private JSONArray strokeSummariesJsonArray = null;
    /**
     * Each element is handled as one time sample holding one array per sensor. Its index times
     * sampleCountToSec gives the x value in seconds, and playback highlights one element per
     * frame.
     */
    private JSONArray strokeDetailsJsonArray = null;
    /**
     * Slot 0 tracks the force chart's side button and slot 1 the stroke-length chart's. Only the
     * force chart shows at start.
     */
    private boolean[] sideBtnState = {true, false, false};
    /**
     * Kept so the 3D view gets the same angle back whenever it is attached again or receives new
     * data.
     */
    private StrokeChartFragment.ViewAngle currentViewAngle = StrokeChartFragment.ViewAngle.SIDE;
    private Context mContext;
    /**
     * Empty until onCreate loads the resource; getSensorColorByType returns white for any type
     * outside this array.
     */
    int[] sensorTypeColors = new int[] {};
    /**
     * Set in onAttach only when the context implements the interface.
     */
    private WorkoutChartActivityInteractionListener workoutChartActivityInteractionListener;
    /**
     * Its order (force, power, stroke length) matches dialog indices 0 to 2. Index 3 is the path
     * view, which is not a Chart, so it is handled separately wherever chartArray is indexed.
     */
    private Chart[] chartArray;
    /**
     * Seconds per sample. onCreate replaces it with samplingPeriodMillis/1000, so a 20 ms period
     * gives 0.02 and sample 50 sits at 1.0 s.
     */
    private float sampleCountToSec = 0.02F;
    /**
     * Attaches the GL view to pathPositionView when the back stack returns to two entries. It
     * detaches the view while a StrokeChartFragment entry is on top, and only acts when the path
     * view is visible.
     */
    FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            FragmentManager f = getParentFragmentManager();

            if (f.getBackStackEntryCount() == 2) {
                if (pathPositionView.getVisibility()==View.VISIBLE && ppGLSurfaceView.getParent()==null && ppGLSurfaceView.getRenderer()!=null) {
                    pathPositionView.addView(ppGLSurfaceView);
                }
            } else {
                String backStackName = f.getBackStackEntryAt(f.getBackStackEntryCount()-1).getName();
                if (backStackName!=null && backStackName.equals(StrokeChartFragment.class.getName())) {
                    if (pathPositionView.getVisibility()==View.VISIBLE && ppGLSurfaceView.getParent()==pathPositionView) {
                        pathPositionView.removeView(ppGLSurfaceView);
                    }
                }
            }
        }
    };

    /**
     * Receives the choices made in the dialog opened by onBtnViewClick. Chart indices follow
     * chartArray, and index 3 means the path view.
     */
    ChartSelectViewFragment.ChartViewSelectedListener chartViewSelectedListener = new ChartSelectViewFragment.ChartViewSelectedListener() {
        @Override
        public void onChartSelected(int index, boolean checked) {
            if (index<chartArray.length) {
                chartArray[index].setVisibility(checked ? View.VISIBLE : View.GONE);
            } else if (index==3) {
                pathPositionView.setVisibility(checked ? View.VISIBLE : View.GONE);
                setPathPositionViewEnabled(checked);
            }
            // Showing or hiding a chart changes which left offsets count, so the axes are
            // realigned.
            tidyAxis();
        }

        @Override
        public void onSensorTypeForChartSelected(int index, boolean[] checked) {
            // checked[i] applies to data set i, which is the same order onBtnViewClick used when
            // it read getDataSetLabels().
            if (index<chartArray.length) for (int i=0;i<checked.length;i++) {
                if (chartArray[index] instanceof BarChart) {
                    ((BarChart) chartArray[index]).getData().getDataSets().get(i).setVisible(checked[i]);
                } else if (chartArray[index] instanceof LineChart) {
                    ((LineChart) chartArray[index]).getData().getDataSets().get(i).setVisible(checked[i]);
                }
            }

            if (index<chartArray.length) chartArray[index].invalidate();
            // For the path view, checked[j] is written to the j-th key of the renderer's
            // visibility map. That is the same ascending key order onBtnViewClick used to build
            // the labels.
            if (index==3) {
                for (int i = 0; i < ppRenderer.getSensorTypeVisible().size(); i++) {
                    for (int j = 0; j < checked.length; j++) {
                        SparseBooleanArray visible = ppRenderer.getSensorTypeVisible();
                        visible.put(visible.keyAt(j), checked[j]);
                    }
                }
            }
        }
    };
    /**
     * Set while playback frames are queued on mHandler; pauseStroke and setLengthIdx clear it.
     */
    private boolean isPlaying = false;
    private boolean isPaused = false;
    /**
     * Dividing the sampling period by 0.5 doubles the frame delay, so playback runs at half real
     * time. For example, a 20 ms period gives one frame every 40 ms.
     */
    private final float playSpeed = 0.5f;
    /**
     * Sample index that playback starts from. Playback frames and line-chart taps move it, so a
     * new play resumes at the tapped or paused sample.
     */
    private int currentFrame = 0;
    /**
     * One Handler carries the playback frames, the deferred view setup and the delayed bar-chart
     * description, so removeCallbacksAndMessages(null) drops all of them.
     */
    private Handler mHandler;

    public LengthChartFragment() {
        // Required empty constructor
    }

    /**
     * Only the lap index travels in the arguments; the workout itself is read from SystemHelper in
     * onCreate.
     */
    public static LengthChartFragment newInstance(int lengthIdx) {
        LengthChartFragment fragment = new LengthChartFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LENGTHIDX,lengthIdx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first, because everything later in the lifecycle posts to it.
        mHandler = new Handler();
        // Without arguments no workout is read and the series containers stay null.
        if (getArguments() != null) {
            mWorkout = SystemHelper.retrieveWorkout();
            // Converts the sampling period to seconds per sample, for example 10 ms to 0.01.
            sampleCountToSec = mWorkout.getSamplingPeriodMillis()/1000f;
            mLengthIndex = getArguments().getInt(ARG_LENGTHIDX);
            forceLists = new SparseArray<>();
            powerLists = new SparseArray<>();
            strokeLengthLists = new SparseArray<>();
            strokeLengthList = new ArrayList<>();
            try {
                Lap lap = mWorkout.getLapList().get(mLengthIndex);
                String strokeJSONStr = lap.getStrokesJSONstr();
                String strokeSummariesJsonStr = lap.getStrokeSummariesJsonStr();
                String strokeDetailsJsonStr = lap.getStrokeDetailsJsonStr();
                // The newer format is used when both summaries and details exist. Otherwise the
                // legacy strokes string is parsed. If neither exists, every array stays null and
                // getChartData produces empty series.
                if (strokeSummariesJsonStr!=null && strokeDetailsJsonStr!=null) {
                    strokeSummariesJsonArray = new JSONArray(strokeSummariesJsonStr);
                    strokeDetailsJsonArray = new JSONArray(strokeDetailsJsonStr);
                } else if (strokeJSONStr!=null) {
                    strokesJsonArray = new JSONArray(strokeJSONStr);
                }
            } catch (Exception e) {
                Log.e(TAG,e.getMessage());
            }
            getChartData();
        }
        // Removed again in onDestroy.
        getParentFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        // Loaded after getChartData, but the charts are not built until onViewCreated, so the
        // colors are ready when they are needed.
        sensorTypeColors = getResources().getIntArray(R.array.sensor_type_colors);
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        getParentFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
        // Playback frames still pending would touch a fragment that has left its activity.
        mHandler.removeCallbacksAndMessages(null);
    };

    /**
     * Returns four rows. Rows 0 to 2 hold each chart's data-set visibility, and row 3 holds the
     * renderer's visibility in ascending key order, defaulting to true. Row 3 is empty while there
     * is no renderer. This feeds the dialog and also carries visibility across the rebuild in
     * setLengthIdx.
     */
    private boolean[][] getSensorTypeSelected() {
        boolean[][] sensorTypeSelected = new boolean[4][];
        for (int i=0;i<chartArray.length;i++) {
            Chart chart = chartArray[i];
            sensorTypeSelected[i] = new boolean[chart.getData().getDataSetCount()];
            for (int j = 0; j < sensorTypeSelected[i].length; j++) {
                sensorTypeSelected[i][j] = chart.getData().getDataSetByIndex(j).isVisible();
            }
        }
        if (ppRenderer!=null) {
            SparseBooleanArray visible = ppRenderer.getSensorTypeVisible();
            sensorTypeSelected[3] = new boolean[visible.size()];
            for (int i = 0; i < visible.size(); i++) {
                sensorTypeSelected[3][i] = visible.get(visible.keyAt(i),true);
            }
        } else {
            sensorTypeSelected[3] = new boolean[0];
        }
        return sensorTypeSelected;
    }

    /**
     * Builds matching arrays of titles, visibility flags, sensor labels and selections for the
     * four entries. It then adds the dialog to content_frame on the back stack, with its callbacks
     * going to chartViewSelectedListener.
     */
    @Override
    public void onBtnViewClick() {
        String[] chartTitles = new String[] {
                getString(R.string.Force),
                getString(R.string.Power),
                getString(R.string.Stroke_Amplitude),
                getString(R.string.path_vs_position)
        };
        boolean[] selectArray = new boolean[] {
                forceChart.getVisibility()==View.VISIBLE,
                powerChart.getVisibility()==View.VISIBLE,
                strokeLengthChart.getVisibility()==View.VISIBLE,
                pathPositionView.getVisibility()==View.VISIBLE
        };
        String[][] sensorTypeLabels = new String[4][];
        for (int i=0;i<chartArray.length;i++) {
            Chart chart = chartArray[i];
            sensorTypeLabels[i] = chart.getData().getDataSetLabels();
        }
        if (ppRenderer != null) {
            SparseBooleanArray visible = ppRenderer.getSensorTypeVisible();
            sensorTypeLabels[3] = new String[visible.size()];
            for (int i = 0; i < visible.size(); i++) {
                // Labels for the path view follow the renderer's map keys, so label i matches
                // keyAt(i) in onSensorTypeForChartSelected.
                int sensorType = visible.keyAt(i);

                sensorTypeLabels[3][i] = Workout.sensorTypeToString(mContext, sensorType);
            }
        } else {
            sensorTypeLabels[3] = new String[0];
        }

        ChartSelectViewFragment chartSelectDialog = ChartSelectViewFragment.newInstance(
                chartTitles,
                sensorTypeLabels,
                selectArray,
                getSensorTypeSelected()
        );
        chartSelectDialog.setEnterTransition(new Slide(Gravity.END));
        chartSelectDialog.setListener(chartViewSelectedListener);
        getParentFragmentManager().beginTransaction()
                .add(R.id.content_frame, chartSelectDialog, ChartSelectViewFragment.class.getSimpleName())
                .addToBackStack(ChartSelectViewFragment.class.getSimpleName())
                .commit();
    }

    public int getLengthIndex() {
        return mLengthIndex;
    }

    /**
     * Playback is stopped first because its queued frames index the samples of the lap being left.
     * currentFrame goes back to 0 so the new lap plays from its start.
     */
    public void setLengthIdx(int lengthIndex) {
        if (isPlaying) {
            isPlaying = false;
            Context c = getContext();
            if (c!=null) workoutChartActivityInteractionListener.setBtnPlayIcon(
                    ContextCompat.getDrawable(c, R.drawable.ic_play_arrow));
            mHandler.removeCallbacksAndMessages(null);
            currentFrame = 0;
        }
        this.mLengthIndex = lengthIndex;
        textViewLengthIndex.setText(getString(R.string.length_d, mLengthIndex+1));
        // Only the arrays of the lap shown now may stay: a legacy lap or a failed parse leaves none.
        strokeSummariesJsonArray = null; strokeDetailsJsonArray = null; strokesJsonArray = null;
        try {
            Lap lap = mWorkout.getLapList().get(mLengthIndex);
            String strokeJSONStr = lap.getStrokesJSONstr();
            String strokeSummariesJsonStr = lap.getStrokeSummariesJsonStr();
            String strokeDetailsJsonStr = lap.getStrokeDetailsJsonStr();
            if (strokeSummariesJsonStr!=null && strokeDetailsJsonStr!=null) {
                strokeSummariesJsonArray = new JSONArray(strokeSummariesJsonStr);
                strokeDetailsJsonArray = new JSONArray(strokeDetailsJsonStr);
            } else if (strokeJSONStr!=null) {
                strokesJsonArray = new JSONArray(strokeJSONStr);
            }
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }
        // Rebuilds the series for the new lap before the charts are set up again.
        getChartData();
        // Read before the setup calls, because they replace every data set and each new one starts
        // out visible.
        boolean[][] sensorTypeSelected = getSensorTypeSelected();
        // The visibility map is cloned before it is handed to the surface view. Until
        // InitRendererTask has built the renderer (or without OpenGL ES 3) there is none to keep.
        SparseBooleanArray visibleTypes = ppRenderer != null ? ppRenderer.getSensorTypeVisible().clone() : null;

        setupForceAndPowerChart();
        setupStrokeLengthChart(strokeLengthChart);
        // A legacy lap has no details for the 3D view, which then shows none.
        JSONArray details = strokeDetailsJsonArray != null ? strokeDetailsJsonArray : new JSONArray();
        ppGLSurfaceView.setData(details, 0, details.length(), 0, mWorkout.getSensorTypeArray(), visibleTypes);
        tidyAxis();

        // Reapplies the saved choices. Indices are bounds-checked because the new lap can have
        // fewer sensors or charts than the saved rows.
        for (int i=0;i<sensorTypeSelected.length;i++) {
            if (i>=chartArray.length) continue;
            for (int j = 0; j < sensorTypeSelected[i].length; j++) {
                if (j>=chartArray[i].getData().getDataSetCount()) continue;
                chartArray[i].getData().getDataSetByIndex(j).setVisible(sensorTypeSelected[i][j]);
            }
        }
    }

    /**
     * Empties all series and then fills them from whichever JSON format the current lap has. With
     * no parsed JSON, every series stays empty and the charts draw nothing.
     */
    private void getChartData() {
        forceLists.clear();powerLists.clear();strokeLengthList.clear();strokeLengthLists.clear();
        if (strokeSummariesJsonArray!=null && strokeDetailsJsonArray!=null) {
            // The Lap supplies the amplitudes in this format; a clone of its map is stored here.
            strokeLengthLists = mWorkout.getLapList().get(mLengthIndex).getStrokeLengthLists(mWorkout.getSensorIdType()).clone();
            getChartDataV2();
        } else if (strokesJsonArray!=null) {
            getChartDataV1();
        }
    }

    /**
     * For each sample element, reads value 0 of each sensor array as force and value 7 as power.
     * Arrays are created on the first sighting of a sensor position, sized to the number of
     * elements. For example, element 3 holding two sensor arrays sets forceLists.get(0)[3] and
     * forceLists.get(1)[3]. Elements where a sensor is missing leave its slot at 0.
     */
    private void getChartDataV2() {
        for (int strokeIdx=0;strokeIdx< strokeDetailsJsonArray.length();strokeIdx++) {
            JSONArray strokeDetail = strokeDetailsJsonArray.optJSONArray(strokeIdx);
            if (strokeDetail==null) continue;
            for (int sensorIdx=0;sensorIdx<strokeDetail.length();sensorIdx++) {
                JSONArray sensorData = strokeDetail.optJSONArray(sensorIdx);
                // Sensor arrays with fewer than 7 values are skipped, leaving that sample at 0.
                if (sensorData==null || sensorData.length()<7) continue;
                if (forceLists.indexOfKey(sensorIdx)<0) {
                    int[] newForceList = new int[strokeDetailsJsonArray.length()];
                    forceLists.put(sensorIdx, newForceList);
                }
                forceLists.get(sensorIdx)[strokeIdx] = sensorData.optInt(0);

                if (powerLists.indexOfKey(sensorIdx)<0) {
                    int[] newPowerList = new int[strokeDetailsJsonArray.length()];
                    powerLists.put(sensorIdx, newPowerList);
                }
                powerLists.get(sensorIdx)[strokeIdx] = sensorData.optInt(7);
            }
        }
    }

    /**
     * Walks the legacy strokes. Force samples of all strokes are appended, in order, into one list
     * per sensor type, so the force line runs through the whole lap. Each stroke adds one
     * amplitude to strokeLengthLists, and the lists are then copied into int arrays in forceLists.
     */
    private void getChartDataV1() {
        int max = 0;
        int min;
        SparseArray<ArrayList<Integer>> forceListsWithDup = new SparseArray<>();
        for (int i=0;i<strokesJsonArray.length();i++) {
            JSONObject stroke = strokesJsonArray.optJSONObject(i);
            if (stroke == null) continue;
            JSONObject strokeSummary = stroke.optJSONObject("strokeSummary");
            if (strokeSummary == null) continue;
            JSONArray strokeDetails = stroke.optJSONArray("strokeDetails");
            if (strokeDetails == null) continue;

            JSONArray sensorData = strokeSummary.optJSONArray("sensorData");
            if (sensorData == null) continue;
            // A legacy summary names one sensor type, read from sensorData[0] with 0 as the
            // default, so the loop below runs once per stroke.
            int[] sensorTypeId = new int[] {sensorData.optInt(0, 0)};
            ArrayList<Integer> sensorTypeIds = new ArrayList<>();
            for (int st:sensorTypeId) sensorTypeIds.add(st);

            for (int sensorType : sensorTypeIds) {
                if (forceListsWithDup.indexOfKey(sensorType)<0) {
                    ArrayList<Integer> newForceListDup = new ArrayList<>();
                    forceListsWithDup.put(sensorType, newForceListDup);
                }
                // max and min restart at 0 for each stroke, so 0 always lies inside the range. For
                // values 3, 9 and 5 the amplitude is 9 - 0 = 9, and for -4 and 6 it is 6 - (-4) =
                // 10.
                max = 0; min = 0;
                for (int j=0;j<strokeDetails.length();j++) {
                    JSONArray sample = strokeDetails.optJSONArray(j);
                    if (sample ==null) continue;
                    forceListsWithDup.get(sensorType).add(sample.optInt(0, 0));
                    int value = sample.optInt(6, 0);
                    if (value>max) max=value;
                    if (value<min) min=value;
                }
                if (strokeLengthLists.get(sensorType)==null) strokeLengthLists.put(sensorType, new ArrayList<Integer>());
                strokeLengthLists.get(sensorType).add(max-min);
            }
        }
        // Copies each boxed list into a plain int[], which is the form setupForceAndPowerChart
        // reads.
        for (int i=0;i< forceListsWithDup.size();i++) {
            int sensorType = forceListsWithDup.keyAt(i);
            ArrayList<Integer> array = forceListsWithDup.get(sensorType);
            int[] newArray = new int[array.size()];
            for (int j=0;j<array.size();j++) {
                newArray[j] = array.get(j);
            }
            forceLists.put(sensorType,newArray);
        }
        Log.d(TAG, strokeLengthLists.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_length_chart, container, false);
    }

    /**
     * Finds the chart views, starts the renderer task when the device reports OpenGL ES 3, builds
     * the charts and links their gestures. It then defers the initial visibility to posted tasks.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        forceChart = view.findViewById(R.id.forceChart);
        powerChart = view.findViewById(R.id.powerChart);
        strokeLengthChart = view.findViewById(R.id.strokeLengthChart);
        pathPositionView = view.findViewById(R.id.pathVsPositionView);
        ppGLSurfaceView = new HandGLSurfaceView(mContext);

        chartArray = new Chart[]{forceChart, powerChart, strokeLengthChart};

        textViewLengthIndex = view.findViewById(R.id.length_index);
        textViewLengthIndex.setText(getString(R.string.length_d, mLengthIndex+1));

        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean supportsEs3 = false;
        if (activityManager != null) {
            ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
            // ConfigurationInfo packs the major version into the upper 16 bits, so this test
            // accepts ES 3.0 and higher.
            supportsEs3 = configurationInfo.reqGlEsVersion >= 0x30000;
        }

        if (supportsEs3) {
            ppGLSurfaceView.setEGLContextClientVersion(3);
            // Asks for 8-bit red, green, blue and alpha, a 16-bit depth buffer and no stencil
            // buffer.
            ppGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            ppGLSurfaceView.getHolder().setFormat(PixelFormat.RGBA_8888);
            // Without ES 3 no renderer is ever set, so setPathPositionViewEnabled never attaches
            // the GL view.
            new InitRendererTask(this).execute();
        }
        setupForceAndPowerChart();
        setupStrokeLengthChart(strokeLengthChart);
        tidyAxis();
        // The line charts pass their gestures to a CoupleChartGestureListener together with the
        // other two charts. The bar chart gets no such listener here.
        forceChart.setOnChartGestureListener(new CoupleChartGestureListener(forceChart, new Chart[]{powerChart, strokeLengthChart}));
        powerChart.setOnChartGestureListener(new CoupleChartGestureListener(powerChart, new Chart[]{forceChart, strokeLengthChart}));
        registerChartValueSelectedListener();

        //hide other charts
        mHandler.post(() -> {
            for (Chart chart : chartArray) chart.setVisibility(View.GONE);
            pathPositionView.setVisibility(View.GONE);
        });
        mHandler.post(() -> {
            forceChart.setVisibility(View.VISIBLE);
        });
        mHandler.post(this::tidyAxis);
        workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_play_arrow));
    }

    /**
     * Maps the remembered angle to the matching camera call on the GL view.
     */
    private void changeViewAngle(StrokeChartFragment.ViewAngle viewAngle) {
        switch (viewAngle) {
            case SIDE:
                ppGLSurfaceView.sideView();
                break;
            case TOP:
                ppGLSurfaceView.topView();
                break;
            case FRONT:
                ppGLSurfaceView.frontView();
                break;
        }
    }

    /**
     * The GL view is added only when it has no parent and already has a renderer. The angle is
     * reapplied after adding it. The view is removed only if pathPositionView is its current
     * parent.
     */
    private void setPathPositionViewEnabled(boolean isEnabled) {
        pathPositionView.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

        if (isEnabled) {
            if (ppGLSurfaceView.getParent() == null && ppGLSurfaceView.getRenderer() != null) {
                pathPositionView.addView(ppGLSurfaceView);
                changeViewAngle(currentViewAngle);
            }
        } else {
            if (ppGLSurfaceView.getParent() == pathPositionView)
                pathPositionView.removeView(ppGLSurfaceView);
        }
    }

    /**
     * Queues one task per sample from currentFrame to the last sample. Sample startIndex+k runs
     * after k*delay, so with a 20 ms period and a start of 10, sample 12 shows at 80 ms. A final
     * task clears the highlights and resets to frame 0. A legacy lap has no details, so nothing is
     * queued and isPlaying stays false.
     */
    public void playStroke() {
        if (isPlaying) return;
        int delay = (int) (mWorkout.getSamplingPeriodMillis()/playSpeed);
        final int startIndex = currentFrame;
        if (strokeDetailsJsonArray!=null) {
            isPlaying = true;
            workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_pause));
            for (int i=startIndex;i<strokeDetailsJsonArray.length();i++) {
                final int idx = i;
                mHandler.postDelayed(() -> {
                    currentFrame = idx;
                    seekToIndex(idx);
                }, (i-startIndex)*delay);
            }
            mHandler.postDelayed(() -> {
                cancelSeek(null);
                isPlaying=false;
                currentFrame = 0;
                workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_play_arrow));
            }, (strokeDetailsJsonArray.length()-startIndex)*delay);
        }
    }

    /**
     * Drops every queued frame while currentFrame keeps the last shown sample, so the next play
     * resumes there. mHandler is shared, so any other pending task on it is dropped as well.
     */
    private void pauseStroke() {
        if (!isPlaying) return;
        isPlaying = false;
        mHandler.removeCallbacksAndMessages(null);
        workoutChartActivityInteractionListener.setBtnPlayIcon(getResources().getDrawable(R.drawable.ic_play_arrow));
    }

    /**
     * Does nothing once the fragment has no view.
     */
    private void showProgressBarPP(boolean show) {
        View v = getView();
        if (v!=null) {
            View pb = v.findViewById(R.id.progress_bar_pp);
            pb.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Bar taps are routed to mOnChartValueSelectedListener; the unregister method below detaches
     * them.
     */
    public void registerChartValueSelectedListener() {
        if (strokeLengthChart !=null) strokeLengthChart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);
    }

    public void unregisterChartValueSelectedListener() {
        if (strokeLengthChart !=null) strokeLengthChart.setOnChartValueSelectedListener(null);
    }

    private OnChartValueSelectedListener mOnChartValueSelectedListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            if (strokeSummariesJsonArray !=null) {
                // The bar's data set index selects the sensor of strokeLengthLists, whose id is
                // the row of strokeSummariesJsonArray, and the bar's x is the stroke index within
                // that row. This relies on no sensor of strokeLengthLists being left out of the bars.
                int sensorId = strokeLengthLists.keyAt(h.getDataSetIndex());
                int index = (int) h.getX();

                JSONArray strokeSummaries = strokeSummariesJsonArray.optJSONArray(sensorId);
                if (strokeSummaries == null) return;
                JSONObject strokeSummary = strokeSummaries.optJSONObject(index);
                if (strokeSummary == null || !strokeSummary.has("strokeDetailOffset") || !strokeSummary.has("strokeDetailLength"))
                    return;

                int strokeDetailOffset = strokeSummary.optInt("strokeDetailOffset");
                int strokeDetailLength = strokeSummary.optInt("strokeDetailLength");

                // Extends the span to the end of the next stroke. For offset 100 with the next
                // stroke at offset 140 and length 45, the length becomes 140 - 100 + 45 = 85. For
                // the last stroke the length stays as stored.
                int nextStart = index+1;
                if (nextStart <strokeSummaries.length()) {
                    JSONObject nextStrokeSummary = strokeSummaries.optJSONObject(nextStart);
                    if (nextStrokeSummary!=null && nextStrokeSummary.has("strokeDetailOffset") && nextStrokeSummary.has("strokeDetailLength")) {
                        int nextStrokeDetailOffset = nextStrokeSummary.optInt("strokeDetailOffset");
                        int nextStrokeDetailLength = nextStrokeSummary.optInt("strokeDetailLength");
                        strokeDetailLength = nextStrokeDetailOffset - strokeDetailOffset + nextStrokeDetailLength;
                    }
                }
                workoutChartActivityInteractionListener.zoomToStroke(mLengthIndex,sensorId, strokeSummaries, index, strokeDetailOffset, strokeDetailLength);
            } else {
                // A legacy lap has no summaries, so only the bar's x, the stroke index, is passed
                // on.
                workoutChartActivityInteractionListener.zoomToStroke(mLengthIndex, (int) e.getX());
            }
        }

        @Override
        public void onNothingSelected() {
            //Nothing
        }
    };

    /**
     * Builds one bar series per sensor from strokeLengthLists, or a single series from
     * strokeLengthList when the map is null. It then styles the axes and hooks the bar and line
     * chart selection listeners.
     */
    private void setupStrokeLengthChart(BarChart chart) {
        BarData barData = new BarData();
        if(strokeLengthLists !=null) {
            for (int i = 0; i< strokeLengthLists.size(); i++) {
                int sensorId = strokeLengthLists.keyAt(i);
                // Sensors with no id-type entry fall back to 999, so they are skipped along with
                // any id type of 10 or more. Placeholder head and torso sensors are skipped too.
                if (mWorkout.getSensorIdType().get(sensorId,999)>=10)
                    continue;
                int sensorType = mWorkout.getSensorTypeById(sensorId);
                if (sensorType == Workout.SensorType.HEAD && mWorkout.isHeadFake()
                || sensorType == Workout.SensorType.TORSO && mWorkout.isTorsoFake()) continue;

                int colorOfSensorType = getSensorColorByType(sensorType);
                String description = (Workout.sensorTypeToString(mContext, sensorType));
                ArrayList<BarEntry> entries = new ArrayList<>();
                ArrayList<Integer> strokeLengths = strokeLengthLists.valueAt(i);
                for (int j = 0; j < strokeLengths.size(); j++) {
                    float value = strokeLengths.get(j);
                    entries.add(new BarEntry(j, value));
                }

                BarDataSet barDataSet = new BarDataSet(entries, description);
                barDataSet.setColor(colorOfSensorType);
                barDataSet.setDrawValues(false);
                barData.addDataSet(barDataSet);
            }
            // The width is divided by the full map size, skipped sensors included. For three
            // sensors each bar is 0.3 wide, and groupBars with a 0.1 group space makes each group
            // 3 × 0.3 + 0.1 = 1.0, one x unit per stroke.
            barData.setBarWidth(0.9f/ strokeLengthLists.size());
            chart.setData(barData);
            // Grouping is only needed when there are at least two series to place side by side.
            if (strokeLengthLists.size()>1) {
                chart.groupBars(0.0f, 0.1f, 0.0f);
            }
        } else if(strokeLengthList !=null){
            ArrayList<BarEntry> entries = new ArrayList<>();
            for (int i = 0; i<strokeLengthList.size(); i++) {
                float value = strokeLengthList.get(i);
                entries.add(new BarEntry(i,value));
            }
            BarDataSet barDataSet = new BarDataSet(entries, "");
            barDataSet.setColor(ContextCompat.getColor(mContext, R.color.paceLine));
            barDataSet.setDrawValues(false);
            barData.addDataSet(barDataSet);
            barData.setBarWidth(0.98f);
            chart.setData(barData);
        }

        chart.fitScreen();
        // one_dp converts dp to pixels, so this reserves 80 dp at the top of the chart.
        chart.setExtraTopOffset(80* getResources().getDimensionPixelSize(R.dimen.one_dp));

        chart.getAxisRight().setEnabled(false);

        chart.getLegend().setTextColor(Color.WHITE);
        chart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        chart.getLegend().setDrawInside(true);
        chart.getLegend().setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisLineWidth(1.5f);
        leftAxis.setAxisLineColor(Color.WHITE);
        leftAxis.setDrawGridLines(false);
        leftAxis.resetAxisMaximum();
        leftAxis.resetAxisMinimum();
        leftAxis.setAxisMinimum(0);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineWidth(1.5f);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        // Labels are centered under each group, and the formatter adds 1 so that stroke index 0
        // reads "1".
        xAxis.setCenterAxisLabels(true);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int)(value+1));
            }
        });

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        chart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);

        chart.invalidate();
        // The description is styled 100 ms later through mHandler, so a pause or a lap change
        // inside that window drops it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chart.getCenter().getX();
                chart.getDescription().setTextSize(14f);
                chart.getDescription().setTextColor(Color.WHITE);
                chart.getDescription().setTextAlign(Paint.Align.LEFT);
                chart.getDescription().setPosition(8* getResources().getDimensionPixelSize(R.dimen.one_dp), 14* getResources().getDimensionPixelSize(R.dimen.one_dp));
                chart.getDescription().setText(getString(R.string.Stroke_Amplitude_cm));
                chart.invalidate();
            }
        }, 100);

        // Tapping a line chart moves currentFrame to the tapped sample, so playback resumes from
        // there. Clearing the selection also clears the other chart's highlight and the GL
        // highlight. The listeners are set again each time the bar chart is rebuilt.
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
    };

    /**
     * Index -1 clears the GL highlight. The sender's own highlight is left to the chart that sent
     * it, and a null sender clears both charts.
     */
    private void cancelSeek(LineChart sender) {
        ppGLSurfaceView.setHighLightIndex(-1);
        if (sender!=forceChart) {
            forceChart.highlightValue(null);
        }
        if (sender!=powerChart) {
            powerChart.highlightValue(null);
        }
    }

    /**
     * Converts a sample index to seconds, for example 50 × 0.02 = 1.0 s. It then highlights that x
     * in the first data set of both line charts and the same sample in the 3D view.
     */
    private void seekToIndex(int idx) {
        float sec = idx*sampleCountToSec;
        Log.d(TAG,"seek to i="+idx+", t="+sec);
        ppGLSurfaceView.setHighLightIndex(idx);
        forceChart.highlightValue(sec,0);
        powerChart.highlightValue(sec,0);
    }

    /**
     * The inverse of seekToIndex, truncating the result: 1.03 s / 0.02 = 51.5 becomes sample 51.
     * Only the GL highlight and currentFrame change; the other line chart is not highlighted.
     */
    private void seekToSec(LineChart sender, float sec) {
        int idx = (int) (sec/sampleCountToSec);
        Log.d(TAG,"seek to i="+idx+", t="+sec);
        currentFrame = idx;
        ppGLSurfaceView.setHighLightIndex(idx);
    }

    private void setupLineChart(LineChart chart, String yAxisTitle) {
        float extraTopOffsetDp = 8f;
        chart.setExtraTopOffset(extraTopOffsetDp* getResources().getDimensionPixelSize(R.dimen.one_dp));

        chart.getAxisRight().setEnabled(false);

        chart.getLegend().setTextColor(Color.WHITE);
        chart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        chart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        chart.getLegend().setDrawInside(true);
        chart.getLegend().setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisLineWidth(1.5f);
        leftAxis.setAxisLineColor(Color.WHITE);
        leftAxis.resetAxisMaximum();
        leftAxis.resetAxisMinimum();

        XAxis bottomAxis = chart.getXAxis();
        bottomAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        bottomAxis.setAxisLineColor(Color.WHITE);
        bottomAxis.setTextColor(Color.WHITE);
        bottomAxis.setAxisLineWidth(1.5f);
        bottomAxis.setDrawGridLines(false);
        bottomAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.format(Locale.getDefault(), "%.1fs", value);
            }
        });

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.getDescription().setTextSize(14f);
        chart.getDescription().setTextColor(Color.WHITE);
        chart.getDescription().setTextAlign(Paint.Align.LEFT);
        chart.getDescription().setPosition(8* getResources().getDimensionPixelSize(R.dimen.one_dp), 14* getResources().getDimensionPixelSize(R.dimen.one_dp));
        chart.getDescription().setText(yAxisTitle);
    }

    /**
     * Builds matching lists of entries, names and colors for each sensor that passes the same
     * filters as the bar chart. Each list gives one force series and one power series. Sample j
     * sits at x = j × period/1000, so sample 25 at a 20 ms period lands at 0.5 s.
     */
    private void setupForceAndPowerChart() {
        ArrayList<ArrayList<Entry>> allForceEntries = new ArrayList<>();
        ArrayList<ArrayList<Entry>> allPowerEntries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < forceLists.size(); i++) {
            int sensorId = forceLists.keyAt(i);
            if (mWorkout.getSensorIdType().get(sensorId,999)>=10)
                continue;
            int sensorType = mWorkout.getSensorTypeById(sensorId);
            if(sensorType == Workout.SensorType.HEAD && mWorkout.isHeadFake()
            || sensorType == Workout.SensorType.TORSO && mWorkout.isTorsoFake()) continue;

            int[] forceList = forceLists.valueAt(i);
            // Legacy laps carry no power, which then reads as 0.
            int[] powerList = powerLists.get(sensorId, new int[forceList.length]);

            ArrayList<Entry> forceEntries = new ArrayList<>();
            ArrayList<Entry> powerEntries = new ArrayList<>();
            for (int j = 0; j < forceList.length; j++) {
                forceEntries.add(new Entry(j*(mWorkout.getSamplingPeriodMillis()/1000f), forceList[j]));
                powerEntries.add(new Entry(j*(mWorkout.getSamplingPeriodMillis()/1000f), powerList[j]));
            }
            allForceEntries.add(forceEntries);
            allPowerEntries.add(powerEntries);
            names.add(Workout.sensorTypeToString(mContext, sensorType));
            colors.add(getSensorColorByType(sensorType));
        }

        LineChart[] lineCharts = new LineChart[]{forceChart, powerChart};
        // Each chart is initialised by LineChartPlotter before the legend, description and x
        // formatter are set, and its data is set last.
        for (LineChart lineChart : lineCharts) {
            LineChartPlotter.lineChartInit(lineChart);
            lineChart.getLegend().setEnabled(true);
            lineChart.getDescription().setEnabled(true);
            lineChart.getDescription().setPosition(8* getResources().getDimensionPixelSize(R.dimen.one_dp), 14* getResources().getDimensionPixelSize(R.dimen.one_dp));
            lineChart.setExtraTopOffset(8* getResources().getDimensionPixelSize(R.dimen.one_dp));
            XAxis xAxis = lineChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return String.format(Locale.getDefault(),"%.1fs",value);
                }
            });
            lineChart.fitScreen();
            lineChart.invalidate();
        }
        forceChart.getDescription().setText(getString(R.string.Force));
        powerChart.getDescription().setText(getString(R.string.Power));

        LineChartPlotter.setLineChartDataSet(forceChart, allForceEntries, names, colors, true,true,true);
        LineChartPlotter.setLineChartDataSet(powerChart, allPowerEntries, names, colors, true,true,true);
    }

    /**
     * Returns white for negative types and for any type beyond the loaded colors, including the
     * case where sensorTypeColors is still empty.
     */
    private int getSensorColorByType(int sensorType) {
        return (sensorType<0 || sensorType>=sensorTypeColors.length) ? Color.WHITE : sensorTypeColors[sensorType];
    }

    /**
     * The context is stored for building views and renderers. The activity listener stays null
     * when the context does not implement it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        if (context instanceof WorkoutChartActivityInteractionListener) {
            workoutChartActivityInteractionListener = (WorkoutChartActivityInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns the field itself, so the host sees later changes made by the side buttons.
     */
    public boolean[] getSideBtnState() {
        return sideBtnState;
    }

    /**
     * Side button 1 toggles the force chart and button 2 the stroke-length chart. Each realigns
     * the axes and records the state; button 3 does nothing here.
     */
    @Override
    public void onSideBtn1Clicked(View v, boolean isChecked) {
        forceChart.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        tidyAxis();
        sideBtnState[0] = isChecked;
    }

    @Override
    public void onSideBtn2Clicked(View v, boolean isChecked) {
        strokeLengthChart.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        tidyAxis();
        sideBtnState[1] = isChecked;
    }

    @Override
    public void onSideBtn3Clicked(View v, boolean isChecked) {
    }

    /**
     * Stays at lap 0 when already there, but still rebuilds that lap through setLengthIdx.
     */
    @Override
    public void onBtnPrevClicked(View v, boolean isOn) {
        setLengthIdx(mLengthIndex>0 ? mLengthIndex-1 : mLengthIndex);
    }

    @Override
    public void onBtnPlayClicked(View v, boolean isOn) {
        if (isPlaying) pauseStroke();
        else playStroke();
    }

    @Override
    public void onBtnNextClicked(View v, boolean isOn) {
        // Stays on the last lap when already there.
        setLengthIdx(mLengthIndex < mWorkout.getLapList().size()-1 ? mLengthIndex+1 : mLengthIndex);
    }

    /**
     * The angle is stored before it is applied so that it survives when the GL view is attached
     * again.
     */
    @Override
    public void onSideviewClicked(View v, boolean isChecked) {
        currentViewAngle = StrokeChartFragment.ViewAngle.SIDE;
        changeViewAngle(currentViewAngle);
    }

    @Override
    public void onTopviewClicked(View v, boolean isChecked) {
        currentViewAngle = StrokeChartFragment.ViewAngle.TOP;
        changeViewAngle(currentViewAngle);
    }

    @Override
    public void onFrontViewClicked(View v, boolean isChecked) {
        currentViewAngle = StrokeChartFragment.ViewAngle.FRONT;
        changeViewAngle(currentViewAngle);
    }

    /**
     * Builds the HandRenderer on a background thread and attaches it on the main thread. The
     * fragment is held through a WeakReference so the task does not keep it reachable.
     */
    private static class InitRendererTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<LengthChartFragment> selfRef;
        /**
         * Filled in the background pass; its density is used when the renderer is set in
         * onPostExecute.
         */
        private final DisplayMetrics displayMetrics = new DisplayMetrics();

        private InitRendererTask(LengthChartFragment self) {
            selfRef = new WeakReference<>(self);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            selfRef.get().showProgressBarPP(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LengthChartFragment self = selfRef.get();

            Activity a = self.getActivity();
            if (a!=null) {
                a.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                if (self.strokeDetailsJsonArray!=null) {
                    self.ppRenderer = new HandRenderer(a,
                            HandRenderer.HandGraphType.PATH_POSITION_ANIM_ONLY,
                            self.strokeDetailsJsonArray,
                            0,
                            self.strokeDetailsJsonArray.length(),
                            self.mWorkout.getSensorTypeArray());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            LengthChartFragment self = selfRef.get();
            // No renderer is built for a legacy lap, nor once the fragment has left its activity.
            if (self.ppRenderer == null) {
                self.showProgressBarPP(false);
                return;
            }
            // GLSurfaceView accepts setRenderer only once, so the renderer is set only if none is
            // set yet.
            if (self.ppGLSurfaceView.getRenderer()==null) self.ppGLSurfaceView.setRenderer(self.ppRenderer,displayMetrics.density);
            self.ppGLSurfaceView.initScaleGestureDetector(self.mContext);
            // A view that already has a parent cannot be added to another one, so it is detached
            // from any earlier parent first.
            if (self.ppGLSurfaceView.getParent() != null) {
                ((ViewGroup) self.ppGLSurfaceView.getParent()).removeView(self.ppGLSurfaceView);
            }
            self.pathPositionView.addView(self.ppGLSurfaceView);
            // A null visibility map is passed here, unlike setLengthIdx, which passes a copy of
            // the renderer's current map.
            self.ppGLSurfaceView.setData(self.strokeDetailsJsonArray, 0, self.strokeDetailsJsonArray.length(), 0, self.mWorkout.getSensorTypeArray(),null);
            self.changeViewAngle(self.currentViewAngle);
            self.showProgressBarPP(false);
        }
    }

    /**
     * Finds the widest left offset among the charts and applies it to all of them, keeping each
     * chart's other offsets. For offsets of 40, 55 and 48 px, every chart gets 55 px, so the
     * y-axes and x positions line up. After this call the charts keep these fixed offsets instead
     * of computing their own.
     */
    private void tidyAxis() {
        float yAxisWidth = 0;
        //align all charts to the widest left offset
        for (Chart chart: chartArray) {
            if (chart==null || chart.getViewPortHandler()==null) continue;
            if (chart.getViewPortHandler().offsetLeft()>yAxisWidth) {
                yAxisWidth = chart.getViewPortHandler().offsetLeft();
            }
        }
        for (Chart chart: chartArray) {
            if (chart==null || chart.getViewPortHandler()==null) continue;
            if (chart instanceof BarChart) {
                BarChart barChart = (BarChart) chart;
                ViewPortHandler viewPortHandler = barChart.getViewPortHandler();
                barChart.setViewPortOffsets(yAxisWidth, viewPortHandler.offsetTop(), viewPortHandler.offsetRight(), viewPortHandler.offsetBottom());
                barChart.invalidate();
            } else if (chart instanceof LineChart) {
                LineChart lineChart = (LineChart) chart;
                ViewPortHandler viewPortHandler = lineChart.getViewPortHandler();
                lineChart.setViewPortOffsets(yAxisWidth, viewPortHandler.offsetTop(), viewPortHandler.offsetRight(), viewPortHandler.offsetBottom());
                lineChart.invalidate();
            }
        }
    }
}
