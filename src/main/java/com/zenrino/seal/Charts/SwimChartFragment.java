/*
 * Shows one workout's per-lap swim metrics as four stacked bar charts: force, power, stroke length
 * and pace. onCreate takes the workout from SystemHelper and folds each lap's sensor data into
 * per-sensor arrays indexed by lap. onViewCreated turns these arrays into bar data sets, one per
 * sensor except on the pace chart, and draws every bar as a level line through
 * LevelBarChartRenderer. Each chart gets a CoupleChartGestureListener holding the other three
 * charts, and tidyAxis gives all four the same left offset so their lap columns line up. Charts
 * are shown or hidden from the activity's side buttons or from a ChartSelectViewFragment dialog,
 * and tapping a bar passes that lap to the activity's zoomToLength.
 */
package com.zenrino.seal.Charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.zenrino.seal.ChartSelectViewFragment;
import com.zenrino.seal.Helper.SystemHelper;
import com.zenrino.seal.LocalDatabase.Lap;
import com.zenrino.seal.LocalDatabase.SensorData;
import com.zenrino.seal.LocalDatabase.Workout;
import com.zenrino.seal.OnFragmentInteractionListener;
import com.zenrino.seal.R;

import java.util.ArrayList;

/**
 * Of the WorkoutChartActivity callbacks, only the three side-button callbacks and onBtnViewClick
 * change anything here; the view and playback callbacks have empty bodies.
 */
public class SwimChartFragment extends Fragment implements WorkoutChartActivity.ChartFragmentListener {
    private final static String TAG = SwimChartFragment.class.getSimpleName();
    // Arguments
    private final static String ARG_WORKOUT = "arg_workout";

    // State variable: checked side buttons, as the charts shown at start (force and pace)
    private boolean[] sideBtnState = new boolean[]{true, false, true};

    /**
     * Set in onAttach, which runs before onCreate, so the Toast in onCreate and the data set
     * labels built later can use it.
     */
    private Context mContext;
    private FragmentManager fragmentManager;
    private Workout mWorkout;

    /**
     * Created in onCreate on the main thread. Posting to it defers axis widening, visibility
     * changes and offset alignment until after the work already queued, such as the current layout
     * pass.
     */
    private Handler mHandler;
    private WorkoutChartActivityInteractionListener workoutChartActivityInteractionListener;
    private OnFragmentInteractionListener onFragmentInteractionListener;

    /**
     * Each field refers to the view of the same name found in onViewCreated; all four are null
     * until then.
     */
    private BarChart paceChart, forceChart, powerChart, strokeLengthChart;
    /**
     * The order is force, power, stroke length, pace. This order is the chart index used by
     * onBtnViewClick and by the dialog callbacks, so it must match the chartNames array there.
     */
    private BarChart[] chartArray;
    /**
     * Holds one pace value per lap, taken from Lap.getPace with the pool length. It stays null
     * when onCreate finds no workout.
     */
    private double[] paceList;
    /**
     * Keyed by sensor id, with one int slot per lap, so a sensor that has no data in a lap keeps 0
     * in that slot. All three SparseArrays receive the same keys at the same time, so index i
     * names the same sensor in each of them.
     */
    private SparseArray<int[]> forceLists;
    private SparseArray<int[]> powerLists;
    private SparseArray<int[]> strokeLengthLists;

    /**
     * Stays empty until onCreate loads R.array.sensor_type_colors, so getSensorColorByType returns
     * white for every type before that.
     */
    int[] sensorTypeColors = new int[0];

    public SwimChartFragment() {
        // Required empty public constructor
    }

    /**
     * Sets an empty argument bundle. onCreate only checks that arguments exist and then takes the
     * workout from SystemHelper, not from the bundle.
     */
    public static SwimChartFragment newInstance() {
        SwimChartFragment fragment = new SwimChartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent manager is used both to pop this fragment when no workout exists and to add
        // the chart selection dialog.
        fragmentManager = getParentFragmentManager();
        mHandler = new Handler();

        forceLists = new SparseArray<>();
        powerLists = new SparseArray<>();
        strokeLengthLists = new SparseArray<>();

        if (getArguments() != null) {
            mWorkout = SystemHelper.retrieveWorkout();
            // With no workout the fragment pops itself and returns early, which leaves paceList
            // null and sensorTypeColors empty.
            if (mWorkout == null) {
                Toast.makeText(mContext, "Workout not found.", Toast.LENGTH_LONG).show();
                fragmentManager.popBackStackImmediate();
                return;
            }
            // Sized by lap count, so an array index equals the lap index, and that index later
            // becomes the bar's x value.
            paceList = new double[mWorkout.getLapList().size()];
            for (int lapIndex = 0; lapIndex < mWorkout.getLapList().size(); lapIndex++) {
                Lap lap = mWorkout.getLapList().get(lapIndex);
                for (SensorData sensorData : lap.getSensorData()) {
                    // The first time a sensor id is seen, its arrays are created in all three
                    // maps, which keeps their key sets identical.
                    if (forceLists.indexOfKey(sensorData.getId()) < 0) {
                        forceLists.put(sensorData.getId(), new int[mWorkout.getLapList().size()]);
                    }
                    if (powerLists.indexOfKey(sensorData.getId()) < 0) {
                        powerLists.put(sensorData.getId(), new int[mWorkout.getLapList().size()]);
                    }
                    if (strokeLengthLists.indexOfKey(sensorData.getId()) < 0) {
                        strokeLengthLists.put(sensorData.getId(), new int[mWorkout.getLapList().size()]);
                    }
                    // Power and force are written for every sensor entry of the lap. If a lap
                    // listed the same sensor id twice, the later entry would win.
                    powerLists.get(sensorData.getId())[lapIndex] = sensorData.getAvgPower();
                    forceLists.get(sensorData.getId())[lapIndex] = sensorData.getAvgForce();

                    // Stroke lengths for this sensor come from a per-lap map built with the
                    // workout's id-to-type table. A sensor with no list there keeps 0 for this
                    // lap.
                    ArrayList<Integer> strokeLengths = lap.getStrokeLengthLists(mWorkout.getSensorIdType()).get(sensorData.getId());
                    if (strokeLengths != null) {
                        int totalLength = 0;
                        for (Integer val : strokeLengths) {
                            totalLength += val;
                        }
                        // The average is rounded to the nearest int. For example, lengths 30, 31
                        // and 33 sum to 94, and 94/3 = 31.33 is stored as 31. An empty list gives
                        // 0.0/0 = NaN, which Math.round turns into 0.
                        strokeLengthLists.get(sensorData.getId())[lapIndex] = (int) Math.round((double) totalLength / strokeLengths.size());
                    }
                }
                paceList[lapIndex] = lap.getPace(mWorkout.getPoolLength());
            }
        }
        // Loaded after the lap loop, and skipped by the early return when there is no workout.
        sensorTypeColors = getResources().getIntArray(R.array.sensor_type_colors);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_swim_chart, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup graph
        forceChart = view.findViewById(R.id.forceChart);
        powerChart = view.findViewById(R.id.powerChart);
        strokeLengthChart = view.findViewById(R.id.strokeLengthChart);
        paceChart = view.findViewById(R.id.paceChart);

        chartArray = new BarChart[]{forceChart, powerChart, strokeLengthChart, paceChart};

        // The data, renderer and axes are set up here before the gesture listeners below are
        // attached and before any tidyAxis call reads the viewport offsets.
        setupForceAndPowerChart();
        setupPaceChart(paceChart);
        setupStrokeLengthChart(strokeLengthChart);

        // The value-selected listeners are added here and removed again in onDetach.
        registerChartValueSelectedListener();

        // Set up mutual listener across graphs
        // Must call after setupXChart()
        forceChart.setOnChartGestureListener(new CoupleChartGestureListener(forceChart, new Chart[]{powerChart, strokeLengthChart, paceChart}));
        // Each chart's listener holds the other three charts, so all four stay coupled whichever
        // chart is touched.
        powerChart.setOnChartGestureListener(new CoupleChartGestureListener(powerChart, new Chart[]{forceChart, strokeLengthChart, paceChart}));
        strokeLengthChart.setOnChartGestureListener(new CoupleChartGestureListener(strokeLengthChart, new Chart[]{forceChart, powerChart, paceChart}));
        paceChart.setOnChartGestureListener(new CoupleChartGestureListener(paceChart, new Chart[]{forceChart, powerChart, strokeLengthChart}));

        // Hide all charts first
        mHandler.post(()->{
            // The three posted tasks run in order on the main looper. First all charts are hidden,
            // then force and pace are shown to match the initial sideBtnState, and then offsets
            // are aligned for the new layout.
            forceChart.setVisibility(View.GONE);
            powerChart.setVisibility(View.GONE);
            strokeLengthChart.setVisibility(View.GONE);
            paceChart.setVisibility(View.GONE);
        });

        // Then show only the force and pace charts
        mHandler.post(()->{
            forceChart.setVisibility(View.VISIBLE);
            paceChart.setVisibility(View.VISIBLE);
        });

        // Posted after the visibility tasks, so tidyAxis measures the charts that are shown at
        // start.
        mHandler.post(this::tidyAxis);
    }

    @Override
    public void onBtnViewClick() {
        // The names, visibility states and data set lists all follow chartArray order, so the
        // chart index the dialog reports back maps straight onto chartArray.
        String[] chartNames = new String[]{
                getString(R.string.Force),
                getString(R.string.Power),
                getString(R.string.Stroke_Amplitude),
                getString(R.string.Pace)
        };
        boolean[] chartStates = new boolean[]{
                forceChart.getVisibility() == View.VISIBLE,
                powerChart.getVisibility() == View.VISIBLE,
                strokeLengthChart.getVisibility() == View.VISIBLE,
                paceChart.getVisibility() == View.VISIBLE
        };

        String[][] dataSetNames = new String[4][];
        for (int i = 0; i < 4; i ++) {
            // The labels are the sensor type strings given to each data set in the setup methods.
            dataSetNames[i] = chartArray[i].getData().getDataSetLabels();
        }

        boolean[][] dataSetStates = new boolean[4][];
        for (int i = 0; i < 4; i ++) {
            // Each data set's own visible flag is copied, so the dialog opens with the sensors
            // that are currently drawn.
            dataSetStates[i] = new boolean[chartArray[i].getData().getDataSetCount()];
            for (int j = 0; j < dataSetStates[i].length; j ++) {
                dataSetStates[i][j] = chartArray[i].getData().getDataSetByIndex(j).isVisible();
            }
        }
        // The pace chart gets empty lists, so the dialog offers no per-sensor choice for it. Its
        // only data set has an empty label.
        dataSetNames[3] = new String[]{};
        dataSetStates[3] = new boolean[]{};

        ChartSelectViewFragment chartSelectDialog = ChartSelectViewFragment.newInstance(chartNames, dataSetNames, chartStates, dataSetStates);
        // The dialog slides in from the end edge. It is added to the back stack, so Back removes
        // it.
        Slide slide=new Slide(Gravity.END);
        chartSelectDialog.setEnterTransition(slide);
        chartSelectDialog.setListener(chartViewSelectedListener);
        fragmentManager.beginTransaction()
                .add(R.id.content_frame, chartSelectDialog, ChartSelectViewFragment.class.getSimpleName())
                .addToBackStack(ChartSelectViewFragment.class.getSimpleName())
                .commit();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-align the chart axes once the layout has settled
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after resume, by which point the charts have been measured again, so
                // the left offsets it compares are current.
                tidyAxis();
            }
        }, 100);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // Each listener is kept only when the host implements it; otherwise it stays null.
        if (context instanceof WorkoutChartActivityInteractionListener) {
            workoutChartActivityInteractionListener = (WorkoutChartActivityInteractionListener) context;
        }
        if (context instanceof OnFragmentInteractionListener) {
            onFragmentInteractionListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity listener and the chart value listeners are cleared together, because
        // onValueSelected calls the activity listener.
        workoutChartActivityInteractionListener = null;
        unregisterChartValueSelectedListener();
    }

    /**
     * All four charts share one listener, so a tap on any chart reaches the same zoom call.
     */
    public void registerChartValueSelectedListener() {
        forceChart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);
        powerChart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);
        strokeLengthChart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);
        paceChart.setOnChartValueSelectedListener(mOnChartValueSelectedListener);
    }

    public void unregisterChartValueSelectedListener() {
        forceChart.setOnChartValueSelectedListener(null);
        powerChart.setOnChartValueSelectedListener(null);
        strokeLengthChart.setOnChartValueSelectedListener(null);
        paceChart.setOnChartValueSelectedListener(null);
    }

    ChartSelectViewFragment.ChartViewSelectedListener chartViewSelectedListener = new ChartSelectViewFragment.ChartViewSelectedListener() {
        @Override
        public void onChartSelected(int chartIndex, boolean selected) {
            // chartIndex follows chartArray order. tidyAxis then realigns the left offsets,
            // because the set of shown charts has changed.
            chartArray[chartIndex].setVisibility(selected ? View.VISIBLE : View.GONE);
            tidyAxis();
        }

        @Override
        public void onSensorTypeForChartSelected(int chartIndex, boolean[] types) {
            for (int i = 0; i < types.length; i ++) {
                // types[i] applies to data set i, in the order the setup methods added them, which
                // is one per sensor that passed their filter.
                chartArray[chartIndex].getData().getDataSets().get(i).setVisible(types[i]);
            }
            // invalidate is needed because changing a data set's visible flag does not redraw the
            // chart by itself.
            chartArray[chartIndex].invalidate();
        }
    };

    private OnChartValueSelectedListener mOnChartValueSelectedListener = new OnChartValueSelectedListener() {
        @Override
        public void onValueSelected(Entry e, Highlight h) {
            // The entry's x is the 0-based lap index. It is cast to int and passed to
            // zoomToLength.
            workoutChartActivityInteractionListener.zoomToLength((int) e.getX());
        }

        @Override
        public void onNothingSelected() {
        }
    };

    /**
     * Gives the force and power charts their shared look: the level-line renderer, a single left
     * axis, white text, a legend inside the top right, 1-based lap labels and a description in the
     * top left.
     */
    private void initBarChart(BarChart chart, String description) {
        chart.setRenderer(new LevelBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));

        // Also clears any zoom or pan left from an earlier setup of the same chart.
        chart.fitScreen(); // Reset it to original zoom and poisiton

        // The 8 dp of extra top offset leaves room for the description, which is placed 8 dp from
        // the left and 14 dp from the top.
        chart.setExtraTopOffset(getResources().getDimensionPixelSize(R.dimen.one_dp) * 8);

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
        // Reset so the axis bounds are computed from the data. The delayed widening in
        // setupForceAndPowerChart then reads those bounds.
        leftAxis.resetAxisMaximum();
        leftAxis.resetAxisMinimum();

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineWidth(1.5f);
        // Granularity 1 keeps axis labels at whole lap positions, never between two laps.
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Shows lap numbers counting from 1: x 0 gives "1" and x 4.0 gives "5".
                return String.valueOf((int)(value+1));
            }
        });

        chart.getDescription().setTextSize(14);
        chart.getDescription().setTextColor(Color.WHITE);
        chart.getDescription().setTextAlign(Paint.Align.LEFT);
        chart.getDescription().setPosition(getResources().getDimensionPixelSize(R.dimen.one_dp) * 8, getResources().getDimensionPixelSize(R.dimen.one_dp) * 14);
        chart.getDescription().setText(description);

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);

        chart.invalidate();
    }

    /**
     * Builds force and power data in a single pass over the sensors, so both charts get their data
     * sets in the same order and with the same colors.
     */
    private void setupForceAndPowerChart() {
        // init bar charts
        initBarChart(forceChart, getString(R.string.Force));
        initBarChart(powerChart, getString(R.string.Power));

        BarData forceBarData = new BarData();
        BarData powerBarData = new BarData();
        for (int i = 0; i < forceLists.size(); i ++) {
            // powerLists.valueAt(i) below belongs to this same sensor, because both maps hold the
            // same sorted keys.
            int sensorId = forceLists.keyAt(i);
            // A sensor id missing from the id-to-type table reads as 999 and is left out, as is
            // any id mapped to 10 or more.
            if (mWorkout.getSensorIdType().get(sensorId, 999) < 10) {
                int sensorType = mWorkout.getSensorTypeById(sensorId);
                // Head or torso sensors flagged by isHeadFake or isTorsoFake are skipped. The same
                // test is used in setupStrokeLengthChart.
                if ((sensorType == Workout.SensorType.HEAD && mWorkout.isHeadFake())
                        || sensorType == Workout.SensorType.TORSO && mWorkout.isTorsoFake()) {
                    // skip
                } else {
                    int[] forces = forceLists.valueAt(i);
                    int[] powers = powerLists.valueAt(i);
                    ArrayList<BarEntry> forceSet = new ArrayList<>();
                    ArrayList<BarEntry> powerSet = new ArrayList<>();
                    // One entry is added per lap, at x = lap index, with the value stored for that
                    // lap.
                    for (int j = 0; j < forces.length; j ++) {
                        forceSet.add(new BarEntry(j, forces[j]));
                        powerSet.add(new BarEntry(j, powers[j]));
                    }

                    BarDataSet fDataSet = new BarDataSet(forceSet, Workout.sensorTypeToString(mContext, sensorType));
                    BarDataSet pDataSet = new BarDataSet(powerSet, Workout.sensorTypeToString(mContext, sensorType));


                    fDataSet.setBarBorderWidth(1.75f);
                    fDataSet.setColor(getSensorColorByType(sensorType));
                    fDataSet.setDrawValues(false);
                    forceBarData.addDataSet(fDataSet);

                    pDataSet.setBarBorderWidth(1.75f);
                    pDataSet.setColor(getSensorColorByType(sensorType));
                    pDataSet.setDrawValues(false);
                    powerBarData.addDataSet(pDataSet);
                }
            }
        }
        // A width of 0.98 of one x unit leaves a small gap between neighbouring laps.
        forceBarData.setBarWidth(0.98f);
        powerBarData.setBarWidth(0.98f);

        forceChart.setData(forceBarData);
        powerChart.setData(powerBarData);

        // Fix up axis
        BarChart[] charts = new BarChart[]{forceChart, powerChart};
        for (BarChart chart: charts) {
            // After 100 ms, each chart's own axis range is tripled around its mean, so the data
            // fills the middle third. For example, min 60 and max 100 give mean 80 and range 40,
            // so the new bounds are 20 and 140. When min equals max the range is 0 and the bounds
            // stay the same.
            mHandler.postDelayed(() -> {
                // widen the axis to 1.5 times its range on each side of the mean
                YAxis leftAxis = chart.getAxisLeft();
                float max = leftAxis.getAxisMaximum();
                float min = leftAxis.getAxisMinimum();
                float mean = (max + min) / 2;
                float range = max - min;
                leftAxis.setAxisMaximum((mean + range * 1.5f));
                leftAxis.setAxisMinimum((mean - range * 1.5f));
                chart.invalidate();
            }, 100);
        }
    }

    /**
     * Uses the same sensor filter as force and power, but sets the chart up inline. The
     * description is set inside the delayed task, and the lower axis bound is never allowed below
     * 0.
     */
    private void setupStrokeLengthChart(BarChart chart) {
        BarData sDataSet = new BarData();
        for (int i = 0; i < strokeLengthLists.size(); i ++) {
            // The key is read from forceLists; it equals strokeLengthLists.keyAt(i) because both
            // maps received the same keys.
            int sensorId = forceLists.keyAt(i);
            if (mWorkout.getSensorIdType().get(sensorId, 999) < 10) {
                int sensorType = mWorkout.getSensorTypeById(sensorId);
                if ((sensorType == Workout.SensorType.HEAD && mWorkout.isHeadFake())
                        || sensorType == Workout.SensorType.TORSO && mWorkout.isTorsoFake()) {
                    // skip
                } else {
                    int[] strokeLengths = strokeLengthLists.valueAt(i);
                    ArrayList<BarEntry> lengthSet = new ArrayList<>();
                    for (int j = 0; j < strokeLengths.length; j ++) {
                        lengthSet.add(new BarEntry(j,strokeLengths[j]));
                    }
                    BarDataSet lDataSet = new BarDataSet(lengthSet, Workout.sensorTypeToString(mContext, sensorType));
                    lDataSet.setBarBorderWidth(1.75f);
                    lDataSet.setColor(getSensorColorByType(sensorType));
                    lDataSet.setDrawValues(false);
                    sDataSet.addDataSet(lDataSet);
                }
            }
        }
        sDataSet.setBarWidth(0.98f);

        chart.setRenderer(new LevelBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
        chart.setData(sDataSet);
        chart.fitScreen(); // Reset it to original zoom and poisiton

        chart.setExtraTopOffset(getResources().getDimensionPixelSize(R.dimen.one_dp) * 8);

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

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineWidth(1.5f);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int)(value+1));
            }
        });

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.invalidate();

        // Runs 100 ms later, after setData has computed the automatic axis bounds that this code
        // widens.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chart.getCenter().getX();
                chart.getDescription().setTextSize(14);
                chart.getDescription().setTextColor(Color.WHITE);
                chart.getDescription().setTextAlign(Paint.Align.LEFT);
                chart.getDescription().setPosition(getResources().getDimensionPixelSize(R.dimen.one_dp) * 8, getResources().getDimensionPixelSize(R.dimen.one_dp) * 14);
                chart.getDescription().setText(getString(R.string.Stroke_Amplitude_cm));


                // widen the axis to 1.5 times its range on each side of the mean, not below 0
                YAxis leftAxis = chart.getAxisLeft();
                float max = leftAxis.getAxisMaximum();
                float min = leftAxis.getAxisMinimum();
                float mean = (max + min) / 2;
                float range = max - min;
                // For min 20 and max 40: mean 30, range 20, newMin 0, which is not above 0, so the
                // minimum becomes 0 and the maximum 60. For min 60 and max 100 the bounds become
                // 20 and 140, as on the force chart.
                float newMin = mean - range * 1.5f;
                leftAxis.setAxisMinimum(newMin > 0 ? newMin : 0);
                leftAxis.setAxisMaximum((mean + range * 1.5f));

                chart.invalidate();

            }
        }, 100);

        // Wraps the chart's own touch listener. Every touch still goes to that listener, and
        // afterwards tag_chart_is_zooming is set to true while its touch mode is anything other
        // than NONE, and false otherwise.
        ChartTouchListener listener = chart.getOnTouchListener();
        chart.setOnTouchListener(new ChartTouchListener<BarChart>(chart) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = listener.onTouch(v, event);
                chart.setTag(R.id.tag_chart_is_zooming, listener.getTouchMode() != ChartTouchListener.NONE);
                return consumed;
            }
        });
    }

    private void setupPowerChart(BarChart chart) {
    }

    /**
     * Uses a single data set for the whole swimmer, with the pace per lap drawn in the paceLine
     * color. The axis setup and delayed widening match setupStrokeLengthChart, with the lower
     * bound clamped at 0.
     */
    private void setupPaceChart(BarChart chart) {
        BarData lBarData = new BarData();

        ArrayList<BarEntry> paceSet = new ArrayList<>();
        for (int i = 0; i < paceList.length; i ++) {
            // Pace is stored as a double but narrowed to float, because BarEntry holds float
            // values.
            paceSet.add(new BarEntry(i,(float)paceList[i]));
        }
        BarDataSet lDataSet = new BarDataSet(paceSet, "");
        lDataSet.setBarBorderWidth(1.75f);
        lDataSet.setColor(ContextCompat.getColor(mContext, R.color.paceLine));
        lDataSet.setDrawValues(false);
        lBarData.addDataSet(lDataSet);
        lBarData.setBarWidth(0.98f);

        chart.setRenderer(new LevelBarChartRenderer(chart, chart.getAnimator(), chart.getViewPortHandler()));
        chart.setData(lBarData);
        chart.fitScreen(); // Reset it to original zoom and poisiton

        chart.setExtraTopOffset(getResources().getDimensionPixelSize(R.dimen.one_dp) * 8);

        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false); //hide legend since there will be only one data set

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextColor(Color.WHITE);
        leftAxis.setAxisLineWidth(1.5f);
        leftAxis.setAxisLineColor(Color.WHITE);
        leftAxis.setDrawGridLines(false);
        leftAxis.resetAxisMaximum();
        leftAxis.resetAxisMinimum();

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.WHITE);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setAxisLineWidth(1.5f);
        xAxis.setGranularity(1f);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int)(value+1));
            }
        });

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.invalidate();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                chart.getCenter().getX();
                chart.getDescription().setTextSize(14);
                chart.getDescription().setTextColor(Color.WHITE);
                chart.getDescription().setTextAlign(Paint.Align.LEFT);
                chart.getDescription().setPosition(getResources().getDimensionPixelSize(R.dimen.one_dp) * 8, getResources().getDimensionPixelSize(R.dimen.one_dp) * 14);
                chart.getDescription().setText(getString(R.string.Pace_s_100m));


                // widen the axis to 1.5 times its range on each side of the mean, not below 0
                YAxis leftAxis = chart.getAxisLeft();
                float max = leftAxis.getAxisMaximum();
                float min = leftAxis.getAxisMinimum();
                float mean = (max + min) / 2;
                float range = max - min;
                float newMin = mean - range * 1.5f;
                // A negative widened minimum becomes 0, so the pace axis never shows values below
                // zero.
                leftAxis.setAxisMinimum(newMin > 0 ? newMin : 0);
                leftAxis.setAxisMaximum((mean + range * 1.5f));

                chart.invalidate();

            }
        }, 100);
    }


    /**
     * Draws each bar as a horizontal line at its top edge instead of a filled rectangle, using the
     * data set's color and its border width. Shadow drawing and viewport clipping keep the same
     * steps as in BarChartRenderer.
     */
    static class LevelBarChartRenderer extends BarChartRenderer {
        /**
         * A reused rectangle, so that no new object is created per bar on each draw.
         */
        private RectF mBarShadowRectBuffer = new RectF();

        public LevelBarChartRenderer(BarDataProvider chart, ChartAnimator animator,
                                     ViewPortHandler viewPortHandler) {
            super(chart, animator, viewPortHandler);
        }

        // Draws each bar as a horizontal line at its top value
        @Override
        protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {

            Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());

            mBarBorderPaint.setColor(dataSet.getColor());
            // The data set holds its border width in dp (1.75 in this fragment), which is
            // converted to pixels for the line stroke.
            mBarBorderPaint.setStrokeWidth(Utils.convertDpToPixel(dataSet.getBarBorderWidth()));

            float phaseX = mAnimator.getPhaseX();
            float phaseY = mAnimator.getPhaseY();

            // draw the bar shadow before the values
            if (mChart.isDrawBarShadowEnabled()) {
                mShadowPaint.setColor(dataSet.getBarShadowColor());

                BarData barData = mChart.getBarData();

                final float barWidth = barData.getBarWidth();
                final float barWidthHalf = barWidth / 2.0f;
                float x;

                // The animation phase limits how many bars are handled. With 10 entries and phaseX
                // 0.5, only the first 5 get a shadow.
                for (int i = 0, count = Math.min((int) Math.ceil((float) (dataSet.getEntryCount()) * phaseX), dataSet.getEntryCount());
                     i < count;
                     i++) {

                    BarEntry e = dataSet.getEntryForIndex(i);

                    x = e.getX();

                    mBarShadowRectBuffer.left = x - barWidthHalf;
                    mBarShadowRectBuffer.right = x + barWidthHalf;

                    trans.rectValueToPixel(mBarShadowRectBuffer);

                    // Bars wholly left of the viewport are skipped. Since entries are sorted by x,
                    // the first bar that starts past the right edge ends the loop.
                    if (!mViewPortHandler.isInBoundsLeft(mBarShadowRectBuffer.right))
                        continue;

                    if (!mViewPortHandler.isInBoundsRight(mBarShadowRectBuffer.left))
                        break;

                    mBarShadowRectBuffer.top = mViewPortHandler.contentTop();
                    mBarShadowRectBuffer.bottom = mViewPortHandler.contentBottom();

                    c.drawRect(mBarShadowRectBuffer, mShadowPaint);
                }
            }

            // initialize the buffer
            BarBuffer buffer = mBarBuffers[index];
            buffer.setPhases(phaseX, phaseY);
            buffer.setDataSet(index);
            buffer.setInverted(mChart.isInverted(dataSet.getAxisDependency()));
            buffer.setBarWidth(mChart.getBarData().getBarWidth());

            // feed writes four floats per bar (left, top, right and bottom), and
            // pointValuesToPixel converts them in place to screen pixels.
            buffer.feed(dataSet);

            trans.pointValuesToPixel(buffer.buffer);

            final boolean isSingleColor = dataSet.getColors().size() == 1;

            if (isSingleColor) {
                mRenderPaint.setColor(dataSet.getColor());
            }

            // Each step of 4 is one bar. The line runs from the left coordinate to the right
            // coordinate at the top coordinate (j + 1), so each value appears as a level mark
            // rather than a column.
            for (int j = 0; j < buffer.size(); j += 4) {

                if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2]))
                    continue;

                if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j]))
                    break;

                if (!isSingleColor) {
                    // Set the color for the currently drawn value. If the index
                    // is out of bounds, reuse colors.
                    mRenderPaint.setColor(dataSet.getColor(j / 4));
                }

                // for line
                c.drawLine(buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2], buffer.buffer[j + 1], mBarBorderPaint);
            }
        }
    }

    /**
     * The sensor type is used as an index into the colors array. A type outside the array, such as
     * 5 when there are three colors, or any negative type, gives white.
     */
    private int getSensorColorByType(int sensorType) {
        if (sensorType < 0 || sensorType >= sensorTypeColors.length) {
            return Color.WHITE;
        }
        return sensorTypeColors[sensorType];
    }

    /**
     * Returns the array itself, not a copy, so callers see later button changes and any write they
     * make changes this fragment's state.
     */
    public boolean[] getSideBtnState() {
        return sideBtnState;
    }

    /**
     * Calls syncCharts on the coupled listener of the first other chart that is visible, then
     * stops. If no other chart is visible, nothing happens. The cast works because onViewCreated
     * gives every chart a CoupleChartGestureListener.
     */
    private void syncChartOnShow(BarChart chart) {
        for (BarChart c: chartArray) {
            if (!c.equals(chart) && c.getVisibility() == View.VISIBLE) {
                CoupleChartGestureListener listener = (CoupleChartGestureListener) c.getOnChartGestureListener();
                listener.syncCharts();
                return;
            }
        }
    }

    @Override
    public void onFrontViewClicked(View view, boolean enable) {

    }

    @Override
    public void onTopviewClicked(View view, boolean enable) {

    }

    @Override
    public void onSideviewClicked(View view, boolean enable) {

    }

    @Override
    public void onSideBtn1Clicked(View view, boolean enable) {
        // Side button 1 is force, 2 is stroke length and 3 is pace, matching sideBtnState slots 0
        // to 2. The power chart has no side button and is reached only through the dialog.
        forceChart.setVisibility(enable ? View.VISIBLE : View.GONE);
        syncChartOnShow(forceChart);
        sideBtnState[0] = enable;
    }

    @Override
    public void onSideBtn2Clicked(View view, boolean enable) {
        strokeLengthChart.setVisibility(enable ? View.VISIBLE : View.GONE);
        syncChartOnShow(strokeLengthChart);
        sideBtnState[1] = enable;
    }

    @Override
    public void onSideBtn3Clicked(View view, boolean enable) {
        paceChart.setVisibility(enable ? View.VISIBLE : View.GONE);
        syncChartOnShow(paceChart);
        sideBtnState[2] = enable;
    }

    @Override
    public void onBtnPrevClicked(View view, boolean enable) {

    }

    @Override
    public void onBtnPlayClicked(View view, boolean enable) {

    }

    @Override
    public void onBtnNextClicked(View view, boolean enable) {

    }

    /**
     * Example: left offsets of 40, 52 and 46 px all become 52, while each chart keeps its own top,
     * right and bottom offsets. This way the y axes and lap columns line up vertically across the
     * stack.
     */
    private void tidyAxis() {
        // offsetleft of different chart are dynamically changed according to the different length of the string of the axis.
        // It is influencial due to the toggling of the chart

        // go back to the automatically calculated offsets
        for (BarChart bc : chartArray) {
            // Reset first. Otherwise offsetLeft would return the value fixed by the previous call,
            // and a shorter axis label could never make the offset smaller.
            bc.resetViewPortOffsets();
        }

        // find the largest left offset among all charts
        float maxoffsetleft = 0.0f;
        for (BarChart bc : chartArray) {
            // The null checks let this loop skip a chart whose view or viewport handler has not
            // been set up yet.
            if (bc == null || bc.getViewPortHandler() == null) continue;
            Log.d(TAG, "offsetleft=" + bc.getViewPortHandler().offsetLeft());
            if (bc.getViewPortHandler().offsetLeft() > maxoffsetleft)
                maxoffsetleft = bc.getViewPortHandler().offsetLeft();
        }

        // manually set it
        for (BarChart bc : chartArray) {
            if (bc == null || bc.getViewPortHandler() == null) continue;
            ViewPortHandler viewPortHandler = bc.getViewPortHandler();
            // setViewPortOffsets fixes the offsets and stops the chart from recomputing them,
            // until the next resetViewPortOffsets call.
            bc.setViewPortOffsets(maxoffsetleft, viewPortHandler.offsetTop(), viewPortHandler.offsetRight(), viewPortHandler.offsetBottom());
        }

        // The redraw is posted, so it runs after any work already queued on the main looper,
        // including work queued by the offset calls.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BarChart bc : chartArray)
                    bc.invalidate();
            }
        });
    }
}
